/*
 * Robolectric tests of the notifications list on main tab 2 and of push handling, with the test
 * sending the pushes itself through push. push calls FCMessagingService.onMessageReceived with a
 * type number and a payload, each as a string. The payloads are built from what the server run by
 * the StandIn rule returns, using latestNotification for post pushes and send for chat pushes.
 * Notifications shown on the phone are counted through ShadowNotificationManager, with shown and
 * single. App-side Api calls act as whichever user UManager.storeUser last stored, so the tests
 * switch users around them. Further tests cover the reply and mute actions of
 * NotificationActionReceiver and the registration of the FCM token.
 */
package gr.teltetec.noted.service;

import static gr.teltetec.noted.TestSupport.await;
import static gr.teltetec.noted.TestSupport.form;
import static gr.teltetec.noted.TestSupport.get;
import static gr.teltetec.noted.TestSupport.post;
import static gr.teltetec.noted.TestSupport.signUp;
import static gr.teltetec.noted.TestSupport.waitFor;
import static gr.teltetec.noted.TestSupport.writePost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.RemoteInput;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.view.ActionMode;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.messaging.RemoteMessage;

import gr.teltetec.noted.R;
import gr.teltetec.noted.MainScreen;
import gr.teltetec.noted.TestSupport;
import gr.teltetec.noted.activity.ConversationActivity;
import gr.teltetec.noted.activity.MainActivity;
import gr.teltetec.noted.activity.PostDetailActivity;
import gr.teltetec.noted.activity.SettingsActivity;
import gr.teltetec.noted.adapter.RecyclerModelAdapter;
import gr.teltetec.noted.core.Api;
import gr.teltetec.noted.core.UManager;
import gr.teltetec.noted.core.UNotificationManager;
import gr.teltetec.noted.entity.Comment;
import gr.teltetec.noted.entity.MessageModel;
import gr.teltetec.noted.entity.MessageRoom;
import gr.teltetec.noted.entity.NotificationDelegate;
import gr.teltetec.noted.entity.PostItem;
import gr.teltetec.noted.entity.User;
import gr.teltetec.noted.fragment.InboxFragment;
import gr.teltetec.noted.fragment.NotificationsFragment;
import gr.teltetec.noted.fragment.ProfileFragment;
import gr.teltetec.noted.fragment.SettingsFragment;
import gr.teltetec.noted.receiver.NotificationActionReceiver;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Notifications: the list on tab 2, push messages (the tests play the push host), the
 * notification actions and the FCM token.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Channel ids that single compares against each notification's channel and against the
     * channels that have been created.
     */
    private static final String CHANNEL_POSTS = "gr.teltetec.noted.channel.posts";
    private static final String CHANNEL_MESSAGES = "gr.teltetec.noted.channel.messages";

    /**
     * The application context, shared by the Api calls, the preferences and the system services in
     * every test.
     */
    private final Context mContext = TestSupport.context();
    @Rule
    public final TestSupport.StandIn mStandIn = new TestSupport.StandIn();

    @Test
    public void notificationsListPagesOpensMarksSeenDeletesAndRefreshes() throws Exception {
        User author = signUp("author@example.gr");
        User reader = signUp("reader@example.gr");
        PostItem post = writePost(author, "Σημειώσεις για το διαγώνισμα της Φυσικής");
        // Storing the reader makes the Api calls below act as the reader, so each comment produces
        // a notification for the author.
        UManager.storeUser(mContext, reader);
        Comment last = null;
        // await blocks until Api.appendComment calls back. 26 comments and then a note give the
        // author 27 notifications, two more than the first page.
        for (int i = 0; i < 26; i++) {
            String content = "σχόλιο " + i;
            last = await(done -> Api.appendComment(mContext, post, content, done));
        }
        assertTrue(await(done -> Api.appendPostNote(mContext, post, done)));

        MainActivity main = startMain(author);
        main.setSelectedTab(2);
        // Opening the list clears the phone's unseen count, which is checked on the next line.
        RecyclerView list = list(main, NotificationsFragment.class, 25);
        assertEquals(0, UNotificationManager.getUnseenNativeNotificationCount(mContext));
        list.scrollToPosition(24);
        // Scrolling to the last row of the first page loads the remaining 2.
        waitFor(() -> list.getAdapter().getItemCount() == 27);

        // A tap opens the comment the notification is about, and marks it seen.
        list.scrollToPosition(0);
        // idle lays the list out again after scrolling to the top, so the view holder at position
        // 1 exists.
        TestSupport.idle();
        // Position 0 is the note, which came last, so position 1 is the newest comment. Its tap
        // opens that comment in the detail screen.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(post.getId(), opened.getIntExtra(PostDetailActivity.EXTRA_POST_ID, 0));
        assertEquals(last.getId(), opened.getIntExtra(PostDetailActivity.EXTRA_COMMENT_ID, 0));
        waitFor(() -> adapter(list).getItem(1).isSeen());
        // Only the opened notification is seen, so 26 of the 27 remain unseen on the server.
        assertEquals(26, notifications(author).getInt("unseen_count"));

        // A long press selects, a tap adds to the selection; mark them seen, then delete one.
        NotificationsFragment fragment = fragment(main, NotificationsFragment.class);
        // The long press starts action mode with row 0 selected, and the plain tap on row 2 adds
        // to the selection while the mode is active.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        // mActionMode is read by reflection, and is null again once the action has finished.
        ActionMode mode = ReflectionHelpers.getField(fragment, "mActionMode");
        assertEquals("2 επιλέχθηκαν", mode.getTitle());
        fragment.onActionItemClicked(mode, mode.getMenu().findItem(R.id.menu_mark_notifications_seen));
        // After marking, action mode closes and the list reloads its first page of 25. Two more
        // are seen on the server, so the unseen count goes from 26 to 24.
        waitFor(() -> ReflectionHelpers.getField(fragment, "mActionMode") == null && adapter(list).getItemCount() == 25);
        assertEquals(24, notifications(author).getInt("unseen_count"));
        assertTrue(adapter(list).getItem(0).isSeen() && adapter(list).getItem(2).isSeen());

        int deleted = adapter(list).getItem(0).getId();
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ActionMode deleteMode = ReflectionHelpers.getField(fragment, "mActionMode");
        fragment.onActionItemClicked(deleteMode, deleteMode.getMenu().findItem(R.id.menu_delete_notifications));
        // Deleting leaves 26 notifications, so the first page still holds 25. Only a different id
        // at the top shows that the deleted row is gone.
        waitFor(() -> adapter(list).getItemCount() == 25 && adapter(list).getItem(0).getId() != deleted);

        // Pull-to-refresh shows what came since.
        comment(post, reader, "νέο");
        // The refresh puts the new comment first. Its content is the comment text after the "Νέο
        // σχόλιο: " prefix.
        fragment.onRefresh();
        waitFor(() -> adapter(list).getItemCount() == 25 && "Νέο σχόλιο: νέο".equals(adapter(list).getItem(0).getContent()));

        // A pull-to-refresh that fails stops its spinner.
        SwipeRefreshLayout swipe = fragment.getView().findViewById(R.id.swipe_refresh_layout);
        // The spinner is turned on by hand, because onRefresh is called without the gesture. The
        // test then checks that the failed request turns it off.
        System.setProperty("noted.api", "http://127.0.0.1:9");
        swipe.setRefreshing(true);
        fragment.onRefresh();
        waitFor(() -> !swipe.isRefreshing());
        System.setProperty("noted.api", mStandIn.getServer().getBaseUrl());
    }

    @Test
    public void postPushesNotifyAsTheSettingsAllowAndReachTheListAndProfile() throws Exception {
        User author = signUp("author@example.gr");
        User reader = signUp("reader@example.gr");
        PostItem post = writePost(author, "Σημειώσεις για το διαγώνισμα της Φυσικής");
        MainActivity main = startMain(author);
        // The profile is opened first so its notes counter can be watched for the note push later
        // in the test.
        show(main, ProfileFragment.class);
        TextView notes = fragment(main, ProfileFragment.class).getView().findViewById(R.id.user_notes_count);
        waitFor(() -> "0".equals(notes.getText().toString()));
        RecyclerView list = list(main, NotificationsFragment.class, 0);
        // runFor runs the main looper for about a second so the counter's animation is done before
        // the values are compared.
        runFor(1000); // the counter's animation

        // A comment: a notification on the posts channel, a new row, and the tab's count.
        comment(post, reader, "Ωραίο!");
        // The push carries the server's newest notification for the author, the comment just made.
        // It must produce exactly one phone notification, on the posts channel.
        push(1010, latestNotification(author));
        Notification shown = single(CHANNEL_POSTS);
        assertEquals("Νέο σχόλιο: Ωραίο!", shown.extras.getString(Notification.EXTRA_TEXT));
        waitFor(() -> adapter(list).getItemCount() == 1);
        // The phone's unseen count rises with the push, and the list gains the row.
        assertEquals(1, UNotificationManager.getUnseenNativeNotificationCount(mContext));

        // Opening it marks it seen: the row and the tab's count follow.
        Intent[] stack = shadowOf(shown.contentIntent).getSavedIntents();
        // The content intent starts an activity stack, and its last intent is the detail screen.
        // Launching that is what marks the notification seen.
        Intent opened = stack[stack.length - 1];
        ActivityController<PostDetailActivity> detail = Robolectric.buildActivity(PostDetailActivity.class, opened).setup();
        waitFor(() -> adapter(list).getItem(0).isSeen());
        assertEquals(0, UNotificationManager.getUnseenNativeNotificationCount(mContext));
        // The detail screen is destroyed so it does not stay alive during the rest of the test.
        detail.destroy();

        // A note: +1 on the profile.
        UManager.storeUser(mContext, reader);
        // The note has to be made as the reader, so the stored user is switched for the call and
        // then set back to the author.
        assertTrue(await(done -> Api.appendPostNote(mContext, post, done)));
        UManager.storeUser(mContext, author);
        push(1040, latestNotification(author));
        // The note push raises the profile's notes counter and adds a second row.
        waitFor(() -> "1".equals(notes.getText().toString()) && adapter(list).getItemCount() == 2);
        assertEquals(2, shown());

        // Post notifications off: the row still comes, the phone notification does not.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(SettingsFragment.KEY_POST_NOTIFICATIONS, false).apply();
        // With post notifications off in the default preferences, the comment push still adds a
        // row but shows nothing on the phone, so the count stays at 2.
        comment(post, reader, "Ξανά");
        push(1010, latestNotification(author));
        waitFor(() -> adapter(list).getItemCount() == 3);
        assertEquals(2, shown());

        // A school post is shown only while the app is in the background, and never listed.
        JSONObject schoolPost = new JSONObject().put("content", "Νέα δημοσίευση στο σχολείο σου");
        // While the app runs in the foreground, this push shows nothing.
        push(1060, schoolPost);
        assertEquals(2, shown());
        // A fake process entry for this pid, marked IMPORTANCE_CACHED, makes the app look like it
        // is in the background, and the same push is then shown.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = android.os.Process.myPid();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        push(1060, schoolPost);
        assertEquals(3, shown());

        // Unknown types and bad JSON are dropped.
        push(1070, latestNotification(author));
        // A type the service does not handle and a payload that is cut short must both be ignored.
        // runFor leaves time for any late work, and then nothing may have changed.
        push(1040, "{\"id\":");
        runFor(100);
        assertEquals(3, shown());
        assertEquals(3, adapter(list).getItemCount());
        assertEquals("1", notes.getText().toString());
    }

    @Test
    public void chatPushesReachTheConversationAndInboxAndNotifyOnlyForClosedUnmutedRooms() throws Exception {
        User sender = signUp("sender@example.gr");
        User me = signUp("me@example.gr");
        // The room is read from the recipient's inbox, and that JSON is used both to open the
        // conversation and in the push payloads.
        JSONObject room = openRoom(sender, me, "Γεια!");
        String uuid = room.getString("uuid");
        // The id of the user's own message is kept for the read-mark push below.
        int mine = send(me, sender, uuid, "Γεια σου").getJSONObject("message").getInt("id");
        MainActivity main = startMain(me);
        RecyclerView inbox = list(main, InboxFragment.class, 1);
        ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class,
                ConversationActivity.createIntent(mContext, MessageRoom.parse(mContext, room))).setup();
        ConversationActivity conversation = controller.get();
        RecyclerView messages = conversation.findViewById(R.id.message_list);
        waitFor(() -> messages.getAdapter().getItemCount() == 2);

        // A message for the open room: shown there and in the inbox, with no phone notification.
        push(1020, send(sender, me, uuid, "Τι κάνεις;"));
        // A message for the room that is open appears both in the conversation and as the inbox
        // row's last content, without any phone notification.
        waitFor(() -> messages.getAdapter().getItemCount() == 3);
        waitFor(() -> "Τι κάνεις;".equals(text(inbox, 0, R.id.msg_last_content)));
        assertEquals(0, shown());

        // Read marks and a block.
        push(1050, new JSONObject().put("room_uuid", uuid).put("message_ids", new JSONArray().put(mine)));
        // The read-mark push names the user's own message, which sits at position 1 after the
        // first message.
        waitFor(() -> ((MessageModel) ((RecyclerModelAdapter<?>) messages.getAdapter()).getItem(1)).isSeen());
        push(1030, new JSONObject().put("room_uuid", uuid).put("block", 1));
        // The block push shows the room info and hides the composer.
        waitFor(() -> conversation.findViewById(R.id.room_info_container).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, conversation.findViewById(R.id.message_composer).getVisibility());

        // With the room closed it notifies, on the messages channel; a muted room does not.
        controller.pause().stop().destroy();
        // Once the conversation has gone through pause, stop and destroy, the room counts as
        // closed, so the next message notifies on the messages channel.
        push(1020, send(sender, me, uuid, "Είσαι εκεί;"));
        assertEquals("Είσαι εκεί;", single(CHANNEL_MESSAGES).extras.getString(Notification.EXTRA_TEXT));
        // toggleMuted mutes the room, so the next message adds nothing and the one from before
        // stays the only notification shown.
        MessageRoom.parse(mContext, room).toggleMuted(mContext);
        push(1020, send(sender, me, uuid, "Άλλο ένα"));
        assertEquals(1, shown());

        // A room first seen through a push is counted with the others.
        User other = signUp("other@example.gr");
        // A room that the inbox has not loaded yet is added by the push, and the unseen inbox
        // count then stands at 2.
        String otherUuid = openRoom(other, me, "Καλημέρα").getString("uuid");
        push(1020, send(other, me, otherUuid, "Είσαι εδώ;"));
        waitFor(() -> inbox.getAdapter().getItemCount() == 2);
        assertEquals(2, UNotificationManager.getUnseenInboxNotificationCount(mContext));

        // With the first room open again, the other room's second message notifies, and so does the
        // summary of its two, on the messages channel too.
        Robolectric.buildActivity(ConversationActivity.class, ConversationActivity.createIntent(mContext, MessageRoom.parse(mContext, room))).setup();
        // With the first room open again, the other room's second message adds two notifications:
        // the message itself and the summary of the two.
        int before = shown();
        push(1020, send(other, me, otherUuid, "Ακόμα εδώ;"));
        assertEquals(before + 2, shown());
        // Every notification shown, old and new, must be on the messages channel.
        assertTrue(notifications().getAllNotifications().stream().allMatch(n -> CHANNEL_MESSAGES.equals(n.getChannelId())));
    }

    @Test
    public void notificationActionsReplyMuteAndClearTheirNotification() throws Exception {
        User sender = signUp("sender@example.gr");
        User me = signUp("me@example.gr");
        JSONObject room = openRoom(sender, me, "Γεια!");
        String uuid = room.getString("uuid");
        MainActivity main = startMain(me);
        RecyclerView inbox = list(main, InboxFragment.class, 1);

        // Reply: sent to the room, shown as your message in the inbox.
        push(1020, send(sender, me, uuid, "Τι κάνεις;"));
        // Action 0 of a message notification is reply. The text is attached as a RemoteInput
        // result under KEY_REPLY_TEXT, as the system would attach it.
        Intent reply = action(single(CHANNEL_MESSAGES), 0);
        Bundle text = new Bundle();
        text.putString(NotificationActionReceiver.KEY_REPLY_TEXT, " Καλά, εσύ; ");
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder(NotificationActionReceiver.KEY_REPLY_TEXT).build()}, reply, text);
        new NotificationActionReceiver().onReceive(mContext, reply);
        // Handling the reply clears the notification, and the text is sent with its surrounding
        // spaces trimmed.
        assertEquals(0, shown());
        waitFor(() -> "Εσύ: Καλά, εσύ;".equals(text(inbox, 0, R.id.msg_last_content)));
        assertEquals("Το μύνημα στάλθηκε με επιτυχία.", ShadowToast.getTextOfLatestToast());
        // The sender's view of the room shows the trimmed reply as the newest message, inside its
        // "data" JSON.
        assertEquals("Καλά, εσύ;", new JSONObject(new JSONArray(get(Api.formatEndpoint("http://api.example/noted/v1/messenger/%d/messages?room_uuid=%s&recipient_id=%d",
                sender.getId(), uuid, me.getId()))).getJSONObject(0).getString("data")).getString("content"));

        // Mute all conversations: the inbox switch goes off.
        push(1020, send(sender, me, uuid, "Ωραία"));
        // Action 2 turns off all inbox notifications, so a later message shows nothing.
        new NotificationActionReceiver().onReceive(mContext, action(single(CHANNEL_MESSAGES), 2));
        assertEquals(0, shown());
        assertFalse(SettingsFragment.isInboxNotificationsActive(mContext));
        push(1020, send(sender, me, uuid, "Εκεί;"));
        assertEquals(0, shown());

        // Mute this conversation.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(SettingsFragment.KEY_INBOX_NOTIFICATIONS, true).apply();
        // Inbox notifications are turned back on first, so that action 1, which mutes only this
        // room, can be told apart from the global switch.
        push(1020, send(sender, me, uuid, "Ε;"));
        new NotificationActionReceiver().onReceive(mContext, action(single(CHANNEL_MESSAGES), 1));
        assertEquals(0, shown());
        assertEquals("Οι ειδοποιήσεις της συζήτησης απενεργοποιήθηκαν με επιτυχία.", ShadowToast.getTextOfLatestToast());
        assertTrue(MessageRoom.parse(mContext, room).isMuted(mContext));

        // Mute post notifications.
        PostItem post = writePost(me, "Σημειώσεις για το διαγώνισμα της Φυσικής");
        // On a post notification, action 0 turns post notifications off in the settings.
        comment(post, sender, "Ωραίο!");
        push(1010, latestNotification(me));
        new NotificationActionReceiver().onReceive(mContext, action(single(CHANNEL_POSTS), 0));
        assertEquals(0, shown());
        assertFalse(SettingsFragment.isPostNotificationsActive(mContext));
    }

    @Test
    public void tokenIsRegisteredOnStartAndNewTokenAndUnregisteredOnSignOut() throws Exception {
        User user = signUp("maria@example.gr");
        startMain(user);
        // Starting the main screen registers the token the test environment provides for the user.
        waitFor(() -> mStandIn.getServer().getTokens(user.getId()).contains("local-instance-id-token"));

        // A new token from FCMessagingService.onNewToken is registered too.
        Robolectric.setupService(FCMessagingService.class).onNewToken("new-token");
        waitFor(() -> mStandIn.getServer().getTokens(user.getId()).contains("new-token"));

        // idle lets the settings fragment attach before it is looked up by container id.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestSupport.idle();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_content);
        fragment.findPreference(SettingsFragment.KEY_ACCOUNT_SIGN_OUT).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Signing out, confirmed through the dialog, removes every token the server held for the
        // user.
        waitFor(() -> mStandIn.getServer().getTokens(user.getId()).isEmpty());
    }

    // --- The push host's part ---

    private void push(int type, Object notification) {
        // Both values travel as strings. String.valueOf turns a JSONObject into its JSON text, and
        // a raw string, such as the cut-short payload, passes unchanged.
        Map<String, String> data = new HashMap<>();
        data.put(FCMessagingService.KEY_TYPE, String.valueOf(type));
        data.put(FCMessagingService.KEY_NOTIFICATION, String.valueOf(notification));
        Robolectric.setupService(FCMessagingService.class).onMessageReceived(new RemoteMessage(data));
        // idle runs whatever the service posted to the main looper, so callers can assert right
        // after.
        TestSupport.idle();
    }

    /** Another user's comment, as their app sends it. */
    private static void comment(PostItem post, User author, String content) {
        // The comment goes straight to the server as the given author, without the app, so only a
        // push can tell the app about it.
        post(Api.formatEndpoint("http://api.example/noted/v1/post/%d/comments", post.getId()), form("user_id", author.getId(), "content", content));
    }

    /** The user's newest notification as the stand-in keeps it, which is what a 1010 or 1040 push carries. */
    private static JSONObject latestNotification(User user) throws JSONException {
        // The first entry of the notifications array on the first page.
        return notifications(user).getJSONArray("notifications").getJSONObject(0);
    }

    private static JSONObject notifications(User user) throws JSONException {
        // The first page, which also carries "unseen_count".
        return new JSONObject(get(Api.formatEndpoint("http://api.example/noted/v1/user/%d/notifications?start=0", user.getId())));
    }

    /** Opens a room from the sender to the recipient with a first message; the room as the recipient's inbox lists it. */
    private static JSONObject openRoom(User sender, User recipient, String text) throws JSONException {
        // The sender's app_rate request is sent first. The room request must answer success, and
        // the recipient's first listed room is returned.
        post(Api.formatEndpoint("http://api.example/noted/v1/user/%d/app_rate", sender.getId()), Api.EMPTY_REQUEST);
        assertTrue(new JSONObject(post(Api.formatEndpoint("http://api.example/noted/v1/messenger/%d/room", sender.getId()),
                form("recipient_id", recipient.getId(), "message_content", text))).getBoolean("success"));
        return new JSONArray(get(Api.formatEndpoint("http://api.example/noted/v1/messenger/%d/room", recipient.getId()))).getJSONObject(0);
    }

    /** Sends a text message; returns the 1020 push payload that tells the recipient of it. */
    private JSONObject send(User from, User to, String uuid, String text) throws JSONException {
        // The message is sent as the sender, then read back as the recipient sees it. The
        // recipient's newest message and first room form the room and message pair that push
        // sends.
        post(Api.formatEndpoint("http://api.example/noted/v1/messenger/%d/messages", from.getId()),
                form("room_uuid", uuid, "recipient_id", to.getId(), "type", 1, "content", text));
        JSONObject message = new JSONArray(get(Api.formatEndpoint("http://api.example/noted/v1/messenger/%d/messages?room_uuid=%s&recipient_id=%d",
                to.getId(), uuid, from.getId()))).getJSONObject(0);
        JSONObject room = new JSONArray(get(Api.formatEndpoint("http://api.example/noted/v1/messenger/%d/room", to.getId()))).getJSONObject(0);
        return new JSONObject().put("room", room).put("message", message);
    }

    // --- What the screens and the phone show ---

    private static void runFor(int millis) {
        // One idle per 16 ms of the time asked for, using integer division: 1000 gives 62 passes
        // and 100 gives 6.
        for (int i = 0; i < millis / 16; i++) {
            TestSupport.idle();
        }
    }

    private MainActivity startMain(User user) {
        return MainScreen.start(user);
    }

    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        // Returns the first attached fragment of the type, or null when there is none yet. The
        // waits depend on that null while a tab is still being created.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** Opens the fragment's tab, which is when it loads, and waits until it is in place. */
    private static void show(MainActivity main, Class<? extends Fragment> type) {
        // Inbox is tab 1 and notifications is tab 2. Any other type, in practice the profile, maps
        // to tab 3.
        MainScreen.open(main, type == InboxFragment.class ? 1 : type == NotificationsFragment.class ? 2 : 3);
    }

    /** The fragment's list, once its tab has been opened and it has loaded the rows. */
    private static RecyclerView list(MainActivity main, Class<? extends Fragment> type, int rows) {
        show(main, type);
        // The wait needs the fragment, its view, a list with an adapter, the expected row count
        // and a hidden progress view. The last check keeps a list that is still loading from
        // matching a row count of 0.
        waitFor(() -> {
            View view = fragment(main, type) == null ? null : fragment(main, type).getView();
            RecyclerView list = view == null ? null : view.findViewById(R.id.item_list);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == rows
                    && view.findViewById(R.id.progress_view).getVisibility() == View.GONE;
        });
        return fragment(main, type).getView().findViewById(R.id.item_list);
    }

    @SuppressWarnings("unchecked")
    private static RecyclerModelAdapter<NotificationDelegate> adapter(RecyclerView list) {
        return (RecyclerModelAdapter<NotificationDelegate>) list.getAdapter();
    }

    private static String text(RecyclerView list, int position, int id) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Gives null while the row has no view holder, so a waitFor on the text keeps polling
        // until layout creates one.
        return holder == null ? null : ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private int shown() {
        // Counts every notification currently shown. Notifications that were cleared are not
        // counted.
        return notifications().getAllNotifications().size();
    }

    /** The only notification shown, checked to be on the channel, which AppDelegate created. */
    private Notification single(String channel) {
        // Fails unless exactly one notification is shown, it is on the channel, and that channel
        // exists.
        assertEquals(1, shown());
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals(channel, notification.getChannelId());
        assertTrue(notifications().getNotificationChannels().stream().anyMatch(c -> c.getId().equals(channel)));
        return notification;
    }

    /** The Intent that the notification's action broadcasts, as NotificationHandler built it. */
    private static Intent action(Notification notification, int index) {
        // A copy of the intent saved in the action's PendingIntent. index is the action's position
        // in the notification's actions array.
        return new Intent(shadowOf(notification.actions[index].actionIntent).getSavedIntent());
    }
}
