/*
 * Robolectric tests that drive the main screen's feed tab against the server run by the StandIn
 * rule, checking what the screen shows and what the server records. The first test covers paging
 * in pages of 25, the note-count ordering chip and the empty, offline and failed states. The
 * second covers noting from the feed, the saved list and the detail screen. The third checks each
 * list's post menu and its items. Loads are asynchronous, so every expectation about a list goes
 * through waitFor. The helpers ids and adapter read the feed's RecyclerModelAdapter, where the
 * PostItemFilter row sits at position 0 ahead of the posts.
 */
package gr.teltetec.noted.fragment;

import static gr.teltetec.noted.TestSupport.waitFor;
import static gr.teltetec.noted.MainScreen.confirm;
import static gr.teltetec.noted.MainScreen.detail;
import static gr.teltetec.noted.MainScreen.dialog;
import static gr.teltetec.noted.MainScreen.emptyState;
import static gr.teltetec.noted.MainScreen.list;
import static gr.teltetec.noted.MainScreen.page;
import static gr.teltetec.noted.MainScreen.pick;
import static gr.teltetec.noted.MainScreen.popupItems;
import static gr.teltetec.noted.MainScreen.row;
import static gr.teltetec.noted.MainScreen.start;
import static gr.teltetec.noted.MainScreen.text;
import static gr.teltetec.noted.MainScreen.writePosts;
import static gr.teltetec.noted.TestSupport.form;
import static gr.teltetec.noted.TestSupport.post;
import static gr.teltetec.noted.TestSupport.signIn;
import static gr.teltetec.noted.TestSupport.signUp;
import static gr.teltetec.noted.TestSupport.writePost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import gr.teltetec.noted.MainScreen;
import gr.teltetec.noted.R;
import gr.teltetec.noted.TestSupport;
import gr.teltetec.noted.activity.ForwardActivity;
import gr.teltetec.noted.activity.MainActivity;
import gr.teltetec.noted.activity.PostDetailActivity;
import gr.teltetec.noted.adapter.RecyclerModelAdapter;
import gr.teltetec.noted.core.Api;
import gr.teltetec.noted.core.DataObserverManager;
import gr.teltetec.noted.entity.PostItem;
import gr.teltetec.noted.entity.PostItemFilter;
import gr.teltetec.noted.entity.User;

