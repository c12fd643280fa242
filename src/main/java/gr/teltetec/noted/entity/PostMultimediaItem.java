/*
 * A post with an image. It reuses the text post's content and base fields and adds an image URL,
 * which it writes to the Parcel after everything PostTextItem writes and reads back from the same
 * place.
 */
package gr.teltetec.noted.entity;

import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import org.joda.time.DateTime;

public class PostMultimediaItem extends PostTextItem {
    /**
     * Rebuilds an item through the Parcel constructor, which reads the base and text fields before
     * the image URL.
     */
    public static final Creator<PostMultimediaItem> CREATOR = new Creator<PostMultimediaItem>() {
        @Override
        public PostMultimediaItem createFromParcel(Parcel in) {
            return new PostMultimediaItem(in);
        }

        @Override
        public PostMultimediaItem[] newArray(int size) {
            return new PostMultimediaItem[size];
        }
    };

    /**
     * Overrides PostTextItem's text view type so the row uses the multimedia layout.
     */
    @Override
    public int viewType() {
        return VIEW_TYPE_POST_MULTIMEDIA;
    }

    private String mImageUrl;

    /**
     * Argument order differs from PostTextItem: imageUrl sits between content and isReported.
     */
    public PostMultimediaItem(int id, @NonNull User user, boolean enableSchoolClass, @NonNull DateTime creationDate,
                              int notes, int comments, boolean hasUserNoted, boolean hasBeenUserSaved, String content,
                              @NonNull String imageUrl, boolean isReported, @Nullable List<String> hashTags,
                              boolean isNotificationsEnabled) {
        super(id, user, enableSchoolClass, creationDate, notes, comments, hasUserNoted, hasBeenUserSaved, content, isReported, hashTags,
                isNotificationsEnabled);
        mImageUrl = imageUrl;
    }

    protected PostMultimediaItem(Parcel in) {
        super(in);
        mImageUrl = in.readString();
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mImageUrl);
    }
}
