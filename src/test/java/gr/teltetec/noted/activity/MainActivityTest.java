/*
 * Exercises MainActivity and the screens it opens, namely the school chooser, compose and shares
 * from other apps, against the backend that the StandIn rule starts for each test. Data from other
 * users, such as sign-ups, posts, comments and messages, is made straight through the API with
 * TestSupport. After that a screen is started and driven by clicks, menu actions and dialog
 * buttons. Activities started for a result are built from the intent taken off the shadow, and
 * their result is returned with receiveResult. Recreation is tested by saving a torn-down
 * controller's state into a Bundle and building a new activity from it.
 */
package gr.teltetec.noted.activity;

import static gr.teltetec.noted.TestSupport.waitFor;
import static gr.teltetec.noted.MainScreen.confirm;
import static gr.teltetec.noted.MainScreen.dialog;
import static gr.teltetec.noted.MainScreen.list;
import static gr.teltetec.noted.MainScreen.page;
import static gr.teltetec.noted.MainScreen.row;
import static gr.teltetec.noted.MainScreen.start;
import static gr.teltetec.noted.MainScreen.text;
import static gr.teltetec.noted.TestSupport.form;
import static gr.teltetec.noted.TestSupport.idle;
import static gr.teltetec.noted.TestSupport.post;
import static gr.teltetec.noted.TestSupport.signIn;
import static gr.teltetec.noted.TestSupport.signUp;
import static gr.teltetec.noted.TestSupport.writePost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.greenfrvr.hashtagview.HashtagView;

