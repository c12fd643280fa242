/*
 * Models one conversation room shown in a list, built from a server JSON object by parse and
 * passed between components as a Parcelable. parse reads the room fields, decides who wrote the
 * last message, and hands everything to the main constructor. writeToParcel and the Parcel
 * constructor must keep the same field order. Mute state lives outside the object, in a
 * shared-preferences string set of room uuids. isMuted caches the lookup in mIsMuted, toggleMuted
 * rewrites both the set and the cache, and clearMuteCache makes the next isMuted read the
 * preferences again.
 */
package gr.teltetec.noted.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import gr.teltetec.noted.R;
import gr.teltetec.noted.adapter.RecyclerModel;
import gr.teltetec.noted.core.UManager;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import java8.util.Sets;
import java8.util.stream.StreamSupport;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MessageRoom Class for composing message room objects.
 *
 * @see MessageModel
 */
public class MessageRoom implements RecyclerModel, Parcelable {
  public static final Creator<MessageRoom> CREATOR = new Creator<MessageRoom>() {
    @Override public MessageRoom createFromParcel(Parcel in) {
      return new MessageRoom(in);
    }

    @Override public MessageRoom[] newArray(int size) {
      return new MessageRoom[size];
    }
  };
  private static final String KEY_MUTED_ROOMS = "muted_rooms";
  /**
   * Shared by every instance, so reads and rewrites of the muted-rooms set do not interleave
   * across rooms.
   */
  private static final Object MUTE_LOCK = new Object();
  private int mId;
  private String mUuid;
  private User mRecipient;
  private MessageModel mLastMessage;
  private String mAlias;
  private boolean mIsBlocked;
  /**
   * Tri-state cache of the mute lookup, where null means unknown and makes isMuted read
   * preferences. It is not parceled, so a room rebuilt from a Parcel starts with it null.
   */
  private Boolean mIsMuted = null;

  /**
   * Constructor.
   *
   * @param id the message room unique id.
   * @param uuid the message room unique uuid.
   * @param recipient the first recipient of the message room.
   * @param alias room's alias
   */
  public MessageRoom(int id, @NonNull String uuid, @NonNull User recipient,
      @Nullable String alias, @Nullable MessageModel lastMessage, boolean isBlocked) {
    mId = id;
    mUuid = uuid;
    mRecipient = recipient;
    mLastMessage = lastMessage;
    mAlias = alias;
    mIsBlocked = isBlocked;
  }

  /**
   * Constructor for parcel.
   *
   * @param in the parcel.
   */
  protected MessageRoom(Parcel in) {
    // Reads fields in exactly the order writeToParcel writes them; reordering either side corrupts
    // every field after the change.
    mId = in.readInt();
    mUuid = in.readString();
    mRecipient = in.readParcelable(User.class.getClassLoader());
    mLastMessage = in.readParcelable(MessageModel.class.getClassLoader());
    mAlias = in.readString();
    mIsBlocked = in.readInt() == 1;
  }

  /**
   * Getter for room id.
   *
   * @return id;
   */
  public int getId() {
    return mId;
  }

  /**
   * Getter for room uuid.
   *
   * @return uuid;
   */
  public String getUuid() {
    return mUuid;
  }

  /**
   * Getter for the first message room's recipient
   */
  public User getRecipient() {
    return mRecipient;
  }

  /**
   * Getter for alias;
   */
  public String getAlias() {
    // With no alias the recipient's uuid is returned, so setting the alias to null falls back to
    // that uuid rather than returning null.
    return mAlias == null ? mRecipient.getUuid() : mAlias;
  }

  /**
   * Setter for alias
   */
  public void setAlias(String alias) {
    mAlias = alias;
  }

  /**
   * Getter for last message.
   */
  public MessageModel getLastMessage() {
    return mLastMessage;
  }

  /**
   * Setter for last message.
   */
  public void setLastMessage(MessageModel lastMessage) {
    mLastMessage = lastMessage;
  }

  /**
   * @return the room's block state.
   */
  public boolean isBlocked() {
    return mIsBlocked;
  }

  /**
   * Setter for room block state.
   */
  public void setIsBlocked(boolean isBlocked) {
    mIsBlocked = isBlocked;
  }

