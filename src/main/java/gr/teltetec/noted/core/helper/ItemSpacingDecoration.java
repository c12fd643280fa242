/*
 * RecyclerView decoration that hands every spacing decision to a listener: for each child it looks
 * up the adapter position and view type, asks the listener for a Rect, and copies its four sides
 * into the offsets.
 */
package gr.teltetec.noted.core.helper;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

    /**
     * Shared zero Rect that a listener can return; getItemOffsets only copies from the returned
     * Rect, so this instance stays unchanged.
     */
    public static final Rect NO_SPACING = new Rect(0, 0, 0, 0);

    private OnDecorateListener mOnDecorateListener;

    public ItemSpacingDecoration(OnDecorateListener listener) {
        mOnDecorateListener = listener;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Can be RecyclerView.NO_POSITION (-1) for a view being removed; that value is passed on
        // unchanged.
        int position = parent.getChildAdapterPosition(view);
        int viewType = parent.getAdapter().getItemViewType(position);

        final Rect space = mOnDecorateListener.getItemOffsets(position, viewType, view);
        outRect.left = space.left;
        outRect.top = space.top;
        outRect.right = space.right;
        outRect.bottom = space.bottom;
    }


    public interface OnDecorateListener {
        @NonNull
        Rect getItemOffsets(int position, int viewType, View view);
    }
}
