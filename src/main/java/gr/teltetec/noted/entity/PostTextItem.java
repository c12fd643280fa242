/*
 * A post with text content, and the base for the image post; it stores content exactly as the
 * server sent it and unescapes it only when read.
 */
package gr.teltetec.noted.entity;

import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import org.joda.time.DateTime;

public class PostTextItem extends PostItem {
    public static final Creator<PostTextItem> CREATOR = new Creator<PostTextItem>() {
        @Override
        public PostTextItem createFromParcel(Parcel in) {
            return new PostTextItem(in);
        }

        @Override
        public PostTextItem[] newArray(int size) {
            return new PostTextItem[size];
        }
    };

    @Override
    public int viewType() {
        return VIEW_TYPE_POST_TEXT;
    }

    /**
     * Raw content, possibly null; backslash escapes are kept here and in the Parcel, so each
     * getContent call unescapes afresh.
     */
    private String mContent;

    public PostTextItem(int id, @NonNull User user, boolean enableSchoolClass, @NonNull DateTime creationDate,
                        int notes, int comments, boolean hasUserNoted, boolean hasBeenUserSaved, String postContent, boolean isReported,
                        @Nullable List<String> hashTags, boolean isNotificationsEnabled) {
        super(id, user, enableSchoolClass, creationDate, notes, comments, hasUserNoted, hasBeenUserSaved, isReported, hashTags,
                isNotificationsEnabled);
        mContent = postContent;
    }

    protected PostTextItem(Parcel in) {
        super(in);
        mContent = in.readString();
    }

    /**
     * Turns a backslash before a single or double quote into the bare quote, and a backslash-n
     * pair into a real newline; for example It\'s becomes It's. Null stays null.
     */
    public String getContent() {
        return mContent != null ?
                mContent
                        .replaceAll("\\\\'", "'")
                        .replaceAll("\\\\\"", "\"")
                        .replaceAll("\\\\n", "\n")
                : null;
    }

    /**
     * Content is written after the base fields, and PostMultimediaItem appends its URL after this.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mContent);
    }

}
