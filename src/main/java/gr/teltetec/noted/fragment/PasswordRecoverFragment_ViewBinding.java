/*
 * ButterKnife binding for PasswordRecoverFragment: the constructor finds the email field and send
 * button in the inflated view and assigns them to the fragment, failing if either is missing or of
 * the wrong type, and unbind clears them.
 */
package gr.teltetec.noted.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputEditText;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import gr.teltetec.noted.R;

public class PasswordRecoverFragment_ViewBinding implements Unbinder {
  /**
   * Set to null in unbind, so a second unbind throws instead of clearing twice.
   */
  private PasswordRecoverFragment target;

  @UiThread
  public PasswordRecoverFragment_ViewBinding(PasswordRecoverFragment target, View source) {
    this.target = target;

    target.mEmailInput = Utils.findRequiredViewAsType(source, R.id.pwd_recovery_email, "field 'mEmailInput'", TextInputEditText.class);
    target.mSubmit = Utils.findRequiredViewAsType(source, R.id.pwd_recovery_send, "field 'mSubmit'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PasswordRecoverFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEmailInput = null;
    target.mSubmit = null;
  }
}
