/*
 * Runs the app's entry screen, where an overlay with two buttons, a sign-in form and a sign-up
 * form share one layout and showLayout keeps just one of them visible. Sign-up gathers a birth
 * date, a sex, a school and a class through pickers, and stores each picked object in a field for
 * the request body. Both forms check their input locally before sendUserRequest posts a form and
 * waits off the main thread. The reply comes back through Misc.onUi, and on success the user is
 * stored and MainActivity takes over. A user who is already signed in is forwarded in onCreate
 * before any layout is inflated.
 */
package gr.teltetec.noted.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;

import gr.teltetec.noted.R;
import gr.teltetec.noted.core.Api;
import gr.teltetec.noted.core.Misc;
import gr.teltetec.noted.core.UManager;
import gr.teltetec.noted.core.helper.Dialogs;
import gr.teltetec.noted.entity.School;
import gr.teltetec.noted.entity.SchoolClass;
import gr.teltetec.noted.entity.User;
import gr.teltetec.noted.fragment.PasswordRecoverFragment;

import java8.util.stream.Collectors;
import java8.util.stream.RefStreams;

import okhttp3.FormBody;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * The launcher: sign in, sign up, or a forgotten password. A user who is already signed in goes
 * straight to MainActivity.
 */
public class LandingActivity extends AppCompatActivity {

    @BindView(R.id.landing_overlay)
    ViewGroup mLandingOverlay;
    @BindView(R.id.landing_sign_in)
    Button mLandingSignIn;
    @BindView(R.id.landing_sign_up)
    Button mLandingSignUp;

    @BindView(R.id.sign_in_layout)
    ViewGroup mSignInLayout;
    @BindView(R.id.sin_email_layout)
    TextInputLayout mSinEmailLayout;
    @BindView(R.id.sin_email)
    TextInputEditText mSinEmail;
    @BindView(R.id.sin_password_layout)
    TextInputLayout mSinPasswordLayout;
    @BindView(R.id.sin_password)
    AppCompatEditText mSinPassword;
    @BindView(R.id.sin_button)
    Button mSinButton;
    @BindView(R.id.sin_redir)
    TextView mSinRedir;
    @BindView(R.id.sin_forgot_pwd)
    TextView mSinForgotPwd;

    @BindView(R.id.sign_up_layout)
    ViewGroup mSignUpLayout;
    @BindView(R.id.sup_email_layout)
    TextInputLayout mSupEmailLayout;
    @BindView(R.id.sup_email)
    TextInputEditText mSupEmail;
    @BindView(R.id.sup_password_layout)
    TextInputLayout mSupPasswordLayout;
    @BindView(R.id.sup_password)
    TextInputEditText mSupPassword;
    @BindView(R.id.sup_password_2_layout)
    TextInputLayout mSupPassword2Layout;
    @BindView(R.id.sup_password_2)
    TextInputEditText mSupPassword2;
    @BindView(R.id.sup_birth_date_layout)
    TextInputLayout mSupBirthDateLayout;
    @BindView(R.id.sup_birth_date)
    TextInputEditText mSupBirthDate;
    @BindView(R.id.sup_sex)
    TextInputEditText mSupSex;
    @BindView(R.id.sup_school)
    TextInputEditText mSupSchool;
    @BindView(R.id.sup_class_layout)
    TextInputLayout mSupClassLayout;
    @BindView(R.id.sup_class)
    TextInputEditText mSupClass;
    @BindView(R.id.sup_legal_acceptance)
    CheckBox mSupLegalAcceptance;
    @BindView(R.id.sup_button)
    Button mSupButton;
    @BindView(R.id.sup_redir)
    TextView mSupRedir;

    /**
     * Values picked for the sign-up form, each null until its picker sets it. signUp builds the
     * request body from these objects rather than from the text of the fields.
     */
    private DateTime mBirthDate;
    private User.Sex mSex;
    private School mSchool;
    private SchoolClass mSchoolClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The early return comes before setContentView and ButterKnife.bind, so a signed-in launch
        // never inflates or binds the landing views, and the fields above stay null.
        if (UManager.isUserSignedIn(this)) {
            startMainActivity();
            return;
        }

        setContentView(R.layout.activity_landing);
        ButterKnife.bind(this);

        mLandingSignIn.setOnClickListener(v -> showLayout(mSignInLayout));
        mLandingSignUp.setOnClickListener(v -> showLayout(mSignUpLayout));
        mSinRedir.setOnClickListener(v -> showLayout(mSignUpLayout));
        mSupRedir.setOnClickListener(v -> showLayout(mSignInLayout));

