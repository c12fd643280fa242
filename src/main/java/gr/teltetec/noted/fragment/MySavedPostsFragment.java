/*
 * Shows the signed-in user's saved posts as a paged list inside a profile parent fragment. A full
 * load clears the adapter and asks the saved-posts endpoint for offset 0, and the endless scroll
 * listener asks for more, using the current item count as the offset. Each row gets note, comment,
 * message, menu and hashtag actions. Note toggles update the row at once and are rolled back if
 * the request fails. Save and unsave changes are broadcast through DataObserverManager, this class
 * ignores its own broadcasts, and the parent fragment's saved-post count is kept in step.
 */
package gr.teltetec.noted.fragment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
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
import com.bumptech.glide.request.RequestOptions;
import com.greenfrvr.hashtagview.HashtagView;

import gr.teltetec.noted.R;
import gr.teltetec.noted.activity.ForwardActivity;
import gr.teltetec.noted.activity.MainActivity;
import gr.teltetec.noted.activity.PhotoViewActivity;
import gr.teltetec.noted.activity.PostDetailActivity;
import gr.teltetec.noted.adapter.EndlessScrollListener;
import gr.teltetec.noted.adapter.RecyclerModelAdapter;
import gr.teltetec.noted.core.ActionSuspenderManager;
import gr.teltetec.noted.core.Api;
import gr.teltetec.noted.core.DataObserver;
import gr.teltetec.noted.core.DataObserverManager;
import gr.teltetec.noted.core.Misc;
import gr.teltetec.noted.core.UManager;
import gr.teltetec.noted.core.database.SuspenderAction;
import gr.teltetec.noted.entity.PostItem;
import gr.teltetec.noted.entity.PostMultimediaItem;
import gr.teltetec.noted.entity.PostTextItem;
import gr.teltetec.noted.entity.User;
import gr.teltetec.noted.view.EmptyStateView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import java8.util.function.Consumer;

import okhttp3.HttpUrl;

import org.json.JSONArray;

public class MySavedPostsFragment extends RefreshableListFragment implements RecyclerModelAdapter.OnBindViewHolderListener<PostItem>, DataObserver, EndlessScrollListener.OnPageLoadListener {

    private static final String TAG = "MySavedPostsFragment";
    private RecyclerModelAdapter<PostItem> mAdapter;
    private ProfileFragment mParentFragment;

    /**
     * Action key that this fragment registers on attach, checks before letting the user note a
     * post, and invalidates after each note toggle.
     */
    private SuspenderAction mSuspenderAction = SuspenderAction.ACTION_NOTE;
    private ActionSuspenderManager mActionSuspenderManager;

    /**
     * Bound to the main looper; network callbacks are posted through it so that view and adapter
     * changes run on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * A single shared instance, so binding can remove it and add it again on a recycled holder. It
     * opens search for the clicked tag and assumes the context is a MainActivity.
     */
    private final HashtagView.TagsClickListener mOnTagClickListener = data -> {
        ((MainActivity) mContext).showSearchFragment(SearchFragment.newInstance(data.toString()));
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActionSuspenderManager = ActionSuspenderManager.getInstance(context);
        // Registers the note action with the manager, so later isActionSuspended checks for the
        // same key have something to answer about.
        mActionSuspenderManager.appendAction(mSuspenderAction);
    }

