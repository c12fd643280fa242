/*
 * Fills the seven view fields of a SearchFragment from its inflated fragment_search view and
 * clears them on unbind. Each id must resolve to a view of the stated class, or the lookup throws
 * an IllegalStateException naming the field. unbind may run only once.
 */
package gr.teltetec.noted.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.greenfrvr.hashtagview.HashtagView;

import gr.teltetec.noted.R;
import gr.teltetec.noted.view.EmptyStateView;

public class SearchFragment_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind, and a null here makes any further unbind throw.
   */
  private SearchFragment target;

  @UiThread
  public SearchFragment_ViewBinding(SearchFragment target, View source) {
    this.target = target;

    // Lookups run in this order, so a failure leaves earlier fields set and later ones unset.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mSearchQuery = Utils.findRequiredViewAsType(source, R.id.search_query, "field 'mSearchQuery'", EditText.class);
    target.mSearchClear = Utils.findRequiredViewAsType(source, R.id.search_clear, "field 'mSearchClear'", ImageView.class);
    target.mItemList = Utils.findRequiredViewAsType(source, R.id.item_list, "field 'mItemList'", RecyclerView.class);
    target.mEmptyStateView = Utils.findRequiredViewAsType(source, R.id.empty_state_view, "field 'mEmptyStateView'", EmptyStateView.class);
    target.mProgressView = Utils.findRequiredViewAsType(source, R.id.progress_view, "field 'mProgressView'", CircularProgressView.class);
    target.mHashtagView = Utils.findRequiredViewAsType(source, R.id.top_hash_tags, "field 'mHashtagView'", HashtagView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SearchFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Each field is nulled so the fragment no longer holds views from the layout it has let go of.
    target.mToolbar = null;
    target.mSearchQuery = null;
    target.mSearchClear = null;
    target.mItemList = null;
    target.mEmptyStateView = null;
    target.mProgressView = null;
    target.mHashtagView = null;
  }
}
