/*
 * User holds one account's id, email, birth date, sex, school, class, uuid, rating flag and
 * optional alias, and turns them into display values such as a sex icon, an age and a short public
 * uuid tag. Three static parsers build it from JSON that uses different key sets: the user's own
 * profile, the author of a post, and the recipient of a room. Instances travel between Android
 * components as a Parcelable, so writeToParcel and the Parcel constructor must handle the fields
 * in the same order. Equality and hashing depend on the id alone.
 */
package gr.teltetec.noted.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import gr.teltetec.noted.R;
import gr.teltetec.noted.core.Misc;

import java.util.Locale;
import java.util.Objects;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public final class User implements Parcelable {

    /**
     * Each constant carries the string resource id of its display title; the parsers call
     * Sex.valueOf on the JSON value, so that string must match a constant name exactly or an
     * IllegalArgumentException is thrown.
     */
    public enum Sex {

        MALE(R.string.sex_male),

        FEMALE(R.string.sex_female);

        @StringRes
        private int mTitleRes;

        Sex(@StringRes int titleRes) {
            mTitleRes = titleRes;
        }

        @StringRes
        public int getTitle() {
            return mTitleRes;
        }
    }

    /**
     * The only field that equals and hashCode compare, so two instances with the same id count as
     * the same user even if every other field differs.
     */
    private int mId;

    /**
     * Only parse sets a real value here; parsePostUser and parseRoomUser pass null.
     */
    private String mEmail;

    private DateTime mBirthDate;

    private Sex mSex;

    private School mSchool;

    private SchoolClass mSchoolClass;

    /**
     * Raw uuid string; getUuidReferenceString and getUuid expect it to contain at least one '-'.
     */
    private String mUuid;

    private boolean mHasRated;

    /**
     * Null means the user has no alias; parse and parseRoomUser always pass null, and only
     * parsePostUser can supply one.
     */
    private String mAlias;

    /**
     * The nullness annotations are not enforced at runtime, so the values are stored exactly as
     * given.
     */
    public User(int id, String email, @NonNull DateTime birthDate, @NonNull Sex sex, @NonNull
            School school, @NonNull SchoolClass schoolClass, String uuid, boolean hasRated, @Nullable String alias) {
        mId = id;
        mEmail = email;
        mBirthDate = birthDate;
        mSex = sex;
        mSchool = school;
        mSchoolClass = schoolClass;
        mUuid = uuid;
        mHasRated = hasRated;
        mAlias = alias;
    }

    /**
     * Reads the fields in the order writeToParcel wrote them; the boolean comes back from an int,
     * where only 1 gives true.
     */
    protected User(Parcel in) {
        mId = in.readInt();
        mEmail = in.readString();
        mBirthDate = (DateTime) in.readSerializable();
        mSex = (Sex) in.readSerializable();
        mSchool = in.readParcelable(School.class.getClassLoader());
        mSchoolClass = (SchoolClass) in.readSerializable();
        mUuid = in.readString();
        mHasRated = in.readInt() == 1;
        mAlias = in.readString();
    }

    /**
     * Any value other than MALE, including null, gives the female drawable.
     */
    @DrawableRes
    public int getImageDelegate() {
        return mSex == Sex.MALE ? R.drawable.sex_male_72 : R.drawable.sex_female_72;
    }

    public int getId() {
        return mId;
    }

    public String getEmail() {
        return mEmail;
    }

    public DateTime getBirthDate() {
        return mBirthDate;
    }

    public Sex getSex() {
        return mSex;
    }

    public School getSchool() {
        return mSchool;
    }

    public SchoolClass getSchoolClass() {
        return mSchoolClass;
    }

    public void setSchool(@NonNull School school) {
        mSchool = school;
    }

    public int getAge() {
        return Misc.getYearsBetween(mBirthDate);
    }

    /**
     * Returns the text before the first '-', so "ab12-cd34" gives "ab12"; with no '-' indexOf
     * returns -1 and substring throws StringIndexOutOfBoundsException.
     */
    public String getUuidReferenceString() {
        return mUuid.substring(0, mUuid.indexOf('-'));
    }

    /**
     * Prefixes the short tag, so "ab12-cd34" becomes "user@ab12"; Locale.ENGLISH keeps the result
     * the same whatever the device locale is.
     */
    public String getUuid() {
        return String.format(Locale.ENGLISH, "user@%s", getUuidReferenceString());
    }

    public boolean hasRated() {
        return mHasRated;
    }

    @Nullable
    public String getAlias() {
        return mAlias;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The class is final, so the getClass comparison accepts only other User instances.
        if (o == null || getClass() != o.getClass()) return false;

        User user = (User) o;

        return mId == user.mId;
    }

    @Override
    public int hashCode() {
        // Hashes only the id, which keeps it consistent with equals.
        return Objects.hash(mId);
    }

    @Override
    public String toString() {
        return "User{" +
                "mId=" + mId +
                ", mEmail='" + mEmail + '\'' +
                ", mBirthDate=" + mBirthDate +
                ", mSex=" + mSex +
                ", mSchool=" + mSchool +
                ", mSchoolClass=" + mSchoolClass +
                ", mUuid='" + mUuid + '\'' +
                ", mHasRated=" + mHasRated +
                ", mAlias='" + mAlias + '\'' +
                '}';
    }

    /**
     * The email comes from the caller, not the JSON; a missing or mistyped key throws
     * JSONException, has_rated counts as true only when it equals 1, and the alias is always null.
     */
    public static User parse(@NonNull String email, @NonNull JSONObject jsonSchemaModel) throws JSONException {
        return new User(jsonSchemaModel.getInt("id"), email, Misc.parseSqlDateTime
                (jsonSchemaModel.getString("birthDate"), false), Sex.valueOf(jsonSchemaModel
                .getString("sex")), new School(jsonSchemaModel
                .getInt("school_id"), jsonSchemaModel
                .getString("school_name"), jsonSchemaModel
                .getInt("school_type"), new School.City(jsonSchemaModel
                .getString("school_city"))), SchoolClass.valueOf(jsonSchemaModel
                .getInt("class_type"), jsonSchemaModel
                .getInt("class_no")), jsonSchemaModel
                .getString("uuid"), jsonSchemaModel
                .getInt("has_rated") == 1, null);
    }

    /**
     * Parse user associated with a single post.
     *
     * @param school The post's school.
     */
    public static User parsePostUser(@NonNull JSONObject jsonSchemaModel, @NonNull School
            school) throws JSONException {
        // Reads the user_-prefixed keys and reuses the caller's School; the email is null,
        // hasRated is false, and the alias is null when the key is missing or holds JSON null,
        // since that is when isNull returns true.
        return new User(jsonSchemaModel.getInt("user_id"), null, Misc.parseSqlDateTime(jsonSchemaModel.getString
                ("user_birth_date"), false), Sex.valueOf(jsonSchemaModel.getString("user_sex")),
                school, SchoolClass.valueOf(jsonSchemaModel.getInt("class_type"), jsonSchemaModel.getInt
                ("class_no")), jsonSchemaModel.getString("user_uuid"), false, jsonSchemaModel.isNull("user_alias") ? null :
                jsonSchemaModel.getString("user_alias"));
    }

    /** Parse room recipient. */
    public static User parseRoomUser(@NonNull JSONObject jsonSchemaModel) throws JSONException {
        // Reads the recipient_-prefixed keys and builds its own School and City from them; the
        // email and alias are null and hasRated is false.
        return new User(jsonSchemaModel.getInt("recipient_id"), null, Misc.parseSqlDateTime(jsonSchemaModel
                .getString("recipient_birth_date"), false), Sex.valueOf(jsonSchemaModel.getString
                ("recipient_sex")), new School(jsonSchemaModel.getInt("recipient_school_id"),
                jsonSchemaModel.getString("recipient_school_name"), jsonSchemaModel.getInt
                ("recipient_school_type"), new School.City(jsonSchemaModel.getString
                ("recipient_school_city"))), SchoolClass.valueOf(jsonSchemaModel.getInt
                ("recipient_class_type"), jsonSchemaModel.getInt("recipient_class_no")),
                jsonSchemaModel.getString("recipient_uuid"), false, null);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor; School is written as a nested Parcelable,
        // the other objects as Serializable, and the boolean as 1 or 0.
        dest.writeInt(mId);
        dest.writeString(mEmail);
        dest.writeSerializable(mBirthDate);
        dest.writeSerializable(mSex);
        dest.writeParcelable(mSchool, flags);
        dest.writeSerializable(mSchoolClass);
        dest.writeString(mUuid);
        dest.writeInt(mHasRated ? 1 : 0);
        dest.writeString(mAlias);
    }

    /**
     * The Parcelable framework uses this to rebuild single users and arrays when unparceling.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
