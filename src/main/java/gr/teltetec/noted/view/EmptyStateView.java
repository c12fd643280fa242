/*
 * Renders a centred vertical pair of text lines, a title over a subtitle, as a placeholder for
 * empty or failed screens. Each constructor calls init, which builds both TextViews in code,
 * styles them, adds them title first, and then shows the network-failure pair by default. Callers
 * then pick a message with setErrorType, which maps one of the integer codes to a pair of string
 * resources. The subtitle text and both text colours can also be set on their own.
 */
package gr.teltetec.noted.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.teltetec.noted.R;
import gr.teltetec.noted.core.Misc;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class EmptyStateView extends LinearLayout {

    /**
     * Codes accepted by setErrorType. The values 0 through 16 each match one case of its switch,
     * and several codes share a title.
     */
    public static final int ERROR_TYPE_NETWORK = 0;
    public static final int ERROR_TYPE_NETWORK_FAILURE = 1;
    public static final int ERROR_TYPE_NO_COMMENTS = 2;
    public static final int ERROR_TYPE_NO_POSTS = 3;
    public static final int ERROR_TYPE_NO_NOTIFICATIONS = 4;
    public static final int ERROR_TYPE_NO_USER_POSTS = 5;
    public static final int ERROR_TYPE_NO_USER_SAVED_POSTS = 6;
    public static final int ERROR_TYPE_NO_MESSAGE_ROOMS = 7;
    public static final int ERROR_TYPE_NEW_ROOM = 8;
    public static final int ERROR_TYPE_POST_NOT_FOUND = 9;
    public static final int ERROR_TYPE_SEARCH_EMPTY = 10;
    public static final int ERROR_TYPE_SEARCH_NO_RESULT = 11;
    public static final int ERROR_TYPE_SEARCH_NO_SCHOOL_RESULT = 12;
    public static final int ERROR_TYPE_SEARCH_SCHOOL_EMPTY = 13;
    public static final int ERROR_TYPE_SEARCH_NO_GIF_RESULT = 14;
    public static final int ERROR_TYPE_SEARCH_GIF_EMPTY = 15;
    public static final int ERROR_TYPE_SEARCH_NO_CONVERSATIONS = 16;

    /**
     * Both views are built by init, so they are non-null once any constructor returns, and every
     * setter below relies on that.
     */
    TextView mPrimaryText;
    TextView mSecondaryText;

    /**
     * Marks parameters that take an ERROR_TYPE code. With source retention it is discarded after
     * compilation and does not limit which ints callers pass.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorType {
    }

    public EmptyStateView(Context context) {
        super(context);
        init(context);
    }

    public EmptyStateView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EmptyStateView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        // One value from Misc.convertToPx is applied to all four sides.
        int padding = Misc.convertToPx(context, 15);
        this.setPadding(padding, padding, padding, padding);

        // The title is 18sp medium in colorPrimaryDark. The subtitle below is 15sp light and keeps
        // the default text colour until setSecondaryTextColor is called.
        mPrimaryText = new TextView(context);
        mPrimaryText.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        mPrimaryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mPrimaryText.setGravity(Gravity.CENTER);
        mPrimaryText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

        mSecondaryText = new TextView(context);
        mSecondaryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mSecondaryText.setGravity(Gravity.CENTER);
        mSecondaryText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

        // Add order fixes the vertical order: the title on top, then the subtitle with a top
        // margin from convertToPx(context, 10).
        this.addView(mPrimaryText, generateLayoutParamsWithMargin(Misc.convertToPx(context, 0)));
        this.addView(mSecondaryText, generateLayoutParamsWithMargin(Misc.convertToPx(context, 10)));

        // Gives the view text even if no caller ever picks a type. It has to run after both views
        // exist, because setErrorType writes to them.
        this.setErrorType(ERROR_TYPE_NETWORK_FAILURE);
    }

    /**
     * Wrap-content params with only a top margin, which in this vertical layout spaces a child
     * below the one added before it.
     */
    private static LayoutParams generateLayoutParamsWithMargin(int margin) {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = margin;
        return params;
    }

    /**
     * Replaces both lines from string resources. An int outside 0..16 matches no case and leaves
     * the current text as it was. For example, ERROR_TYPE_NO_USER_POSTS (5) shares no_posts_title
     * with codes 3 and 6 but shows its own subtitle.
     */
    public void setErrorType(@ErrorType int errorType) {
        switch (errorType) {
            case ERROR_TYPE_NETWORK:
                mPrimaryText.setText(R.string.no_internet_title);
                mSecondaryText.setText(R.string.no_internet_subtitle);
                break;

            case ERROR_TYPE_NETWORK_FAILURE:
                mPrimaryText.setText(R.string.network_error_title);
                mSecondaryText.setText(R.string.network_error);
                break;

            case ERROR_TYPE_NO_COMMENTS:
                mPrimaryText.setText(R.string.post_comments_empty_title);
                mSecondaryText.setText(R.string.post_comments_empty_subtitle);
                break;

            case ERROR_TYPE_NO_POSTS:
                mPrimaryText.setText(R.string.no_posts_title);
                mSecondaryText.setText(R.string.no_posts_subtitle);
                break;

            case ERROR_TYPE_NO_NOTIFICATIONS:
                mPrimaryText.setText(R.string.notifications_empty_title);
                mSecondaryText.setText(R.string.notifications_empty_subtitle);
                break;

            case ERROR_TYPE_NO_USER_POSTS:
                mPrimaryText.setText(R.string.no_posts_title);
                mSecondaryText.setText(R.string.no_user_posts_subtitle);
                break;

            case ERROR_TYPE_NO_USER_SAVED_POSTS:
                mPrimaryText.setText(R.string.no_posts_title);
                mSecondaryText.setText(R.string.no_user_saved_posts_subtitle);
                break;

            case ERROR_TYPE_NO_MESSAGE_ROOMS:
                mPrimaryText.setText(R.string.no_user_messages_rooms_title);
                mSecondaryText.setText(R.string.no_user_messages_rooms_subtitle);
                break;

            case ERROR_TYPE_NEW_ROOM:
                mPrimaryText.setText(R.string.new_room_empty_title);
                mSecondaryText.setText(R.string.new_room_empty_subtitle);
                break;

            case ERROR_TYPE_POST_NOT_FOUND:
                // The whoops title is shared by codes 9, 11, 12, 14 and 16, so only the subtitle
                // tells them apart.
                mPrimaryText.setText(R.string.whoops);
                mSecondaryText.setText(R.string.post_not_found_subtitle);
                break;

            case ERROR_TYPE_SEARCH_EMPTY:
                mPrimaryText.setText(R.string.search_empty_title);
                mSecondaryText.setText(R.string.search_empty_subtitle);
                break;

            case ERROR_TYPE_SEARCH_NO_RESULT:
                mPrimaryText.setText(R.string.whoops);
                mSecondaryText.setText(R.string.search_empty_results);
                break;

            case ERROR_TYPE_SEARCH_NO_SCHOOL_RESULT:
                mPrimaryText.setText(R.string.whoops);
                mSecondaryText.setText(R.string.search_empty_school_results);
                break;

            case ERROR_TYPE_SEARCH_SCHOOL_EMPTY:
                mPrimaryText.setText(R.string.search_empty_school_title);
                mSecondaryText.setText(R.string.search_empty_school_subtitle);
                break;

            case ERROR_TYPE_SEARCH_NO_GIF_RESULT:
                mPrimaryText.setText(R.string.whoops);
                mSecondaryText.setText(R.string.search_empty_gif_results);
                break;

            case ERROR_TYPE_SEARCH_GIF_EMPTY:
                mPrimaryText.setText(R.string.search_empty_gif_title);
                mSecondaryText.setText(R.string.search_empty_gif_subtitle);
                break;

            case ERROR_TYPE_SEARCH_NO_CONVERSATIONS:
                mPrimaryText.setText(R.string.whoops);
                mSecondaryText.setText(R.string.search_empty_conversations);
                break;
        }
    }

    /**
     * Colours set here persist across setErrorType calls, which change only text.
     */
    public void setPrimaryTextColor(@ColorInt int color) {
        mPrimaryText.setTextColor(color);
    }

    public void setSecondaryTextColor(@ColorInt int color) {
        mSecondaryText.setTextColor(color);
    }

    /**
     * Overrides only the subtitle. A later setErrorType call replaces it again.
     */
    public void setSecondaryText(@StringRes int text) {
        mSecondaryText.setText(text);
    }
}