    @Override
    protected void onCreateViewAfterViewStubInflated(View view, Bundle savedInstanceState) {
        super.onCreateViewAfterViewStubInflated(view, savedInstanceState);

        // Throws ClassCastException if the parent is not a ProfileFragment. The reference is used
        // to raise and lower the parent's saved-post count.
        mParentFragment = (ProfileFragment) getParentFragment();

        mAdapter = new RecyclerModelAdapter<>(mContext);
        mAdapter.addOnBindViewHolderListener(this);
        mItemList.setLayoutManager(new LinearLayoutManager(mContext));
        mItemList.setAdapter(mAdapter);
        mItemList.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL));
        // The scroll listener takes the LinearLayoutManager set just above, so the layout manager
        // must be set before this line.
        mItemList.addOnScrollListener(new EndlessScrollListener(((LinearLayoutManager) mItemList.getLayoutManager()), this));

        // Paired with the unregister in onDestroyView, so callbacks only arrive while the views
        // and adapter exist.
        DataObserverManager.getInstance().registerObserver(DataObserverManager.ACTION_POST_SAVED_INVALIDATED, this);

        loadPostsEntirely();
    }

    @Override
    public void onDestroyView() {
        // Unregistered before super tears the view down, so no invalidation reaches a destroyed
        // list.
        DataObserverManager.getInstance().unregisterObserver(DataObserverManager.ACTION_POST_SAVED_INVALIDATED, this);
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        // A refresh can arrive before the view stub is inflated, when the adapter and list do not
        // exist yet.
        if (!isInflated()) {
            return;
        }

        loadPostsEntirely();
    }

    private void loadPostsEntirely() {
        // Cleared first so the offset-0 page replaces the list instead of being appended to stale
        // rows.
        mAdapter.clear();

        mProgressView.setVisibility(View.VISIBLE);
        mEmptyStateView.setVisibility(View.INVISIBLE);

        // When offline, shows the network error, stops both the progress view and the refresh
        // indicator, and sends no request.
        if (Misc.isNetworkInactive(mContext)) {
            mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NETWORK);
            mEmptyStateView.setVisibility(View.VISIBLE);
            mProgressView.setVisibility(View.INVISIBLE);
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }

        // The callback has three outcomes: null means the request or parsing failed, an empty list
        // means the user has no saved posts, and anything else fills the adapter.
        getUserSavedPosts(0, postItems -> mHandler.post(() -> {
            if (postItems != null) {
                if (postItems.isEmpty()) {
                    mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NO_USER_SAVED_POSTS);
                    mEmptyStateView.setVisibility(View.VISIBLE);
                } else {
                    mAdapter.addAll(postItems);
                    if (((MainActivity) mContext).isAdShown()) {
                        // Adds bottom padding equal to the ad's height so the last row is not
                        // covered by the ad.
                        mItemList.setPadding(0, 0, 0, ((MainActivity) mContext).getAdView().getHeight());
                    }
                }
            } else {
                mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NETWORK_FAILURE);
                mEmptyStateView.setVisibility(View.VISIBLE);
            }

            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }

            // Hidden whatever the outcome, after the empty state or the rows have been set up.
            mProgressView.setVisibility(View.GONE);
        }));
    }

    /**
     * Requests one page of the user's saved posts, starting at startCount, and passes the parsed
     * list to the consumer. Any exception while reading or parsing the body is logged and
     * delivered as null. The persisted-user lookup and the non-null URL check run before the
     * request and outside the try, so whatever they throw reaches the caller, not the consumer.
     */
    private void getUserSavedPosts(int startCount, @NonNull Consumer<List<PostItem>> consumer) {
        Api.get(Objects.requireNonNull(HttpUrl.parse(Api.formatEndpoint("https://api.example/noted/v1/user/%d/saved", UManager.getPersistedUserOrThrow(mContext).getId())))
                .newBuilder()
                .addQueryParameter("start", String.valueOf(startCount))
                .build(), body -> {
            try {
                // Reads the whole response body as a single JSON array; one element becomes one
                // PostItem.
                final JSONArray jsonArray = new JSONArray(body.string());
                // Sized to the array length, because exactly one item is added per element.
                final List<PostItem> postItemList = new ArrayList<>(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    postItemList.add(PostItem.parseUserSavedPost(jsonArray.getJSONObject(i)));
                }
                consumer.accept(postItemList);
            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
                consumer.accept(null);
            }
        });
    }

    @Override
    public void onPageLoad(int page, int totalItemsCount) {
        // The offset is the number of items already loaded. For example, with 20 rows shown the
        // request sends start=20. A failed page shows a toast and keeps the rows already listed.
        getUserSavedPosts(totalItemsCount, postItems -> Misc.onUi(() -> {
            if (postItems != null) {
                mAdapter.addAll(postItems);
            } else {
                Toast.makeText(mContext, "Αποτυχία φόρτωσης αναρτήσεων!", Toast.LENGTH_SHORT).show();
            }
        }));
    }

    /**
     * Fills a post row from its model and wires its actions. Listeners are set again on every bind
     * so they capture the current model, because holders are reused for other posts.
     */
    @Override
    public void onBindViewHolder(RecyclerModelAdapter<PostItem> adapter, RecyclerView.ViewHolder holder, int type, @NonNull PostItem model, int position) {
        TextView userTitle = holder.itemView.findViewById(R.id.post_user_title);
        final TextView userSchool = holder.itemView.findViewById(R.id.post_user_school);
        ImageView userImage = holder.itemView.findViewById(R.id.post_user_image);
        TextView postContent = holder.itemView.findViewById(R.id.post_content);
        final TextView postContentShowMore = holder.itemView.findViewById(R.id.post_content_show_more);
        TextView postDate = holder.itemView.findViewById(R.id.post_date);
        ViewGroup postNotesContainer = holder.itemView.findViewById(R.id.post_notes_container);
        final ImageView postNotesIcon = holder.itemView.findViewById(R.id.post_notes_icon);
        ViewGroup postCommentsContainer = holder.itemView.findViewById(R.id.post_comments_container);
        final TextView postNotesCount = holder.itemView.findViewById(R.id.post_notes_count);
        final TextView postCommentsCount = holder.itemView.findViewById(R.id.post_comments_count);
        final ImageView postMenu = holder.itemView.findViewById(R.id.post_menu);
        ViewGroup postMessageContainer = holder.itemView.findViewById(R.id.post_message);
        HashtagView postHashTags = holder.itemView.findViewById(R.id.post_hash_tags);

        postMenu.setOnClickListener(v -> showPostPopup(v, model));

        postNotesContainer.setOnClickListener(v -> {
            // While the note action is suspended, the user sees the suspension dialog and the
            // post's noted state does not change.
            if (mActionSuspenderManager.isActionSuspended(mSuspenderAction)) {
                ActionSuspenderManager.showSuspensionDialog(mContext);
            } else {
                setPostNoted(model, postNotesIcon, postNotesCount);
            }
        });

        postCommentsContainer.setOnClickListener(v -> ((MainActivity) mContext).showCommentsFragment(model));
        postMessageContainer.setOnClickListener(v -> Api.onMessageActionDispatch(mContext, model.getUser()));
        postContentShowMore.setOnClickListener(v -> startActivity(PostDetailActivity.createIntent(mContext, model.getId())));

        final User user = model.getUser();
        // With class view enabled, the title is the alias if there is one, otherwise "sex •
        // class". With class view disabled, it is only the sex title.
        if (model.isEnabledClassView()) {
            if (user.getAlias() != null) {
                userTitle.setText(user.getAlias());
            } else {
                userTitle.setText(String.format(Misc.LOCALE_GREEK, "%s • %s", getString(user.getSex().getTitle()), getString(user.getSchoolClass().getTitle())));
            }
        } else {
            userTitle.setText(String.format(Misc.LOCALE_GREEK, "%s", getString(user.getSex().getTitle())));
        }
        userImage.setImageResource(user.getImageDelegate());
        // Shows the age followed by "χρ." and the school name, formatted with the Greek locale.
        userSchool.setText(String.format(Misc.LOCALE_GREEK, "%d χρ. • %s", user.getAge(), user.getSchool().getName()));

        // A minimum resolution of SECOND_IN_MILLIS lets the relative time go down to seconds.
        postDate.setText(DateUtils.getRelativeTimeSpanString(model.getCreationDate().getMillis(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS));
        // This plain count is replaced by "Noted!" at the end of binding when the user has noted
        // the post.
        postNotesCount.setText(String.valueOf(model.getNotes()));
        postCommentsCount.setText(String.valueOf(model.getComments()));

        // A null list hides the tag view; an empty but non-null list still shows it.
        final List<String> hashTags = model.getHashTags();
        if (hashTags != null) {
            postHashTags.setVisibility(View.VISIBLE);
            postHashTags.setData(hashTags, element -> "#" + element);
            // Holders are reused, so the one listener replaces itself instead of piling up.
            postHashTags.removeOnTagClickListener(mOnTagClickListener);
            postHashTags.addOnTagClickListener(mOnTagClickListener);
        } else {
            postHashTags.setVisibility(View.GONE);
        }

        // Every model bound here must be a PostTextItem, or this cast throws. Models of
        // VIEW_TYPE_POST_MULTIMEDIA must also be PostMultimediaItem.
        final PostTextItem postTextModel = (PostTextItem) model;
        if (postTextModel.getContent() != null) {
            postContent.setVisibility(View.VISIBLE);
            postContent.setText(postTextModel.getContent());
            // The line count is only known after layout, so the check waits for the next layout
            // pass and then removes its own listener, running once per bind. "Show more" appears
            // once the lines reach maxLines. For example, with maxLines of 5, text laid out on
            // exactly 5 lines shows it.
            postContent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // View is now visible, check line count
                    postContentShowMore.setVisibility(postContent.getLineCount() >= postContent.getMaxLines() ? View.VISIBLE : View.GONE);
                    postContent.removeOnLayoutChangeListener(this);
                }
            });
        } else {
            postContent.setVisibility(View.GONE);
        }

        // VIEW_TYPE_POST_TEXT requires text content and VIEW_TYPE_POST_MULTIMEDIA requires an image
        // URL. A model that breaks this stops binding with an AssertionError.
        if (type == PostItem.VIEW_TYPE_POST_TEXT) {
            if (postTextModel.getContent() == null) {
                throw new AssertionError("content == null on VIEW_TYPE_POST_TEXT");
            }
        } else if (type == PostItem.VIEW_TYPE_POST_MULTIMEDIA) {
            // The multimedia view type requires a PostMultimediaItem, or this cast throws.
            final PostMultimediaItem mediaModel = (PostMultimediaItem) model;
            if (mediaModel.getImageUrl() != null) {
                ImageView image = holder.itemView.findViewById(R.id.post_image);
                image.setOnClickListener(v -> startActivity(PhotoViewActivity.createIntent(mContext, mediaModel.getImageUrl())));
                // Glide.with(this) ties the load to the fragment's lifecycle. The 0.1 thumbnail
                // shows a tenth-size version while the full image loads.
                Glide.with(this)
                        .load(mediaModel.getImageUrl())
                        .apply(RequestOptions.centerCropTransform())
                        .thumbnail(0.1f)
                        .into(image);
            } else {
                throw new AssertionError("imageUrl == null on VIEW_TYPE_POST_MULTIMEDIA");
            }
        }

        // Runs last so the noted styling overrides the count text and colour set earlier in the
        // bind.
        setPostNotedVisually(model, postNotesIcon, postNotesCount, model.hasUserNoted());
    }

    /**
     * Flips the user's note on the post. The icon, text and model are updated immediately, before
     * the server answers. If the request fails or returns null, the callback restores the previous
     * state and shows a toast; on success nothing more happens. The displayed count is not
     * recalculated; it only switches between "Noted!" and the model's note count.
     */
    private void setPostNoted(@NonNull PostItem model, @NonNull ImageView icon, @NonNull TextView title) {
        final boolean hasBeenNoted = !model.hasUserNoted();
        if (hasBeenNoted) {
            Api.appendPostNote(mContext, model, wasSucceeded -> {
                // A null result is treated the same as a failure.
                if (wasSucceeded == null || !wasSucceeded) {
                    mHandler.post(() -> {
                        setPostNotedVisually(model, icon, title, false);
                        model.setHasUserNoted(false);
                        Toast.makeText(mContext, "Αποτυχία note της δημοσίευσης.", Toast.LENGTH_SHORT).show();
                    });
                }
            });
        } else {
            Api.removePostNote(mContext, model, wasSucceeded -> {
                if (wasSucceeded == null || !wasSucceeded) {
                    mHandler.post(() -> {
                        setPostNotedVisually(model, icon, title, true);
                        model.setHasUserNoted(true);
                        Toast.makeText(mContext, "Αποτυχία unnote της δημοσίευσης.", Toast.LENGTH_SHORT).show();
                    });
                }
            });
        }

        setPostNotedVisually(model, icon, title, hasBeenNoted);
        model.setHasUserNoted(hasBeenNoted);
        // Reports each toggle to the suspender manager under this fragment's action key.
        mActionSuspenderManager.invalidateAction(mSuspenderAction);
    }

    /**
     * Noted posts show "Noted!" in the primary colour with a medium sans-serif typeface. Other
     * posts show the note count in the normal text colour and default typeface, and the icon tint
     * follows the same rule.
     */
    private void setPostNotedVisually(@NonNull PostItem model, @NonNull ImageView icon, @NonNull TextView title, boolean isNoted) {
        icon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(mContext, isNoted ? R.color.colorPrimary : R.color.textPrimary)));
        title.setText(isNoted ? "Noted!" : String.valueOf(model.getNotes()));
        title.setTextColor(ContextCompat.getColor(mContext, isNoted ? R.color.colorPrimary : R.color.textPrimary));
        title.setTypeface((isNoted ? Typeface.create("sans-serif-medium", Typeface.NORMAL) : Typeface.DEFAULT));
    }

    /**
     * Builds the row's overflow menu from the post's state. Copy appears only when there is text
     * content, and share is hidden for multimedia posts. The save entry is retitled as a removal,
     * because every post here is saved, and delete is hidden. Report appears only for unreported
     * posts by other users. The notification entry's title reflects whether notifications are on.
     */
    private void showPostPopup(@NonNull View parentView, @NonNull PostItem model) {
        PostTextItem textModel = (PostTextItem) model;
        final PopupMenu popupMenu = new PopupMenu(mContext, parentView, Gravity.BOTTOM);
        popupMenu.inflate(R.menu.menu_feed_post);
        popupMenu.setOnMenuItemClickListener(item -> this.onPopupMenuItemClick(item, model));

        final Menu menu = popupMenu.getMenu();
        final MenuItem copyItem = menu.findItem(R.id.post_content_copy);
        final MenuItem shareItem = menu.findItem(R.id.post_share);
        final MenuItem saveItem = menu.findItem(R.id.post_save);
        final MenuItem deleteItem = menu.findItem(R.id.post_delete);
        final MenuItem reportItem = menu.findItem(R.id.post_report);
        final MenuItem notificationSuspend = menu.findItem(R.id.post_notification_suspend);

        copyItem.setVisible(textModel.getContent() != null);
        shareItem.setVisible(!(model instanceof PostMultimediaItem));
        saveItem.setTitle(R.string.menu_save_remove);
        deleteItem.setVisible(false);
        reportItem.setVisible((model.getUser().getId() != UManager.getPersistedUserOrThrow(mContext).getId()) && !model.isReported());
        notificationSuspend.setTitle(model.isNotificationsEnabled() ? R.string.menu_post_notifications_off : R.string.menu_post_notifications_on);
        popupMenu.show();
    }

    /**
     * Returns true for the items handled here and false for any other item, which lets the menu
     * treat the click as unhandled.
     */
    private boolean onPopupMenuItemClick(@NonNull MenuItem item, @NonNull PostItem postModel) {
        PostTextItem postTextModel = (PostTextItem) postModel;
        switch (item.getItemId()) {
            case R.id.post_share:
                Misc.shareTextIntent(mContext, postTextModel.getContent());
                break;
            case R.id.post_forward:
                startActivity(ForwardActivity.createIntent(mContext, postModel.getId()));
                break;
            case R.id.post_report:
                Api.getReportDialog(mContext, postModel, reported -> {
                    // A null result from the report dialog is recorded as not reported.
                    postModel.setReported(reported != null && reported);
                }).show();
                break;
            case R.id.post_notification_suspend:
                // A failed or null result inverts the model's notification flag and shows a toast.
                // Success leaves the model unchanged.
                Api.togglePostNotifications(mContext, postModel, success -> Misc.onUi(() -> {
                    if (success == null || !success) {
                        postModel.setIsNotificationsEnabled(!postModel.isNotificationsEnabled());
                        Toast.makeText(mContext, "Το αίτημα απέτυχε, ξανα δοκίμασε αργότερα.", Toast.LENGTH_SHORT).show();
                    }
                }));
                break;
            case R.id.post_content_copy:
                Misc.copyToClipboard(mContext, postTextModel.getContent());
                Toast.makeText(mContext, "Το περιεχόμενο της δημοσίευσης αντιγράφηκε στο πρόχειρο.", Toast.LENGTH_SHORT).show();
                break;
            case R.id.post_save:
                // On failure the post is marked saved again. On success the row is removed, the
                // empty state appears if it was the last row, the change is broadcast, and the
                // parent's count is lowered.
                Api.removeSavedPost(mContext, postModel, wasSucceeded -> mHandler.post(() -> {
                    if (wasSucceeded == null || !wasSucceeded) {
                        postModel.setHasBeenUserSaved(true);
                        Toast.makeText(mContext, "Αποτυχία αφαίρεσης της δημοσίευσης από τα αγαπημένα.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, "Η δημοσίευση αφαιρέθηκε από τα αποθηκευμένα.", Toast.LENGTH_SHORT).show();
                        mAdapter.remove(postModel);
                        if (mAdapter.isEmpty()) {
                            mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NO_USER_SAVED_POSTS);
                            mEmptyStateView.setVisibility(View.VISIBLE);
                        }
                        // Passes this class as the emitter, so this fragment's own invalidation
                        // handler ignores the broadcast and does not remove or count the post
                        // twice.
                        DataObserverManager.getInstance().notifyObservers(DataObserverManager.ACTION_POST_SAVED_INVALIDATED, postModel, DataObserverManager.POST_UNSAVED, MySavedPostsFragment.class);
                        mParentFragment.decreaseSavedPostsCount();
                    }
                }));
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onDataInvalidated(@NonNull String dataEvent, Object... extras) {
        switch (dataEvent) {
            case DataObserverManager.ACTION_POST_SAVED_INVALIDATED:
                PostItem itemSaved = (PostItem) extras[0];
                int event = (int) extras[1];
                Class<?> emitterOrigin = (Class<?>) extras[2];
                // Matches the emitter class this fragment sends when it removes a post itself, so
                // that change is not applied a second time.
                if (emitterOrigin == getClass()) {
                    return;
                }
                switch (event) {
                    case DataObserverManager.POST_SAVED:
                        // Hides the empty state, because the list is about to hold at least this
                        // post.
                        mEmptyStateView.setVisibility(View.INVISIBLE);
                        mAdapter.add(0, itemSaved);
                        mParentFragment.increaseSavedPostsCount();
                        break;
                    case DataObserverManager.POST_UNSAVED:
                        mAdapter.remove(itemSaved);
                        if (mAdapter.isEmpty()) {
                            // Shows the "no saved posts" state once the last row has been removed.
                            mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NO_USER_SAVED_POSTS);
                            mEmptyStateView.setVisibility(View.VISIBLE);
                        }
                        mParentFragment.decreaseSavedPostsCount();
                        break;
                    default:
                        throw new IllegalArgumentException();
                }
                break;
        }
    }

}
