/*
 * Handles taps on notification action buttons, and drops any broadcast that has no action or no
 * notification id. Two actions switch off a whole notification category by writing false into the
 * default shared preferences. One action toggles the mute state of a single conversation, and one
 * sends an inline reply typed into the notification. Each handled branch removes the tapped
 * notification, and the branches that act on a whole conversation also clear that conversation's
 * grouped notifications. Replies are sent asynchronously, and the result callback runs on the UI
 * thread to publish the new last message and show a toast.
 */
package gr.teltetec.noted.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.support.v7.preference.PreferenceManager;
import android.widget.Toast;

import gr.teltetec.noted.activity.ConversationActivity;
import gr.teltetec.noted.core.DataObserverManager;
import gr.teltetec.noted.core.Misc;
import gr.teltetec.noted.core.NotificationHandler;
import gr.teltetec.noted.core.UManager;
import gr.teltetec.noted.entity.MessageModel;
import gr.teltetec.noted.entity.MessageRoom;
import gr.teltetec.noted.entity.MessageText;
import gr.teltetec.noted.fragment.SettingsFragment;

import org.joda.time.DateTime;

public final class NotificationActionReceiver extends BroadcastReceiver {
    /**
     * The switch in onReceive matches the action strings exactly, so an intent is handled only if
     * its action equals one of these constants.
     */
    public static final String ACTION_MUTE_POST_NOTIFICATIONS =
            "ACTION_MUTE_POST_NOTIFICATIONS";
    public static final String ACTION_MUTE_ALL_CONVERSATIONS =
            "ACTION_MUTE_ALL_CONVERSATIONS";
    public static final String EXTRA_NOTIFICATION_ID =
            "EXTRA_NOTIFICATION_ID";
    public static final String ACTION_CONVERSATION_REPLY =
            "ACTION_CONVERSATION_REPLY";
    public static final String ACTION_MUTE_CONVERSATION =
            "ACTION_MUTE_CONVERSATION";
    /**
     * RemoteInput result key that getMessageText reads the inline reply from.
     */
    public static final String KEY_REPLY_TEXT =
            "KEY_REPLY_TEXT";
    public static final String EXTRA_CONVERSATION =
            "EXTRA_CONVERSATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null)
            return;

        // -1 marks a missing id; such intents are ignored because there would be no notification
        // to clear.
        final int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);

        if (notificationId == -1)
            return;

        final String action = intent.getAction();

        switch (action) {
            case ACTION_MUTE_POST_NOTIFICATIONS: {
                // apply() writes asynchronously; post notifications stay off until the key is set
                // back to true.
                PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .edit()
                        .putBoolean(SettingsFragment.KEY_POST_NOTIFICATIONS, false)
                        .apply();

                Toast.makeText(context, "Οι ειδοποιήσεις δημοσιεύσεων απενεργοποιήθηκαν. Μπορείτε να της επανενεργοποίησετε από τις ρυθμίσεις."
                        , Toast.LENGTH_LONG)
                        .show();

                NotificationHandler.clearNotification(context, notificationId);
                break;
            }
            case ACTION_MUTE_ALL_CONVERSATIONS: {
                // The conversation is read here only so that its grouped notifications can be
                // cleared below.
                MessageRoom conversation = intent.getParcelableExtra(EXTRA_CONVERSATION);

                PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .edit()
                        .putBoolean(SettingsFragment.KEY_INBOX_NOTIFICATIONS, false)
                        .apply();

                Toast.makeText(context, "Οι ειδοποιήσεις συζητήσεων απενεργοποιήθηκαν. Μπορείτε να της επανενεργοποίησετε από τις ρυθμίσεις."
                        , Toast.LENGTH_LONG)
                        .show();

                NotificationHandler.clearNotification(context, notificationId);
                // Removes every notification grouped under this conversation's uuid, not only the
                // tapped one.
                NotificationHandler.clearGroupNotifications(context, conversation.getUuid());
                break;
            }
            case ACTION_MUTE_CONVERSATION: {
                MessageRoom conversation = intent.getParcelableExtra(EXTRA_CONVERSATION);

                // The returned flag picks the toast: true shows the success text and false shows
                // the failure text.
                boolean muted = conversation.toggleMuted(context);

                Toast.makeText(context
                        , muted
                                ? "Οι ειδοποιήσεις της συζήτησης απενεργοποιήθηκαν με επιτυχία."
                                : "Αποτυχία ολοκλήρωσης αιτήματος."
                        , Toast.LENGTH_SHORT)
                        .show();

                NotificationHandler.clearNotification(context, notificationId);

                break;
            }
            case ACTION_CONVERSATION_REPLY: {

                MessageRoom conversation = intent.getParcelableExtra(EXTRA_CONVERSATION);
                // Null when the intent carries no RemoteInput results; then nothing is sent and no
                // notification is cleared.
                String replyText = getMessageText(intent);

                if (replyText == null)
                    break;

                // The callback receives the id of the new message, and null or -1 counts as
                // failure; the observer call and toast run inside Misc.onUi.
                ConversationActivity.dispatchMessage(context, conversation, MessageModel.TYPE_TEXT, replyText, id -> Misc.onUi(() -> {
                    boolean success = id != null && id != -1;

                    if (success) {
                        // Builds a local copy of the sent reply, with the persisted user as sender
                        // and the current time as timestamp.
                        MessageText text = new MessageText(
                                id,
                                UManager.getPersistedUserOrThrow(context).getId(),
                                UManager.getPersistedUserOrThrow(context),
                                DateTime.now(),
                                replyText,
                                false
                        );

                        // Observers of ACTION_ROOM_LAST_MESSAGE_CHANGED receive the conversation
                        // and the new message.
                        DataObserverManager
                                .getInstance()
                                .notifyObservers(DataObserverManager.ACTION_ROOM_LAST_MESSAGE_CHANGED, conversation, text);
                    }

                    Toast.makeText(context,
                            success
                                    ? "Το μύνημα στάλθηκε με επιτυχία."
                                    : "Αποτυχία αποστολής μηνύματος."
                            , Toast.LENGTH_SHORT)
                            .show();
                }));

                // Runs right after dispatchMessage returns, before the send result is known, so
                // the notifications disappear even if sending later fails.
                NotificationHandler.clearNotification(context, notificationId);
                NotificationHandler.clearGroupNotifications(context, conversation.getUuid());
            }
        }
    }

    /**
     * Returns the trimmed reply text, so "  hi " becomes "hi", or null when the intent has no
     * RemoteInput bundle.
     */
    private String getMessageText(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return remoteInput.getString(KEY_REPLY_TEXT).trim();
        }
        return null;
    }
}
