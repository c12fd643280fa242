/*
 * Chat message that refers to a post by its integer id. It appends that id to the parcel after the
 * base fields and chooses the sent or received post layout.
 */
package gr.teltetec.noted.entity;

import android.os.Parcel;
import android.support.annotation.NonNull;

import org.joda.time.DateTime;

/**
 * A {@link MessageModel} instance delegate which hosts a reference to a specific {@link Post}
 */
public class MessagePost extends MessageModel {
    /**
     * equals is inherited, so two post messages with one id but different post ids are equal.
     */
    private int mPostId;

    public MessagePost(int id, int currentUserId, @NonNull User user, DateTime dateTime, boolean isSeen, int postId) {
        super(id, currentUserId, user, dateTime, isSeen);
        mPostId = postId;
    }

    protected MessagePost(Parcel in) {
        super(in);
        mPostId = in.readInt();
    }

    public static final Creator<MessagePost> CREATOR = new Creator<MessagePost>() {
        @Override
        public MessagePost createFromParcel(Parcel in) {
            return new MessagePost(in);
        }

        @Override
        public MessagePost[] newArray(int size) {
            return new MessagePost[size];
        }
    };

    public int getPostId() {
        return mPostId;
    }

    @Override
    public int viewType() {
        // Returns 6 for the current user's messages and 5 otherwise.
        return isMine() ? VIEW_TYPE_POST_MINE : VIEW_TYPE_POST;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(mPostId);
    }
}
