/*
 * Models a comment that is shown as a list row and can be reported, parsed from a JSON object that
 * also describes its author and school. getContent unescapes the stored text and colours hashtags
 * on each call. Equality and hashing rest on the id alone.
 */
package gr.teltetec.noted.entity;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import gr.teltetec.noted.R;
import gr.teltetec.noted.adapter.RecyclerModel;
import gr.teltetec.noted.core.Misc;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public final class Comment implements RecyclerModel, Reportable {
    private int mId;
    private User mUser;
    private String mContent;
    private DateTime mCreationDate;
    /**
     * Neither the constructor nor parse sets this, so it starts false until setTargeted is called.
     */
    private boolean mIsTargeted;
    private boolean mIsReported;
    @Nullable
    private String mAlias;

    public Comment(int id, User user, String content, DateTime creationDate, boolean isReported, @Nullable String alias) {

        mId = id;
        mUser = user;
        mContent = content;
        mCreationDate = creationDate;
        mIsReported = isReported;
        mAlias = alias;
    }

    public int getId() {
        return mId;
    }

    public User getUser() {
        return mUser;
    }

    @Nullable
    public String getAlias() {
        return mAlias;
    }

    /**
     * Rebuilds the SpannableString on every call. A backslash before a single quote, double quote
     * or n becomes that quote or a real newline, then each hashtag is coloured. For example,
     * content it, backslash, 's #exam becomes it's #exam with a span from 5 to 10. Returns null
     * when the content is null.
     */
    public CharSequence getContent() {
        if (mContent != null) {
            final String newString = mContent
                    .replaceAll("\\\\\'", "'")
                    .replaceAll("\\\\\"", "\"")
                    .replaceAll("\\\\n", "\n");
            final SpannableString spannable = new SpannableString(newString);

            // Needs at least one letter, digit or underscore after the hash, so a lone '#' or '#!'
            // gets no span.
            final Pattern pattern = Pattern.compile("#(\\w+)");
            final Matcher matcher = pattern.matcher(spannable);
            while (matcher.find()) {
                final int color = Color.parseColor("#009688");
                spannable.setSpan(new ForegroundColorSpan(color), matcher.start(), matcher.end(), 0);
            }
            return spannable;
        }
        return null;
    }

    public DateTime getCreationDate() {
        return mCreationDate;
    }

    public boolean isTargeted() {
        return mIsTargeted;
    }

    public void setTargeted(boolean isTargeted) {
        mIsTargeted = isTargeted;
    }

    @Override
    public boolean isReported() {
        return mIsReported;
    }

    @Override
    public Reportable setReported(boolean reported) {
        mIsReported = reported;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Comment comment = (Comment) o;
        // Two comments with the same id are equal even if content or report state differ, and
        // hashCode uses the same single field to stay consistent.
        return mId == comment.mId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mId);
    }

    @Override
    public String toString() {
        return "Comment{" +
                "mId=" + mId +
                ", mUser=" + mUser +
                ", mContent='" + mContent + '\'' +
                ", mCreationDate=" + mCreationDate +
                '}';
    }

    /**
     * The keys id, content, creationDate and user_reported are required, and a missing one throws
     * JSONException. user_alias may be absent or JSON null, and then becomes null. The author and
     * school are read from this same object, not from a nested one.
     */
    public static Comment parse(@NonNull JSONObject json) throws JSONException {
        return new Comment(
                json.getInt("id"),
                User.parsePostUser(json, School.parsePostSchool(json)),
                json.getString("content"),
                Misc.parseSqlDateTime(json.getString("creationDate"), true), json.getBoolean("user_reported"),
                json.isNull("user_alias") ? null : json.getString("user_alias")
        );
    }

    @Override
    public int layoutRes(int viewType) {
        return R.layout.rm_comment;
    }
}
