/*
 * Drives the comments overlay, the comment text view and the post detail screen under Robolectric.
 * Each screen is started only after users, posts and comments have been created through
 * TestSupport calls against the server of the TestSupport.StandIn rule. The first test opens the
 * overlay from a feed row and pages, posts, reports, deletes and messages in it. The second
 * measures the expandable comment text on its own. The third opens PostDetailActivity by intent
 * for another user's post, the user's own post and an id that was never created. The helpers open
 * the detail screen and wait for its progress view to go, list visible menu ids in order, cast the
 * feed adapter, and post numbered comments and return their ids.
 */
package gr.teltetec.noted.activity;

import static gr.teltetec.noted.TestSupport.waitFor;
import static gr.teltetec.noted.MainScreen.confirm;
import static gr.teltetec.noted.MainScreen.dialog;
import static gr.teltetec.noted.MainScreen.emptyState;
import static gr.teltetec.noted.MainScreen.list;
import static gr.teltetec.noted.MainScreen.page;
import static gr.teltetec.noted.MainScreen.pick;
import static gr.teltetec.noted.MainScreen.popupItems;
import static gr.teltetec.noted.MainScreen.row;
import static gr.teltetec.noted.MainScreen.start;
import static gr.teltetec.noted.MainScreen.text;
import static gr.teltetec.noted.TestSupport.form;
import static gr.teltetec.noted.TestSupport.idle;
import static gr.teltetec.noted.TestSupport.post;
import static gr.teltetec.noted.TestSupport.signUp;
import static gr.teltetec.noted.TestSupport.writePost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import gr.teltetec.noted.R;
import gr.teltetec.noted.TestSupport;
import gr.teltetec.noted.adapter.RecyclerModelAdapter;
import gr.teltetec.noted.core.Api;
import gr.teltetec.noted.entity.PostItem;
import gr.teltetec.noted.entity.User;
import gr.teltetec.noted.fragment.FeedFragment;
import gr.teltetec.noted.view.ExpandableTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The comments overlay and the post screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PostDetailTest {

    /**
     * Runs around each test; its getServer() base URL gives the third test an image address on the
     * same server.
     */
    @Rule
    public final TestSupport.StandIn mStandIn = new TestSupport.StandIn();

    @Test
    public void theCommentsOverlayPagesPostsDeletesReportsAndMessages() throws Exception {
        // Nikos writes the post and 26 comments on it before Maria signs up, so Maria sees another
        // user's post with more comments than the first load brings.
        User nikos = signUp("nikos@example.gr");
        PostItem others = writePost(nikos, "Nikos asks about the history homework");
        comment(others.getId(), nikos, 26);
        User maria = signUp("maria@example.gr");
        MainActivity main = start(maria);
        RecyclerView feed = list(page(main, 0));
        // Tapping the comments container of feed row 1 shows the fragment tagged CommentsFragment,
        // whose view is looked up next.
        row(feed, 1).findViewById(R.id.post_comments_container).performClick();
        idle();
        View overlay = main.getSupportFragmentManager().findFragmentByTag("CommentsFragment").getView();
        RecyclerView comments = overlay.findViewById(R.id.item_list);
        // The first load brings 25 of the 26 comments. Reaching row 24, the last one loaded, is
        // followed by the 26th arriving.
        waitFor(() -> comments.getAdapter().getItemCount() == 25);
        row(comments, 24);
        waitFor(() -> comments.getAdapter().getItemCount() == 26);

        EditText input = overlay.findViewById(R.id.comment_compose_input);
        // A comment containing a link is answered with a warning dialog, checked by its title. The
        // count stays at 26 until the plain text below is posted.
        input.setText("See http://example.com/answers");
        overlay.findViewById(R.id.comment_compose_post).performClick();
        assertEquals("Προσοχή", dialog().getTitleView().getText().toString());
        input.setText("Chapter four, exercises one to six");
        overlay.findViewById(R.id.comment_compose_post).performClick();
        // The new comment comes first: the count goes from 26 to 27 and row 0 is titled with
        // R.string.me.
        waitFor(() -> comments.getAdapter().getItemCount() == 27);
        assertEquals(main.getString(R.string.me), text(row(comments, 0), R.id.comment_user_title));
        // Rows recycled from the user's own comment offer others' comments the message button again.
        for (int i = 1; i < 27; i++) {
            assertEquals(View.VISIBLE, row(comments, i).findViewById(R.id.comment_message).getVisibility());
        }

        // Another user's comment offers only report in its popup; the user's own comment at row 0
        // offers only delete. Each choice is accepted through confirm().
        row(comments, 1).findViewById(R.id.comment_menu).performClick();
        assertEquals(Arrays.asList(R.id.comment_report), popupItems());
        pick(R.id.comment_report);
        confirm();
        row(comments, 0).findViewById(R.id.comment_menu).performClick();
        assertEquals(Arrays.asList(R.id.comment_delete), popupItems());
        pick(R.id.comment_delete);
        confirm();
        // Deleting the own comment brings the count back to 26. The report is then checked on the
        // server: the first entry of the comment list fetched for Maria carries user_reported
        // true.
        waitFor(() -> comments.getAdapter().getItemCount() == 26);
        assertTrue(new JSONArray(TestSupport.get(Api.formatEndpoint("http://api.example/noted/v1/post/%d/comments?user_id=%d&start=0",
                others.getId(), maria.getId()))).getJSONObject(0).getBoolean("user_reported"));

        // Messaging the author takes 15 notes, which a new student has not got.
        row(comments, 0).findViewById(R.id.comment_message).performClick();
        // Polled with waitFor, unlike the link warning above, which is read at once after the
        // click.
        waitFor(() -> dialog().isShowing() && "Ανεπαρκείς notes".equals(dialog().getTitleView().getText().toString()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // lines wrap at the text's width
    public void aCommentsContentCollapsedToFiveLinesKeepsItsLabelOnThem() {
        // A bare Activity supplies the context for inflating rm_comment with no parent, so the
        // text view is measured by hand rather than laid out in a window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ExpandableTextView content = LayoutInflater.from(activity).inflate(R.layout.rm_comment, null).findViewById(R.id.comment_content);
        // Five letters plus a space is 6 characters, so the loop stops at exactly 600 characters,
        // that is 100 words, far more than five lines at 300 px.
        StringBuilder words = new StringBuilder();
        while (words.length() < 600) words.append("ααααα ");
        // Lines of one letter, shorter than the label; and words, whose fifth line is full.
        for (String text : new String[] {"α\nβ\nγ\nδ\nε\nζ", words.toString()}) {
            // The shown text is read after measuring at exactly 300 px wide with unbounded height,
            // and by then it must be the collapsed form ending in the label.
            content.setTextInternal(text);
            content.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            String shown = content.getText().toString();
            assertTrue(shown, shown.endsWith("... Περισσότερα"));
            // The label's last character must sit on line index 0 to 4, so a label pushed onto a
            // sixth line fails for either text.
            assertTrue(shown, content.getLayout().getLineForOffset(shown.length() - 1) < 5);
        }
    }

    @Test
    public void thePostScreenShowsThePostItsImageAndCommentsAndItsMenuUpdatesTheFeed() throws Exception {
        User nikos = signUp("nikos@example.gr");
        // The post is made with a raw form so it carries an image_url on the rule's server. Its id
        // is then read as the first entry of Nikos's post list.
        post("http://api.example/noted/v1/post", form("user_id", nikos.getId(), "school_id", 3, "class_type", 200, "class_no", 2,
                "enable_view_class", 0, "content", "A photo of the board", "image_url", mStandIn.getServer().getBaseUrl() + "/media/0/200w.gif"));
        int othersId = new JSONArray(TestSupport.get(Api.formatEndpoint("http://api.example/noted/v1/user/%d/posts?start=0",
                nikos.getId()))).getJSONObject(0).getInt("id");
        // The ids are kept in posting order so that the screen can be opened at the 21st comment,
        // index 20.
        List<Integer> comments = comment(othersId, nikos, 26);
        User maria = signUp("maria@example.gr");
        PostItem own = writePost(maria, "Maria's own post about maths");
        MainActivity main = start(maria);
        FeedFragment feed = page(main, 0);
        // The feed must show three rows first, because the later delete is checked as a drop to
        // two.
        waitFor(() -> list(feed).getAdapter().getItemCount() == 3);

        // Opened at a comment, which is highlighted; the rest come with "load more".
        PostDetailActivity detail = open(PostDetailActivity.createCommentIntent(main, othersId, comments.get(20)));
        assertEquals("A photo of the board", text(detail.findViewById(android.R.id.content), R.id.post_content));
        RecyclerView list = detail.findViewById(R.id.item_list);
        // Comments come newest first, as the overlay test shows, so row 5 holds comment 20 of 0 to
        // 25 (25 − 5). It alone has a ColorDrawable background, and its neighbour at row 6 has
        // none.
        waitFor(() -> list.getAdapter().getItemCount() == 25);
        assertTrue(row(list, 5).getBackground() instanceof ColorDrawable);
        assertNull(row(list, 6).getBackground());
        detail.findViewById(R.id.load_more).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 26);
        // After load_more brings the 26th comment nothing remains, and the button is gone.
        assertEquals(View.GONE, detail.findViewById(R.id.load_more).getVisibility());
        ((EditText) detail.findViewById(R.id.comment_compose_input)).setText("Thanks, that helps");
        detail.findViewById(R.id.comment_compose_post).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 27);
        detail.findViewById(R.id.post_image).performClick();
        // The started activity is read from the Robolectric shadow's queue; the image tap is
        // expected to start PhotoViewActivity.
        assertEquals(PhotoViewActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // For another user's post these five ids must be visible in exactly this order; visible()
        // skips hidden items.
        Menu menu = ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu();
        assertEquals(Arrays.asList(R.id.post_content_copy, R.id.post_forward, R.id.post_save, R.id.post_notification_suspend,
                R.id.post_report), visible(menu));
        detail.onMenuItemClick(menu.findItem(R.id.post_save));
        // Saving on the detail screen must reach the feed: its adapter item 2 reports
        // hasBeenUserSaved. The menu title then flips to menu_save_remove.
        waitFor(() -> adapter(feed).getItem(2).hasBeenUserSaved());
        assertEquals(main.getString(R.string.menu_save_remove), menu.findItem(R.id.post_save).getTitle().toString());
        detail.onMenuItemClick(menu.findItem(R.id.post_notification_suspend));
        assertEquals(main.getString(R.string.menu_post_notifications_off), menu.findItem(R.id.post_notification_suspend).getTitle().toString());
        detail.onMenuItemClick(menu.findItem(R.id.post_forward));
        assertEquals(ForwardActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        PostDetailActivity mine = open(PostDetailActivity.createIntent(main, own.getId()));
        menu = ((Toolbar) mine.findViewById(R.id.toolbar)).getMenu();
        // For the user's own post, save and report give way to share and delete.
        assertEquals(Arrays.asList(R.id.post_content_copy, R.id.post_share, R.id.post_forward, R.id.post_notification_suspend,
                R.id.post_delete), visible(menu));
        mine.onMenuItemClick(menu.findItem(R.id.post_delete));
        confirm();
        // Deleting after confirm() must both finish the screen and take the feed from three rows
        // to two.
        waitFor(() -> mine.isFinishing() && list(feed).getAdapter().getItemCount() == 2);

        // 9999 is an id none of these calls created, so the screen must end in its empty state
        // with post_not_found_subtitle.
        PostDetailActivity unknown = open(PostDetailActivity.createIntent(main, 9999));
        waitFor(() -> emptyState(unknown.findViewById(android.R.id.content), R.id.empty_state_view) != null);
        assertEquals(main.getString(R.string.post_not_found_subtitle), emptyState(unknown.findViewById(android.R.id.content), R.id.empty_state_view));
    }

    private static PostDetailActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume. The wait then lasts until
        // post_progress_view is GONE, so callers read views only after loading ends.
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get();
        waitFor(() -> detail.findViewById(R.id.post_progress_view).getVisibility() == View.GONE);
        return detail;
    }

    /**
     * Ids of visible items in menu order, so the assertions check order as well as which items
     * show.
     */
    private static List<Integer> visible(Menu menu) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                ids.add(menu.getItem(i).getItemId());
            }
        }
        return ids;
    }

    /**
     * The cast is unchecked, so an adapter of another model type would only fail where an item is
     * used.
     */
    @SuppressWarnings("unchecked")
    private static RecyclerModelAdapter<PostItem> adapter(FeedFragment feed) {
        return (RecyclerModelAdapter<PostItem>) list(feed).getAdapter();
    }

    /**
     * Posts count comments, "Comment number 0" to count − 1, one request each, and collects the id
     * field of each response in posting order; a count of 0 returns an empty list.
     */
    private static List<Integer> comment(int postId, User author, int count) throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ids.add(new JSONObject(post(Api.formatEndpoint("http://api.example/noted/v1/post/%d/comments", postId),
                    form("user_id", author.getId(), "content", "Comment number " + i))).getInt("id"));
        }
        return ids;
    }
}
