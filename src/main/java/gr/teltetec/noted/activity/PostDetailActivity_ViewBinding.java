/*
 * Wires each view field of PostDetailActivity to its view in the layout through Butter Knife, and
 * clears those fields again on unbind. The constructor looks up every listed id under a source
 * view, casts it to the field's type and stores it straight into the activity's package-visible
 * fields. unbind sets the same fields to null and drops the activity reference. The binding must
 * be made after the content view is set, since every lookup is required, and unbind may run only
 * once.
 */
package gr.teltetec.noted.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.gms.ads.AdView;
import com.greenfrvr.hashtagview.HashtagView;

import gr.teltetec.noted.R;
import gr.teltetec.noted.view.CountableTextView;
import gr.teltetec.noted.view.EmptyStateView;

/**
 * Holds the activity between binding and unbinding; a null value marks the bindings as already
 * cleared.
 */
public class PostDetailActivity_ViewBinding implements Unbinder {
  private PostDetailActivity target;

  /**
   * Binds the activity against its whole window: the decor view is the root of the window's view
   * hierarchy, so every id set through setContentView can be found beneath it.
   */
  @UiThread
  public PostDetailActivity_ViewBinding(PostDetailActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Binds against an explicit root view. Every lookup is required: Butter Knife's
   * Utils.findRequiredViewAsType throws an exception whose message includes the quoted field
   * description when the id is absent or the view has a different type. A layout change that drops
   * or retypes a view therefore fails here, not later through a null field.
   */
  @UiThread
  public PostDetailActivity_ViewBinding(PostDetailActivity target, View source) {
    // Stored first so that unbind can later reach the same activity.
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mUserImage = Utils.findRequiredViewAsType(source, R.id.post_user_image, "field 'mUserImage'", ImageView.class);
    target.mUserTitle = Utils.findRequiredViewAsType(source, R.id.post_user_title, "field 'mUserTitle'", TextView.class);
    target.mUserSchool = Utils.findRequiredViewAsType(source, R.id.post_user_school, "field 'mUserSchool'", TextView.class);
    target.mPostProgressView = Utils.findRequiredViewAsType(source, R.id.post_progress_view, "field 'mPostProgressView'", CircularProgressView.class);
    target.mPostHeaderContainer = Utils.findRequiredViewAsType(source, R.id.post_header_container, "field 'mPostHeaderContainer'", ViewGroup.class);
    target.mPostBodyContainer = Utils.findRequiredViewAsType(source, R.id.post_body_container, "field 'mPostBodyContainer'", ViewGroup.class);
    target.mEmptyStateView = Utils.findRequiredViewAsType(source, R.id.empty_state_view, "field 'mEmptyStateView'", EmptyStateView.class);
    target.mPostImage = Utils.findRequiredViewAsType(source, R.id.post_image, "field 'mPostImage'", ImageView.class);
    target.mPostContent = Utils.findRequiredViewAsType(source, R.id.post_content, "field 'mPostContent'", TextView.class);
    target.mPostDate = Utils.findRequiredViewAsType(source, R.id.post_date, "field 'mPostDate'", TextView.class);
    target.mPostNoteIcon = Utils.findRequiredViewAsType(source, R.id.post_notes_icon, "field 'mPostNoteIcon'", ImageView.class);
    target.mPostNoteCount = Utils.findRequiredViewAsType(source, R.id.post_notes_count, "field 'mPostNoteCount'", CountableTextView.class);
    target.mPostNote = Utils.findRequiredViewAsType(source, R.id.post_notes_container, "field 'mPostNote'", ViewGroup.class);
    target.mPostMessage = Utils.findRequiredViewAsType(source, R.id.post_message, "field 'mPostMessage'", ViewGroup.class);
    target.mCommentsProgressView = Utils.findRequiredViewAsType(source, R.id.comments_progress_view, "field 'mCommentsProgressView'", CircularProgressView.class);
    target.mCommentsList = Utils.findRequiredViewAsType(source, R.id.item_list, "field 'mCommentsList'", RecyclerView.class);
    target.mCommentComposeContainer = Utils.findRequiredViewAsType(source, R.id.comment_compose_layout, "field 'mCommentComposeContainer'", ViewGroup.class);
    target.mCommentComposeInput = Utils.findRequiredViewAsType(source, R.id.comment_compose_input, "field 'mCommentComposeInput'", EditText.class);
    target.mCommentComposePost = Utils.findRequiredViewAsType(source, R.id.comment_compose_post, "field 'mCommentComposePost'", TextView.class);
    target.mCommentsEmptyStateView = Utils.findRequiredViewAsType(source, R.id.comments_empty_state_view, "field 'mCommentsEmptyStateView'", EmptyStateView.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.mNestedScrollView = Utils.findRequiredViewAsType(source, R.id.nested_scroll_view, "field 'mNestedScrollView'", NestedScrollView.class);
    target.mLoadMore = Utils.findRequiredViewAsType(source, R.id.load_more, "field 'mLoadMore'", TextView.class);
    // The ad banner is bound like any other view, so the layout must also contain the adView id.
    target.mAdView = Utils.findRequiredViewAsType(source, R.id.adView, "field 'mAdView'", AdView.class);
    target.mHashtagView = Utils.findRequiredViewAsType(source, R.id.post_hash_tags, "field 'mHashtagView'", HashtagView.class);
  }

  /**
   * Runs at most once per binding; a second call throws because target is already null.
   */
  @Override
  @CallSuper
  public void unbind() {
    PostDetailActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the reference before the fields makes a repeated call fail fast, and the binding
    // stops holding the activity.
    this.target = null;

    // Clears exactly the fields the constructor bound. A field added there must also be added
    // here, or it keeps its view after unbind.
    target.mToolbar = null;
    target.mUserImage = null;
    target.mUserTitle = null;
    target.mUserSchool = null;
    target.mPostProgressView = null;
    target.mPostHeaderContainer = null;
    target.mPostBodyContainer = null;
    target.mEmptyStateView = null;
    target.mPostImage = null;
    target.mPostContent = null;
    target.mPostDate = null;
    target.mPostNoteIcon = null;
    target.mPostNoteCount = null;
    target.mPostNote = null;
    target.mPostMessage = null;
    target.mCommentsProgressView = null;
    target.mCommentsList = null;
    target.mCommentComposeContainer = null;
    target.mCommentComposeInput = null;
    target.mCommentComposePost = null;
    target.mCommentsEmptyStateView = null;
    target.mSwipeRefreshLayout = null;
    target.mNestedScrollView = null;
    target.mLoadMore = null;
    target.mAdView = null;
    target.mHashtagView = null;
  }
}
