/*
 * Robolectric tests of the profile tab (main tab 3) against the server run by the StandIn rule.
 * setUp signs up two users before every test: mOther writes, notes or is saved from, and mUser
 * owns the profile that is opened. The counters helper joins the three profile counts into one
 * string such as "1 1 1" so a single wait can check all three. Data is set up through direct
 * server requests built with url, then the screen is opened with startProfile and each subtab list
 * is reached through list. Paging is checked with 26 items, one more than the 25-item first page.
 */
package gr.teltetec.noted.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;


import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import gr.teltetec.noted.R;
import gr.teltetec.noted.MainScreen;
import gr.teltetec.noted.TestSupport;
import gr.teltetec.noted.activity.ForwardActivity;
import gr.teltetec.noted.activity.MainActivity;
import gr.teltetec.noted.adapter.RecyclerModelAdapter;
import gr.teltetec.noted.entity.PostItem;
import gr.teltetec.noted.entity.User;

import java.time.LocalDate;
import java.time.Period;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The profile tab with its counters, the user's own and saved posts and the rewarded video,
 * against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * The second user, whose posts are saved and who notes the profile owner's posts through note.
     */
    private User mOther;
    /**
     * The signed-in user whose profile every test opens.
     */
    private User mUser;

    @Rule
    public final TestSupport.StandIn mStandIn = new TestSupport.StandIn();

    @Before
    public void setUp() throws Exception {
        // mOther signs up first. Both users are new for every test because the rule gives each
        // test its own server.
        mOther = TestSupport.signUp("nikos@example.gr");
        mUser = TestSupport.signUp("maria@example.gr");
    }


    @Test
    public void profileShowsUserAndCountersAndRefreshes() throws Exception {
        PostItem othersPost = TestSupport.writePost(mOther, "του Νίκου");
        PostItem mine = TestSupport.writePost(mUser, "πρώτη");
        // The note comes from mOther, so it lands on the profile owner's post.
        note(mine);
        TestSupport.post(url("/user/%d/saved", mUser.getId()), TestSupport.form("post_id", othersPost.getId()));
        TestSupport.post(url("/post/%d/note", othersPost.getId()), TestSupport.form("user_id", mUser.getId()));

        ProfileFragment profile = startProfile();
        View view = profile.getView();
        // The counters read notes, posts and saved posts, in that order.
        TestSupport.waitFor(() -> counters(view).equals("1 1 1"));
        assertEquals("Κορίτσι", MainScreen.text(view, R.id.user_sex));
        // The expected age is computed from the same birth date relative to today, so the
        // assertion does not depend on the day the test runs.
        assertEquals(String.valueOf(Period.between(LocalDate.of(2006, 3, 14), LocalDate.now()).getYears()), MainScreen.text(view, R.id.user_age));
        assertEquals("1ο Λύκειο Αθηνών", MainScreen.text(view, R.id.user_school));
        assertEquals("Βʹ Λυκείου", MainScreen.text(view, R.id.user_class));
        RecyclerView myPosts = list(profile, 0);
        RecyclerView saved = list(profile, 1);
        // Each subtab is opened through list, which is what makes it load. Both must hold one row.
        TestSupport.waitFor(() -> myPosts.getAdapter().getItemCount() == 1 && saved.getAdapter().getItemCount() == 1);
        // The saved post that the user noted: un-noting it leaves the others' notes, none.
        View savedRow = MainScreen.row(saved, 0);
        // The saved post is the one the user noted, so its label reads "Noted!" rather than a
        // count. After un-noting, the label falls back to the count of other users' notes, which
        // is 0.
        assertEquals("Noted!", MainScreen.text(savedRow, R.id.post_notes_count));
        savedRow.findViewById(R.id.post_notes_container).performClick();
        assertEquals("0", MainScreen.text(savedRow, R.id.post_notes_count));

        // One more noted own post and saving the first own post should take all three counters and
        // both lists to 2, but only after the explicit refresh.
        note(TestSupport.writePost(mUser, "δεύτερη"));
        TestSupport.post(url("/user/%d/saved", mUser.getId()), TestSupport.form("post_id", mine.getId()));
        profile.onRefresh();
        TestSupport.waitFor(() -> counters(view).equals("2 2 2") && myPosts.getAdapter().getItemCount() == 2
                && saved.getAdapter().getItemCount() == 2);
    }

    @Test
    public void myPostsPageAndMenu() throws Exception {
        for (int i = 1; i <= 26; i++) {
            // backdatePosts is called before posts 1, 11 and 21, and each post is written right
            // after it.
            if (i % 10 == 1) mStandIn.getServer().backdatePosts(mUser.getId());
            TestSupport.writePost(mUser, "ανάρτηση " + i);
        }
        ProfileFragment profile = startProfile();
        RecyclerView list = list(profile, 0);
        // The posts counter already shows all 26 while the list holds only the first page of 25.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 25 && counters(profile.getView()).equals("0 26 0"));
        // After the second page loads, row 0 is still the newest post, number 26.
        View row = firstRowAfterNextPage(list);
        assertEquals("ανάρτηση 26", MainScreen.text(row, R.id.post_content));

        MainScreen.pick(row, R.id.post_content_copy);
        ClipboardManager clipboard = (ClipboardManager) TestSupport.context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ανάρτηση 26", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        MainScreen.pick(row, R.id.post_share);
        // The started activity is the chooser, and the share intent with the post text is carried
        // inside it as EXTRA_INTENT.
        Intent shared = shadowOf(profile.getActivity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ανάρτηση 26", shared.getStringExtra(Intent.EXTRA_TEXT));
        MainScreen.pick(row, R.id.post_notification_suspend);
        // serverPost reads the first post of the user's own list. For an own post, the suspend
        // item turns notifications off on the server.
        TestSupport.waitFor(() -> !serverPost("/user/%d/posts?start=0").optBoolean("user_notification_enabled"));
        MainScreen.pick(row, R.id.post_forward);
        assertEquals(ForwardActivity.class.getName(), shadowOf(profile.getActivity()).getNextStartedActivity().getComponent().getClassName());

        MainScreen.pick(row, R.id.post_delete);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The dialog's positive button confirms the delete. The list falls from 26 to 25, and so
        // does the posts counter.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 25);
        assertEquals("0 25 0", counters(profile.getView()));
    }

    @Test
    public void savedPostsPageMenuAndSavesElsewhere() throws Exception {
        // Every post by the other user is saved by the profile owner as soon as it is written,
        // giving 26 saved posts.
        for (int i = 1; i <= 26; i++) {
            if (i % 10 == 1) mStandIn.getServer().backdatePosts(mOther.getId());
            PostItem post = TestSupport.writePost(mOther, "αποθηκευμένη " + i);
            TestSupport.post(url("/user/%d/saved", mUser.getId()), TestSupport.form("post_id", post.getId()));
        }
        ProfileFragment profile = startProfile();
        RecyclerView list = list(profile, 1);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 25 && counters(profile.getView()).equals("0 0 26"));
        // Every loaded row must carry the saved flag, since the list is built from saved posts.
        assertTrue(((RecyclerModelAdapter<PostItem>) list.getAdapter()).getItems().stream().allMatch(PostItem::hasBeenUserSaved));
        View row = firstRowAfterNextPage(list);
        assertEquals("αποθηκευμένη 26", MainScreen.text(row, R.id.post_content));

        // Noting a post from the saved list changes its label at once.
        row.findViewById(R.id.post_notes_container).performClick();
        assertEquals("Noted!", MainScreen.text(row, R.id.post_notes_count));
        MainScreen.pick(row, R.id.post_report);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The report is confirmed through the dialog. The wait then checks the server's first
        // saved post for noted, reported and notifications enabled after the suspend item.
        MainScreen.pick(row, R.id.post_notification_suspend);
        TestSupport.waitFor(() -> {
            JSONObject post = serverPost("/user/%d/saved?start=0");
            return post.optBoolean("user_noted") && post.optBoolean("user_reported") && post.optBoolean("user_notification_enabled");
        });

        MainScreen.pick(row, R.id.post_forward);
        assertEquals(ForwardActivity.class.getName(), shadowOf(profile.getActivity()).getNextStartedActivity().getComponent().getClassName());

        // Save on a saved post removes it, taking the list and the counter from 26 to 25.
        MainScreen.pick(row, R.id.post_save);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 25);
        assertEquals("0 0 25", counters(profile.getView()));

        RecyclerView feed = MainScreen.list(MainScreen.open((MainActivity) profile.getActivity(), 0));
        // Row 1 is the newest post, after the feed's filter row. Its view holder may not exist
        // until layout, hence the second condition.
        TestSupport.waitFor(() -> feed.getAdapter().getItemCount() > 1 && feed.findViewHolderForAdapterPosition(1) != null);
        View feedRow = feed.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("αποθηκευμένη 26", MainScreen.text(feedRow, R.id.post_content));
        MainScreen.pick(feedRow, R.id.post_save);
        // Saving the post again from the feed brings it back into the profile's saved list and
        // counter, without a refresh of the profile.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 26);
        assertEquals("0 0 26", counters(profile.getView()));
    }

    @Test
    public void rewardedVideoGrantsNotesUntilTheDailyLimit() throws Exception {
        note(TestSupport.writePost(mUser, "πρώτη"));
        ProfileFragment profile = startProfile();
        View view = profile.getView();
        // The counters count up from 0 and show the note only at the end.
        TestSupport.waitFor(() -> counters(view).equals("1 1 0"));
        // Each tap on the video trigger grants REWARD_AD_NOTES_COUNT notes, so after tap i the
        // count is 1 plus i times that constant. The final check of 9 after four taps starting
        // from 1 holds only if the constant is 2.
        for (int i = 1; i <= 4; i++) {
            view.findViewById(R.id.note_video_ad_trigger).performClick();
            int notes = 1 + i * ProfileFragment.REWARD_AD_NOTES_COUNT;
            TestSupport.waitFor(() -> MainScreen.text(view, R.id.user_notes_count).equals(String.valueOf(notes)));
        }
        assertEquals("2 notes προστέθηκαν στον λογαριασμό σου!", ShadowToast.getTextOfLatestToast());
        // A fifth tap is refused with the "Ουπς!" dialog, and the count stays at 9.
        view.findViewById(R.id.note_video_ad_trigger).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && "Ουπς!".equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()));
        assertEquals("9", MainScreen.text(view, R.id.user_notes_count));
    }

    /** Nikos notes the post. */
    private void note(PostItem post) {
        // The note is posted as mOther, so it counts for the owner of the post.
        TestSupport.post(url("/post/%d/note", post.getId()), TestSupport.form("user_id", mOther.getId()));
    }

    /** The first post of the user's list at the path, as the stand-in holds it. */
    private JSONObject serverPost(String path) {
        // Any failure in the request or the parsing becomes an AssertionError, which fails the
        // test wherever this is called from, including inside waitFor.
        try {
            return new JSONArray(TestSupport.get(url(path, mUser.getId()))).getJSONObject(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String url(String path, int id) {
        // The path is appended to the API base and its %d is filled with the id. For example,
        // "/user/%d/saved" with id 7 gives ".../user/7/saved".
        return String.format("http://api.example/noted/v1" + path, id);
    }

    private ProfileFragment startProfile() {
        // A fresh MainActivity is started for mUser and its tab 3 is opened. The wait for the info
        // container means the user's data has been shown.
        ProfileFragment profile = MainScreen.open(MainScreen.start(mUser), 3);
        TestSupport.waitFor(() -> profile.getView().findViewById(R.id.user_profile_info_container).getVisibility() == View.VISIBLE);
        return profile;
    }

    /** Opens the profile's tab, 0 my posts or 1 saved posts, and returns its list. */
    private static RecyclerView list(ProfileFragment profile, int tab) {
        // Opening the subtab is what makes its list load, so it must come before any wait on its
        // rows.
        return MainScreen.open(profile, tab).getView().findViewById(R.id.item_list);
    }

    /** Scrolls to the end of the first page, waits for the second and shows the first row again. */
    private static View firstRowAfterNextPage(RecyclerView list) {
        // A scroll far past the end reaches the last row of the first page, which starts loading
        // the second page of one more item.
        list.scrollBy(0, 100000);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 26);
        list.scrollToPosition(0);
        // idle lets the scroll back lay out, so the view holder for position 0 exists.
        TestSupport.idle();
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    /** Notes, posts and saved posts as the profile shows them. */
    private static String counters(View view) {
        // Joined with spaces in the fixed order notes, posts, saved, which is the format every
        // test compares against.
        return MainScreen.text(view, R.id.user_notes_count) + " " + MainScreen.text(view, R.id.user_posts_count) + " " + MainScreen.text(view, R.id.user_saved_posts_count);
    }
}
