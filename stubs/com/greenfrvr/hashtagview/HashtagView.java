// Small working replacement for HashtagView, which is not served here: shows the items it is given
// as tappable text tags, in their order, wrapping into rows.
package com.greenfrvr.hashtagview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HashtagView extends ViewGroup {
    private final List<TagsClickListener> mTagsClickListeners = new ArrayList<>();
    private DataTransform mTransformer;

    public HashtagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the tags with the given items, shown through the given transformer.
     */
    public <T> void setData(List<T> list, DataTransform<T> transformer) {
        mTransformer = transformer;
        removeAllViews();

        for (T item : list)
            addItem(item);
    }

    public void setTransformer(DataTransform transformer) {
        mTransformer = transformer;
    }

    /**
     * Tags always keep the order they were given in, so every mode shows the same.
     */
    public void setComposeMode(int composeMode) {
    }

    /**
     * Appends a tag showing the item through the transformer. Tapping it hands the item to the listeners.
     */
    @SuppressWarnings("unchecked")
    public <T> void addItem(T item) {
        TextView tag = new TextView(getContext());
        int padding = Math.round(4 * getResources().getDisplayMetrics().density);

        tag.setPadding(padding * 2, padding, padding * 2, padding);
        tag.setText(mTransformer.prepare(item));
        tag.setTag(item);
        tag.setOnClickListener(v -> {
            for (TagsClickListener listener : mTagsClickListeners)
                listener.onItemClicked(item);
        });
        addView(tag);
    }

    /**
     * Removes the first tag holding an item equal to the given one.
     */
    public <T> void removeItem(T item) {
        for (int i = 0; i < getChildCount(); i++) {
            if (item.equals(getChildAt(i).getTag())) {
                removeViewAt(i);
                return;
            }
        }
    }

    public void addOnTagClickListener(TagsClickListener listener) {
        mTagsClickListeners.add(listener);
    }

    public void removeOnTagClickListener(TagsClickListener listener) {
        mTagsClickListeners.remove(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        int[] size = flow(maxWidth, false);

        setMeasuredDimension(resolveSize(size[0] + horizontalPadding, widthMeasureSpec),
                resolveSize(size[1] + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        flow(r - l - getPaddingLeft() - getPaddingRight(), true);
    }

    /**
     * Places the measured tags left to right, starting a new row where one would pass maxWidth, and
     * lays them out there when layout is set. Returns the {width, height} they take.
     */
    private int[] flow(int maxWidth, boolean layout) {
        int x = 0, y = 0, rowHeight = 0, width = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View tag = getChildAt(i);
            int tagWidth = tag.getMeasuredWidth(), tagHeight = tag.getMeasuredHeight();

            if (x > 0 && x + tagWidth > maxWidth) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }

            if (layout)
                tag.layout(getPaddingLeft() + x, getPaddingTop() + y,
                        getPaddingLeft() + x + tagWidth, getPaddingTop() + y + tagHeight);
            x += tagWidth;
            rowHeight = Math.max(rowHeight, tagHeight);
            width = Math.max(width, x);
        }

        return new int[]{width, y + rowHeight};
    }

    public interface DataTransform<T> {
        CharSequence prepare(T item);
    }

    public interface TagsClickListener {
        void onItemClicked(Object item);
    }
}
