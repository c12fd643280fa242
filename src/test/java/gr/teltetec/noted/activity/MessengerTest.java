/*
 * Drives the messaging screens end to end under Robolectric, with two users signed up before each
 * test. Each test picks the signed-in user with UManager.storeUser, starts activities through
 * Robolectric controllers and acts on their views. It then checks both the widgets and the
 * server's own records of rooms, messages and balances, read through the get and post helpers.
 * Launched screens are caught with next, which consumes each started intent, so a test builds
 * every screen it follows itself. Screens kept as an ActivityController can be rebuilt by recreate
 * from saved state, and unreachable points the API elsewhere for one step to force failures.
 */
package gr.teltetec.noted.activity;

import static gr.teltetec.noted.TestSupport.answered;
import static gr.teltetec.noted.TestSupport.await;
import static gr.teltetec.noted.TestSupport.context;
import static gr.teltetec.noted.TestSupport.form;
import static gr.teltetec.noted.TestSupport.get;
import static gr.teltetec.noted.TestSupport.post;
import static gr.teltetec.noted.TestSupport.signUp;
import static gr.teltetec.noted.TestSupport.waitFor;
import static gr.teltetec.noted.TestSupport.writePost;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import gr.teltetec.noted.R;
import gr.teltetec.noted.MainScreen;
import gr.teltetec.noted.TestSupport;
import gr.teltetec.noted.core.Api;
import gr.teltetec.noted.core.DataObserverManager;
import gr.teltetec.noted.core.Misc;
import gr.teltetec.noted.core.UManager;
import gr.teltetec.noted.core.UNotificationManager;
import gr.teltetec.noted.entity.GiphyGifDelegate;
import gr.teltetec.noted.entity.MessageRoom;
import gr.teltetec.noted.entity.PostItem;
import gr.teltetec.noted.entity.User;
import gr.teltetec.noted.fragment.FeedFragment;
import gr.teltetec.noted.fragment.InboxFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starting a conversation, the inbox, the chat, forwarding, GIF search and the photo viewer, run by
 * two users against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MessengerTest {

    /**
     * Both storage permissions, in the order the grant and deny calls use. The hand-built
     * onRequestPermissionsResult calls below pass this array with a results array of the same
     * length and order.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Fresh accounts for every test, made in setUp. Neither is signed in on the device until a
     * test calls UManager.storeUser with it.
     */
    private User mAnna, mBill;

    @Rule
    public final TestSupport.StandIn mStandIn = new TestSupport.StandIn();

    @Before
    public void setUp() throws Exception {
        // Signing up does not sign in; each test chooses the device's user itself.
        mAnna = signUp("anna@example.gr");
        mBill = signUp("bill@example.gr");
    }

    @Test
    public void messageActionOpensANewRoomTheExistingOneOrTheNotesDialog() throws Exception {
        // The post belongs to mBill, so messaging from its detail screen opens a room from mAnna
        // to mBill.
        PostItem post = writePost(mBill, "Ποιος έχει τις σημειώσεις της Χημείας;");
        post(Api.formatEndpoint("http://api.example/noted/v1/user/%d/app_rate", mAnna.getId()), Api.EMPTY_REQUEST);
        UManager.storeUser(context(), mAnna);
        // The inbox is opened before the room exists, so the later waits see it update live rather
        // than load once.
        RecyclerView annaInbox = list(inbox());
        PostDetailActivity detail = start(PostDetailActivity.class, PostDetailActivity.createIntent(context(), post.getId()));
        View message = detail.findViewById(R.id.post_message);
        // The message action is wired only once the post has loaded; clicking earlier would start
        // nothing.
        waitFor(message::hasOnClickListeners);

        message.performClick();
        // Built through a controller rather than start so that recreate can tear this screen down
        // and rebuild it below.
        ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class, next(detail)).setup();
        ConversationActivity chat = controller.get();
        TextView content = chat.findViewById(R.id.msg_content);
        content.setText("Γεια! Τις έχω εγώ.");
        // The first send makes the room on the server; the second click follows before that has
        // finished.
        chat.findViewById(R.id.msg_send).performClick();
        // A second text sent while the room is being made waits in the box, for that one room.
        content.setText("Θες και τις λύσεις;");
        chat.findViewById(R.id.msg_send).performClick();
        waitFor(() -> chat.getMessageRoom() != null);
        // The second text is still in the box after the room exists, so it was held back rather
        // than sent as the start of a second room.
        assertEquals("Θες και τις λύσεις;", content.getText().toString());
        // The toolbar menu appears only once the screen has a room to act on.
        assertEquals(3, ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu().size());
        // Recreated, say while the camera app is open, the screen keeps the room it made.
        assertEquals(chat.getMessageRoom().getUuid(), recreate(controller).getMessageRoom().getUuid());
        assertEquals(0, profile(mAnna).getInt("notes"));
        waitFor(() -> annaInbox.getChildCount() == 1);
        assertEquals("Εσύ: Γεια! Τις έχω εγώ.", MainScreen.text(annaInbox.getChildAt(0), R.id.msg_last_content));

        message.performClick();
        // A second tap on the same post now passes the existing room in EXTRA_ROOM, so no new room
        // is made.
        MessageRoom room = next(detail).getParcelableExtra(ConversationActivity.EXTRA_ROOM);
        assertEquals(chat.getMessageRoom().getUuid(), room.getUuid());

        UManager.storeUser(context(), mBill);
        RecyclerView billInbox = list(inbox());
        waitFor(() -> billInbox.getChildCount() == 1);
        assertEquals("Γεια! Τις έχω εγώ.", MainScreen.text(billInbox.getChildAt(0), R.id.msg_last_content));

        // A third user with no credit; the room cost cannot be paid.
        UManager.storeUser(context(), signUp("chris@example.gr"));
        PostDetailActivity poorDetail = start(PostDetailActivity.class, PostDetailActivity.createIntent(context(), post.getId()));
        View poorMessage = poorDetail.findViewById(R.id.post_message);
        waitFor(poorMessage::hasOnClickListeners);
        poorMessage.performClick();
        waitFor(() -> latestDialog().getTitleView().getText().toString().equals("Ανεπαρκείς notes"));
        // Only the dialog appears; no conversation screen is started.
        assertNull(shadowOf(poorDetail).getNextStartedActivity());
    }

    @Test
    public void inboxListsTheRoomsAndItsMenuRenamesMutesBlocksAndDeletes() throws Exception {
        room(mBill, mAnna, "Έχεις τις λύσεις;");
        UManager.storeUser(context(), mAnna);
        MainActivity main = inbox();
        RecyclerView list = list(main);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Έχεις τις λύσεις;", MainScreen.text(list.getChildAt(0), R.id.msg_last_content));
        assertEquals(1, UNotificationManager.getUnseenInboxNotificationCount(context()));

        MaterialDialog alias = menu(list, 0);
        alias.getInputEditText().setText("Μπιλ");
        alias.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> MainScreen.text(list.getChildAt(0), R.id.msg_receiver_title).equals("Μπιλ"));
        assertEquals("Μπιλ", rooms(mAnna).getJSONObject(0).getString("alias"));

        // Item 1 toggles muting and item 3 toggles blocking; the same indices undo them.
        menu(list, 1);
        waitFor(() -> list.getChildAt(0).findViewById(R.id.conversation_muted).getVisibility() == View.VISIBLE);
        menu(list, 3);
        waitFor(() -> rooms(mAnna).optJSONObject(0).optInt("blocked") == 1);
        list.getChildAt(0).performLongClick();
        MaterialDialog items = latestDialog();
        // After muting and blocking, the menu labels at positions 1 and 3 switch to their undo
        // forms.
        assertEquals(context().getString(R.string.act_chat_room_unmute_notifications), items.getItems().get(1).toString());
        assertEquals(context().getString(R.string.act_chat_room_unblock), items.getItems().get(3).toString());
        items.dismiss();
        menu(list, 3);
        waitFor(() -> rooms(mAnna).optJSONObject(0).optInt("blocked") == 0);

        // Item 2 deletes and asks for confirmation, so the positive button of the dialog it opens
        // is pressed.
        menu(list, 2).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> list.getChildCount() == 0);
        assertEquals(0, rooms(mAnna).length());
        // Deleting hides the room only for mAnna; mBill's copy remains, and the unseen count is
        // cleared with her row.
        assertEquals(1, rooms(mBill).length());
        assertEquals(0, UNotificationManager.getUnseenInboxNotificationCount(context()));

        // Messaging Bill again revives the deleted room with its first text, for 15 notes.
        post(Api.formatEndpoint("http://api.example/noted/v1/user/%d/app_rate", mAnna.getId()), Api.EMPTY_REQUEST);
        // With the deleted room still on mBill's side, the message action starts a conversation
        // marked with EXTRA_DELETED_ROOM instead of a plain new room.
        Api.onMessageActionDispatch(main, mBill);
        Intent revive = next(main);
        assertTrue(revive.hasExtra(ConversationActivity.EXTRA_DELETED_ROOM));
        ConversationActivity chat = start(ConversationActivity.class, revive);
        ((TextView) chat.findViewById(R.id.msg_content)).setText("Συγγνώμη, το έσβησα κατά λάθος.");
        chat.findViewById(R.id.msg_send).performClick();
        waitFor(() -> list.getChildCount() == 1);
        // Reviving costs the same credit as a new room, so the balance is back at 0.
        assertEquals(0, profile(mAnna).getInt("notes"));
        // The revived room lists only the new text for mAnna; mBill's earlier message is gone from
        // her view.
        assertEquals(1, messages(mAnna, mBill, rooms(mAnna).getJSONObject(0).getString("uuid")).length());
    }

    @Test
    public void chatReadsTheRoomAndSendsTextImagesAndAGif() throws Exception {
        String uuid = room(mBill, mAnna, "Έχεις τις λύσεις;");
        UManager.storeUser(context(), mAnna);
        MainActivity main = inbox();
        waitFor(() -> list(main).getChildCount() == 1);
        list(main).getChildAt(0).performClick();
        // Kept as a controller so the camera step below can recreate this screen.
        ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class, next(main)).setup();
        ConversationActivity first = controller.get();
        RecyclerView firstMessages = first.findViewById(R.id.message_list);
        waitFor(() -> firstMessages.getChildCount() == 1);
        assertEquals("Έχεις τις λύσεις;", MainScreen.text(firstMessages.getChildAt(0), R.id.message_content));
        // Read from mBill's side: opening the room marks his message as seen, and mAnna's unseen
        // count drops to 0.
        waitFor(() -> messages(mBill, mAnna, uuid).optJSONObject(0).optInt("seen") == 1);
        waitFor(() -> UNotificationManager.getUnseenInboxNotificationCount(context()) == 0);

        TextView content = first.findViewById(R.id.msg_content);
        content.setText("Δες στο www.example.com");
        first.findViewById(R.id.msg_send).performClick();
        // A text with a web address first raises a warning dialog. Dismissing it does not send the
        // text, so after the next send the room holds 2 messages, not 3.
        assertEquals("Προσοχή", latestDialog().getTitleView().getText().toString());
        latestDialog().dismiss();
        content.setText("Ναι, σου τις στέλνω.");
        first.findViewById(R.id.msg_send).performClick();
        waitFor(() -> messages(mAnna, mBill, uuid).length() == 2);

        // Picking from the gallery needs storage access, so it is granted first.
        shadowOf(first.getApplication()).grantPermissions(STORAGE);
        // Option 1 of the image dialog is the gallery; the result is faked as a PNG file URI.
        chooseImage(first, 1);
        shadowOf(first).receiveResult(next(first), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(new File(first.getCacheDir(), "a.png")))));
        waitFor(() -> messages(mAnna, mBill, uuid).length() == 3);
        // Messages are read newest first, so index 0 is the image just sent. Its data is a JSON
        // string whose type 2 marks an image and whose content is a URL the server serves.
        JSONObject image = new JSONObject(messages(mAnna, mBill, uuid).getJSONObject(0).getString("data"));
        assertEquals(2, image.getInt("type"));
        assertTrue(get(image.getString("content")).length() > 0);

        // Without a camera app the camera option would have nothing to launch.
        TestSupport.installCamera();
        chooseImage(first, 0);
        Intent capture = next(first);
        // The capture target is a content URI under the app's file provider, not a raw file path.
        assertTrue(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString().startsWith("content://gr.teltetec.noted.fileprovider/"));
        // The screen has already created the target file, so it is the only one in the pictures
        // folder. Writing a PNG there plays the camera app's part.
        png(first.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0]);
        // The screen is recreated while the camera app is open, and the new one sends the shot.
        ConversationActivity chat = recreate(controller);
        RecyclerView messages = chat.findViewById(R.id.message_list);
        // The result carries no data. The recreated screen must know the target from its saved
        // state to send the shot.
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
        waitFor(() -> messages(mAnna, mBill, uuid).length() == 4);

        // The GIF goes while the server cannot be reached: it fails, and tapping it sends it again.
        chooseImage(chat, 2);
        // The GIF option starts GifSearchActivity for a result; the intent is kept to deliver that
        // result later.
        Intent search = next(chat);
        GifSearchActivity gifs = start(GifSearchActivity.class, search);
        ((TextView) gifs.findViewById(R.id.search_query)).setText("dog");
        RecyclerView results = gifs.findViewById(R.id.item_list);
        waitFor(() -> results.getChildCount() == 1);
        results.getChildAt(0).performClick();
        // Position 4 is the fifth row, where the GIF lands after the four earlier messages.
        // Scrolling there keeps its view holder bound for the checks.
        messages.scrollToPosition(4);
        // The result is delivered while the API address points elsewhere, so the send fails. The
        // wait ends when row 4's timestamp shows the failure text.
        unreachable(() -> shadowOf(chat).receiveResult(search, shadowOf(gifs).getResultCode(), shadowOf(gifs).getResultIntent()),
                () -> messages.findViewHolderForAdapterPosition(4) != null && MainScreen.text(messages.findViewHolderForAdapterPosition(4).itemView,
                        R.id.message_timestamp).equals(chat.getString(R.string.act_chat_room_msg_fail)));
        // With the address restored, tapping the failure label sends the same GIF again, bringing
        // the room to 5 messages.
        messages.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.message_timestamp).performClick();
        waitFor(() -> messages(mAnna, mBill, uuid).length() == 5);
        String gif = new JSONObject(messages(mAnna, mBill, uuid).getJSONObject(0).getString("data")).getString("content");
        // The message carries the GIF's own URL, not an uploaded copy.
        assertTrue(gif.endsWith("/media/2/200w.gif"));

        waitFor(() -> messages.findViewHolderForAdapterPosition(4) != null);
        // Tapping a message image opens the photo viewer with that image's URI.
        messages.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.message_image).performClick();
        Intent photo = next(chat);
        assertEquals(PhotoViewActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals(gif, photo.getParcelableExtra(PhotoViewActivity.ARG_URI).toString());
    }

    @Test
    public void chatMenuRenamesMutesAndBlocksAndABlockedRoomShowsItsBar() throws Exception {
        room(mBill, mAnna, "Έχεις τις λύσεις;");
        UManager.storeUser(context(), mAnna);
        // Built directly from the room as mAnna's rooms list returns it, through a controller so
        // it can be destroyed later.
        ActivityController<ConversationActivity> annaChat = Robolectric.buildActivity(ConversationActivity.class,
                ConversationActivity.createIntent(context(), MessageRoom.parse(context(), rooms(mAnna).getJSONObject(0)))).setup();
        ConversationActivity chat = annaChat.get();
        Menu menu = ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu();
        // The menu fills in only once the room has loaded.
        waitFor(() -> menu.size() == 3);

        chat.onMenuItemClick(menu.findItem(R.id.room_edit_alias));
        MaterialDialog alias = latestDialog();
        alias.getInputEditText().setText("Μπιλ");
        alias.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> MainScreen.text(chat.getWindow().getDecorView(), R.id.recipient_title).equals("Μπιλ"));
        assertEquals("Μπιλ", rooms(mAnna).getJSONObject(0).getString("alias"));

        chat.onMenuItemClick(menu.findItem(R.id.room_mute_notifications));
        // Muting flips the item's title at once; the muted state is read back through
        // MessageRoom.isMuted with the context.
        assertEquals(chat.getString(R.string.act_chat_room_unmute_notifications), menu.findItem(R.id.room_mute_notifications).getTitle());
        assertTrue(MessageRoom.parse(context(), rooms(mAnna).getJSONObject(0)).isMuted(context()));

        chat.onMenuItemClick(menu.findItem(R.id.room_block));
        waitFor(() -> chat.findViewById(R.id.room_info_container).isShown());
        assertEquals("Έχετε μπλοκάρει αυτή την συνομιλία.", MainScreen.text(chat.getWindow().getDecorView(), R.id.room_info_text));
        // A blocked room hides the composer and shows the info bar instead.
        assertEquals(View.GONE, chat.findViewById(R.id.message_composer).getVisibility());
        assertEquals(chat.getString(R.string.act_chat_room_unblock), menu.findItem(R.id.room_block).getTitle());
        assertEquals(1, rooms(mAnna).getJSONObject(0).getInt("blocked"));

        UManager.storeUser(context(), mBill);
        ConversationActivity billChat = start(ConversationActivity.class,
                ConversationActivity.createIntent(context(), MessageRoom.parse(context(), rooms(mBill).getJSONObject(0))));
        waitFor(() -> billChat.findViewById(R.id.room_info_container).isShown());
        // The blocked side sees a different bar text and has no block item of its own.
        assertEquals("Δεν μπορείτε να απαντήσετε σε αυτή τη συνομιλία.", MainScreen.text(billChat.getWindow().getDecorView(), R.id.room_info_text));
        assertFalse(((Toolbar) billChat.findViewById(R.id.toolbar)).getMenu().findItem(R.id.room_block).isVisible());

        // Closed, Anna's screen hears no more events; a block that comes while messages load shows its bar.
        annaChat.destroy();
        // mBill's room, used to aim the block event at it below.
        MessageRoom billRoom = MessageRoom.parse(context(), rooms(mBill).getJSONObject(0));
        // Only create() is run, so this screen is still loading its messages when the events
        // arrive.
        ConversationActivity loading = Robolectric.buildActivity(ConversationActivity.class,
                ConversationActivity.createIntent(context(), billRoom)).create().get();
        // An alias event and then a block event for mBill's room; the first must not reach the
        // destroyed screen.
        DataObserverManager.getInstance().notifyObservers(DataObserverManager.ACTION_ROOM_ALIAS_CHANGED, null, "Άλλος");
        DataObserverManager.getInstance().notifyObservers(DataObserverManager.ACTION_ROOM_BLOCKED_RECIPIENT, billRoom.getUuid(), true);
        TestSupport.idle();
        // The destroyed screen kept its old title, so it stopped listening when destroyed.
        assertEquals("Μπιλ", MainScreen.text(chat.getWindow().getDecorView(), R.id.recipient_title));
        // The block event reached the screen that was still loading, and its bar shows.
        assertEquals(View.VISIBLE, loading.findViewById(R.id.room_info_container).getVisibility());
    }

    @Test
    public void forwardFromTheFeedFindsTheRoomAndSendsThePostIntoIt() throws Exception {
        // Two rooms for mAnna, so the forward list starts with 2 rows and a search must narrow it.
        room(mBill, mAnna, "Καλημέρα!");
        User chris = signUp("chris@example.gr");
        room(chris, mAnna, "Γεια σου!");
        PostItem post = writePost(mBill, "Διαγώνισμα Φυσικής την Τρίτη, κεφάλαια 1 έως 3.");
        UManager.storeUser(context(), mAnna);
        MainActivity main = inbox();
        waitFor(() -> list(main).getChildCount() == 2);
        // Tab 0 is the feed; the inbox tab stays loaded and is checked again after the forward.
        main.setSelectedTab(0);
        RecyclerView feed = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FeedFragment).findFirst().get().getView().findViewById(R.id.item_list);
        // The post is the row at adapter position 1 of the feed.
        waitFor(() -> feed.findViewHolderForAdapterPosition(1) != null);
        feed.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.post_menu).performClick();
        TestSupport.idle();
        // The post menu opens as a popup list, so the forward item's index is found by its id
        // rather than assumed.
        ListView menu = (ListView) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        int forward = IntStream.range(0, menu.getCount())
                .filter(i -> ((MenuItem) menu.getItemAtPosition(i)).getItemId() == R.id.post_forward).findFirst().getAsInt();
        menu.performItemClick(null, forward, forward);
        ForwardActivity forwarding = start(ForwardActivity.class, next(main));
        RecyclerView rooms = forwarding.findViewById(R.id.item_list);
        // With no query, every room of mAnna is offered.
        waitFor(() -> rooms.getChildCount() == 2);

        TextView query = forwarding.findViewById(R.id.search_query);
        query.setText("κανένας");
        // A query matching no room shows the empty-conversations subtitle.
        waitFor(() -> secondLine(forwarding.findViewById(R.id.empty_state_view)).equals(forwarding.getString(R.string.search_empty_conversations)));
        // The answer for Chris, come once the next search has started, is not shown.
        query.setText(chris.getUuid());
        answered();
        query.setText(mBill.getUuid());
        // The progress view is the third child of the list's parent; the wait ends when the last
        // search has finished.
        View progress = ((ViewGroup) rooms.getParent()).getChildAt(2);
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
        // Only the last query's room is listed. An answer for an earlier query that arrived late
        // would have added or replaced rows.
        assertEquals(1, rooms.getAdapter().getItemCount());
        waitFor(() -> rooms.getChildCount() == 1);
        assertEquals(mBill.getUuid(), MainScreen.text(rooms.getChildAt(0), R.id.conversation_title));
        rooms.getChildAt(0).findViewById(R.id.conversation_send).performClick();
        // mBill's uuid for the same room is used to read it from mAnna's side.
        String uuid = rooms(mBill).getJSONObject(0).getString("uuid");
        waitFor(() -> messages(mAnna, mBill, uuid).length() == 2);
        JSONObject forwarded = new JSONObject(messages(mAnna, mBill, uuid).getJSONObject(0).getString("data"));
        // Type 3 marks a forwarded post, and its content is the post id as a string.
        assertEquals(3, forwarded.getInt("type"));
        assertEquals(String.valueOf(post.getId()), forwarded.getString("content"));

        // The inbox shows the room it went to first.
        main.setSelectedTab(1);
        // Tab 1 is the inbox; the room just written to rises to the top with the forward summary
        // as its last content.
        waitFor(() -> MainScreen.text(list(main).getChildAt(0), R.id.msg_last_content).equals("Προωθήσατε μία δημοσίευση."));
        assertEquals(mBill.getUuid(), MainScreen.text(list(main).getChildAt(0), R.id.msg_receiver_title));

        // Chris's row, recycled from Bill's, can be sent to; the typed note follows the post.
        query.setText(chris.getUuid());
        waitFor(() -> rooms.getChildCount() == 1 && MainScreen.text(rooms.getChildAt(0), R.id.conversation_title).equals(chris.getUuid()));
        // The send button was used on mBill's row and the same view now shows Chris's room. Its
        // visibility must be reset on rebinding or this room could not be sent to.
        assertEquals(View.VISIBLE, rooms.getChildAt(0).findViewById(R.id.conversation_send).getVisibility());
        ((TextView) forwarding.findViewById(R.id.forward_message)).setText("Δες την ημερομηνία!");
        rooms.getChildAt(0).findViewById(R.id.conversation_send).performClick();
        String chrisUuid = rooms(chris).getJSONObject(0).getString("uuid");
        waitFor(() -> messages(mAnna, chris, chrisUuid).length() == 3);
        // Newest first: the post is at index 1 and the typed note at index 0, so the post went
        // first.
        assertEquals(3, new JSONObject(messages(mAnna, chris, chrisUuid).getJSONObject(1).getString("data")).getInt("type"));
        assertEquals("Δες την ημερομηνία!", new JSONObject(messages(mAnna, chris, chrisUuid).getJSONObject(0).getString("data")).getString("content"));
    }

    @Test
    public void gifSearchFindsAsYouTypePagesOnScrollAndReturnsThePick() throws Exception {
        // No intent is needed; with no query the empty state shows its initial subtitle.
        GifSearchActivity search = start(GifSearchActivity.class, null);
        TextView query = search.findViewById(R.id.search_query);
        RecyclerView list = search.findViewById(R.id.item_list);
        View empty = search.findViewById(R.id.empty_state_view);
        assertEquals(search.getString(R.string.search_empty_gif_subtitle), secondLine(empty));

        query.setText("happy");
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        query.setText("happy cat");
        // Each keystroke change starts a new search; the narrower query gives 1 result.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Answers that come once the next search has started are not shown: a first page, and a page
        // scrolled to.
        View progress = search.findViewById(R.id.progress_view);
        query.setText("happy");
        answered();
        query.setText("happy cat");
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
        // The count is that of the last query, not the 2 results of the query typed before it.
        assertEquals(1, list.getAdapter().getItemCount());
        query.setText("confetti");
        // A full first page of 25 for a query with more matches.
        waitFor(() -> list.getAdapter().getItemCount() == 25);
        // Scrolling to the end asks for the next page. Switching query before it arrives must drop
        // that page, leaving the 2 results of the new query.
        list.scrollBy(0, 100_000);
        answered();
        query.setText("happy");
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
        assertEquals(2, list.getAdapter().getItemCount());
        query.setText("zebra");
        waitFor(() -> empty.isShown() && secondLine(empty).equals(search.getString(R.string.search_empty_gif_results)));
        // With the API address swapped, the empty state shows the network error subtitle.
        unreachable(() -> query.setText("dog"), () -> secondLine(empty).equals(search.getString(R.string.network_error)));
        ConnectivityManager connectivity = (ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the empty state shows the no-internet subtitle straight away,
        // with no wait, so no request is made.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        query.setText("cat");
        assertEquals(search.getString(R.string.no_internet_subtitle), secondLine(empty));
        // The saved network info is put back so the next search runs.
        shadowOf(connectivity).setActiveNetworkInfo(online);

        // 30 GIFs match: the first page holds 25, and scrolling to its end brings the other 5 once.
        query.setText("confetti");
        // At least 25, since the second page may already be on its way.
        waitFor(() -> list.getAdapter().getItemCount() >= 25);
        list.scrollToPosition(24);
        // Scrolling to index 24, the last of the first page, loads the other 5: 25 + 5 = 30.
        waitFor(() -> list.getAdapter().getItemCount() == 30);
        list.scrollToPosition(29);
        waitFor(() -> list.findViewHolderForAdapterPosition(29) != null);
        // Reaching index 29, the last row, does not ask for another page, so the count stays at
        // 30.
        assertEquals(30, list.getAdapter().getItemCount());
        // Picking a GIF sets RESULT_OK with the GIF in EXTRA_IMAGE_STREAM and finishes the screen.
        list.findViewHolderForAdapterPosition(29).itemView.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        GiphyGifDelegate gif = shadowOf(search).getResultIntent().getParcelableExtra(GifSearchActivity.EXTRA_IMAGE_STREAM);
        assertTrue(gif.getUrl().endsWith("/media/37/200w.gif"));
        assertTrue(search.isFinishing());
    }

    @Test
    public void photoViewShowsAnUploadedImageZoomsSavesItAsPngAndSharesIt() throws Exception {
        File file = png(new File(context().getCacheDir(), "a.png"));
        // Uploads a PNG so the viewer loads a server URL.
        String url = await(done -> Api.uploadImageFile(file, done));
        // show returns only once the image has loaded and both menu items exist.
        PhotoViewActivity photo = show(PhotoViewActivity.createIntent(context(), url));
        Toolbar toolbar = photo.findViewById(R.id.toolbar);
        View image = photo.findViewById(R.id.photo_view);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_photo_save).isVisible());

        // Spreading the fingers from 200 to 400 apart zooms in and hides the toolbar; pinching
        // back shows it again.
        pinch(image, 200, 400);
        assertTrue(image.getScaleX() > 1);
        assertEquals(View.INVISIBLE, toolbar.getVisibility());
        pinch(image, 400, 200);
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        shadowOf(photo.getApplication()).grantPermissions(STORAGE);
        // Save needs storage access, granted first. The wait is on the success toast, since saving
        // finishes in the background.
        toolbar.getMenu().performIdentifierAction(R.id.menu_photo_save, 0);
        waitFor(() -> photo.getString(R.string.msg_img_save_success).equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = Misc.getAppDirectory(photo).listFiles();
        assertEquals(1, saved.length);
        // A PNG that is saved keeps its format, and it is the only file in the app directory.
        assertTrue(saved[0].getName().endsWith(".png"));

        toolbar.getMenu().performIdentifierAction(R.id.menu_photo_share, 0);
        Intent chooser = next(photo);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent whose stream is a content URI for a temporary copy of
        // the image.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://gr.teltetec.noted.fileprovider/pictures/Pictures/Noted/temp_share.png", shared.toString());
    }

    @Test
    public void photoViewSavesAGifsOwnBytesCanHideSaveAndSendsADenialToTheSettings() throws Exception {
        // A local file URI, with ARG_SAVE_ENABLED false to hide the save item.
        ActivityController<PhotoViewActivity> controller = Robolectric.buildActivity(PhotoViewActivity.class,
                PhotoViewActivity.createIntent(context(), Uri.fromFile(png(new File(context().getCacheDir(), "a.png"))))
                        .putExtra(PhotoViewActivity.ARG_SAVE_ENABLED, false)).setup();
        PhotoViewActivity local = controller.get();
        // Two menu items exist, but save is hidden.
        waitFor(() -> ((Toolbar) local.findViewById(R.id.toolbar)).getMenu().size() == 2);
        Toolbar localToolbar = local.findViewById(R.id.toolbar);
        assertFalse(localToolbar.getMenu().findItem(R.id.menu_photo_save).isVisible());
        shadowOf(local.getApplication()).denyPermissions(STORAGE);
        // Sharing asks for storage first. The refusal is delivered by hand with results matching
        // STORAGE, and a denial sends the user to the app's details settings.
        localToolbar.getMenu().performIdentifierAction(R.id.menu_photo_share, 0);
        local.onRequestPermissionsResult(100, STORAGE, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Intent settings = shadowOf(local).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:gr.teltetec.noted", settings.getDataString());

        // A GIF served by the API; its bytes are compared with the saved file below.
        String gif = System.getProperty("noted.api") + "/media/3/200w.gif";
        PhotoViewActivity photo = show(PhotoViewActivity.createIntent(context(), gif));
        shadowOf(photo.getApplication()).grantPermissions(STORAGE);
        ((Toolbar) photo.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_photo_save, 0);
        waitFor(() -> photo.getString(R.string.msg_img_save_success).equals(ShadowToast.getTextOfLatestToast()));
        File saved = Misc.getAppDirectory(photo).listFiles()[0];
        assertTrue(saved.getName().endsWith(".gif"));
        try (InputStream served = new URL(gif).openStream()) {
            // The saved GIF is the server's bytes unchanged, not a re-encoded image.
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(saved.toPath()));
        }

        // An interrupted request has no results; a grant that reaches the recreated screen shares.
        local.onRequestPermissionsResult(100, new String[0], new int[0]);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(local).getNextStartedActivity().getAction());
        // Cleared so that next below can only return what the recreated screen starts.
        shadowOf(local).clearNextStartedActivities();
        PhotoViewActivity again = recreate(controller);
        waitFor(() -> ((Toolbar) again.findViewById(R.id.toolbar)).getMenu().size() == 2);
        // The grant reaches the recreated screen, which still shares the image.
        again.onRequestPermissionsResult(100, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_CHOOSER, next(again).getAction());
    }

    // --- Helpers ---

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs the screen through create, start and resume and makes it visible before
        // idling.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestSupport.idle();
        return activity;
    }

    /** Recreates the screen as a configuration change does, from the state it saved. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T recreate(ActivityController<T> controller) {
        Bundle state = new Bundle();
        // The state is saved between stop and destroy, in the order a configuration change uses.
        controller.pause().stop().saveInstanceState(state).destroy();
        // Same class and intent, with the saved Bundle passed to setup. The cast is needed because
        // getClass is not typed as Class<T>.
        return Robolectric.buildActivity((Class<T>) controller.get().getClass(), controller.get().getIntent()).setup(state).get();
    }

    /** The activity the screen starts next. */
    private static Intent next(Activity activity) {
        // Peeking does not consume, so the wait can retry until a start is recorded.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Consumes the intent, so each call returns the next one started; two calls in a row need
        // two starts.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the action with the server out of reach, until the condition holds. */
    private static void unreachable(Runnable action, BooleanSupplier until) {
        // The current address is kept to restore it after the wait.
        String api = System.getProperty("noted.api");
        // Requests made during the action go to this local address and fail.
        System.setProperty("noted.api", "http://127.0.0.1:9");
        action.run();
        waitFor(until);
        System.setProperty("noted.api", api);
    }

    /** Opens a room from one user to the other with its first text, paying its notes. */
    private static String room(User from, User to, String text) throws Exception {
        // Credits the sender before the room is made, as opening a room costs notes.
        post(Api.formatEndpoint("http://api.example/noted/v1/user/%d/app_rate", from.getId()), Api.EMPTY_REQUEST);
        // The room is opened through the API rather than the UI, and its uuid is returned for
        // message reads.
        return new JSONObject(post(Api.formatEndpoint("http://api.example/noted/v1/messenger/%d/room", from.getId()),
                form("recipient_id", to.getId(), "message_content", text))).getString("room_uuid");
    }

    private static JSONArray rooms(User user) {
        // The user's own list of rooms, with their per-user alias and blocked fields.
        return array(Api.formatEndpoint("http://api.example/noted/v1/messenger/%d/room", user.getId()));
    }

    /** The room's messages as the user loads them, newest first. */
    private static JSONArray messages(User user, User recipient, String uuid) {
        // The uuid names the room, and recipient_id is the other user in it.
        return array(Api.formatEndpoint("http://api.example/noted/v1/messenger/%d/messages?room_uuid=%s&recipient_id=%d",
                user.getId(), uuid, recipient.getId()));
    }

    private static JSONArray array(String url) {
        try {
            // Checked failures become AssertionError, so this can run inside waitFor lambdas,
            // which cannot throw checked exceptions.
            return new JSONArray(get(url));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject profile(User user) throws Exception {
        // The profile sits under the user key; the tests read its notes balance.
        return new JSONObject(get(Api.formatEndpoint("http://api.example/noted/v1/user/%d", user.getId()))).getJSONObject("user");
    }

    /** MainActivity of the signed-in user, once started, on its Messages tab. */
    private static MainActivity inbox() {
        // Starts the main screen as the user already stored on the device; it throws if none is
        // stored.
        MainActivity main = MainScreen.start(UManager.getPersistedUserOrThrow(context()));
        // Tab 1 is the Messages tab.
        MainScreen.open(main, 1);
        return main;
    }

    private static RecyclerView list(MainActivity main) {
        // The inbox list is found through its fragment, not its tab position.
        View view = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof InboxFragment).findFirst().get().getView();
        // Null if the fragment has no view yet, which waitFor lambdas that call this before the
        // inbox is shown would meet.
        return view == null ? null : view.findViewById(R.id.item_list);
    }

    private static MaterialDialog latestDialog() {
        // Waits for a showing MaterialDialog, since other dialogs or a closed one can be the
        // latest.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Long-presses the first row and taps the item of its menu; returns the dialog the item opens, if any. */
    private static MaterialDialog menu(RecyclerView list, int item) {
        // The long press opens the row's item dialog; its items are tapped by index.
        list.getChildAt(0).performLongClick();
        tap(latestDialog(), item);
        // If the item opens no new dialog, this is whatever dialog was shown last.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the image button and picks camera (0), gallery (1) or GIF (2). */
    private static void chooseImage(ConversationActivity chat, int which) {
        // The image button opens a dialog listing the three sources in the order tapped below.
        chat.findViewById(R.id.msg_image).performClick();
        tap(latestDialog(), which);
    }

    private static void tap(MaterialDialog list, int item) {
        // Items are views in the dialog's RecyclerView, so the wait is for the one at that
        // position to be bound.
        waitFor(() -> list.getRecyclerView().findViewHolderForAdapterPosition(item) != null);
        list.getRecyclerView().findViewHolderForAdapterPosition(item).itemView.performClick();
        // Idles so that what the tap started has run before the caller goes on.
        TestSupport.idle();
    }

    private static String secondLine(View emptyStateView) {
        // The empty-state view's second child holds its subtitle text.
        return ((TextView) ((ViewGroup) emptyStateView).getChildAt(1)).getText().toString();
    }

    private static File png(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a 40 by 30 bitmap as PNG. The file is returned so the call can be nested
            // where a File or URI is needed.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Starts the viewer and waits until its image has loaded. */
    private static PhotoViewActivity show(Intent intent) {
        PhotoViewActivity photo = start(PhotoViewActivity.class, intent);
        // Two menu items mean the image has finished loading.
        waitFor(() -> ((Toolbar) photo.findViewById(R.id.toolbar)).getMenu().size() == 2);
        return photo;
    }

    /** Two fingers on a line through the view move from one distance apart to the other. */
    private static void pinch(View view, float from, float to) {
        // Two pointers with ids 0 and 1; the second must differ from the first.
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        // Puts pointer index 1 into the action value, so POINTER_DOWN and POINTER_UP name the
        // second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP};
        for (int step = 0; step < actions.length; step++) {
            // Steps 0 and 7 are the single-finger DOWN and UP; steps 1 to 6 carry both fingers.
            int count = step == 0 || step == 7 ? 1 : 2;
            // The distance moves in quarters over steps 2 to 5 and holds after. For 200 to 400,
            // steps 0 and 1 give 200, steps 2 to 4 give 250, 300 and 350, and steps 5 to 7 give
            // 400.
            float span = from + (to - from) * Math.max(0, Math.min(step - 1, 4)) / 4;
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            // The fingers sit on the horizontal line y = 300, either side of x = 300. At a
            // distance of 400 they are at x = 100 and 500.
            at[0].x = 300 - span / 2;
            at[1].x = 300 + span / 2;
            at[0].y = at[1].y = 300;
            // Events are 20 ms apart, from 0 to 140, and all share down time 0. The pointer count
            // tells obtain how many of the two entries to read.
            view.dispatchTouchEvent(MotionEvent.obtain(0, step * 20, actions[step], count, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }
}
