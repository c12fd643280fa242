/*
 * Generic RecyclerView adapter for RecyclerModel items. Each row is inflated from the layout its
 * model reports for its view type, and all binding is left to registered bind listeners, with
 * optional click and long-click listeners. Every edit changes the shown and full lists while
 * holding the shown list's lock, records the layout for any new view type, then sends a matching
 * item notification. getFilter and reset rebuild the shown list from the full one, and an item
 * must be added before a row of its view type can be created.
 */
package gr.teltetec.noted.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.util.function.Function;
import java8.util.function.Predicate;
import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

/**
 * Keeps two lists. mCollection is what is shown. mOffSceneCollection is the full set that
 * filtering and reset draw from. Edits write to both, to the same item in each, while filtering
 * replaces only mCollection.
 */
@SuppressWarnings({"unchecked", "unused"})
public final class RecyclerModelAdapter<T extends RecyclerModel> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    // mCollection also serves as the lock object for every edit and read that synchronizes.
    private final List<T> mCollection, mOffSceneCollection;

    // Maps each view type to its layout resource. An entry is added when an item of that type is
    // inserted and dropped when the last item of that type is removed from the full list.
    private final Map<Integer, Integer> mViewTypeMapping;

    private final Context mContext;

    private OnItemClickListener<T> mOnItemClickListener;
    private OnItemLongClickListener<T> mOnItemLongClickListener;
    private List<OnBindViewHolderListener<T>> mOnBindViewHolderListeners;

    @SuppressLint("UseSparseArrays")
    public RecyclerModelAdapter(Context context) {
        this.mContext = context;
        mViewTypeMapping = new HashMap<>();
        mCollection = new ArrayList<>();
        mOffSceneCollection = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        // Models that do not override viewType all report NO_VIEW_TYPE and so share one layout
        // entry.
        return mCollection.get(position).viewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout comes from the entry recorded when the first item of this type was added, and
        // it is unboxed to an int here.
        int layoutRes = mViewTypeMapping.get(viewType);
        View itemView = LayoutInflater.from(mContext).inflate(layoutRes, parent, false);
        return new SimpleViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The adapter binds nothing itself. Every registered listener is called in the order it
        // was added and gets the shown item at this position, while null entries are skipped.
        if (mOnBindViewHolderListeners != null) {
            for (OnBindViewHolderListener<T> onBindListener : mOnBindViewHolderListeners) {
                if (onBindListener != null) {
                    onBindListener.onBindViewHolder(this, holder, mCollection.get(position).viewType(), mCollection.get(position), position);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return mCollection.size();
    }

    public T getItem(int position) {
        return mCollection.get(position);
    }

    public List<T> getItems() {
        return Collections.unmodifiableList(mCollection);
    }

    public boolean add(@NonNull T item) {
        synchronized (mCollection) {
            // New items go to the end of both lists, so with 3 shown items the new one is
            // announced at position 3.
            boolean added = mCollection.add(item);
            mOffSceneCollection.add(item);
            notifyViewTypeInserted(item);
            notifyItemInserted(mCollection.size() - 1);
            return added;
        }
    }

    public void add(int index, @NonNull T item) {
        synchronized (mCollection) {
            // With an empty list and index 0 the call goes to add(item), which takes the same lock
            // again. Java locks are reentrant, so this does not block.
            if (mCollection.isEmpty() && index == 0) {
                add(item);
                return;
            }
            // The same index is used for both lists.
            mCollection.add(index, item);
            mOffSceneCollection.add(index, item);
            notifyViewTypeInserted(item);
            notifyItemInserted(index);
        }
    }

    public void addAll(@NonNull Collection<? extends T> collection) {
        synchronized (mCollection) {
            mCollection.addAll(collection);
            mOffSceneCollection.addAll(collection);
            notifyViewTypesInserted(collection);
            // The range starts at the old size, so adding 3 items to 5 gives size 8 and announces
            // 3 items from position 5.
            notifyItemRangeInserted(mCollection.size() - collection.size(), collection.size());
        }
    }

    public void set(@IntRange(from = 0) int index, @NonNull T item) {
        synchronized (mCollection) {
            // The replaced item is looked up in the full list by identity, so the full list's own
            // copy is swapped wherever it sits. The new item's type gets a layout entry if it
            // lacks one, and the old type's entry stays.
            T replaced = mCollection.set(index, item);
            mOffSceneCollection.set(offSceneIndexOf(replaced), item);
            notifyViewTypeInserted(item);
            notifyItemChanged(index);
        }
    }

    // The function receives the shown item at index and its result is stored through set, which
    // updates both lists and the row.
    public void map(@IntRange(from = 0) int index, Function<T, ? extends T> map) {
        set(index, map.apply(mCollection.get(index)));
    }

    public void mapAll(Function<T, ? extends T> map) {
        // Each row goes through map and set in turn, which sends one change notification per row.
        for (int i = 0; i < mCollection.size(); i++) {
            map(i, map);
        }
    }

    public boolean remove(@NonNull final T item) {
        synchronized (mCollection) {
            // Finds the first shown item equal to the given one and takes its index through
            // indexOf. That index is -1 when nothing matches, and then nothing is removed.
            int index = stream()
                    .filter(item::equals)
                    .map(this::indexOf)
                    .findFirst()
                    .orElse(-1);
            if (index != -1) {
                remove(index);
                return true;
            }
            return false;
        }
    }

    public void remove(@IntRange(from = 0) int index) {
        synchronized (mCollection) {
            // The item is removed by position from the shown list and by identity from the full
            // list.
            T removed = mCollection.remove(index);
            mOffSceneCollection.remove(offSceneIndexOf(removed));
            notifyItemRemoved(index);
            // Runs after the removal, so only the remaining items of the full list decide whether
            // the type's layout entry is kept.
            notifyViewTypeRemoved(removed);
        }
    }

    public void clear() {
        synchronized (mCollection) {
            mCollection.clear();
            mOffSceneCollection.clear();
            // The layout map is emptied as well, since no items of any type remain.
            notifyDataSetChanged();
            mViewTypeMapping.clear();
        }
    }

    public boolean isEmpty() {
        synchronized (mCollection) {
            return mCollection.isEmpty();
        }
    }

    public boolean contains(@NonNull T item) {
        synchronized (mCollection) {
            return mCollection.contains(item);
        }
    }

    public int indexOf(@NonNull T item) {
        synchronized (mCollection) {
            return mCollection.indexOf(item);
        }
    }

    public int indexOf(@NonNull Predicate<? super T> predicate) {
        synchronized (mCollection) {
            for (int i = 0; i < mCollection.size(); i++) {
                // Returns the first shown position whose item matches, or -1 if none does.
                if (predicate.test(mCollection.get(i))) return i;
            }
            return -1;
        }
    }

    public void sort(@NonNull Comparator<? super T> comparator) {
        synchronized (mCollection) {
            // Only the shown list is reordered. The full list keeps the order of insertion, so a
            // later filter or reset shows items in that order.
            Collections.sort(mCollection, comparator);
        }
        notifyDataSetChanged();
    }

    public Stream<T> stream() {
        // The stream reads the shown list lazily and does not take the lock.
        return StreamSupport.stream(mCollection);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // An empty constraint copies the full list. Any other text is trimmed and passed
                // to each item's filter. Models that keep the default filter never match a
                // non-empty query.
                List<T> items = new ArrayList<>();
                FilterResults results = new FilterResults();
                synchronized (mCollection) {
                    if (constraint.length() == 0) {
                        items.addAll(mOffSceneCollection);
                    } else {
                        String filterPattern = constraint.toString().trim();
                        for (T t : mOffSceneCollection) {
                            if (t.filter(filterPattern)) items.add(t);
                        }
                    }
                }
                results.values = items;
                results.count = items.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The shown list is replaced wholesale by the filtered items, and the full list is
                // left as it was.
                mCollection.clear();
                mCollection.addAll((Collection<? extends T>) results.values);
                notifyDataSetChanged();
            }
        };
    }

    public void reset() {
        synchronized (mCollection) {
            mCollection.clear();
            // Brings back every item of the full list in its order, which undoes any filter.
            mCollection.addAll(mOffSceneCollection);
            notifyDataSetChanged();
        }
    }

    // The full list's index of the very item shown. It is found by identity, since equal items
    // (such as notifications sharing an id) may both be listed.
    private int offSceneIndexOf(T item) {
        for (int i = 0; i < mOffSceneCollection.size(); i++) {
            if (mOffSceneCollection.get(i) == item) return i;
        }
        return -1;
    }

    private void notifyViewTypeInserted(T item) {
        // The first item of a view type fixes its layout, and later items of that type cannot
        // change it while the entry exists.
        int viewType = item.viewType();
        Integer layoutRes = mViewTypeMapping.get(viewType);
        if (layoutRes == null) {
            mViewTypeMapping.put(viewType, item.layoutRes(viewType));
        }
    }

    private void notifyViewTypesInserted(Collection<? extends T> collection) {
        for (T item : collection)
            notifyViewTypeInserted(item);
    }

    private void notifyViewTypeRemoved(T removed) {
        // The scan runs over the full list, so a type still present only in filtered-out items
        // keeps its layout.
        boolean hasInstance = StreamSupport.stream(mOffSceneCollection).anyMatch(t -> t.viewType() == removed.viewType());
        if (!hasInstance) mViewTypeMapping.remove(removed.viewType());
    }

    public void addOnBindViewHolderListener(OnBindViewHolderListener<T> listener) {
        // The list is created on first use, and the same listener may be added more than once.
        if (mOnBindViewHolderListeners == null) mOnBindViewHolderListeners = new ArrayList<>();
        mOnBindViewHolderListeners.add(listener);
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        // Only one click listener is kept, and setting another replaces it.
        this.mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener<T> listener) {
        this.mOnItemLongClickListener = listener;
    }

    @FunctionalInterface
    public interface OnItemClickListener<T extends RecyclerModel> {

        void onItemClick(RecyclerModelAdapter<T> adapter, RecyclerView.ViewHolder holder, int viewType, @NonNull T item, int position);

    }

    @FunctionalInterface
    public interface OnItemLongClickListener<T extends RecyclerModel> {

        boolean onItemLongClick(RecyclerView.ViewHolder holder, int viewType, @NonNull T item, int position);

    }

    @FunctionalInterface
    public interface OnBindViewHolderListener<T extends RecyclerModel> {

        void onBindViewHolder(RecyclerModelAdapter<T> adapter, RecyclerView.ViewHolder holder, int viewType, @NonNull T item, int position);

    }

    // Holds only the inflated view. Its click handlers are attached once, when the holder is
    // created.
    private final class SimpleViewHolder extends RecyclerView.ViewHolder {

        private SimpleViewHolder(View view) {
            super(view);
            // The position is read when the click happens, so it reflects later inserts and
            // removals. A row being removed has no position, and its clicks are ignored.
            view.setOnClickListener(v -> {
                if (mOnItemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    mOnItemClickListener.onItemClick(RecyclerModelAdapter.this, this, getItemViewType(), mCollection.get(getAdapterPosition()), getAdapterPosition());
                }
            });
            // The long click counts as handled only when the row has a position and a listener is
            // set and returns true.
            view.setOnLongClickListener(v ->
                    mOnItemLongClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION && mOnItemLongClickListener.onItemLongClick(this, getItemViewType(), mCollection.get(getAdapterPosition()), getAdapterPosition()));
        }

    }

}