  @Override public String toString() {
    return "MessageRoom{" +
        "mId=" + mId +
        ", mUuid='" + mUuid + '\'' +
        ", mRecipient=" + mRecipient.getId() +
        ", mLastMessage=" + mLastMessage +
        ", mAlias='" + mAlias + '\'' +
        '}';
  }

  /**
   * Identity is the uuid alone, so instances with different ids, aliases or last messages still
   * compare equal when their uuids match. hashCode hashes the same single field to stay
   * consistent.
   */
  @Override public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    MessageRoom messageRoom = (MessageRoom) o;
    return Objects.equals(mUuid, messageRoom.mUuid);
  }

  @Override public int hashCode() {
    return Objects.hash(mUuid);
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(mId);
    dest.writeString(mUuid);
    dest.writeParcelable(mRecipient, flags);
    dest.writeParcelable(mLastMessage, flags);
    dest.writeString(mAlias);
    // The block flag is encoded as 1 or 0 because the Parcel constructor tests for 1.
    dest.writeInt(mIsBlocked ? 1 : 0);
  }

  public void clearMuteCache() {
    mIsMuted = null;
  }

  /**
   * Flips the mute state and returns whether the stored set changed; the target state comes from
   * isMuted, read before taking the lock. Example: room abc is not muted and the stored set is
   * {x}, so toMute is true, add yields {x, abc} and true, the set is saved and the cache becomes
   * true. If abc were already present, add would return false, nothing would be saved and the
   * cache would be cleared.
   */
  public boolean toggleMuted(@NonNull Context context) {
    final boolean toMute = !isMuted(context);
    synchronized (MUTE_LOCK) {
      final SharedPreferences sp =
          context.getSharedPreferences("gr.teltetec.noted.native.preferences", Context.MODE_PRIVATE);
      Set<String> ids = sp.getStringSet(KEY_MUTED_ROOMS, null);
      if (ids == null) {
        ids = new HashSet<>();
      } else {
        // The set returned by SharedPreferences must not be modified in place.
        ids = new HashSet<>(ids);
      }

      final boolean isSuccess;
      if (toMute) {
        isSuccess = ids.add(mUuid);
      } else {
        isSuccess = ids.remove(mUuid);
      }

      // apply writes asynchronously, so the cache set below is what later isMuted calls on this
      // instance see immediately.
      if (isSuccess) {
        sp.edit().putStringSet(KEY_MUTED_ROOMS, ids).apply();
      }

      // On failure the cache is dropped rather than guessed, so the next isMuted rereads the
      // stored set.
      mIsMuted = isSuccess ? toMute : null;

      return isSuccess;
    }
  }

  public boolean isMuted(@NonNull Context context) {

    // A cached answer skips both the lock and the preferences read, so it reflects only this
    // instance's last lookup or toggle until clearMuteCache is called.
    if (mIsMuted != null) {
      return mIsMuted;
    }

    synchronized (MUTE_LOCK) {
      final SharedPreferences sp =
          context.getSharedPreferences("gr.teltetec.noted.native.preferences", Context.MODE_PRIVATE);
      // A missing key yields an empty set, so rooms default to not muted.
      final Set<String> ids = sp.getStringSet(KEY_MUTED_ROOMS, Sets.of());

      mIsMuted = StreamSupport.stream(ids).anyMatch(s -> s.equals(mUuid));

      return mIsMuted;
    }
  }

  /**
   * Method for parse a message room.
   *
   * @param c the current context.
   * @param response the server response.
   */
  public static MessageRoom parse(@NonNull Context c, @NonNull JSONObject response)
      throws JSONException {
    final User recipient = User.parseRoomUser(response);
    final User me = UManager.getPersistedUserOrThrow(c);

    final JSONObject lastMessage = response.optJSONObject("last_message");

    // The last message's owner is the recipient when its user_id matches the recipient's id, and
    // otherwise the persisted current user. A JSON null alias becomes a Java null so getAlias can
    // fall back, and blocked is true only for the value 1.
    return new MessageRoom(response.getInt("id"), response.getString("uuid"), recipient,
        response.isNull("alias") ? null : response.getString("alias"), lastMessage == null ? null
        : MessageModel.parse(c,
            lastMessage.getInt("user_id") == recipient.getId() ? recipient : me, lastMessage),
        response.getInt("blocked") == 1);
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public int layoutRes(int type) {
    // The type argument is ignored; every room uses the same row layout.
    return R.layout.rm_conversation;
  }
}
