/*
 * Base of the chat messages, holding the id, sender, time and seen flag shared by text, image and
 * post messages. It also maps view types to layouts and writes the shared fields to a Parcel.
 * parse decodes a server JSON object and builds the subclass that matches its type field.
 * Subclasses call this class's Parcel constructor and writeToParcel first and then append their
 * own fields, so read and write orders must stay aligned.
 */
package gr.teltetec.noted.entity;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import gr.teltetec.noted.R;
import gr.teltetec.noted.adapter.RecyclerModel;
import gr.teltetec.noted.core.Misc;
import gr.teltetec.noted.core.UManager;

import java.util.Objects;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageModel implements RecyclerModel, Parcelable {

    public static final String KEY_TYPE = "type";
    public static final String KEY_CONTENT = "content";

    /**
     * Both sentinels are negative, and since equals compares ids, two messages of one class
     * holding the same sentinel compare equal.
     */
    public static final int ID_IN_QUEUE = -2;
    public static final int ID_FAILED = -3;

    /**
     * Values of the type field inside the JSON data. They reuse numbers of the VIEW_TYPE constants
     * but form a separate scheme, so TYPE_IMAGE (2) is not VIEW_TYPE_TEXT_MINE (2).
     */
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_POST = 3;

    public static final int VIEW_TYPE_TEXT = 1;
    public static final int VIEW_TYPE_TEXT_MINE = 2;
    public static final int VIEW_TYPE_IMAGE = 3;
    public static final int VIEW_TYPE_IMAGE_MINE = 4;
    public static final int VIEW_TYPE_POST = 5;
    public static final int VIEW_TYPE_POST_MINE = 6;
    public static final int MIN_CHAT_DELTA = 15;

    protected int mId;

    private int mCurrentUserId;
    private User mSender;
    private DateTime mDateTime;
    private boolean mIsSeen;

    protected MessageModel(int id, int currentUserId, @NonNull User user, DateTime dateTime, boolean isSeen) {
        mId = id;
        mCurrentUserId = currentUserId;
        mSender = user;
        mDateTime = dateTime;
        mIsSeen = isSeen;
    }

    /**
     * Reads in the order writeToParcel writes: id, current-user id, sender, date-time, then the
     * seen flag as 1 or 0.
     */
    protected MessageModel(Parcel in) {
        mId = in.readInt();
        mCurrentUserId = in.readInt();
        mSender = in.readParcelable(User.class.getClassLoader());
        mDateTime = (DateTime) in.readSerializable();
        mIsSeen = in.readInt() == 1;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setDateTimeCurrent() {
        mDateTime = DateTime.now();
    }

    public DateTime getDateTime() {
        return mDateTime;
    }

    /**
     * Final, so every subclass decides sent versus received the same way; for example, a
     * currentUserId of 7 and a sender id of 7 give true.
     */
    public final boolean isMine() {
        return mCurrentUserId == mSender.getId();
    }

    public User getSender() {
        return mSender;
    }

    public boolean isSeen() {
        return mIsSeen;
    }

    public void setSeen(boolean seen) {
        mIsSeen = seen;
    }

    @Override
    public int layoutRes(int viewType) {
        // Any value other than the six view types, such as 0, throws AssertionError, so a new view
        // type needs a case here.
        switch(viewType) {
            case VIEW_TYPE_IMAGE:
                return R.layout.rm_message_image;
            case VIEW_TYPE_IMAGE_MINE:
                return R.layout.rm_message_image_mine;
            case VIEW_TYPE_TEXT:
                return R.layout.rm_message_text;
            case VIEW_TYPE_TEXT_MINE:
                return R.layout.rm_message_text_mine;
            case VIEW_TYPE_POST:
                return R.layout.rm_message_post;
            case VIEW_TYPE_POST_MINE:
                return R.layout.rm_message_post_mine;
            default:
                throw new AssertionError();
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "MessageModel{" +
                "mId=" + mId +
                ", mCurrentUser=" + mCurrentUserId +
                ", mSender=" + mSender.getId() +
                ", mDateTime=" + mDateTime +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(mId);
        parcel.writeInt(mCurrentUserId);
        parcel.writeParcelable(mSender, i);
        parcel.writeSerializable(mDateTime);
        parcel.writeInt(mIsSeen ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The data field holds a JSON string, so it is parsed again for type and content. A missing
     * sentDate falls back to now, and seen counts only when it equals 1. currentUser becomes the
     * sender while the persisted user's id becomes the viewer id, so isMine holds only when both
     * ids match. A post's content must be a decimal id or Integer.valueOf throws
     * NumberFormatException. An unknown type throws AssertionError.
     */
    public static MessageModel parse(@NonNull Context context, @NonNull User currentUser, @NonNull JSONObject json) throws JSONException{
        final JSONObject data = new JSONObject(json.getString("data"));
        final int type = data.getInt(KEY_TYPE);
        final String content = data.getString(KEY_CONTENT);
        final int id = json.getInt("id");
        final DateTime dateTime = json.has("sentDate") ? Misc.parseSqlDateTime(json.optString("sentDate"), true) : DateTime.now();
        final User currentPersistedUser = UManager.getPersistedUserOrThrow(context);
        final boolean isSeen = json.optInt("seen", 0) == 1;
        switch (type) {
            case TYPE_TEXT:
                return new MessageText(id, currentPersistedUser.getId(), currentUser, dateTime, content, isSeen);
            case TYPE_IMAGE:
                return new MessageImage(id, currentPersistedUser.getId(), currentUser, dateTime, Uri.parse(content), isSeen);
            case TYPE_POST:
                return new MessagePost(id, currentPersistedUser.getId(), currentUser, dateTime, isSeen, Integer.valueOf(content));
            default:
                throw new AssertionError("Invalid type");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MessageModel that = (MessageModel) o;
        // The classes must match, so a text and an image message with the same id are not equal.
        return mId == that.mId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mId);
    }
}
