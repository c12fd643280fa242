package gr.teltetec.noted.core.helper;

import com.applovin.sdk.AppLovinAd;

import java.util.Map;

/*
    Empty implementations of the AppLovinAdRewardListenerAdapter callbacks.
 */
public abstract class AppLovinAdRewardListenerAdapterDefaults {


    /**
     * Each method takes the implementing listener and does nothing. An implementation can
     * forward any callback it does not handle to these methods.
     */
    public static void userDeclinedToViewAd(AppLovinAdRewardListenerAdapter listener, AppLovinAd appLovinAd) {}


    public static void validationRequestFailed(AppLovinAdRewardListenerAdapter listener, AppLovinAd appLovinAd, int responseCode) {}


    public static void userOverQuota(AppLovinAdRewardListenerAdapter listener, AppLovinAd appLovinAd, Map<String, String> map) {}


    public static void userRewardRejected(AppLovinAdRewardListenerAdapter listener, AppLovinAd appLovinAd, Map<String, String> map) {}


    public static void userRewardVerified(AppLovinAdRewardListenerAdapter listener, AppLovinAd appLovinAd, Map<String, String> map) {}

}
