// Stand-in for AppLovin's rewarded interstitial, which is not served here: preloads at once and, when
// shown, plays through and grants the reward.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

import java.util.Collections;

public class AppLovinIncentivizedInterstitial {
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private AppLovinAd mAd;

    public static AppLovinIncentivizedInterstitial create(Context context) {
        return new AppLovinIncentivizedInterstitial();
    }

    public void preload(AppLovinAdLoadListener listener) {
        mHandler.post(() -> {
            mAd = () -> 1L;
            listener.adReceived(mAd);
        });
    }

    public boolean isAdReadyToDisplay() {
        return mAd != null;
    }

    /**
     * Uses up the preloaded ad and plays it through on the main looper. Does nothing when none is ready.
     */
    public void show(Context context, AppLovinAdRewardListener rewardListener,
                     AppLovinAdVideoPlaybackListener videoPlaybackListener, AppLovinAdDisplayListener displayListener) {
        AppLovinAd ad = mAd;

        if (ad == null)
            return;

        mAd = null;
        mHandler.post(() -> {
            displayListener.adDisplayed(ad);
            rewardListener.userRewardVerified(ad, Collections.emptyMap());
            displayListener.adHidden(ad);
        });
    }
}
