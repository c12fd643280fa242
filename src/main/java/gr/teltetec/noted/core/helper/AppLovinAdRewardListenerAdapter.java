/*
 * Gives default bodies for the AppLovin reward callbacks, each passing this and its own arguments
 * unchanged to a same-named static method in AppLovinAdRewardListenerAdapterDefaults. The
 * behaviour lives in that helper class, so an implementer that overrides one callback leaves the
 * others on the shared path.
 */
package gr.teltetec.noted.core.helper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdRewardListener;

import java.util.Map;

/**
 * Redeclares every AppLovin reward callback with a default that forwards to the no-op bodies in
 * AppLovinAdRewardListenerAdapterDefaults, so implementers override only the callbacks they handle.
 */
public interface AppLovinAdRewardListenerAdapter extends AppLovinAdRewardListener {

    /**
     * Passing this lets the static helper see which listener instance received the callback.
     */
    @Override
    default void userOverQuota(AppLovinAd appLovinAd, Map<String, String> map) {
        AppLovinAdRewardListenerAdapterDefaults.userOverQuota(this, appLovinAd, map);
    }

    @Override
    default void userRewardRejected(AppLovinAd appLovinAd, Map<String, String> map) {
        AppLovinAdRewardListenerAdapterDefaults.userRewardRejected(this, appLovinAd, map);
    }

    @Override
    default void userRewardVerified(AppLovinAd appLovinAd, Map<String, String> map) {
        AppLovinAdRewardListenerAdapterDefaults.userRewardVerified(this, appLovinAd, map);
    }

    @Override
    default void userDeclinedToViewAd(AppLovinAd appLovinAd) {
        AppLovinAdRewardListenerAdapterDefaults.userDeclinedToViewAd(this, appLovinAd);
    }

    @Override
    default void validationRequestFailed(AppLovinAd appLovinAd, int responseCode) {
        AppLovinAdRewardListenerAdapterDefaults.validationRequestFailed(this, appLovinAd, responseCode);
    }

}
