/*
 * Exercises the settings screen and the screens it opens. Each test starts from a SettingsActivity
 * built in setUp for a freshly signed-up user who is also stored locally. Preferences are tapped
 * through click(), which finds the row by key in the fragment's list. The tests then follow the
 * started intent into the password, school or libraries screens, or answer material dialogs
 * through positive(). Effects are checked on the server through TestSupport signIn and get, and
 * locally through UManager and the SettingsFragment getters. The last test also drives
 * RecyclerModelAdapter edits, filtering and reset directly.
 */
package gr.teltetec.noted.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import gr.teltetec.noted.R;
import gr.teltetec.noted.TestSupport;
import gr.teltetec.noted.adapter.RecyclerModel;
import gr.teltetec.noted.adapter.RecyclerModelAdapter;
import gr.teltetec.noted.core.UManager;
import gr.teltetec.noted.entity.LibraryDelegate;
import gr.teltetec.noted.entity.SchoolClass;
import gr.teltetec.noted.entity.User;
import gr.teltetec.noted.fragment.SettingsFragment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen, the password change and the libraries list, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set by setUp for each test.
     */
    private User mUser;
    private SettingsActivity mActivity;
    private SettingsFragment mSettings;

    @Rule
    public final TestSupport.StandIn mStandIn = new TestSupport.StandIn();

    @Before
    public void setUp() throws Exception {
        // Signed up on the rule's server and stored through UManager, so the screens see a
        // signed-in user who also exists on the server.
        mUser = TestSupport.signUp("maria@example.gr");
        UManager.storeUser(TestSupport.context(), mUser);
        mActivity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestSupport.idle();
        // Looked up only after idle(), in the settings_content container.
        mSettings = (SettingsFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.settings_content);
    }


    @Test
    public void switchesAndLinks() {
        // Turning post notifications off leaves school and inbox notifications on. Turning push
        // off turns all three off and disables the inbox preference. Turning push back on restores
        // school and inbox but not post notifications.
        click(SettingsFragment.KEY_POST_NOTIFICATIONS);
        assertFalse(SettingsFragment.isPostNotificationsActive(mActivity));
        assertTrue(SettingsFragment.isSchoolPostNotificationsActive(mActivity) && SettingsFragment.isInboxNotificationsActive(mActivity));
        click(SettingsFragment.KEY_PUSH_NOTIFICATIONS);
        assertFalse(SettingsFragment.isPushNotificationsActive(mActivity) || SettingsFragment.isSchoolPostNotificationsActive(mActivity)
                || SettingsFragment.isInboxNotificationsActive(mActivity));
        assertFalse(mSettings.findPreference(SettingsFragment.KEY_INBOX_NOTIFICATIONS).isEnabled());
        click(SettingsFragment.KEY_PUSH_NOTIFICATIONS);
        assertTrue(SettingsFragment.isSchoolPostNotificationsActive(mActivity) && SettingsFragment.isInboxNotificationsActive(mActivity));
        assertFalse(SettingsFragment.isPostNotificationsActive(mActivity));

        click(SettingsFragment.KEY_ENABLE_ANALYTICS);
        assertFalse(SettingsFragment.isStatisticAccumulationActive(mActivity));

        ShadowActivity shadow = shadowOf(mActivity);
        click(SettingsFragment.KEY_PRIVACY_POLICY);
        // Intents are compared through toUri(0) strings, because Intent does not define value
        // equality.
        assertEquals(new Intent(Intent.ACTION_VIEW, SettingsFragment.URL_PRIVACY_POLICY).toUri(0), shadow.getNextStartedActivity().toUri(0));
        click(SettingsFragment.KEY_TERMS_OF_SERVICE);
        assertEquals(new Intent(Intent.ACTION_VIEW, SettingsFragment.URL_TERMS_OF_SERVICE).toUri(0), shadow.getNextStartedActivity().toUri(0));
    }

    @Test
    public void schoolChangeIsConfirmedOnceAndThenRefused() {
        // Third city, second school, third class. The confirmation names the school and class
        // before positive() applies the change. The stored user and a fresh signIn must then both
        // show school 6 and C_LYK.
        changeSchool(2, 1, 2);
        assertTrue(dialogContent().contains("\"5ο Λύκειο Θεσσαλονίκης\" στην Γʹ Λυκείου"));
        positive();
        TestSupport.waitFor(() -> "Η εναλλαγή του σχολείου ολοκληρώθηκε με επιτυχία.".equals(ShadowToast.getTextOfLatestToast()));
        User user = UManager.getPersistedUserOrThrow(mActivity);
        assertEquals(6, user.getSchool().getId());
        assertEquals(SchoolClass.C_LYK, user.getSchoolClass());
        assertEquals(6, TestSupport.signIn("maria@example.gr", "secret").getSchool().getId());

        // A second change is refused with a dialog, and the stored school stays 6.
        changeSchool(2, 2, 0);
        positive();
        TestSupport.waitFor(() -> dialogContent().startsWith("Η εναλλαγή του σχολείου δεν μπόρεσε"));
        assertEquals(6, UManager.getPersistedUserOrThrow(mActivity).getSchool().getId());
    }

    @Test
    public void deleteDataKeepsTheAccountAndDeleteAccountSignsOut() throws Exception {
        // The post makes the later "[]" meaningful: deleting data empties the user's posts while
        // the user stays signed in.
        TestSupport.writePost(mUser, "θα σβηστεί");
        click(SettingsFragment.KEY_DELETE_DATA);
        positive();
        TestSupport.waitFor(() -> "Τα δεδομένα σου διαγράφτηκαν με επιτυχία!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[]", TestSupport.get(String.format("http://api.example/noted/v1/user/%d/posts?start=0", mUser.getId())));
        assertTrue(UManager.isUserSignedIn(mActivity));

        // Deleting the account finishes the screen, signs the user out and starts LandingActivity,
        // after which signIn returns null.
        click(SettingsFragment.KEY_ACCOUNT_DELETE);
        positive();
        TestSupport.waitFor(() -> mActivity.isFinishing());
        assertFalse(UManager.isUserSignedIn(mActivity));
        assertEquals(LandingActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        assertNull(TestSupport.signIn("maria@example.gr", "secret"));
    }

    @Test
    public void passwordChangeChecksTheFieldsAndTheCurrentPassword() {
        click(SettingsFragment.KEY_ACCOUNT_CHANGE_PASSWORD);
        // Built from the intent the settings screen started, so it opens as it would from the
        // preference.
        PasswordChangeActivity change = Robolectric.buildActivity(PasswordChangeActivity.class,
                shadowOf(mActivity).getNextStartedActivity()).setup().get();
        Toolbar toolbar = change.findViewById(R.id.toolbar);
        // OK stays disabled for "secret" in all three fields and for the five-character "abc12".
        // It turns on for "abc123" entered in both new fields.
        type(change, R.id.password_current, "secret");
        type(change, R.id.password_new, "secret");
        type(change, R.id.password_new_check, "secret");
        assertFalse(toolbar.getMenu().findItem(R.id.menu_ok).isEnabled());
        type(change, R.id.password_new, "abc12");
        type(change, R.id.password_new_check, "abc12");
        assertFalse(toolbar.getMenu().findItem(R.id.menu_ok).isEnabled());
        type(change, R.id.password_new, "abc123");
        type(change, R.id.password_new_check, "abc123");
        assertTrue(toolbar.getMenu().findItem(R.id.menu_ok).isEnabled());
        // A mismatch mended on either field enables OK and leaves no error on the other.
        type(change, R.id.password_new, "abc1234");
        assertFalse(toolbar.getMenu().findItem(R.id.menu_ok).isEnabled());
        type(change, R.id.password_new_check, "abc1234");
        assertTrue(toolbar.getMenu().findItem(R.id.menu_ok).isEnabled());
        assertNull(change.mNewPasswordLayout.getError());
        type(change, R.id.password_new_check, "abc12345");
        assertFalse(toolbar.getMenu().findItem(R.id.menu_ok).isEnabled());
        type(change, R.id.password_new, "abc12345");
        assertTrue(toolbar.getMenu().findItem(R.id.menu_ok).isEnabled());
        assertNull(change.mCheckPasswordLayout.getError());

        // With a wrong current password the refusal shows as a toast and the screen stays open.
        // With the right one the screen finishes and the new password signs in.
        type(change, R.id.password_current, "wrong");
        toolbar.getMenu().performIdentifierAction(R.id.menu_ok, 0);
        TestSupport.waitFor(() -> "Ο τρέχων κωδικός πρόσβασης που έβαλες δεν ταιριάζει.".equals(ShadowToast.getTextOfLatestToast()));
        type(change, R.id.password_current, "secret");
        toolbar.getMenu().performIdentifierAction(R.id.menu_ok, 0);
        TestSupport.waitFor(change::isFinishing);
        assertEquals("Ο κωδικός πρόσβασης άλλαξε με επιτυχία!", ShadowToast.getTextOfLatestToast());
        assertEquals(mUser.getId(), TestSupport.signIn("maria@example.gr", "abc12345").getId());
    }

    @Test
    public void librariesAreSortedAndOpenTheirPages() {
        click(SettingsFragment.KEY_LIBRARIES);
        OpenSourceLibrariesActivity libraries = Robolectric.buildActivity(OpenSourceLibrariesActivity.class,
                shadowOf(mActivity).getNextStartedActivity()).setup().get();
        RecyclerView list = libraries.findViewById(R.id.item_list);
        TestSupport.idle();
        // The shown order must equal a sorted copy of itself, and the first row must be
        // AHBottomNavigation, whose tap opens its page URL.
        List<String> titles = ((RecyclerModelAdapter<LibraryDelegate>) list.getAdapter()).getItems().stream()
                .map(library -> library.getTitle().toString()).collect(Collectors.toList());
        assertEquals(titles.stream().sorted().collect(Collectors.toList()), titles);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("AHBottomNavigation", ((TextView) first.findViewById(R.id.item_title)).getText().toString());
        first.performClick();
        assertEquals("https://github.com/aurelhubert/ahbottomnavigation", shadowOf(libraries).getNextStartedActivity().getDataString());
    }

    @Test
    public void librariesListEditsTheRowsShownAndKeepsTheFullListWhole() {
        // Built with no intent; only the list is needed here.
        OpenSourceLibrariesActivity libraries = Robolectric.buildActivity(OpenSourceLibrariesActivity.class).setup().get();
        RecyclerView list = libraries.findViewById(R.id.item_list);
        TestSupport.idle();
        RecyclerModelAdapter<LibraryDelegate> adapter = (RecyclerModelAdapter<LibraryDelegate>) list.getAdapter();
        // A copy of the full titles, changed below by hand to give the list expected after
        // reset().
        List<String> kept = titles(adapter.getItems());

        // A row tapped while it is being removed opens nothing.
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        // The view is taken before remove(0) and clicked before idle() lets the list lay out
        // again.
        adapter.remove(0);
        first.performClick();
        assertNull(shadowOf(libraries).getNextStartedActivity());
        TestSupport.idle();

        // Edits of the sorted rows: Butter Knife replaced, CircleImageView removed, Gson inserted.
        assertEquals(Arrays.asList("Butter Knife", "CircleImageView"), titles(adapter.getItems()).subList(0, 2));
        // Row 0 is replaced by Room and row 1 removed, which leaves Glide at position 1.
        adapter.set(0, new LibraryDelegate("Room", "Apache License, Version 2.0", null));
        adapter.remove(1);
        TestSupport.idle();
        RecyclerView.ViewHolder glide = list.findViewHolderForAdapterPosition(1);
        // Inserting Gson at 1 must move the holder found at position 1 down to position 2 while it
        // keeps showing Glide.
        adapter.add(1, new LibraryDelegate("Gson", "Apache License, Version 2.0", null));
        TestSupport.idle();
        assertEquals("Gson", title(list.findViewHolderForAdapterPosition(1)));
        // The row that showed Glide moved down with it.
        assertEquals(2, glide.getAdapterPosition());
        assertEquals("Glide", title(glide));
        // Expected after reset(): the starting titles without the removed or replaced three, plus
        // Room and Gson. Both sides are sorted, so only which titles are present is compared.
        kept.removeAll(Arrays.asList("AHBottomNavigation", "Butter Knife", "CircleImageView"));
        kept.addAll(Arrays.asList("Room", "Gson"));
        adapter.reset();
        assertEquals(kept.stream().sorted().collect(Collectors.toList()), titles(adapter.getItems()).stream().sorted().collect(Collectors.toList()));

        // Filtered to "x", the last shown row of type 1 goes; the reset shows another row of type 1.
        RecyclerModelAdapter<RecyclerModel> rows = new RecyclerModelAdapter<>(libraries);
        // Types 0 "x", 1 "x" and 1 "y". Filtering to "x" leaves two rows, and removing index 1
        // drops the type-1 "x". reset() then gives type 0 "x" and type 1 "y", two rows, and
        // creating a holder for position 1's type must still work.
        rows.addAll(Arrays.asList(row(0, "x"), row(1, "x"), row(1, "y")));
        list.setAdapter(rows);
        rows.getFilter().filter("x");
        TestSupport.waitFor(() -> rows.getItemCount() == 2);
        rows.remove(1);
        rows.reset();
        assertEquals(2, rows.getItemCount());
        rows.onCreateViewHolder(list, rows.getItemViewType(1));
    }

    private static String title(RecyclerView.ViewHolder row) {
        return ((TextView) row.itemView.findViewById(R.id.item_title)).getText().toString();
    }

    private static List<String> titles(List<LibraryDelegate> items) {
        return items.stream().map(library -> library.getTitle().toString()).collect(Collectors.toList());
    }

    /** A row of the view type that matches only the query given. */
    private static RecyclerModel row(int viewType, String query) {
        // filter matches only the exact query, and layoutRes returns rm_library_delegate whatever
        // the type.
        return new RecyclerModel() {
            @Override public int viewType() { return viewType; }

            @Override public int layoutRes(int type) { return R.layout.rm_library_delegate; }

            @Override public boolean filter(@NonNull String q) { return q.equals(query); }
        };
    }

    /**
     * Picks a school as the user does: the city row, the school in its list and the class, and
     * hands the chooser's result back to the settings.
     */
    private void changeSchool(int cityPosition, int schoolPosition, int classPosition) {
        click(SettingsFragment.KEY_ACCOUNT_CHANGE_SCHOOL);
        // peek rather than get keeps the request intent, which is passed back to receiveResult so
        // the result matches the settings screen's request.
        Intent request = shadowOf(mActivity).peekNextStartedActivityForResult().intent;
        SchoolChooserActivity chooser = Robolectric.buildActivity(SchoolChooserActivity.class, request).setup().get();
        RecyclerView cities = chooser.findViewById(R.id.item_list);
        // Each level is waited for, because its rows appear only after loading.
        TestSupport.waitFor(() -> cities.findViewHolderForAdapterPosition(cityPosition) != null);
        cities.findViewHolderForAdapterPosition(cityPosition).itemView.performClick();
        TestSupport.idle();
        // The schools list sits inside the tapped city row, and the class is picked from the
        // latest MaterialDialog's list.
        RecyclerView schools = cities.findViewHolderForAdapterPosition(cityPosition).itemView.findViewById(R.id.schools_list);
        TestSupport.waitFor(() -> schools.findViewHolderForAdapterPosition(schoolPosition) != null);
        schools.findViewHolderForAdapterPosition(schoolPosition).itemView.performClick();
        RecyclerView classes = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        TestSupport.waitFor(() -> classes.findViewHolderForAdapterPosition(classPosition) != null);
        classes.findViewHolderForAdapterPosition(classPosition).itemView.performClick();
        assertTrue(chooser.isFinishing());
        // The chooser's result intent is delivered by hand as RESULT_OK, and idle() lets the
        // settings screen act on it.
        shadowOf(mActivity).receiveResult(request, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        TestSupport.idle();
    }

    /** Taps the preference's row in the settings list. */
    private void click(String key) {
        RecyclerView list = mSettings.getListView();
        // Maps the key to its adapter position. The scroll and idle() are needed because
        // findViewHolderForAdapterPosition only finds rows that have been laid out.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        TestSupport.idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        TestSupport.idle();
    }

    /**
     * Sets the field's text directly, with no key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Answers the most recent dialog, then idles so its click handling runs before the test goes
     * on.
     */
    private static void positive() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TestSupport.idle();
    }

    private static String dialogContent() {
        // Reads the most recent dialog, which after positive() can be a new result dialog rather
        // than the one that was answered.
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }
}
