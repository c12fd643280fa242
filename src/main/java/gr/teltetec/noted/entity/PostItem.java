/*
 * Base for the feed's post entries: it holds the fields every post shares, maps view types to row
 * layouts, and turns server JSON into a text or a multimedia post. The three static parsers read
 * the same core keys and differ in which flags they take from the JSON and which they fix. Each
 * one returns a PostMultimediaItem when the nested data object has a non-null image, and a
 * PostTextItem otherwise. writeToParcel and the Parcel constructor must keep one field order, and
 * subclasses append their own fields after calling super, so a new field has to be added at the
 * same place in both.
 */
package gr.teltetec.noted.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import gr.teltetec.noted.R;
import gr.teltetec.noted.adapter.RecyclerModel;
import gr.teltetec.noted.core.Misc;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import java8.util.stream.Collectors;
import java8.util.stream.RefStreams;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PostItem implements RecyclerModel, Parcelable, Reportable {
    /**
     * View type ids that layoutRes maps to row layouts; each concrete subclass returns one of them
     * from viewType.
     */
    public static final int VIEW_TYPE_POST_TEXT = 1;
    public static final int VIEW_TYPE_POST_MULTIMEDIA = 2;
    public static final int VIEW_TYPE_POST_FILTER = 3;

    @Override
    public int layoutRes(int viewType) {
        switch (viewType) {
            case VIEW_TYPE_POST_TEXT:
                return R.layout.rm_feed_post_text;
            case VIEW_TYPE_POST_MULTIMEDIA:
                return R.layout.rm_feed_post_multimedia;
            case VIEW_TYPE_POST_FILTER:
                return R.layout.rm_feed_post_filter;
            // Any other view type yields 0, which is never a valid resource id, instead of an
            // exception.
            default:
                return 0;
        }
    }

    private int mId;
    private User mUser;
    private boolean mEnableClassView;
    private DateTime mCreationDate;
    private int mNotes;
    private int mComments;
    private boolean mHasUserNoted;
    private boolean mHasBeenUserSaved;
    private boolean mIsReported;
    private boolean mIsNotificationsEnabled;
    /**
     * Hash tags in the order the server listed them, split from a comma-separated string; null
     * when the JSON value is null.
     */
    private List<String> mHashTags;

    /**
     * Leaves every field at its default (id 0, null user, date and tags); PostItemFilter uses it
     * because it carries no post data.
     */
    protected PostItem() {
    }

    protected PostItem(int id, @NonNull User user, boolean enableSchoolClass, @NonNull DateTime creationDate,
                       int notes, int comments, boolean hasUserNoted, boolean hasBeenUserSaved, boolean isReported, @Nullable List<String> hashTags,
                       boolean isNotificationsEnabled) {
        mId = id;
        mUser = user;
        mEnableClassView = enableSchoolClass;
        mCreationDate = creationDate;
        mNotes = notes;
        mComments = comments;
        mHasUserNoted = hasUserNoted;
        mHasBeenUserSaved = hasBeenUserSaved;
        mIsReported = isReported;
        mHashTags = hashTags;
        mIsNotificationsEnabled = isNotificationsEnabled;
    }

    /**
     * Reads in exactly the order writeToParcel writes; booleans travel as ints, and only 1 counts
     * as true.
     */
    protected PostItem(Parcel in) {
        mId = in.readInt();
        mUser = in.readParcelable(User.class.getClassLoader());
        mEnableClassView = in.readInt() == 1;
        mCreationDate = (DateTime) in.readSerializable();
        mNotes = in.readInt();
        mComments = in.readInt();
        mHasUserNoted = in.readInt() == 1;
        mHasBeenUserSaved = in.readInt() == 1;
        mIsReported = in.readInt() == 1;
        // readList fills a fresh list, so a post whose tags were null comes back with an empty,
        // non-null list.
        mHashTags = new ArrayList<>();
        in.readList(mHashTags, String.class.getClassLoader());
        mIsNotificationsEnabled = in.readInt() == 1;
    }

    public int getId() {
        return mId;
    }

    public User getUser() {
        return mUser;
    }

    public boolean isEnabledClassView() {
        return mEnableClassView;
    }

    public DateTime getCreationDate() {
        return mCreationDate;
    }

    public int getNotes() {
        return mNotes;
    }

    public int getComments() {
        return mComments;
    }

    public boolean hasUserNoted() {
        return mHasUserNoted;
    }

    public void setHasUserNoted(boolean hasUserNoted) {
        this.mHasUserNoted = hasUserNoted;
    }

    public boolean hasBeenUserSaved() {
        return mHasBeenUserSaved;
    }

    public void setHasBeenUserSaved(boolean hasBeenUserSaved) {
        this.mHasBeenUserSaved = hasBeenUserSaved;
    }

    public boolean isNotificationsEnabled() {
        return mIsNotificationsEnabled;
    }

    public void setIsNotificationsEnabled(boolean isNotificationsEnabled) {
        mIsNotificationsEnabled = isNotificationsEnabled;
    }

    @Nullable
    public List<String> getHashTags() {
        return mHashTags;
    }

    /**
     * Identity is the post id plus the exact runtime class, so a PostTextItem and a
     * PostMultimediaItem with the same id differ, while any two PostItemFilter rows (both id 0)
     * are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        PostItem postItem = (PostItem) o;

        return (mId == postItem.mId);
    }

    /**
     * Hashes only the id, matching equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mId);
    }

    /**
     * Shows only id, user, class-view flag and date; counts, flags and content are left out.
     */
    @Override
    public String toString() {
        return "PostItem{" +
                "mId=" + mId +
                ", mUser=" + mUser +
                ", mEnableClassView=" + mEnableClassView +
                ", mCreationDate=" + mCreationDate +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This field order is the Parcel layout the constructor reads back; subclasses write their
     * fields after this call.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeParcelable(mUser, flags);
        dest.writeInt(mEnableClassView ? 1 : 0);
        // The date goes through Java serialization, so the Parcel constructor casts
        // readSerializable back to DateTime.
        dest.writeSerializable(mCreationDate);
        dest.writeInt(mNotes);
        dest.writeInt(mComments);
        dest.writeInt(mHasUserNoted ? 1 : 0);
        dest.writeInt(mHasBeenUserSaved ? 1 : 0);
        dest.writeInt(mIsReported ? 1 : 0);
        dest.writeList(mHashTags);
        dest.writeInt(mIsNotificationsEnabled ? 1 : 0);
    }

    @Override
    public boolean isReported() {
        return mIsReported;
    }

    @Override
    public Reportable setReported(boolean reported) {
        this.mIsReported = reported;
        return this;
    }

    /**
     * Parses a post from a user's own post list. The school comes from the school_* keys, and
     * class view, noted, saved and reported are all fixed to false, so the notes count is kept as
     * sent. getInt and getBoolean throw JSONException when a key is missing, including
     * user_notification_enabled.
     */
    @NonNull
    public static PostItem parseUserPost(@NonNull JSONObject object) throws JSONException {
        User user = User.parsePostUser(object, School.parsePostSchool(object));
        int postId = object.getInt("id");
        DateTime creationDate = Misc.parseSqlDateTime(object.getString("creationDate"), true);
        int notes = object.getInt("notes");
        int comments = object.getInt("comments");
        boolean userNotificationEnabled = object.getBoolean("user_notification_enabled");

        // data holds a JSON object encoded as a string, so it is parsed a second time; content and
        // image may each be JSON null.
        JSONObject postData = new JSONObject(object.getString("data"));
        String postContent = postData.isNull("content") ? null : postData.getString("content");
        String postImageUrl = postData.isNull("image") ? null : postData.getString("image");

        // Example: "math,exam" becomes [math, exam]; a JSON null gives a null list, and an empty
        // string gives a list with one empty tag, since split keeps one element.
        final List<String> postHashTags;
        postHashTags = object.isNull("hash_tags") ? null :
                RefStreams.of(object.getString("hash_tags").split(","))
                        .collect(Collectors.toList());

        // Only a null image makes a text post; any image value, even an empty string, makes a
        // multimedia post.
        if (postImageUrl == null) {
            return new PostTextItem(postId, user, false, creationDate, notes, comments, false, false, postContent, false,
                    postHashTags, userNotificationEnabled);
        }

        return new PostMultimediaItem(postId, user, false, creationDate, notes, comments, false, false, postContent,
                postImageUrl, false, postHashTags, userNotificationEnabled);
    }

    /**
     * Parses an entry from the user's saved list: saved is always true and class view always
     * false, while noted, reported and notification flags come from the JSON and are all required.
     */
    @NonNull
    public static PostItem parseUserSavedPost(@NonNull JSONObject object) throws JSONException {
        User user = User.parsePostUser(object, School.parsePostSchool(object));
        int postId = object.getInt("id");
        DateTime creationDate = Misc.parseSqlDateTime(object.getString("creationDate"), true);
        int notes = object.getInt("notes");
        int comments = object.getInt("comments");
        boolean userHasNoted = object.getBoolean("user_noted");
        boolean isReported = object.getBoolean("user_reported");
        boolean userNotificationsEnabled = object.getBoolean("user_notification_enabled");

        // As in parse: the user's own note is carried by mHasUserNoted, not by the count.
        if (userHasNoted) {
            // Example: notes 5 with user_noted true is stored as 4.
            notes = notes - 1;
        }

        JSONObject postData = new JSONObject(object.getString("data"));
        String postContent = postData.isNull("content") ? null : postData.getString("content");
        String postImageUrl = postData.isNull("image") ? null : postData.getString("image");

        final List<String> postHashTags;
        postHashTags = object.isNull("hash_tags") ? null :
                RefStreams.of(object.getString("hash_tags").split(","))
                        .collect(Collectors.toList());

        if (postImageUrl == null) {
            return new PostTextItem(postId, user, false, creationDate, notes, comments, userHasNoted, true, postContent, isReported,
                    postHashTags, userNotificationsEnabled);
        }

        return new PostMultimediaItem(postId, user, false, creationDate, notes, comments, userHasNoted, true, postContent,
                postImageUrl, isReported, postHashTags, userNotificationsEnabled);
    }

    /**
     * Parses a feed post for a given school. It is the only parser that reads enable_view_class (1
     * means on) and user_saved_post, and here user_notification_enabled is optional and reads as
     * false when absent.
     */
    @NonNull
    public static PostItem parse(@NonNull JSONObject object, @NonNull School school) throws JSONException {
        int postId = object.getInt("id");
        User user = User.parsePostUser(object, school);
        boolean enableClassView = object.getInt("enable_view_class") == 1;
        DateTime creationDate = Misc.parseSqlDateTime(object.getString("creationDate"), true);
        int notes = object.getInt("notes");
        int comments = object.getInt("comments");
        boolean userHasNoted = object.getBoolean("user_noted");
        boolean hasBeenUserSaved = object.getBoolean("user_saved_post");
        boolean isReported = object.getBoolean("user_reported");
        boolean userNotificationsEnabled = object.optBoolean("user_notification_enabled");

        // Example: notes 1 with user_noted true leaves 0, so a post noted only by the viewer shows
        // no other notes.
        if (userHasNoted) {
            notes = notes - 1;
        }

        JSONObject postData = new JSONObject(object.getString("data"));
        String postContent = postData.isNull("content") ? null : postData.getString("content");
        String postImageUrl = postData.isNull("image") ? null : postData.getString("image");

        final List<String> postHashTags;
        postHashTags = object.isNull("hash_tags") ? null :
                RefStreams.of(object.getString("hash_tags").split(","))
                        .collect(Collectors.toList());

        if (postImageUrl == null) {
            return new PostTextItem(postId, user, enableClassView, creationDate, notes, comments, userHasNoted, hasBeenUserSaved, postContent, isReported,
                    postHashTags, userNotificationsEnabled);
        }

        return new PostMultimediaItem(postId, user, enableClassView, creationDate, notes, comments, userHasNoted, hasBeenUserSaved, postContent,
                postImageUrl, isReported, postHashTags, userNotificationsEnabled);
    }
}
