/*
 * Binds the six views GifSearchActivity uses into its fields, looking each one up by id under a
 * source view, and sets them back to null on unbind. The one-argument constructor uses the
 * activity window's decor view as that source.
 */
package gr.teltetec.noted.activity;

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

import gr.teltetec.noted.R;
import gr.teltetec.noted.view.EmptyStateView;

public class GifSearchActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind, so null means the bindings are already cleared.
   */
  private GifSearchActivity target;

  @UiThread
  public GifSearchActivity_ViewBinding(GifSearchActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GifSearchActivity_ViewBinding(GifSearchActivity target, View source) {
    this.target = target;

    // Utils.findRequiredViewAsType throws if no view has this id or it is of another type, and
    // puts the field name in the message.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mSearchQuery = Utils.findRequiredViewAsType(source, R.id.search_query, "field 'mSearchQuery'", EditText.class);
    target.mSearchClear = Utils.findRequiredViewAsType(source, R.id.search_clear, "field 'mSearchClear'", ImageView.class);
    target.mItemList = Utils.findRequiredViewAsType(source, R.id.item_list, "field 'mItemList'", RecyclerView.class);
    target.mEmptyStateView = Utils.findRequiredViewAsType(source, R.id.empty_state_view, "field 'mEmptyStateView'", EmptyStateView.class);
    target.mProgressView = Utils.findRequiredViewAsType(source, R.id.progress_view, "field 'mProgressView'", CircularProgressView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GifSearchActivity target = this.target;
    // target is read and nulled first, so a second unbind throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mSearchQuery = null;
    target.mSearchClear = null;
    target.mItemList = null;
    target.mEmptyStateView = null;
    target.mProgressView = null;
  }
}
