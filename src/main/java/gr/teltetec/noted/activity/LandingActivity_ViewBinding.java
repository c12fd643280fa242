/*
 * Binds the views of LandingActivity into its fields by id and sets them all back to null in
 * unbind. They come in three groups: the views under mSignInLayout, those under mSignUpLayout, and
 * the landing overlay with its two buttons. The constructor taking only the activity searches from
 * the window's decor view, while the other accepts any root view. Every lookup is required, so a
 * layout missing one of these ids, or holding a view of another type there, makes construction
 * throw before the later fields are set. unbind may run only once, because it clears target first
 * and a second call throws IllegalStateException.
 */
package gr.teltetec.noted.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import gr.teltetec.noted.R;

public class LandingActivity_ViewBinding implements Unbinder {
  /**
   * Holds the activity between construction and unbind, and null afterwards marks the bindings as
   * cleared.
   */
  private LandingActivity target;

  @UiThread
  public LandingActivity_ViewBinding(LandingActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LandingActivity_ViewBinding(LandingActivity target, View source) {
    this.target = target;

    // The mSin fields follow mSignInLayout: layouts around the email and password inputs, the
    // inputs themselves, the button and two text views.
    target.mSignInLayout = Utils.findRequiredViewAsType(source, R.id.sign_in_layout, "field 'mSignInLayout'", ViewGroup.class);
    target.mSinEmailLayout = Utils.findRequiredViewAsType(source, R.id.sin_email_layout, "field 'mSinEmailLayout'", TextInputLayout.class);
    target.mSinPasswordLayout = Utils.findRequiredViewAsType(source, R.id.sin_password_layout, "field 'mSinPasswordLayout'", TextInputLayout.class);
    target.mSinEmail = Utils.findRequiredViewAsType(source, R.id.sin_email, "field 'mSinEmail'", TextInputEditText.class);
    // mSinPassword is fetched as AppCompatEditText, unlike the TextInputEditText of mSinEmail, so
    // its field in LandingActivity must accept that type.
    target.mSinPassword = Utils.findRequiredViewAsType(source, R.id.sin_password, "field 'mSinPassword'", AppCompatEditText.class);
    target.mSinButton = Utils.findRequiredViewAsType(source, R.id.sin_button, "field 'mSinButton'", Button.class);
    target.mSinRedir = Utils.findRequiredViewAsType(source, R.id.sin_redir, "field 'mSinRedir'", TextView.class);
    target.mSinForgotPwd = Utils.findRequiredViewAsType(source, R.id.sin_forgot_pwd, "field 'mSinForgotPwd'", TextView.class);
    // The mSup fields follow mSignUpLayout, and the email, both password inputs, the birth date
    // and the class input each come with their own TextInputLayout.
    target.mSignUpLayout = Utils.findRequiredViewAsType(source, R.id.sign_up_layout, "field 'mSignUpLayout'", ViewGroup.class);
    target.mSupEmailLayout = Utils.findRequiredViewAsType(source, R.id.sup_email_layout, "field 'mSupEmailLayout'", TextInputLayout.class);
    target.mSupEmail = Utils.findRequiredViewAsType(source, R.id.sup_email, "field 'mSupEmail'", TextInputEditText.class);
    target.mSupPasswordLayout = Utils.findRequiredViewAsType(source, R.id.sup_password_layout, "field 'mSupPasswordLayout'", TextInputLayout.class);
    target.mSupPassword = Utils.findRequiredViewAsType(source, R.id.sup_password, "field 'mSupPassword'", TextInputEditText.class);
    target.mSupPassword2Layout = Utils.findRequiredViewAsType(source, R.id.sup_password_2_layout, "field 'mSupPassword2Layout'", TextInputLayout.class);
    target.mSupPassword2 = Utils.findRequiredViewAsType(source, R.id.sup_password_2, "field 'mSupPassword2'", TextInputEditText.class);
    target.mSupBirthDateLayout = Utils.findRequiredViewAsType(source, R.id.sup_birth_date_layout, "field 'mSupBirthDateLayout'", TextInputLayout.class);
    target.mSupBirthDate = Utils.findRequiredViewAsType(source, R.id.sup_birth_date, "field 'mSupBirthDate'", TextInputEditText.class);
    // mSupSex and mSupSchool are bound without a TextInputLayout of their own, unlike the inputs
    // around them.
    target.mSupSex = Utils.findRequiredViewAsType(source, R.id.sup_sex, "field 'mSupSex'", TextInputEditText.class);
    target.mSupSchool = Utils.findRequiredViewAsType(source, R.id.sup_school, "field 'mSupSchool'", TextInputEditText.class);
    target.mSupClassLayout = Utils.findRequiredViewAsType(source, R.id.sup_class_layout, "field 'mSupClassLayout'", TextInputLayout.class);
    target.mSupClass = Utils.findRequiredViewAsType(source, R.id.sup_class, "field 'mSupClass'", TextInputEditText.class);
    // The acceptance CheckBox and the sign-up button are bound as plain widgets, with no wrapping
    // layout.
    target.mSupLegalAcceptance = Utils.findRequiredViewAsType(source, R.id.sup_legal_acceptance, "field 'mSupLegalAcceptance'", CheckBox.class);
    target.mSupButton = Utils.findRequiredViewAsType(source, R.id.sup_button, "field 'mSupButton'", Button.class);
    target.mSupRedir = Utils.findRequiredViewAsType(source, R.id.sup_redir, "field 'mSupRedir'", TextView.class);
    // The overlay and its two buttons are bound last, so a missing id here throws only after all
    // the form views were assigned.
    target.mLandingOverlay = Utils.findRequiredViewAsType(source, R.id.landing_overlay, "field 'mLandingOverlay'", ViewGroup.class);
    target.mLandingSignIn = Utils.findRequiredViewAsType(source, R.id.landing_sign_in, "field 'mLandingSignIn'", Button.class);
    target.mLandingSignUp = Utils.findRequiredViewAsType(source, R.id.landing_sign_up, "field 'mLandingSignUp'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LandingActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field drops the activity's references to its views, and any use of them after
    // unbind finds null.
    target.mSignInLayout = null;
    target.mSinEmailLayout = null;
    target.mSinPasswordLayout = null;
    target.mSinEmail = null;
    target.mSinPassword = null;
    target.mSinButton = null;
    target.mSinRedir = null;
    target.mSinForgotPwd = null;
    target.mSignUpLayout = null;
    target.mSupEmailLayout = null;
    target.mSupEmail = null;
    target.mSupPasswordLayout = null;
    target.mSupPassword = null;
    target.mSupPassword2Layout = null;
    target.mSupPassword2 = null;
    target.mSupBirthDateLayout = null;
    target.mSupBirthDate = null;
    target.mSupSex = null;
    target.mSupSchool = null;
    target.mSupClassLayout = null;
    target.mSupClass = null;
    target.mSupLegalAcceptance = null;
    target.mSupButton = null;
    target.mSupRedir = null;
    target.mLandingOverlay = null;
    target.mLandingSignIn = null;
    target.mLandingSignUp = null;
  }
}
