/*
 * A school entry for lists and for post authors, built from either of two JSON shapes, passed
 * through Parcels and turned into analytics events. Its type must be one of the two type
 * constants; the public constructor enforces this, so both parsers throw on any other type.
 * NO_SCHOOL has id -2 and no name, type or city. Equality is by id alone, and createLogEvent uses
 * that to log only the id for NO_SCHOOL. The nested City holds just a name, and its two subclasses
 * change only the row layout.
 */
package gr.teltetec.noted.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import gr.teltetec.noted.R;
import gr.teltetec.noted.adapter.RecyclerModel;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class School implements RecyclerModel, Parcelable, AnalyticsEventFactory {

    /**
     * The only accepted values for type; SchoolClass pairs each with grade numbers 1 to 3.
     */
    public static final int TYPE_GYMN = 100;
    public static final int TYPE_LYK = 200;

    public static final Creator<School> CREATOR = new Creator<School>() {
        @Override
        public School createFromParcel(Parcel in) {
            return new School(in);
        }

        @Override
        public School[] newArray(int size) {
            return new School[size];
        }
    };

    /**
     * Any School whose id is -2 equals this one, since equals compares ids only.
     */
    public static final School NO_SCHOOL = new School();

    private int mId;
    private String mName;
    private City mCity;
    private int mUserCount;
    private int mType;

    /**
     * Reads id, name, type, city and user count, the order writeToParcel uses, which differs from
     * the field declaration order.
     */
    protected School(Parcel in) {
        mId = in.readInt();
        mName = in.readString();
        mType = in.readInt();
        mCity = in.readParcelable(City.class.getClassLoader());
        mUserCount = in.readInt();
    }

    /**
     * Every school uses one row layout, whatever the view type.
     */
    @Override
    public int layoutRes(int viewType) {
        return R.layout.rm_school;
    }

    private School() {
        mId = -2;
    }

    /**
     * Sets user count to -1, the same value parsePostSchool passes; parse uses 0 when user_count
     * is absent.
     */
    public School(int id, @NonNull String name, int type, @NonNull City city) {
        this(id, name, type, city, -1);
    }

    public School(int id, @NonNull String name, int type, @NonNull City city, int userCount) {
        // Any other type fails with IllegalArgumentException, which escapes from parse and
        // parsePostSchool alongside JSONException.
        if (type != TYPE_GYMN && type != TYPE_LYK) {
            throw new IllegalArgumentException();
        }

        mId = id;
        mName = name;
        mCity = city;
        mUserCount = userCount;
        mType = type;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getType() {
        return mType;
    }

    public City getCity() {
        return mCity;
    }

    public int getUserCount() {
        return mUserCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        School school = (School) o;

        return (mId == school.mId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mId);
    }

    @Override
    public String toString() {
        return "School{" +
                "mId=" + mId +
                ", mName='" + mName + '\'' +
                ", mCity=" + mCity +
                ", mUserCount=" + mUserCount +
                ", mType=" + mType +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Changing this order requires the same change in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mName);
        dest.writeInt(mType);
        dest.writeParcelable(mCity, flags);
        dest.writeInt(mUserCount);
    }

    @NonNull
    @Override
    public AnalyticLogEvent createLogEvent(@NonNull String eventName) {
        AnalyticLogEvent.Builder builder =
                AnalyticLogEvent.newBuilder()
                        .setName(eventName);

        // NO_SCHOOL has a null city, so only the id is logged for it; the else branch would fail
        // on mCity.getName().
        if (this.equals(NO_SCHOOL)) {
            builder.addArgument("id", mId);
        } else {
            builder.addArgument("id", mId)
                    .addArgument("name", mName)
                    .addArgument("type", mType)
                    .addArgument("city", mCity.getName());
        }

        return builder.build();
    }

    /**
     * Reads a school from a school listing: the id, name, type and city keys are required, and
     * user_count defaults to 0.
     */
    @NonNull
    public static School parse(@NonNull JSONObject data) throws JSONException {
        return new School(
                data.getInt("id"),
                data.getString("name"),
                data.getInt("type"),
                new City(data.getString("city")),
                data.optInt("user_count", 0)
        );
    }

    /**
     * Reads the school embedded in a post from the school_-prefixed keys; the user count is fixed
     * at -1.
     */
    @NonNull
    public static School parsePostSchool(@NonNull JSONObject data) throws JSONException {
        return new School(
                data.getInt("school_id"),
                data.getString("school_name"),
                data.getInt("school_type"),
                new City(data.getString("school_city")),
                -1
        );
    }

    /**
     * City identified only by its name; its view type chooses among three row layouts.
     */
    public static class City implements RecyclerModel, Parcelable {

        public static final int VIEW_TYPE_CITY = 1;
        public static final int VIEW_TYPE_NONE = 2;
        public static final int VIEW_TYPE_HOME = 3;

        public static final Creator<City> CREATOR = new Creator<City>() {
            @Override
            public City createFromParcel(Parcel in) {
                return new City(in);
            }

            @Override
            public City[] newArray(int size) {
                return new City[size];
            }
        };

        private String mName;

        protected City(Parcel in) {
            mName = in.readString();
        }

        @Override
        public int layoutRes(int viewType) {
            switch (viewType) {
                case VIEW_TYPE_CITY:
                    return R.layout.rm_school_city;
                case VIEW_TYPE_NONE:
                    return R.layout.rm_school_city_independent;
                case VIEW_TYPE_HOME:
                    return R.layout.rm_school_city_home;
                // Unlike PostItem.layoutRes, an unknown view type here is treated as a programming
                // error.
                default:
                    throw new AssertionError();
            }
        }

        /**
         * Used by CityIndependent and CityHome, which leave the name null.
         */
        private City() {
        }

        public City(@NonNull String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

        @Override
        public int viewType() {
            return VIEW_TYPE_CITY;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mName);
        }

        /**
         * Equal only for the same runtime class and name, so a CityHome never equals a plain City,
         * while two CityHome instances, both with null names, are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;

            if (o == null || getClass() != o.getClass())
                return false;

            City city = (City) o;

            return (Objects.equals(mName, city.mName));
        }

        @Override
        public int hashCode() {
            return Objects.hash(mName);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Same data as City, shown with the independent-city row layout.
         */
        public static final class CityIndependent extends City {
            @Override
            public int viewType() {
                return VIEW_TYPE_NONE;
            }
        }

        /**
         * Same data as City, shown with the home row layout.
         */
        public static final class CityHome extends City {
            @Override
            public int viewType() {
                return VIEW_TYPE_HOME;
            }
        }
    }

}
