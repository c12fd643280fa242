/*
 * Connects PasswordChangeActivity's seven view fields to views in its layout and clears them
 * again. The one-argument constructor looks them up in the activity's window decor view, while the
 * two-argument one searches any given root. unbind nulls every field and may run only once per
 * instance.
 */
package gr.teltetec.noted.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import gr.teltetec.noted.R;

public class PasswordChangeActivity_ViewBinding implements Unbinder {
  private PasswordChangeActivity target;

  @UiThread
  public PasswordChangeActivity_ViewBinding(PasswordChangeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PasswordChangeActivity_ViewBinding(PasswordChangeActivity target, View source) {
    this.target = target;

    // Each lookup throws, naming the field, if the id is absent from source or the view has
    // another type.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mOldPasswordLayout = Utils.findRequiredViewAsType(source, R.id.password_current_layout, "field 'mOldPasswordLayout'", TextInputLayout.class);
    target.mOldPassword = Utils.findRequiredViewAsType(source, R.id.password_current, "field 'mOldPassword'", AppCompatEditText.class);
    target.mNewPasswordLayout = Utils.findRequiredViewAsType(source, R.id.password_new_layout, "field 'mNewPasswordLayout'", TextInputLayout.class);
    target.mNewPassword = Utils.findRequiredViewAsType(source, R.id.password_new, "field 'mNewPassword'", AppCompatEditText.class);
    target.mCheckPasswordLayout = Utils.findRequiredViewAsType(source, R.id.password_new_check_layout, "field 'mCheckPasswordLayout'", TextInputLayout.class);
    target.mCheckPassword = Utils.findRequiredViewAsType(source, R.id.password_new_check, "field 'mCheckPassword'", AppCompatEditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PasswordChangeActivity target = this.target;
    // A second call throws because the first call nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to its views after unbinding.
    target.mToolbar = null;
    target.mOldPasswordLayout = null;
    target.mOldPassword = null;
    target.mNewPasswordLayout = null;
    target.mNewPassword = null;
    target.mCheckPasswordLayout = null;
    target.mCheckPassword = null;
  }
}
