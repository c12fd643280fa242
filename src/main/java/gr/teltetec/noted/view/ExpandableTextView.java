/*
 * Collapses long text to a set number of lines and appends a clickable label that toggles between
 * the cut text and the full text. Text enters through setTextInternal, which clears the cached
 * collapsed copy and sets mRelayout. The next onMeasure measures the text without a line limit. If
 * the text needs more than mMaxCollapsedLines lines, onMeasure rebuilds what is shown: either a
 * cut prefix plus "..." and the expand label, or the full text plus the collapse label. Clicking
 * the label runs toggleText, which flips mCollapsed and feeds the saved full text back through
 * setTextInternal. ModifiableClickableSpan holds the label's click handler and drawing style.
 */
package gr.teltetec.noted.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import gr.teltetec.noted.R;

public class ExpandableTextView extends AppCompatTextView {

    /**
     * These default labels are replaced by styleable attributes or by the label setters.
     */
    private static final String SPACE = " ";
    private static final String ELLIPSIZE = "...";
    private static final String TEXT_EXPAND = "Expand";
    private static final String TEXT_COLLAPSE = "Collapse";

    /**
     * One span is reused for whichever label is shown. init creates it before the attribute block
     * styles it.
     */
    private ModifiableClickableSpan mClickableSpan;

    /**
     * mCollapsed picks which text and label onMeasure builds. mRelayout makes that rebuild run
     * once per setTextInternal call rather than on every measure pass.
     */
    private boolean mCollapsed = true;
    private int mMaxCollapsedLines = 5;
    private boolean mRelayout;

    /**
     * mExpandedText is the full text saved by onMeasure and reused by toggleText. mCollapsedText
     * caches the first mMaxCollapsedLines lines and is reset to null whenever new text arrives.
     */
    private CharSequence mExpandedText;
    private CharSequence mCollapsedText;
    private CharSequence mExpandLabel = TEXT_EXPAND;
    private CharSequence mCollapseLabel = TEXT_COLLAPSE;

