/*
 * Connects CommentsFragment to its inflated layout for ButterKnife: the constructor finds each
 * bound view by its resource id in the root view, casts it to the field's type and assigns it to
 * the fragment. Utils.findRequiredViewAsType throws when a view is missing or of the wrong type,
 * so a layout change that drops or retypes one of these ids fails as soon as onCreateView binds.
 * unbind sets the same fields back to null and allows only one call.
 */
package gr.teltetec.noted.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import gr.teltetec.noted.R;
import gr.teltetec.noted.view.EmptyStateView;

public class CommentsFragment_ViewBinding implements Unbinder {

    /**
     * Held until unbind; null afterwards marks the bindings as cleared.
     */
    private CommentsFragment target;

    @UiThread
    public CommentsFragment_ViewBinding(CommentsFragment target, View source) {
        // Stored first so that unbind can later reach the same fragment.
        this.target = target;

        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        target.mItemList = Utils.findRequiredViewAsType(source, R.id.item_list, "field 'mItemList'",
                RecyclerView.class);
        target.mProgressView = Utils.findRequiredViewAsType(source, R.id.progress_view, "field 'mProgressView'",
                CircularProgressView.class);
        target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout,
                "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
        target.mCommentComposeInput = Utils.findRequiredViewAsType(source, R.id.comment_compose_input,
                "field 'mCommentComposeInput'", EditText.class);
        target.mCommentComposePost = Utils.findRequiredViewAsType(source, R.id.comment_compose_post,
                "field 'mCommentComposePost'", TextView.class);
        target.mEmptyStateView = Utils.findRequiredViewAsType(source, R.id.empty_state_view, "field 'mEmptyStateView'",
                EmptyStateView.class);
        target.mCommentComposeLayout = Utils.findRequiredViewAsType(source, R.id.comment_compose_layout,
                "field 'mCommentComposeLayout'", ViewGroup.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        // A second call finds the target already null and throws IllegalStateException.
        CommentsFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared before the fields are reset, so any later unbind call takes the exception path.
        this.target = null;

        // After this the fragment's view fields are null, and no code may use them until a new
        // binding is made.
        target.mToolbar = null;
        target.mItemList = null;
        target.mProgressView = null;
        target.mSwipeRefreshLayout = null;
        target.mCommentComposeInput = null;
        target.mCommentComposePost = null;
        target.mEmptyStateView = null;
        target.mCommentComposeLayout = null;

    }
}
