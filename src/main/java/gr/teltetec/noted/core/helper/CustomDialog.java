/*
 * MaterialDialog subclass whose Builder returns it from build(), so every dialog made through that
 * Builder shows its content text at 15sp.
 */
package gr.teltetec.noted.core.helper;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.util.TypedValue;

import com.afollestad.materialdialogs.MaterialDialog;

public class CustomDialog extends MaterialDialog {

    CustomDialog(CustomDialog.Builder builder) {
        super(builder);
    }

    @Override
    public void show() {
        // Skipped for dialogs without a content view; the size is set on every show, just before
        // the superclass displays the dialog.
        if (content != null) {
            content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        }
        super.show();
    }

    public static final class Builder extends MaterialDialog.Builder {

        public Builder(@NonNull Context context) {
            super(context);
        }

        @UiThread
        @NonNull
        @Override
        public MaterialDialog build() {
            return new CustomDialog(this);
        }

    }
}