    public ExpandableTextView(Context context) {
        super(context);
        init(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * The styleable is read through the R.styleable.ExpandableTextView_* indexes: collapse label,
     * expand label, background, bold, color, size and underline.
     */
    @SuppressLint("ResourceType")
    private void init(Context context, AttributeSet attrs) {
        mClickableSpan = new ModifiableClickableSpan(this);
        // By default a click toggles the text. setOnExpandClickBehavior replaces this listener.
        mClickableSpan.setOnClickListener(view -> toggleText());

        if (attrs != null) {
            TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView, 0, 0);
            final CharSequence expandLabel = attr.getString(R.styleable.ExpandableTextView_expandLabel);
            final CharSequence collapseLabel = attr.getString(R.styleable.ExpandableTextView_collapseLabel);
            // A label attribute that is absent keeps the built-in default.
            this.mExpandLabel = (expandLabel == null ? this.mExpandLabel : expandLabel);
            this.mCollapseLabel = (collapseLabel == null ? this.mCollapseLabel : collapseLabel);

            this.mClickableSpan.setUnderlineText(attr.getBoolean(R.styleable.ExpandableTextView_labelUnderline, false));
            this.mClickableSpan.setBoldText(attr.getBoolean(R.styleable.ExpandableTextView_labelBold, false));
            this.mClickableSpan.setTextColor(attr.getColor(R.styleable.ExpandableTextView_labelColor, Color.BLUE));
            this.mClickableSpan.setBackgroundColor(attr.getColor(R.styleable.ExpandableTextView_labelBackground, Color.TRANSPARENT));
            // The label size defaults to this view's own text size.
            this.mClickableSpan.setTextSize(attr.getDimension(R.styleable.ExpandableTextView_labelSize, this.getTextSize()));
            attr.recycle();

            // Reads android:text and android:maxLines by hand, with indexes 0 and 1 following the
            // array order. The text goes through setTextInternal so the first measure collapses
            // it. maxLines becomes the collapse threshold, defaulting to 5, rather than a hard
            // line limit.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text, android.R.attr.maxLines});
            CharSequence text = a.getText(0);
            if (text != null) {
                this.setTextInternal(text);
            }
            mMaxCollapsedLines = a.getInt(1, mMaxCollapsedLines);
            a.recycle();
        }

    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no new text, or while gone, the view measures normally, which keeps the label from
        // being appended again on later passes.
        if (!mRelayout || getVisibility() == GONE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Cleared before rebuilding so this work runs once per new text.
        mRelayout = false;

        // Setup with optimistic case
        // i.e. Everything fits. No button needed
        super.setMaxLines(Integer.MAX_VALUE);

        // Measure
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // If the text fits in collapsed mode, we are done.
        if (getLineCount() <= mMaxCollapsedLines) {
            return;
        }

        // Doesn't fit in collapsed mode.
        // Collapse text and add button.
        if (mCollapsed) {
            // Only the collapsed state limits lines. The expanded state keeps the
            // Integer.MAX_VALUE set above.
            super.setMaxLines(mMaxCollapsedLines);
        }

        // Nothing has been appended yet in this pass, so getText returns the plain text given to
        // setTextInternal, without any label.
        mExpandedText = getText();
        // getCollapsedText reads the layout produced by the unlimited measure above.
        mCollapsedText = getCollapsedText();

        final CharSequence textLabel = mCollapsed ? mExpandLabel : mCollapseLabel;
        final int targetCutOff = (mCollapsed ? mCollapsedText : mExpandedText).length();

        final SpannableStringBuilder ssb = new SpannableStringBuilder(mCollapsed ? mCollapsedText : mExpandedText);

        if (mCollapsed) {
            // Makes room on the last visible line by character count, not by width. Example: 200
            // collapsed characters with "Expand" (6 characters) lose characters 190 to 199. Then
            // "...", a space and the label bring the length back to 190 + 3 + 1 + 6 = 200. A
            // shorter text is cut whole.
            ssb.delete(Math.max(0, targetCutOff - textLabel.length() - ELLIPSIZE.length() - SPACE.length()), targetCutOff);
            ssb.append(ELLIPSIZE);
        }

        ssb.append(SPACE);
        // Flags 0 attach the span to the label characters only, so only the label is clickable.
        ssb.append(textLabel, mClickableSpan, 0);

        // Uses setText rather than setTextInternal, so mRelayout stays false and the label is not
        // treated as new content.
        setText(ssb);
        // LinkMovementMethod sends touches on the span to its onClick.
        setMovementMethod(LinkMovementMethod.getInstance());

        // Re-measure with new setup
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Joins the first mMaxCollapsedLines lines of the current layout; for example, 5 lines of 40
     * characters give 200 characters. onMeasure calls it only after the line count exceeded that
     * limit, so every line index read here exists. The cached copy is returned until
     * setTextInternal clears it.
     */
    private CharSequence getCollapsedText() {
        if (mCollapsedText != null) {
            return mCollapsedText;
        }

        final CharSequence text = getText();
        final Layout layout = getLayout();
        final SpannableStringBuilder result = new SpannableStringBuilder();
        for (int i = 0; i < mMaxCollapsedLines; i++) {
            result.append(text.subSequence(layout.getLineStart(i), layout.getLineEnd(i)));
        }
        return result;
    }

    /**
     * Lifts the line limit before refeeding the full text, so the next measure sees every line.
     * mExpandedText is always set by then, because the label that triggers this only exists after
     * a rebuild saved it.
     */
    private void toggleText() {
        mCollapsed = !mCollapsed;
        super.setMaxLines(Integer.MAX_VALUE);
        setTextInternal(mExpandedText);
    }

    /**
     * Changes only the collapse threshold, not the TextView's own limit. It does not set
     * mRelayout, so the new value applies at the next setTextInternal or toggle.
     */
    @Override
    public void setMaxLines(int maxLines) {
        mMaxCollapsedLines = maxLines;
        requestLayout();
        invalidate();
    }

    /**
     * Lets callers restyle the label. The span's setters push each change to the paint it last
     * drew with.
     */
    public ModifiableClickableSpan getLabel() {
        return mClickableSpan;
    }

    public void setTextInternal(@StringRes int text) {
        setTextInternal(getContext().getString(text));
    }

    public void setTextInternal(CharSequence text) {
        mCollapsedText = null;
        mRelayout = true;
        super.setText(text);
    }

    /**
     * Replaces the toggle listener from init, so clicking the label expands or collapses only if
     * the new listener does so itself.
     */
    public void setOnExpandClickBehavior(OnClickListener onClickListener) {
        mClickableSpan.setOnClickListener(onClickListener);
    }

    public void setExpandLabel(@StringRes int text) {
        setExpandLabel(getContext().getString(text));
    }

    /**
     * Null, empty or whitespace-only text is ignored and the previous label stays. A change shows
     * at the next rebuild in onMeasure.
     */
    public void setExpandLabel(CharSequence text) {
        if (TextUtils.isEmpty(text) || TextUtils.getTrimmedLength(text) == 0) {
            return;
        }

        mExpandLabel = text;
    }

    public void setCollapseLabel(@StringRes int text) {
        setCollapseLabel(getContext().getString(text));
    }

    /**
     * Follows the same rule as setExpandLabel: blank text is ignored, and a change shows at the
     * next rebuild.
     */
    public void setCollapseLabel(CharSequence text) {
        if (TextUtils.isEmpty(text) || TextUtils.getTrimmedLength(text) == 0) {
            return;
        }

        mCollapseLabel = text;
    }

    /**
     * Holds the label's style and click handler. It keeps the last TextPaint it drew with, so each
     * setter can reapply the whole style at once.
     */
    public static class ModifiableClickableSpan extends ClickableSpan {

        private View.OnClickListener mOnClickListener;

        private TextView mTextView;
        private TextPaint mTextPaint;

        private boolean mUnderlineText;
        private boolean mBoldText;
        @ColorInt
        private int mTextColor = Color.BLUE;
        @ColorInt
        private int mBackgroundColor = Color.TRANSPARENT;
        private float mTextSize;

        /**
         * The starting size is the view's text size. setTextSize also falls back to it for
         * negative values.
         */
        public ModifiableClickableSpan(@NonNull TextView view) {
            this.mTextView = view;
            this.mTextSize = view.getTextSize();
        }

        @Override
        public void onClick(View v) {
            if (this.mOnClickListener != null) {
                this.mOnClickListener.onClick(v);
            }
        }

        public void setOnClickListener(View.OnClickListener listener) {
            mOnClickListener = listener;
        }

        public void setUnderlineText(boolean underlined) {
            mUnderlineText = underlined;
            if (mTextPaint != null) {
                updateDrawState(mTextPaint);
            }
        }

        public void setBoldText(boolean bold) {
            mBoldText = bold;
            if (mTextPaint != null) {
                updateDrawState(mTextPaint);
            }
        }

        public void setTextColor(@ColorInt int color) {
            mTextColor = color;
            if (mTextPaint != null) {
                updateDrawState(mTextPaint);
            }
        }

        public void setTextSize(float textSize) {
            // A negative size, such as -1, means "use the view's current text size".
            mTextSize = textSize < 0 ? mTextView.getTextSize() : textSize;
            if (mTextPaint != null) {
                updateDrawState(mTextPaint);
            }
        }

        public void setBackgroundColor(@ColorInt int color) {
            mBackgroundColor = color;
            if (mTextPaint != null) {
                updateDrawState(mTextPaint);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Stores the paint handed in for drawing, so later setters can update it.
            mTextPaint = ds;
            ds.setColor(mTextColor);
            ds.setUnderlineText(mUnderlineText);
            ds.setFakeBoldText(mBoldText);
            ds.setTextSize(mTextSize);
            ds.bgColor = mBackgroundColor;
        }

    }
}
