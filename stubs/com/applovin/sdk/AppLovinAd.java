// Stand-in for AppLovin's ad, which is not served here.
package com.applovin.sdk;

public interface AppLovinAd {
    long getAdIdNumber();
}
