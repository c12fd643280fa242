/*
 * Extends the support TextInputLayout in two ways. It tints the edit text's compound drawables by
 * focus and error state. Through reflection, it also moves the left edge of the floating label's
 * collapsed bounds to where the edit text's content starts. init looks up the helper object, its
 * bounds rectangle and its recalculate method once. onLayout then calls adjustBounds on every
 * layout pass and installs the focus listener that picks the tint. setError applies the same
 * colour rule, with the error colour taking precedence.
 */
package gr.teltetec.noted.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import gr.teltetec.noted.R;
import gr.teltetec.noted.core.Misc;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class TextInputLayoutEx extends TextInputLayout {

    private static final String TAG = "TextInputLayoutEx";
    /**
     * init sets these three fields together, or resets them all to null on any reflection failure.
     * A null helper makes adjustBounds do nothing.
     */
    private Object collapsingTextHelper;
    private Method recalculateMethod;
    private Rect bounds;

    public TextInputLayoutEx(Context context) {
        this(context, null);
    }

    public TextInputLayoutEx(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextInputLayoutEx(Context context, AttributeSet attrs, int styleAttributeId) {
        super(context, attrs, styleAttributeId);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        adjustBounds();

        final EditText editText = getEditText();
        if (editText != null) {
            // Installed again on every layout pass. A focused field gets colorPrimary and an
            // unfocused one gets textPrimary.
            editText.setOnFocusChangeListener((view, hasFocus) -> setEditTextDrawableColor(ContextCompat.getColor(getContext(), hasFocus ? R.color.colorPrimary : R.color.textPrimary)));
        }
    }

    @Override
    public void setError(@Nullable CharSequence error) {
        super.setError(error);

        EditText editText = getEditText();
        if (editText == null) {
            return;
        }

        // An error gives textInputError. With no error, the colour is colorPrimary when the field
        // is focused and textPrimary otherwise.
        setEditTextDrawableColor(ContextCompat.getColor(getContext(), error == null ? editText.isFocused() ? R.color.colorPrimary : R.color.textPrimary : R.color.textInputError));
    }

    private void setEditTextDrawableColor(@ColorInt int color) {
        EditText editText = getEditText();
        if (editText == null) {
            return;
        }

        // Covers the start, top, end and bottom slots. Empty slots are null and skipped.
        for (Drawable d : editText.getCompoundDrawablesRelative()) {
            if (d != null) {
                Misc.tintDrawable(d, color);
            }
        }
    }

    // Reaches into TextInputLayout's private collapsing text helper to move the floating label
    private void init() {
        try {
            // The field and method names must match the library's declared members. If any lookup
            // fails, the exception is caught below.
            final Field helperField = TextInputLayout.class.getDeclaredField("mCollapsingTextHelper");
            helperField.setAccessible(true);
            collapsingTextHelper = helperField.get(this);
            final Field boundsField = collapsingTextHelper.getClass().getDeclaredField("mCollapsedBounds");
            boundsField.setAccessible(true);
            this.bounds = (Rect) boundsField.get(collapsingTextHelper);
            recalculateMethod = collapsingTextHelper.getClass().getDeclaredMethod("recalculate");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            collapsingTextHelper = null;
            bounds = null;
            recalculateMethod = null;
        }
    }

    private void adjustBounds() {
        final EditText editText = getEditText();
        if (collapsingTextHelper == null || editText == null)
            return;

        try {
            // Moves the label's left edge to where the edit text's content starts; for example, a
            // left of 0 plus 12 padding gives 12. recalculate then rebuilds the label position
            // from the changed bounds.
            bounds.left = editText.getLeft() + editText.getPaddingLeft();
            recalculateMethod.invoke(collapsingTextHelper);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

}
