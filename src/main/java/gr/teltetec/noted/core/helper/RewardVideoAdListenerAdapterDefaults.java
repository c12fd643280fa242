package gr.teltetec.noted.core.helper;

import com.google.android.gms.ads.reward.RewardItem;

/**
 * Static counterparts of the interface's default methods. Each takes the listener and
 * ignores it. All bodies are empty, so they must stay no-ops to match the interface.
 */
public abstract class RewardVideoAdListenerAdapterDefaults {
    public static void onRewarded(RewardVideoAdListenerAdapter listener, RewardItem rewardItem) {
    }

    public static void onRewardedVideoAdLeftApplication(RewardVideoAdListenerAdapter listener) {
    }

    public static void onRewardedVideoAdClosed(RewardVideoAdListenerAdapter listener) {
    }

    /**
     * The int failure code is dropped, like every other argument here.
     */
    public static void onRewardedVideoAdFailedToLoad(RewardVideoAdListenerAdapter listener, int errorCode) {
    }

    public static void onRewardedVideoAdLoaded(RewardVideoAdListenerAdapter listener) {
    }

    public static void onRewardedVideoAdOpened(RewardVideoAdListenerAdapter listener) {
    }

    public static void onRewardedVideoStarted(RewardVideoAdListenerAdapter listener) {
    }

    public static void onRewardedVideoCompleted(RewardVideoAdListenerAdapter listener) {
    }
}
