/*
 * Gives all eight rewarded video ad callbacks empty default bodies. An implementation then
 * overrides only the events it needs, and the rest stay as no-ops.
 */
package gr.teltetec.noted.core.helper;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public interface RewardVideoAdListenerAdapter extends RewardedVideoAdListener {
    @Override
    default void onRewarded(RewardItem rewardItem) {
        //Empty...
    }

    @Override
    default void onRewardedVideoAdLeftApplication() {
        //Empty...
    }

    @Override
    default void onRewardedVideoAdClosed() {
        //Empty...
    }

    /**
     * Load failures are dropped unless this is overridden, and the errorCode is not logged or
     * kept.
     */
    @Override
    default void onRewardedVideoAdFailedToLoad(int errorCode) {
        //Empty...
    }

    @Override
    default void onRewardedVideoAdLoaded() {
        //Empty...
    }

    @Override
    default void onRewardedVideoAdOpened() {
        //Empty...
    }

    @Override
    default void onRewardedVideoStarted() {
        //Empty...
    }

    @Override
    default void onRewardedVideoCompleted() {
        //Empty...
    }
}
