/*
 * Builds the settings screen from R.xml.preferences, attaches click and change listeners to its
 * account, notification, analytics, legal and about entries, and offers static readers for the
 * stored notification and analytics flags. Account and data deletion go from a confirmation dialog
 * to a progress dialog and an Api.delete call, then to a Misc.onUi block that toasts the result
 * and dismisses the progress dialog. A school change starts SchoolChooserActivity for a result.
 * onActivityResult then asks for confirmation, posts the new school and class, and on success
 * updates the stored user and notifies profile observers. mParentActivity and mFirebaseAnalytics
 * are set in onAttach and are used by every listener.
 */
package gr.teltetec.noted.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

import gr.teltetec.noted.R;
import gr.teltetec.noted.activity.OpenSourceLibrariesActivity;
import gr.teltetec.noted.activity.PasswordChangeActivity;
import gr.teltetec.noted.activity.SchoolChooserActivity;
import gr.teltetec.noted.core.Api;
import gr.teltetec.noted.core.DataObserverManager;
import gr.teltetec.noted.core.Misc;
import gr.teltetec.noted.core.UManager;
import gr.teltetec.noted.core.helper.Dialogs;
import gr.teltetec.noted.entity.School;
import gr.teltetec.noted.entity.SchoolClass;
import gr.teltetec.noted.entity.User;

