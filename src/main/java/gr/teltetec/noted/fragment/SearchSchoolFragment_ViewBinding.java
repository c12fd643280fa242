/*
 * Connects the views of an inflated layout to the six view fields of SearchSchoolFragment and
 * detaches them again. The constructor looks up each required view by id and type and assigns it.
 * unbind sets each field back to null and may run only once per binding.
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

import gr.teltetec.noted.R;
import gr.teltetec.noted.view.EmptyStateView;

public class SearchSchoolFragment_ViewBinding implements Unbinder {
    private SearchSchoolFragment target;

    @UiThread
    public SearchSchoolFragment_ViewBinding(SearchSchoolFragment target, View source) {
        this.target = target;

        // The field name in the message identifies which required view was missing or of the wrong
        // type.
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
        SearchSchoolFragment target = this.target;
        // A second unbind throws, because the target was already cleared by the first one.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields releases the old views, so the fragment holds no references to them
        // once unbound.
        target.mToolbar = null;
        target.mSearchQuery = null;
        target.mSearchClear = null;
        target.mItemList = null;
        target.mEmptyStateView = null;
        target.mProgressView = null;
    }
}
