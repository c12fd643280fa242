/*
 * Base fragment for a pull-to-refresh list whose layout sits in a view stub handled by
 * HeavyFragment. Once the stub is inflated, the views are bound, the refresh spinner is wired to
 * this fragment, and the progress and empty-state views start hidden. By default onRefresh only
 * stops the spinner.
 */
package gr.teltetec.noted.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import gr.teltetec.noted.R;
import gr.teltetec.noted.view.EmptyStateView;

public class RefreshableListFragment extends HeavyFragment
        implements SwipeRefreshLayout.OnRefreshListener {

    @BindView(R.id.item_list) protected RecyclerView mItemList;
    @BindView(R.id.progress_view) protected CircularProgressView mProgressView;
    @BindView(R.id.swipe_refresh_layout) protected SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.empty_state_view) protected EmptyStateView mEmptyStateView;

    protected Context mContext;

    /**
     * Subclasses overriding this must call it before touching the bound views, since this is where
     * they are bound.
     */
    @CallSuper @Override protected void onCreateViewAfterViewStubInflated(View rootView, Bundle savedInstanceState) {
        ButterKnife.bind(this, rootView);

        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.colorPrimary,
                R.color.colorPrimaryDark
        );

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mItemList.setHasFixedSize(true);

        mProgressView.setVisibility(View.INVISIBLE);
        mEmptyStateView.setVisibility(View.INVISIBLE);
    }

    @Override public void onRefresh() {
        // Before the stub is inflated the bound views are still null, so the refresh is ignored.
        if (!isInflated()) return;
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override final protected int getViewStubLayoutResource() {
        return R.layout.layout_refreshable_list;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // Stored at attach time, so it is already set when the stub's views are created.
        mContext = context;
    }

}