        // The recovery fragment replaces the whole content view and is put on the back stack, so
        // onBackPressed sees a back-stack entry and leaves closing it to the default handling.
        mSinForgotPwd.setOnClickListener(v -> getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new PasswordRecoverFragment(), PasswordRecoverFragment.TAG)
                .addToBackStack(PasswordRecoverFragment.TAG)
                .commit());

        mSinButton.setOnClickListener(v -> signIn());
        mSupButton.setOnClickListener(v -> signUp());

        mSupBirthDate.setOnClickListener(v -> {
            // The picker opens on the date already chosen, or on the same day 15 years back when
            // there is none yet.
            DateTime shown = mBirthDate != null ? mBirthDate : DateTime.now().minusYears(15);
            new DatePickerDialog(this, (picker, year, month, day) -> {
                // DatePickerDialog months run from 0 and Joda months from 1, so picking March
                // gives month 2, which is stored as 3. The line at the end of the call subtracts 1
                // again for the same reason.
                mBirthDate = new DateTime(year, month + 1, day, 0, 0);
                mSupBirthDate.setText(mBirthDate.toString("dd/MM/yyyy"));
                mSupBirthDateLayout.setError(null);
            }, shown.getYear(), shown.getMonthOfYear() - 1, shown.getDayOfMonth()).show();
        });

        // The items are listed in enum order, so the index the dialog reports can be used directly
        // as an index into User.Sex.values().
        mSupSex.setOnClickListener(v -> Dialogs.getDefaultDialogBuilder(this)
                .items(RefStreams.of(User.Sex.values()).map(sex -> getString(sex.getTitle())).collect(Collectors.toList()))
                .itemsCallback((dialog, itemView, which, text) -> {
                    mSex = User.Sex.values()[which];
                    mSupSex.setText(text);
                    mSupSex.setError(null);
                })
                .show());

        // The user's own school row needs a signed-in user, so it is never offered here.
        mSupSchool.setOnClickListener(v -> startActivityForResult(new Intent(this, SchoolChooserActivity.class)
                        .putExtra(SchoolChooserActivity.EXTRA_SHOULD_REQUIRE_CLASS, true)
                        .putExtra(SchoolChooserActivity.EXTRA_INCLUDE_EMPTY_SCHOOL, false),
                SchoolChooserActivity.REQUEST_CODE));

        // The class dialog is built from mSchool, so a tap does nothing until a school has been
        // chosen.
        mSupClass.setOnClickListener(v -> {
            if (mSchool != null) {
                showSchoolClassDialog();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful reply from the school chooser that carries data is handled. A
        // cancelled chooser leaves the earlier school and class as they were.
        if (requestCode != SchoolChooserActivity.REQUEST_CODE || resultCode != RESULT_OK || data == null) {
            return;
        }

        mSchool = data.getParcelableExtra(SchoolChooserActivity.EXTRA_SCHOOL);
        mSupSchool.setText(mSchool.getName());
        mSupSchool.setError(null);
        // The chooser may or may not return a class. When it returns none, the class dialog opens
        // at once so the pair is completed in one pass.
        setSchoolClass((SchoolClass) data.getSerializableExtra(SchoolChooserActivity.EXTRA_SCHOOL_CLASS));

        if (mSchoolClass == null) {
            showSchoolClassDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // A form goes back to the overlay; the overlay, or the recovery screen, goes back as usual.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0
                && mLandingOverlay.getVisibility() != View.VISIBLE) {
            showLayout(mLandingOverlay);
        } else {
            super.onBackPressed();
        }
    }

    private void showLayout(@NonNull ViewGroup layout) {
        // Each of the three panels is compared with the requested one, so exactly one ends up
        // VISIBLE and the other two end up GONE.
        mLandingOverlay.setVisibility(layout == mLandingOverlay ? View.VISIBLE : View.GONE);
        mSignInLayout.setVisibility(layout == mSignInLayout ? View.VISIBLE : View.GONE);
        mSignUpLayout.setVisibility(layout == mSignUpLayout ? View.VISIBLE : View.GONE);
    }

    private void showSchoolClassDialog() {
        Dialogs.getSchoolClassDialog(this, mSchool, this::setSchoolClass).show();
    }

    private void setSchoolClass(@Nullable SchoolClass schoolClass) {
        mSchoolClass = schoolClass;
        // A null class clears the text as well as the field, so the text-based class check in
        // signUp then fails.
        mSupClass.setText(schoolClass == null ? null : getString(schoolClass.getTitle()));
        mSupClassLayout.setError(null);
    }

    private void signIn() {
        String email = mSinEmail.getText().toString().trim();
        String password = mSinPassword.getText().toString();

        // Both checks run, so each field shows its own error.
        boolean valid = checkFilled(mSinEmailLayout, email);
        if (valid & checkPassword(mSinPasswordLayout, password)) {
            sendUserRequest(Api.URL_SIGN_IN, email, new FormBody.Builder(Api.CHARSET_UTF_8)
                    .add("email", email)
                    .add("pwd", password)
                    .build());
        }
    }

    private void signUp() {
        String email = mSupEmail.getText().toString().trim();
        String password = mSupPassword.getText().toString();

        // The &= operator evaluates every check even after one has failed, so every field with a
        // problem shows its own error in a single pass.
        boolean valid = checkFilled(mSupEmailLayout, email);
        valid &= checkPassword(mSupPasswordLayout, password);
        // The confirmation is compared with the password before trimming, so a difference of one
        // space counts as a mismatch.
        if (!password.equals(mSupPassword2.getText().toString())) {
            mSupPassword2Layout.setError(getString(R.string.act_landing_error_pwd_duplicate));
            valid = false;
        } else {
            mSupPassword2Layout.setError(null);
        }
        // The birth date and the class are checked through the text their pickers write. Sex and
        // school are checked through the picked objects, with the error shown on the field itself.
        valid &= checkFilled(mSupBirthDateLayout, mSupBirthDate.getText());
        valid &= checkFilled(mSupSex, mSex);
        valid &= checkFilled(mSupSchool, mSchool);
        valid &= checkFilled(mSupClassLayout, mSupClass.getText());

        if (!valid) {
            return;
        }
        // The terms checkbox is looked at only after every field check has passed, so its toast
        // never appears on top of field errors.
        if (!mSupLegalAcceptance.isChecked()) {
            Toast.makeText(this, "Πρέπει να αποδεχτείς τους όρους χρήσης και την πολιτική απορρήτου.", Toast.LENGTH_LONG).show();
            return;
        }

        // The birth date goes out as yyyy-MM-dd, for example 2004-03-09, even though the field
        // shows dd/MM/yyyy. The sex goes out as the enum constant's name, and the class as its
        // type and number in decimal.
        sendUserRequest(Api.URL_SIGN_UP, email, new FormBody.Builder(Api.CHARSET_UTF_8)
                .add("email", email)
                .add("pwd", password)
                .add("birth_date", mBirthDate.toString("yyyy-MM-dd"))
                .add("sex", mSex.name())
                .add("school_id", String.valueOf(mSchool.getId()))
                .add("class_type", String.valueOf(mSchoolClass.getType()))
                .add("class_no", String.valueOf(mSchoolClass.getNumber()))
                .build());
    }

    private boolean checkFilled(@NonNull TextInputLayout layout, @Nullable CharSequence text) {
        // The empty test is done twice, once to set or clear the error and once for the return
        // value, so a field that is now filled also loses any error it showed before.
        layout.setError(TextUtils.isEmpty(text) ? getString(R.string.act_landing_error_empty) : null);
        return !TextUtils.isEmpty(text);
    }

    /**
     * For the picked values that have no layout of their own; the error shows on the field.
     */
    private boolean checkFilled(@NonNull TextView field, @Nullable Object value) {
        field.setError(value == null ? getString(R.string.act_landing_error_empty) : null);
        return value != null;
    }

    private boolean checkPassword(@NonNull TextInputLayout layout, @NonNull String password) {
        if (!checkFilled(layout, password)) {
            return false;
        }
        // Six characters is the minimum, so a five-character password such as abc12 gets the
        // length error while a six-character one clears it.
        layout.setError(password.length() < 6 ? getString(R.string.act_landing_error_pwd) : null);
        return password.length() >= 6;
    }

    /**
     * Sign in and sign up both answer with the user, or {"success":false} when they are refused.
     */
    private void sendUserRequest(@NonNull String url, @NonNull String email, @NonNull FormBody body) {
        // The keyboard is hidden first so that it does not cover the progress dialog or the toast
        // that follows.
        Misc.hideKeyboard(this, getWindow().getDecorView());
        MaterialDialog progress = Dialogs.getDefaultProgressDialog(this).show();

        Api.post(url, body, responseBody -> {
            User user = null;
            try {
                // Api hands over a null body after a transport failure, so string() throws here.
                // That case, like unreadable JSON, lands in the catch and shows the network error.
                JSONObject json = new JSONObject(responseBody.string());
                // A reply that has an "id" key is read as the user; any other JSON object, such as
                // the refusal, leaves user null.
                user = json.has("id") ? User.parse(email, json) : null;
            } catch (Exception e) {
                Misc.onUi(() -> {
                    progress.dismiss();
                    Toast.makeText(this, R.string.network_error_title, Toast.LENGTH_LONG).show();
                });
                return;
            }

            // The lambda below needs a variable that is effectively final, and user is assigned
            // twice, so its value is copied here.
            final User signedIn = user;
            Misc.onUi(() -> {
                progress.dismiss();
                if (signedIn == null) {
                    // The refusal message depends on which URL was called: the sign-in text for
                    // URL_SIGN_IN, the sign-up text for anything else.
                    Toast.makeText(this, url.equals(Api.URL_SIGN_IN)
                            ? "Λάθος email ή κωδικός πρόσβασης."
                            : "Η εγγραφή δεν έγινε. Ίσως το email χρησιμοποιείται ήδη.", Toast.LENGTH_LONG).show();
                    return;
                }
                // The user is stored before the switch, so the UManager.isUserSignedIn check in
                // onCreate sends the next launch straight through.
                UManager.storeUser(this, signedIn);
                startMainActivity();
            });
        });
    }

    /**
     * Hands MainActivity the action, type and extras this activity was started with, so a share
     * into the app reaches it.
     */
    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class)
                .setAction(getIntent().getAction())
                .setType(getIntent().getType());
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        // finish removes this activity from the task, so pressing back in MainActivity does not
        // return to the landing screen.
        finish();
    }
}
