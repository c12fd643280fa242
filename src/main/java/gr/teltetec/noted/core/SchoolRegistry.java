/*
 * Holds the school chosen for this session in memory and keeps one school saved in a private
 * preferences file across restarts. setCurrentSchool changes only the in-memory value and passes
 * it to DataObserverManager with ACTION_SCHOOL_CHANGED. persistSchool, getPersistedSchool and
 * removePersistedSchool work only on the saved copy, which is cached in sSavedSchoolInstance after
 * a write or a full read. Setting the current school does not save it.
 */
package gr.teltetec.noted.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import gr.teltetec.noted.entity.School;

import java8.util.Optional;

public final class SchoolRegistry {
    private static final String PREFERENCE_FILE = "gr.teltetec.noted.school";

    private static final String KEY_ID = "school_id";
    private static final String KEY_NAME = "school_name";
    private static final String KEY_TYPE = "school_type";
    private static final String KEY_CITY = "school_city";

    private static School sCurrentSchool;
    private static School sSavedSchoolInstance;

    private static final Object INSTANCE_LOCK = new Object();

    private SchoolRegistry() {}

    public static void setCurrentSchool(School school) {
        synchronized (INSTANCE_LOCK) {
            sCurrentSchool = school;
            DataObserverManager.getInstance().notifyObservers(
                    DataObserverManager.ACTION_SCHOOL_CHANGED,
                    school
            );
        }
    }

    public static School getCurrentSchool() {
        synchronized (INSTANCE_LOCK) {
            return sCurrentSchool;
        }
    }

    /**
     * A missing id reads as -1 and gives empty. The -2 written for NO_SCHOOL gives that marker.
     * Any other id rebuilds the school from the stored fields and caches it.
     */
    public static Optional<School> getPersistedSchool(Context context) {
        if (sSavedSchoolInstance != null) {
            return Optional.of(sSavedSchoolInstance);
        }

        synchronized (INSTANCE_LOCK) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
            int id = preferences.getInt(KEY_ID, -1);

            if (id == -1) {
                return Optional.empty();
            } else if (id == -2) {
                return Optional.of(School.NO_SCHOOL);
            }

            // KEY_ID is read again with default 0, but the key exists here, so it equals id.
            return Optional.of(sSavedSchoolInstance = new School(
                    preferences.getInt(KEY_ID, 0),
                    preferences.getString(KEY_NAME, ""),
                    preferences.getInt(KEY_TYPE, 0),
                    new School.City(preferences.getString(KEY_CITY, ""))
            ));
        }
    }

    public static void persistSchool(Context context, @NonNull School school) {
        synchronized (INSTANCE_LOCK) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);

            // NO_SCHOOL is stored as id -2 and type -1. Passing null to putString removes the name
            // and city keys.
            preferences.edit()
                    .putInt(KEY_ID, school.equals(School.NO_SCHOOL) ?  -2 : school.getId())
                    .putString(KEY_NAME, school.equals(School.NO_SCHOOL) ? null : school.getName())
                    .putInt(KEY_TYPE, school.equals(School.NO_SCHOOL) ? -1 : school.getType())
                    .putString(KEY_CITY, !school.equals(School.NO_SCHOOL) ? school.getCity().getName() : null)
                    .apply();

            // Later reads of the saved school come from this cache without reading the file.
            sSavedSchoolInstance = school;
        }
    }

    public static void removePersistedSchool(Context context) {
        synchronized (INSTANCE_LOCK) {
            context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .apply();

            sSavedSchoolInstance = null;
        }
    }
}