import gr.teltetec.noted.MainScreen;
import gr.teltetec.noted.R;
import gr.teltetec.noted.TestSupport;
import gr.teltetec.noted.adapter.RecyclerModelAdapter;
import gr.teltetec.noted.core.Api;
import gr.teltetec.noted.core.DataObserverManager;
import gr.teltetec.noted.core.UManager;
import gr.teltetec.noted.core.UNotificationManager;
import gr.teltetec.noted.entity.PostItem;
import gr.teltetec.noted.entity.PostMultimediaItem;
import gr.teltetec.noted.entity.PostTextItem;
import gr.teltetec.noted.entity.School;
import gr.teltetec.noted.entity.SchoolClass;
import gr.teltetec.noted.entity.User;
import gr.teltetec.noted.fragment.FeedFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The home screen's start-up, the feed's school, compose, drafts
 * and shares into the app.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final TestSupport.StandIn mStandIn = new TestSupport.StandIn();

    @Test
    public void startUpShowsTheBadgesTheChooserPanelAndTheDisclaimerAndSwitchesTabs() throws Exception {
        // Nikos rates the app, messages maria and comments on her post, so that maria, started
        // afterwards, has unseen messages and notifications.
        User maria = signUp("maria@example.gr");
        User nikos = signUp("nikos@example.gr");
        post(Api.formatEndpoint("http://api.example/noted/v1/user/%d/app_rate", nikos.getId()), form());
        post(Api.formatEndpoint("http://api.example/noted/v1/messenger/%d/room", nikos.getId()),
                form("recipient_id", maria.getId(), "message_content", "Hello"));
        PostItem question = writePost(maria, "Who has the maths homework?");
        post(Api.formatEndpoint("http://api.example/noted/v1/post/%d/comments", question.getId()),
                form("user_id", nikos.getId(), "content", "I do"));

        MainActivity main = start(maria);
        AHBottomNavigation tabs = main.findViewById(R.id.bottom_nav_view);
        // A badge reads a single space while something is unseen and is empty otherwise; tab 1
        // holds messages and tab 2 notifications.
        waitFor(() -> " ".equals(badge(tabs, 1)) && " ".equals(badge(tabs, 2)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.school_chooser_container).getVisibility());
        // The disclaimer is the first of the dialogs shown at start-up.
        assertEquals("Aποποίηση Eυθυνών", ((MaterialDialog) ShadowDialog.getShownDialogs().get(0)).getTitleView().getText().toString());

        // Opening the notifications clears their badge; the messages keep theirs.
        tabs.setCurrentItem(2);
        // The notifications badge clears some time after the tab opens rather than at once, hence
        // waitFor.
        waitFor(() -> "".equals(badge(tabs, 2)));
        assertEquals(" ", badge(tabs, 1));
        tabs.setCurrentItem(3);
        idle();
        // Tab 3 of the bottom bar maps to page 3 of the pager.
        assertEquals(3, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        // Leaving the first tab closes the chooser panel.
        waitFor(() -> main.findViewById(R.id.school_chooser_container).getVisibility() == View.GONE);
    }

    @Test
    public void aRecreatedHomeScreenSkipsTheStartUpAndTheOldOneHearsNoMore() throws Exception {
        // The observer check below means something only if every page has registered, so each tab
        // is opened before teardown.
        ActivityController<MainActivity> controller = MainScreen.launch(signUp("maria@example.gr"));
        // Each page is shown once, so that each observes, and the old screen leaves no observer behind.
        for (int tab = 1; tab < 4; tab++) {
            MainScreen.open(controller.get(), tab);
        }
        MainScreen.open(page(controller.get(), 3), 1);
        Bundle state = new Bundle();
        // The saved bundle is what lets the next screen skip the start-up cover.
        controller.pause().stop().saveInstanceState(state).destroy();
        // The manager's private map is read by reflection; every list in it must be empty once the
        // old screen is destroyed, and its contents are printed on failure.
        Map<String, List<?>> observers = ReflectionHelpers.getField(DataObserverManager.getInstance(), "mObserversMap");
        assertTrue(observers.toString(), observers.values().stream().allMatch(List::isEmpty));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertEquals(View.GONE, main.findViewById(R.id.startup_cover).getVisibility());
        // A notification broadcast must reach the new screen, and the unseen count must rise by
        // exactly one.
        int unseen = UNotificationManager.getUnseenNativeNotificationCount(main);
        DataObserverManager.getInstance().notifyObservers(DataObserverManager.ACTION_NOTIFICATION_RECEIVED);
        idle();
        assertEquals(unseen + 1, UNotificationManager.getUnseenNativeNotificationCount(main));
    }

    @Test
    public void theChoosersCityAndAllSchoolsPicksReloadTheFeedAndNameTheSchool() throws Exception {
        writePost(signUp("maria@example.gr"), "A post at the first Lyceum");
        User eleni = User.parse("eleni@example.gr", new JSONObject(post(Api.URL_SIGN_UP, form("email", "eleni@example.gr",
                "pwd", "secret", "birth_date", "2006-01-01", "sex", "FEMALE", "school_id", 4, "class_type", 200, "class_no", 1))));
        writePost(eleni, "A post at the second Lyceum");
        MainActivity main = start(signIn("maria@example.gr", "secret"));
        View panel = main.findViewById(R.id.school_chooser_container);
        FeedFragment feed = page(main, 0);
        waitFor(() -> contents(feed).equals(Collections.singletonList("A post at the first Lyceum")));

        // The toolbar's school item closes the panel that the first launch opened, and opens it again.
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        main.onMenuItemClick(menu.findItem(R.id.menu_school));
        waitFor(() -> panel.getVisibility() == View.GONE);
        main.onMenuItemClick(menu.findItem(R.id.menu_school));
        waitFor(() -> panel.getVisibility() == View.VISIBLE);

        // Athens, then its second Lyceum.
        SchoolChooserActivity chooser = choose(main);
        RecyclerView cities = chooser.findViewById(R.id.item_list);
        // In this chooser Athens is row 2; tapping it expands the row, which loads four schools,
        // and row 2 of those is the second Lyceum.
        row(cities, 2).performClick();
        RecyclerView schools = row(cities, 2).findViewById(R.id.schools_list);
        waitFor(() -> schools.getChildCount() == 4);
        row(schools, 2).performClick();
        // The returned choice renames the panel and reloads the feed for that school.
        returnChoice(main, chooser);
        assertEquals("2ο Λύκειο Αθηνών", text(panel, R.id.school_name));
        waitFor(() -> contents(feed).equals(Collections.singletonList("A post at the second Lyceum")));

        chooser = choose(main);
        // Row 0 picks all schools, so the choice returns at once and the feed then holds both
        // posts, the later one first.
        row(chooser.findViewById(R.id.item_list), 0).performClick();
        returnChoice(main, chooser);
        assertEquals(main.getString(R.string.all_schools), text(panel, R.id.school_name));
        waitFor(() -> contents(feed).equals(Arrays.asList("A post at the second Lyceum", "A post at the first Lyceum")));
    }

    @Test
    public void aSchoolPickedFromSearchAsksForTheClassWhenOneIsRequired() {
        // Requiring a class makes every pick in the chooser go on to a class dialog before the
        // chooser returns.
        Intent intent = new Intent(TestSupport.context(), SchoolChooserActivity.class)
                .putExtra(SchoolChooserActivity.EXTRA_SHOULD_REQUIRE_CLASS, true);
        SchoolChooserActivity chooser = Robolectric.buildActivity(SchoolChooserActivity.class, intent).setup().get();
        ((Toolbar) chooser.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_search, 0);
        // The search fragment is added in a transaction that runs only when the looper idles.
        idle();
        View search = chooser.getSupportFragmentManager().findFragmentByTag("SearchSchoolFragment").getView();
        // The schools of a query typed over stay out of the list.
        ((EditText) search.findViewById(R.id.search_query)).setText("Αθηνών");
        // The first query's request finishes while the main looper stands still, so its callback
        // runs only after the second query is typed; the single row left shows that the late
        // answer was dropped.
        TestSupport.answered();
        ((EditText) search.findViewById(R.id.search_query)).setText("Λύκειο Πάτρας");
        waitFor(() -> search.findViewById(R.id.progress_view).getVisibility() != View.VISIBLE);
        assertEquals(1, ((RecyclerView) search.findViewById(R.id.item_list)).getAdapter().getItemCount());
        row(search.findViewById(R.id.item_list), 0).performClick();

        // Row 2 of the class dialog is class number 3 of the Lyceum type.
        row(dialog().getRecyclerView(), 2).performClick();
        idle();
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(9, ((School) result.getParcelableExtra(SchoolChooserActivity.EXTRA_SCHOOL)).getId());
        assertEquals(SchoolClass.valueOf(School.TYPE_LYK, 3), result.getSerializableExtra(SchoolChooserActivity.EXTRA_SCHOOL_CLASS));
    }

    @Test
    public void composeRefusesAShortPostAndSendsTextWithTagsAndClassAndAGalleryImage() throws Exception {
        MainActivity main = start(signUp("maria@example.gr"));
        FeedFragment feed = page(main, 0);
        View compose = compose(main);
        EditText content = compose.findViewById(R.id.post_content);
        content.setText("Too short");
        idle();
        // Content this short keeps the send button hidden.
        assertEquals(View.GONE, compose.findViewById(R.id.action_button).getVisibility());
        content.setText("Who has the notes of today's maths?");
        addTag(compose, "maths");
        addTag(compose, "exams");
        ((Toolbar) compose.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_hash_tag, 0);
        dialog().getInputEditText().setText("#maths");
        // The tag dialog disables confirm for a tag already added, even when it is typed with a
        // leading #.
        assertFalse(dialog().getActionButton(DialogAction.POSITIVE).isEnabled());
        dialog().dismiss();
        HashtagView tags = compose.findViewById(R.id.post_hash_tags);
        // Tapping the second tag removes it, which leaves only maths.
        tags.getChildAt(1).performClick();
        assertEquals(1, tags.getChildCount());
        // Turning on class visibility is what makes isEnabledClassView true on the sent post.
        compose.findViewById(R.id.post_enable_view_class).performClick();
        waitFor(() -> compose.findViewById(R.id.action_button).getVisibility() == View.VISIBLE);
        compose.findViewById(R.id.action_button).performClick();
        // Only text posts are compared, so the list must hold exactly the new post.
        waitFor(() -> contents(feed).equals(Collections.singletonList("Who has the notes of today's maths?")));
        // The sent post is read back from adapter position 1.
        PostItem sent = item(feed, 1);
        assertEquals(Collections.singletonList("maths"), sent.getHashTags());
        assertTrue(sent.isEnabledClassView());

        // An image alone, from the gallery: compressed, uploaded, and served back by the stand-in.
        View second = compose(main);
        // Storage permissions are granted so that the gallery pick is not held up by a permission
        // request.
        shadowOf((Application) TestSupport.context()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((Toolbar) second.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_image, 0);
        // Row 1 of the image dialog is the gallery, and row 0 is the camera.
        row(dialog().getRecyclerView(), 1).performClick();
        // A real 40 by 30 PNG is written so the picked file can be decoded and compressed.
        File picked = new File(main.getCacheDir(), "picked.png");
        try (OutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> second.findViewById(R.id.action_button).getVisibility() == View.VISIBLE);
        // With the backend unreachable the upload fails, and its progress dialog goes.
        String api = System.getProperty("noted.api");
        // Nothing listens on port 1 of the loopback address, so the upload fails.
        System.setProperty("noted.api", "http://127.0.0.1:1");
        second.findViewById(R.id.action_button).performClick();
        waitFor(() -> ShadowToast.showedToast(main.getString(R.string.err_image_upload)));
        // On failure the upload's progress dialog must close rather than stay showing.
        assertFalse(dialog().isShowing());
        System.setProperty("noted.api", api);
        // Kept in the draft, the image comes back as the file, to be uploaded like a fresh pick.
        main.onBackPressed();
        // Back with unsent content asks whether to save the draft, and confirming keeps both text
        // and image.
        confirm();
        // The reopened compose restores the draft, which can be sent as it is, so its image is
        // uploaded from the file again.
        compose(main).findViewById(R.id.action_button).performClick();
        // The count reaches 3 once the image post joins the feed after the text post.
        waitFor(() -> list(feed).getAdapter().getItemCount() == 3);
        String imageUrl = ((PostMultimediaItem) item(feed, 1)).getImageUrl();
        // The stored image URL is built on the backend's base URL, and fetching it returns a
        // non-empty body.
        assertTrue(imageUrl.startsWith(System.getProperty("noted.api")));
        assertTrue(TestSupport.get(imageUrl).length() > 0);
    }

    @Test
    public void composeAttachesACameraPhotoOnlyWhenTakenAlsoAfterTheScreenIsRecreated() throws Exception {
        ActivityController<MainActivity> controller = MainScreen.launch(signUp("maria@example.gr"));
        MainActivity main = controller.get();
        shadowOf((Application) TestSupport.context()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The camera option needs an app that answers ACTION_IMAGE_CAPTURE.
        TestSupport.installCamera();

        // The camera closed without a picture attaches nothing, so the text alone can be posted.
        View compose = compose(main);
        ((Toolbar) compose.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_image, 0);
        row(dialog().getRecyclerView(), 0).performClick();
        // A cancelled capture carries no data, and nothing may be attached.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        ((EditText) compose.findViewById(R.id.post_content)).setText("Who has the notes of today's maths?");
        idle();
        assertEquals(View.VISIBLE, compose.findViewById(R.id.action_button).getVisibility());

        // The photo comes back after the screen was recreated meanwhile.
        ((Toolbar) compose.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_image, 0);
        row(dialog().getRecyclerView(), 0).performClick();
        // The capture intent is kept so that its result can go to the recreated screen.
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        // The files that the app created in the pictures folder before starting the camera are
        // filled with a real JPEG, as a camera would write into them.
        for (File taken : main.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()) {
            try (OutputStream out = new FileOutputStream(taken)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        Bundle state = new Bundle();
        // The old screen is destroyed while the camera is out, and the new one is built from its
        // saved state.
        controller.pause().saveInstanceState(state).stop().destroy();
        MainActivity recreated = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        idle();
        // The result carries no data intent, so the photo shown afterwards has to be found through
        // state that survived recreation.
        shadowOf(recreated).receiveResult(capture, Activity.RESULT_OK, null);
        View restored = recreated.getSupportFragmentManager().findFragmentByTag("ComposePostFragment").getView();
        waitFor(() -> restored.findViewById(R.id.post_image_container).getVisibility() == View.VISIBLE);
    }

    @Test
    public void closingComposeAsksToSaveTheDraftWhichComesBackUntilRefused() throws Exception {
        MainActivity main = start(signUp("maria@example.gr"));
        View compose = compose(main);
        ((EditText) compose.findViewById(R.id.post_content)).setText("Half a thought");
        addTag(compose, "maths");
        main.onBackPressed();
        // Back with unsaved content shows the unsaved-changes dialog, and confirming saves the
        // draft.
        assertEquals("Μη αποθηκευμένες αλλαγές", dialog().getTitleView().getText().toString());
        confirm();

        compose = compose(main);
        assertEquals("Half a thought", text(compose, R.id.post_content));
        // The draft brings back both the content and the tag, which is shown with its #.
        assertEquals("#maths", ((TextView) ((HashtagView) compose.findViewById(R.id.post_hash_tags)).getChildAt(0)).getText().toString());
        main.onBackPressed();
        // Refusing discards the draft, so the next compose starts empty.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();

        compose = compose(main);
        assertEquals("", text(compose, R.id.post_content));
        assertEquals(0, ((HashtagView) compose.findViewById(R.id.post_hash_tags)).getChildCount());
    }

    @Test
    public void sharesResolvedAsAndroidDoesOpenComposePrefilledOrTheLandingScreenWhenSignedOut() throws Exception {
        File image = new File(TestSupport.context().getCacheDir(), "shared.png");
        try (OutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared from another app");
        Intent picture = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));

        // Signed out, the share shows the landing screen.
        Activity landing = share(picture);
        // When signed out, the picture share resolves to landing, which shows its overlay and
        // starts nothing further.
        assertTrue(landing instanceof LandingActivity);
        assertEquals(View.VISIBLE, ((LandingActivity) landing).mLandingOverlay.getVisibility());
        assertNull(shadowOf(landing).getNextStartedActivity());

        UManager.storeUser(TestSupport.context(), signUp("maria@example.gr"));
        // When signed in, the share passes through landing to MainActivity, which opens compose
        // filled with the shared text.
        MainActivity main = (MainActivity) share(text);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ComposePostFragment") != null);
        assertEquals("Shared from another app",
                text(main.getSupportFragmentManager().findFragmentByTag("ComposePostFragment").getView(), R.id.post_content));

        MainActivity second = (MainActivity) share(picture);
        waitFor(() -> second.getSupportFragmentManager().findFragmentByTag("ComposePostFragment") != null);
        View compose = second.getSupportFragmentManager().findFragmentByTag("ComposePostFragment").getView();
        // A picture share attaches the image, and with no text the send button is already shown.
        assertEquals(View.VISIBLE, compose.findViewById(R.id.post_image_container).getVisibility());
        assertEquals(View.VISIBLE, compose.findViewById(R.id.action_button).getVisibility());
    }

    /**
     * Starts the activity that the package manager resolves the share to, and the one that it
     * starts in turn, as Android does.
     */
    private static Activity share(Intent intent) throws ClassNotFoundException {
        // MATCH_DEFAULT_ONLY matches the handler the way an implicit start would.
        ResolveInfo resolved = TestSupport.context().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // The copied intent is made explicit for the resolved class and keeps its action, type and
        // extras.
        Activity activity = Robolectric.buildActivity(Class.forName(resolved.activityInfo.name).asSubclass(Activity.class),
                new Intent(intent).setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name)).setup().get();
        Intent next = shadowOf(activity).peekNextStartedActivity();
        // peek leaves landing's started intent on the shadow, and it is followed recursively only
        // when landing started one.
        return activity instanceof LandingActivity && next != null ? share(next) : activity;
    }

    /** Opens compose from the toolbar and returns its view. */
    private static View compose(MainActivity main) {
        // Waits until any earlier compose is removed; otherwise the tag lookup below would return
        // that one.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ComposePostFragment") == null);
        main.onMenuItemClick(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_create_post));
        // The menu item adds the fragment in a transaction that runs when the looper idles.
        idle();
        return main.getSupportFragmentManager().findFragmentByTag("ComposePostFragment").getView();
    }

    private static void addTag(View compose, String tag) {
        ((Toolbar) compose.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_hash_tag, 0);
        dialog().getInputEditText().setText(tag);
        confirm();
        idle();
    }

    @SuppressWarnings("unchecked")
    private static PostItem item(FeedFragment feed, int position) {
        // The adapter's declared type is cast to its PostItem model, hence the unchecked warning.
        return ((RecyclerModelAdapter<PostItem>) list(feed).getAdapter()).getItem(position);
    }

    /** Taps school_edit and starts the chooser it asks for, once it lists its rows. */
    private static SchoolChooserActivity choose(MainActivity main) {
        main.findViewById(R.id.school_edit).performClick();
        // peek leaves the chooser's request on the shadow, so that returnChoice can answer that
        // same request.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        SchoolChooserActivity chooser = Robolectric.buildActivity(SchoolChooserActivity.class, intent).setup().get();
        // Waits for more than two rows because the tests click row 2.
        waitFor(() -> ((RecyclerView) chooser.findViewById(R.id.item_list)).getAdapter().getItemCount() > 2);
        return chooser;
    }

    private static void returnChoice(MainActivity main, SchoolChooserActivity chooser) {
        // idle() lets the chooser's click finish it before its result is read.
        idle();
        assertTrue(chooser.isFinishing());
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                shadowOf(chooser).getResultIntent());
    }

    @SuppressWarnings("unchecked")
    static List<String> contents(FeedFragment feed) {
        RecyclerModelAdapter<PostItem> adapter = (RecyclerModelAdapter<PostItem>) list(feed).getAdapter();
        // Keeps the content of each PostTextItem in adapter order and skips every other item.
        return StreamSupport.stream(adapter.getItems()).filter(item -> item instanceof PostTextItem)
                .map(item -> ((PostTextItem) item).getContent()).collect(Collectors.toList());
    }

    private static String badge(AHBottomNavigation tabs, int tab) {
        // The badge is the text of the notification view inside that tab's item.
        return text(tabs.getViewAtPosition(tab), R.id.bottom_navigation_notification);
    }
}
