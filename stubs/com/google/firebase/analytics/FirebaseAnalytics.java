// Stand-in for Firebase Analytics, which is not served here: logs events locally and sends nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics sInstance = new FirebaseAnalytics();

    private boolean mCollectionEnabled = true;

    public static FirebaseAnalytics getInstance(Context context) {
        return sInstance;
    }

    /**
     * Writes the event to the log, unless collection is disabled.
     */
    public void logEvent(String name, Bundle params) {
        if (mCollectionEnabled)
            Log.i(TAG, "logEvent: " + name + " " + params);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }
}
