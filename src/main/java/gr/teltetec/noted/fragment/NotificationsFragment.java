/*
 * Shows the signed-in user's notifications in a paged list fetched from the server, and lets the
 * user mark them seen or delete them. A full reload clears the adapter and requests offset 0,
 * while the scroll listener appends further pages through onPageLoad; both use
 * getUserNotifications, which parses the JSON reply and hands a pair of unseen count and delegates
 * to a callback that updates views through mHandler or Misc.onUi. A long press opens an action
 * mode that records picked items in mSelectedNotifications and sets each item's selected flag at
 * the same time, and ending the mode clears both. Broadcasts from DataObserverManager, registered
 * when the view is built and removed when it is destroyed, insert new notifications at the top,
 * flag seen ones, or trigger a full reload.
 */
package gr.teltetec.noted.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import gr.teltetec.noted.R;
import gr.teltetec.noted.activity.MainActivity;
import gr.teltetec.noted.adapter.EndlessScrollListener;
import gr.teltetec.noted.adapter.RecyclerModelAdapter;
import gr.teltetec.noted.core.Api;
import gr.teltetec.noted.core.DataObserver;
import gr.teltetec.noted.core.DataObserverManager;
import gr.teltetec.noted.core.Misc;
import gr.teltetec.noted.core.UManager;
import gr.teltetec.noted.core.UNotificationManager;
import gr.teltetec.noted.core.helper.Dialogs;
import gr.teltetec.noted.entity.NotificationDelegate;
import gr.teltetec.noted.view.EmptyStateView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import java8.util.Optional;
import java8.util.function.Consumer;
import java8.util.stream.StreamSupport;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own adapter, action-mode, data-observer and page-load listener, so every list event
 * lands in the methods below.
 */
