/*
 * Wraps a post or school found by search so it can sit in a list, with equality and layout taken
 * from the wrapped item.
 */
package gr.teltetec.noted.entity;

import android.support.annotation.NonNull;

import gr.teltetec.noted.R;
import gr.teltetec.noted.adapter.RecyclerModel;

import java.util.Objects;

public final class SearchResultItem<T> implements RecyclerModel {
    private T mItem;

    /**
     * Private, so items are made only through newItem.
     */
    private SearchResultItem(@NonNull T item) {
        mItem = item;
    }

    @NonNull
    public T getItem() {
        return mItem;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        SearchResultItem that = (SearchResultItem) o;

        return Objects.equals(mItem, that.mItem);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mItem);
    }

    /**
     * Picks the layout by the wrapped item's runtime type, so text and multimedia posts share one
     * search row; any other type gets 0.
     */
    @Override
    public int layoutRes(int viewType) {
        if (mItem instanceof PostItem) {
            return R.layout.rm_search_result_item;
        } else if (mItem instanceof School) {
            return R.layout.rm_school;
        }

        return 0;
    }

    public static <T> SearchResultItem<T> newItem(@NonNull T item) {
        return new SearchResultItem<>(item);
    }
}
