/*
 * Text message entity that adds a content string to the base message fields. It picks the
 * own-versus-other text view type and parcels the content after the fields written by the
 * superclass.
 */
package gr.teltetec.noted.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.Objects;

import org.joda.time.DateTime;

public class MessageText extends MessageModel {
    public static final Parcelable.Creator<MessageText> CREATOR = new Parcelable.Creator<MessageText>() {
        @Override
        public MessageText createFromParcel(Parcel in) {
            return new MessageText(in);
        }

        @Override
        public MessageText[] newArray(int size) {
            return new MessageText[size];
        }
    };
    private String mContent;

    public MessageText(int id, int currentUserId, @NonNull User owner, DateTime creationDate,
                       @NonNull String content, boolean isSeen) {
        super(id, currentUserId, owner, creationDate, isSeen);
        mContent = content;
    }

    protected MessageText(Parcel in) {
        super(in);
        mContent = in.readString();
    }

    public String getContent() {
        // Undoes backslash escaping on read: backslash-quote, backslash-double-quote and the two
        // characters backslash-n become a quote, a double quote and a real newline. Example:
        // It\'s\nok becomes It's, a line break, then ok. Null content returns null.
        return mContent != null ? mContent.replaceAll("\\\\'", "'")
                .replaceAll("\\\\\"", "\"")
                .replaceAll("\\\\n", "\n") : null;
    }

    @Override
    public int viewType() {
        // VIEW_TYPE_TEXT_MINE is for the user's own messages and VIEW_TYPE_TEXT for everyone else's.
        return isMine() ? VIEW_TYPE_TEXT_MINE : VIEW_TYPE_TEXT;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MessageText that = (MessageText) o;
        // Equality needs both the same id and the same stored, still-escaped content; hashCode
        // hashes the same two values.
        if (mId != that.mId) return false;
        return Objects.equals(mContent, that.mContent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mId, mContent);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass fields go first so the Parcel constructor, which calls super(in) before
        // reading the content, sees them in the same order.
        super.writeToParcel(dest, flags);
        dest.writeString(mContent);
    }
}
