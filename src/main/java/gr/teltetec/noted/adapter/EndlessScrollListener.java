package gr.teltetec.noted.adapter;

import android.support.annotation.IntRange;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Requests the next page through OnPageLoadListener once the last visible position comes within
 * mVisibleThreshold of the item count. The loading flag and previousTotalItemCount keep it to one
 * request per page: a request is made only after the item count has grown since the last one.
 */
public final class EndlessScrollListener extends RecyclerView.OnScrollListener {

    // The current offset index of data you have loaded
    private int currentPage = 0;

    // The total number of items in the dataset after the last load
    private int previousTotalItemCount = 0;

    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int mVisibleThreshold = 5;

    // Sets the starting page index
    private final int startingPageIndex = 0;

    private RecyclerView.LayoutManager mLayoutManager;

    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;

    private OnPageLoadListener mOnPageLoadListener;

    private boolean shouldLoadMoreItems = true;

    /**
     * GridLayoutManager extends LinearLayoutManager, so a grid manager can also be passed here.
     */
    public EndlessScrollListener(LinearLayoutManager layoutManager, OnPageLoadListener pageLoadListener) {
        this.mLayoutManager = layoutManager;
        this.mOnPageLoadListener = pageLoadListener;
    }

    @SuppressWarnings("unused")
    public interface OnPageLoadListener {
        /**
         * Called when a new page is going to be loaded,
         * implement desired methods in order to define behavior.
         */
        void onPageLoad(int page, int totalItemsCount);
    }

    /**
     * Returns the largest of the per-span positions, e.g. {4, 7, 6} gives 7. An empty array gives
     * 0.
     */
    public int getLastVisibleItem(int[] lastVisibleItemPositions) {
        int maxPosition = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                maxPosition = lastVisibleItemPositions[i];
            } else if (lastVisibleItemPositions[i] > maxPosition) {
                maxPosition = lastVisibleItemPositions[i];
            }
        }
        return maxPosition;
    }

    // This happens many times a second during a scroll, so be wary of the code you place here.
    // We are given a few useful parameters to help us work out if we need to load some more data,
    // but first we check if we are waiting for the previous load to finish.
    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int lastVisibleItemPosition = 0;
        int totalItemCount = mLayoutManager.getItemCount();

        // GridLayoutManager must be tested before LinearLayoutManager, because every grid manager
        // also matches the LinearLayoutManager test.
        if (mLayoutManager instanceof StaggeredGridLayoutManager) {
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) mLayoutManager).findLastVisibleItemPositions(null);
            lastVisibleItemPosition = getLastVisibleItem(lastVisibleItemPositions);
        } else if (mLayoutManager instanceof GridLayoutManager) {
            lastVisibleItemPosition = ((GridLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        } else if (mLayoutManager instanceof LinearLayoutManager) {
            lastVisibleItemPosition = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        }

        // If the total item count has dropped below the previous one, assume the
        // list is invalidated and should be reset back to initial state
        if (totalItemCount < previousTotalItemCount) {
            currentPage = startingPageIndex;
            previousTotalItemCount = totalItemCount;
            // Only an empty list sets loading again. A shrunk but non-empty list keeps its current
            // loading state.
            if (totalItemCount == 0) {
                loading = true;
            }
        }

        // If it's still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the
        // total item count.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            // Loading ends only when the count goes beyond the last recorded total. A page that
            // adds no items leaves loading true, so no further page is requested until the count
            // grows or resetState is called.
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        // If it isn't currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute loading callback method
        // to fetch the next page of data using the current page number
        if (!loading && shouldLoadMoreItems && (lastVisibleItemPosition + mVisibleThreshold) > totalItemCount) {
            // With threshold 5 and 20 items, last visible position 16 gives 21 > 20, so a page is
            // requested. The page number is raised before the call, so the first request receives
            // page 1.
            currentPage++;
            mOnPageLoadListener.onPageLoad(currentPage, totalItemCount);
            loading = true;
        }
    }

    public void setVisibleThreshold(@IntRange(from = 1) int visibleThreshold) {
        this.mVisibleThreshold = visibleThreshold;
    }

    /**
     * Call this when the data is replaced. The next scroll that sees a non-zero count ends loading
     * and records that count.
     */
    public void resetState() {
        this.currentPage = this.startingPageIndex;
        this.previousTotalItemCount = 0;
        this.loading = true;
    }

    /**
     * When false, no new pages are requested, but the count tracking in onScrolled keeps running.
     */
    public void setShouldLoadMoreItems(boolean shouldLoadMoreItems) {
        this.shouldLoadMoreItems = shouldLoadMoreItems;
    }

}
