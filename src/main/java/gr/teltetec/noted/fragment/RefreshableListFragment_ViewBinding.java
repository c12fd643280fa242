/*
 * Fills the four view fields of a RefreshableListFragment from its inflated list layout and clears
 * them again on unbind. Each id must resolve to a view of the stated type, or the lookup throws an
 * IllegalStateException naming the field.
 */
package gr.teltetec.noted.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import gr.teltetec.noted.R;
import gr.teltetec.noted.view.EmptyStateView;

public class RefreshableListFragment_ViewBinding implements Unbinder {
  /**
   * Null after unbind, so a second unbind then throws.
   */
  private RefreshableListFragment target;

  @UiThread
  public RefreshableListFragment_ViewBinding(RefreshableListFragment target, View source) {
    this.target = target;

    target.mItemList = Utils.findRequiredViewAsType(source, R.id.item_list, "field 'mItemList'", RecyclerView.class);
    target.mProgressView = Utils.findRequiredViewAsType(source, R.id.progress_view, "field 'mProgressView'", CircularProgressView.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.mEmptyStateView = Utils.findRequiredViewAsType(source, R.id.empty_state_view, "field 'mEmptyStateView'", EmptyStateView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RefreshableListFragment target = this.target;
    // Clearing the target first makes unbind one-shot, and nulling the fields drops the fragment's
    // references to the views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mItemList = null;
    target.mProgressView = null;
    target.mSwipeRefreshLayout = null;
    target.mEmptyStateView = null;
  }
}
