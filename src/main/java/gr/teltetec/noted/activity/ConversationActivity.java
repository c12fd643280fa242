/*
 * Shows one conversation between the signed-in user and a recipient, loads its messages from the
 * server and sends new text and image messages. It opens in one of two modes. With an existing
 * room it loads every message and only then builds the toolbar menu and the blocked state. With a
 * new room mMessageRoom stays null until the first text creates the room through
 * dispatchMessageAndRoom, or revives mDeletedRoom through dispatchMessage. Every send adds a row
 * with ID_IN_QUEUE first; the network result, posted to the main-thread handler, swaps in the
 * server id or ID_FAILED and rebinds the row, and a failed row can be tapped to retry in place.
 * Changes go out to other screens through DataObserverManager, and four actions come back in
 * through onDataInvalidated; they are registered in onCreate and unregistered in onDestroy.
 */
package gr.teltetec.noted.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.transition.Slide;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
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

import gr.teltetec.noted.R;
import gr.teltetec.noted.adapter.RecyclerModelAdapter;
import gr.teltetec.noted.core.Api;
import gr.teltetec.noted.core.DataObserver;
import gr.teltetec.noted.core.DataObserverManager;
import gr.teltetec.noted.core.Misc;
import gr.teltetec.noted.core.NotificationHandler;
import gr.teltetec.noted.core.UManager;
import gr.teltetec.noted.core.helper.Dialogs;
import gr.teltetec.noted.core.helper.TextWatcherAdapter;
import gr.teltetec.noted.entity.GiphyGifDelegate;
import gr.teltetec.noted.entity.MessageImage;
import gr.teltetec.noted.entity.MessageModel;
import gr.teltetec.noted.entity.MessageRoom;
import gr.teltetec.noted.entity.MessageText;
import gr.teltetec.noted.entity.User;
import gr.teltetec.noted.view.EmptyStateView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import java8.util.function.Consumer;
import java8.util.stream.StreamSupport;

import okhttp3.FormBody;
import okhttp3.HttpUrl;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays a one-to-one conversation between the current user and a recipient {@link User}.
 */