import okhttp3.FormBody;
import okhttp3.ResponseBody;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Passed to startActivityForResult for the school chooser; onActivityResult ignores any other
     * request code.
     */
    public static final int SCHOOL_CHOOSE_REQUEST_CODE = 2018;
    /**
     * These keys must match the keys in R.xml.preferences, because each findPreference result is
     * used directly. The static helpers at the end also read them from the default
     * SharedPreferences.
     */
    public final static String
            KEY_ACCOUNT_SIGN_OUT = "pr_account_sign_out",
            KEY_ACCOUNT_CHANGE_SCHOOL = "pr_account_change_school",
            KEY_ACCOUNT_CHANGE_PASSWORD = "pr_account_change_password",
            KEY_ACCOUNT_DELETE = "pr_account_delete",
            KEY_PUSH_NOTIFICATIONS = "pr_push_notifications",
            KEY_POST_NOTIFICATIONS = "pr_post_notifications",
            KEY_SCHOOL_POST_NOTIFICATIONS = "pr_school_post_notifications",
            KEY_INBOX_NOTIFICATIONS = "pr_inbox_notifications",
            KEY_ENABLE_ANALYTICS = "pr_enable_analytics",
            KEY_DELETE_DATA = "pr_delete_data",
    KEY_LIBRARIES = "pr_libraries", KEY_VERSION = "pr_version",
            KEY_PRIVACY_POLICY = "pr_privacy_policy", KEY_TERMS_OF_SERVICE = "pr_terms_of_service";

    /**
     * Both URIs are handed to Misc.openUrlExternal by the legal preference listeners.
     */
    public final static Uri URL_TERMS_OF_SERVICE = Uri.parse("https://notes-service.example/noted/legal/terms.pdf");
    public final static Uri URL_PRIVACY_POLICY = Uri.parse("https://notes-service.example/noted/legal/privacy.pdf");

    /**
     * Set in onAttach and used as the context for dialogs, intents, toasts and UManager calls.
     */
    private Activity mParentActivity;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This cast requires the host context to be an Activity.
        mParentActivity = (Activity) context;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // This must run before the findPreference lookups below, since they search the hierarchy
        // it inflates.
        addPreferencesFromResource(R.xml.preferences);

        Preference prSignOut = findPreference(KEY_ACCOUNT_SIGN_OUT);
        // Sign-out runs only from the positive button. Returning true marks the click as handled.
        prSignOut.setOnPreferenceClickListener(clickedPreference -> {
            Dialogs.getDefaultDialogBuilder(mParentActivity)
                    .title(R.string.settings_sign_out_title)
                    .content(R.string.settings_sign_out_content)
                    .positiveText(R.string.yes)
                    .negativeText(R.string.cancel)
                    .onPositive((dialog, which) -> UManager.signOut(mParentActivity))
                    .show();
            return true;
        });

        CheckBoxPreference prEnableAnalytics = (CheckBoxPreference) findPreference(KEY_ENABLE_ANALYTICS);
        // Returning true lets the checkbox persist newValue as well as switching Firebase
        // collection at once. The listener fires only when the user changes the box, so opening
        // the screen does not reapply the stored value.
        prEnableAnalytics.setOnPreferenceChangeListener((preference, newValue) -> {
            mFirebaseAnalytics.setAnalyticsCollectionEnabled((Boolean) newValue);
            return true;
        });

        CheckBoxPreference prNotificationsPost = (CheckBoxPreference) findPreference(KEY_POST_NOTIFICATIONS);
        CheckBoxPreference prNotificationsSchool = (CheckBoxPreference) findPreference(KEY_SCHOOL_POST_NOTIFICATIONS);
        CheckBoxPreference prNotificationsInbox = (CheckBoxPreference) findPreference(KEY_INBOX_NOTIFICATIONS);
        // The dependency disables the three sub-toggles while the master push checkbox is
        // unchecked. The is*NotificationsActive helpers apply the same rule when they read the
        // stored values.
        prNotificationsPost.setDependency(KEY_PUSH_NOTIFICATIONS);
        prNotificationsSchool.setDependency(KEY_PUSH_NOTIFICATIONS);
        prNotificationsInbox.setDependency(KEY_PUSH_NOTIFICATIONS);


        Preference prDeleteData = findPreference(KEY_DELETE_DATA);
        prDeleteData.setOnPreferenceClickListener(clickedPreference -> {
            Dialogs.getDefaultDialogBuilder(mParentActivity)
                    .title(R.string.settings_delete_data_title)
                    .content(R.string.settings_delete_data_content, true)
                    .positiveColorRes(R.color.red_error)
                    .positiveText(R.string.settings_delete_data_positive)
                    .onPositive((dialog, action) -> deleteUserData())
                    .negativeText(R.string.cancel).show();
            return true;
        });

        Preference prPrivacyPolicy = findPreference(KEY_PRIVACY_POLICY);
        prPrivacyPolicy.setOnPreferenceClickListener(clickedPreference -> {
            Misc.openUrlExternal(mParentActivity, URL_PRIVACY_POLICY);
            return true;
        });
        Preference prTermsOfService = findPreference(KEY_TERMS_OF_SERVICE);
        prTermsOfService.setOnPreferenceClickListener(clickedPreference -> {
            Misc.openUrlExternal(mParentActivity, URL_TERMS_OF_SERVICE);
            return true;
        });
        Preference prChangeSchool = findPreference(KEY_ACCOUNT_CHANGE_SCHOOL);
        // The chooser is asked to require a class and to leave out the empty school. Because the
        // fragment starts it, the result comes back to this fragment's onActivityResult under
        // SCHOOL_CHOOSE_REQUEST_CODE.
        prChangeSchool.setOnPreferenceClickListener(clickedPreference -> {
            Intent schoolChooserIntent = new Intent(mParentActivity, SchoolChooserActivity.class);
            schoolChooserIntent.putExtra(SchoolChooserActivity.EXTRA_SHOULD_REQUIRE_CLASS, true);
            schoolChooserIntent.putExtra(SchoolChooserActivity.EXTRA_INCLUDE_EMPTY_SCHOOL, false);
            startActivityForResult(schoolChooserIntent, SCHOOL_CHOOSE_REQUEST_CODE);
            return true;
        });
        Preference prLibraries = findPreference(KEY_LIBRARIES);
        prLibraries.setOnPreferenceClickListener(clickedPreference -> {
            Intent intent = new Intent(mParentActivity, OpenSourceLibrariesActivity.class);
            startActivity(intent);
            return true;
        });
        Preference prVersion = findPreference(KEY_VERSION);
        // The summary is a fixed literal rather than a value read from the package.
        prVersion.setSummary("1.0.6");

        Preference prPasswordChange = findPreference(KEY_ACCOUNT_CHANGE_PASSWORD);
        prPasswordChange.setOnPreferenceClickListener(clickedPreference -> {
            startActivity(new Intent(mParentActivity, PasswordChangeActivity.class));
            return true;
        });
        Preference prAccountDelete = findPreference(KEY_ACCOUNT_DELETE);
        prAccountDelete.setOnPreferenceClickListener(clickedPreference -> {
            // Dialogs.getDeleteAccountDialog builds the confirmation, and deleteUserAccount runs
            // only from its positive callback.
            Dialogs.getDeleteAccountDialog(mParentActivity, (dialog, action) -> deleteUserAccount());
            return true;
        });
    }

    /**
     * The progress dialog is shown first and closed in the response block. Misc.parseJsonSuccess
     * gives a Boolean, and both null and false take the failure message, so only an explicit true
     * counts as success.
     */
    private void deleteUserAccount() {
        final MaterialDialog progressDialog = Dialogs.getDefaultProgressDialog(mParentActivity).show();
        // The endpoint's %d is filled with the persisted user's id.
        Api.delete(Api.formatEndpoint("https://notes-service.example/noted/v1/user/%d/account", UManager.getPersistedUserOrThrow(mParentActivity).getId()), new Api.OnApiResponse() {
            @Override
            public void onResponse(ResponseBody response) {
                final Boolean isSuccess = Misc.parseJsonSuccess(response);
                Misc.onUi(() -> {
                    Toast.makeText(mParentActivity,
                            isSuccess != null && isSuccess ? "Ο λογαριασμός σου διαγράφτηκε με επιτυχία!"
                                    : "Η διαγραφή του λογαριασμού σου απέτυχε! Παρακαλώ ξανα δοκίμασε σε λίγο.",
                            Toast.LENGTH_LONG).show();
                    // Sign-out happens only after a confirmed deletion. The progress dialog is
                    // dismissed after either outcome.
                    if (isSuccess != null && isSuccess) {
                        UManager.signOut(mParentActivity);
                    }
                    progressDialog.dismiss();
                });
            }
        });
    }

    /**
     * Follows the same request and progress pattern as deleteUserAccount, but the user stays
     * signed in afterwards.
     */
    private void deleteUserData() {
        final MaterialDialog progressDialog = Dialogs.getDefaultProgressDialog(mParentActivity).show();
        Api.delete(Api.formatEndpoint("https://notes-service.example/noted/v1/user/%d/data", UManager.getPersistedUserOrThrow(mParentActivity).getId()), new Api.OnApiResponse() {
            @Override
            public void onResponse(ResponseBody response) {
                final Boolean isSuccess = Misc.parseJsonSuccess(response);
                Misc.onUi(() -> {
                    Toast.makeText(mParentActivity,
                            isSuccess != null && isSuccess ? "Τα δεδομένα σου διαγράφτηκαν με επιτυχία!"
                                    : "Η διαγραφή των δεδομένων απέτυχε! Παρακαλώ ξανα δοκίμασε σε λίγο.",
                            Toast.LENGTH_LONG).show();
                    // Observers get ACTION_FRAGMENT_INVALIDATION after success and after failure
                    // alike, so listening fragments reload either way.
                    DataObserverManager.getInstance().notifyObservers(DataObserverManager.ACTION_FRAGMENT_INVALIDATION);
                    progressDialog.dismiss();
                });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with another request code, or a chooser closed without RESULT_OK, ends here
        // with no dialog.
        if (requestCode != SCHOOL_CHOOSE_REQUEST_CODE || resultCode != Activity.RESULT_OK) return;
        final School newSchool = data.getParcelableExtra(SchoolChooserActivity.EXTRA_SCHOOL);
        // Without a chosen school there is nothing to confirm or send.
        if (newSchool == null) return;

        final SchoolClass schoolClass = (SchoolClass) data.getSerializableExtra(SchoolChooserActivity.EXTRA_SCHOOL_CLASS);
        // Picking the school already stored on the user is judged by School.equals and ends here,
        // so no request is made. For example, the same school with a different class is still
        // skipped.
        if (newSchool.equals(UManager.getPersistedUserOrThrow(mParentActivity).getSchool())) return;
        // cancelable(false) and canceledOnTouchOutside(false) mean only the yes or cancel button
        // can close this confirmation.
        Dialogs.getDefaultDialogBuilder(mParentActivity)
                .positiveText(R.string.yes)
                .negativeText(R.string.cancel)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .title("Επιβεβαίωση")
                .content("Προκείται να πραγματοποιηθεί αλλαγή του προεπιλεγμένου σχολικού σου περιβάλλον στο \""
                        + newSchool.getName() + "\" στην " + getString(schoolClass.getTitle()) + ". Όλες οι δημοσιεύσεις που έχεις δημιουργήσει θα παραμείνουν στο προήγουμενο σχολείο αλλά θα σου ανήκουν ακόμα. Να θυμάσαι πως μπορείς να πραγματοποιήσεις μία τέτοια αλλαγή μόνο κάθε έξι μήνες. Είσαι σίγουρος πως θέλεις να συνεχίσεις;")
                .onPositive((dialog, action) -> {
                    // The profile is read again when the user confirms, so the endpoint uses the
                    // id stored at that moment.
                    final User profile = UManager.getPersistedUserOrThrow(mParentActivity);
                    final MaterialDialog progressDialog = Dialogs.getDefaultProgressDialog(mParentActivity).show();
                    Api.OnApiResponse callback = new Api.OnApiResponse() {
                        @Override
                        public void onResponse(ResponseBody response) {
                            Misc.onUi(() -> {
                                // Unlike the delete callbacks, the parsing here happens inside the
                                // Misc.onUi block.
                                Boolean isSuccess = Misc.parseJsonSuccess(response);
                                // The result has three branches. true updates the user and
                                // notifies observers. false means the server answered but refused
                                // the change, and a dialog explains this. null means the response
                                // could not be parsed, and a short toast asks the user to retry.
                                if (isSuccess != null) {
                                    if (isSuccess) {
                                        Toast.makeText(mParentActivity, "Η εναλλαγή του σχολείου ολοκληρώθηκε με επιτυχία.", Toast.LENGTH_LONG).show();
                                        // The local user is changed only after the server
                                        // confirms, which keeps the persisted school in line with
                                        // the server's. ACTION_PROFILE_INVALIDATED then lets
                                        // profile observers reload.
                                        UManager.changeUserSchool(mParentActivity, newSchool, schoolClass);
                                        DataObserverManager.getInstance().notifyObservers(DataObserverManager.ACTION_PROFILE_INVALIDATED);
                                    } else {
                                        Dialogs.getDefaultDialogBuilder(mParentActivity)
                                                .content("Η εναλλαγή του σχολείου δεν μπόρεσε να ολοκληρωθεί, καθώς έχεις πραγματοποιήσει ήδη μία μέσα σε διάστημα έξι μηνών.")
                                                .positiveText("Καταλαβα").show();
                                    }
                                } else {
                                    Toast.makeText(mParentActivity, "Αποτυχία ολοκλήρωσης αιτήματος, ξανα δοκίμασε αργότερα.",
                                            Toast.LENGTH_SHORT).show();
                                }
                                // The progress dialog is dismissed after all three branches.
                                progressDialog.dismiss();
                            });
                        }
                    };
                    // The form sends the school id, class type and class number as decimal strings
                    // encoded as UTF-8. The request is posted to the user's school_change
                    // endpoint.
                    FormBody body = new FormBody.Builder(Api.CHARSET_UTF_8)
                            .add("school_id", String.valueOf(newSchool.getId()))
                            .add("class_type", String.valueOf(schoolClass.getType()))
                            .add("class_no", String.valueOf(schoolClass.getNumber()))
                            .build();
                    Api.post(Api.formatEndpoint("https://notes-service.example/noted/v1/user/%d/school_change", profile.getId()), body, callback);
                }).show();
    }

    /**
     * Defaults to true when the key has never been stored, so push notifications count as on until
     * the user unchecks them.
     */
    public static boolean isPushNotificationsActive(@NonNull Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_PUSH_NOTIFICATIONS, true);
    }

    public static boolean isPostNotificationsActive(@NonNull Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Combines the master flag with the sub-flag. For example, push false with post true gives
        // false, and both unset gives true.
        return isPushNotificationsActive(context) && prefs.getBoolean(KEY_POST_NOTIFICATIONS, true);
    }

    public static boolean isSchoolPostNotificationsActive(@NonNull Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return isPushNotificationsActive(context) && prefs.getBoolean(KEY_SCHOOL_POST_NOTIFICATIONS, true);
    }

    public static boolean isInboxNotificationsActive(@NonNull Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return isPushNotificationsActive(context) && prefs.getBoolean(KEY_INBOX_NOTIFICATIONS, true);
    }

    /**
     * Reads the same key that the analytics checkbox persists, with true as the default when
     * nothing is stored.
     */
    public static boolean isStatisticAccumulationActive(@NonNull Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_ENABLE_ANALYTICS, true);
    }
}
