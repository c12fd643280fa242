/*
 * Stores a signed-up user, writes a post as that user, then starts MainActivity and waits until a
 * shown TextView in its content holds exactly that post's text.
 */
package gr.teltetec.noted;

import static gr.teltetec.noted.TestSupport.context;
import static gr.teltetec.noted.TestSupport.signUp;
import static gr.teltetec.noted.TestSupport.waitFor;
import static gr.teltetec.noted.TestSupport.writePost;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gr.teltetec.noted.activity.MainActivity;
import gr.teltetec.noted.core.UManager;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * One job from end to end: what the stand-in stores comes back through Api into the feed.
 */
@RunWith(RobolectricTestRunner.class)
public class JourneyTest {

    @Rule
    public final TestSupport.StandIn mStandIn = new TestSupport.StandIn();

    @Test
    public void aPostWrittenAfterSignUpShowsInTheSchoolFeed() throws Exception {
        // The user must be stored first, because getPersistedUserOrThrow on the next line reads
        // the persisted user back and throws without one.
        UManager.storeUser(context(), signUp("maria@example.gr"));
        writePost(UManager.getPersistedUserOrThrow(context()), "Ποιος έχει τις σημειώσεις της Ιστορίας;");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View content = main.findViewById(android.R.id.content);
        // waitFor repeats the check, since the post's row may appear only after setup has
        // returned.
        waitFor(() -> hasText(content, "Ποιος έχει τις σημειώσεις της Ιστορίας;"));
    }

    /**
     * A depth-first search from view for a TextView whose whole text equals text; partial matches
     * don't count.
     */
    static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            // A hidden match gives false at once, which ends only this branch because a TextView
            // has no children to search.
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
