/*
 * Connects ForwardActivity's view fields to the views in its layout and later releases them. The
 * constructor looks up each view by id under a root view, the decor view by default. A missing or
 * wrongly typed view makes the lookup throw, naming the field. unbind() works once per binding: it
 * clears the target reference and then nulls every field, and a second call throws.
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

public class ForwardActivity_ViewBinding implements Unbinder {
  private ForwardActivity target;

  @UiThread
  public ForwardActivity_ViewBinding(ForwardActivity target) {
    // The decor view is the default root, so every bound id must be inside the activity's window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ForwardActivity_ViewBinding(ForwardActivity target, View source) {
    this.target = target;

    // Each lookup throws if its id is missing or the view is of another type. The quoted text
    // names the field in that error.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mUserImage = Utils.findRequiredViewAsType(source, R.id.user_image, "field 'mUserImage'", ImageView.class);
    target.mForwardMessage = Utils.findRequiredViewAsType(source, R.id.forward_message, "field 'mForwardMessage'", EditText.class);
    target.mSearchQuery = Utils.findRequiredViewAsType(source, R.id.search_query, "field 'mSearchQuery'", EditText.class);
    target.mSearchClear = Utils.findRequiredViewAsType(source, R.id.search_clear, "field 'mSearchClear'", ImageView.class);
    target.mItemList = Utils.findRequiredViewAsType(source, R.id.item_list, "field 'mItemList'", RecyclerView.class);
    target.mEmptyStateView = Utils.findRequiredViewAsType(source, R.id.empty_state_view, "field 'mEmptyStateView'", EmptyStateView.class);
    target.mProgressView = Utils.findRequiredViewAsType(source, R.id.progress_view, "field 'mProgressView'", CircularProgressView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ForwardActivity target = this.target;
    // The null target marks bindings that were already released, so repeated calls fail loudly.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mUserImage = null;
    target.mForwardMessage = null;
    target.mSearchQuery = null;
    target.mSearchClear = null;
    target.mItemList = null;
    target.mEmptyStateView = null;
    target.mProgressView = null;
  }
}
