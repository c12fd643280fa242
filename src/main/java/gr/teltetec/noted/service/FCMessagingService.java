/*
 * Receives Firebase Cloud Messaging pushes and token changes for the signed-in user. Each push's
 * data map carries a numeric type under KEY_TYPE and a JSON string under KEY_NOTIFICATION.
 * parseTypeString validates the type, and then onMessageReceived parses the JSON according to that
 * type. Depending on settings, background state and room mute, it may post a system notification,
 * and it broadcasts most parsed results through the shared DataObserverManager singleton. Pushes
 * are dropped when no user is persisted, the type is unknown or the payload is missing, and JSON
 * errors are logged and discarded. linkToken and unlinkToken register or unregister the token
 * through Api for the persisted user.
 */
package gr.teltetec.noted.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import gr.teltetec.noted.activity.AppDelegate;
import gr.teltetec.noted.core.Api;
import gr.teltetec.noted.core.DataObserverManager;
import gr.teltetec.noted.core.Misc;
import gr.teltetec.noted.core.NotificationHandler;
import gr.teltetec.noted.core.UManager;
import gr.teltetec.noted.entity.MessageModel;
import gr.teltetec.noted.entity.MessageRoom;
import gr.teltetec.noted.entity.NotificationDelegate;
import gr.teltetec.noted.fragment.SettingsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FCMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FCMessagingService";

    /**
     * Set in onCreate and used by every observer broadcast in onMessageReceived.
     */
    private DataObserverManager mObserverManager;

    @Override
    public void onCreate() {
        mObserverManager = DataObserverManager.getInstance();
    }

    @Override
    public void onNewToken(String token) {
        // If no user is persisted, linkToken does nothing and the token is not registered.
        linkToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // With no signed-in user, every push is ignored before its data is even read.
        if (!UManager.getPersistedUser(this).isPresent())
            return;

        Map<String, String> data = remoteMessage.getData();

        Log.w(TAG, "MessageReceived: " + data);

        // Returns -1 for a missing, non-numeric or unrecognised type.
        int type = parseTypeString(data.get(KEY_TYPE));

        if (type == -1) {
            Log.e(TAG, "onMessageReceived: Notification received but could not associate the delegate type:" + type);
            return;
        }

        String dataAsString = data.get(KEY_NOTIFICATION);

        if (dataAsString == null) {
            Log.e(TAG, "onMessageReceived: Notification received but could not find {data} related to it.");
            return;
        }

        try {
            JSONObject dataAsJson = new JSONObject(dataAsString);
            NotificationDelegate delegate;

            switch (type) {
                // School post pushes only post a notification, and only while the setting is on
                // and the app is in the background; no observers are notified.
                case NotificationDelegate.TYPE_SCHOOL_POST_DISPATCHED:
                    delegate = NotificationDelegate.parseSchoolPostNotification(this, dataAsJson);

                    if (SettingsFragment.isSchoolPostNotificationsActive(this))
                        if (Misc.isAppInBackground(this))
                            NotificationHandler.publishPostRelatedNotification(this, delegate);
                    break;
                case NotificationDelegate.TYPE_MESSAGES_READ:
                    // For example, {"room_uuid":"r1","message_ids":[3,4]} gives observers "r1" and
                    // the list [3, 4].
                    String roomUuid = dataAsJson.getString("room_uuid");
                    JSONArray identifiers = dataAsJson.getJSONArray("message_ids");
                    List<Integer> messageIds = new ArrayList<>(identifiers.length());

                    for (int i = 0; i < identifiers.length(); i++)
                        messageIds.add(identifiers.getInt(i));

                    mObserverManager.notifyObservers(DataObserverManager.ACTION_ROOM_MESSAGES_READ_RECIPIENT, roomUuid, messageIds);
                    break;
                case NotificationDelegate.TYPE_NOTE:
                    // Note pushes post a notification whenever post notifications are enabled,
                    // even in the foreground, then fire two observer events.
                    delegate = NotificationDelegate.parseNoteNotification(this, dataAsJson, true);

                    if (SettingsFragment.isPostNotificationsActive(this))
                        NotificationHandler.publishPostRelatedNotification(this, delegate);
                    mObserverManager.notifyObservers(DataObserverManager.ACTION_NOTIFICATION_RECEIVED, delegate);
                    mObserverManager.notifyObservers(DataObserverManager.ACTION_NOTE_RECEIVED);
                    break;
                case NotificationDelegate.TYPE_ROOM_BLOCK:
                    roomUuid = dataAsJson.getString("room_uuid");
                    // Only 1 means blocked; 0 or any other integer yields false.
                    boolean blocked = dataAsJson.getInt("block") == 1;

                    mObserverManager.notifyObservers(DataObserverManager.ACTION_ROOM_BLOCKED_RECIPIENT, roomUuid, blocked);
                    break;
                case NotificationDelegate.TYPE_MESSAGE:
                    // The message is parsed against the room's recipient and stored as the room's
                    // last message before observers are told.
                    MessageRoom room = MessageRoom.parse(this, dataAsJson.getJSONObject("room"));
                    MessageModel message = MessageModel.parse(this, room.getRecipient(), dataAsJson.getJSONObject("message"));

                    room.setLastMessage(message);

                    // A notification is posted only when inbox notifications are on, the room is
                    // not muted, and either that room's chat screen is not marked open or the app
                    // is in the background.
                    if (SettingsFragment.isInboxNotificationsActive(this))
                        if (canPostRoomNotification(room) || Misc.isAppInBackground(this))
                            if (!room.isMuted(this))
                                NotificationHandler.publishMessageNotification(this, room, message);
                    mObserverManager.notifyObservers(DataObserverManager.ACTION_ROOM_MESSAGE_RECEIVED, room, message);
                    break;
                case NotificationDelegate.TYPE_COMMENT:
                    // Same path as notes but without the ACTION_NOTE_RECEIVED event.
                    delegate = NotificationDelegate.parseCommentNotification(this, dataAsJson, true);

                    if (SettingsFragment.isPostNotificationsActive(this))
                        NotificationHandler.publishPostRelatedNotification(this, delegate);
                    mObserverManager.notifyObservers(DataObserverManager.ACTION_NOTIFICATION_RECEIVED, delegate);
            }
        } catch (JSONException e) {
            Log.e(TAG, "onMessageReceived: ", e);
        }
    }

    /**
     * This is true when no chat room is marked active or the stored room uuid differs from this
     * room's. A null stored uuid never matches.
     */
    private boolean canPostRoomNotification(@NonNull final MessageRoom room) {
        // Reads the private preference file that holds the open chat room flag and room uuid.
        SharedPreferences preferences = getSharedPreferences("gr.teltetec.noted.native.preferences", MODE_PRIVATE);
        return !preferences.getBoolean(AppDelegate.KEY_CHAT_ROOM_ACTIVITY_ACTIVE, false)
                || !room.getUuid().equals(
                preferences.getString(AppDelegate.KEY_CHAT_ROOM_ACTIVITY_ROOM_UUID, null)
        );
    }

    /**
     * Converts the raw type string; null or "abc" makes parseInt throw and yields -1, as does any
     * number that is not one of the six listed types.
     */
    private int parseTypeString(String s) {
        int type;

        try {
            type = Integer.parseInt(s);
        } catch (Exception ignored) {
            return -1;
        }

        switch (type) {
            case NotificationDelegate.TYPE_COMMENT:
            case NotificationDelegate.TYPE_MESSAGE:
            case NotificationDelegate.TYPE_ROOM_BLOCK:
            case NotificationDelegate.TYPE_NOTE:
            case NotificationDelegate.TYPE_MESSAGES_READ:
            case NotificationDelegate.TYPE_SCHOOL_POST_DISPATCHED:
                break;
            default:
                return -1;
        }

        return type;
    }

    /**
     * Keys of the RemoteMessage data map that onMessageReceived reads.
     */
    public static final String KEY_TYPE = "type";
    public static final String KEY_NOTIFICATION = "notification";

    /**
     * Does nothing when no user is persisted; the callback only logs the boolean result.
     */
    public static void linkToken(@NonNull Context context, @NonNull String token) {
        UManager
                .getPersistedUser(context)
                .ifPresent(user -> Api.registerFCMToken(user, token,
                        b -> Log.w(TAG, "Registered token for user: " + b)));
    }


    /**
     * Requires a persisted user; without one, orElseThrow raises an AssertionError before any
     * request is made.
     */
    public static void unlinkToken(@NonNull Context context) {
        Api.unregisterFCMToken(UManager.getPersistedUser(context).orElseThrow(AssertionError::new)
                , b -> Log.w(TAG, "Unregistered token for user: " + b));
    }
}
