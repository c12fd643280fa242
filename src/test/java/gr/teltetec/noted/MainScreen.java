package gr.teltetec.noted;

import static gr.teltetec.noted.TestSupport.context;
import static gr.teltetec.noted.TestSupport.get;
import static gr.teltetec.noted.TestSupport.signUp;
import static gr.teltetec.noted.TestSupport.idle;
import static gr.teltetec.noted.TestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static gr.teltetec.noted.TestSupport.writePost;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import gr.teltetec.noted.activity.MainActivity;
import gr.teltetec.noted.adapter.ViewPagerAdapter;
import gr.teltetec.noted.core.Api;
import gr.teltetec.noted.core.UManager;
import gr.teltetec.noted.entity.PostItem;
import gr.teltetec.noted.entity.User;
import gr.teltetec.noted.view.EmptyStateView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main screen as a signed-in student sees it, for the tests of the home, feed, post and search
 * screens: started through the app's own code, with its pages, list rows and states read off the views.
 */
public final class MainScreen {

    private MainScreen() {}

    /**
     * Signs the user in and starts MainActivity, waiting until its startup cover is gone and what a
     * first launch opens has opened; the disclaimer is then accepted.
     */
    public static MainActivity start(User user) {
        return launch(user).get();
    }

    /** Starts MainActivity as start does, and hands back its controller, which can recreate it. */
    public static ActivityController<MainActivity> launch(User user) {
        UManager.storeUser(context(), user);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> controller.get().findViewById(R.id.startup_cover).getVisibility() == View.GONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        if (dialog() != null && dialog().isShowing()) {
            confirm();
        }
        return controller;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T page(MainActivity activity, int index) {
        return (T) ((ViewPagerAdapter) ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter()).getItem(index);
    }

    /** Opens the tab, which is when its page loads, and returns the page once its layout is in. */
    public static <T extends Fragment> T open(MainActivity activity, int tab) {
        activity.setSelectedTab(tab);
        return inflated(activity.findViewById(R.id.view_pager), tab);
    }

    /** Opens a page of the pager inside a page, such as the profile's saved posts. */
    public static <T extends Fragment> T open(Fragment parent, int index) {
        ViewPager pager = parent.getView().findViewById(R.id.view_pager);
        pager.setCurrentItem(index);
        return inflated(pager, index);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T inflated(ViewPager pager, int index) {
        T page = (T) ((ViewPagerAdapter) pager.getAdapter()).getItem(index);
        waitFor(() -> page.getView() != null && !(((ViewGroup) page.getView()).getChildAt(0) instanceof ViewStub));
        return page;
    }

    /** The list of a list page, once its view has been inflated. */
    public static RecyclerView list(Fragment fragment) {
        waitFor(() -> fragment.getView() != null && fragment.getView().findViewById(R.id.item_list) != null);
        return fragment.getView().findViewById(R.id.item_list);
    }

    /** The row at the adapter position, laid out. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The visible empty state's second line, or null when it is hidden. */
    public static String emptyState(View root, int id) {
        EmptyStateView view = root.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view.getChildAt(1)).getText().toString() : null;
    }

    public static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    public static void confirm() {
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** The ids of the items that the popup menu shown last offers. */
    public static List<Integer> popupItems() {
        ListView items = popup();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            ids.add(((MenuItem) items.getItemAtPosition(i)).getItemId());
        }
        return ids;
    }

    /** Taps the item of the popup menu shown last. */
    public static void pick(int id) {
        ListView items = popup();
        int position = popupItems().indexOf(id);
        items.performItemClick(items.getAdapter().getView(position, null, items), position, items.getItemIdAtPosition(position));
        idle();
    }

    /** Opens the row's post menu and taps the item; a tap closes the menu. */
    public static void pick(View row, int id) {
        row.findViewById(R.id.post_menu).performClick();
        pick(id);
    }

    private static ListView popup() {
        idle();
        List<View> windows = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(MainScreen.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance"), "mViews");
        return find(windows.get(windows.size() - 1), ListView.class);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The post as the stand-in hands it to the user. */
    public static JSONObject detail(int postId, int userId) {
        try {
            return new JSONArray(get(Api.formatEndpoint("http://api.example/noted/v1/post/%d/detail?user_id=%d", postId, userId)))
                    .getJSONObject(0);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Writes the posts, newest last, spread over new students of the same school (ten a day each). */
    public static List<PostItem> writePosts(String email, int count) throws JSONException {
        List<PostItem> posts = new ArrayList<>();
        User author = null;
        for (int i = 0; i < count; i++) {
            if (i % 10 == 0) {
                author = signUp(i + "." + email);
            }
            posts.add(writePost(author, "Post number " + i + " of the feed"));
        }
        return posts;
    }
}
