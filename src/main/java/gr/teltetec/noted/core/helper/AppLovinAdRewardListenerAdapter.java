package gr.teltetec.noted.core.helper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdRewardListener;

import java.util.Map;

/**
 * Redeclares every AppLovin reward callback. The no-op bodies in the companion $$CC class let
 * implementers forward the callbacks they ignore.
 */
public interface AppLovinAdRewardListenerAdapter extends AppLovinAdRewardListener {

    @Override
    void userOverQuota(AppLovinAd appLovinAd, Map<String, String> map);

    @Override
    void userRewardRejected(AppLovinAd appLovinAd, Map<String, String> map);

    @Override
    void userRewardVerified(AppLovinAd appLovinAd, Map<String, String> map);

    @Override
    void userDeclinedToViewAd(AppLovinAd appLovinAd);

    @Override
    void validationRequestFailed(AppLovinAd appLovinAd, int i);

}
