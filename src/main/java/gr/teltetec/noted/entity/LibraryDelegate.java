/*
 * Holds a title, subtitle and Uri in final fields and shows them as one row of the library list.
 * Only the title is marked non-null.
 */
package gr.teltetec.noted.entity;

import android.net.Uri;
import android.support.annotation.NonNull;

import gr.teltetec.noted.R;
import gr.teltetec.noted.adapter.RecyclerModel;

public final class LibraryDelegate implements RecyclerModel {
    private final CharSequence mTitle;
    private final CharSequence mSubtitle;
    private final Uri mUri;

    public LibraryDelegate(@NonNull CharSequence title, CharSequence subtitle, Uri uri) {
        mTitle = title;
        mSubtitle = subtitle;
        mUri = uri;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public CharSequence getSubtitle() {
        return mSubtitle;
    }

    public Uri getUri() {
        return mUri;
    }

    @Override
    public int layoutRes(int viewType) {
        return R.layout.rm_library_delegate;
    }
}
