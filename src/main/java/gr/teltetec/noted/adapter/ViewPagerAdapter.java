/*
 * Pager adapter that serves fragments from a list built by chained addItem calls, with an optional
 * title list kept at the same positions. Each add, remove or clear calls notifyDataSetChanged, so
 * the pager asks again for the count and the items. Pages are addressed by their position in the
 * list.
 */
package gr.teltetec.noted.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ViewPagerAdapter extends FragmentStatePagerAdapter implements Iterable<Fragment> {

    @Nullable
    private List<CharSequence> mTitles;
    @NonNull
    private List<Fragment> mFragments;

    private Context mContext;

    public ViewPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.mContext = context;
        mFragments = new ArrayList<>();
    }

    public ViewPagerAdapter addItem(@NonNull Fragment fragment) {
        // A null title is stored so that each fragment still has a matching title slot.
        return addItem(fragment, null);
    }

    public ViewPagerAdapter addItem(@NonNull Fragment fragment, @StringRes int title) {
        // The string resource is resolved right away with the stored context, and the text is what
        // gets kept.
        return addItem(fragment, mContext.getString(title));
    }

    public ViewPagerAdapter addItem(@NonNull Fragment fragment, CharSequence title) {
        mFragments.add(fragment);
        if (mTitles == null) {
            mTitles = new ArrayList<>();
        }
        mTitles.add(title);
        notifyDataSetChanged();
        return this;
    }

    public ViewPagerAdapter removeItem(int position) {
        // Only 0 to count minus one are accepted, so with 3 pages both -1 and 3 throw.
        if (position < 0 || position > getCount() - 1) {
            throw new IllegalArgumentException("Invalid position: " + position);
        }
        mFragments.remove(position);
        if (mTitles != null) {
            mTitles.remove(position);
        }
        notifyDataSetChanged();
        return this;
    }

    public List<Fragment> getAll() {
        return Collections.unmodifiableList(mFragments);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Null is returned before any page is added, and also for pages added without a title.
        if (mTitles == null) return null;
        return mTitles.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @NonNull
    @Override
    public Iterator<Fragment> iterator() {
        // Walks the live fragment list in page order.
        return mFragments.iterator();
    }

    public void clear() {
        // The title list is emptied but kept, so later additions reuse it.
        if (mTitles != null) {
            mTitles.clear();
        }
        mFragments.clear();
        notifyDataSetChanged();
    }
}
