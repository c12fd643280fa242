/*
 * Holds a named analytics event with an optional Bundle of typed arguments, built through the
 * nested Builder. The builder collects the name and arguments. build() checks that a name was set
 * and hands both to the event's final fields. The event keeps the builder's own Bundle rather than
 * a copy.
 */
package gr.teltetec.noted.entity;

import android.os.Bundle;
import android.support.annotation.NonNull;

public final class AnalyticLogEvent {
    private final String mName;
    private final Bundle mBundle;

    private AnalyticLogEvent(@NonNull String name, Bundle bundle) {
        mName = name;
        mBundle = bundle;
    }

    public String getName() {
        return mName;
    }

    /**
     * Returns null rather than an empty Bundle when no argument was added, so callers must handle
     * null.
     */
    public Bundle getArguments() {
        return mBundle;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private String mName;
        private Bundle mBundle = new Bundle();

        public Builder setName(@NonNull String name) {
            mName = name;
            return this;
        }

        /**
         * Stores value.toString() as a string, so a null value throws NullPointerException here.
         */
        public Builder addArgument(@NonNull String key, CharSequence value) {
            mBundle.putString(key, value.toString());
            return this;
        }

        /**
         * Keeps the numeric type in the Bundle for the five boxed types checked. Byte, BigDecimal
         * or any other Number subclass throws UnsupportedOperationException. A null number throws
         * NullPointerException from getClass().
         */
        public Builder addArgument(@NonNull String key, Number number) {
            if (number instanceof Integer) {
                mBundle.putInt(key, (Integer) number);
            } else if (number instanceof Double) {
                mBundle.putDouble(key, (Double) number);
            } else if (number instanceof Long) {
                mBundle.putLong(key, (Long) number);
            } else if (number instanceof Float) {
                mBundle.putFloat(key, (Float) number);
            } else if (number instanceof Short) {
                mBundle.putShort(key, (Short) number);
            } else {
                throw new UnsupportedOperationException("Illegal number instance: " + number.getClass().getCanonicalName());
            }
            return this;
        }

        /**
         * Chosen only when the static type is neither CharSequence nor Number. For example, an
         * Integer 5 held in an Object variable is stored as the string "5", not as an int.
         */
        public Builder addArgument(@NonNull String key, Object value) {
            return addArgument(key, value.toString());
        }

        public AnalyticLogEvent build() {
            if (mName == null) {
                throw new NullPointerException("name == null");
            }
            // A missing name fails here, not at setName, and an empty Bundle is passed on as null.
            return new AnalyticLogEvent(mName, mBundle.isEmpty() ? null : mBundle);
        }
    }
}
