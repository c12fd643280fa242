/*
 * Checks how Api reaches the network. A JDK HttpServer on a free loopback port plays the backend,
 * and the noted.api system property points Api at it, so a test URL with any host arrives there
 * with its path and query. The handler records each request into a queue that awaitRequest drains.
 * It answers with the current mStatus and mAnswer, which tests may change before a call. awaitGet
 * turns Api.get's callback into a return value.
 */
package gr.teltetec.noted.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import gr.teltetec.noted.entity.NotificationDelegate;
import gr.teltetec.noted.entity.PostItem;
import gr.teltetec.noted.entity.PostTextItem;
import gr.teltetec.noted.entity.School;
import gr.teltetec.noted.entity.SchoolClass;
import gr.teltetec.noted.entity.User;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;
import okio.Okio;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Api against a local HTTP server that records each request as "METHOD uri body" and answers
 * mStatus with mAnswer.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    /**
     * Filled on the server's threads and read on the test thread; the blocking poll lets a test
     * wait for a request that arrives later.
     */
    private final BlockingQueue<String> mRequests = new LinkedBlockingQueue<>();
    /**
     * Both fields are volatile because the test thread writes them and the server's handler thread
     * reads them.
     */
    private volatile int mStatus = 200;
    private volatile String mAnswer = "{\"success\":true}";
    private HttpServer mServer;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, so parallel runs do not collide.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            // A GET has an empty body, so its record ends with a trailing space, as the first
            // test's expected string shows.
            mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + Okio.buffer(Okio.source(exchange.getRequestBody())).readUtf8());
            byte[] answer = mAnswer.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count rather than the character count, so multi-byte
            // text is declared correctly.
            exchange.sendResponseHeaders(mStatus, answer.length);
            // Closing the body stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        mServer.start();
        // Every Api request made after this line goes to this server.
        System.setProperty("noted.api", "http://127.0.0.1:" + mServer.getAddress().getPort());
    }

    @After
    public void tearDown() {
        // Clearing the property keeps the redirect from leaking into later test classes.
        System.clearProperty("noted.api");
        mServer.stop(0);
    }

    private ResponseBody awaitGet(HttpUrl url) throws InterruptedException {
        AtomicReference<ResponseBody> result = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        Api.get(url, body -> {
            result.set(body);
            latch.countDown();
        });
        // Fails the test if the callback never arrives within 10 seconds; a transport failure
        // still counts down, delivering null.
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        return result.get();
    }

    private String awaitRequest() throws InterruptedException {
        // Returns null when nothing arrives within 10 seconds, which then fails the calling
        // assertion.
        return mRequests.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void settingRedirectsCodeNamedUrlKeepingPathAndQuery() throws Exception {
        // The encoded space must reach the server still encoded, and the host is replaced while
        // the path and query stay.
        awaitGet(HttpUrl.parse("https://api.example/noted/v1/search?user_id=4&q=a%20b&start=25"));

        assertEquals("GET /noted/v1/search?user_id=4&q=a%20b&start=25 ", awaitRequest());
    }

    @Test
    public void transportFailureCallsBackWithNull() throws Exception {
        int closedPort;
        // Binding and then closing the socket yields a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("noted.api", "http://127.0.0.1:" + closedPort);

        assertNull(awaitGet(HttpUrl.parse("http://api.example/noted/v1/scatalog")));
    }

    @Test
    public void errorStatusDeliversBodyThatStaysReadableAfterTheCallback() throws Exception {
        mStatus = 500;
        mAnswer = "{\"success\":false,\"exceeded\":true}";

        // An error status still delivers the response body to the callback rather than null.
        ResponseBody body = awaitGet(HttpUrl.parse("http://api.example/noted/v1/post"));

        // Read on the test thread, after the callback has returned and the real response is closed.
        assertEquals(mAnswer, body.string());
    }

    @Test
    public void postHelpersSendTheRightState() throws Exception {
        School school = new School(1, "School", School.TYPE_LYK, new School.City("City"));
        User user = new User(4, "a@b.gr", new DateTime(2002, 1, 1, 0, 0), User.Sex.FEMALE, school,
                SchoolClass.A_LYK, null, false, null);
        // The stored user supplies user_id 4 in the form bodies below.
        UManager.storeUser(RuntimeEnvironment.getApplication(), user);

        // togglePostNotifications flips the flag itself, before the answer, and sends the new state.
        PostItem post = new PostTextItem(9, user, false, DateTime.now(), 0, 0, false, false, "text", false, null, false);
        CountDownLatch latch = new CountDownLatch(1);
        Api.togglePostNotifications(RuntimeEnvironment.getApplication(), post, success -> latch.countDown());
        // Checked right after the call, before any answer, so the flag must already be flipped
        // from false to true.
        assertTrue(post.isNotificationsEnabled());
        // enabled=1 is the new state after the flip.
        assertEquals("POST /noted/v1/post/9/notifications user_id=4&enabled=1", awaitRequest());
        assertTrue(latch.await(10, TimeUnit.SECONDS));

        // setNotificationsSeen sends the same ids for a list of ids and a list of notifications.
        Api.setNotificationsSeen(RuntimeEnvironment.getApplication(), Arrays.asList(3, 7), seen -> {});
        // Taking the first record before the second call fixes the order in which the two requests
        // are compared.
        String byIds = awaitRequest();
        Api.setNotificationsSeen(RuntimeEnvironment.getApplication(), Arrays.asList(
                new NotificationDelegate(3, "a", new Intent(), DateTime.now(), false),
                new NotificationDelegate(7, "b", new Intent(), DateTime.now(), false)), seen -> {});
        // The comma joining the ids is form-encoded as %2C.
        assertEquals("POST /noted/v1/user/4/notifications/seen ids=3%2C7", byIds);
        assertEquals(byIds, awaitRequest());
    }
}
