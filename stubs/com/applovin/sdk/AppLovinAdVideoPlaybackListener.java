// Stand-in for AppLovin's playback listener, which is not served here: the code only passes null for it.
package com.applovin.sdk;

public interface AppLovinAdVideoPlaybackListener {
}
