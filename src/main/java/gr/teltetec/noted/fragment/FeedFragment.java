/*
 * Shows a scrolling feed of a school's posts, loaded a page at a time, with a row of filter chips
 * at the top and a set of actions on each post. A first load or a refresh goes through
 * loadPostsExclusively, and further pages come through onPageLoad. Both call getSchoolPosts, which
 * fetches and parses the JSON and hands a list back. The result is then posted to the main thread
 * and fed to both the adapter and the Glide preload provider. The chosen filter index is saved in
 * SharedPreferences and drives both the request's order parameter and the filter row. Note, save
 * and notification toggles change the model and view at once and roll back if the request fails.
 * Changes are exchanged with other screens through DataObserverManager broadcasts.
 */
package gr.teltetec.noted.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.greenfrvr.hashtagview.HashtagView;

import gr.teltetec.noted.R;
import gr.teltetec.noted.activity.AppDelegate;
import gr.teltetec.noted.activity.ForwardActivity;
import gr.teltetec.noted.activity.MainActivity;
import gr.teltetec.noted.activity.PhotoViewActivity;
import gr.teltetec.noted.activity.PostDetailActivity;
import gr.teltetec.noted.adapter.EndlessScrollListener;
import gr.teltetec.noted.adapter.PostItemPreloadProvider;
import gr.teltetec.noted.adapter.RecyclerModelAdapter;
import gr.teltetec.noted.core.ActionSuspenderManager;
import gr.teltetec.noted.core.Api;
import gr.teltetec.noted.core.DataObserver;
import gr.teltetec.noted.core.DataObserverManager;
import gr.teltetec.noted.core.Misc;
import gr.teltetec.noted.core.SchoolRegistry;
import gr.teltetec.noted.core.UManager;
import gr.teltetec.noted.core.database.SuspenderAction;
import gr.teltetec.noted.core.helper.ItemSpacingDecoration;
import gr.teltetec.noted.entity.AnalyticLogEvent;
import gr.teltetec.noted.entity.FilterType;
import gr.teltetec.noted.entity.PostItem;
import gr.teltetec.noted.entity.PostItemFilter;
import gr.teltetec.noted.entity.PostMultimediaItem;
import gr.teltetec.noted.entity.PostTextItem;
import gr.teltetec.noted.entity.School;
import gr.teltetec.noted.entity.User;
import gr.teltetec.noted.view.EmptyStateView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import java8.util.function.Consumer;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedFragment extends RefreshableListFragment implements RecyclerModelAdapter.OnBindViewHolderListener<PostItem>, DataObserver, EndlessScrollListener.OnPageLoadListener {
    private static final String TAG = "FeedFragment";
    /**
     * SharedPreferences key for the chosen filter position, read when the view is created and
     * written whenever another chip is tapped.
     */
    public static final String KEY_LAST_FILTER_INDEX = "feed_last_filter_index";

    private RequestManager mGlideRequestManager;
    private RecyclerModelAdapter<PostItem> mAdapter;
    private User mCurrentUser;
    private PostItemPreloadProvider mItemPreloadProvider;
    /**
     * Limits when the shared chip spacing decoration is added; a school change clears it so the
     * decoration is added again on the next bind.
     */
    private boolean mHasFilterListShownAtLeastOnce;

    /**
     * The one action kind this fragment registers with ActionSuspenderManager; it is checked
     * before a note and reported after each one.
     */
    private SuspenderAction mSuspenderAction = SuspenderAction.ACTION_NOTE;
    private ActionSuspenderManager mActionSuspenderManager;

    /**
     * Bound to the main looper so that results delivered by API callbacks can touch views and the
     * adapter safely.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Position of the selected FilterType, sent as the "order" query parameter and used to mark
     * the selected chip; 0 until a saved value is restored.
     */
    private int mSelectedFilterIndex = 0;
    /**
     * Running sum of vertical scroll deltas since the last reload, so a value above zero means the
     * list is not at its top.
     */
    private int mTotalScrolled = 0;

    /**
     * Any fragment-wide invalidation broadcast simply reloads the feed from scratch through
     * onRefresh.
     */
    private final DataObserver mFragmentInvalidationObserver = (action, args) -> onRefresh();

    /**
     * Shared by every hashtag view so a recycled row can remove and re-add the same instance; a
     * tap opens a search for the tag text.
     */
    private final HashtagView.TagsClickListener mOnTagClickListener = (tag) -> {
        ((MainActivity) mContext).showSearchFragment(SearchFragment.newInstance(tag.toString()));
    };

    /**
     * Spacing for the horizontal chip list: each chip gets 10dp before it and 15dp above and
     * below, with no gap after.
     */
    private final RecyclerView.ItemDecoration mFilterItemDecoration = new ItemSpacingDecoration((itemPosition, viewType, view) -> {
        int defaultSpacing = Misc.convertToPx(mContext, 15);
        int additionalEndSpacing = Misc.convertToPx(mContext, 10);

        // Only the last chip (position values().length - 1) also gets 15dp after it, so the row
        // ends with a margin; e.g. with 4 filter types, only position 3 takes this branch.
        if (itemPosition == FilterType.values().length - 1) {
            return new Rect(additionalEndSpacing, defaultSpacing, defaultSpacing, defaultSpacing);
        }
        return new Rect(additionalEndSpacing, defaultSpacing, 0, defaultSpacing);
    });

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Registers this fragment's action kind when it attaches, so the manager can later report
        // whether noting is suspended.
        mActionSuspenderManager = ActionSuspenderManager.getInstance(context);
        mActionSuspenderManager.appendAction(mSuspenderAction);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A persisted user is required here; every request and ownership check below reads
        // mCurrentUser.
        mCurrentUser = UManager.getPersistedUserOrThrow(mContext);
    }

    @Override
    protected void onCreateViewAfterViewStubInflated(View inflatedView, Bundle savedInstanceState) {
        super.onCreateViewAfterViewStubInflated(inflatedView, savedInstanceState);

        mAdapter = new RecyclerModelAdapter<>(mContext);
        mAdapter.addOnBindViewHolderListener(this);

        ViewPreloadSizeProvider<PostItem> preloadSizeProvider = new ViewPreloadSizeProvider<>();
        mItemPreloadProvider = new PostItemPreloadProvider(mContext);
        // The last argument is Glide's maximum number of items to preload ahead of the visible
        // rows; the provider only knows the posts added to it through addAll.
        RecyclerViewPreloader<PostItem> preloader = new RecyclerViewPreloader<>(this, mItemPreloadProvider, preloadSizeProvider, 13);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);

        // The preloader sees scroll events like any other scroll listener, and it is the one that
        // starts image loads ahead of the visible rows.
        mItemList.addOnScrollListener(preloader);

        mItemList.setLayoutManager(layoutManager);
        mItemList.setAdapter(mAdapter);
        // Tells RecyclerView that content changes do not alter the list's own size, which skips a
        // relayout of the list itself.
        mItemList.setHasFixedSize(true);
        mItemList.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL));

        // Calls onPageLoad as the user nears the end of the loaded rows, which appends the next
        // page.
        mItemList.addOnScrollListener(new EndlessScrollListener(layoutManager, this));

        mItemList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scrolling up gives negative deltas, so the sum falls back toward zero; a reload
                // resets it to 0.
                mTotalScrolled += dy;
            }
        });

        final DataObserverManager dataObserverManager = DataObserverManager.getInstance();
        // Each registration made here is undone in onDestroyView; the three post and school
        // actions go to onDataInvalidated and the fourth to mFragmentInvalidationObserver.
        dataObserverManager.registerObserver(DataObserverManager.ACTION_POST_INVALIDATED, this);
        dataObserverManager.registerObserver(DataObserverManager.ACTION_POST_SAVED_INVALIDATED, this);
        dataObserverManager.registerObserver(DataObserverManager.ACTION_SCHOOL_CHANGED, this);
        dataObserverManager.registerObserver(DataObserverManager.ACTION_FRAGMENT_INVALIDATION, mFragmentInvalidationObserver);

        // Load last selected filter
        final SharedPreferences sharedPreferences = mContext.getSharedPreferences("app.example.noted.native.preferences", Context.MODE_PRIVATE);
        // Restored before the first load so that the first request already uses the saved
        // ordering.
        mSelectedFilterIndex = sharedPreferences.getInt(KEY_LAST_FILTER_INDEX, 0);

        // The first load happens here, once the adapter exists, since loadPostsExclusively does
        // nothing before that.
        loadPostsExclusively(SchoolRegistry.getCurrentSchool());
    }

    @Override
    public void onDestroyView() {
        // Undoes each registration made when the view was created, so broadcasts sent after this
        // no longer reach views or an adapter tied to a destroyed layout.
        DataObserverManager.getInstance()
                .unregisterObserver(DataObserverManager.ACTION_POST_INVALIDATED, this)
                .unregisterObserver(DataObserverManager.ACTION_POST_SAVED_INVALIDATED, this)
                .unregisterObserver(DataObserverManager.ACTION_SCHOOL_CHANGED, this)
                .unregisterObserver(DataObserverManager.ACTION_FRAGMENT_INVALIDATION, mFragmentInvalidationObserver);

        super.onDestroyView();
    }

    /**
     * Returns true when it started a smooth scroll to the top, and false when the list was already
     * there, so the caller can tell whether anything happened.
     */
    public boolean resetListState() {
        if (mTotalScrolled > 0) {
            mItemList.smoothScrollToPosition(0);
            // Reset at once instead of waiting for the scroll deltas to add up, so a second call
            // right away returns false.
            mTotalScrolled = 0;
            return true;
        }

        return false;
    }

    /**
     * Clears and reloads the feed from offset 0 for the given school, using the current filter.
     * The adapter ends up either empty or holding the filter row at position 0 followed by the
     * posts.
     */
    private void loadPostsExclusively(School school) {
        if (mAdapter == null) { // May be called before onCreateViewAfterViewStubInflated()
            return;
        }

        // A fresh list starts at its top, so the scroll total is zeroed along with the data.
        mTotalScrolled = 0;

        mAdapter.clear();
        // The preload provider keeps its own copy of the posts, so it must be cleared together
        // with the adapter or it would preload images from the old list.
        mItemPreloadProvider.clear();

        mProgressView.setVisibility(View.VISIBLE);
        mEmptyStateView.setVisibility(View.INVISIBLE);

        // With no network, the request is skipped entirely and the refresh spinner is stopped,
        // since no callback will arrive to stop it.
        if (Misc.isNetworkInactive(mContext)) {
            mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NETWORK); // No network
            mEmptyStateView.setVisibility(View.VISIBLE);

            mProgressView.setVisibility(View.INVISIBLE);

            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }

        // The callback is posted to the main looper because it may be delivered on another thread;
        // the filter index is read now, when the request starts.
        getSchoolPosts(school, 0, mSelectedFilterIndex, (posts) -> mHandler.post(() -> {
            // A null list means the request or parsing failed, while an empty list means the
            // server returned no posts; each gets its own empty-state type.
            if (posts != null) {
                if (posts.isEmpty()) {
                    mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NO_POSTS); // Empty
                    mEmptyStateView.setVisibility(View.VISIBLE);
                } else {
                    // The filter row is only added when there are posts, so an empty result shows
                    // the empty-state view with no chips above it.
                    mAdapter.add(new PostItemFilter(mSelectedFilterIndex));
                    mAdapter.addAll(posts);
                    mItemPreloadProvider.addAll(posts);
                }
            } else {
                mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NETWORK_FAILURE); // Request failed
                mEmptyStateView.setVisibility(View.VISIBLE);
            }

            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }

            mProgressView.setVisibility(View.GONE);
        }));
    }

    /**
     * Fetches one page of posts and hands the consumer the parsed list, or null on any failure.
     * With no school, -1 goes into the endpoint path, and each post's school is then read from its
     * own JSON. For example, school id 7, offset 20 and filter 2 give the school path with
     * start=20 and order=2.
     */
    private void getSchoolPosts(@NonNull School school, int offset, int filterIndex, @NonNull final Consumer<List<PostItem>> consumer) {
        final boolean isNoSchool = school.equals(School.NO_SCHOOL);

        // requireNonNull turns a URL that cannot be parsed into a NullPointerException at once,
        // instead of a later failure on a null value.
        HttpUrl url = Objects.requireNonNull(HttpUrl.parse(Api.formatEndpoint("https://noted-api.example/noted/v1/post/%d", isNoSchool ? -1 : school.getId())));

        url = url.newBuilder()
                .addQueryParameter("user_id", String.valueOf(mCurrentUser.getId()))
                .addQueryParameter("start", String.valueOf(offset))
                .addQueryParameter("order", String.valueOf(filterIndex))
                .build();

        Api.get(url, (body) -> {
            try {
                // ResponseBody.string() reads the whole body into memory; the body must be a JSON
                // array of post objects, or the catch below reports failure.
                final JSONArray jsonArray = new JSONArray(body.string());
                final List<PostItem> items = new ArrayList<>(jsonArray.length());

                for (int i = 0; i < jsonArray.length(); i++) {
                    final JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // For a concrete school, every post is tagged with the school that was
                    // requested instead of one parsed from the JSON.
                    items.add(PostItem.parse(jsonObject, isNoSchool ? School.parsePostSchool(jsonObject) : school));
                }

                consumer.accept(items);
            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
                consumer.accept(null);
            }
        });
    }

    @Override
    public void onPageLoad(int page, int offset) {
        // The offset counts the filter row, which is no post.
        getSchoolPosts(SchoolRegistry.getCurrentSchool(), offset - 1, mSelectedFilterIndex, (moreItems) -> mHandler.post(() -> {
            // On failure only a toast is shown, and the rows already loaded stay as they are.
            if (moreItems != null) {
                mAdapter.addAll(moreItems);
                mItemPreloadProvider.addAll(moreItems);
            } else {
                Toast.makeText(mContext, "Αποτυχία φόρτωσης αναρτήσεων!", Toast.LENGTH_SHORT).show();
            }
        }));
    }

    @Override
    public void onBindViewHolder(RecyclerModelAdapter<PostItem> adapter, RecyclerView.ViewHolder viewHolder, int viewType, @NonNull PostItem postItem, int position) {
        if (viewType == PostItem.VIEW_TYPE_POST_FILTER) { // Filter list
            final PostItemFilter item = (PostItemFilter) postItem;
            // A new chip adapter is built on each bind, so chip selection lives in the FilterType
            // values and mSelectedFilterIndex, not in any adapter that persists.
            final RecyclerModelAdapter<FilterType> filterAdapter = new RecyclerModelAdapter<>(mContext);

            filterAdapter.addOnBindViewHolderListener((RecyclerModelAdapter<FilterType> typeAdapter, RecyclerView.ViewHolder th, int itemViewType, @NonNull FilterType t, int p) -> {
                TextView title = th.itemView.findViewById(R.id.item_title);
                title.setText(mContext.getString(t.getTitle()));

                ImageView icon = th.itemView.findViewById(R.id.item_icon);
                icon.setImageResource(t.getIcon());

                // The selected chip gets the highlighted background and white text and icon; the
                // others use the normal background and the primary text color.
                if (t.isSelected()) {
                    th.itemView.setBackgroundResource(R.drawable.filter_type_selected_bg);

                    title.setTextColor(Color.WHITE);

                    icon.setImageTintList(ColorStateList.valueOf(Color.WHITE));
                } else {
                    th.itemView.setBackgroundResource(R.drawable.filter_type_bg);

                    title.setTextColor(ContextCompat.getColor(mContext, R.color.textPrimary));

                    icon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.textPrimary)));
                }
            });
            // Tapping the chip that is already selected does nothing; any other chip moves the
            // highlight, saves the new position and reloads the feed with that order.
            filterAdapter.setOnItemClickListener((RecyclerModelAdapter<FilterType> typeAdapter, RecyclerView.ViewHolder th, int itemViewType, @NonNull FilterType t, int p) -> {
                if (p == mSelectedFilterIndex) {
                    return;
                }

                // The old chip is cleared before the new one is set, so that only one chip is
                // shown as selected; set() also rebinds both positions.
                filterAdapter.set(mSelectedFilterIndex, filterAdapter.getItem(mSelectedFilterIndex).setSelected(false));
                filterAdapter.set(p, t.setSelected(true));

                mSelectedFilterIndex = p;

                final SharedPreferences sharedPreferences = mContext.getSharedPreferences("app.example.noted.native.preferences", Context.MODE_PRIVATE);
                // apply() writes the preference in the background, so the tap is not held up by
                // disk I/O.
                sharedPreferences.edit().putInt(KEY_LAST_FILTER_INDEX, p).apply();

                // The reload rebuilds the filter row from a new PostItemFilter that carries the
                // new index, so the row comes back with this chip selected.
                onRefresh();
            });

            // Load filter types
            filterAdapter.addAll(StreamSupport.stream(FilterType.all())
                    .map((t) -> t.setSelected(item.getSelectedIndex() == t.ordinal()))
                    .collect(Collectors.toList()));

            // Bind adapter to view
            final RecyclerView filterList = viewHolder.itemView.findViewById(R.id.item_list);
            // The chip list scrolls horizontally inside the vertical feed.
            filterList.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
            filterList.setAdapter(filterAdapter);

            // The decoration is removed before it is added so that the same instance is never
            // applied twice to one list, which would double the spacing.
            if (!mHasFilterListShownAtLeastOnce) {
                filterList.removeItemDecoration(mFilterItemDecoration);
                filterList.addItemDecoration(mFilterItemDecoration);

                mHasFilterListShownAtLeastOnce = true;
            }

            // Scroll to selected item
            filterList.postDelayed(() -> filterList.scrollToPosition(mSelectedFilterIndex), 100);
        } else {
            TextView postUserTitle = viewHolder.itemView.findViewById(R.id.post_user_title);
            TextView postUserSchool = viewHolder.itemView.findViewById(R.id.post_user_school);
            ImageView postUserImage = viewHolder.itemView.findViewById(R.id.post_user_image);

            TextView postContent = viewHolder.itemView.findViewById(R.id.post_content);
            TextView postContentShowMore = viewHolder.itemView.findViewById(R.id.post_content_show_more);

            TextView postDate = viewHolder.itemView.findViewById(R.id.post_date);
            ViewGroup postNotesContainer = viewHolder.itemView.findViewById(R.id.post_notes_container);
            ImageView postNotesIcon = viewHolder.itemView.findViewById(R.id.post_notes_icon);
            ViewGroup postCommentsContainer = viewHolder.itemView.findViewById(R.id.post_comments_container);
            TextView postNotesCount = viewHolder.itemView.findViewById(R.id.post_notes_count);
            TextView postCommentsCount = viewHolder.itemView.findViewById(R.id.post_comments_count);
            ImageView postMenu = viewHolder.itemView.findViewById(R.id.post_menu);
            ViewGroup postMessage = viewHolder.itemView.findViewById(R.id.post_message);
            HashtagView postHashTags = viewHolder.itemView.findViewById(R.id.post_hash_tags);

            // Bind widgets actions

            postMenu.setOnClickListener((view -> showPostPopup(view, postItem)));

            // Users cannot note their own posts; such a tap logs an analytics event and shows a
            // toast instead. Otherwise, a suspended action shows the suspension dialog, and
            // anything else toggles the note.
            postNotesContainer.setOnClickListener((view -> {
                if (mCurrentUser.equals(postItem.getUser())) {
                    AppDelegate.logAnalyticsEvent(mContext, AnalyticLogEvent.newBuilder()
                            .setName("self_note_post")
                            .addArgument("gender", mCurrentUser.getSex())
                            .addArgument("school_id", mCurrentUser.getSchool().getId())
                            .build());

                    Toast.makeText(mContext, "Δεν μπορείς να κάνεις note τις δικές σου αναρτήσεις!", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (mActionSuspenderManager.isActionSuspended(mSuspenderAction)) {
                    ActionSuspenderManager.showSuspensionDialog(mContext);
                } else {
                    setPostNoted(postItem, postNotesIcon, postNotesCount);
                }
            }));

            postCommentsContainer.setOnClickListener((view -> {
                ((MainActivity) mContext).showCommentsFragment(postItem);
            }));

            postMessage.setOnClickListener((view -> {
                Api.onMessageActionDispatch(mContext, postItem.getUser());
            }));

            // Tapping "show more" opens the detail screen by post id instead of expanding the text
            // in place.
            postContentShowMore.setOnClickListener((view) -> startActivity(PostDetailActivity.createIntent(mContext, postItem.getId())));

            // Bind common data
            final User user = postItem.getUser();
            // Own posts are titled "me" and hide the message button. For others, the title is the
            // alias if set, else sex and class when class view is enabled, else sex alone.
            if (user.equals(mCurrentUser)) {
                postUserTitle.setText(R.string.me);

                postMessage.setVisibility(View.GONE);
            } else {
                if (user.getAlias() != null) {
                    postUserTitle.setText(user.getAlias());
                } else if (postItem.isEnabledClassView()) {
                    postUserTitle.setText(String.format(Misc.LOCALE_GREEK, "%s • %s", getString(user.getSex().getTitle()), getString(user.getSchoolClass().getTitle())));
                } else {
                    postUserTitle.setText(String.format(Misc.LOCALE_GREEK, "%s", getString(user.getSex().getTitle())));
                }

                postMessage.setVisibility(View.VISIBLE);
            }

            postUserImage.setImageResource(user.getImageDelegate());
            // The subtitle is the user's age, a separator and the school name, formatted with the
            // Greek locale from Misc.
            postUserSchool.setText(String.format(Misc.LOCALE_GREEK, "%d χρ. • %s", user.getAge(), user.getSchool().getName()));

            // Relative time such as "5 minutes ago", rounded to seconds at the finest.
            postDate.setText(DateUtils.getRelativeTimeSpanString(postItem.getCreationDate().getMillis(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS));

            postNotesCount.setText(String.valueOf(postItem.getNotes()));
            postCommentsCount.setText(String.valueOf(postItem.getComments()));

            // Parse tags
            final List<String> selectedTags = postItem.getHashTags();
            // A null tag list hides the tag view entirely; the tags are shown with a "#" in front,
            // but the listener receives the tag itself.
            if (selectedTags != null) {
                postHashTags.setVisibility(View.VISIBLE);

                postHashTags.setData(selectedTags, (t) -> "#" + t);
                // Rows are recycled, so the one listener replaces itself instead of piling up.
                postHashTags.removeOnTagClickListener(mOnTagClickListener);
                postHashTags.addOnTagClickListener(mOnTagClickListener);
            } else {
                postHashTags.setVisibility(View.GONE);
            }

            // Specialize holder based on type
            final PostTextItem postTextItem = (PostTextItem) postItem;
            if (postTextItem.getContent() != null) {
                postContent.setText(postTextItem.getContent());
                postContent.setVisibility(View.VISIBLE);

                // The "show more" link depends on the laid-out line count, so the check waits for
                // layout. Text that reaches the max line count (e.g. 5 of 5) shows the link. The
                // listener removes itself after one run so that later relayouts do not repeat the
                // check.
                postContent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if (postContent.getLineCount() >= postContent.getMaxLines()) {
                            postContentShowMore.setVisibility(View.VISIBLE);
                        } else {
                            postContentShowMore.setVisibility(View.GONE);
                        }

                        postContent.removeOnLayoutChangeListener(this);
                    }
                });
            } else {
                postContent.setVisibility(View.GONE);
            }

            // Each view type has its required field checked, and a violation throws AssertionError
            // instead of showing a row with its content missing.
            if (viewType == PostItem.VIEW_TYPE_POST_TEXT) { // Text post
                if (postTextItem.getContent() == null) {
                    throw new AssertionError("content == null on VIEW_TYPE_POST_TEXT");
                }
            } else if (viewType == PostItem.VIEW_TYPE_POST_MULTIMEDIA) { // Multimedia post
                final PostMultimediaItem postMultimediaItem = (PostMultimediaItem) postItem;

                if (postMultimediaItem.getImageUrl() == null) {
                    throw new AssertionError("imageUrl == null on VIEW_TYPE_POST_MULTIMEDIA");
                }

                final ImageView postImage = viewHolder.itemView.findViewById(R.id.post_image);
                postImage.setOnClickListener((view -> startActivity(PhotoViewActivity.createIntent(mContext, postMultimediaItem.getImageUrl()))));

                // Created on the first image bind; Glide.with(fragment) ties its requests to this
                // fragment's lifecycle.
                if (mGlideRequestManager == null) {
                    mGlideRequestManager = Glide.with(this);
                }

                // Bind image
                mGlideRequestManager.load(postMultimediaItem.getImageUrl())
                        .apply(RequestOptions.centerCropTransform())
                        .thumbnail(0.1f)
                        .into(postImage);
            }

            // Set visuals for this post
            if (!user.equals(mCurrentUser)) {
                // Own posts are always drawn as not noted, since they can never be noted by their
                // author.
                setPostNotedVisually(postItem, postNotesIcon, postNotesCount, postItem.hasUserNoted());
            } else {
                setPostNotedVisually(postItem, postNotesIcon, postNotesCount, false); // Disable view if needed
            }
        }
    }

    /**
     * Draws the note state only: the icon and label take the primary color when noted, and the
     * label reads "Noted!" in medium weight instead of the note count.
     */
    private void setPostNotedVisually(@NonNull PostItem item, @NonNull ImageView imageView, @NonNull TextView textView, boolean isNoted) {
        imageView.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(mContext, isNoted ? R.color.colorPrimary : R.color.textPrimary)));

        textView.setText(isNoted ? "Noted!" : String.valueOf(item.getNotes()));
        textView.setTextColor(ContextCompat.getColor(mContext, isNoted ? R.color.colorPrimary : R.color.textPrimary));
        textView.setTypeface(isNoted ? Typeface.create("sans-serif-medium", Typeface.NORMAL) : Typeface.DEFAULT);
    }

    /**
     * Toggles the current user's note on a post optimistically. The request is sent first. The
     * model and view then flip at once to the new state, and a failed result (null or false) posts
     * a rollback to the old state with a toast. The tap runs on the main thread and the rollback
     * is posted there too, so any rollback always runs after the optimistic update below.
     */
    private void setPostNoted(@NonNull PostItem item, @NonNull ImageView view, @NonNull TextView countLabel) {
        // hasNoted is the target state, the opposite of the current flag; true means a note is
        // being added.
        boolean hasNoted = !item.hasUserNoted();

        if (hasNoted) {
            Api.appendPostNote(mContext, item, (result) -> {
                if (result == null || !result) {
                    mHandler.post(() -> {
                        setPostNotedVisually(item, view, countLabel, false);
                        item.setHasUserNoted(false);
                        Toast.makeText(mContext, "Αποτυχία note της δημοσίευσης.", Toast.LENGTH_SHORT).show();
                    });
                }
            });
        } else {
            Api.removePostNote(mContext, item, (result) -> {
                if (result == null || !result) {
                    mHandler.post(() -> {
                        setPostNotedVisually(item, view, countLabel, true);
                        item.setHasUserNoted(true);
                        Toast.makeText(mContext, "Αποτυχία unnote της δημοσίευσης.", Toast.LENGTH_SHORT).show();
                    });
                }
            });
        }

        // Immediately change visually, rollback if failed
        setPostNotedVisually(item, view, countLabel, hasNoted);
        // The label shows "Noted!" or the stored count, so the number of notes is not changed
        // locally.
        item.setHasUserNoted(hasNoted);

        // Suspend post action
        mActionSuspenderManager.invalidateAction(mSuspenderAction);
    }

    /**
     * Builds the post's overflow menu and shows or hides items by who owns the post and its
     * current flags. Ownership is checked by comparing user ids.
     */
    private void showPostPopup(@NonNull View view, @NonNull PostItem postItem) {
        final PostTextItem item = (PostTextItem) postItem;

        final PopupMenu p = new PopupMenu(mContext, view, Gravity.BOTTOM);
        p.inflate(R.menu.menu_feed_post);
        p.setOnMenuItemClickListener((menuItem) -> onPopupMenuItemClick(menuItem, postItem));

        final Menu menu = p.getMenu();
        final MenuItem postCopyMenuItem = menu.findItem(R.id.post_content_copy);
        final MenuItem postShareMenuItem = menu.findItem(R.id.post_share);
        final MenuItem postSaveMenuItem = menu.findItem(R.id.post_save);
        final MenuItem postDeleteMenuItem = menu.findItem(R.id.post_delete);
        final MenuItem postReportMenuItem = menu.findItem(R.id.post_report);
        final MenuItem postNotificationSuspend = menu.findItem(R.id.post_notification_suspend);

        // Copy is offered only when there is text. Share is hidden for multimedia posts. Save is
        // offered only on other users' posts, and its title follows the current saved flag.
        postCopyMenuItem.setVisible(item.getContent() != null);
        postShareMenuItem.setVisible(!(postItem instanceof PostMultimediaItem));
        postSaveMenuItem.setVisible(postItem.getUser().getId() != mCurrentUser.getId());
        postSaveMenuItem.setTitle(postItem.hasBeenUserSaved() ? R.string.menu_save_remove : R.string.menu_save);
        postDeleteMenuItem.setVisible(postItem.getUser().getId() == mCurrentUser.getId());
        // Report is offered only on other users' posts that are not already reported; delete only
        // on the user's own posts.
        postReportMenuItem.setVisible(postItem.getUser().getId() != mCurrentUser.getId() && !postItem.isReported());
        postNotificationSuspend.setTitle(postItem.isNotificationsEnabled() ? R.string.menu_post_notifications_off : R.string.menu_post_notifications_on);

        p.show();
    }

    /**
     * Carries out a menu choice and returns true when it handled the item, false for unknown ids.
     * Save follows the same optimistic pattern as notes: the flag is set at once and rolled back
     * on failure. Its success is broadcast with FeedFragment.class as sender, so this fragment's
     * own onDataInvalidated skips it.
     */
    private boolean onPopupMenuItemClick(@NonNull MenuItem item, @NonNull PostItem postItem) {
        final PostTextItem textItem = (PostTextItem) postItem;

        switch (item.getItemId()) {
            case R.id.post_content_copy:
                Misc.copyToClipboard(mContext, textItem.getContent());
                Toast.makeText(mContext, "Το περιεχόμενο της δημοσίευσης αντιγράφηκε στο πρόχειρο.", Toast.LENGTH_SHORT).show();
                return true;
            case R.id.post_forward:
                startActivity(ForwardActivity.createIntent(mContext, postItem.getId()));
                return true;
            case R.id.post_share:
                Misc.shareTextIntent(mContext, textItem.getContent());
                return true;
            case R.id.post_save:
                // isSaving is the target state: true adds the post to saved, false removes it.
                final boolean isSaving = !postItem.hasBeenUserSaved();

                if (isSaving) {
                    Api.appendSavedPost(mContext, postItem, (result) -> {
                        mHandler.post(() -> {
                            if (result != null && result) {
                                Toast.makeText(mContext, "Η δημοσίευση αποθηκεύτηκε με επιτυχία.", Toast.LENGTH_SHORT).show();

                                // The arguments follow the order onDataInvalidated reads: the
                                // post, the saved or unsaved code, then the sender class.
                                DataObserverManager.getInstance().notifyObservers(
                                        DataObserverManager.ACTION_POST_SAVED_INVALIDATED,
                                        postItem,
                                        DataObserverManager.POST_SAVED, // Saved
                                        FeedFragment.class);
                            } else {
                                postItem.setHasBeenUserSaved(false); // Rollback
                                Toast.makeText(mContext, "Αποτυχία αποθήκευσης της δημοσίευσης.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    });
                } else {
                    Api.removeSavedPost(mContext, postItem, result -> {
                        mHandler.post(() -> {
                            if (result != null && result) {
                                Toast.makeText(mContext, "Η δημοσίευση αφαιρέθηκε από τα αποθηκευμένα.", Toast.LENGTH_SHORT).show();

                                DataObserverManager.getInstance().notifyObservers(
                                        DataObserverManager.ACTION_POST_SAVED_INVALIDATED,
                                        postItem,
                                        DataObserverManager.POST_UNSAVED, // Unsaved
                                        FeedFragment.class);
                            } else {
                                postItem.setHasBeenUserSaved(true); // Rollback
                                Toast.makeText(mContext, "Αποτυχία αφαίρεσης της δημοσίευσης από τα αγαπημένα.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    });
                }

                // Set at once, before either callback can run, which is why the failure branches
                // restore the opposite value.
                postItem.setHasBeenUserSaved(isSaving);

                return true;
            case R.id.post_report:
                // The reported flag is set from the dialog's result, so a failed or cancelled
                // report leaves it false.
                Api.getReportDialog(mContext, postItem, (result) -> postItem.setReported(result != null && result)).show();

                return true;
            case R.id.post_notification_suspend:
                // Only a failure is handled here: it inverts the notifications flag and shows a
                // toast, and a success changes nothing in this method.
                Api.togglePostNotifications(mContext, postItem, (success) -> Misc.onUi(() -> {
                    if (success == null || !success) {
                        postItem.setIsNotificationsEnabled(!postItem.isNotificationsEnabled()); // Rollback
                        Toast.makeText(mContext, "Το αίτημα απέτυχε, ξανα δοκίμασε αργότερα.", Toast.LENGTH_SHORT).show();
                    }
                }));

                return true;
            case R.id.post_delete:
                // The post is removed only after the dialog reports success. If only the filter
                // row is left, the list is cleared and the empty state is shown, which keeps the
                // rule that the filter row never appears alone.
                Api.getRemovePostDialog(mContext, postItem, (result) -> {
                    if (result != null && result) {
                        mAdapter.remove(postItem);

                        if (mAdapter.getItemCount() == 1) { // FilterType item
                            mAdapter.clear();

                            mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NO_POSTS); // Empty
                            mEmptyStateView.setVisibility(View.VISIBLE);
                        }

                        // Other screens are told of the removal; the sender class lets this
                        // fragment ignore its own broadcast.
                        DataObserverManager.getInstance().notifyObservers(
                                DataObserverManager.ACTION_POST_INVALIDATED,
                                postItem,
                                DataObserverManager.POST_REMOVED, // Removed
                                FeedFragment.class);
                    } else {
                        Toast.makeText(mContext, "Αποτυχία διαγραφής της ανάρτησης, προσπάθησε ξανά αργότερα.", Toast.LENGTH_SHORT).show();
                    }
                }).show();

                return true;
            default:
                return false;
        }
    }

    @Override
    public void onRefresh() {
        loadPostsExclusively(SchoolRegistry.getCurrentSchool());
    }

    // Handle post invalidations
    @Override
    public void onDataInvalidated(@NonNull String action, Object... args) {
        switch (action) {
            case DataObserverManager.ACTION_POST_SAVED_INVALIDATED:
                // Ignore invalidation request if invoked from current instance
                if ((Class) args[2] == getClass()) {
                    break;
                }

                final PostItem postItem = (PostItem) args[0];
                // The saved flag is set on the received object, and the row at its index, if
                // found, is replaced and rebound.
                postItem.setHasBeenUserSaved((int) args[1] == DataObserverManager.POST_SAVED);

                final int index = mAdapter.indexOf(postItem);
                if (index != -1) {
                    mAdapter.set(index, postItem);
                }
                break;
            case DataObserverManager.ACTION_POST_INVALIDATED:
                // Ignore invalidation request if invoked from current instance
                if ((Class) args[2] == getClass()) {
                    break;
                }

                final School currentSchool = SchoolRegistry.getCurrentSchool();
                final PostItem item = (PostItem) args[0];

                // Only posts whose author's school id matches the current school change this feed;
                // others are ignored.
                if (currentSchool.getId() == item.getUser().getSchool().getId()) {
                    final int operationType = (int) args[1];

                    switch (operationType) {
                        case DataObserverManager.POST_APPENDED: // Added
                            // Always add at position 1, FilterType item at 0; an empty feed gets its FilterType item first
                            if (mAdapter.isEmpty()) {
                                // The filter row is added first when the feed was empty. For
                                // example, an empty feed becomes [filter, new post], and the
                                // empty-state view is hidden.
                                mAdapter.add(new PostItemFilter(mSelectedFilterIndex));
                            }
                            mAdapter.add(1, item);

                            mEmptyStateView.setVisibility(View.INVISIBLE);
                            break;
                        case DataObserverManager.POST_REMOVED: // Removed
                            mAdapter.remove(item);

                            // Same as a local delete: if only the filter row is left, the list is
                            // cleared and the empty state shown.
                            if (mAdapter.getItemCount() == 1) { // FilterType item
                                mAdapter.clear();
                                mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NO_POSTS); // Empty
                                mEmptyStateView.setVisibility(View.VISIBLE);
                            }
                            break;
                        default:
                            // Only the append and remove codes are expected for this action; any
                            // other code throws.
                            throw new IllegalArgumentException();
                    }
                }

                break;
            case DataObserverManager.ACTION_SCHOOL_CHANGED:
                // Cleared so that the chip spacing decoration is added again when the filter row
                // is next bound.
                mHasFilterListShownAtLeastOnce = false;

                // Reloads using the school carried in the broadcast, not the one read from
                // SchoolRegistry.
                loadPostsExclusively((School) args[0]);
                break;
            default:
                // Only the three registered actions are expected; any other action throws.
                throw new UnsupportedOperationException();
        }
    }
}
