package gr.teltetec.noted.fragment;

import android.app.Activity;
import android.app.ActivityOptions;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import gr.teltetec.noted.R;
import gr.teltetec.noted.activity.ConversationActivity;
import gr.teltetec.noted.adapter.RecyclerModelAdapter;
import gr.teltetec.noted.core.Api;
import gr.teltetec.noted.core.DataObserver;
import gr.teltetec.noted.core.DataObserverManager;
import gr.teltetec.noted.core.Misc;
import gr.teltetec.noted.core.UManager;
import gr.teltetec.noted.core.UNotificationManager;
import gr.teltetec.noted.core.helper.Dialogs;
import gr.teltetec.noted.entity.MessageImage;
import gr.teltetec.noted.entity.MessageModel;
import gr.teltetec.noted.entity.MessagePost;
import gr.teltetec.noted.entity.MessageRoom;
import gr.teltetec.noted.entity.MessageText;
import gr.teltetec.noted.entity.User;
import gr.teltetec.noted.view.EmptyStateView;

import java.util.ArrayList;
import java.util.List;

import java8.util.function.Consumer;

import okhttp3.FormBody;
import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONObject;

public class InboxFragment extends RefreshableListFragment implements RecyclerModelAdapter.OnBindViewHolderListener<MessageRoom>,
        RecyclerModelAdapter.OnItemClickListener<MessageRoom>, RecyclerModelAdapter.OnItemLongClickListener<MessageRoom>, DataObserver {

    private static final String TAG = "InboxFragment";
    private RecyclerModelAdapter<MessageRoom> mAdapter;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private final DataObserver mFragmentInvalidationObserver = (action, data) -> onRefresh();

    @Override
    protected void onCreateViewAfterViewStubInflated(View viewStubView, Bundle savedInstanceState) {
        super.onCreateViewAfterViewStubInflated(viewStubView, savedInstanceState);
        mAdapter = new RecyclerModelAdapter<>(mContext);
        mAdapter.addOnBindViewHolderListener(this);
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnItemLongClickListener(this);
        mItemList.setLayoutManager(new LinearLayoutManager(mContext));
        mItemList.setAdapter(mAdapter);
        mItemList.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL));

        DataObserverManager.getInstance().registerObserver(DataObserverManager.ACTION_ROOM_LAST_MESSAGE_CHANGED, this);
        DataObserverManager.getInstance().registerObserver(DataObserverManager.ACTION_ROOM_ALIAS_CHANGED, this);
        DataObserverManager.getInstance().registerObserver(DataObserverManager.ACTION_ROOM_MESSAGE_RECEIVED, this);
        DataObserverManager.getInstance().registerObserver(DataObserverManager.ACTION_ROOM_BLOCKED_SENDER, this);
        DataObserverManager.getInstance().registerObserver(DataObserverManager.ACTION_ROOM_CREATED, this);
        DataObserverManager.getInstance().registerObserver(DataObserverManager.ACTION_ROOM_MESSAGES_READ_SENDER, this);
        DataObserverManager.getInstance().registerObserver(DataObserverManager.ACTION_FRAGMENT_INVALIDATION, mFragmentInvalidationObserver);
        DataObserverManager.getInstance().registerObserver(DataObserverManager.ACTION_ROOM_MUTED, this);

        loadRoomsExclusively();
    }

    @Override
    public void onDestroyView() {
        DataObserverManager.getInstance().unregisterObserver(DataObserverManager.ACTION_ROOM_LAST_MESSAGE_CHANGED, this);
        DataObserverManager.getInstance().unregisterObserver(DataObserverManager.ACTION_ROOM_ALIAS_CHANGED, this);
        DataObserverManager.getInstance().unregisterObserver(DataObserverManager.ACTION_ROOM_MESSAGE_RECEIVED, this);
        DataObserverManager.getInstance().unregisterObserver(DataObserverManager.ACTION_ROOM_BLOCKED_SENDER, this);
        DataObserverManager.getInstance().unregisterObserver(DataObserverManager.ACTION_ROOM_CREATED, this);
        DataObserverManager.getInstance().unregisterObserver(DataObserverManager.ACTION_ROOM_MESSAGES_READ_SENDER, this);
        DataObserverManager.getInstance().unregisterObserver(DataObserverManager.ACTION_FRAGMENT_INVALIDATION, mFragmentInvalidationObserver);
        DataObserverManager.getInstance().unregisterObserver(DataObserverManager.ACTION_ROOM_MUTED, this);
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        loadRoomsExclusively();
    }

    private void loadRoomsExclusively() {
        if (mAdapter == null) {
            return;
        }
        mAdapter.clear();
        mProgressView.setVisibility(View.VISIBLE);
        mEmptyStateView.setVisibility(View.INVISIBLE);
        if (Misc.isNetworkInactive(mContext)) {
            mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NETWORK);
            mEmptyStateView.setVisibility(View.VISIBLE);
            mProgressView.setVisibility(View.INVISIBLE);
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }
        this.getMessageRooms(rooms -> mHandler.post(() -> {
            if (rooms != null) {
                if (rooms.isEmpty()) {
                    mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NO_MESSAGE_ROOMS);
                    mEmptyStateView.setVisibility(View.VISIBLE);
                } else {
                    mAdapter.addAll(rooms);
                }
            } else {
                mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NETWORK_FAILURE);
                mEmptyStateView.setVisibility(View.VISIBLE);
            }

            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            mProgressView.setVisibility(View.GONE);
            invalidateInboxCounter();
        }));
    }

    // The callback receives null when the request or the parsing fails.
    private void getMessageRooms(@NonNull Consumer<List<MessageRoom>> callback) {
        int userId = UManager.getPersistedUserOrThrow(mContext).getId();
        HttpUrl endpoint = HttpUrl.parse(Api.formatEndpoint("https://api.example/noted/v1/messenger/%d/room", userId));
        Api.get(endpoint, bodyResponse -> {
            try {
                String json = bodyResponse.string();
                JSONArray entities = new JSONArray(json);
                List<MessageRoom> rooms = new ArrayList<>(entities.length());
                for (int i = 0; i < entities.length(); i++) {
                    JSONObject entity = entities.getJSONObject(i);
                    MessageRoom room = MessageRoom.parse(mContext, entity);
                    rooms.add(room);
                }
                callback.accept(rooms);
            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
                callback.accept(null);
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerModelAdapter<MessageRoom> adapter, RecyclerView.ViewHolder holder, int viewType, @NonNull MessageRoom room, int position) {
        ImageView receiverImage = holder.itemView.findViewById(R.id.msg_receiver_image);
        TextView receiverTitle = holder.itemView.findViewById(R.id.msg_receiver_title);
        TextView lastMessageTimestamp = holder.itemView.findViewById(R.id.msg_last_timestamp);
        TextView lastMessageContent = holder.itemView.findViewById(R.id.msg_last_content);
        ImageView conversationMuted = holder.itemView.findViewById(R.id.conversation_muted);

        User receiver = room.getRecipient();
        User me = UManager.getPersistedUserOrThrow(mContext);
        receiverImage.setImageResource(receiver.getImageDelegate());
        receiverTitle.setText(room.getAlias() != null ? room.getAlias() : receiver.getUuid());

        MessageModel lastMessage = room.getLastMessage();

        if (lastMessage instanceof MessageText) {
            MessageText texted = (MessageText) lastMessage;
            lastMessageContent.setText(texted.isMine() ? "Εσύ: " + texted.getContent() : texted.getContent());
        } else if (lastMessage instanceof MessageImage) {
            lastMessageContent.setText(lastMessage.isMine() ? "Στείλατε μία εικόνα." : "Ο χρήστης έστειλε μία εικόνα.");
        } else if (lastMessage instanceof MessagePost) {
            lastMessageContent.setText(lastMessage.isMine() ? "Προωθήσατε μία δημοσίευση." : "Ό χρήστης σας προώθησε μία δημοσίεσυη.");
        }
        lastMessageTimestamp.setText(Misc.getFormattedDayForItem(lastMessage.getDateTime()));

        boolean isReadByUser = lastMessage.isSeen() || lastMessage.getSender().equals(me);
        if (isReadByUser) {
            receiverTitle.setTextColor(ContextCompat.getColor(mContext, R.color.textPrimary));
            receiverTitle.setTypeface(Typeface.DEFAULT);
            lastMessageContent.setTextColor(ContextCompat.getColor(mContext, R.color.textDefault));
            lastMessageContent.setTypeface(Typeface.DEFAULT);
            lastMessageTimestamp.setTextColor(ContextCompat.getColor(mContext, R.color.textSecondary));
        } else {
            int color = ContextCompat.getColor(mContext, R.color.textDark);
            receiverTitle.setTextColor(color);
            receiverTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            lastMessageContent.setTextColor(color);
            lastMessageContent.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            lastMessageTimestamp.setTextColor(color);
        }

        conversationMuted.setVisibility(room.isMuted(mContext) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onItemClick(RecyclerModelAdapter<MessageRoom> adapter, RecyclerView.ViewHolder holder, int viewType, @NonNull MessageRoom room, int position) {
        startActivity(ConversationActivity.createIntent(mContext, room),
                ActivityOptions.makeSceneTransitionAnimation((Activity)mContext).toBundle());
    }

    @Override
    public boolean onItemLongClick(RecyclerView.ViewHolder holder, int viewType, @NonNull MessageRoom room, int position) {
        String[] items = mContext.getResources().getStringArray(R.array.act_chat_room_context_menu);
        items[1] = getString(room.isMuted(mContext) ? R.string.act_chat_room_unmute_notifications : R.string.act_chat_room_mute_notifications);
        items[3] = getString(room.isBlocked() ? R.string.act_chat_room_unblock : R.string.act_chat_room_block);

        Dialogs.getDefaultDialogBuilder(mContext)
                .items(items)
                .itemsCallback((dialog, itemView, which, text) -> {
                    switch (which) {
                        case 0: {
                            Api.getEditAliasDialog(mContext, room).show();
                            break;
                        }
                        case 1: {
                            boolean isMuteSuccessful = room.toggleMuted(mContext);
                            if (isMuteSuccessful) {
                                Toast.makeText(mContext, room.isMuted(mContext) ? "Οι ειδοποιήσεις της συζήτησης απενεργοποιήθηκαν με επιτυχία." : "Οι ειδοποιήσεις της συζήτησης ενεργοποιήθηκαν με επιτυχία.", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(mContext, "Αποτυχία ολοκλήρωσης αιτήματος.", Toast.LENGTH_SHORT).show();
                            }
                            onDataInvalidated(DataObserverManager.ACTION_ROOM_MUTED, room);
                            break;
                        }
                        case 2: {
                            Dialogs.getDefaultDialogBuilder(mContext)
                                    .title("Διαγραφή ολόκληρης της συζήτησης;")
                                    .content("Εάν διαγράψεις το αντίγραφο αυτής της συζήτησης, δεν θα μπορείς να την επαναφέρεις.")
                                    .positiveText(R.string.act_chat_room_delete)
                                    .onPositive((materialDialog, dialogAction) -> deleteConversation(room))
                                    .negativeText(R.string.cancel)
                                    .show();
                            break;
                        }
                        case 3: {
                            MaterialDialog progressDialog = Dialogs.getDefaultProgressDialog(mContext).show();
                            final boolean shouldBlock = !room.isBlocked();
                            Api.setRoomBlocked(room, shouldBlock, success -> mHandler.post(() -> {
                                if (success != null && success) {
                                    room.setIsBlocked(shouldBlock);
                                } else {
                                    Toast.makeText(mContext, "Αποτυχία αιτήματος, προσπαθήστε ξανά αργότερα.", Toast.LENGTH_SHORT).show();
                                }
                                progressDialog.dismiss();
                            }));
                            break;
                        }
                    }
                }).show();
        return true;
    }

    private void deleteConversation(@NonNull final MessageRoom room) {
        MaterialDialog progressDialog = Dialogs.getDefaultProgressDialog(mContext).show();
        FormBody body = new FormBody.Builder(Api.CHARSET_UTF_8)
                .add("room_id", String.valueOf(room.getId()))
                .add("room_uuid", room.getUuid())
                .add("recipient_id", String.valueOf(room.getRecipient().getId()))
                .build();
        int userId = UManager.getPersistedUserOrThrow(mContext).getId();
        final String endpoint = Api.formatEndpoint("https://api.example/noted/v1/messenger/%d/room", userId);
        Api.delete(endpoint, body, response -> {
            Misc.onUi(() -> {
                Boolean success = Misc.parseJsonSuccess(response);
                if (success != null && success) {
                    mAdapter.remove(room);
                    invalidateInboxCounter();
                    if (mAdapter.isEmpty()) {
                        mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NO_MESSAGE_ROOMS);
                        mEmptyStateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(mContext, "Αποτυχία διαγραφής συζήτησης, ξανα δοκίμασε αργότερα.", Toast.LENGTH_SHORT).show();
                }
                progressDialog.dismiss();
            });
        });
    }

    @Override
    public void onDataInvalidated(@NonNull String action, Object... data) {
        switch (action) {
            case DataObserverManager.ACTION_ROOM_ALIAS_CHANGED: {
                String newAlias = (String) data[1];
                if (newAlias == null) {
                    Toast.makeText(mContext, "Ο ορισμός του ψευδώνυμου απέτυχε, ξανα δοκίμασε αργότερα!", Toast.LENGTH_SHORT).show();
                    return;
                }
                MessageRoom room = (MessageRoom) data[0];
                room.setAlias(newAlias);
                int targetIndex = mAdapter.indexOf(room);
                if (targetIndex != -1) {
                    mAdapter.set(targetIndex, room);
                }
                break;
            }
            case DataObserverManager.ACTION_ROOM_LAST_MESSAGE_CHANGED: {
                MessageModel lastMessage = (MessageModel) data[1];
                MessageRoom room = (MessageRoom) data[0];
                room.setLastMessage(lastMessage);
                int targetIndex = mAdapter.indexOf(room);
                if (targetIndex != -1) {
                    mAdapter.set(targetIndex, room);
                    mAdapter.sort(this::sortByDateTime);
                    invalidateInboxCounter();
                } else {
                    mAdapter.add(0, room);
                    mEmptyStateView.setVisibility(View.INVISIBLE);
                    invalidateInboxCounter();
                }
                break;
            }
            case DataObserverManager.ACTION_ROOM_MESSAGE_RECEIVED: {
                onDataInvalidated(DataObserverManager.ACTION_ROOM_LAST_MESSAGE_CHANGED, data);
                break;
            }
            case DataObserverManager.ACTION_ROOM_BLOCKED_SENDER: {
                MessageRoom room = (MessageRoom) data[0];
                room.setIsBlocked((Boolean) data[1]);
                int targetIndex = mAdapter.indexOf(room);
                if (targetIndex != -1) {
                    mAdapter.set(targetIndex, room);
                }
                break;
            }
            case DataObserverManager.ACTION_ROOM_CREATED: {
                MessageRoom room = (MessageRoom) data[0];
                if (!mAdapter.contains(room)) {
                    mAdapter.add(0, room);
                    mEmptyStateView.setVisibility(View.GONE);
                }
                break;
            }
            case DataObserverManager.ACTION_ROOM_MESSAGES_READ_SENDER: {
                MessageRoom room = (MessageRoom) data[0];
                int targetIndex = mAdapter.indexOf(room);
                if (targetIndex != -1) {
                    room.getLastMessage().setSeen(true);
                    mAdapter.set(targetIndex, room);
                    invalidateInboxCounter();
                }
                break;
            }
            case DataObserverManager.ACTION_ROOM_MUTED: {
                MessageRoom room = (MessageRoom) data[0];
                int targetIndex = mAdapter.indexOf(room);
                if (targetIndex != -1) {
                    room = mAdapter.getItem(targetIndex);
                    room.clearMuteCache();
                    mAdapter.set(targetIndex, room);
                }
                break;
            }
            default: {
                throw new AssertionError();
            }
        }
    }

    private int sortByDateTime(@NonNull MessageRoom room1, @NonNull MessageRoom room2) {
        return room2.getLastMessage().getDateTime().compareTo(room1.getLastMessage().getDateTime());
    }

    private void invalidateInboxCounter () {
        User me = UManager.getPersistedUserOrThrow(mContext);
        long unreadMessagesCount = mAdapter.stream()
                .map(MessageRoom::getLastMessage)
                .filter(messageModel -> !messageModel.getSender().equals(me) && !messageModel.isSeen()).count();
        UNotificationManager.setUnseenInboxNotificationCount(mContext, (int) unreadMessagesCount);
    }
}
