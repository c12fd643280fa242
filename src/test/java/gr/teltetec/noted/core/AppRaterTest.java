package gr.teltetec.noted.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import gr.teltetec.noted.R;
import gr.teltetec.noted.TestSupport;
import gr.teltetec.noted.activity.MainActivity;
import gr.teltetec.noted.entity.User;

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
 * The rate prompt on MainActivity's launches, and the bonus for rating, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    private User mUser;
    private SharedPreferences mPreferences;
    private ActivityController<MainActivity> mMain;
    private MaterialDialog mRateDialog;

    @Rule
    public final TestSupport.StandIn mStandIn = new TestSupport.StandIn();

    @Before
    public void setUp() throws Exception {
        mUser = TestSupport.signUp("maria@example.gr");
        // The rating bonus is credited to this stored user, whose profile the second test reads.
        UManager.storeUser(TestSupport.context(), mUser);
        mPreferences = AppRater.getSharedPreferences(TestSupport.context());
    }


    @Test
    public void everyThirdLaunchAsksLaterWaitsTwoDaysAndNeverStops() {
        // The first two launches stay quiet and the third asks; the short-circuit stops at the
        // first failure.
        assertTrue(!launch() && !launch() && launch());
        tap(DialogAction.NEUTRAL);
        // After "later", even a third launch does not ask while the suspension date is recent.
        assertFalse(launchAfterTwoMore());

        // Moving the suspension date back two days lets the next launch ask again.
        mPreferences.edit().putLong("rate_suspension_date", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L).apply();
        assertTrue(launch());
        tap(DialogAction.NEGATIVE);
        // After the negative answer, a third launch no longer asks.
        assertFalse(launchAfterTwoMore());
    }

    @Test
    public void ratingClaimsTheBonusOnReturnAfterTenSeconds() throws Exception {
        assertTrue(launchAfterTwoMore());
        tap(DialogAction.POSITIVE);
        // The positive answer opens the app's store page.
        assertEquals("market://details?id=gr.teltetec.noted", shadowOf(mMain.get()).getNextStartedActivity().getDataString());

        // Back from the store ten seconds later.
        mPreferences.edit().putLong(AppRater.KEY_RATE_START_DATE, mPreferences.getLong(AppRater.KEY_RATE_START_DATE, 0) - 10_000).apply();
        // Pausing and resuming makes MainActivity check the elapsed time and claim the bonus.
        mMain.pause().resume();
        TestSupport.waitFor(() -> ShadowToast.showedToast("Σε ευχαριστούμε για την βαθμολογία σου! 15 notes προστέθηκαν στον λογαριασμό σου!"));
        // The bonus shows up as 15 notes on the user's profile.
        assertEquals(15, new JSONObject(TestSupport.get(String.format("http://api.example/noted/v1/user/%d", mUser.getId())))
                .getJSONObject("user").getInt("notes"));
        assertFalse(launchAfterTwoMore());
    }

    /** A launch with the count of two earlier launches stored, as if they had run. */
    private boolean launchAfterTwoMore() {
        // A stored count of 2 makes the next launch the third.
        mPreferences.edit().putLong("rate_launch_count", 2).apply();
        return launch();
    }

    /**
     * Closes the last launch, starts MainActivity and runs its start-up; tells whether the rate
     * dialog shows (on the first launch, under the disclaimer).
     */
    private boolean launch() {
        if (mMain != null) {
            // The previous activity is finished before the next starts, so only one MainActivity
            // is alive.
            mMain.pause().stop().destroy();
        }
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        // Start-up is taken as finished once the cover view is gone.
        TestSupport.waitFor(() -> mMain.get().findViewById(R.id.startup_cover).getVisibility() == View.GONE);
        // Dialogs from earlier launches stay in the shown list, so only showing dialogs with the
        // rate dialog's button text count.
        mRateDialog = (MaterialDialog) ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.isShowing()
                && "Φυγαμε".contentEquals(((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).getText())).findFirst().orElse(null);
        return mRateDialog != null;
    }

    private void tap(DialogAction action) {
        mRateDialog.getActionButton(action).performClick();
        // Idling runs the work the click handlers posted before the next check.
        TestSupport.idle();
    }
}
