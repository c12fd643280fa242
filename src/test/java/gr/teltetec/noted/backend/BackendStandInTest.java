package gr.teltetec.noted.backend;

import static gr.teltetec.noted.TestSupport.await;
import static gr.teltetec.noted.TestSupport.form;
import static gr.teltetec.noted.TestSupport.get;
import static gr.teltetec.noted.TestSupport.post;
import static gr.teltetec.noted.TestSupport.signIn;
import static gr.teltetec.noted.TestSupport.signUp;
import static gr.teltetec.noted.TestSupport.writePost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import gr.teltetec.noted.TestSupport;
import gr.teltetec.noted.activity.PostDetailActivity;
import gr.teltetec.noted.core.Api;
import gr.teltetec.noted.core.UManager;
import gr.teltetec.noted.entity.Comment;
import gr.teltetec.noted.entity.NotificationDelegate;
import gr.teltetec.noted.entity.PostItem;
import gr.teltetec.noted.entity.User;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The backend stand-in's rules, through the app's own calls and parsers.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendStandInTest {

    /**
     * The application context is passed to every Api call and to UManager, so the user stored
     * through it is the one the following Api calls act for.
     */
    private final Context mContext = TestSupport.context();

    /**
     * JUnit needs rule fields to be public; the rule wraps every test method in this class.
     */
    @Rule
    public final TestSupport.StandIn mStandIn = new TestSupport.StandIn();

    @Test
    public void signInAndPasswordChangeCheckThePassword() throws Exception {
        User user = signUp("maria@example.gr");

        assertNull(signIn("maria@example.gr", "wrong"));
        // signUp evidently sets the password "secret", since signing in with it returns the same
        // id; a wrong password yields null rather than a user.
        assertEquals(user.getId(), signIn("maria@example.gr", "secret").getId());

        String url = Api.formatEndpoint("https://notes-service.example/noted/v1/user/%d/password", user.getId());
        // Status 0 means the change was refused because the old password did not match, and the
        // stored password stays as it was.
        assertEquals(0, new JSONObject(post(url, form("old_pwd", "wrong", "new_pwd", "fresh"))).getInt("status"));
        assertEquals(1, new JSONObject(post(url, form("old_pwd", "secret", "new_pwd", "fresh"))).getInt("status"));
        // After the accepted change, the old password no longer signs in.
        assertNull(signIn("maria@example.gr", "secret"));
        assertEquals(user.getId(), signIn("maria@example.gr", "fresh").getId());
    }

    @Test
    public void notesAndSavesCountOncePerUserAndReachTheAuthorsProfile() throws Exception {
        User author = signUp("author@example.gr");
        User reader = signUp("reader@example.gr");
        PostItem post = writePost(author, "Σημειώσεις για το διαγώνισμα της Φυσικής");

        // The reader becomes the current user, so the note and save below are recorded as the
        // reader's.
        UManager.storeUser(mContext, reader);
        assertTrue(await(done -> Api.appendPostNote(mContext, post, done)));
        // A second note by the same user still reports success, but the author's view below counts
        // 1, not 2.
        assertTrue(await(done -> Api.appendPostNote(mContext, post, done)));
        assertTrue(await(done -> Api.appendSavedPost(mContext, post, done)));
        PostItem readerView = findPost(post.getId());
        assertTrue(readerView.hasUserNoted());
        assertEquals(0, readerView.getNotes()); // parse leaves the reader's own note out
        assertTrue(readerView.hasBeenUserSaved());
        // saved_posts on the reader's own profile counts the posts that user has saved.
        assertEquals(1, profile(reader).getInt("saved_posts"));

        UManager.storeUser(mContext, author);
        PostItem authorView = findPost(post.getId());
        // Seen by its author, the post counts the reader's single note; the author has neither
        // noted nor saved it.
        assertEquals(1, authorView.getNotes());
        assertFalse(authorView.hasUserNoted());
        assertFalse(authorView.hasBeenUserSaved());
        // The author's profile "notes" total counts notes received on the author's posts.
        assertEquals(1, profile(author).getInt("notes"));

        UManager.storeUser(mContext, reader);
        // Removing the note and the save as the reader brings both profile counters back to 0.
        assertTrue(await(done -> Api.removePostNote(mContext, post, done)));
        assertTrue(await(done -> Api.removeSavedPost(mContext, post, done)));
        readerView = findPost(post.getId());
        assertFalse(readerView.hasUserNoted());
        assertFalse(readerView.hasBeenUserSaved());
        assertEquals(0, profile(reader).getInt("saved_posts"));
        assertEquals(0, profile(author).getInt("notes"));
    }

    @Test
    public void commentNotifiesTheAuthorUntilSeenAndDeleted() throws Exception {
        User author = signUp("author@example.gr");
        User reader = signUp("reader@example.gr");
        PostItem post = writePost(author, "Ποιος έχει τις λύσεις των ασκήσεων;");

        UManager.storeUser(mContext, reader);
        Comment comment = await(done -> Api.appendComment(mContext, post, "Εγώ, θα σου τις στείλω!", done));
        assertEquals(reader.getId(), comment.getUser().getId());
        // The commenter gets no notification about their own comment.
        assertEquals(0, notifications(reader).getInt("unseen_count"));

        UManager.storeUser(mContext, author);
        JSONObject answer = notifications(author);
        assertEquals(1, answer.getInt("unseen_count"));
        NotificationDelegate notification = NotificationDelegate.parseNative(mContext, answer.getJSONArray("notifications").getJSONObject(0));
        // The parsed notification's intent carries the comment id; -1 as the default makes a
        // missing extra fail the comparison.
        assertEquals(comment.getId(), notification.getIntent().getIntExtra(PostDetailActivity.EXTRA_COMMENT_ID, -1));

        assertTrue(await(done -> Api.setNotificationsSeen(mContext, Collections.singletonList(notification), done)));
        // Marking the notification seen zeroes both the list's unseen_count and the startup call's
        // "native" count.
        assertEquals(0, notifications(author).getInt("unseen_count"));
        assertEquals(0, new JSONObject(get(Api.formatEndpoint("https://noted-api.example/noted/v1/user/%d/startup", author.getId())))
                .getJSONObject("notifications").getInt("native"));

        assertTrue(await(done -> Api.deleteNotifications(mContext, Collections.singletonList(notification), done)));
        // Deleting removes the notification from the list entirely, rather than only marking it.
        assertEquals(0, notifications(author).getJSONArray("notifications").length());
    }

    @Test
    public void commentsComeNewestFirstTwentyFiveToAPage() throws Exception {
        User author = signUp("author@example.gr");
        PostItem post = writePost(author, "Σχολιάστε ελεύθερα εδώ κάτω");
        // Twenty-six comments is one more than a page, so the second page holds exactly one.
        for (int i = 1; i <= 26; i++) {
            String content = "σχόλιο " + i;
            // The explicit type argument lets getContent be called on await's result inside the
            // assertion.
            assertEquals(content, TestSupport.<Comment>await(done -> Api.appendComment(mContext, post, content, done)).getContent().toString());
        }

        List<Comment> first = await(done -> Api.getPostComments(mContext, post, 0, done));
        List<Comment> second = await(done -> Api.getPostComments(mContext, post, 25, done));

        assertEquals(25, first.size());
        // Newest first: offset 0 holds comments 26 down to 2, and offset 25 holds comment 1.
        assertEquals("σχόλιο 26", first.get(0).getContent().toString());
        assertEquals(1, second.size());
        assertEquals("σχόλιο 1", second.get(0).getContent().toString());
    }

    private PostItem findPost(int postId) {
        // findPostById delivers a Pair; only its second element, the post, is used here.
        Pair<Integer, PostItem> found = await(done -> Api.findPostById(mContext, postId, done));
        return found.second;
    }

    private JSONObject profile(User user) throws Exception {
        return new JSONObject(get(Api.formatEndpoint("http://api.example/noted/v1/user/%d", user.getId()))).getJSONObject("user");
    }

    private JSONObject notifications(User user) throws Exception {
        // start=0 asks for the first page of the user's notifications.
        return new JSONObject(get(Api.formatEndpoint("http://api.example/noted/v1/user/%d/notifications?start=0", user.getId())));
    }
}
