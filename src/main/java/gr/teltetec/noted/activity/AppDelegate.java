/*
 * Sets up the app process once at startup and then tracks whether a ConversationActivity exists
 * and which room it shows. onCreate starts the ad libraries, Firebase and the notification
 * channels, then registers this object for activity lifecycle callbacks. Creation, start and
 * destruction of a ConversationActivity are written into a private preferences file under the two
 * public keys. Creation sets the flag, start stores the room UUID, and destruction clears both.
 * The static logAnalyticsEvent helper sends events to Firebase only while the analytics switch in
 * the default preferences allows it.
 */
package gr.teltetec.noted.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import gr.teltetec.noted.R;
import gr.teltetec.noted.core.NotificationHandler;
import gr.teltetec.noted.entity.AnalyticLogEvent;
import gr.teltetec.noted.entity.MessageRoom;
import gr.teltetec.noted.fragment.SettingsFragment;

public class AppDelegate extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Boolean key in the private preferences file: true from creation until destruction of a
     * ConversationActivity.
     */
    public static final String KEY_CHAT_ROOM_ACTIVITY_ACTIVE = "activity_chat_room_active";
    /**
     * String key holding the UUID of the room the ConversationActivity shows. It is absent once
     * that activity is destroyed.
     */
    public static final String KEY_CHAT_ROOM_ACTIVITY_ROOM_UUID = "activity_chat_room_room_uuid";

    @Override
    public void onCreate() {
        super.onCreate();

        MobileAds.initialize(this, getString(R.string.ad_mob_app_id));
        AppLovinSdk.initializeSdk(this);
        // Consent is reported as granted on every launch, independent of any stored setting.
        AppLovinPrivacySettings.setHasUserConsent(true, this);

        FirebaseApp.initializeApp(this);

        NotificationHandler.allocateChannels(this);

        // Registering here routes every activity's lifecycle events to the overrides below.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        if (activity instanceof ConversationActivity) {
            // Only the flag is written at creation, because the room is read later in
            // onActivityStarted. apply() writes in the background, so the call returns before the
            // value reaches disk.
            getSharedPreferences("gr.teltetec.noted.native.preferences", MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_CHAT_ROOM_ACTIVITY_ACTIVE, true)
                    .apply();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity instanceof ConversationActivity) {
            MessageRoom messageRoom = ((ConversationActivity) activity).getMessageRoom();
            // With no room yet, nothing is written and any UUID already stored stays in place.
            if (messageRoom != null) {
                getSharedPreferences("gr.teltetec.noted.native.preferences", MODE_PRIVATE)
                        .edit()
                        .putString(KEY_CHAT_ROOM_ACTIVITY_ROOM_UUID, messageRoom.getUuid())
                        .apply();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity instanceof ConversationActivity) {
            // Passing null to putString removes the key, so after destruction the UUID reads as
            // missing.
            getSharedPreferences("gr.teltetec.noted.native.preferences", MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_CHAT_ROOM_ACTIVITY_ACTIVE, false)
                    .putString(KEY_CHAT_ROOM_ACTIVITY_ROOM_UUID, null)
                    .apply();
        }
    }

    /**
     * Sends an event to Firebase unless the SettingsFragment.KEY_ENABLE_ANALYTICS switch in the
     * default preferences is off. A missing key counts as enabled.
     */
    public static void logAnalyticsEvent(@NonNull Context context, @NonNull AnalyticLogEvent event) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean shouldLog = sharedPreferences.getBoolean(SettingsFragment.KEY_ENABLE_ANALYTICS, true);

        if (!shouldLog) {
            return;
        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(event.getName(), event.getArguments());
    }
}
