/*
 * Binds the three views that SchoolChooserActivity declares with @BindView to their layout ids,
 * and clears them on unbind. Each lookup is required, so a missing or wrongly typed view fails
 * when binding.
 */
package gr.teltetec.noted.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import gr.teltetec.noted.R;

public class SchoolChooserActivity_ViewBinding implements Unbinder {
  private SchoolChooserActivity target;

  /**
   * Binds against the window's decor view, which holds the content set through setContentView.
   */
  @UiThread
  public SchoolChooserActivity_ViewBinding(SchoolChooserActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SchoolChooserActivity_ViewBinding(SchoolChooserActivity target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mItemList = Utils.findRequiredViewAsType(source, R.id.item_list, "field 'mItemList'", RecyclerView.class);
    target.mProgressView = Utils.findRequiredViewAsType(source, R.id.progress_view, "field 'mProgressView'", CircularProgressView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SchoolChooserActivity target = this.target;
    // A second unbind throws, because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears exactly the three fields the constructor bound.
    target.mToolbar = null;
    target.mItemList = null;
    target.mProgressView = null;
  }
}
