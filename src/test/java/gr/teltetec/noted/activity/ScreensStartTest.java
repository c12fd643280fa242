/*
 * Starts every main tab and each listed activity for a user stored through UManager, with the
 * noted.api property set before each test and cleared after it. The test checks only that no
 * screen has been destroyed. The start helper builds an activity, repeatedly idles the main looper
 * with short sleeps between, and then asserts that the activity is still alive.
 */
package gr.teltetec.noted.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import gr.teltetec.noted.R;
import gr.teltetec.noted.TestSupport;
import gr.teltetec.noted.core.UManager;
import gr.teltetec.noted.entity.School;
import gr.teltetec.noted.entity.SchoolClass;
import gr.teltetec.noted.entity.User;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Every screen starts for a signed-in user with no backend reachable.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensStartTest {

    /**
     * Stored as the signed-in user by setUp and removed in tearDown; it is also the other party of
     * ConversationActivity's new-room intent.
     */
    private final User mUser = new User(7, "maria@example.gr", new DateTime(2006, 3, 14, 0, 0), User.Sex.FEMALE,
            new School(3, "1ο Λύκειο Αθηνών", School.TYPE_LYK, new School.City("Αθήνα")), SchoolClass.valueOf(School.TYPE_LYK, 2),
            "3f2a9c1e-7b", false, null);

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
        // Set before any screen is built; tearDown clears it so that later tests in the same JVM
        // do not see it.
        System.setProperty("noted.api", "http://127.0.0.1:9");
        UManager.storeUser(RuntimeEnvironment.getApplication(), mUser);
    }

    @After
    public void tearDown() {
        System.clearProperty("noted.api");
        UManager.removePersistedUser(RuntimeEnvironment.getApplication());
    }

    @Test
    public void everyActivityAndTabStarts() throws InterruptedException {
        MainActivity main = start(MainActivity.class, null);
        ViewPager pager = main.findViewById(R.id.view_pager);
        // Going from tab 3 down to 0 makes each selection a change, and after idle() the pager's
        // current item must match.
        for (int tab = 3; tab >= 0; tab--) {
            main.setSelectedTab(tab);
            TestSupport.idle();
            assertEquals(tab, pager.getCurrentItem());
        }

        start(LandingActivity.class, null);
        start(SchoolChooserActivity.class, null);
        start(PasswordChangeActivity.class, null);
        start(GifSearchActivity.class, null);
        start(OpenSourceLibrariesActivity.class, null);
        start(SettingsActivity.class, null);
        start(ForwardActivity.class, ForwardActivity.createIntent(RuntimeEnvironment.getApplication(), 1));
        start(PostDetailActivity.class, PostDetailActivity.createIntent(RuntimeEnvironment.getApplication(), 1));
        start(PhotoViewActivity.class, PhotoViewActivity.createIntent(RuntimeEnvironment.getApplication(), Uri.parse("http://127.0.0.1:9/a.png")));
        start(ConversationActivity.class, ConversationActivity.createNewRoomIntent(RuntimeEnvironment.getApplication(), mUser));
    }

    /** Starts the screen and runs it for a second, long enough for its requests to fail. */
    private <T extends Activity> T start(Class<T> type, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // 50 rounds of idle() and 20 ms sleep make about one second of wall time, during which
        // failed background requests can post back to the main looper.
        for (int i = 0; i < 50; i++) {
            TestSupport.idle();
            Thread.sleep(20);
        }
        // The screen's simple class name is the failure message, naming the one that was
        // destroyed.
        assertFalse(type.getSimpleName(), activity.isDestroyed());
        return activity;
    }
}
