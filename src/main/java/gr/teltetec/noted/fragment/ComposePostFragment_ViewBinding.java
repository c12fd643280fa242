/*
 * Wires twelve views from an inflated layout into fields of a ComposePostFragment and later clears
 * them. The constructor looks each view up by resource id through ButterKnife's
 * Utils.findRequiredViewAsType, which fails when a view is absent or has the wrong type, naming
 * the field in its message. unbind nulls those same fields and the stored target, so each instance
 * supports one bind followed by one unbind.
 */
package gr.teltetec.noted.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.greenfrvr.hashtagview.HashtagView;

import gr.teltetec.noted.R;

public class ComposePostFragment_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields were filled; null once unbind has run, which is how a repeated unbind is
   * detected.
   */
  private ComposePostFragment target;

  /**
   * source must be the root view whose hierarchy contains every id looked up below.
   */
  @UiThread
  public ComposePostFragment_ViewBinding(ComposePostFragment target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mActionButton = Utils.findRequiredViewAsType(source, R.id.action_button, "field 'mActionButton'", FloatingActionButton.class);
    target.mPostContent = Utils.findRequiredViewAsType(source, R.id.post_content, "field 'mPostContent'", EditText.class);
    target.mPostImage = Utils.findRequiredViewAsType(source, R.id.post_image, "field 'mPostImage'", ImageView.class);
    target.mPostImageMenuContainer = Utils.findRequiredViewAsType(source, R.id.post_image_menu_container, "field 'mPostImageMenuContainer'", ViewGroup.class);
    target.mPostImageDelete = Utils.findRequiredViewAsType(source, R.id.post_image_delete, "field 'mPostImageDelete'", ViewGroup.class);
    target.mPostImageView = Utils.findRequiredViewAsType(source, R.id.post_image_view, "field 'mPostImageView'", ViewGroup.class);
    target.mPostImageClose = Utils.findRequiredViewAsType(source, R.id.post_image_close, "field 'mPostImageClose'", ViewGroup.class);
    target.mPostImageContainer = Utils.findRequiredViewAsType(source, R.id.post_image_container, "field 'mPostImageContainer'", ViewGroup.class);
    // The id and field names differ here; the id post_enable_view_class is bound to the layout
    // field as a plain ViewGroup.
    target.mPostEnableViewClassLayout = Utils.findRequiredViewAsType(source, R.id.post_enable_view_class, "field 'mPostEnableViewClassLayout'", ViewGroup.class);
    target.mPostEnableViewClassCheckBox = Utils.findRequiredViewAsType(source, R.id.post_enable_view_class_checkbox, "field 'mPostEnableViewClassCheckBox'", CheckBox.class);
    target.mHashtagView = Utils.findRequiredViewAsType(source, R.id.post_hash_tags, "field 'mHashtagView'", HashtagView.class);
  }

  /**
   * Subclasses that override this must call through, so these fields are still cleared.
   */
  @Override
  @CallSuper
  public void unbind() {
    ComposePostFragment target = this.target;
    // A second call finds target already null and throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field set in the constructor is reset, so the fragment keeps no view references after
    // unbinding.
    target.mToolbar = null;
    target.mActionButton = null;
    target.mPostContent = null;
    target.mPostImage = null;
    target.mPostImageMenuContainer = null;
    target.mPostImageDelete = null;
    target.mPostImageView = null;
    target.mPostImageClose = null;
    target.mPostImageContainer = null;
    target.mPostEnableViewClassLayout = null;
    target.mPostEnableViewClassCheckBox = null;
    target.mHashtagView = null;
  }
}