public class ConversationActivity extends AppCompatActivity implements
        View.OnClickListener, RecyclerModelAdapter.OnBindViewHolderListener<MessageModel>, DataObserver,
        Toolbar.OnMenuItemClickListener, RecyclerModelAdapter.OnItemLongClickListener<MessageModel>,
        PopupMenu.OnMenuItemClickListener {

    /**
     * Boolean extra set by createNewRoomIntent. It starts the screen in new-room mode, where the
     * recipient is read from EXTRA_NEW_ROOM_USER instead of from a room.
     */
    public static final String EXTRA_NEW_ROOM = "EXTRA_NEW_ROOM";
    public static final String EXTRA_NEW_ROOM_USER = "EXTRA_NEW_ROOM_USER";
    /**
     * When this extra is present, the first text goes to this room through dispatchMessage instead
     * of creating a room, and a successful send makes it the current room.
     */
    public static final String EXTRA_DELETED_ROOM = "EXTRA_DELETED_ROOM";
    /**
     * Used both as the intent extra from createIntent and as the saved-state key for mMessageRoom,
     * so onCreate reads the room from either source.
     */
    public static final String EXTRA_ROOM = "EXTRA_ROOM";
    private static final String TAG = "ConversationActivity";
    /**
     * Sentinel for the pre-dispatch methods meaning "append a new row". Any other value is the
     * adapter position of a failed row being sent again.
     */
    private static final int INVALID_ITEM_INDEX = -1;
    /**
     * Saved-state key for mCapturedImageFile, so a camera result can still find its file after the
     * activity is recreated.
     */
    private static final String KEY_CAPTURED_IMAGE_FILE = "KEY_CAPTURED_IMAGE_FILE";
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.progress_view)
    CircularProgressView mProgressView;
    @BindView(R.id.recipient_image)
    ImageView mRecipientImage;
    @BindView(R.id.recipient_title)
    TextView mRecipientTitle;
    @BindView(R.id.recipient_school)
    TextView mRecipientSchool;
    @BindView(R.id.message_list)
    RecyclerView mMessageList;
    @BindView(R.id.msg_content)
    EditText mMessageContent;
    @BindView(R.id.empty_state_view)
    EmptyStateView mEmptyStateView;
    @BindView(R.id.msg_send)
    ImageView mMessageSend;
    @BindView(R.id.msg_image)
    ImageView mMessageImage;
    @BindView(R.id.message_composer)
    ViewGroup mMessageComposer;
    @BindView(R.id.room_info_container)
    ViewGroup mInfoContainer;
    @BindView(R.id.room_info_text)
    TextView mInfoText;
    @BindView(R.id.adView)
    AdView mAdView;
    /**
     * Network callbacks are posted through this handler, so adapter, view and field changes run on
     * the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until dispatchToolbarMenuCreation inflates the menu, which happens only after a
     * successful load or after the room exists; onDataInvalidated checks it for null before use.
     */
    private Menu mToolbarMenu;
    /**
     * mMessageRoom is null in new-room mode until the first send succeeds. mDeletedRoom is set
     * only from the intent and is cleared once the first send to it succeeds.
     */
    private MessageRoom mMessageRoom, mDeletedRoom;
    private RecyclerModelAdapter<MessageModel> mAdapter;
    private User mRecipientUser;
    private User mCurrentUser;
    /**
     * Target file for the camera app's full-size photo. It is saved with the instance state and
     * cleared after the camera result is handled.
     */
    private File mCapturedImageFile;
    /**
     * True only in new-room mode until a room exists. It becomes false when the room is created,
     * when a deleted room is revived, or when a message for this room arrives.
     */
    private boolean mIsFirstMessagePending;
    /**
     * True while the create-room request is out, so preDispatchTextMessage can refuse further
     * texts that would start a second room.
     */
    private boolean mIsRoomRequestPending;
    private DataObserverManager mObserverManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Slides the screen in from the end edge; finishAfterTransition in the navigation handler
        // plays the reverse when leaving.
        Slide slide = new Slide();
        slide.setSlideEdge(Gravity.END);
        getWindow().setEnterTransition(slide);
        // FLAG_SECURE keeps the conversation out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);

        Misc.setStatusBarColor(this, Color.parseColor("#f5f5f5"));
        Misc.setStatusBarLight(this, true);
        Misc.setNavigationBarLight(this, true);
        Misc.setNavigationBarColor(this, Color.WHITE);

        // In new-room mode mMessageRoom stays null until the first message creates a room.
        // Everything that reads it must cope with that until then. A room that this screen made or
        // revived before it was recreated is opened as an existing one.
        MessageRoom savedRoom = savedInstanceState != null ? savedInstanceState.getParcelable(EXTRA_ROOM) : null;
        // A saved room wins over the intent flags. If the screen is recreated before its first
        // message created a room, nothing was saved (onSaveInstanceState stored null), so it
        // starts in new-room mode again.
        boolean newRoom = savedRoom == null && getIntent().getBooleanExtra(EXTRA_NEW_ROOM, false);
        // Read only when nothing was saved: once a deleted room has been revived it is saved as
        // mMessageRoom and must not be sent to as deleted again.
        mDeletedRoom = savedRoom == null ? getIntent().getParcelableExtra(EXTRA_DELETED_ROOM) : null;
        if (newRoom) {
            mRecipientUser = getIntent().getParcelableExtra(EXTRA_NEW_ROOM_USER);
            mIsFirstMessagePending = true;
        } else {
            mMessageRoom = savedRoom != null ? savedRoom : getIntent().getParcelableExtra(EXTRA_ROOM);
            if (mMessageRoom == null) {
                // The return matters: without it the code below would run with a null recipient.
                // It also skips the observer registrations, so none are left behind.
                finish();
                return;
            }
            mRecipientUser = mMessageRoom.getRecipient();
        }
        // The current user is matched against message senders in getMessages and
        // notifyMessagesRead.
        mCurrentUser = UManager.getPersistedUserOrThrow(this);
        if (savedInstanceState != null) {
            // Restores the camera target so that request 1230 in onActivityResult can still read
            // the photo.
            mCapturedImageFile = (File) savedInstanceState.getSerializable(KEY_CAPTURED_IMAGE_FILE);
        }

        setContentView(R.layout.activity_conversation);
        ButterKnife.bind(this);

        // In new-room mode, leaving after the room was created asks observers to switch navigation
        // tab 1. newRoom is the value decided at creation and does not change later.
        mToolbar.setNavigationOnClickListener(view -> {
            Misc.hideKeyboard(ConversationActivity.this, mMessageContent);
            if (newRoom && !mIsFirstMessagePending) {
                DataObserverManager.getInstance().notifyObservers(DataObserverManager.ACTION_REQUEST_NAVIGATION_TAB_CHANGE, 1);
            }
            finishAfterTransition();
        });
        mToolbar.setOnMenuItemClickListener(this);
        mMessageImage.setOnClickListener(this);
        mMessageSend.setOnClickListener(this);
        mMessageContent.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Blank text (for example "   ") hides the send button. INVISIBLE rather than GONE
                // keeps the composer's layout unchanged.
                String messageContent = editable.toString().trim();
                mMessageSend.setVisibility(messageContent.isEmpty() ? View.INVISIBLE : View.VISIBLE);
            }
        });

        // The activity itself binds every row through onBindViewHolder and handles long presses
        // through onItemLongClick.
        mAdapter = new RecyclerModelAdapter<>(this);
        mAdapter.addOnBindViewHolderListener(this);
        mAdapter.setOnItemLongClickListener(this);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mMessageList.setLayoutManager(layoutManager);
        mMessageList.setHasFixedSize(false);
        mMessageList.setAdapter(mAdapter);
        mMessageList.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // A smaller bottom, as when the keyboard opens and shrinks the list, scrolls to the
            // end after 100 ms so the newest rows stay in view.
            if (bottom < oldBottom) {
                mMessageList.postDelayed(() -> mMessageList.smoothScrollToPosition(mAdapter.getItemCount()), 100);
            }
        });
        // ViewCompat.setElevation takes pixels, so this is 12 px of shadow above the message list.
        ViewCompat.setElevation(mMessageComposer, 12);

        // Events for these four actions arrive in onDataInvalidated, whose default branch throws,
        // so only these actions may be registered here.
        mObserverManager = DataObserverManager.getInstance();
        mObserverManager.registerObserver(DataObserverManager.ACTION_ROOM_ALIAS_CHANGED, this);
        mObserverManager.registerObserver(DataObserverManager.ACTION_ROOM_MESSAGE_RECEIVED, this);
        mObserverManager.registerObserver(DataObserverManager.ACTION_ROOM_BLOCKED_RECIPIENT, this);
        mObserverManager.registerObserver(DataObserverManager.ACTION_ROOM_MESSAGES_READ_RECIPIENT, this);

        mRecipientImage.setImageResource(mRecipientUser.getImageDelegate());
        // Formats the recipient's school as "name (city)" with the Greek locale.
        mRecipientSchool.setText(String.format(Misc.LOCALE_GREEK, "%s (%s)",
                mRecipientUser.getSchool().getName(), mRecipientUser.getSchool().getCity().getName()));
        // The info bar stays hidden until a blocked state is known; the setRoomBlocked methods
        // show it.
        mInfoContainer.setVisibility(View.GONE);
        if (newRoom) { // new "room" is about to be created
            // A new room has no alias yet, so the title is the recipient's uuid.
            mRecipientTitle.setText(mRecipientUser.getUuid());
            mProgressView.setVisibility(View.GONE);
            mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NEW_ROOM);
            mEmptyStateView.setVisibility(View.VISIBLE);
            // Image sends go to mMessageRoom, which is still null here, so the image button stays
            // disabled until the room exists.
            setImageDispatchEnabled(false);
            mMessageContent.requestFocus();
            Misc.showKeyboard(this);
        } else {
            // A room alias, when set, replaces the recipient's uuid as the title.
            mRecipientTitle.setText(mMessageRoom.getAlias() != null ? mMessageRoom.getAlias() : mRecipientUser.getUuid());
            // The composer stays hidden while messages load; setRoomBlockedFromSender or
            // setRoomBlockedFromRecipient shows it again if the room is not blocked.
            mMessageComposer.setVisibility(View.GONE);
            mEmptyStateView.setVisibility(View.GONE);

            // Removes this room's pending notifications, matched by room uuid, since its messages
            // are now on screen.
            NotificationHandler.clearGroupNotifications(this, mMessageRoom.getUuid());

            loadMessagesExclusively();
        }

        mAdView.loadAd(Misc.createDefaultAdRequest());
        // The ad view is shown only once an ad loads and hidden if loading fails.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                mAdView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Nullable
    protected MessageRoom getMessageRoom() {
        return mMessageRoom;
    }

    /**
     * Enables or disables the image button and tints it with the primary colour when enabled and
     * the secondary text colour when disabled.
     */
    private void setImageDispatchEnabled(boolean enabled) {
        mMessageImage.setEnabled(enabled);
        mMessageImage.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(
                this,
                enabled ? R.color.colorPrimary : R.color.textSecondary
        )));
    }

    /**
     * Visually indicates that this 1-1 conversation is being blocked by the current user.
     *
     * @param blocked The blocking status.
     */
    private void setRoomBlockedFromSender(boolean blocked) {
        // Shares the info bar and the composer with setRoomBlockedFromRecipient, so whichever of
        // the two runs last decides what is shown.
        mInfoContainer.setVisibility(blocked ? View.VISIBLE : View.GONE);
        mInfoText.setText(blocked ? "Έχετε μπλοκάρει αυτή την συνομιλία." : null);
        mMessageComposer.setVisibility(blocked ? View.GONE : View.VISIBLE);
    }

    /**
     * Visually indicates that this 1-1 conversation is being blocked by the recipient {@link User}.
     *
     * @param blocked The blocking status.
     */
    private void setRoomBlockedFromRecipient(boolean blocked) {
        mInfoContainer.setVisibility(blocked ? View.VISIBLE : View.GONE);
        mInfoText.setText(blocked ? "Δεν μπορείτε να απαντήσετε σε αυτή τη συνομιλία." : null);
        mMessageComposer.setVisibility(blocked ? View.GONE : View.VISIBLE);
    }

    /**
     * Load messages for this room/conversation, without any offset and limit.
     */
    private void loadMessagesExclusively() {
        // The result is posted to the main thread. A null pair means the request or parsing
        // failed, and an empty list is also treated as a failure; both show a toast and close the
        // screen.
        getMessages(messages -> mHandler.post(() -> {
            if (messages == null) {
                Toast.makeText(this, "Αποτυχία φόρτωσης μηνυμάτων, παρακαλώ ξανά δοκίμασε αργότερα.", Toast.LENGTH_SHORT).show();
                finish();
            } else if (messages.first.isEmpty()) {
                Toast.makeText(this, "Αποτυχία φόρτωσης μηνύματων, ίσως ο χρήστης έχει διαγράψει τον λογαριασμό του.", Toast.LENGTH_LONG).show();
                finish();
            } else {
                List<MessageModel> list = messages.first;
                int itemCount = list.size();
                // Rows are added in the reverse of the server's order: with three entries [a, b,
                // c] the adapter holds c, b, a.
                for (int i = itemCount - 1; i >= 0; i--) {
                    mAdapter.add(list.get(i));
                }
                mMessageList.postDelayed(() -> mMessageList.smoothScrollToPosition(itemCount), 100);
                // Unboxing is fine here: getMessages sets this flag from the first element, so a
                // non-empty list never carries a null flag.
                boolean blockedFromRecipient = messages.second;
                // A block by the recipient takes precedence; only when it is absent does the
                // room's own blocked state decide the info bar.
                if (blockedFromRecipient) {
                    setRoomBlockedFromRecipient(true);
                } else {
                    setRoomBlockedFromSender(mMessageRoom.isBlocked());
                }
                // The toolbar menu is built only after a successful load, which is why
                // mToolbarMenu may still be null during loading.
                dispatchToolbarMenuCreation(blockedFromRecipient);
            }
            // Runs in all three outcomes. notifyMessagesRead also runs in each of them, including
            // right after finish().
            mProgressView.setVisibility(View.INVISIBLE);

            notifyMessagesRead();
        }));
    }

    /**
     * Notifies the server that the {@link MessageModel messages} of this {@link MessageRoom room}
     * have been read, if the last one was not sent by the current user.
     */
    private void notifyMessagesRead() {
        // Decides from the room's stored last message, not from the loaded list. If its sender
        // equals the current user, nothing is sent.
        MessageModel message = mMessageRoom.getLastMessage();
        if (message != null && !message.getSender().equals(mCurrentUser)) {
            FormBody body = new FormBody.Builder(Api.CHARSET_UTF_8)
                    .add("room_uuid", mMessageRoom.getUuid())
                    .add("recipient_id", String.valueOf(mMessageRoom.getRecipient().getId()))
                    .build();
            String url = Api.formatEndpoint("https://api.example/noted/v1/messenger/%d/messages/read",
                    UManager.getPersistedUserOrThrow(this).getId());
            // On success other screens receive ACTION_ROOM_MESSAGES_READ_SENDER with this room; a
            // failure only logs.
            Api.post(url, body, response -> {
                Boolean success = Misc.parseJsonSuccess(response);
                if (success != null && success) {
                    mObserverManager.notifyObservers(DataObserverManager.ACTION_ROOM_MESSAGES_READ_SENDER, mMessageRoom);
                } else {
                    Log.e(TAG, "notifyMessagesRead: Failed to mark messages as read.");
                }
            });
        }
    }

    /**
     * Inflates the toolbar {@link Menu} and sets up its {@link MenuItem items} for the current room.
     *
     * @param isBlockedFromRecipient Whether the "block" menu option is hidden.
     */
    private void dispatchToolbarMenuCreation(boolean isBlockedFromRecipient) {
        // inflateMenu adds the menu's items to the toolbar each time it runs.
        mToolbar.inflateMenu(R.menu.menu_act_chat_room);
        mToolbarMenu = mToolbar.getMenu();
        MenuItem blockItem = mToolbarMenu.findItem(R.id.room_block);
        // The block item is hidden while the recipient blocks the room. Otherwise its title offers
        // the opposite of the room's current blocked state.
        blockItem.setVisible(!isBlockedFromRecipient);
        blockItem.setTitle(mMessageRoom.isBlocked() ? R.string.act_chat_room_unblock : R.string.act_chat_room_block);
        MenuItem muteItem = mToolbarMenu.findItem(R.id.room_mute_notifications);
        // The mute title follows the room's muted state, read through the context.
        muteItem.setTitle(mMessageRoom.isMuted(this) ? R.string.act_chat_room_unmute_notifications : R.string.act_chat_room_mute_notifications);
    }

    /**
     * Retrieves all {@link MessageModel messages} that belong to the {@link User recipient user} and
     * the {@link User current authenticated user} for this {@link MessageRoom messenger room}.
     *
     * @param callback a {@link Consumer consumer} to implement the desired results of this function.
     */
    private void getMessages(@NonNull Consumer<Pair<List<MessageModel>, Boolean>> callback) {
        int userId = mCurrentUser.getId();
        String url = Api.formatEndpoint("https://api.example/noted/v1/messenger/%d/messages", userId);
        // HttpUrl.parse returns null for a malformed URL; requireNonNull turns that into an
        // exception right away.
        HttpUrl httpUrl = Objects.requireNonNull(HttpUrl.parse(url))
                .newBuilder()
                .addQueryParameter("room_uuid", mMessageRoom.getUuid())
                .addQueryParameter("recipient_id", String.valueOf(mMessageRoom.getRecipient().getId()))
                .build();
        // The body is a JSON array of message objects. Any exception, whether from IO, JSON or
        // MessageModel.parse, is logged and reported as a null result.
        Api.get(httpUrl, body -> {
            try {
                JSONArray array = new JSONArray(body.string());
                List<MessageModel> messageModels = new ArrayList<>(array.length());
                Boolean blockedFromRecipient = null;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    // A row whose user_id is the current user's id gets mCurrentUser as its
                    // sender; any other id is attributed to the recipient.
                    User user = object.getInt("user_id") == mCurrentUser.getId() ? mCurrentUser : mRecipientUser;
                    messageModels.add(MessageModel.parse(this, user, object));
                    // The blocked flag is taken from the first element only. A missing or
                    // JSON-null "room_blocked" gives false, 1 gives true, and any other number
                    // gives false. With an empty array the flag stays null.
                    if (blockedFromRecipient == null) {
                        blockedFromRecipient = !object.isNull("room_blocked") && object.getInt("room_blocked") == 1;
                    }
                }
                callback.accept(Pair.create(messageModels, blockedFromRecipient));
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                callback.accept(null);
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerModelAdapter<MessageModel> adapter, RecyclerView.ViewHolder holder, int viewType, @NonNull MessageModel model, int position) {
        // The _MINE view types are sent messages, the others received ones.
        TextView textView = holder.itemView.findViewById(R.id.message_timestamp);
        // Text rows, both sent and received, take their content from the MessageText model.
        if (viewType == MessageModel.VIEW_TYPE_TEXT_MINE || viewType == MessageModel.VIEW_TYPE_TEXT) {
            MessageText message = (MessageText) model;
            TextView messageTextView = holder.itemView.findViewById(R.id.message_content);
            messageTextView.setText(message.getContent());
        } else if (viewType == MessageModel.VIEW_TYPE_IMAGE_MINE || viewType == MessageModel.VIEW_TYPE_IMAGE) {
            // Only received image rows show the sender's avatar next to the image.
            if (viewType == MessageModel.VIEW_TYPE_IMAGE) {
                ImageView imageView = holder.itemView.findViewById(R.id.message_user_image);
                imageView.setImageResource(model.getSender().getImageDelegate());
            }

            MessageImage message = (MessageImage) model;
            ImageView imageView = holder.itemView.findViewById(R.id.message_image);
            // Tapping the image opens it full screen in PhotoViewActivity.
            imageView.setOnClickListener(view -> startActivity(PhotoViewActivity.createIntent(this, message.getImageUri())));

            RequestOptions options = RequestOptions.centerCropTransform();
            // centerCrop fills the view, and thumbnail(0.1f) first shows a preview at a tenth of
            // the size while the full image loads.
            Glide.with(this)
                    .load(message.getImageUri())
                    .apply(options)
                    .thumbnail(0.1f)
                    .into(imageView);
        }

        if (viewType == MessageModel.VIEW_TYPE_IMAGE_MINE || viewType == MessageModel.VIEW_TYPE_TEXT_MINE) {
            CircularProgressView progressView = holder.itemView.findViewById(R.id.progress_view);
            ImageView seenImageView = holder.itemView.findViewById(R.id.message_seen);
            // ID_IN_QUEUE marks a message still being sent and ID_FAILED one that failed. Both are
            // set only on the current user's outgoing messages.
            if (model.getId() == MessageModel.ID_IN_QUEUE) { // temporary message
                // INVISIBLE keeps the timestamp's space so the row does not change height. The
                // click listener is cleared because recycled rows may still hold the retry
                // listener of an earlier failed message.
                seenImageView.setVisibility(View.GONE);
                textView.setVisibility(View.INVISIBLE);
                textView.setOnClickListener(null);
                progressView.setVisibility(View.VISIBLE);
            } else if (model.getId() == MessageModel.ID_FAILED) { // failed message, tap to retry
                seenImageView.setVisibility(View.GONE);
                textView.setText(R.string.act_chat_room_msg_fail);
                textView.setVisibility(View.VISIBLE);
                // The retry uses the position this row was bound with, and the message model's own
                // content or image URI. A remote (http) image URI is a GIF, sent again by its URL.
                textView.setOnClickListener(view -> {
                    if (model instanceof MessageText) {
                        preDispatchTextMessage(((MessageText) model).getContent(), position);
                    } else {
                        Uri imageUri = ((MessageImage) model).getImageUri();
                        preDispatchImageMessage(imageUri, imageUri.getScheme().startsWith("http"), false, position);
                    }
                });
                progressView.setVisibility(View.GONE);
            } else {
                // A delivered outgoing row shows its formatted day and a seen mark once isSeen is
                // true.
                textView.setText(Misc.getFormattedDayForItem(model.getDateTime()));
                textView.setVisibility(View.VISIBLE);
                textView.setOnClickListener(null);
                progressView.setVisibility(View.GONE);
                seenImageView.setVisibility(model.isSeen() ? View.VISIBLE : View.GONE);
            }
        } else {
            // Received rows always show the timestamp and the recipient's avatar, whatever their
            // id.
            textView.setText(Misc.getFormattedDayForItem(model.getDateTime()));
            ImageView imageView = holder.itemView.findViewById(R.id.message_user_image);
            imageView.setImageResource(mRecipientUser.getImageDelegate());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.msg_image:
                // Both storage permissions are needed. Request code 100 is handled in
                // onRequestPermissionsResult, which clicks this button again when permission is
                // granted.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    }, 100);
                    return;
                }
                // Choices 0, 1 and 2 map to camera (1230), gallery (1231) and GIF search
                // (GifSearchActivity.REQUEST_CODE). onActivityResult keys on these request codes.
                Dialogs.getSelectImageDialog(this, (dialog, itemView, which, text) -> {
                    switch (which) {
                        case 0:
                            dispatchTakePictureIntent();
                            break;
                        case 1:
                            dispatchPickPictureIntent();
                            break;
                        case 2:
                            startActivityForResult(new Intent(this, GifSearchActivity.class), GifSearchActivity.REQUEST_CODE);
                            break;
                    }
                }).show();
                break;
            case R.id.msg_send:
                // The send button is shown only while the trimmed text is non-empty, so this sends
                // the trimmed draft.
                preDispatchTextMessage(mMessageContent.getText().toString().trim());
                break;
        }
    }

    private void preDispatchTextMessage(@NonNull String messageText) {
        preDispatchTextMessage(messageText, INVALID_ITEM_INDEX);
    }

    private void preDispatchTextMessage(@NonNull String messageText, int itemPosition) {
        // A text containing a URL is refused before any row is added, so the draft, or the failed
        // row on a retry, stays as it was.
        if (Misc.isSequenceContainingUrl(messageText)) {
            Dialogs.getUrlForbiddenDialog(this).show();
            return;
        }
        // While the request that creates the room is out, another text would create a second
        // room, so it stays in the box until the room exists.
        if (mIsFirstMessagePending && mDeletedRoom == null && mIsRoomRequestPending) {
            return;
        }

        // A retry sends the failed item's own text, so the draft in the box stays.
        if (itemPosition == INVALID_ITEM_INDEX) {
            mMessageContent.setText(null);
        }
        // A retry reuses the failed item already in the adapter, so its id can move from ID_FAILED back
        // to a real id once the send succeeds.
        MessageModel message = itemPosition == INVALID_ITEM_INDEX
                ? createTemporaryMessageTextModel(messageText)
                : mAdapter.getItem(itemPosition);
        // For a new row the index is the current count, the position add() appends at. For
        // example, with 5 rows the temporary message goes to 5 and the callback later calls set(5,
        // ...).
        final int index = itemPosition == INVALID_ITEM_INDEX ? mAdapter.getItemCount() : itemPosition;
        if (itemPosition == INVALID_ITEM_INDEX) {
            mAdapter.add(message);
        } else {
            mAdapter.set(itemPosition, message);
        }
        // Scrolls after a short delay so the list has laid out the new row first.
        mMessageList.postDelayed(() -> mMessageList.smoothScrollToPosition(mAdapter.getItemCount()), 100);
        // A new room with no deleted room to revive creates the room together with this text;
        // every other case sends to an existing room.
        if (mIsFirstMessagePending && mDeletedRoom == null) {
            mIsRoomRequestPending = true;
            dispatchMessageAndRoom(messageText, body -> mHandler.post(() -> {
                // Cleared in every outcome, so after a failed create the failed row can be retried
                // or a new text sent.
                mIsRoomRequestPending = false;
                if (body != null) {
                    try {
                        message.setId(body.getInt("message_id"));
                        message.setDateTimeCurrent();

                        // The room is built from the response's room_id and room_uuid, the
                        // recipient and this message as its last message.
                        mMessageRoom = new MessageRoom(
                                body.getInt("room_id"),
                                body.getString("room_uuid"),
                                mRecipientUser,
                                null,
                                message,
                                false
                        );
                        // Now that mMessageRoom exists, image sends and the toolbar menu become
                        // available.
                        setImageDispatchEnabled(true);
                        dispatchToolbarMenuCreation(false);
                        mEmptyStateView.setVisibility(View.GONE);
                        mObserverManager.notifyObservers(DataObserverManager.ACTION_ROOM_CREATED, mMessageRoom);
                        mObserverManager.notifyObservers(DataObserverManager.ACTION_NOTE_RESERVED);
                        // Stores the new room's uuid in the app's private preferences under
                        // AppDelegate's key.
                        getSharedPreferences("gr.teltetec.noted.native.preferences", MODE_PRIVATE)
                                .edit()
                                .putString(AppDelegate.KEY_CHAT_ROOM_ACTIVITY_ROOM_UUID, mMessageRoom.getUuid())
                                .apply();
                        // From here on, sends go through the dispatchMessage branch below. A
                        // JSONException before this line leaves the flag set and marks the message
                        // failed.
                        mIsFirstMessagePending = false;
                    } catch (JSONException e) {
                        Log.e(TAG, "preDispatchTextMessage: ", e);
                        message.setId(MessageModel.ID_FAILED);
                    }
                } else {
                    message.setId(MessageModel.ID_FAILED);
                }
                // Rebinds the row so it leaves the pending state: a real id shows the timestamp,
                // and ID_FAILED shows the retry text.
                mAdapter.set(index, message);
            }));
        } else {
            // While a deleted room is set, texts go to it rather than to mMessageRoom, which is
            // still null then.
            MessageRoom messageRoom = mDeletedRoom != null ? mDeletedRoom : mMessageRoom;
            dispatchMessage(this, messageRoom, MessageModel.TYPE_TEXT, messageText, messageId -> mHandler.post(() -> {
                if (messageId != null) {
                    message.setId(messageId);
                    message.setDateTimeCurrent();
                    // The first successful send to a deleted room revives it: it becomes
                    // mMessageRoom, with the same UI changes and notifications as a created room,
                    // plus a request to switch navigation tab 1.
                    if (mDeletedRoom != null) {
                        mMessageRoom = mDeletedRoom;
                        mMessageRoom.setLastMessage(message);
                        mDeletedRoom = null;
                        setImageDispatchEnabled(true);
                        dispatchToolbarMenuCreation(false);
                        mEmptyStateView.setVisibility(View.GONE);
                        mObserverManager.notifyObservers(DataObserverManager.ACTION_ROOM_CREATED, mMessageRoom);
                        mObserverManager.notifyObservers(DataObserverManager.ACTION_NOTE_RESERVED);
                        mObserverManager.notifyObservers(DataObserverManager.ACTION_REQUEST_NAVIGATION_TAB_CHANGE, 1);
                        getSharedPreferences("gr.teltetec.noted.native.preferences", MODE_PRIVATE)
                                .edit()
                                .putString(AppDelegate.KEY_CHAT_ROOM_ACTIVITY_ROOM_UUID, mMessageRoom.getUuid())
                                .apply();
                        mIsFirstMessagePending = false;
                    } else {
                        // For a room that already existed, other screens only hear about its new
                        // last message.
                        mObserverManager.notifyObservers(DataObserverManager.ACTION_ROOM_LAST_MESSAGE_CHANGED, mMessageRoom, message);
                    }
                } else {
                    message.setId(MessageModel.ID_FAILED);
                }
                // Rebinds the row at the index captured before the request, leaving the pending
                // state for a timestamp or the retry text.
                mAdapter.set(index, message);
            }));
        }
    }

    /**
     * ID_IN_QUEUE makes the row render as pending until the server assigns a real id.
     */
    private MessageText createTemporaryMessageTextModel(@NonNull String messageText) {
        User sender = UManager.getPersistedUserOrThrow(this);
        return new MessageText(MessageModel.ID_IN_QUEUE, sender.getId(), sender, null, messageText, false);
    }

    private void preDispatchImageMessage(@NonNull Uri imageUri, boolean isGifDelegate, boolean isFileProvider) {
        preDispatchImageMessage(imageUri, isGifDelegate, isFileProvider, INVALID_ITEM_INDEX);
    }

    private void preDispatchImageMessage(@NonNull Uri imageUri, boolean isGifDelegate, boolean isFileProvider, int itemPosition) {
        // Unlike texts, images have no URL check and no pending-room guard. They rely on the image
        // button being disabled until mMessageRoom exists, since postDispatchImageMessage sends to
        // it.
        MessageModel message = itemPosition == INVALID_ITEM_INDEX
                ? createTemporaryMessageImageModel(imageUri)
                : mAdapter.getItem(itemPosition);
        final int index = itemPosition == INVALID_ITEM_INDEX ? mAdapter.getItemCount() : itemPosition;
        if (itemPosition == INVALID_ITEM_INDEX) {
            mAdapter.add(message);
        } else {
            mAdapter.set(itemPosition, message);
        }
        mMessageList.postDelayed(() -> mMessageList.smoothScrollToPosition(mAdapter.getItemCount()), 100);
        if (isGifDelegate) {
            // A GIF is already hosted, so its URL is sent directly without compression or upload.
            postDispatchImageMessage(imageUri.toString(), message, index);
        } else {
            File file;
            if (isFileProvider) {
                file = new File(imageUri.getPath());
            } else {
                file = Misc.imageUriToFile(this, imageUri);
            }
            if (file == null) {
                message.setId(MessageModel.ID_FAILED);
                mAdapter.set(index, message);
                Toast.makeText(this, R.string.err_image_file_attach, Toast.LENGTH_SHORT).show();
                return;
            }
            // The steps run in order: compress, upload, then send the uploaded URL. Any failed
            // step marks the message ID_FAILED so it can be retried.
            Misc.compressImage(this, file, compressedFile -> {
                if (compressedFile != null) {
                    // The upload result is posted to the main thread before the row and the toast
                    // are updated.
                    Api.uploadImageFile(compressedFile, imageUrl -> mHandler.post(() -> {
                        if (imageUrl != null) {
                            postDispatchImageMessage(imageUrl, message, index);
                        } else {
                            message.setId(MessageModel.ID_FAILED);
                            mAdapter.set(index, message);
                            Toast.makeText(ConversationActivity.this, R.string.err_image_upload, Toast.LENGTH_LONG).show();
                        }
                    }));
                } else {
                    message.setId(MessageModel.ID_FAILED);
                    mAdapter.set(index, message);
                    Toast.makeText(this, R.string.err_image_file_attach, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Image messages are sent as TYPE_IMAGE with the uploaded URL as content.
     */
    private void postDispatchImageMessage(@NonNull String imageUrl, @NonNull MessageModel message, int position) {
        // Sends to mMessageRoom, never to mDeletedRoom; on success other screens hear about the
        // new last message.
        dispatchMessage(this, mMessageRoom, MessageModel.TYPE_IMAGE, imageUrl, messageId -> mHandler.post(() -> {
            if (messageId != null) {
                message.setId(messageId);
                message.setDateTimeCurrent();
                mObserverManager.notifyObservers(DataObserverManager.ACTION_ROOM_LAST_MESSAGE_CHANGED, mMessageRoom, message);
            } else {
                message.setId(MessageModel.ID_FAILED);
            }
            mAdapter.set(position, message);
        }));
    }

    private MessageImage createTemporaryMessageImageModel(@NonNull Uri imageUri) {
        User sender = UManager.getPersistedUserOrThrow(this);
        // The temporary row shows the local URI. Only its id is replaced later, so a failed row
        // still holds the local image for a retry.
        return new MessageImage(MessageModel.ID_IN_QUEUE, sender.getId(), sender, null, imageUri, false);
    }

    /**
     * Sends a post request to the server in order to create a {@link MessageModel message} and a
     * {@link MessageRoom room} at the same time.
     *
     * @param messageContent the message.
     * @param callback a {@link Consumer callback} to process the response of this operation.
     */
    private void dispatchMessageAndRoom(@NonNull String messageContent, @NonNull Consumer<JSONObject> callback) {
        // The request carries only the text and the recipient id; the server answers with the new
        // message's and room's ids.
        FormBody body = new FormBody.Builder(Api.CHARSET_UTF_8)
                .add("message_content", messageContent)
                .add("recipient_id", String.valueOf(mRecipientUser.getId()))
                .build();
        String url = Api.formatEndpoint("https://api.example/noted/v1/messenger/%d/room",
                UManager.getPersistedUserOrThrow(this).getId());
        Api.post(url, body, response -> {
            try {
                JSONObject object = new JSONObject(response.string());
                // A missing or false "success" is reported as null. On success the whole response
                // object is passed on, and the caller reads message_id, room_id and room_uuid from
                // it.
                boolean success = object.optBoolean("success", false);
                callback.accept(!success ? null : object);
            } catch (Exception e) {
                Log.e(TAG, "dispatchMessageAndRoom: ", e);
                callback.accept(null);
            }
        });
    }

    /**
     * Sends a {@link MessageModel message} to an existing {@link MessageRoom room}.
     *
     * @param context a {@link Context} instance.
     * @param room the room that the message will be associated with.
     * @param type the type of the message.
     * @param messageContent the content of the message.
     * @param callback a {@link Consumer callback} to process the response of this operation.
     */
    public static void dispatchMessage(@NonNull Context context, @NonNull MessageRoom room, int type,
                                       @NonNull String messageContent, @NonNull Consumer<Integer> callback) {
        // Static so other screens can send to a room; the context is used only to find the current
        // user's id for the endpoint.
        FormBody body = new FormBody.Builder(Api.CHARSET_UTF_8)
                .add("room_uuid", room.getUuid())
                .add("recipient_id", String.valueOf(room.getRecipient().getId()))
                .add("type", String.valueOf(type))
                .add("content", messageContent)
                .build();
        String url = Api.formatEndpoint("https://api.example/noted/v1/messenger/%d/messages",
                UManager.getPersistedUserOrThrow(context).getId());
        Api.post(url, body, response -> {
            try {
                JSONObject object = new JSONObject(response.string());
                // A missing "id" throws and is reported as null, and -1 is also mapped to null, so
                // callers see a single failure value. For example {"id":42} gives 42.
                int messageId = object.getInt("id");
                callback.accept(messageId == -1 ? null : messageId);
            } catch (Exception e) {
                Log.e(TAG, "dispatchMessage: ", e);
                callback.accept(null);
            }
        });
    }

    private void dispatchTakePictureIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no installed app handles image capture, so the user
        // gets a toast instead of a crash.
        if (intent.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, "Δεν βρέθηκε εφαρμογή για κάμερα.", Toast.LENGTH_LONG).show();
            return;
        }

        // Cleared first so that a failed file creation does not leave an older file as the camera
        // target.
        mCapturedImageFile = null;
        try {
            mCapturedImageFile = createImageFile();
        } catch (IOException error) {
            Toast.makeText(this, "Αποτυχία προσωρινής εγγραφής εικόνας. Βεβαιωθείτε πως ο αποθηκευτικός χώρος ειναι εγγάψιμος.", Toast.LENGTH_LONG).show();
            Log.e(TAG, String.valueOf(error.getMessage()));
        }

        if (mCapturedImageFile == null) {
            return;
        }
        // EXTRA_OUTPUT makes the camera app write the full-size photo into this file. Request code
        // 1230 is matched in onActivityResult.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Misc.getFileUri(this, mCapturedImageFile));
        startActivityForResult(intent, 1230);
    }

    private File createImageFile() throws IOException {
        // File.createTempFile adds a unique part between the prefix "cam_<millis>_" and ".jpg". If
        // getExternalFilesDir returns null, the file goes to the default temporary directory.
        String prefix = "cam_" + DateTime.now().getMillis() + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(prefix, ".jpg", storageDir);
    }

    private void dispatchPickPictureIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Επέλεξε μία εικόνα"), 1231);
    }

    @Override
    public boolean onItemLongClick(RecyclerView.ViewHolder holder, int viewType, @NonNull MessageModel item, int position) {
        // The popup is anchored to the pressed row and inflated from the text or the image menu.
        // Returning true consumes the long press.
        PopupMenu popupMenu = new PopupMenu(this, holder.itemView, Gravity.TOP | Gravity.END);
        boolean isTextMessage = item instanceof MessageText;
        popupMenu.inflate(isTextMessage ? R.menu.menu_message_text : R.menu.menu_message_image);
        // Popup and toolbar items share onMenuItemClick below; ids it does not handle return
        // false.
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.room_edit_alias:
                Api.getEditAliasDialog(this, mMessageRoom).show();
                return true;
            case R.id.room_block:
                MaterialDialog blockProgressDialog = Dialogs.getDefaultProgressDialog(this).show();
                // The target is the opposite of the current state. Local state, UI, observers and
                // the item title change only after the server confirms; the progress dialog is
                // dismissed in both outcomes.
                boolean blocked = !mMessageRoom.isBlocked();
                Api.setRoomBlocked(mMessageRoom, blocked, success -> mHandler.post(() -> {
                    if (success != null && success) {
                        mMessageRoom.setIsBlocked(blocked);
                        setRoomBlockedFromSender(blocked);
                        mObserverManager.notifyObservers(DataObserverManager.ACTION_ROOM_BLOCKED_SENDER, mMessageRoom, blocked);
                        mToolbarMenu.findItem(R.id.room_block).setTitle(blocked ? R.string.act_chat_room_unblock
                                : R.string.act_chat_room_block);
                    } else {
                        Toast.makeText(this, "Αποτυχία αιτήματος, προσπαθήστε ξανά αργότερα.", Toast.LENGTH_SHORT).show();
                    }
                    blockProgressDialog.dismiss();
                }));
                return true;
            case R.id.room_mute_notifications:
                // A false return from toggleMuted is treated as failure and leaves the title
                // unchanged. Observers are notified in both outcomes.
                if (!mMessageRoom.toggleMuted(this)) {
                    Toast.makeText(this, "Αποτυχία ολοκλήρωσης αιτήματος.", Toast.LENGTH_SHORT).show();
                } else {
                    mToolbarMenu.findItem(R.id.room_mute_notifications).setTitle(
                            mMessageRoom.isMuted(this)
                                    ? R.string.act_chat_room_unmute_notifications
                                    : R.string.act_chat_room_mute_notifications
                    );
                    Toast.makeText(this, mMessageRoom.isMuted(this)
                            ? "Οι ειδοποιήσεις απενεργοποιήθηκαν με επιτυχία."
                            : "Οι ειδοποιήσεις ενεργοποιήθηκαν με επιτυχία.", Toast.LENGTH_SHORT).show();
                }
                mObserverManager.notifyObservers(DataObserverManager.ACTION_ROOM_MUTED, mMessageRoom);
                return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100:
                // grantResults[0] is for the write permission, the first one requested. On grant,
                // performClick reruns onClick, which checks both permissions again before showing
                // the picker.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mMessageImage.performClick();
                } else {
                    Toast.makeText(this, "You should grant permissions to access storage in order to use this feature.", Toast.LENGTH_LONG).show();
                    // On denial the app's settings screen is opened so the user can grant storage
                    // access there.
                    Misc.openApplicationSettings(this);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case GifSearchActivity.REQUEST_CODE: {
                if (resultCode == RESULT_OK) {
                    GiphyGifDelegate delegate = data.getParcelableExtra(GifSearchActivity.EXTRA_IMAGE_STREAM);
                    // The GIF's remote URL is passed with isGifDelegate true, so it is sent
                    // without upload.
                    preDispatchImageMessage(Uri.parse(delegate.getUrl()), true, false);
                }
                break;
            }
            case 1230: {
                if (resultCode == RESULT_OK) {
                    preDispatchImageMessage(Uri.fromFile(mCapturedImageFile), false, true);
                }
                // Cleared whatever the result, so a later camera request starts from a fresh file.
                mCapturedImageFile = null;
                break;
            }
            case 1231: {
                if (resultCode == RESULT_OK) {
                    // data.getData() is the picked content URI, which is resolved to a file before
                    // compression.
                    preDispatchImageMessage(data.getData(), false, false);
                }
                break;
            }
        }
    }

    @Override
    public void onDataInvalidated(@NonNull String id, Object... objects) {
        switch (id) {
            case DataObserverManager.ACTION_ROOM_ALIAS_CHANGED:
                // objects[1] carries the new alias, and null signals a failed change, which only
                // shows a toast.
                String newAlias = (String) objects[1];
                if (newAlias == null) {
                    Toast.makeText(this, "Ο ορισμός του ψευδώνυμου απέτυχε, ξανα δοκίμασε αργότερα!", Toast.LENGTH_SHORT).show();
                    return;
                }
                mRecipientTitle.setText(newAlias);
                break;
            case DataObserverManager.ACTION_ROOM_MESSAGE_RECEIVED:
                // Before a new room exists, incoming messages cannot belong to this screen and are
                // ignored.
                if (mMessageRoom == null) {
                    return;
                }
                // objects[0] is the message's room and objects[1] the message; only rooms with
                // this screen's uuid are appended.
                String uuid = ((MessageRoom) objects[0]).getUuid();
                if (uuid.equals(mMessageRoom.getUuid())) {
                    MessageModel message = (MessageModel) objects[1];
                    mAdapter.add(message);
                    mMessageRoom.setLastMessage(message);
                    mMessageList.postDelayed(() -> mMessageList.smoothScrollToPosition(mAdapter.getItemCount()), 100);
                    if (mIsFirstMessagePending) {
                        setImageDispatchEnabled(true);
                    }
                    mIsFirstMessagePending = false;
                }
                break;
            case DataObserverManager.ACTION_ROOM_BLOCKED_RECIPIENT:
                if (mMessageRoom == null) {
                    return;
                }
                // Here objects[0] is the room uuid as a String and objects[1] the unboxed blocked
                // flag.
                String blockedUuid = (String) objects[0];
                if (blockedUuid.equals(mMessageRoom.getUuid())) {
                    boolean blocked = (boolean) objects[1];
                    setRoomBlockedFromRecipient(blocked);
                    // While the messages load the menu is not there yet; it is made from their flag.
                    if (mToolbarMenu != null) {
                        MenuItem blockItem = mToolbarMenu.findItem(R.id.room_block);
                        blockItem.setVisible(!blocked);
                    }
                }
                break;
            case DataObserverManager.ACTION_ROOM_MESSAGES_READ_RECIPIENT:
                if (mMessageRoom == null) {
                    return;
                }
                // objects[1] lists the message ids the recipient has read. Each row whose id is in
                // that list is marked seen and rebound, which shows its seen mark.
                String roomUuid = (String) objects[0];
                if (roomUuid.equals(mMessageRoom.getUuid())) {
                    //noinspection unchecked
                    List<Integer> messageIds = (List<Integer>) objects[1];
                    for (int i = 0; i < mAdapter.getItemCount(); i++) {
                        MessageModel item = mAdapter.getItem(i);
                        if (StreamSupport.stream(messageIds).anyMatch(messageId -> item.getId() == messageId)) {
                            item.setSeen(true);
                            mAdapter.set(i, item);
                        }
                    }
                }
                break;
            default:
                // Reached only for an action this activity did not register in onCreate.
                throw new AssertionError();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may outlive this activity, and the recreated one reads its file and sends
        // the shot to its room.
        outState.putSerializable(KEY_CAPTURED_IMAGE_FILE, mCapturedImageFile);
        // In new-room mode before creation this saves null, so a recreated screen reads the intent
        // again and stays in new-room mode.
        outState.putParcelable(EXTRA_ROOM, mMessageRoom);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registrations in onCreate; one that was never made is ignored.
        DataObserverManager.getInstance()
                .unregisterObserver(DataObserverManager.ACTION_ROOM_ALIAS_CHANGED, this)
                .unregisterObserver(DataObserverManager.ACTION_ROOM_MESSAGE_RECEIVED, this)
                .unregisterObserver(DataObserverManager.ACTION_ROOM_BLOCKED_RECIPIENT, this)
                .unregisterObserver(DataObserverManager.ACTION_ROOM_MESSAGES_READ_RECIPIENT, this);
    }

    public static Intent createIntent(@NonNull Context context, @NonNull MessageRoom messageRoom) {
        // Opens an existing room; onCreate loads its messages and leaves the composer hidden until
        // the blocked state is known.
        Intent intent = new Intent(context, ConversationActivity.class);
        intent.putExtra(EXTRA_ROOM, messageRoom);
        return intent;
    }

    public static Intent createNewRoomIntent(@NonNull Context context, @NonNull User user) {
        // Opens new-room mode for this user, with no room until the first text is sent.
        Intent intent = new Intent(context, ConversationActivity.class);
        intent.putExtra(EXTRA_NEW_ROOM, true);
        intent.putExtra(EXTRA_NEW_ROOM_USER, user);
        return intent;
    }

}
