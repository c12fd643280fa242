/*
 * Robolectric tests of the search screen against the server run by the StandIn rule. The single
 * test opens search from the toolbar, then covers paged text results, the top-hashtag chips, a
 * query typed over by a tag tap, a failed request, opening a result, and reaching search from a
 * hashtag on a feed post. The search helper looks the fragment up by its tag after idling, so each
 * call sees the current instance.
 */
package gr.teltetec.noted.fragment;

import static gr.teltetec.noted.TestSupport.waitFor;
import static gr.teltetec.noted.MainScreen.emptyState;
import static gr.teltetec.noted.MainScreen.list;
import static gr.teltetec.noted.MainScreen.page;
import static gr.teltetec.noted.MainScreen.row;
import static gr.teltetec.noted.MainScreen.start;
import static gr.teltetec.noted.MainScreen.text;
import static gr.teltetec.noted.MainScreen.writePosts;
import static gr.teltetec.noted.TestSupport.answered;
import static gr.teltetec.noted.TestSupport.form;
import static gr.teltetec.noted.TestSupport.idle;
import static gr.teltetec.noted.TestSupport.post;
import static gr.teltetec.noted.TestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.greenfrvr.hashtagview.HashtagView;

import gr.teltetec.noted.R;
import gr.teltetec.noted.TestSupport;
import gr.teltetec.noted.activity.MainActivity;
import gr.teltetec.noted.activity.PostDetailActivity;
import gr.teltetec.noted.entity.User;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Searching posts by text and by hashtag.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public final TestSupport.StandIn mStandIn = new TestSupport.StandIn();

    @Test
    public void searchFindsByTextWithPagingAndByTheTopOrAPostsHashtag() throws Exception {
        // The 27 posts written here are what the text query below matches, which allows checking a
        // full first page and then a second page.
        writePosts("writer@example.gr", 27);
        User nikos = signUp("nikos@example.gr");
        // Two tagged posts: the first carries "maths,exams" and the second only "maths". That
        // makes "maths" the more frequent tag and gives two top tags in all.
        for (String tags : new String[] {"maths,exams", "maths"}) {
            post("http://api.example/noted/v1/post", form("user_id", nikos.getId(), "school_id", 3, "class_type", 200, "class_no", 2,
                    "enable_view_class", 0, "content", "Tagged " + tags, "hash_tags", tags));
        }
        MainActivity main = start(signUp("maria@example.gr"));

        // The search item is clicked through MainActivity's menu handler rather than by a tap on
        // the toolbar.
        main.onMenuItemClick(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search));
        View search = search(main);
        HashtagView top = search.findViewById(R.id.top_hash_tags);
        waitFor(() -> top.getChildCount() == 2);
        // "#maths" comes first because both tagged posts carry it.
        assertEquals("#maths", ((TextView) top.getChildAt(0)).getText().toString());

        RecyclerView results = search.findViewById(R.id.item_list);
        ((EditText) search.findViewById(R.id.search_query)).setText("of the feed");
        // The text query lists the first page of 25, and asking for row 24 reaches its end and
        // loads the last 2.
        waitFor(() -> results.getAdapter().getItemCount() == 25);
        row(results, 24);
        waitFor(() -> results.getAdapter().getItemCount() == 27);
        // The answer to a query typed over only reaches the list of its own; with no server the
        // search fails and says so.
        ((EditText) search.findViewById(R.id.search_query)).setText("maths");
        // Once the server has answered "maths", the tap on "exams" replaces the query. Only the
        // first tagged post has "exams", so a single row shows that the earlier answer, which
        // would list two posts, did not overwrite the list.
        answered();
        top.getChildAt(1).performClick();
        assertEquals("exams", text(search, R.id.search_query));
        // Waiting for the progress view to hide makes sure the count below is the final one.
        waitFor(() -> search.findViewById(R.id.progress_view).getVisibility() != View.VISIBLE);
        assertEquals(1, results.getAdapter().getItemCount());
        System.setProperty("noted.api", "http://127.0.0.1:9");
        ((EditText) search.findViewById(R.id.search_query)).setText("history");
        // With the API unreachable, the "history" query fails and the screen shows the
        // network-error subtitle.
        waitFor(() -> main.getString(R.string.network_error).equals(emptyState(search, R.id.empty_state_view)));
        System.setProperty("noted.api", mStandIn.getServer().getBaseUrl());
        top.getChildAt(1).performClick();
        // After the base URL is restored, tapping "exams" again recovers the one matching row.
        waitFor(() -> results.getAdapter().getItemCount() == 1);
        row(results, 0).performClick();
        // Tapping a result opens the detail screen, which is checked through the next activity
        // that was started.
        assertEquals(PostDetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A hashtag on a post in the feed opens search for it.
        main.onBackPressed();
        // Back closes search. idle lets the fragment change finish before the feed row is touched.
        idle();
        ((HashtagView) row(list(page(main, 0)), 1).findViewById(R.id.post_hash_tags)).getChildAt(0).performClick();
        // Row 1 in the feed is the newest post, the one tagged only "maths". Tapping its first
        // hashtag reopens search with that query, which matches the two tagged posts.
        assertEquals("maths", text(search(main), R.id.search_query));
        RecyclerView tagged = search(main).findViewById(R.id.item_list);
        waitFor(() -> tagged.getAdapter().getItemCount() == 2);
    }

    private static View search(MainActivity main) {
        // idle runs the pending fragment transactions first, otherwise the lookup by tag may miss
        // a search fragment that has just been added.
        idle();
        return main.getSupportFragmentManager().findFragmentByTag("SearchFragment").getView();
    }
}
