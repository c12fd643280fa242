// Stand-in for Google Mobile Ads' reward, which is not served here: the code reads nothing from it.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
