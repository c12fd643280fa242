/*
 * Saves the signed-in user in a private preferences file and rebuilds a User from it, caching the
 * result so later reads skip the file. A stored id marks a signed-in user, and a missing id means
 * no user. storeUser rewrites the whole file, and changeUserSchool overwrites only the school
 * fields and drops the cache so the next read rebuilds it. signOut clears this store and the other
 * per-user stores before returning to the landing screen.
 */
package gr.teltetec.noted.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import gr.teltetec.noted.activity.LandingActivity;
import gr.teltetec.noted.activity.MainActivity;
import gr.teltetec.noted.entity.School;
import gr.teltetec.noted.entity.SchoolClass;
import gr.teltetec.noted.entity.User;
import gr.teltetec.noted.service.FCMessagingService;

import java8.util.Optional;

import org.joda.time.format.DateTimeFormat;

public final class UManager {
    private static final String PREFERENCE_FILE = "gr.teltetec.noted.user";

    private static final String KEY_ID = "native_id";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_BIRTH_DATE = "birth_date";
    private static final String KEY_SEX = "sex";
    private static final String KEY_SCHOOL_ID = "school_id";
    private static final String KEY_SCHOOL_NAME = "school_name";
    private static final String KEY_SCHOOL_TYPE = "school_type";
    private static final String KEY_SCHOOL_CITY = "school_city";
    private static final String KEY_SCHOOL_CLASS_TYPE = "school_class_type";
    private static final String KEY_SCHOOL_CLASS_NO = "school_class_no";
    private static final String KEY_HAS_RATED = "has_rated";

    /**
     * Set by storeUser or by the first full read, and cleared by removePersistedUser and
     * changeUserSchool.
     */
    private static User sUserSavedInstance;

    private UManager() {}

    private static SharedPreferences getPreferenceFile(Context context) {
        return context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    public static boolean isUserSignedIn(Context context) {
        return getPersistedUser(context).isPresent();
    }

    /**
     * Throws AssertionError when no user is stored, so use it only where being signed in is
     * already certain.
     */
    public static User getPersistedUserOrThrow(Context context) {
        return UManager.getPersistedUser(context).orElseThrow(AssertionError::new);
    }

    /**
     * Returns the cached user without touching the file. Otherwise it rebuilds the user from the
     * fields storeUser writes, in the same yyyy-MM-dd date format and with the sex stored as its
     * enum name.
     */
    public static Optional<User> getPersistedUser(Context context) {
        if (sUserSavedInstance != null) {
            return Optional.of(sUserSavedInstance);
        }

        SharedPreferences preferences = getPreferenceFile(context);
        int id = preferences.getInt(KEY_ID, -1);

        if (id == -1) {
            return Optional.empty();
        }

        return Optional.of(sUserSavedInstance = new User(
                id,
                preferences.getString(KEY_EMAIL, ""),
                DateTimeFormat.forPattern("yyyy-MM-dd").parseDateTime(preferences.getString(KEY_BIRTH_DATE, "")),
                User.Sex.valueOf(preferences.getString(KEY_SEX, "")),
                new School(
                        preferences.getInt(KEY_SCHOOL_ID, -1),
                        preferences.getString(KEY_SCHOOL_NAME, ""),
                        preferences.getInt(KEY_SCHOOL_TYPE, 0),
                        new School.City(preferences.getString(KEY_SCHOOL_CITY, ""))
                ),
                SchoolClass.valueOf(
                        preferences.getInt(KEY_SCHOOL_CLASS_TYPE, 0),
                        preferences.getInt(KEY_SCHOOL_CLASS_NO, 0)
                ),
                null,
                preferences.getBoolean(KEY_HAS_RATED, false),
                null
        ));
    }

    public static void removePersistedUser(Context context) {
        synchronized (UManager.class) {
            getPreferenceFile(context)
                    .edit()
                    .clear()
                    .apply();

            sUserSavedInstance = null;
        }
    }

    public static void storeUser(Context context, @NonNull User user) {
        synchronized (UManager.class) {
            SharedPreferences preferences = getPreferenceFile(context);

            // The file is cleared first, so keys left by an earlier user cannot mix with the new
            // user's fields.
            preferences.edit()
                    .clear()
                    .putInt(KEY_ID, user.getId())
                    .putString(KEY_EMAIL, user.getEmail())
                    .putString(KEY_BIRTH_DATE, user.getBirthDate().toString("yyyy-MM-dd"))
                    .putString(KEY_SEX, user.getSex().toString())
                    .putInt(KEY_SCHOOL_ID, user.getSchool().getId())
                    .putString(KEY_SCHOOL_NAME, user.getSchool().getName())
                    .putInt(KEY_SCHOOL_TYPE, user.getSchool().getType())
                    .putString(KEY_SCHOOL_CITY, user.getSchool().getCity().getName())
                    .putInt(KEY_SCHOOL_CLASS_TYPE, user.getSchoolClass().getType())
                    .putInt(KEY_SCHOOL_CLASS_NO, user.getSchoolClass().getNumber())
                    .putBoolean(KEY_HAS_RATED, user.hasRated())
                    .apply();

            sUserSavedInstance = user;
        }
    }

    public static void changeUserSchool(@NonNull Context context, @NonNull School newSchool, @NonNull SchoolClass newSchoolClass) {
        synchronized (UManager.class) {
            SharedPreferences preferences = getPreferenceFile(context);

            preferences.edit()
                    .putInt(KEY_SCHOOL_ID, newSchool.getId())
                    .putString(KEY_SCHOOL_NAME, newSchool.getName())
                    .putInt(KEY_SCHOOL_TYPE, newSchool.getType())
                    .putString(KEY_SCHOOL_CITY, newSchool.getCity().getName())
                    .putInt(KEY_SCHOOL_CLASS_TYPE, newSchoolClass.getType())
                    .putInt(KEY_SCHOOL_CLASS_NO, newSchoolClass.getNumber())
                    .apply();

            // The cache still holds the old school, so it is dropped and the next getPersistedUser
            // reads the new fields from the file.
            sUserSavedInstance = null;
        }
    }

    /**
     * Unlinks the messaging token first, then clears the user, the school, the counters, the
     * rating data and the default preferences. It then opens the landing screen, finishes this
     * activity and broadcasts MainActivity's finish action.
     */
    public static void signOut(@NonNull final Activity activity) {
        FCMessagingService.unlinkToken(activity);

        // User data.
        UManager.removePersistedUser(activity);
        SchoolRegistry.removePersistedSchool(activity);

        // Notification counters, rating data and user preferences.
        UNotificationManager.resetAll(activity);
        AppRater.clearPersistedData(activity);
        // Clears the whole default preferences file, not only the keys this class writes.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().apply();

        Intent intent = new Intent(activity, LandingActivity.class);
        activity.startActivity(intent);
        activity.finish();
        activity.sendBroadcast(new Intent(MainActivity.ACTION_FINISH_ACTIVITY));
    }
}
