/*
 * Supplies Glide's list preloader with image requests for rows that are about to appear. It keeps
 * its own list of posts, which the owner fills with addAll and empties with clear, kept in the
 * same order as the rows. For each position it offers the post only when it is a multimedia post.
 * For that post it builds a center-cropped load of its image URL with a thumbnail at one tenth of
 * the size, while any other post yields nothing to preload.
 */
package gr.teltetec.noted.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import gr.teltetec.noted.entity.PostItem;
import gr.teltetec.noted.entity.PostMultimediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PostItemPreloadProvider implements
        ListPreloader.PreloadModelProvider<PostItem> {

    private List<PostItem> mCollection;

    private Context mContext;

    public PostItemPreloadProvider(@NonNull Context context) {
        mContext = context;
        mCollection = new ArrayList<>();
    }

    public void addAll(@NonNull List<PostItem> collection) {
        mCollection.addAll(collection);
    }

    public void clear() {
        mCollection.clear();
    }

    @NonNull
    @Override
    public List<PostItem> getPreloadItems(int position) {
        // A position past the end yields an empty list instead of an exception, so with 10 posts
        // added, a request for position 12 preloads nothing.
        try {
            PostItem item = mCollection.get(position);
            if (!(item instanceof PostMultimediaItem)) {
                return Collections.emptyList();
            }
            return Collections.singletonList(item);
        } catch (IndexOutOfBoundsException e) {
            return Collections.emptyList();
        }
    }

    @Nullable
    @Override
    public RequestBuilder<?> getPreloadRequestBuilder(@NonNull PostItem item) {
        if (!(item instanceof PostMultimediaItem)) return null;
        return Glide.with(mContext)
                .load(((PostMultimediaItem) item).getImageUrl())
                .apply(RequestOptions.centerCropTransform())
                .thumbnail(0.1f);
    }
}
