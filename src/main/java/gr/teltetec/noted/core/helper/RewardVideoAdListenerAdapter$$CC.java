package gr.teltetec.noted.core.helper;

import com.google.android.gms.ads.reward.RewardItem;

/**
 * Static counterparts of the interface's default methods. Each takes the listener as _this and
 * ignores it. All bodies are empty, so they must stay no-ops to match the interface.
 */
public abstract class RewardVideoAdListenerAdapter$$CC {
    public static void onRewarded(RewardVideoAdListenerAdapter _this, RewardItem rewardItem) {
    }

    public static void onRewardedVideoAdLeftApplication(RewardVideoAdListenerAdapter _this) {
    }

    public static void onRewardedVideoAdClosed(RewardVideoAdListenerAdapter _this) {
    }

    /**
     * The int failure code is dropped, like every other argument here.
     */
    public static void onRewardedVideoAdFailedToLoad(RewardVideoAdListenerAdapter _this, int i) {
    }

    public static void onRewardedVideoAdLoaded(RewardVideoAdListenerAdapter _this) {
    }

    public static void onRewardedVideoAdOpened(RewardVideoAdListenerAdapter _this) {
    }

    public static void onRewardedVideoStarted(RewardVideoAdListenerAdapter _this) {
    }

    public static void onRewardedVideoCompleted(RewardVideoAdListenerAdapter _this) {
    }
}
