/*
 * Posts the app's system notifications on two channels, one for posts and one for conversation
 * messages, and remembers which are showing so they can be cancelled later. A message notification
 * is built by buildNotification, posted by publishNotification, then recorded per conversation by
 * pushGroupNotificationId, which posts an inbox-style summary for that conversation once it holds
 * two or more messages. Post notifications are recorded in sActivePostNotifications so
 * clearAllPostNotifications can cancel them together. Both records are static and guarded by
 * synchronizing on the collection itself. On Android 8.0 and later a notification needs its
 * channel to exist, and allocateChannels is what creates both channels.
 */
package gr.teltetec.noted.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.util.Pair;

import gr.teltetec.noted.R;
import gr.teltetec.noted.activity.ConversationActivity;
import gr.teltetec.noted.entity.MessageImage;
import gr.teltetec.noted.entity.MessageModel;
import gr.teltetec.noted.entity.MessageRoom;
import gr.teltetec.noted.entity.MessageText;
import gr.teltetec.noted.entity.NotificationDelegate;
import gr.teltetec.noted.receiver.NotificationActionReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class NotificationHandler {
    /**
     * Filled on the first getManager call and reused after that, so the context passed later is
     * not used for the lookup.
     */
    private static NotificationManager sManager;

    private static final String CHANNEL_POSTS_ID = "gr.teltetec.noted.channel.posts";
    private static final String CHANNEL_POSTS_NAME = "Posts";

    private static final String CHANNEL_MESSAGES_ID = "gr.teltetec.noted.channel.messages";
    private static final String CHANNEL_MESSAGES_NAME = "Messages";

    /**
     * Keyed by conversation uuid, which is also the notification group key. Each list holds
     * notification id and message pairs in posting order, so the summary can show one line per
     * message and clearing can cancel each id.
     */
    private static final Map<String, List<Pair<Integer, MessageModel>>> sNotificationGroupIds = new HashMap<>();
    /**
     * Each post notification published, paired with its id, until clearAllPostNotifications
     * empties the list.
     */
    private static final List<Pair<NotificationDelegate, Integer>> sActivePostNotifications = new ArrayList<>();

    /**
     * Does nothing below Android 8.0, which has no channels. Creating a channel whose id already
     * exists does not reset settings the user changed, so this can run at every start.
     */
    public static void allocateChannels(@NonNull Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Posts use default importance and show their full content on the lock screen.
            createNotificationChannel(
                    context,
                    CHANNEL_POSTS_ID,
                    CHANNEL_POSTS_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT,
                    Notification.VISIBILITY_PUBLIC
            );
            // Messages use high importance, so they can appear as heads-up, and private visibility
            // hides their content on a secure lock screen.
            createNotificationChannel(
                    context,
                    CHANNEL_MESSAGES_ID,
                    CHANNEL_MESSAGES_NAME,
                    NotificationManager.IMPORTANCE_HIGH,
                    Notification.VISIBILITY_PRIVATE
            );
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createNotificationChannel(
            @NonNull Context context,
            @NonNull String id,
            @NonNull String name,
            int importance,
            int lockScreenVisibility
    ) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.enableLights(true);
        channel.enableVibration(true);
        // The pattern alternates off and on times in milliseconds, starting with a wait: wait 250,
        // buzz 250, pause 250, buzz 250, pause 250, which gives two short buzzes.
        channel.setVibrationPattern(new long[]{250, 250, 250, 250, 250});
        channel.setLightColor(ContextCompat.getColor(context, R.color.colorPrimary));
        channel.setLockscreenVisibility(lockScreenVisibility);
        // Once the channel exists, later changes to its lights or vibration here are not applied
        // to it.
        getManager(context).createNotificationChannel(channel);
    }

    /**
     * Adds the new message to its conversation's list, creating the list on the first message.
     * With one message no summary is posted. The second message gives a two-line summary, and each
     * later message posts it again under the same id, replacing it.
     */
    private static void pushGroupNotificationId(@NonNull Context context, @NonNull String groupId, int id, @NonNull MessageRoom room, @NonNull MessageModel model) {
        synchronized (sNotificationGroupIds) {
            List<Pair<Integer, MessageModel>> notifications = sNotificationGroupIds.get(groupId);

            if (notifications == null) {
                notifications = new ArrayList<>();
            }

            notifications.add(new Pair<>(id, model));

            if (notifications.size() >= 2) {
                dispatchGroupNotification(context, groupId, room, notifications);
            }

            // Needed on a conversation's first message, when the list was just created. For an
            // existing list it stores the same reference again.
            sNotificationGroupIds.put(groupId, notifications);
        }
    }

    /**
     * Called with the sNotificationGroupIds lock held, so the list cannot change while it is read.
     * The summary id is groupKey.hashCode(), so every repost replaces the previous summary and
     * clearGroupNotifications can cancel it.
     */
    private static void dispatchGroupNotification(@NonNull Context context, @NonNull String groupKey, @NonNull MessageRoom room, @NonNull List<Pair<Integer, MessageModel>> notifications) {
        NotificationCompat.InboxStyle summary = new NotificationCompat.InboxStyle()
                .setBigContentTitle(room.getAlias())
                .setSummaryText(String.format(Locale.ENGLISH, "%d νέα μηνύματα", notifications.size()));

        for (Pair<Integer, MessageModel> notification : notifications) {
            MessageModel model = notification.second;
            // Text messages show their content. Images get a fixed phrase, and any other model
            // type gets the forwarded-post phrase.
            summary.addLine(
                    model instanceof MessageText
                            ? ((MessageText) model).getContent()
                            : model instanceof MessageImage
                            ? "Ο χρήστης έστειλε μία εικόνα."
                            : "Ο χρήστης έκανε προώθηση μία δημοσίευση."
            );
        }

        Intent intent = ConversationActivity.createIntent(context, room);
        // Unlike the per-message notifications, which build a back stack, tapping the summary
        // clears the existing task and opens the conversation as the only screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // PendingIntents that differ only in extras count as the same one. A fresh request code
        // each time keeps this one separate from earlier ones, so it does not reuse their extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                Misc.getUniqueId(),
                intent,
                0
        );

        // Summary notification for the conversation's group.
        Notification group = new NotificationCompat.Builder(context, CHANNEL_MESSAGES_ID)
                .setContentTitle(room.getAlias())
                .setContentText(String.format(Locale.ENGLISH, "%d νέα μηνύματα", notifications.size()))
                .setSmallIcon(R.drawable.app_ic_notification)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setContentIntent(pendingIntent)
                .setStyle(summary)
                .setGroup(groupKey)
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .build();

        // Posting under the group key's hash lets the next summary replace this one rather than
        // add a second.
        getManager(context).notify(groupKey.hashCode(), group);
    }

    /**
     * Cancels every message notification in the conversation, then its summary, then forgets the
     * conversation, so the next message starts a new count at one. An unknown key does nothing.
     */
    public static void clearGroupNotifications(@NonNull Context context, @NonNull String groupKey) {
        synchronized (sNotificationGroupIds) {
            List<Pair<Integer, MessageModel>> notifications = sNotificationGroupIds.get(groupKey);

            if (notifications == null) {
                return;
            }

            for (final Pair<Integer, MessageModel> notification : notifications) {
                clearNotification(context, notification.first);
            }

            clearNotification(context, groupKey.hashCode());
            sNotificationGroupIds.remove(groupKey);
        }
    }

    /**
     * Cancelling an id that is not showing has no effect.
     */
    public static void clearNotification(@NonNull Context context, int id) {
        getManager(context).cancel(id);
    }

    /**
     * Removing through the iterator empties the list while it is walked without a
     * ConcurrentModificationException.
     */
    public static void clearAllPostNotifications(@NonNull Context context) {
        synchronized (sActivePostNotifications) {
            Iterator<Pair<NotificationDelegate, Integer>> iterator = sActivePostNotifications.iterator();

            while (iterator.hasNext()) {
                clearNotification(context, iterator.next().second);
                iterator.remove();
            }
        }
    }

    private static NotificationManager getManager(@NonNull Context context) {
        if (sManager == null) {
            synchronized (NotificationHandler.class) {
                sManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
        }
        return sManager;
    }

    /**
     * The broadcast carries the notification's own id under EXTRA_NOTIFICATION_ID, and the fresh
     * request code keeps each notification's action separate. An icon of 0 means the action has no
     * icon.
     */
    private static NotificationCompat.Action getPostRelatedMuteAction(@NonNull Context context, int notificationId) {
        Intent intent = new Intent(context, NotificationActionReceiver.class);

        intent.setAction(NotificationActionReceiver.ACTION_MUTE_POST_NOTIFICATIONS);
        intent.putExtra(NotificationActionReceiver.EXTRA_NOTIFICATION_ID, notificationId);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                Misc.getUniqueId(),
                intent,
                0
        );

        return new NotificationCompat.Action(
                0,
                context.getString(R.string.notification_action_mute_all),
                pendingIntent
        );
    }

    /**
     * Reply action. The typed text comes back under NotificationActionReceiver.KEY_REPLY_TEXT in the
     * RemoteInput results.
     */
    private static NotificationCompat.Action getMessageReplyAction(@NonNull Context context, @NonNull MessageRoom room, int notificationId) {
        // Besides the typed text, the broadcast carries the notification id and the room.
        Intent intent = new Intent(context, NotificationActionReceiver.class);

        intent.setAction(NotificationActionReceiver.ACTION_CONVERSATION_REPLY);
        intent.putExtra(NotificationActionReceiver.EXTRA_NOTIFICATION_ID, notificationId);
        intent.putExtra(NotificationActionReceiver.EXTRA_CONVERSATION, room);

        RemoteInput remoteInput = new RemoteInput.Builder(NotificationActionReceiver.KEY_REPLY_TEXT)
                .setLabel(context.getString(R.string.act_chat_room_msg_hint))
                .build();

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                Misc.getUniqueId(),
                intent,
                0
        );

        // Callers add this action only on Android 7.0 and later.
        return new NotificationCompat.Action.Builder(
                0,
                context.getString(R.string.notification_action_reply),
                pendingIntent
        )
                .addRemoteInput(remoteInput)
                .build();
    }

    /**
     * Same extras as the reply action but with no text input. It differs from the mute-all action
     * only in its action string and label.
     */
    private static NotificationCompat.Action getMessageMuteAction(@NonNull Context context, @NonNull MessageRoom room, int notificationId) {
        Intent intent = new Intent(context, NotificationActionReceiver.class);

        intent.setAction(NotificationActionReceiver.ACTION_MUTE_CONVERSATION);
        intent.putExtra(NotificationActionReceiver.EXTRA_NOTIFICATION_ID, notificationId);
        intent.putExtra(NotificationActionReceiver.EXTRA_CONVERSATION, room);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                Misc.getUniqueId(),
                intent,
                0
        );

        return new NotificationCompat.Action(
                0,
                context.getString(R.string.notification_action_mute),
                pendingIntent
        );
    }

    /**
     * Carries the same extras as the single-conversation mute, but under
     * ACTION_MUTE_ALL_CONVERSATIONS.
     */
    private static NotificationCompat.Action getMessageMuteAllAction(@NonNull Context context, @NonNull MessageRoom room, int notificationId) {
        Intent intent = new Intent(context, NotificationActionReceiver.class);

        intent.setAction(NotificationActionReceiver.ACTION_MUTE_ALL_CONVERSATIONS);
        intent.putExtra(NotificationActionReceiver.EXTRA_NOTIFICATION_ID, notificationId);
        intent.putExtra(NotificationActionReceiver.EXTRA_CONVERSATION, room);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                Misc.getUniqueId(),
                intent,
                0
        );

        return new NotificationCompat.Action(
                0,
                context.getString(R.string.notification_action_mute_all),
                pendingIntent
        );
    }

    /**
     * The delegate supplies the target intent and the text, and the app name is the title. There
     * is no large icon and no group, so post notifications are never summarised.
     */
    public static void publishPostRelatedNotification(@NonNull Context context, @NonNull NotificationDelegate delegate) {
        Intent intent = delegate.getIntent();

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the parent activities declared for the target, so Back from the opened screen goes
        // to its parent rather than leaving the app.
        stackBuilder.addNextIntentWithParentStack(intent);

        PendingIntent pendingIntent = stackBuilder.getPendingIntent(
                Misc.getUniqueId(),
                0
        );

        NotificationCompat.Builder builder = buildNotification(
                context,
                CHANNEL_POSTS_ID,
                context.getString(R.string.app_name),
                delegate.getContent(),
                null,
                pendingIntent,
                null
        );

        // The id is made before the action so the mute broadcast names this notification. It is
        // recorded only after the notify call.
        int id = Misc.getUniqueId();
        builder.addAction(getPostRelatedMuteAction(context, id));

        publishNotification(context, builder, id);

        synchronized (sActivePostNotifications) {
            sActivePostNotifications.add(Pair.create(delegate, id));
        }
    }

    /**
     * Builds a message notification with the room alias as title, the message text, a tinted room
     * image and reply and mute actions. It then records the notification in its conversation's
     * group.
     */
    public static void publishMessageNotification(@NonNull Context context, @NonNull MessageRoom room, @NonNull MessageModel model) {
        Intent intent = ConversationActivity.createIntent(context, room);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(intent);

        PendingIntent pendingIntent = stackBuilder.getPendingIntent(
                Misc.getUniqueId(),
                0
        );

        // Same three-way choice as the summary lines in dispatchGroupNotification.
        String text = model instanceof MessageText
                ? ((MessageText) model).getContent()
                : model instanceof MessageImage
                ? "Ο χρήστης έστειλε μία εικόνα."
                : "Ο χρήστης έκανε προώθηση μία δημοσίευση.";

        // The recipient's image resource is decoded and tinted with the primary colour to form the
        // large icon.
        Bitmap roomImage = Misc.tintBitmap(
                BitmapFactory.decodeResource(context.getResources(), room.getRecipient().getImageDelegate()),
                ContextCompat.getColor(context, R.color.colorPrimary)
        );

        // The room uuid is the group key, the same key pushGroupNotificationId uses, so the
        // messages and their summary share one group.
        NotificationCompat.Builder builder = buildNotification(
                context,
                CHANNEL_MESSAGES_ID,
                room.getAlias(),
                text,
                roomImage,
                pendingIntent,
                room.getUuid()
        );

        int id = Misc.getUniqueId();
        // Inline reply needs Android 7.0 or later. Older versions get only the two mute actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.addAction(getMessageReplyAction(context, room, id));
        }

        builder.addAction(getMessageMuteAction(context, room, id));
        builder.addAction(getMessageMuteAllAction(context, room, id));

        publishNotification(context, builder, id);
        // Runs after the message notification is posted, so any summary always follows its newest
        // child.
        pushGroupNotificationId(context, room.getUuid(), id, room, model);
    }

    private static NotificationCompat.Builder buildNotification(@NonNull Context context, @NonNull String channelId, @NonNull String title, @NonNull String text, @Nullable Bitmap largeIcon, @NonNull PendingIntent intent, @Nullable String group) {
        // The default priority is read only before Android 8.0; later versions use the channel
        // importance instead. Tapping the notification cancels it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.app_ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setLargeIcon(largeIcon)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(intent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // A null group leaves the notification ungrouped, as with post notifications.
        if (group != null) {
            builder.setGroup(group);
        }

        return builder;
    }

    /**
     * Posting with an id that is already showing replaces that notification.
     */
    private static void publishNotification(@NonNull Context context, @NonNull NotificationCompat.Builder builder, int id) {
        getManager(context).notify(id, builder.build());
    }
}
