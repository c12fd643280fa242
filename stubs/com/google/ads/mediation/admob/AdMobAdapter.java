// Stand-in for the AdMob mediation adapter, which is not served here: only named as the key of network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
