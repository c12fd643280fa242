/*
 * Represents one notification row: its text, creation time, seen flag, a UI selection flag and the
 * Intent to launch when it is opened. Static parsers turn server JSON into delegates and pick the
 * target screen from the notification type: comments and notes open post details, while school
 * posts open the main screen. The data field is read as a string and parsed again to reach the
 * type and the post or comment ids. Instances travel as Parcelables, and identity is the id alone.
 */
package gr.teltetec.noted.entity;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import gr.teltetec.noted.R;
import gr.teltetec.noted.activity.MainActivity;
import gr.teltetec.noted.activity.PostDetailActivity;
import gr.teltetec.noted.adapter.RecyclerModel;
import gr.teltetec.noted.core.Misc;

import java.util.Objects;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NotificationDelegate Class for composing notification objects.
 */
public final class NotificationDelegate implements RecyclerModel, Parcelable {
  public static final Creator<NotificationDelegate> CREATOR =
      new Creator<NotificationDelegate>() {
        @Override
        public NotificationDelegate createFromParcel(Parcel in) {
          return new NotificationDelegate(in);
        }

        @Override
        public NotificationDelegate[] newArray(int size) {
          return new NotificationDelegate[size];
        }
      };

  /**
   * Type codes carried in the nested data object; parseNative only dispatches the comment and note
   * codes.
   */
  public static final int TYPE_COMMENT = 1010;
  public static final int TYPE_MESSAGE = 1020;
  public static final int TYPE_ROOM_BLOCK = 1030;
  public static final int TYPE_NOTE = 1040;
  public static final int TYPE_MESSAGES_READ = 1050;
  public static final int TYPE_SCHOOL_POST_DISPATCHED  = 1060;

  private int mId;
  private String mContent;
  private Intent mPendingIntent;
  private DateTime mCreationDate;
  /**
   * Selection is view state only: it is not parceled and takes no part in equals, so a restored
   * delegate is always unselected.
   */
  private boolean mIsSelected = false;
  private boolean mIsSeen;

  /**
   * Constructor.
   *
   * @param id the notification id.
   * @param content the notification content.
   * @param pendingIntent notification intent.
   * @param creationDate notification creation date.
   * @param isSeen whether or not this notification is seen.
   */
  public NotificationDelegate(int id, @NonNull String content, @NonNull Intent pendingIntent,
                              @NonNull DateTime creationDate, boolean isSeen) {
    mId = id;
    mContent = content;
    mPendingIntent = pendingIntent;
    mCreationDate = creationDate;
    mIsSeen = isSeen;
  }

  protected NotificationDelegate(Parcel in) {
    mId = in.readInt();
    mContent = in.readString();
    // Must mirror writeToParcel: id, content, date as a Serializable, intent, then the seen byte.
    mCreationDate = (DateTime) in.readSerializable();
    mPendingIntent = in.readParcelable(Intent.class.getClassLoader());
    mIsSeen = in.readByte() != 0;
  }

  public int getId() {
    return mId;
  }

  public String getContent() {
    // Applies the same unescaping of backslash-quote, backslash-double-quote and backslash-n as
    // message text. mContent is expected non-null, as the constructor requires.
    return mContent.replaceAll("\\\\'", "'")
        .replaceAll("\\\\\"", "\"")
        .replaceAll("\\\\n", "\n");
  }

  public Intent getIntent() {
    return mPendingIntent;
  }

  public DateTime getCreationDate() {
    return mCreationDate;
  }

  public boolean isSeen() {
    return mIsSeen;
  }

  public void setIsSeen(boolean isSeen) {
    mIsSeen = isSeen;
  }

  /**
   * Returns this so the call can be chained.
   */
  public NotificationDelegate setIsSelected(boolean isSelected) {
    mIsSelected = isSelected;
    return this;
  }

  public boolean isSelected() {
    return mIsSelected;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    NotificationDelegate that = (NotificationDelegate) o;
    // Only the id decides equality, so two delegates with the same id but different content are
    // treated as one; every school-post delegate shares id -1.
    return mId == that.mId;
  }

  @Override
  public int hashCode() {
    return Objects.hash(mId);
  }

  @Override
  public String toString() {
    return "NotificationDelegate{" +
        "mId=" + mId +
        ", mContent='" + mContent + '\'' +
        ", mPendingIntent=" + mPendingIntent +
        ", mCreationDate=" + mCreationDate +
        '}';
  }

