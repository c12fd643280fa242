/*
 * The six school classes, each tying a school type to a grade number from 1 to 3 and a title
 * string resource.
 */
package gr.teltetec.noted.entity;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import gr.teltetec.noted.R;

import java8.util.stream.RefStreams;

public enum SchoolClass {
    A_GYMN(School.TYPE_GYMN, 1, R.string.class_a_gymn),
    B_GYMN(School.TYPE_GYMN, 2, R.string.class_b_gymn),
    C_GYMN(School.TYPE_GYMN, 3, R.string.class_c_gymn),
    A_LYK(School.TYPE_LYK, 1, R.string.class_a_lyk),
    B_LYK(School.TYPE_LYK, 2, R.string.class_b_lyk),
    C_LYK(School.TYPE_LYK, 3, R.string.class_c_lyk);

    private int mType;
    private int mNumber;
    @StringRes
    private int mTitleRes;

    SchoolClass(int type, int number, @StringRes int titleRes) {
        this.mType = type;
        this.mNumber = number;
        this.mTitleRes = titleRes;
    }

    public int getType() {
        return mType;
    }

    public int getNumber() {
        return mNumber;
    }

    /**
     * Returns the string resource id, not resolved text.
     */
    public int getTitle() {
        return mTitleRes;
    }

    /**
     * Linear search over all six constants; for example (TYPE_LYK, 2) gives B_LYK, and a pair with
     * no match throws AssertionError instead of returning null.
     */
    @NonNull
    public static SchoolClass valueOf(int type, int number) {
        return RefStreams.of(SchoolClass.values())
                .filter(sc -> sc.mType == type && sc.mNumber == number)
                .findFirst()
                .orElseThrow(AssertionError::new);
    }
}
