/*
 * Lists the four feed filters, each tied to an icon and a title resource and shown as a list row
 * with a selected flag.
 */
package gr.teltetec.noted.entity;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import gr.teltetec.noted.R;
import gr.teltetec.noted.adapter.RecyclerModel;

import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.RefStreams;

public enum FilterType implements RecyclerModel {
    NEWEST(R.drawable.ic_time, R.string.filter_newest),
    ACTIVE(R.drawable.ic_fire, R.string.filter_active),
    NOTES(R.drawable.ic_noted, R.string.filter_notes),
    COMMENTS(R.drawable.ic_comments, R.string.filter_comments);

    /**
     * Enum constants are single shared instances, so this flag is global: selecting NEWEST
     * anywhere is seen by every holder of FilterType.NEWEST.
     */
    private boolean mIsSelected;
    private int mIcon;
    private int mTitle;

    FilterType(@DrawableRes int icon, @StringRes int title) {
        mIcon = icon;
        mTitle = title;
    }

    @DrawableRes
    public int getIcon() {
        return mIcon;
    }

    public int getTitle() {
        return mTitle;
    }

    public FilterType setSelected(boolean selected) {
        mIsSelected = selected;
        return this;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    @Override
    public int layoutRes(int viewType) {
        return R.layout.rm_filter_type;
    }

    /**
     * Builds a new list of every constant in declaration order, NEWEST, ACTIVE, NOTES, COMMENTS,
     * carrying their current selected flags.
     */
    public static List<FilterType> all() {
        return RefStreams.of(FilterType.values()).collect(Collectors.toList());
    }
}
