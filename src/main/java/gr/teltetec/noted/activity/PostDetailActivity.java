/*
 * Shows one post, chosen by the id in the starting intent, together with its comments, and lets
 * the viewer note, save, share, forward, report or delete the post and post, delete or report
 * comments. onCreate reads the id and calls loadPost. A successful reply stores mPostItem and runs
 * setupPostUi, which wires every view and listener and ends by calling loadComments, so the
 * handlers set there can rely on mPostItem being present. Api request callbacks go through
 * Misc.onUi before touching views, while the Api dialog callbacks touch views directly. Note, save
 * and notification toggles change mPostItem and the views at once, and undo that change when the
 * reply comes back failed.
 */
package gr.teltetec.noted.activity;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.greenfrvr.hashtagview.HashtagView;

import gr.teltetec.noted.R;
import gr.teltetec.noted.adapter.RecyclerModelAdapter;
import gr.teltetec.noted.core.ActionSuspenderManager;
import gr.teltetec.noted.core.Api;
import gr.teltetec.noted.core.DataObserverManager;
import gr.teltetec.noted.core.Misc;
import gr.teltetec.noted.core.UManager;
import gr.teltetec.noted.core.database.SuspenderAction;
import gr.teltetec.noted.core.helper.Dialogs;
import gr.teltetec.noted.core.helper.TextWatcherAdapter;
import gr.teltetec.noted.entity.Comment;
import gr.teltetec.noted.entity.PostItem;
import gr.teltetec.noted.entity.PostMultimediaItem;
import gr.teltetec.noted.entity.PostTextItem;
import gr.teltetec.noted.entity.User;
import gr.teltetec.noted.view.CountableTextView;
import gr.teltetec.noted.view.EmptyStateView;

import java.util.Collections;
import java.util.List;

/**
 * Serves as the bind listener for the comment adapter and as the toolbar's menu click listener, so
 * onBindViewHolder and onMenuItemClick below are callbacks driven by those two components rather
 * than called from this class.
 */