  /**
   * Method for parse a native notification.
   *
   * @param c the current context.
   * @param response the notification source.
   * @return NotificationDelegate the notification.
   */
  public static NotificationDelegate parseNative(@NonNull Context c, @NonNull JSONObject response)
      throws JSONException {

    // The data value is read as a string and parsed into its own object to reach the type code.
    JSONObject data = new JSONObject(response.getString("data"));

    final NotificationDelegate notificationDelegate;
    // Only the comment and note types are handled here. Any other type code, including the message
    // or block codes, ends in an AssertionError rather than a null result.
    switch (data.getInt("type")) {
      case NotificationDelegate.TYPE_COMMENT:
        notificationDelegate = parseCommentNotification(c, response, false);
        break;
      case NotificationDelegate.TYPE_NOTE:
        notificationDelegate = parseNoteNotification(c, response, false);
        break;
      default:
        throw new AssertionError();
    }

    return notificationDelegate;
  }

  /**
   * Method for parsing a comment into NotificationDelegate according to API response.
   *
   * @param c the current context.
   * @param response an API response of a comment.
   * @return a delegate object.
   */
  public static NotificationDelegate parseCommentNotification(@NonNull Context c,
      @NonNull JSONObject response, boolean fromAction) throws JSONException {

    int id = response.getInt("id");
    final JSONObject data = new JSONObject(response.getString("data"));
    final Intent pendingIntent;
    // Notifications opened from an action get an intent that also carries this notification's id;
    // otherwise only the post and comment ids are passed.
    if (fromAction) {
      pendingIntent =
          PostDetailActivity.createCommentIntentByActionNotification(c, data.getInt("post_id"),
              data.getInt("comment_id"), id);
    } else {
      pendingIntent =
          PostDetailActivity.createCommentIntent(c, data.getInt("post_id"),
              data.getInt("comment_id"));
    }

    // A missing seen key counts as unseen, since optInt defaults to 0 and only 1 means seen. The
    // creation date string is converted by Misc.parseSqlDateTime.
    return new NotificationDelegate(
        id,
        response.getString("content"),
        pendingIntent,
        Misc.parseSqlDateTime(response.getString("creationDate"), true),
        response.optInt("seen", 0) == 1);
  }

  /**
   * Method for parsing a note into NotificationDelegate according to API response.
   *
   * @param c the current context.
   * @param response an API response of a note.
   */
  public static NotificationDelegate parseNoteNotification(@NonNull Context c,
      @NonNull JSONObject response, boolean fromAction) throws JSONException {
    int id = response.getInt("id");
    final JSONObject data = new JSONObject(response.getString("data"));
    final Intent pendingIntent;

    // Same action split as for comments, with only the post id and no comment id.
    if (fromAction) {
      pendingIntent =
          PostDetailActivity.createIntentByActionNotification(c, data.getInt("post_id"), id);
    } else {
      pendingIntent = PostDetailActivity.createIntent(c, data.getInt("post_id"));
    }

    return new NotificationDelegate(
        id,
        response.getString("content"),
        pendingIntent,
        Misc.parseSqlDateTime(response.getString("creationDate"), true),
        response.optInt("seen", 0) == 1);
  }

  /**
   * Method for parsing a SchoolPost into NotificationDelegate according to API response.
   *
   * @param c the current context.
   * @param response an API response of a school post.
   */
  public static NotificationDelegate parseSchoolPostNotification(@NonNull Context c,
                                                   @NonNull JSONObject response) throws JSONException {

    // School posts use no ids from the response and open the main screen. The delegate gets id -1
    // and the current time, and starts as seen.
    final Intent pendingIntent = new Intent(c, MainActivity.class);

    return new NotificationDelegate(
            -1,
            response.getString("content"),
            pendingIntent,
            DateTime.now(),
            true);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(mId);
    dest.writeString(mContent);
    // The DateTime is written with Java serialization, so the Parcel constructor casts
    // readSerializable back to DateTime.
    dest.writeSerializable(mCreationDate);
    dest.writeParcelable(mPendingIntent, flags);
    dest.writeByte((byte) (mIsSeen ? 1 : 0));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public int layoutRes(int type) {
    // The type argument is ignored; all notifications share one row layout.
    return R.layout.rm_notification_delegate;
  }
}
