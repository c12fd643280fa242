/*
 * Shows a count through Misc.formatNumber: text that parses as a long is replaced by that call's
 * result before the base text view stores it, and any other text is shown as given.
 */
package gr.teltetec.noted.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import gr.teltetec.noted.core.Misc;

public class CountableTextView extends AppCompatTextView {

    public CountableTextView(Context context) {
        super(context);
    }

    public CountableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Null or empty text skips parsing. Text such as "12k", or a number beyond the long range,
        // makes Long.valueOf throw NumberFormatException, and the text reaches super.setText
        // unchanged.
        if (!TextUtils.isEmpty(text)) {
            try {
                text = Misc.formatNumber(Long.valueOf(text.toString()));
            } catch (NumberFormatException e) {
                // In case of a NumberFormatException do nothing
            }
        }

        super.setText(text, type);
    }

}
