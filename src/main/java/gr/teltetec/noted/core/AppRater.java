package gr.teltetec.noted.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import gr.teltetec.noted.R;
import gr.teltetec.noted.core.helper.Dialogs;

/**
 * Decides when to ask the user to rate the app, keeping its state in a private SharedPreferences
 * file. onApplicationLaunched counts launches and shows the rating dialog every third launch, or
 * once a two-day postponement has passed; the dialog's buttons record a rating start time, a
 * permanent refusal or a new postponement. proceedUserAppRating reports a completed rating to the
 * server and, on success, forbids further prompts.
 */
public final class AppRater {
    private static final String PREFERENCES_FILE = "gr.teltetec.noted.rater";

    private static final String KEY_LAUNCH_COUNT = "rate_launch_count";
    private static final String KEY_SUSPENSION_DATE = "rate_suspension_date";

    public static final String KEY_IS_FORBIDDEN = "rate_forbidden";
    public static final String KEY_RATE_START_DATE = "rate_start_date";

    private static final int LAUNCH_COUNT_UNTIL_PROMPT = 3;

    public static final long MINIMUM_RATE_INTERVAL = 10 * 1000; //10 seconds
    /**
     * 2 days in milliseconds: 2 × 24 × 60 × 60 × 1000 = 172,800,000.
     */
    private static final long MINIMUM_SUSPENSION_INTERVAL = 2 * 24 * 60 * 60 * 1000; // 2 days
    /**
     * Only appears in the success message; the reward itself is not granted in this class.
     */
    private static final int NOTES_RATE_REWARD_COUNT = 15;

    /**
     * Public so other code can read or write the same keys, such as the forbidden flag and the
     * rate start date.
     */
    public static SharedPreferences getSharedPreferences(@NonNull Context context) {
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    public static void onApplicationLaunched(@NonNull Context context) {
        // A user who has already rated, or who refused via the dialog, is not prompted; both
        // checks end the call before any counter changes.
        if (UManager.getPersistedUserOrThrow(context).hasRated()) return;

        final SharedPreferences rateSharedPreferences = getSharedPreferences(context);
        final boolean isRateForbidden = rateSharedPreferences.getBoolean(KEY_IS_FORBIDDEN, false);

        if (isRateForbidden) return;

        final SharedPreferences.Editor rateEditor = rateSharedPreferences.edit();
        final long suspensionDate = rateSharedPreferences.getLong(KEY_SUSPENSION_DATE, 0);

        // A positive suspension date means the user chose Later. Launches during the two days
        // neither count nor prompt; the first launch after them clears the date, restarts the
        // count and prompts.
        if (suspensionDate > 0) {
            if (System.currentTimeMillis() - suspensionDate >= MINIMUM_SUSPENSION_INTERVAL) {
                rateEditor.remove(KEY_SUSPENSION_DATE)
                        .putLong(KEY_LAUNCH_COUNT, 0);

                showRateDialog(context);
            }
        } else {
            // Worked count: stored 0 becomes 1, then 2 on the next launch; the third launch
            // reaches 3, stores 0 again and shows the dialog.
            final long launchCount = rateSharedPreferences.getLong(KEY_LAUNCH_COUNT, 0);
            final long newCount = launchCount + 1;

            if (newCount >= LAUNCH_COUNT_UNTIL_PROMPT) {
                rateEditor.putLong(KEY_LAUNCH_COUNT, 0);

                showRateDialog(context);
            } else {
                rateEditor.putLong(KEY_LAUNCH_COUNT, newCount);
            }
        }

        // Applied after showRateDialog returns; the dialog's buttons are handled later with their
        // own editors.
        rateEditor.apply();
    }

    private static void showRateDialog(@NonNull Context context) {
        final SharedPreferences rateSharedPreferences = getSharedPreferences(context);

         // Both cancel paths are disabled so the dialog closes only through its three buttons; the
         // positive one stores the start date only if the store activity actually launched.
         Dialogs.getDefaultDialogBuilder(context)
                .customView(R.layout.layout_rate_dialog, false)
                .positiveText("Φυγαμε")
                .negativeText("Ποτέ")
                .neutralText("Αργοτερα")
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .onPositive((dialog, which) -> {
                    final boolean isStoreOpened = openAppInStore(context);

                    if (isStoreOpened) {
                        rateSharedPreferences.edit()
                                .putLong(KEY_RATE_START_DATE, System.currentTimeMillis())
                                .apply();
                    }
                })
                .onNegative((dialog, which) -> {
                    // The forbidden flag makes every later onApplicationLaunched return early.
                    rateSharedPreferences.edit()
                            .putBoolean(KEY_IS_FORBIDDEN, true)
                            .apply();
                })
                .onNeutral((dialog, which) -> {
                    // Starts the two-day postponement checked in onApplicationLaunched.
                    rateSharedPreferences.edit()
                            .putLong(KEY_SUSPENSION_DATE, System.currentTimeMillis())
                            .apply();
                })
                .show();
    }

    private static boolean openAppInStore(@NonNull Context context) {
        // The market: scheme is resolved by whichever installed app handles it; when none does,
        // startActivity throws ActivityNotFoundException and the user gets a toast instead.
        final Uri marketUri = Uri.parse("market://details?id=" + context.getPackageName());
        final Intent goToMarketIntent = new Intent(Intent.ACTION_VIEW, marketUri);

        try {
            context.startActivity(goToMarketIntent);

            return true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Δεν βρέθηκε το Google Play Store στην συσκευή!", Toast.LENGTH_LONG).show();

            return false;
        }
    }

    public static void proceedUserAppRating(@NonNull Context context) {
        final MaterialDialog progressDialog = Dialogs.getDefaultProgressDialog(context).show();
        final String rateUrl = Api.formatEndpoint("https://api.example/noted/v1/user/%d/app_rate", UManager.getPersistedUserOrThrow(context).getId());

        Api.post(rateUrl, Api.EMPTY_REQUEST, jsonResponse -> {
            // A null result counts as failure, the same as false; the UI work is posted through
            // Misc.onUi and dismisses the progress dialog in both branches.
            final Boolean isSuccess = Misc.parseJsonSuccess(jsonResponse);

            Misc.onUi(() -> {
                if (isSuccess != null && isSuccess) {
                    Toast.makeText(context, "Σε ευχαριστούμε για την βαθμολογία σου! " + NOTES_RATE_REWARD_COUNT + " notes προστέθηκαν στον λογαριασμό σου!", Toast.LENGTH_LONG).show();

                    // Success removes the rate start date and forbids further prompts; a failure
                    // leaves both keys unchanged.
                    getSharedPreferences(context).edit()
                            .remove(KEY_RATE_START_DATE)
                            .putBoolean(KEY_IS_FORBIDDEN, true)
                            .apply();
                } else {
                    Toast.makeText(context, "Αποτυχία εκτέλεσης αιτήματος, παρακαλώ ξανα προσπάθησε αργότερα.", Toast.LENGTH_LONG).show();
                }

                progressDialog.dismiss();
            });
        });
    }

    /**
     * Clears every key in the file, including the forbidden flag, so prompting restarts from a
     * zero launch count.
     */
    public static void clearPersistedData(@NonNull Context context) {
        getSharedPreferences(context).edit().clear().apply();
    }
}
