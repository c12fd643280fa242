/*
 * Drives LandingActivity and SettingsActivity under Robolectric through their own views, against
 * the backend that the StandIn rule starts before each test and stops after it. The tests click
 * widgets, answer the dialogs those clicks open through ShadowDialog, and call waitFor wherever a
 * request must come back before the next step. A screen started for a result is built by hand from
 * the intent taken off the shadow, and its result intent is handed back with receiveResult. The
 * signed-in user is read back from UManager, and the next started activity's class shows where
 * each flow lands.
 */
package gr.teltetec.noted.activity;

import static gr.teltetec.noted.TestSupport.context;
import static gr.teltetec.noted.TestSupport.idle;
import static gr.teltetec.noted.TestSupport.signUp;
import static gr.teltetec.noted.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import gr.teltetec.noted.R;
import gr.teltetec.noted.TestSupport;
import gr.teltetec.noted.core.UManager;
import gr.teltetec.noted.entity.SchoolClass;
import gr.teltetec.noted.entity.User;
import gr.teltetec.noted.fragment.PasswordRecoverFragment;
import gr.teltetec.noted.fragment.SettingsFragment;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign up, sign in and sign out, through the landing screen against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {

    /**
     * Each test gets a fresh backend, and the persisted user and school are removed afterwards, so
     * one test's sign-up never leaves the next one signed in.
     */
    @Rule
    public final TestSupport.StandIn mStandIn = new TestSupport.StandIn();

    @Test
    public void signUpWithTheSchoolChoosersResultReachesMainActivity() {
        // setup() runs create, start and resume, so the views and their click listeners exist
        // before the first performClick.
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        landing.mLandingSignUp.performClick();
        assertEquals(View.VISIBLE, landing.mSignUpLayout.getVisibility());

        landing.mSupEmail.setText("nikos@example.gr");
        landing.mSupPassword.setText("secret1");
        landing.mSupPassword2.setText("secret1");
        landing.mSupBirthDate.performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero: month 10 here is stored as month 11, which is what
        // the birth-date check further down expects.
        datePicker.updateDate(2005, 10, 2);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        landing.mSupSex.performClick();
        // Row 0 of the sex dialog is the one labelled Αγόρι, and it is what makes the saved user
        // MALE further down.
        pickItem(0);
        assertEquals("Αγόρι", landing.mSupSex.getText().toString());

        // The school comes from the real chooser: the Athens row, then its Lyceum, then class B.
        landing.mSupSchool.performClick();
        // The school field starts the chooser instead of filling itself in, and sign-up must ask
        // it to require a class.
        Intent chooserIntent = shadowOf(landing).getNextStartedActivity();
        assertTrue(chooserIntent.getBooleanExtra(SchoolChooserActivity.EXTRA_SHOULD_REQUIRE_CLASS, false));
        SchoolChooserActivity chooser = Robolectric.buildActivity(SchoolChooserActivity.class, chooserIntent).setup().get();
        RecyclerView cities = chooser.findViewById(R.id.item_list);
        // The city rows arrive over the network, so the list stays empty until the backend
        // answers.
        waitFor(() -> cities.getChildCount() > 0);
        assertEquals("Αθήνα", ((TextView) cities.getChildAt(0).findViewById(R.id.city_name)).getText().toString());
        cities.getChildAt(0).performClick();
        waitFor(() -> schools(cities).getChildCount() > 0);
        clickRowWithText(schools(cities), "1ο Λύκειο Αθηνών");
        // Because a class is required, picking a school opens the class dialog; row 1 gives class
        // number 2, which the saved class checks below.
        pickItem(1);
        assertTrue(chooser.isFinishing());
        // The chooser's result is delivered with receiveResult, under the request intent that
        // started it.
        shadowOf(landing).receiveResult(chooserIntent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        assertEquals("1ο Λύκειο Αθηνών", landing.mSupSchool.getText().toString());

        // The terms must be accepted first.
        landing.mSupButton.performClick();
        // With the terms box unchecked, the tap only shows this toast; the user is signed up on
        // the second tap.
        assertEquals("Πρέπει να αποδεχτείς τους όρους χρήσης και την πολιτική απορρήτου.", ShadowToast.getTextOfLatestToast());
        landing.mSupLegalAcceptance.setChecked(true);
        landing.mSupButton.performClick();
        // Sign-up answers asynchronously, so the test waits until the user is persisted before it
        // reads the user.
        waitFor(() -> UManager.isUserSignedIn(landing));

        User user = UManager.getPersistedUserOrThrow(landing);
        assertEquals("nikos@example.gr", user.getEmail());
        assertEquals(User.Sex.MALE, user.getSex());
        assertEquals(3, user.getSchool().getId());
        assertEquals(SchoolClass.valueOf(200, 2), user.getSchoolClass());
        assertEquals("2005-11-02", user.getBirthDate().toString("yyyy-MM-dd"));
        assertEquals(MainActivity.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInRefusesAWrongPasswordAndAcceptsTheRightOne() throws Exception {
        // The account is created through the API, then the persisted session is dropped so that
        // landing starts signed out.
        User user = signUp("maria@example.gr");
        UManager.removePersistedUser(context());
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        landing.mLandingSignIn.performClick();

        // The forgotten-password screen, then Back to the form, then Back to the overlay.
        landing.mSinForgotPwd.performClick();
        // The fragment transaction runs on the main looper, so idle() is needed before the recover
        // fragment counts as visible.
        idle();
        assertTrue(landing.getSupportFragmentManager().findFragmentByTag(PasswordRecoverFragment.TAG).isVisible());
        // The first Back pops the recover fragment and shows the sign-in form; the second closes
        // the form, so sign-in must be tapped again.
        landing.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, landing.mSignInLayout.getVisibility());
        landing.onBackPressed();
        assertEquals(View.VISIBLE, landing.mLandingOverlay.getVisibility());
        landing.mLandingSignIn.performClick();

        landing.mSinEmail.setText("maria@example.gr");
        landing.mSinPassword.setText("123");
        landing.mSinButton.performClick();
        // This error is read right after the tap with no waiting, so the form sets it before any
        // reply.
        assertEquals(landing.getString(R.string.act_landing_error_pwd), landing.mSinPasswordLayout.getError().toString());

        landing.mSinPassword.setText("secret2");
        landing.mSinButton.performClick();
        // A wrong password of valid length passes the form, and the refusal toast comes only with
        // the backend's reply.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Λάθος email ή κωδικός πρόσβασης.", ShadowToast.getTextOfLatestToast());
        assertFalse(UManager.isUserSignedIn(landing));

        landing.mSinPassword.setText("secret");
        landing.mSinButton.performClick();
        waitFor(() -> UManager.isUserSignedIn(landing));
        assertEquals(user.getId(), UManager.getPersistedUserOrThrow(landing).getId());
        assertEquals(MainActivity.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
        assertTrue(landing.isFinishing());
    }

    @Test
    public void signOutFromSettingsReturnsToLanding() throws Exception {
        // Settings needs a signed-in user, so the user made through the API is stored directly.
        UManager.storeUser(context(), signUp("maria@example.gr"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings_content);
        fragment.findPreference(SettingsFragment.KEY_ACCOUNT_SIGN_OUT).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();

        assertFalse(UManager.isUserSignedIn(settings));
        assertEquals(LandingActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        // Landing then shows its overlay again.
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // A landing screen built after sign-out starts on its overlay rather than on either form.
        assertEquals(View.VISIBLE, landing.mLandingOverlay.getVisibility());
    }

    /**
     * Rows of the dialog's list are laid out through the looper, so this waits until the index
     * exists, then idles so the click takes effect.
     */
    private static void pickItem(int index) {
        RecyclerView items = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        waitFor(() -> items.getChildCount() > index);
        items.getChildAt(index).performClick();
        idle();
    }

    private static RecyclerView schools(RecyclerView cities) {
        // The schools list sits inside the first city's row, the one expanded above; the view
        // holder at adapter position 0 gives that row.
        return cities.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.schools_list);
    }

    /**
     * Only rows already laid out are searched, and a missing name fails the test rather than
     * clicking another school.
     */
    private static void clickRowWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.school_name);
            if (text.equals(name.getText().toString())) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }
}
