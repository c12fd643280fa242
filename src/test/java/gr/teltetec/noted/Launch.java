package gr.teltetec.noted;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the backend stand-in on loopback, points Api at it and
 * launches the app from its launcher activity, with the manifest's application, under Robolectric.
 * Like the Android host, it follows a screen that hands over to another. It prints the screen it
 * reached and the texts that screen shows. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        TestSupport.startServer();
        try {
            Intent intent = TestSupport.context().getPackageManager().getLaunchIntentForPackage(TestSupport.context().getPackageName());
            Activity activity;
            do {
                activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                        .setup().get();
                for (int i = 0; i < 60; i++) {
                    TestSupport.idle();
                    Thread.sleep(10);
                }
                intent = shadowOf(activity).getNextStartedActivity();
            } while (activity.isFinishing() && intent != null);

            System.out.println("Screen: " + activity.getClass().getSimpleName());
            printTexts(activity.getWindow().getDecorView());
        } finally {
            TestSupport.stopServer();
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
