/*
 * Collects the current password, a new password and its confirmation, checks all three as the user
 * types, and posts the pair to the user's password endpoint. Each field's text watcher sets that
 * field's error text and one shared validity flag. The toolbar's OK item is enabled only while all
 * three flags hold. Tapping OK sends the request, and the response callback routes each toast, the
 * finish and the dialog dismissal through Misc.onUi.
 */
package gr.teltetec.noted.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;

import gr.teltetec.noted.R;
import gr.teltetec.noted.core.Api;
import gr.teltetec.noted.core.Misc;
import gr.teltetec.noted.core.UManager;
import gr.teltetec.noted.core.helper.Dialogs;
import gr.teltetec.noted.core.helper.TextWatcherAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.FormBody;

import org.json.JSONObject;

/**
 * Activity for password change
 */
public class PasswordChangeActivity extends AppCompatActivity {

    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.password_current_layout)
    TextInputLayout mOldPasswordLayout;

    @BindView(R.id.password_current)
    AppCompatEditText mOldPassword;

    @BindView(R.id.password_new_layout)
    TextInputLayout mNewPasswordLayout;

    @BindView(R.id.password_new)
    AppCompatEditText mNewPassword;

    @BindView(R.id.password_new_check_layout)
    TextInputLayout mCheckPasswordLayout;

    @BindView(R.id.password_new_check)
    AppCompatEditText mCheckPassword;

    /**
     * Toolbar OK item, found in onCreate after the menu is inflated and before any watcher is
     * attached, so setSubmitEnabled never sees it null.
     */
    private MenuItem mSubmit;

    /**
     * One validity flag per field, written by the text watchers and read together for the submit
     * state. All start false, so OK stays disabled until each field has been edited into a valid
     * state.
     */
    private AtomicBoolean mOldPasswordValid = new AtomicBoolean(false);
    private AtomicBoolean mNewPasswordValid = new AtomicBoolean(false);
    private AtomicBoolean mNewPasswordCheckValid = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_change);
        // Binding must come before any use of the annotated view fields below.
        ButterKnife.bind(this);

        Misc.setNavigationBarLight(this, true);
        Misc.setNavigationBarColor(this, Color.WHITE);

        mToolbar.inflateMenu(R.menu.menu_act_password_change);
        mToolbar.setNavigationOnClickListener(v -> finish());
        mToolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() != R.id.menu_ok) {
                return false;
            }

            // Sends the fields' current text. The item is enabled only while all three flags are
            // true, so it cannot be tapped with an empty current password or an unconfirmed new
            // one.
            sendPasswordChangeRequest(mOldPassword.getText().toString(), mNewPassword.getText().toString());

            return true;
        });

        // Starts disabled; each watcher recomputes it after every edit.
        mSubmit = mToolbar.getMenu().findItem(R.id.menu_ok);
        mSubmit.setEnabled(false);

        mOldPassword.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty current password is accepted here; only the server's status can
                // reject it.
                if (TextUtils.isEmpty(s)) {
                    mOldPasswordLayout.setErrorEnabled(true);
                    mOldPasswordLayout.setError(getString(R.string.act_landing_error_empty));
                    mOldPasswordValid.set(false);
                } else {
                    mOldPasswordLayout.setError(null);
                    mOldPasswordLayout.setErrorEnabled(false);
                    mOldPasswordValid.set(true);
                }

                // The same three-flag conjunction is recomputed in every watcher, so the state
                // always reflects the latest flags whichever field changed.
                setSubmitEnabled(mOldPasswordValid.get()
                        && mNewPasswordValid.get() && mNewPasswordCheckValid.get());

            }
        });

        mNewPassword.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // Checks run in order and the first match wins: empty, shorter than 6 characters,
                // equal to the current password, then different from a filled confirmation. For
                // example, "abc12" fails on length even when it also equals the current password.
                if (TextUtils.isEmpty(s)) {
                    mNewPasswordLayout.setErrorEnabled(true);
                    mNewPasswordLayout.setError(getString(R.string.act_landing_error_empty));
                    mNewPasswordValid.set(false);
                } else if (s.length() < 6) {
                    mNewPasswordLayout.setErrorEnabled(true);
                    mNewPasswordLayout.setError(getString(R.string.act_landing_error_pwd));
                    mNewPasswordValid.set(false);
                } else if (s.toString().equals(mOldPassword.getText().toString())) {
                    mNewPasswordLayout.setErrorEnabled(true);
                    mNewPasswordLayout.setError(getString(R.string.act_pwd_change_identical_pwds));
                    mNewPasswordValid.set(false);
                } else if (mCheckPassword.length() > 0 && !s.toString().equals(mCheckPassword.getText().toString())) {
                    mNewPasswordLayout.setErrorEnabled(true);
                    mNewPasswordLayout.setError(getString(R.string.act_landing_error_pwd_duplicate));
                    mNewPasswordValid.set(true);
                    mNewPasswordCheckValid.set(false);
                } else {
                    mNewPasswordLayout.setError(null);
                    mNewPasswordLayout.setErrorEnabled(false);
                    mNewPasswordValid.set(true);
                    // A filled confirmation matches here, so a mismatch shown on it is mended too.
                    if (mCheckPassword.length() > 0) {
                        mCheckPasswordLayout.setError(null);
                        mCheckPasswordLayout.setErrorEnabled(false);
                        mNewPasswordCheckValid.set(true);
                    }
                }

                setSubmitEnabled(mOldPasswordValid.get()
                        && mNewPasswordValid.get() && mNewPasswordCheckValid.get());

            }
        });

        mCheckPassword.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // An empty confirmation is always invalid, even though the new-password watcher
                // ignores an empty confirmation.
                if (TextUtils.isEmpty(s)) {
                    mCheckPasswordLayout.setErrorEnabled(true);
                    mCheckPasswordLayout.setError(getString(R.string.act_landing_error_empty));
                    mNewPasswordCheckValid.set(false);
                } else if (!s.toString().equals(mNewPassword.getText().toString())) {
                    mCheckPasswordLayout.setErrorEnabled(true);
                    mCheckPasswordLayout.setError(getString(R.string.act_landing_error_pwd_duplicate));
                    mNewPasswordCheckValid.set(false);
                } else {
                    mCheckPasswordLayout.setError(null);
                    mCheckPasswordLayout.setErrorEnabled(false);
                    mNewPasswordCheckValid.set(true);
                    // So is a mismatch shown on the new password.
                    if (TextUtils.equals(mNewPasswordLayout.getError(), getString(R.string.act_landing_error_pwd_duplicate))) {
                        mNewPasswordLayout.setError(null);
                        mNewPasswordLayout.setErrorEnabled(false);
                    }
                }

                setSubmitEnabled(mOldPasswordValid.get()
                        && mNewPasswordValid.get() && mNewPasswordCheckValid.get());

            }
        });
    }

    /**
     * Hides the keyboard, shows a progress dialog, and posts both passwords as a UTF-8 form. The
     * user id in the path comes from the persisted user.
     */
    private void sendPasswordChangeRequest(@NonNull String oldPassword, @NonNull String newPassword) {
        Misc.hideKeyboard(this, mCheckPassword);
        MaterialDialog progress = Dialogs.getDefaultProgressDialog(this).show();

        FormBody body = new FormBody
                .Builder(Api.CHARSET_UTF_8)
                .add("old_pwd", oldPassword)
                .add("new_pwd", newPassword)
                .build();

        // Api.formatEndpoint fills %d with the persisted user's id.
        Api.post(Api.formatEndpoint("https://notes-service.example/noted/v1/user/%d/password", UManager.getPersistedUserOrThrow(this).getId()),
                body,
                (response) -> {
                    try {
                        JSONObject json = new JSONObject(response.string());

                        // A missing or null status is reported like a network error.
                        if(json.isNull("status")) {
                            Misc.onUi(() -> {
                                Toast.makeText(PasswordChangeActivity.this, R.string.network_error_title, Toast.LENGTH_LONG).show();
                            });
                        } else {
                            int result =  json.getInt("status");
                            // Status 1 shows a toast and closes the activity. Status 0 shows a
                            // toast and keeps the form open. Any other value shows nothing, though
                            // the dialog is still dismissed below.
                            switch (result) {
                                case 1:
                                    Misc.onUi(() -> {
                                        Toast.makeText(PasswordChangeActivity.this, "Ο κωδικός πρόσβασης άλλαξε με επιτυχία!", Toast.LENGTH_LONG).show();
                                        PasswordChangeActivity.this.finish();
                                    });
                                    break;

                                case 0:
                                    Misc.onUi(() -> Toast.makeText(PasswordChangeActivity.this, "Ο τρέχων κωδικός πρόσβασης που έβαλες δεν ταιριάζει.", Toast.LENGTH_LONG).show());
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        // Any failure reading or parsing the body lands here with the
                        // network-error toast, for example non-JSON text or a non-integer status.
                        Misc.onUi(() -> {
                            Toast.makeText(PasswordChangeActivity.this, R.string.network_error_title, Toast.LENGTH_LONG).show();
                        });
                    }
                    // Reached after every branch, including the catch, so the progress dialog is
                    // dismissed whatever the outcome.
                    Misc.onUi(progress::dismiss);
                });
    }

    private void setSubmitEnabled(boolean enabled) {
        mSubmit.setEnabled(enabled);
    }
}