public class NotificationsFragment extends RefreshableListFragment implements RecyclerModelAdapter.OnBindViewHolderListener<NotificationDelegate>,
                                                                              RecyclerModelAdapter.OnItemClickListener<NotificationDelegate>,
                                                                              DataObserver,
                                                                              RecyclerModelAdapter.OnItemLongClickListener<NotificationDelegate>,
                                                                              ActionMode.Callback,
                                                                              EndlessScrollListener.OnPageLoadListener {

    private static final String TAG = "NotificationsFragment";

    /**
     * Delegates picked while action mode is open; each one also has its selected flag set, and
     * onDestroyActionMode empties the list.
     */
    private final List<NotificationDelegate> mSelectedNotifications = new ArrayList<>();

    /**
     * Non-null only while the selection action mode is open; item clicks and long presses branch
     * on it.
     */
    private ActionMode mActionMode;
    /**
     * Created in onCreateViewAfterViewStubInflated and null before that, which
     * loadNotificationsEntirely and setUserVisibleHint guard against.
     */
    private RecyclerModelAdapter<NotificationDelegate> mAdapter;
    /**
     * Bound to the main looper so the reply handler in loadNotificationsEntirely can touch views.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Separate observer for fragment invalidation: it ignores the action name and extras and
     * reloads the whole list.
     */
    private final DataObserver mFragmentInvalidationObserver = (methodName, objects) -> {
        onRefresh();
    };

    @Override
    protected void onCreateViewAfterViewStubInflated(View inflated, Bundle savedInstanceState) {
        super.onCreateViewAfterViewStubInflated(inflated, savedInstanceState);

        mAdapter = new RecyclerModelAdapter<>(mContext);

        mAdapter.addOnBindViewHolderListener(this);
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnItemLongClickListener(this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        mItemList.setLayoutManager(linearLayoutManager);

        mItemList.setAdapter(mAdapter);
        mItemList.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL));
        // When more rows are needed the listener calls onPageLoad with the current item count,
        // which becomes the next request's start offset.
        mItemList.addOnScrollListener(new EndlessScrollListener(linearLayoutManager, this));

        // The first load runs only after mAdapter exists, because loadNotificationsEntirely
        // returns early while it is null.
        loadNotificationsEntirely();

        // Registered after the adapter is built because onDataInvalidated writes into it;
        // onDestroyView removes the same three registrations.
        DataObserverManager.getInstance()
                           .registerObserver(DataObserverManager.ACTION_NOTIFICATION_RECEIVED, this)
                           .registerObserver(DataObserverManager.ACTION_NOTIFICATION_SEEN, this)
                           .registerObserver(DataObserverManager.ACTION_FRAGMENT_INVALIDATION, mFragmentInvalidationObserver);
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the parent tears down the view, so no broadcast arrives after the
        // view is destroyed.
        DataObserverManager.getInstance()
                           .unregisterObserver(DataObserverManager.ACTION_NOTIFICATION_RECEIVED, this)
                           .unregisterObserver(DataObserverManager.ACTION_NOTIFICATION_SEEN, this)
                           .unregisterObserver(DataObserverManager.ACTION_FRAGMENT_INVALIDATION, mFragmentInvalidationObserver);
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        // Swipe refresh and the invalidation observer both restart from offset 0 instead of
        // merging new items into the list.
        loadNotificationsEntirely();
    }

    /**
     * Clears the list and reloads it from offset 0. When offline, it shows ERROR_TYPE_NETWORK and
     * sends no request. A null response or a null list shows ERROR_TYPE_NETWORK_FAILURE, and an
     * empty list shows ERROR_TYPE_NO_NOTIFICATIONS.
     */
    private void loadNotificationsEntirely() {
        if (mAdapter == null)
            return; //adapter not ready yet

        // Clearing first means the list stays empty until the reply arrives, with the spinner
        // shown and any earlier empty state hidden.
        mAdapter.clear();
        mProgressView.setVisibility(View.VISIBLE);
        mEmptyStateView.setVisibility(View.INVISIBLE);

        if (Misc.isNetworkInactive(mContext)) {
            mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NETWORK);
            mEmptyStateView.setVisibility(View.VISIBLE);
            mProgressView.setVisibility(View.INVISIBLE);
            // The swipe spinner is stopped here too, because this path never reaches the reply
            // handler.
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }

        // Offset 0 asks for the first page; the handler is posted to the main looper because it
        // changes views.
        getUserNotifications(0, (response) -> mHandler.post(() -> {
            if (response != null) {
                List<NotificationDelegate> notifications = response.second;

                if (notifications == null) {
                    mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NETWORK_FAILURE);
                    mEmptyStateView.setVisibility(View.VISIBLE);
                } else {
                    if (notifications.isEmpty()) {
                        mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NO_NOTIFICATIONS);
                        mEmptyStateView.setVisibility(View.VISIBLE);
                    } else {
                        mAdapter.addAll(notifications);
                    }
                }

                // Opening the list counts as viewing, so the unseen native notification counter
                // resets on any non-null response, including an empty list.
                UNotificationManager.resetUnseenNativeNotificationCounter(mContext);

                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            } else {
                mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NETWORK_FAILURE);
                mEmptyStateView.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setRefreshing(false);
            }

            // Runs on every reply path, so the spinner hides whether the load succeeded or failed.
            mProgressView.setVisibility(View.GONE);
        }));
    }

    /**
     * Fetches one page from the given offset and reports a pair of the server's unseen_count and
     * the parsed delegates, or null when reading or parsing fails. Example: start 20 adds start=20
     * to the user's notifications endpoint, with the user id taken from UManager's persisted user.
     */
    private void getUserNotifications(int start, @NonNull Consumer<Pair<Integer, List<NotificationDelegate>>> callback) {
        // requireNonNull turns an endpoint that HttpUrl cannot parse into an immediate exception
        // instead of a null builder.
        final HttpUrl httpUrl = Objects.requireNonNull(HttpUrl.parse(Api.formatEndpoint("https://api.example/noted/v1/user/%d/notifications", UManager.getPersistedUserOrThrow(mContext).getId())))
                                       .newBuilder()
                                       .addQueryParameter("start", String.valueOf(start))
                                       .build();

        Api.get(httpUrl, (responseBody) -> {
            try {
                // Any exception here, from bad JSON, a missing key or a failing delegate parse, is
                // caught below and reported as a null response, so callers see one failure signal.
                final JSONObject json = new JSONObject(responseBody.string());
                final JSONArray jsonNotificationsArr = json.getJSONArray("notifications");
                final List<NotificationDelegate> delegateList = new ArrayList<>(jsonNotificationsArr.length());

                for (int i = 0; i < jsonNotificationsArr.length(); i++) {
                    final JSONObject jsonNotification = jsonNotificationsArr.getJSONObject(i);
                    final NotificationDelegate delegate = NotificationDelegate.parseNative(mContext, jsonNotification);

                    delegateList.add(delegate);
                }

                // unseen_count is read after the array, so a reply missing it fails as a whole
                // even when every notification parsed.
                callback.accept(Pair.create(json.getInt("unseen_count"), delegateList));
            } catch (final Exception e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
                callback.accept(null);
            }
        });
    }

    @Override
    public void onPageLoad(int page, int totalItemCount) {
        // totalItemCount is the number of rows already shown and is used directly as the offset;
        // with 40 rows loaded the request sends start=40.
        getUserNotifications(totalItemCount, (response) -> Misc.onUi(() -> {
            if (response != null) {
                mAdapter.addAll(response.second);
            } else {
                Toast.makeText(mContext, "Αποτυχία φόρτωσης ειδοποιήσεων!", Toast.LENGTH_SHORT).show();
            }
        }));
    }

    /**
     * Styles each row from two flags: selected rows get a fixed background colour, unseen rows use
     * the dark text colour and medium typeface, seen rows use primary and secondary text colours.
     * Every branch sets all colours and the typeface, because a recycled holder keeps the styling
     * of the row it showed last.
     */
    @Override
    public void onBindViewHolder(RecyclerModelAdapter<NotificationDelegate> adapter,
                                 RecyclerView.ViewHolder holder,
                                 int type,
                                 @NonNull NotificationDelegate entity,
                                 int position) {

        TextView tvContent = holder.itemView.findViewById(R.id.notification_content);
        TextView tvTimestamp = holder.itemView.findViewById(R.id.notification_timestamp);

        tvContent.setText(entity.getContent());
        // Relative time is computed against the clock at bind time, so it only changes when the
        // row is bound again.
        tvTimestamp.setText(DateUtils.getRelativeTimeSpanString(entity.getCreationDate().getMillis(),
                                                                System.currentTimeMillis(),
                                                                DateUtils.SECOND_IN_MILLIS,
                                                                0));

        if (entity.isSelected()) {
            holder.itemView.setBackgroundColor(Color.parseColor("#ededed"));

            if (entity.isSeen()) {
                tvContent.setTextColor(ContextCompat.getColor(mContext, R.color.textPrimary));
                tvContent.setTypeface(Typeface.DEFAULT);
                tvTimestamp.setTextColor(ContextCompat.getColor(mContext, R.color.textSecondary));
            } else {
                int darkColor = ContextCompat.getColor(mContext, R.color.textDark);
                tvContent.setTextColor(darkColor);
                tvContent.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                tvTimestamp.setTextColor(darkColor);
            }
        } else if (entity.isSeen()) {
            tvContent.setTextColor(ContextCompat.getColor(mContext, R.color.textPrimary));
            tvContent.setTypeface(Typeface.DEFAULT);
            tvTimestamp.setTextColor(ContextCompat.getColor(mContext, R.color.textSecondary));
            // Seen, unselected rows fall back to the theme's selectable background for touch
            // feedback.
            holder.itemView.setBackgroundResource(Misc.getSelectableItemBackgroundAttr(mContext));
        } else {
            int darkColor = ContextCompat.getColor(mContext, R.color.textDark);
            tvContent.setTextColor(darkColor);
            tvContent.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            tvTimestamp.setTextColor(darkColor);
            // Unseen rows get their own background colour, distinct from both the selected colour
            // and the seen default.
            holder.itemView.setBackgroundColor(Color.parseColor("#0d009688"));
        }
    }

    @Override
    public void onItemClick(RecyclerModelAdapter<NotificationDelegate> adapter,
                            RecyclerView.ViewHolder holder,
                            int type,
                            @NonNull NotificationDelegate entity,
                            int position) {
        // While action mode is open a tap toggles selection instead of opening the notification.
        if (mActionMode != null) {
            if (entity.isSelected()) {
                removeNotificationSelection(position, entity);
            } else {
                appendNotificationSelection(position, entity);
            }

            return;
        }

        // The local seen flag changes only when the request succeeds. The position used is the one
        // captured at click time.
        Api.setNotificationsSeen(mContext, Collections.singletonList(entity), (apiResponse) -> Misc.onUi(() -> {
            if (apiResponse != null && apiResponse) {
                entity.setIsSeen(true);

                mAdapter.set(position, entity);
            }
        }));

        // The activity opens at once, without waiting for the seen request to finish.
        startActivity(entity.getIntent());
    }

    @Override
    public boolean onItemLongClick(RecyclerView.ViewHolder holder,
                                   int type,
                                   @NonNull NotificationDelegate entity,
                                   int position) {
        // Only the first long press starts action mode and selects the item; later ones return
        // false, and taps handle selection from then on.
        if (mActionMode == null) {
            // mContext must be an AppCompatActivity here, or the cast throws.
            mActionMode = ((AppCompatActivity) mContext).startSupportActionMode(this);

            appendNotificationSelection(position, entity);
            return true;
        }

        return false;
    }

    /**
     * Finishing the mode when the count reaches zero lets onDestroyActionMode run its cleanup;
     * otherwise the title shows the count with the singular Greek verb form for 1 and the plural
     * form for 2 or more.
     */
    private void invalidateActionMode() {
        final int selectionCount = mSelectedNotifications.size();

        if (selectionCount == 0) {
            mActionMode.finish();
        } else {
            mActionMode.setTitle(String.format(Misc.LOCALE_GREEK,
                                               "%d %s",
                                               selectionCount,
                                               selectionCount < 2 ? "επιλέχθηκε" : "επιλέχθηκαν"));

            mActionMode.invalidate();
        }
    }

    /**
     * Adds to the list and sets the flag together so the two stay in step, then writes the updated
     * delegate back at its position.
     */
    private void appendNotificationSelection(int position, @NonNull NotificationDelegate entity) {
        synchronized (mSelectedNotifications) {
            mSelectedNotifications.add(entity);

            mAdapter.set(position, entity.setIsSelected(true));

            invalidateActionMode();
        }
    }

    private void removeNotificationSelection(int position, @NonNull NotificationDelegate entity) {
        synchronized (mSelectedNotifications) {
            // List removal matches by the delegate's equals; if this drops the last item,
            // invalidateActionMode finishes the mode.
            mSelectedNotifications.remove(entity);

            mAdapter.set(position, entity.setIsSelected(false));

            invalidateActionMode();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_notification_action_mode, menu);
        // Swipe refresh is disabled while selecting, since a reload would clear the adapter under
        // the selection.
        mSwipeRefreshLayout.setEnabled(false);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the menu was not changed here.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_delete_notifications:
                final MaterialDialog progressDialog = Dialogs.getDefaultProgressDialog(mContext).show();
                // On success the mode is finished first, which clears every selected flag and
                // empties the selection list, and then the list is reloaded from the server.
                Api.deleteNotifications(mContext, mSelectedNotifications, (success) -> Misc.onUi(() -> {
                    if (success != null && success) {
                        mode.finish();
                        onRefresh();
                        Toast.makeText(mContext, "Η ενέργεια εκτελέστηκε με επιτυχία.", Toast.LENGTH_SHORT).show();

                        ((MainActivity) mContext).showBottomNavigation();
                    } else {
                        Toast.makeText(mContext, "Το αίτημα απέτυχε, ξανα δοκίμασε αργότερα!", Toast.LENGTH_SHORT).show();
                    }

                    progressDialog.dismiss();
                }));

                return true;
            case R.id.menu_mark_notifications_seen:
                // If every selected item is already seen no request is sent, and returning false
                // leaves the mode open with its selection.
                if (StreamSupport.stream(mSelectedNotifications)
                                 .allMatch(NotificationDelegate::isSeen)) {

                    Toast.makeText(mContext, "Όλες οι ειδοποιήσεις που επέλεξες ειναι ήδη διαβασμένες,", Toast.LENGTH_SHORT).show();
                    return false;
                }

                MaterialDialog dialog = Dialogs.getDefaultProgressDialog(mContext).show();
                // Same flow as delete, but the bottom navigation is not shown again.
                Api.setNotificationsSeen(mContext, mSelectedNotifications, (success) -> Misc.onUi(() -> {
                    if (success != null && success) {
                        mode.finish();
                        onRefresh();
                        Toast.makeText(mContext, "Η ενέργεια εκτελέστηκε με επιτυχία.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, "Το αίτημα απέτυχε, ξανα δοκίμασε αργότερα!", Toast.LENGTH_SHORT).show();
                    }

                    dialog.dismiss();
                }));

                return true;
        }

        // Menu items other than the two above are not handled here.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Each delegate's flag is cleared at its current adapter position, looked up again because
        // rows may have shifted since selection, and the list is emptied through the iterator so
        // it can be changed while being walked.
        final Iterator<NotificationDelegate> iterator = mSelectedNotifications.iterator();

        while (iterator.hasNext()) {
            NotificationDelegate entity = iterator.next();
            mAdapter.set(mAdapter.indexOf(entity), entity.setIsSelected(false));

            iterator.remove();
        }

        // Resetting the field lets the next long press start a new mode.
        mActionMode = null;
        mSwipeRefreshLayout.setEnabled(true);
    }

    @Override
    public void onDataInvalidated(@NonNull String methodName, Object... extras) {
        switch (methodName) {
            case DataObserverManager.ACTION_NOTIFICATION_RECEIVED:
                // extras[0] must be the new NotificationDelegate; it goes to the top, and the
                // empty-state view is hidden in case the list was empty.
                final NotificationDelegate notificationDelegate = (NotificationDelegate) extras[0];
                mAdapter.add(0, notificationDelegate);

                mEmptyStateView.setVisibility(View.INVISIBLE);

                break;
            case DataObserverManager.ACTION_NOTIFICATION_SEEN:
                // extras[0] is the notification id; the first matching row, if any, is flagged
                // seen and written back, and an id not in the list is ignored.
                final int notificationId = (int) extras[0];
                final Optional<NotificationDelegate> delegateOptional = mAdapter.stream()
                                                                                .filter(delegate -> delegate.getId() == notificationId)
                                                                                .findFirst();

                final int position = delegateOptional.map(mAdapter::indexOf).orElse(-1);

                if (position != -1) {
                    final NotificationDelegate foundDelegate = mAdapter.getItem(position);

                    foundDelegate.setIsSeen(true);

                    mAdapter.set(position, foundDelegate);
                }

                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Hiding the page ends any selection so the action mode does not stay over other content.
        if (!isVisibleToUser) {
            if (mActionMode != null) {
                mActionMode.finish();
            }
        }

        if (isVisibleToUser && mAdapter != null) {
            // Rebinding on return refreshes relative timestamps and any flags changed while
            // hidden.
            mAdapter.notifyDataSetChanged();
        }
    }
}
