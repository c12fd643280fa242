package gr.teltetec.noted.core.helper;

import com.applovin.sdk.AppLovinAd;

import java.util.Map;

/*
    Empty implementations of the AppLovinAdRewardListenerAdapter callbacks.
 */
public abstract class AppLovinAdRewardListenerAdapter$$CC {


    /**
     * Each method takes the implementing instance as _this and does nothing. An implementation can
     * forward any callback it does not handle to these methods.
     */
    public static void userDeclinedToViewAd(AppLovinAdRewardListenerAdapter _this, AppLovinAd appLovinAd) {}


    public static void validationRequestFailed(AppLovinAdRewardListenerAdapter _this, AppLovinAd appLovinAd, int i) {}


    public static void userOverQuota(AppLovinAdRewardListenerAdapter _this, AppLovinAd appLovinAd, Map map) {}


    public static void userRewardRejected(AppLovinAdRewardListenerAdapter _this, AppLovinAd appLovinAd, Map map) {}


    public static void userRewardVerified(AppLovinAdRewardListenerAdapter _this, AppLovinAd appLovinAd, Map map) {}

}
