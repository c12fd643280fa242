/*
 * Shows the signed-in user's own posts as a paged list inside a profile screen and keeps that list
 * and the parent's post count in step with post changes. Pages are fetched by getUserPosts, which
 * parses a JSON array into PostItem objects and hands the list, or null on failure, to a callback.
 * The callers move the result onto the main thread before touching views. Each row is bound in
 * onBindViewHolder, and its popup menu routes actions to onPopupMenuItemClick. The fragment
 * listens for post-invalidated broadcasts from registration after the view stub is inflated until
 * onDestroyView.
 */
package gr.teltetec.noted.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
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

import com.afollestad.materialdialogs.MaterialDialog;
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
import gr.teltetec.noted.core.Api;
import gr.teltetec.noted.core.DataObserver;
import gr.teltetec.noted.core.DataObserverManager;
import gr.teltetec.noted.core.Misc;
import gr.teltetec.noted.core.UManager;
import gr.teltetec.noted.core.helper.Dialogs;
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

public class MyPostsFragment extends RefreshableListFragment
    implements RecyclerModelAdapter.OnBindViewHolderListener<PostItem>, DataObserver, EndlessScrollListener.OnPageLoadListener {

  private static final String TAG = "MyPostsFragment";

  private RecyclerModelAdapter<PostItem> mAdapter;

  /**
   * Bound to the main looper so that network callbacks can post their view updates onto the UI
   * thread.
   */
  private Handler mHandler = new Handler(Looper.getMainLooper());

  private ProfileFragment mParentFragment;

  /**
   * One shared instance, so bind can detach and re-attach the same listener on recycled holders.
   * It opens search for the clicked tag's string form.
   */
  private final HashtagView.TagsClickListener mOnTagClickListener = data -> {
    ((MainActivity) mContext).showSearchFragment(SearchFragment.newInstance(data.toString()));
  };

  @Override
  protected void onCreateViewAfterViewStubInflated(View inflatedView, Bundle savedInstanceState) {
    super.onCreateViewAfterViewStubInflated(inflatedView, savedInstanceState);

    // The parent must be a ProfileFragment, or this cast throws. It is used to raise and lower the
    // displayed post count.
    mParentFragment = (ProfileFragment) getParentFragment();

    mAdapter = new RecyclerModelAdapter<>(mContext);
    mAdapter.addOnBindViewHolderListener(this);
    LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);

    mItemList.setLayoutManager(layoutManager);
    mItemList.setAdapter(mAdapter);
    mItemList.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL));
    // The scroll listener calls onPageLoad as the user nears the end of the list, which appends
    // the next page.
    mItemList.addOnScrollListener(new EndlessScrollListener(layoutManager, this));

    // Registered here and unregistered in onDestroyView, so broadcasts only reach the fragment
    // while its views exist.
    DataObserverManager.getInstance().registerObserver(DataObserverManager.ACTION_POST_INVALIDATED, this);

    loadPostsEntirely();
  }

  @Override
  public void onDestroyView() {
    DataObserverManager.getInstance().unregisterObserver(DataObserverManager.ACTION_POST_INVALIDATED, this);
    super.onDestroyView();
  }

  @Override
  public void onRefresh() {
    // A refresh can arrive before the stub is inflated. At that point mAdapter and the list views
    // are not yet set up.
    if (!isInflated()) {
      return;
    }

    loadPostsEntirely();
  }

  private void loadPostsEntirely() {
    // The list is cleared before fetching, so a refresh replaces every row instead of appending a
    // duplicate first page.
    mAdapter.clear();
    mProgressView.setVisibility(View.VISIBLE);
    mEmptyStateView.setVisibility(View.INVISIBLE);

    // When offline, no request is sent. The network error state is shown and the swipe spinner is
    // stopped right away.
    if (Misc.isNetworkInactive(mContext)) {
      mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NETWORK);
      mEmptyStateView.setVisibility(View.VISIBLE);
      mProgressView.setVisibility(View.INVISIBLE);
      mSwipeRefreshLayout.setRefreshing(false);
      return;
    }

    // Start offset 0 requests the first page. A null list means the request or parsing failed, an
    // empty list means the user has no posts, and anything else fills the adapter.
    getUserPosts(0, userPosts -> {
      mHandler.post(() -> {
        if (userPosts != null) {
          if (userPosts.isEmpty()) {
            mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NO_USER_POSTS);
            mEmptyStateView.setVisibility(View.VISIBLE);
          } else {
            mAdapter.addAll(userPosts);

            MainActivity mainActivity = (MainActivity) mContext;
            // Bottom padding equal to the ad's height lets the last rows scroll clear of a visible
            // ad.
            if (mainActivity.isAdShown()) {
              mItemList.setPadding(0, 0, 0, mainActivity.getAdView().getHeight());
            }

          }
        } else {
          mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NETWORK_FAILURE);
          mEmptyStateView.setVisibility(View.VISIBLE);
        }

        // The spinner is stopped only if a swipe started it. The progress view is hidden in every
        // outcome.
        if (mSwipeRefreshLayout.isRefreshing()) {
          mSwipeRefreshLayout.setRefreshing(false);
        }
        mProgressView.setVisibility(View.GONE);
      });

    });
  }

  @Override
  public void onPageLoad(int page, int start) {
    // The listener's start value is sent unchanged as the start query parameter. Failure here only
    // shows a toast, so rows already loaded stay in place.
    getUserPosts(start, userPosts -> {
      Misc.onUi(() -> {
        if (userPosts != null) {
          mAdapter.addAll(userPosts);
        } else {
          Toast.makeText(mContext, "Αποτυχία φόρτωσης αναρτήσεων!", Toast.LENGTH_SHORT).show();
        }
      });
    });
  }

  @Override
  public void onBindViewHolder(RecyclerModelAdapter<PostItem> adapter, RecyclerView.ViewHolder holder,
      int viewType, @NonNull PostItem item, int position) {

    // Every view is looked up on each bind, and every listener below is reset, because recycled
    // holders keep state from the previous item.
    TextView userTitle = holder.itemView.findViewById(R.id.post_user_title);
    TextView userSchool = holder.itemView.findViewById(R.id.post_user_school);
    ImageView userImage = holder.itemView.findViewById(R.id.post_user_image);
    TextView postContent = holder.itemView.findViewById(R.id.post_content);
    TextView postContentShowMore = holder.itemView.findViewById(R.id.post_content_show_more);
    TextView postDate = holder.itemView.findViewById(R.id.post_date);
    ViewGroup postNotesContainer = holder.itemView.findViewById(R.id.post_notes_container);
    ViewGroup postCommentsContainer = holder.itemView.findViewById(R.id.post_comments_container);
    TextView notesCount = holder.itemView.findViewById(R.id.post_notes_count);
    TextView commentsCount = holder.itemView.findViewById(R.id.post_comments_count);
    ImageView postPopupMenu = holder.itemView.findViewById(R.id.post_menu);
    HashtagView hashtagView = holder.itemView.findViewById(R.id.post_hash_tags);

    // The message line is always hidden in this list.
    holder.itemView.findViewById(R.id.post_message).setVisibility(View.GONE);
    postPopupMenu.setOnClickListener(v -> {
      showPostPopup(v, item);
    });

    postCommentsContainer.setOnClickListener(v -> {
      ((MainActivity) mContext).showCommentsFragment(item);
    });

    // Notes are disabled for the user's own posts. Tapping the notes area only explains this.
    postNotesContainer.setOnClickListener(v -> {
      Toast.makeText(mContext, "Δεν μπορείς να κάνεις note τις δικές σου αναρτήσεις!", Toast.LENGTH_SHORT).show();
    });

    postContentShowMore.setOnClickListener(v -> {
      Intent intent = PostDetailActivity.createIntent(mContext, item.getId());
      startActivity(intent);
    });

    User user = item.getUser();
    // The author is always the signed-in user, so a fixed "me" label replaces the name and the
    // avatar is chosen by sex.
    userTitle.setText(R.string.me);
    userImage.setImageResource(
        user.getSex() == User.Sex.MALE ? R.drawable.sex_male_72 : R.drawable.sex_female_72);
    userSchool.setText(user.getSchool().getName());
    // Relative time is computed at bind time with one-second granularity, so a row only updates
    // when it is rebound.
    postDate.setText(DateUtils.getRelativeTimeSpanString(item.getCreationDate().getMillis(),
        System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS));
    notesCount.setText(String.valueOf(item.getNotes()));
    commentsCount.setText(String.valueOf(item.getComments()));

    List<String> hashTags = item.getHashTags();
    if (hashTags != null) {
      hashtagView.setVisibility(View.VISIBLE);
      hashtagView.setData(hashTags, data -> "#" + data);
      // Holders are reused, so the one listener replaces itself instead of piling up.
      hashtagView.removeOnTagClickListener(mOnTagClickListener);
      hashtagView.addOnTagClickListener(mOnTagClickListener);
    } else {
      hashtagView.setVisibility(View.GONE);
    }

    // Every item is cast to PostTextItem, so any item bound here must be one, multimedia posts
    // included.
    PostTextItem textItem = (PostTextItem) item;
    if (textItem.getContent() != null) {
      postContent.setVisibility(View.VISIBLE);
      postContent.setText(textItem.getContent());

      postContent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right,
            int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

          boolean showMore = postContent.getLineCount() >= postContent.getMaxLines();
          postContentShowMore.setVisibility(showMore ? View.VISIBLE : View.GONE);

          postContent.removeOnLayoutChangeListener(this);
        }
      });
    } else {
      postContent.setVisibility(View.GONE);
    }

    // A view type whose required field is null throws an AssertionError rather than binding a
    // broken row.
    if (viewType == PostItem.VIEW_TYPE_POST_TEXT) {
      if (textItem.getContent() == null) {
        throw new AssertionError("content == null on VIEW_TYPE_POST_TEXT");
      }
    } else if (viewType == PostItem.VIEW_TYPE_POST_MULTIMEDIA) {
      PostMultimediaItem multimediaItem = (PostMultimediaItem) item;
      if (multimediaItem.getImageUrl() == null) {
        throw new AssertionError("imageUrl == null on VIEW_TYPE_POST_MULTIMEDIA");
      }

      ImageView postImage = holder.itemView.findViewById(R.id.post_image);
      postImage.setOnClickListener(v -> {
        Intent intent = PhotoViewActivity.createIntent(mContext, multimediaItem.getImageUrl());
        startActivity(intent);
      });

      // Loading through the fragment ties the request to its lifecycle. The 0.1 thumbnail shows a
      // one-tenth-size preview while the full image loads.
      Glide.with(this)
          .load(multimediaItem.getImageUrl())
          .apply(RequestOptions.centerCropTransform())
          .thumbnail(0.1f)
          .into(postImage);
    }
  }

  @SuppressLint("RestrictedApi")
  private void showPostPopup(@NonNull View anchor, @NonNull PostItem item) {
    // Menu entries are shown or hidden per item: copy needs content, share is hidden for
    // multimedia posts, and save and report are always hidden here.
    PostTextItem textItem = (PostTextItem) item;
    PopupMenu popupMenu = new PopupMenu(mContext, anchor, Gravity.BOTTOM);
    popupMenu.inflate(R.menu.menu_feed_post);
    popupMenu.setOnMenuItemClickListener(
        menuItem -> onPopupMenuItemClick(menuItem, item));

    Menu popupMenuItems = popupMenu.getMenu();
    MenuItem copyContent = popupMenuItems.findItem(R.id.post_content_copy);
    MenuItem share = popupMenuItems.findItem(R.id.post_share);
    MenuItem save = popupMenuItems.findItem(R.id.post_save);
    MenuItem report = popupMenuItems.findItem(R.id.post_report);
    MenuItem suspendNotifications = popupMenuItems.findItem(R.id.post_notification_suspend);

    copyContent.setVisible(textItem.getContent() != null);
    share.setVisible(!(item instanceof PostMultimediaItem));
    save.setVisible(false);
    report.setVisible(false);

    // The title offers the opposite of the item's current notification flag, so it must be read
    // again each time the menu opens.
    suspendNotifications.setTitle(item.isNotificationsEnabled() ? R.string.menu_post_notifications_off : R.string.menu_post_notifications_on);

    popupMenu.show();
  }


  /**
   * Returns true for each id handled here and false for any other menu item.
   */
  private boolean onPopupMenuItemClick(@NonNull MenuItem menuItem, @NonNull PostItem postItem) {
    PostTextItem textItem = (PostTextItem) postItem;
    switch (menuItem.getItemId()) {
      case R.id.post_content_copy:
        Misc.copyToClipboard(mContext, textItem.getContent());
        Toast.makeText(mContext, "Το περιεχόμενο της δημοσίευσης αντιγράφηκε στο πρόχειρο.",
            Toast.LENGTH_SHORT).show();
        return true;
      case R.id.post_share:
        Misc.shareTextIntent(mContext, textItem.getContent());
        return true;
      case R.id.post_forward:
        startActivity(ForwardActivity.createIntent(mContext, postItem.getId()));
        return true;
      case R.id.post_notification_suspend:
        // A null or false result inverts the item's notification flag and shows a toast. That flag
        // is what the popup title reads next time.
        Api.togglePostNotifications(mContext, postItem, success -> Misc.onUi(() -> {
          if (success == null || !success) {
            postItem.setIsNotificationsEnabled(!postItem.isNotificationsEnabled());
            Toast.makeText(mContext, "Το αίτημα απέτυχε, ξανα δοκίμασε αργότερα.", Toast.LENGTH_SHORT)
                .show();
          }
        }));
        return true;
      case R.id.post_delete:
        // Deletion runs only after the user confirms. A progress dialog stays up until the server
        // reply is handled on the main thread, and it is dismissed whether deletion succeeded or
        // not.
        Dialogs.getDefaultDialogBuilder(mContext)
            .title("Διαγραφή δημοσίευσης")
            .content("Είσαι σίγουρος ότι θες να διαγράψεις αυτή την δημοσίευση σου;")
            .positiveText("Ναι")
            .negativeText("Ακυρο")
            .onPositive((dialog, which) -> {
              MaterialDialog progressDialog = Dialogs.getDefaultProgressDialog(mContext).show();
              Api.removeUserPost(mContext, postItem, success -> {
                mHandler.post(() -> {
                  if (success != null && success) {
                    mAdapter.remove(postItem);

                    if (mAdapter.isEmpty()) {
                      mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NO_POSTS);
                      mEmptyStateView.setVisibility(View.VISIBLE);
                    }

                    // The broadcast names MyPostsFragment as sender, so onDataInvalidated here
                    // skips it. The row removal and count decrease above and below therefore
                    // happen once.
                    DataObserverManager.getInstance().notifyObservers(DataObserverManager.ACTION_POST_INVALIDATED, postItem, DataObserverManager.POST_REMOVED, MyPostsFragment.class);
                    mParentFragment.decreasePostCount();
                  } else {
                    Toast.makeText(mContext, "Αποτυχία διαγραφής της ανάρτησης, προσπάθησε ξανά αργότερα.",
                        Toast.LENGTH_SHORT).show();
                  }
                  progressDialog.dismiss();
                });
              });
            })
            .show();
        return true;
    }
    return false;
  }

  /**
   * The endpoint is built from the persisted user's id, and it throws if no user is stored or the
   * URL cannot be parsed. The offset goes in the start query parameter.
   */
  private void getUserPosts(int start, @NonNull Consumer<List<PostItem>> callback) {
    User user = UManager.getPersistedUserOrThrow(mContext);
    HttpUrl postsUrl = HttpUrl.parse(Api.formatEndpoint("https://api.example/noted/v1/user/%d/posts", user.getId()));
    HttpUrl.Builder builder = Objects.requireNonNull(postsUrl).newBuilder();
    builder.addQueryParameter("start", String.valueOf(start));

    Api.get(builder.build(), body -> {
      try {
        // Any exception while reading the body or parsing an element is logged and reported as
        // null. Callers treat null as a failure, distinct from an empty page.
        JSONArray responseArray = new JSONArray(body.string());
        List<PostItem> postItems = new ArrayList<>(responseArray.length());

        for (int i = 0; i < responseArray.length(); i++) {
          postItems.add(PostItem.parseUserPost(responseArray.getJSONObject(i)));
        }
        callback.accept(postItems);
      } catch (Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()));
        callback.accept(null);
      }
    });

  }

  @Override
  public void onDataInvalidated(@NonNull String action, Object... args) {
    if (action.equals(DataObserverManager.ACTION_POST_INVALIDATED)) {

      // Ignore notifications this fragment sent itself
      if (((Class) args[2]) == getClass()) {
        return;
      }

      // The argument layout matches notifyObservers above: args[0] is the post, args[1] the change
      // code and args[2] the sending class.
      PostItem postItem = (PostItem) args[0];
      switch ((Integer) args[1]) {
        case DataObserverManager.POST_APPENDED: // post added
          mEmptyStateView.setVisibility(View.INVISIBLE);
          // New posts go to the top at index 0, and the empty state is hidden because the list now
          // has a row.
          mAdapter.add(0, postItem);
          mParentFragment.increasePostCount();
          break;
        case DataObserverManager.POST_REMOVED: // post deleted
          mAdapter.remove(postItem);

          if (mAdapter.isEmpty()) {
            // Uses the same "no posts" state as an empty first load.
            mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NO_USER_POSTS);
            mEmptyStateView.setVisibility(View.VISIBLE);
          }

          // The count is lowered on every removal broadcast from another sender, even when the
          // post was not among the loaded pages.
          mParentFragment.decreasePostCount();
          break;
        default:
          // Only POST_APPENDED and POST_REMOVED are expected for this action. Any other code throws.
          throw new IllegalArgumentException();
      }
    }
  }
}
