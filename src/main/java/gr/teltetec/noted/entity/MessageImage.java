/*
 * Image message whose content is a Uri. It adds that Uri to the shared message fields and to the
 * parcel, and picks the sent or received image layout by sender.
 */
package gr.teltetec.noted.entity;

import android.net.Uri;
import android.os.Parcel;
import android.support.annotation.NonNull;

import java.util.Objects;

import org.joda.time.DateTime;

public class MessageImage extends MessageModel {
    private Uri mImageUri;

    public MessageImage(int id, int currentUserId, @NonNull User user, DateTime dateTime, @NonNull Uri imageUri, boolean isSeen) {
        super(id, currentUserId, user, dateTime, isSeen);
        mImageUri = imageUri;
    }

    protected MessageImage(Parcel in) {
        super(in);
        // Must read the Uri where writeToParcel writes it, after all fields of MessageModel.
        mImageUri = in.readParcelable(Uri.class.getClassLoader());
    }

    public Uri getImageUri() {
        return mImageUri;
    }

    @Override
    public int viewType() {
        // Returns 4 for the current user's images and 3 otherwise, which layoutRes maps to
        // rm_message_image_mine and rm_message_image.
        return isMine() ? VIEW_TYPE_IMAGE_MINE : VIEW_TYPE_IMAGE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MessageImage that = (MessageImage) o;
        // Unlike the base class, equality also needs the same Uri, so two images with one id but
        // different Uris differ; hashCode hashes both fields to match.
        return mId == that.mId && Objects.equals(mImageUri, that.mImageUri);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mId, mImageUri);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mImageUri, flags);
    }

    public static final Creator<MessageImage> CREATOR = new Creator<MessageImage>() {
        @Override
        public MessageImage createFromParcel(Parcel in) {
            return new MessageImage(in);
        }

        @Override
        public MessageImage[] newArray(int size) {
            return new MessageImage[size];
        }
    };
}
