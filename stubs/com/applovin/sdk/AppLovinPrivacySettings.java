// Stand-in for AppLovin's privacy settings, which are not served here: the consent is not sent anywhere.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
    }
}
