/*
 * Unit checks for Misc helpers that parse a JSON success flag and SQL date strings, count
 * completed years, spot hashtags and URLs, and shorten numbers. Two UI helpers are checked as
 * well: a click listener that suspends bursts and a visibility animation. Each test works alone on
 * hand-made input. The view tests build views in Robolectric activities. The animation test pauses
 * the Choreographer and steps the main looper so that frames follow its clock.
 */
package gr.teltetec.noted.core;

import android.app.Activity;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;

import gr.teltetec.noted.core.helper.Animations;
import gr.teltetec.noted.core.helper.SuspendedOnClickListener;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.BufferedSource;
import okio.Okio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MiscTest {

    private static final MediaType JSON = MediaType.parse("application/json");

    @Test
    public void parseJsonSuccessGivesTheFlagOrNullAndNeverThrows() {
        assertEquals(Boolean.TRUE, Misc.parseJsonSuccess(ResponseBody.create(JSON, "{\"success\":true}")));
        assertEquals(Boolean.FALSE, Misc.parseJsonSuccess(ResponseBody.create(JSON, "{\"success\":false,\"exceeded\":true}")));

        // Null stands for "no answer" and covers a missing body, non-JSON text, JSON without a
        // success key, and an empty body.
        assertNull(Misc.parseJsonSuccess(null));
        assertNull(Misc.parseJsonSuccess(ResponseBody.create(JSON, "<html>502 Bad Gateway</html>")));
        assertNull(Misc.parseJsonSuccess(ResponseBody.create(JSON, "{\"error\":\"x\"}")));
        assertNull(Misc.parseJsonSuccess(ResponseBody.create(JSON, "")));

        // A body whose stream breaks while it is read.
        assertNull(Misc.parseJsonSuccess(new ResponseBody() {
            @Override public MediaType contentType() { return JSON; }

            // An unknown length (-1) forces the reader to go through the stream, which throws on
            // its first read.
            @Override public long contentLength() { return -1; }

            @Override public BufferedSource source() {
                return Okio.buffer(Okio.source(new InputStream() {
                    @Override public int read() throws IOException {
                        throw new IOException("connection reset");
                    }
                }));
            }
        }));
    }

    @Test
    public void parseSqlDateTimeReadsDateTimeAndDate() {
        // The boolean tells whether the string carries a time part; a date alone gives midnight.
        assertEquals(new DateTime(2019, 3, 5, 14, 7, 9), Misc.parseSqlDateTime("2019-03-05 14:07:09", true));
        assertEquals(new DateTime(2001, 12, 31, 0, 0), Misc.parseSqlDateTime("2001-12-31", false));
    }

    @Test
    public void getYearsBetweenCountsOnlyCompletedYears() {
        // Built from today's date, so the test holds whenever it runs.
        LocalDate eighteenYearsAgo = LocalDate.now().minusYears(18);

        assertEquals(18, Misc.getYearsBetween(eighteenYearsAgo.toDateTimeAtStartOfDay()));
        // The birthday is tomorrow.
        assertEquals(17, Misc.getYearsBetween(eighteenYearsAgo.plusDays(1).toDateTimeAtStartOfDay()));
    }

    @Test
    public void hashTagPatternAcceptsOneWordWithOptionalHash() {
        // Greek letters, underscores and digits alone are all accepted, with or without a leading
        // hash.
        for (String tag : new String[]{"#καλημέρα", "Πανελλήνιες_2019", "#abc_123", "42"}) {
            assertTrue(tag, Misc.HASH_TAG_PATTERN_OPTIONAL.matcher(tag).find());
        }
        // Because find is used, each rejection means no part of the text matches; the last case
        // shows that a valid first line is not enough.
        for (String tag : new String[]{"#two words", "hello!", "##tag", "tag#", "#", "a-b", "#ok\n#no"}) {
            assertFalse(tag, Misc.HASH_TAG_PATTERN_OPTIONAL.matcher(tag).find());
        }
    }

    @Test
    public void isSequenceContainingUrlFindsLinksInsideText() {
        assertTrue(Misc.isSequenceContainingUrl("δες εδώ https://example.com/page?id=1"));
        assertTrue(Misc.isSequenceContainingUrl("γράψου στο www.example.gr σήμερα"));
        // Decimal numbers such as 3.5 are not taken for domain names.
        assertFalse(Misc.isSequenceContainingUrl("Καλημέρα σε όλους! Το τεστ είναι στις 3.5, όχι 4."));
    }

    @Test
    public void formatNumberShortensFromOneThousandAndCutsToOneDecimal() {
        assertEquals("999", Misc.formatNumber(999));
        assertEquals("1K", Misc.formatNumber(1000));
        // Digits are cut, not rounded: 1299 gives 1.2K rather than 1.3K, and 999,999 gives 999.9K
        // rather than 1M.
        assertEquals("1.2K", Misc.formatNumber(1299));
        assertEquals("999.9K", Misc.formatNumber(999_999));
        assertEquals("1.5M", Misc.formatNumber(1_500_000));
        // Long.MAX_VALUE, about 9.22 times ten to the eighteenth, gives 9.2E.
        assertEquals("9.2E", Misc.formatNumber(Long.MAX_VALUE));
    }

    @Test
    public void suspendedOnClickListenerPassesClicksUntilTooManyComeQuickly() throws InterruptedException {
        // One-element arrays let the anonymous listener change counts the test then reads.
        int[] allowed = {0}, suspended = {0};
        View view = new View(Robolectric.buildActivity(Activity.class).get());
        view.setOnClickListener(new SuspendedOnClickListener(2) {
            @Override public void onViewClickedAllowed(@NonNull View v) { allowed[0]++; }

            @Override public void onViewClickSuspended(@NonNull View v) { suspended[0]++; }
        });
        view.performClick();
        // The pause makes the next click a slow one.
        Thread.sleep(600); // the listener reads the wall clock
        // A slow second click, then two quick ones, all pass; the next quick one is suspended.
        for (int i = 0; i < 4; i++) {
            view.performClick();
        }
        // Five clicks in all: the first, the slow second and two quick ones pass, and the fifth is
        // suspended.
        assertEquals(4, allowed[0]);
        assertEquals(1, suspended[0]);
    }

    @Test
    public void animateVisibilityShownDuringAFadeOutEndsVisible() {
        // Frames follow the looper's clock, so the fade-out is still running when the view is shown.
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        activity.setContentView(view);
        Animations.animateVisibility(view, View.GONE, 300);
        // 100 ms into the 300 ms fade-out, the view is still fading when it is shown again.
        idleFor(100);
        Animations.animateVisibility(view, View.VISIBLE, 300);
        idleFor(1000);
        assertEquals(View.VISIBLE, view.getVisibility());
        // The alpha must come back fully to 1, not stay at a mid-fade value.
        assertEquals(1.0f, view.getAlpha(), 0);
    }

    /** Runs the main looper frame by frame. */
    private static void idleFor(long millis) {
        // The loop runs millis / 16 + 1 times, so 100 ms steps through 7 frames, 112 ms in all.
        for (long frames = millis / 16; frames >= 0; frames--) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }
}