public class PostDetailActivity extends AppCompatActivity implements
        RecyclerModelAdapter.OnBindViewHolderListener<Comment>,
        Toolbar.OnMenuItemClickListener {

    /**
     * Int extra naming the post to show; onCreate finishes the activity straight away when it is
     * absent.
     */
    public static final String EXTRA_POST_ID = "EXTRA_POST_ID";
    /**
     * Optional int extra naming one comment. loadComments passes it to Api.getPostComments, with
     * -1 when absent, and onBindViewHolder removes it after highlighting a targeted comment, so
     * later refreshes send -1.
     */
    public static final String EXTRA_COMMENT_ID = "EXTRA_COMMENT_ID";

    /**
     * Present only when the screen is opened from a notification; onCreate sends this id to
     * Api.setNotificationsSeen as a one-item list and then notifies ACTION_NOTIFICATION_SEEN
     * observers.
     */
    public static final String EXTRA_ACTION_NOTIFICATION_ID = "EXTRA_ACTION_NOTIFICATION_ID";

    /**
     * Length in milliseconds of the background colour animation on a targeted comment; 8000 is
     * eight seconds.
     */
    public static final long TARGET_COMMENT_COLOR_ANIMATION_DURATION = 8000;

    /**
     * Obtained in onCreate. The note click handler asks it whether mSuspenderAction is suspended,
     * and togglePostNoted calls invalidateAction on it after each toggle.
     */
    private ActionSuspenderManager mActionSuspenderManager;
    /**
     * The single action kind this screen registers in onCreate and checks before every note
     * toggle.
     */
    private SuspenderAction mSuspenderAction =
            SuspenderAction.ACTION_NOTE;

    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.nested_scroll_view)
    NestedScrollView mNestedScrollView;

    @BindView(R.id.empty_state_view)
    EmptyStateView mEmptyStateView;

    @BindView(R.id.post_message)
    ViewGroup mPostMessage;

    @BindView(R.id.post_progress_view)
    CircularProgressView mPostProgressView;
    @BindView(R.id.post_header_container)
    ViewGroup mPostHeaderContainer;
    @BindView(R.id.post_body_container)
    ViewGroup mPostBodyContainer;

    @BindView(R.id.post_user_image)
    ImageView mUserImage;
    @BindView(R.id.post_user_title)
    TextView mUserTitle;
    @BindView(R.id.post_user_school)
    TextView mUserSchool;

    @BindView(R.id.post_date)
    TextView mPostDate;
    @BindView(R.id.post_notes_container)
    ViewGroup mPostNote;
    @BindView(R.id.post_notes_count)
    CountableTextView mPostNoteCount;
    @BindView(R.id.post_notes_icon)
    ImageView mPostNoteIcon;

    @BindView(R.id.post_hash_tags)
    HashtagView mHashtagView;

    @BindView(R.id.post_content)
    TextView mPostContent;
    @BindView(R.id.post_image)
    ImageView mPostImage;

    @BindView(R.id.adView)
    AdView mAdView;

    @BindView(R.id.swipe_refresh_layout)
    SwipeRefreshLayout mSwipeRefreshLayout;

    @BindView(R.id.item_list)
    RecyclerView mCommentsList;
    @BindView(R.id.comments_empty_state_view)
    EmptyStateView mCommentsEmptyStateView;
    @BindView(R.id.load_more)
    TextView mLoadMore;
    @BindView(R.id.comments_progress_view)
    CircularProgressView mCommentsProgressView;

    @BindView(R.id.comment_compose_layout)
    ViewGroup mCommentComposeContainer;

    @BindView(R.id.comment_compose_input)
    EditText mCommentComposeInput;
    @BindView(R.id.comment_compose_post)
    TextView mCommentComposePost;

    /**
     * Created in setupPostUi, so it stays null until the post has loaded; loadComments, the
     * load-more handler, comment posting and comment deletion all work on it.
     */
    private RecyclerModelAdapter<Comment> mAdapter;

    /**
     * Set from the findPostById reply just before setupPostUi runs. Several methods cast it to
     * PostTextItem and test it against PostMultimediaItem, so its subtype decides which views and
     * menu items appear.
     */
    private PostItem mPostItem;

    /**
     * Latest vertical offset of mNestedScrollView, written by the scroll listener set up in
     * setupPostUi and read by onBackPressed.
     */
    private int mScrollY;

    /**
     * Builds the plain entry intent carrying only the post id, which is the one extra onCreate
     * requires.
     */
    public static Intent createIntent(@NonNull Context context, int postId) {
        Intent intent = new Intent(context, PostDetailActivity.class);
        intent.putExtra(EXTRA_POST_ID, postId);
        return intent;
    }

    /**
     * Builds on createIntent and adds the comment id, which loadComments forwards to
     * Api.getPostComments on the first page request.
     */
    public static Intent createCommentIntent(@NonNull Context context, int postId, int commentId) {
        Intent intent = createIntent(context, postId);
        intent.putExtra(EXTRA_COMMENT_ID, commentId);
        return intent;
    }

    /**
     * Same as createIntent plus the notification id; that extra makes onCreate mark the
     * notification as seen.
     */
    public static Intent createIntentByActionNotification(@NonNull Context context,
                                                          int postId,
                                                          int notificationId) {
        Intent intent = new Intent(context, PostDetailActivity.class);
        intent.putExtra(EXTRA_POST_ID, postId);
        intent.putExtra(EXTRA_ACTION_NOTIFICATION_ID, notificationId);
        return intent;
    }

    /**
     * Chains through createIntentByActionNotification so the post and notification extras are set,
     * then adds the comment id on top.
     */
    public static Intent createCommentIntentByActionNotification(@NonNull Context context,
                                                                 int postId, int commentId,
                                                                 int notificationId) {
        Intent intent = createIntentByActionNotification(context, postId, notificationId);
        intent.putExtra(EXTRA_COMMENT_ID, commentId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent callingIntent = getIntent();
        // Without a post id there is nothing to load, so the activity closes before any layout is
        // set; the return also skips ButterKnife binding and every listener below.
        if (!callingIntent.hasExtra(EXTRA_POST_ID)) {
            finish();
            return;
        }

        Misc.setNavigationBarLight(this, true);
        Misc.setNavigationBarColor(this, Color.WHITE);

        setContentView(R.layout.activity_post_detail);
        // Fills the @BindView fields; it must run after setContentView, and every field access
        // below depends on it.
        ButterKnife.bind(this);

        mActionSuspenderManager = ActionSuspenderManager.getInstance(this);
        // Registers this screen's action before any note click can check whether it is suspended.
        mActionSuspenderManager.appendAction(mSuspenderAction);

        mToolbar.setNavigationOnClickListener(v -> finish());

        // hasExtra was checked above, so the 0 default is not reached on this path.
        int postId = callingIntent.getIntExtra(EXTRA_POST_ID, 0);
        loadPost(postId);

        if (callingIntent.hasExtra(EXTRA_ACTION_NOTIFICATION_ID)) {

            final int actionNotificationId = callingIntent
                    .getIntExtra(EXTRA_ACTION_NOTIFICATION_ID, 0);

            List<Integer> actionNotificationIds = Collections
                    .singletonList(actionNotificationId);

            // The seen result is not inspected: whenever the callback runs, observers are notified
            // on the UI thread with the same single id that was sent.
            Api.setNotificationsSeen(this, actionNotificationIds, seen -> {
               Misc.onUi(() -> {
                   DataObserverManager.getInstance().notifyObservers(
                           DataObserverManager.ACTION_NOTIFICATION_SEEN,
                           actionNotificationId);
               });
            });
        }
    }

    /**
     * Hides the header, body and compose bar and shows progress. Each outcome below then ends with
     * progress hidden. A positive pair.first means the post was found; a zero or negative one
     * gives ERROR_TYPE_POST_NOT_FOUND. A null pair gives ERROR_TYPE_NETWORK_FAILURE, and no network
     * gives ERROR_TYPE_NETWORK.
     */
    private void loadPost(int postId) {
        mPostProgressView.setVisibility(View.VISIBLE);
        mEmptyStateView.setVisibility(View.GONE);
        mPostHeaderContainer.setVisibility(View.GONE);
        mPostBodyContainer.setVisibility(View.GONE);
        mCommentComposeContainer.setVisibility(View.GONE);

        // The connectivity check comes before any request; when offline the post stays hidden and
        // only the network error view remains, with progress hidden.
        if (Misc.isNetworkInactive(this)) {
            mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NETWORK);
            mEmptyStateView.setVisibility(View.VISIBLE);
            mPostProgressView.setVisibility(View.GONE);
            return;
        }

        Api.findPostById(this, postId, pair -> {
            Misc.onUi(() -> {
                if (pair != null) {
                    if (pair.first > 0) {
                        // mPostItem must be assigned before setupPostUi, which reads it
                        // throughout.
                        mPostItem = pair.second;
                        setupPostUi();
                    } else {
                        mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_POST_NOT_FOUND);
                        mEmptyStateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NETWORK_FAILURE);
                    mEmptyStateView.setVisibility(View.VISIBLE);
                }

                mPostProgressView.setVisibility(View.GONE);
            });
        });
    }

    @UiThread
    private void setupPostUi() {
        // Sets the app bar elevation to zero once post content is about to be shown.
        View appBarLayout = findViewById(R.id.app_bar);
        appBarLayout.setElevation(0);

        User user = mPostItem.getUser();
        // Throws if no user is persisted. The result decides between the R.string.me title and a
        // description of the author, and later gates the note, message, save, report and delete
        // actions.
        User persistedUser = UManager.getPersistedUserOrThrow(this);

        // For the viewer's own post the title is R.string.me and the message button is hidden.
        if (user.equals(persistedUser)) {
            mUserTitle.setText(R.string.me);

            mPostMessage.setVisibility(View.GONE);
        } else {
            // An alias takes priority. Without one, the title is the sex title alone, or "sex
            // title • class title" when isEnabledClassView is true, formatted with the Greek
            // locale.
            if (user.getAlias() != null) {
                mUserTitle.setText(user.getAlias());
            } else {
                if (mPostItem.isEnabledClassView()) {
                    mUserTitle.setText(String.format(Misc.LOCALE_GREEK, "%s • %s",
                            getString(user.getSex().getTitle()),
                            getString(user.getSchoolClass().getTitle())));
                } else {
                    mUserTitle.setText(String.format(Misc.LOCALE_GREEK, "%s",
                            getString(user.getSex().getTitle())));
                }
            }
        }

        // Any sex value other than MALE gets the female drawable.
        mUserImage.setImageResource(user.getSex() == User.Sex.MALE ?
                R.drawable.sex_male_72 : R.drawable.sex_female_72);
        mUserSchool.setText(user.getSchool().getName());
        // Relative time against the current clock with second resolution, so a post made 40
        // seconds ago reads in seconds rather than as zero minutes.
        mPostDate.setText(DateUtils.getRelativeTimeSpanString(
                mPostItem.getCreationDate().getMillis(),
                System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS));
        // Plain note count; setPostNotedVisually may replace it below for other users' posts.
        mPostNoteCount.setText(String.valueOf(mPostItem.getNotes()));

        List<String> hashTags = mPostItem.getHashTags();
        // A null tag list hides the tag view. Otherwise each tag is shown with a leading '#', and
        // tapping one copies the tag's text to the clipboard and shows a toast.
        if (hashTags != null) {
            mHashtagView.setData(hashTags, s -> "#"+ s);
            mHashtagView.addOnTagClickListener(s -> {
                Misc.copyToClipboard(this, String.valueOf(s));
                Toast.makeText(this, "Το hashtag αντογραφηκε στο προχειρο.",
                        Toast.LENGTH_SHORT).show();
            });
        } else {
            mHashtagView.setVisibility(View.GONE);
        }

        // Every post is treated as a PostTextItem here, so a post of any other type would throw
        // ClassCastException; null content hides the text view.
        PostTextItem postTextItem = (PostTextItem) mPostItem;
        if (postTextItem.getContent() != null) {
            mPostContent.setText(postTextItem.getContent());
        } else {
            mPostContent.setVisibility(View.GONE);
        }

        // Only multimedia posts get an image. Tapping it opens PhotoViewActivity with the same
        // URL, and Glide loads it centre-cropped, first showing a thumbnail at a tenth of the
        // size.
        if (mPostItem instanceof PostMultimediaItem) {
            PostMultimediaItem postMultimediaItem = (PostMultimediaItem) mPostItem;
            String imageUrl = postMultimediaItem.getImageUrl();

            if (imageUrl != null) {
                mPostImage.setOnClickListener(v -> startActivity(
                        PhotoViewActivity.createIntent(PostDetailActivity.this,
                                postMultimediaItem.getImageUrl())));

                Glide.with(this)
                        .load(imageUrl)
                        .apply(RequestOptions.centerCropTransform())
                        .thumbnail(0.1f)
                        .into(mPostImage);

            } else {
                // A multimedia post with no image URL stops setup with an AssertionError instead
                // of showing an empty image view.
                throw new AssertionError("imageUrl == null on VIEW_TYPE_POST_MULTIMEDIA");
            }
        } else {
            mPostImage.setVisibility(View.GONE);
        }

        // Only other users' posts get the noted styling; the viewer's own post keeps the plain
        // count set above.
        if (!user.equals(persistedUser)) {
            setPostNotedVisually(mPostItem.hasUserNoted());
        }

        // Checks run in order: a click on the viewer's own post only shows a toast, a suspended
        // action shows the suspension dialog, and only otherwise is the note toggled.
        mPostNote.setOnClickListener(v -> {
            if (persistedUser.equals(user)) {
                Toast.makeText(this, "Δεν μπορείς να κάνεις note τις δικές σου αναρτήσεις!",
                        Toast.LENGTH_SHORT).show();

            } else if (mActionSuspenderManager.isActionSuspended(mSuspenderAction)) {
                ActionSuspenderManager.showSuspensionDialog(this);

            } else {
                togglePostNoted();
            }
        });

        // Hands the post's author to Api.onMessageActionDispatch; the button is already hidden for
        // the viewer's own post.
        mPostMessage.setOnClickListener(v -> Api.onMessageActionDispatch(this, mPostItem.getUser()));

        // The menu is inflated only once the post exists, so onMenuItemClick and
        // onInflateToolbarMenu always have mPostItem; onInflateToolbarMenu then hides or retitles
        // items for this post and viewer.
        mToolbar.inflateMenu(R.menu.menu_feed_post);
        mToolbar.setOnMenuItemClickListener(this);

        onInflateToolbarMenu();

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
        // Pull-to-refresh reloads only the comments, not the post itself.
        mSwipeRefreshLayout.setOnRefreshListener(this::loadComments);

        // The adapter calls back into onBindViewHolder for each comment row.
        mAdapter = new RecyclerModelAdapter<>(this);
        mAdapter.addOnBindViewHolderListener(this);

        mCommentsList.setAdapter(mAdapter);
        mCommentsList.setHasFixedSize(false);
        mCommentsList.setLayoutManager(new LinearLayoutManager(this));

        mPostHeaderContainer.setVisibility(View.VISIBLE);
        mPostBodyContainer.setVisibility(View.VISIBLE);

        // When an ad loads, the refresh layout is padded by the ad height plus the compose bar
        // height; if it fails, by the compose bar alone. This leaves room at the bottom for
        // whatever overlays are showing.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                int adViewHeight = mAdView.getMeasuredHeight();
                mSwipeRefreshLayout.setPadding(0, 0, 0,
                        adViewHeight + mCommentComposeContainer.getHeight());
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                mSwipeRefreshLayout.setPadding(0, 0, 0, mCommentComposeContainer.getHeight());
            }
        });
        mAdView.loadAd(Misc.createDefaultAdRequest());

        // The compose bar is GONE until loadComments gets a non-null list, so its measured height
        // stays 0 until then. The listener waits for a positive height, pads the refresh layout
        // and lifts the ad above the bar by that height, then removes itself so it acts only once.
        mCommentComposeContainer.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        final int height = mCommentComposeContainer.getMeasuredHeight();

                        if (height > 0) {
                            mSwipeRefreshLayout.setPadding(0, 0, 0, height);

                            ViewGroup.MarginLayoutParams layoutParams =
                                    (ViewGroup.MarginLayoutParams) mAdView.getLayoutParams();
                            layoutParams.bottomMargin = height;

                            mCommentComposeContainer.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        }
                    }
                });

        mCommentComposeInput.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                final String input = s.toString().trim();
                // Enables the post button only for non-blank text; input of only spaces trims to
                // length 0 and leaves it disabled.
                mCommentComposePost.setEnabled(input.length() > 0);
            }
        });
        // Text containing a URL is refused with a dialog and never sent. Otherwise a progress
        // dialog covers the request and is dismissed on both outcomes.
        mCommentComposePost.setOnClickListener(v -> {
            final String input = mCommentComposeInput.getText().toString().trim();

            if (Misc.isSequenceContainingUrl(input)) {
                Dialogs.getUrlForbiddenDialog(this).show();
            } else {
                final MaterialDialog progressDialog = Dialogs.getDefaultProgressDialog(this).show();

                Api.appendComment(this, mPostItem, input, comment -> {
                    Misc.onUi(() -> {
                        if (comment == null) {
                            Toast.makeText(this, "Αποτυχία δημοσίευσης σχολίου!",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // On success the new comment goes to the top of the list, the empty
                            // state is hidden, the input is cleared and unfocused, the keyboard is
                            // hidden and the list scrolls to position 0.
                            mAdapter.add(0, comment);
                            mCommentsEmptyStateView.setVisibility(View.INVISIBLE);

                            mCommentComposeInput.setText(null);
                            mCommentComposeInput.clearFocus();
                            Misc.hideKeyboard(this, mCommentComposeInput);

                            mCommentsList.smoothScrollToPosition(0);
                        }

                        progressDialog.dismiss();
                    });
                });
            }
        });

        mNestedScrollView = findViewById(R.id.nested_scroll_view);
        // The cast selects NestedScrollView's own scroll listener type, whose callback supplies
        // scroll offsets, rather than the View method of the same name.
        mNestedScrollView.setOnScrollChangeListener(
                (NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            mScrollY = scrollY;
        });

        mLoadMore.setOnClickListener(v -> {
            // The offset for the next page is the current row count. A page shorter than 25 means
            // no more comments, so the button hides: with 25 rows loaded, the request uses offset
            // 25, and a reply of 10 hides it.
            Api.getPostComments(this, mPostItem, mAdapter.getItemCount(), list -> {
                Misc.onUi(() -> {
                    if (list != null) {
                        mAdapter.addAll(list);
                        mLoadMore.setVisibility(list.size() < 25  ?
                                View.GONE : View.VISIBLE);
                    } else {
                        // On failure the button only changes its text and stays visible, so
                        // another click sends the same request again.
                        mLoadMore.setText(R.string.load_more_failed);
                    }
                });
            });
        });

        loadComments();
    }

    /**
     * Clears the adapter and starts over from the first page. An empty reply gives
     * ERROR_TYPE_NO_COMMENTS; a null reply gives ERROR_TYPE_NETWORK_FAILURE. ERROR_TYPE_NETWORK is
     * set first so the offline branch shows it.
     */
    private void loadComments() {
        // Clearing first means a refresh replaces the rows instead of appending to them.
        mAdapter.clear();

        mCommentsEmptyStateView.setVisibility(View.GONE);
        mCommentsEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NETWORK);
        mCommentsProgressView.setVisibility(View.VISIBLE);
        mLoadMore.setVisibility(View.GONE);

        // When offline the network error set above is shown, the progress view is hidden and the
        // refresh spinner stopped, and no request is made.
        if (Misc.isNetworkInactive(this)) {
            mCommentsEmptyStateView.setVisibility(View.VISIBLE);
            mCommentsProgressView.setVisibility(View.INVISIBLE);
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }

        // The swipe spinner stops before the request; the comments progress view shows loading
        // from here on.
        mSwipeRefreshLayout.setRefreshing(false);

        // -1 when no comment is targeted, including after onBindViewHolder has removed the extra.
        int commentId = getIntent().getIntExtra(EXTRA_COMMENT_ID, -1);
        Api.getPostComments(this, mPostItem, 0, commentId, list -> {
            Misc.onUi(() -> {
                if (list != null) {

                    if (list.isEmpty()) {
                        mCommentsEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NO_COMMENTS);
                        mCommentsEmptyStateView.setVisibility(View.VISIBLE);
                        mLoadMore.setVisibility(View.GONE);
                    } else {
                        mAdapter.addAll(list);
                        // Same 25-item page rule as the load-more handler: a full first page of 25
                        // shows the button, 24 or fewer hides it.
                        mLoadMore.setVisibility(list.size() < 25  ?
                                View.GONE : View.VISIBLE);
                    }

                    // The compose bar appears after any successful load, even an empty one; a
                    // failed load keeps it hidden, which also leaves the layout listener in
                    // setupPostUi waiting.
                    mCommentComposeContainer.setVisibility(View.VISIBLE);

                } else {
                    mCommentsEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NETWORK_FAILURE);
                    mCommentsEmptyStateView.setVisibility(View.VISIBLE);
                    mLoadMore.setVisibility(View.GONE);
                }

                mCommentsProgressView.setVisibility(View.GONE);
            });
        });
    }

    /**
     * Changes the note state: the view and mPostItem are set to the new state at the end of this
     * method, and each request callback restores the old state with a failure toast when the reply
     * is null or false.
     */
    private void togglePostNoted() {
        // Holds the target state: true means a note is being added, false means one is being
        // removed.
        final boolean hasUserNoted = !mPostItem.hasUserNoted();

        if (hasUserNoted) {
            Api.appendPostNote(this, mPostItem, success -> {
                if (success == null || !success) {
                    Misc.onUi(() -> {
                        setPostNotedVisually(false);
                        mPostItem.setHasUserNoted(false);

                        Toast.makeText(PostDetailActivity.this,
                                "Αποτυχία note της δημοσίευσης.",
                                Toast.LENGTH_SHORT).show();
                    });
                }
            });
        } else {
            Api.removePostNote(this, mPostItem, success -> {
                if (success == null || !success) {
                    Misc.onUi(() -> {
                        setPostNotedVisually(true);
                        mPostItem.setHasUserNoted(true);

                        Toast.makeText(PostDetailActivity.this,
                                "Αποτυχία unnote της δημοσίευσης.",
                                Toast.LENGTH_SHORT).show();
                    });
                }
            });
        }

        setPostNotedVisually(hasUserNoted);
        mPostItem.setHasUserNoted(hasUserNoted);

        // Every toggle is passed to invalidateAction for the note action, whatever the server
        // reply turns out to be.
        mActionSuspenderManager.invalidateAction(mSuspenderAction);
    }

    /**
     * Noted shows the icon and count in the primary colour, with the count replaced by "Noted!" in
     * a medium sans-serif face. Not noted restores the text colour, the default face and the
     * number from getNotes.
     */
    private void setPostNotedVisually(boolean hasNoted) {
        mPostNoteIcon.setImageTintList( ColorStateList.valueOf( ContextCompat.getColor(
                this, hasNoted ? R.color.colorPrimary : R.color.textPrimary ) ) );
        mPostNoteCount.setText(hasNoted ? "Noted!" : String.valueOf(mPostItem.getNotes()));
        mPostNoteCount.setTextColor( ContextCompat.getColor(
                this, hasNoted ? R.color.colorPrimary : R.color.textPrimary ) );
        mPostNoteCount.setTypeface(hasNoted ? Typeface.create("sans-serif-medium", Typeface.NORMAL) : Typeface.DEFAULT);
    }

    /**
     * Views are looked up on each bind. Because holders are reused, the else branch sets the stamp
     * and message views back to VISIBLE after a previous bind of the viewer's own comment may have
     * hidden them.
     */
    @Override
    public void onBindViewHolder(RecyclerModelAdapter<Comment> adapter, RecyclerView.ViewHolder holder, int viewType, @NonNull Comment comment, int index) {
        TextView commentUserTitle = holder.itemView.findViewById(R.id.comment_user_title);
        TextView commentUserSchool = holder.itemView.findViewById(R.id.comment_user_school);
        TextView commentUserStamp = holder.itemView.findViewById(R.id.comment_user_stamp);
        ImageView commentUserImage = holder.itemView.findViewById(R.id.comment_user_image);

        TextView commentContent = holder.itemView.findViewById(R.id.comment_content);
        TextView commentDate = holder.itemView.findViewById(R.id.comment_date);
        ImageView commentMenu = holder.itemView.findViewById(R.id.comment_menu);
        TextView commentMessage = holder.itemView.findViewById(R.id.comment_message);

        // Throws if no persisted user exists; it is compared against both the commenter and the
        // post's author below.
        User persistedUser = UManager.getPersistedUserOrThrow(this);
        User commentUser = comment.getUser();

        if (commentUser.equals(persistedUser)) {
            commentUserTitle.setText(R.string.me);
            commentUserStamp.setVisibility(View.GONE);

            commentMessage.setVisibility(View.GONE);
        } else {
            commentUserStamp.setVisibility(View.VISIBLE);
            commentMessage.setVisibility(View.VISIBLE);
            if (commentUser.getAlias() != null) {
                commentUserTitle.setText(commentUser.getAlias());
            } else {
                // Unlike the post header, the class title is always included here when there is no
                // alias.
                commentUserTitle.setText(String.format(Misc.LOCALE_GREEK, "%s • %s",
                        getString(commentUser.getSex().getTitle()),
                        getString(commentUser.getSchoolClass().getTitle())));
            }

            // The stamp shows R.string.author when the commenter also wrote the post, otherwise
            // the commenter's uuid.
            commentUserStamp.setText(
                    commentUser.equals(mPostItem.getUser()) ?
                            getString(R.string.author) : commentUser.getUuid());
        }

        commentUserImage.setImageResource(commentUser.getSex() == User.Sex.MALE ?
                R.drawable.sex_male_72 : R.drawable.sex_female_72);

        commentUserSchool.setText(commentUser.getSchool().getName());
        commentDate.setText(DateUtils.getRelativeTimeSpanString(comment.getCreationDate().getMillis(),
                System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS));
        commentContent.setText(comment.getContent());

        // A fresh popup is built on every tap. Delete is shown when the viewer owns the post or
        // the comment; report is shown only for other users' comments that are not already
        // reported.
        commentMenu.setOnClickListener(v -> {
            PopupMenu popupMenu = new PopupMenu(this, v, Gravity.BOTTOM);

            popupMenu.inflate(R.menu.menu_post_comment);
            popupMenu.setOnMenuItemClickListener(
                    item -> onPopupMenuItemClick(item, comment));

            Menu menu = popupMenu.getMenu();
            MenuItem delete = menu.findItem(R.id.comment_delete);
            MenuItem report = menu.findItem(R.id.comment_report);

            delete.setVisible(mPostItem.getUser().equals(persistedUser) ||
                    comment.getUser().equals(persistedUser));

            report.setVisible(!commentUser.equals(persistedUser) &&
                    !comment.isReported());

            popupMenu.show();
        });

        commentMessage.setOnClickListener(v -> {
            Api.onMessageActionDispatch(this, comment.getUser());
        });

        // Briefly highlight the comment the user was sent to, only once
        if (comment.isTargeted()) {

            final View itemView = holder.itemView;

            // Animates between the two parsed colours with ArgbEvaluator over
            // TARGET_COMMENT_COLOR_ANIMATION_DURATION, and the update listener writes each frame's
            // colour to the row background.
            ValueAnimator targetColorAnimation = 
                    ValueAnimator.ofObject(new ArgbEvaluator(),
                            Color.parseColor("#0d009688"),
                            Color.parseColor("#00000000"));

            targetColorAnimation.setDuration(TARGET_COMMENT_COLOR_ANIMATION_DURATION);
            targetColorAnimation.addUpdateListener(
                    animator -> itemView.setBackgroundColor(
                            (int) animator.getAnimatedValue()));
            targetColorAnimation.start();

            // Dropping the extra makes later loadComments calls send -1, and clearing the flag
            // keeps a rebind of this row from starting the animation again.
            getIntent().removeExtra(EXTRA_COMMENT_ID);

            comment.setTargeted(false);
        }
    }

    /**
     * Returns true for the two handled items and false for any other id.
     */
    private boolean onPopupMenuItemClick(@NonNull MenuItem menuItem,
                                         @NonNull Comment comment) {
        switch (menuItem.getItemId()) {
            case R.id.comment_report:
                Api.getReportDialog(this, comment, success -> {
                    // The reported flag takes the dialog result, false on null, which decides
                    // whether report appears the next time this comment's popup is built.
                    comment.setReported(success != null && success);
                }).show();
                return true;

            case R.id.comment_delete:
                Api.getRemoveCommentDialog(this, mPostItem, comment, success -> {
                    if (success != null && success) {
                        mAdapter.remove(comment);

                        // Deleting the last comment brings back the same empty state,
                        // ERROR_TYPE_NO_COMMENTS, used for an empty first load.
                        if (mAdapter.isEmpty()) {
                            mCommentsEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NO_COMMENTS);
                            mCommentsEmptyStateView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        Toast.makeText(this, "Αποτυχία διαγραφής σχολίου, " +
                                "προσπάθησε ξανά αργότερα.", Toast.LENGTH_SHORT).show();
                    }
                }).show();
                return true;
        }
        return false;
    }

    /**
     * Recomputes item visibility and titles from mPostItem and the persisted user. It is called
     * after each local change to the saved or notification state, so the menu follows those flags.
     * Ownership here is compared by user id, not by equals.
     */
    private void onInflateToolbarMenu() {
        Menu menu = mToolbar.getMenu();
        if (menu == null) return;

        MenuItem itemContentCopy = menu.findItem(R.id.post_content_copy);
        MenuItem shareItem = menu.findItem(R.id.post_share);
        MenuItem saveItem = menu.findItem(R.id.post_save);
        MenuItem deleteItem = menu.findItem(R.id.post_delete);
        MenuItem reportItem = menu.findItem(R.id.post_report);
        MenuItem notificationsItem = menu.findItem(R.id.post_notification_suspend);

        User user = UManager.getPersistedUserOrThrow(this);

        PostTextItem postTextItem = (PostTextItem) mPostItem;

        // Copy needs text content; share is hidden for multimedia posts.
        itemContentCopy.setVisible(postTextItem.getContent() != null);
        shareItem.setVisible(!(mPostItem instanceof PostMultimediaItem));

        // Save and report appear only on other users' posts, delete only on the viewer's own;
        // report also stays hidden once the post is reported.
        saveItem.setVisible(postTextItem.getUser().getId() != user.getId());
        saveItem.setTitle(postTextItem.hasBeenUserSaved() ? R.string.menu_save_remove : R.string.menu_save);

        deleteItem.setVisible(postTextItem.getUser().getId() == user.getId());
        reportItem.setVisible(postTextItem.getUser().getId() != user.getId() &&
                !mPostItem.isReported());

        // The title offers the opposite of the current notification state.
        notificationsItem.setTitle(postTextItem.isNotificationsEnabled() ? R.string.menu_post_notifications_off :
                R.string.menu_post_notifications_on);
    }

    /**
     * Handles toolbar item clicks for the loaded post and returns false for ids not listed.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        PostTextItem postTextItem = (PostTextItem) mPostItem;

        switch (menuItem.getItemId()) {
            case R.id.post_share:
                Misc.shareTextIntent(PostDetailActivity.this, postTextItem.getContent());

                return true;
            case R.id.post_forward:
                startActivity(ForwardActivity.createIntent(this, mPostItem.getId()));
                return true;
            case R.id.post_save:
                // Save and unsave flip mPostItem and refresh the menu before the reply, in the
                // lines after this branch. On success observers get ACTION_POST_SAVED_INVALIDATED
                // with POST_SAVED or POST_UNSAVED and this class; on failure the flag is set back
                // and the menu redrawn.
                final boolean savedAction = !mPostItem.hasBeenUserSaved();

                if (savedAction) {
                    Api.appendSavedPost(this, mPostItem, success -> {
                        Misc.onUi(() -> {
                            if (success != null && success) {
                                Toast.makeText(PostDetailActivity.this,
                                        "Η δημοσίευση αποθηκεύτηκε με επιτυχία.",
                                        Toast.LENGTH_SHORT).show();

                                DataObserverManager.getInstance().notifyObservers(
                                        DataObserverManager.ACTION_POST_SAVED_INVALIDATED,
                                        mPostItem,
                                        DataObserverManager.POST_SAVED,
                                        PostDetailActivity.class);
                            } else {
                                mPostItem.setHasBeenUserSaved(false);
                                onInflateToolbarMenu();

                                Toast.makeText(PostDetailActivity.this,
                                        "Αποτυχία αποθήκευσης της δημοσίευσης.",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    });
                } else {
                    Api.removeSavedPost(this, mPostItem, success -> {
                        Misc.onUi(() -> {
                            if (success != null && success) {
                                Toast.makeText(PostDetailActivity.this,
                                        "Η δημοσίευση αφαιρέθηκε από τα αποθηκευμένα.",
                                        Toast.LENGTH_SHORT).show();

                                DataObserverManager.getInstance().notifyObservers(
                                        DataObserverManager.ACTION_POST_SAVED_INVALIDATED,
                                        mPostItem,
                                        DataObserverManager.POST_UNSAVED,
                                        PostDetailActivity.class);
                            } else {
                                mPostItem.setHasBeenUserSaved(true);
                                onInflateToolbarMenu();

                                Toast.makeText(PostDetailActivity.this,
                                        "Αποτυχία αφαίρεσης της δημοσίευσης από τα αγαπημένα.",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    });
                }

                mPostItem.setHasBeenUserSaved(savedAction);
                onInflateToolbarMenu();
                return true;
            case R.id.post_content_copy:
                Misc.copyToClipboard(this, postTextItem.getContent());
                Toast.makeText(PostDetailActivity.this,
                        "Το περιεχόμενο της δημοσίευσης αντιγράφηκε στο πρόχειρο.",
                        Toast.LENGTH_SHORT).show();
                return true;
            case R.id.post_notification_suspend:
                // Only a null or false reply triggers the callback's branch, which flips the local
                // notification flag, refreshes the menu and shows a toast; the menu is also
                // refreshed right after the request is sent.
                Api.togglePostNotifications(this, mPostItem, isOn -> {
                    Misc.onUi(() -> {
                        if (isOn == null || !isOn) {
                            mPostItem.setIsNotificationsEnabled(!mPostItem.isNotificationsEnabled());
                            onInflateToolbarMenu();
                            Toast.makeText(PostDetailActivity.this,
                                    "Το αίτημα απέτυχε, ξανα δοκίμασε αργότερα.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });

                });
                onInflateToolbarMenu();
                return true;
            case R.id.post_delete:
                // On success observers get ACTION_POST_INVALIDATED with POST_REMOVED before the
                // activity finishes; on failure the screen stays with a toast.
                Api.getRemovePostDialog(this, mPostItem, success -> {
                    if (success != null && success) {
                        Toast.makeText(PostDetailActivity.this,
                                "Η δημοσίευση διαγράφηκε με επιτυχία!",
                                Toast.LENGTH_SHORT).show();

                        DataObserverManager.getInstance().notifyObservers(
                                DataObserverManager.ACTION_POST_INVALIDATED,
                                mPostItem,
                                DataObserverManager.POST_REMOVED,
                                PostDetailActivity.class);

                        finish();
                    } else {
                        Toast.makeText(this, "Αποτυχία διαγραφής της ανάρτησης, " +
                                "προσπάθησε ξανά αργότερα.", Toast.LENGTH_SHORT).show();
                    }
                }).show();

                return true;
            case R.id.post_report:
                Api.getReportDialog(this, mPostItem, success -> {
                    // A successful report marks the post and hides the report item; a null or
                    // false result sets the flag to false and leaves the item visible.
                    mPostItem.setReported(success != null && success);
                    mToolbar.getMenu().findItem(R.id.post_report)
                            .setVisible(!(success != null && success));

                }).show();

                return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // The first back press while scrolled only returns to the top. The scroll listener then
        // records 0, so the next press leaves the screen.
        if (mScrollY > 0) {
            mNestedScrollView.scrollTo(0, 0);
        } else {
            super.onBackPressed();
        }
    }
}