import java.util.Arrays;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Browsing the feed, noting posts and the posts' menus.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * Each test gets its own server. The tests point the "noted.api" system property elsewhere to
     * cause failures, then set it back to this server's base URL so later steps reach it again.
     */
    @Rule
    public final TestSupport.StandIn mStandIn = new TestSupport.StandIn();

    @Test
    public void theFeedPagesKeepsItsOrderAndShowsItsEmptyOfflineAndFailedStates() throws Exception {
        // A freshly signed-up user has no posts in the feed yet, so the feed should settle on the
        // no-posts empty state. The wait is needed because the first load finishes asynchronously.
        User maria = signUp("maria@example.gr");
        MainActivity main = start(maria);
        FeedFragment feed = page(main, 0);
        waitFor(() -> emptyState(feed.getView(), R.id.empty_state_view) != null);
        assertEquals(main.getString(R.string.no_posts_subtitle), emptyState(feed.getView(), R.id.empty_state_view));

        // Pull to refresh brings the first page of 25; scrolling to its end brings the rest.
        List<PostItem> written = writePosts("writer@example.gr", 27);
        // Gives the oldest written post, written.get(0), the only note, so it is the post that
        // moves to the top once the note-count chip is chosen below.
        post(Api.formatEndpoint("http://api.example/noted/v1/post/%d/note", written.get(0).getId()), form("user_id", maria.getId()));
        // Calling onRefresh directly does what a pull-to-refresh would, without the gesture.
        feed.onRefresh();
        RecyclerView list = list(feed);
        // ids skips the filter row, so 25 here means a full first page of posts and not 24 posts
        // plus the filter.
        waitFor(() -> ids(feed).size() == 25);
        // Position 25 is the last post of the first page, because the filter row takes position 0
        // and the posts take 1 to 25. Reaching it is what starts loading the second page.
        row(list, 25);
        waitFor(() -> ids(feed).size() == 27);
        // The default order is newest first and writePosts returns the posts oldest first, so feed
        // position i holds written.get(26 - i). For example, position 0 holds written.get(26) and
        // position 26 holds written.get(0).
        for (int i = 0; i < 27; i++) {
            assertEquals(written.get(26 - i).getId(), (int) ids(feed).get(i));
        }

        // The "most notes" chip puts the noted post first, and the order is kept for the next start.
        row((RecyclerView) row(list, 0), 2).performClick();
        // Both conditions are needed: the count alone would also pass on the old order, and the
        // first id alone could match before the reload has finished.
        waitFor(() -> ids(feed).size() == 25 && ids(feed).get(0) == written.get(0).getId());
        // A second MainActivity, started after signing in again, shows that the chosen order
        // outlives the first screen.
        FeedFragment next = page(start(signIn("maria@example.gr", "secret")), 0);
        waitFor(() -> ids(next).size() == 25);
        assertEquals(written.get(0).getId(), (int) ids(next).get(0));
        // The restored filter row also remembers which chip is selected, not just the order of the
        // posts.
        assertEquals(2, ((PostItemFilter) adapter(next).getItem(0)).getSelectedIndex());

        // The current NetworkInfo is kept so it can be restored. Clearing the active network makes
        // the refresh report no internet.
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        next.onRefresh();
        // This is asserted without waitFor, so the no-internet state must be shown by onRefresh
        // itself, before any request is made.
        assertEquals(main.getString(R.string.no_internet_subtitle), emptyState(next.getView(), R.id.empty_state_view));
        shadowOf(connectivity).setActiveNetworkInfo(connected);
        // With the API pointed at an address the request cannot reach, the refresh fails and the
        // feed shows the network-error subtitle instead of posts.
        System.setProperty("noted.api", "http://127.0.0.1:9");
        next.onRefresh();
        waitFor(() -> main.getString(R.string.network_error).equals(emptyState(next.getView(), R.id.empty_state_view)));
        System.setProperty("noted.api", mStandIn.getServer().getBaseUrl());

        // A post added elsewhere reaches the emptied feed below its filter row.
        DataObserverManager.getInstance().notifyObservers(DataObserverManager.ACTION_POST_INVALIDATED, written.get(0), DataObserverManager.POST_APPENDED, ComposePostFragment.class);
        // The notification is sent with POST_APPENDED and ComposePostFragment as its source. A
        // size of 1 means only the appended post has been added after the filter row, which the
        // failed refresh left alone in the list.
        waitFor(() -> ids(next).size() == 1);
        assertTrue(adapter(next).getItem(0) instanceof PostItemFilter);
        assertEquals(written.get(0).getId(), (int) ids(next).get(0));
        // A null empty state means the feed has switched from its error view back to showing rows.
        assertNull(emptyState(next.getView(), R.id.empty_state_view));
    }

    @Test
    public void notingTogglesInTheFeedSavedPostsAndDetailButNeverOnOwnPostsAndRapidRepeatsAreSuspended() throws Exception {
        // The other user's post is written first, so it is older and sits below the signed-in
        // user's own post in the feed.
        PostItem others = writePost(signUp("nikos@example.gr"), "Nikos asks about the history homework");
        User maria = signUp("maria@example.gr");
        PostItem own = writePost(maria, "Maria's own post about maths");
        // Saving the other user's post on the server ahead of time puts it in the saved-posts
        // list, so that list can be used later in the test.
        post(Api.formatEndpoint("http://api.example/noted/v1/user/%d/saved", maria.getId()), form("post_id", others.getId()));
        MainActivity main = start(maria);
        RecyclerView feed = list(page(main, 0));
        // 3 rows: the filter row, the user's own newer post at 1 and the other user's post at 2.
        waitFor(() -> feed.getAdapter().getItemCount() == 3);

        row(feed, 1).findViewById(R.id.post_notes_container).performClick();
        // Noting one's own post is refused with a toast, and no request is made.
        assertEquals("Δεν μπορείς να κάνεις note τις δικές σου αναρτήσεις!", ShadowToast.getTextOfLatestToast());
        row(feed, 2).findViewById(R.id.post_notes_container).performClick();
        // The label changes at once, while the server is only checked by the wait on the next
        // line.
        assertEquals("Noted!", text(row(feed, 2), R.id.post_notes_count));
        waitFor(() -> noted(others, maria));

        // child opens the profile's saved subtab, which loads it. The refresh then makes it fetch
        // again so it picks up the note just made from the feed.
        MySavedPostsFragment savedPosts = child(main, MySavedPostsFragment.class);
        savedPosts.onRefresh();
        waitFor(() -> "Noted!".equals(text(row(list(savedPosts), 0), R.id.post_notes_count)));
        // Un-noting from the saved list must reach the server, which the wait checks through the
        // detail endpoint.
        row(list(savedPosts), 0).findViewById(R.id.post_notes_container).performClick();
        waitFor(() -> !noted(others, maria));

        // The detail screen is built directly from PostDetailActivity.createIntent for the other
        // user's post, the same way the app would open it.
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class,
                PostDetailActivity.createIntent(main, others.getId())).setup().get();
        // The header becomes visible only after the post has loaded, so tapping before that would
        // not test the toggle.
        waitFor(() -> detail.findViewById(R.id.post_header_container).getVisibility() == View.VISIBLE);
        // Each tap toggles the note, until a run of quick repeats suspends the action.
        for (int tap = 1; !dialog().isShowing(); tap++) {
            // Each pass reads the shown state, taps, and expects a flip unless the tap opened the
            // suspension dialog, in which case the state must stay unchanged. The loop ends once
            // the dialog shows. The cap of 11 taps makes the test fail instead of looping forever
            // if no suspension ever comes.
            assertTrue(tap <= 11);
            boolean before = noted(detail);
            detail.findViewById(R.id.post_notes_container).performClick();
            assertEquals(dialog().isShowing() ? before : !before, noted(detail));
        }
        // The dialog that ends the loop is checked by its title.
        assertEquals("Αποκλεισμός ενέργειας", dialog().getTitleView().getText().toString());
    }

    @Test
    public void eachListsPostMenuOffersWhatItsCodeShowsAndItsItemsWork() throws Exception {
        // One post by another user and then four own posts, so in the feed the other user's post
        // is the oldest, at row 5, and the newest own post is at row 1.
        PostItem others = writePost(signUp("nikos@example.gr"), "Nikos asks about the history homework");
        User maria = signUp("maria@example.gr");
        for (int i = 1; i <= 4; i++) {
            writePost(maria, "Maria's own post number " + i);
        }
        MainActivity main = start(maria);
        RecyclerView feed = list(page(main, 0));
        // Each child call opens a profile subtab so that list loads, and setSelectedTab(0)
        // switches back to the feed before the counts are checked.
        RecyclerView mine = list(child(main, MyPostsFragment.class));
        RecyclerView saved = list(child(main, MySavedPostsFragment.class));
        main.setSelectedTab(0);
        // 6 feed rows are the filter row plus five posts, and 4 are the user's own posts.
        waitFor(() -> feed.getAdapter().getItemCount() == 6 && mine.getAdapter().getItemCount() == 4);

        row(feed, 5).findViewById(R.id.post_menu).performClick();
        // For another user's post the menu offers save and report but no delete.
        assertEquals(Arrays.asList(R.id.post_content_copy, R.id.post_share, R.id.post_forward, R.id.post_save,
                R.id.post_notification_suspend, R.id.post_report), popupItems());
        pick(row(feed, 5), R.id.post_content_copy);
        assertEquals("Nikos asks about the history homework", ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        pick(row(feed, 5), R.id.post_share);
        // Share goes through the system chooser rather than starting a particular app.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        pick(row(feed, 5), R.id.post_forward);
        assertEquals(ForwardActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        pick(row(feed, 5), R.id.post_save);
        // Saving from the feed must reach the profile's saved list, which is in another fragment.
        waitFor(() -> saved.getAdapter().getItemCount() == 1);
        pick(row(feed, 5), R.id.post_notification_suspend);
        pick(row(feed, 5), R.id.post_report);
        // Report only goes through after the confirm dialog is accepted.
        confirm();
        waitFor(() -> detail(others.getId(), maria.getId()).optBoolean("user_reported"));
        // Once the report is recorded, the same server detail must also show the earlier save and
        // the notification setting as true.
        JSONObject seen = detail(others.getId(), maria.getId());
        assertTrue(seen.getBoolean("user_saved_post") && seen.getBoolean("user_notification_enabled"));

        row(feed, 1).findViewById(R.id.post_menu).performClick();
        // For the user's own post the menu drops save and report and offers delete instead.
        assertEquals(Arrays.asList(R.id.post_content_copy, R.id.post_share, R.id.post_forward, R.id.post_notification_suspend,
                R.id.post_delete), popupItems());
        pick(row(feed, 1), R.id.post_delete);
        confirm();
        // Deleting from the feed also takes the post out of the user's own posts: the counts go
        // from 6 to 5 and from 4 to 3.
        waitFor(() -> feed.getAdapter().getItemCount() == 5 && mine.getAdapter().getItemCount() == 3);

        row(mine, 2).findViewById(R.id.post_menu).performClick();
        // The own-posts list offers the same menu as an own post in the feed.
        assertEquals(Arrays.asList(R.id.post_content_copy, R.id.post_share, R.id.post_forward, R.id.post_notification_suspend,
                R.id.post_delete), popupItems());
        row(saved, 0).findViewById(R.id.post_menu).performClick();
        // In the saved list the menu keeps save, which here removes the save, and offers neither
        // report nor delete.
        assertEquals(Arrays.asList(R.id.post_content_copy, R.id.post_share, R.id.post_forward, R.id.post_save,
                R.id.post_notification_suspend), popupItems());
        pick(row(saved, 0), R.id.post_save);
        // Picking save on a saved post empties the saved list, and the server then reports the
        // post as not saved.
        waitFor(() -> saved.getAdapter().getItemCount() == 0);
        assertFalse(detail(others.getId(), maria.getId()).getBoolean("user_saved_post"));
    }

    private static boolean noted(PostItem post, User user) {
        // Reads the server's per-user view of the post. optBoolean gives false when "user_noted"
        // is missing.
        return detail(post.getId(), user.getId()).optBoolean("user_noted");
    }

    private static boolean noted(PostDetailActivity detail) {
        // Reads the noted state as the detail screen shows it, through the notes label under the
        // activity's content view.
        return "Noted!".equals(text(detail.findViewById(android.R.id.content), R.id.post_notes_count));
    }

    /** Opens the profile's tab that shows the child, which is when it loads. */
    private static <T extends Fragment> T child(MainActivity main, Class<T> type) {
        // Tab 3 is the profile. Inside it, MySavedPostsFragment is subtab 1 and any other type
        // maps to subtab 0.
        return MainScreen.open(MainScreen.<Fragment>open(main, 3), type == MySavedPostsFragment.class ? 1 : 0);
    }

    @SuppressWarnings("unchecked")
    private static RecyclerModelAdapter<PostItem> adapter(FeedFragment feed) {
        // The cast is unchecked because the RecyclerView only exposes its adapter as a plain
        // Adapter.
        return (RecyclerModelAdapter<PostItem>) list(feed).getAdapter();
    }

    /** The ids of the posts the feed lists, after its filter row. */
    private static List<Integer> ids(FeedFragment feed) {
        // The filter row is a PostItemFilter, so it is removed by type. The posts keep their order
        // in the list.
        return StreamSupport.stream(adapter(feed).getItems()).filter(item -> !(item instanceof PostItemFilter))
                .map(PostItem::getId).collect(Collectors.toList());
    }
}
