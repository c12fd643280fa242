package gr.teltetec.noted;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import backend.BackendStandIn;

import com.bumptech.glide.Glide;

import gr.teltetec.noted.core.ActionSuspenderManager;
import gr.teltetec.noted.core.Api;
import gr.teltetec.noted.core.DataObserverManager;
import gr.teltetec.noted.core.SchoolRegistry;
import gr.teltetec.noted.core.UManager;
import gr.teltetec.noted.core.database.SuspenderAction;
import gr.teltetec.noted.entity.PostItem;
import gr.teltetec.noted.entity.School;
import gr.teltetec.noted.entity.User;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import java8.util.function.Consumer;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared plumbing for the tests: the backend stand-in that Api is pointed at, users made through
 * the app's own calls, and a main looper that runs frames only as its clock moves, so that
 * endless progress animations cannot keep an idle looper busy for ever.
 */
public final class TestSupport {

    private static BackendStandIn sServer;

    private TestSupport() {}

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static BackendStandIn startServer() throws IOException {
        ShadowChoreographer.setPaused(true);
        // Process-wide state outlives a test: observers of earlier tests' screens, and the
        // FileProvider's roots in an earlier test's directories.
        ReflectionHelpers.setStaticField(DataObserverManager.class, "sInstance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // The action suspender's records live in the app's one database, and its actions are
        // shared objects: quick taps in earlier tests must not suspend this one's.
        for (SuspenderAction action : new SuspenderAction[] {SuspenderAction.ACTION_NOTE, SuspenderAction.ACTION_COMMENT}) {
            ActionSuspenderManager.getInstance(context()).removeAction(action);
            action.reset();
        }
        sServer = BackendStandIn.start(0);
        System.setProperty("noted.api", sServer.getBaseUrl());
        return sServer;
    }

    public static void stopServer() {
        UManager.removePersistedUser(context());
        SchoolRegistry.removePersistedSchool(context());
        System.clearProperty("noted.api");
        sServer.stop();
    }

    /** Runs each test against a fresh stand-in: started before the test, stopped after it. */
    public static final class StandIn extends ExternalResource {

        private BackendStandIn mServer;

        @Override
        protected void before() throws IOException {
            mServer = startServer();
        }

        @Override
        protected void after() {
            stopServer();
            // Glide holds the test's application; the next test needs its own.
            Glide.tearDown();
        }

        public BackendStandIn getServer() {
            return mServer;
        }
    }

    /** Installs a camera app, which compose and chat look for before they take a picture. */
    public static void installCamera() {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(camera, capturing);
    }

    /** Runs the main looper for about one frame. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Runs the main looper, and lets the network work, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /**
     * Lets the app's requests in flight answer, their callbacks posting to the main looper, while
     * the main looper stands still.
     */
    public static void answered() {
        OkHttpClient client = ReflectionHelpers.getStaticField(Api.class, "sClient");
        long end = System.currentTimeMillis() + 30_000;
        while (client.dispatcher().runningCallsCount() > 0) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the call with a callback and waits for what it hands back. */
    public static <T> T await(Consumer<Consumer<T>> call) {
        AtomicReference<T> result = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        call.accept(value -> {
            result.set(value);
            latch.countDown();
        });
        waitFor(() -> latch.getCount() == 0);
        return result.get();
    }

    public static String get(String url) {
        return await(done -> Api.get(url, body -> done.accept(read(body))));
    }

    public static String post(String url, RequestBody form) {
        return await(done -> Api.post(url, form, body -> done.accept(read(body))));
    }

    private static String read(ResponseBody body) {
        try {
            return body.string();
        } catch (IOException | NullPointerException e) {
            return null;
        }
    }

    public static RequestBody form(Object... pairs) {
        FormBody.Builder builder = new FormBody.Builder(Api.CHARSET_UTF_8);
        for (int i = 0; i < pairs.length; i += 2) {
            builder.add((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return builder.build();
    }

    /** Signs up a student of the 1st Lyceum of Athens, class B, with the password "secret". */
    public static User signUp(String email) throws JSONException {
        return User.parse(email, new JSONObject(post(Api.URL_SIGN_UP, form("email", email, "pwd", "secret",
                "birth_date", "2006-03-14", "sex", "FEMALE", "school_id", 3, "class_type", School.TYPE_LYK, "class_no", 2))));
    }

    public static User signIn(String email, String password) {
        try {
            return User.parse(email, new JSONObject(post(Api.URL_SIGN_IN, form("email", email, "pwd", password))));
        } catch (JSONException e) {
            return null;
        }
    }

    /** Writes the post as ComposePostFragment does, and reads it back from the author's posts. */
    public static PostItem writePost(User author, String content) throws JSONException {
        UManager.storeUser(context(), author);
        assertTrue(new JSONObject(post("http://api.example/noted/v1/post", form("user_id", author.getId(),
                "school_id", author.getSchool().getId(), "class_type", author.getSchoolClass().getType(),
                "class_no", author.getSchoolClass().getNumber(), "enable_view_class", 1, "content", content))).getBoolean("success"));
        return PostItem.parseUserPost(new JSONArray(get(Api.formatEndpoint("http://api.example/noted/v1/user/%d/posts?start=0",
                author.getId()))).getJSONObject(0));
    }
}
