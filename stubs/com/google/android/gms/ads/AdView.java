// Stand-in for Google Mobile Ads' banner, which is not served here: an empty banner-sized view that
// "loads" at once, so the code reacting to a loaded banner runs.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private static final int BANNER_HEIGHT_DP = 50;

    private AdListener mAdListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    /**
     * Reports the load on the main looper to the listener set by then, like the real asynchronous load.
     */
    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> mAdListener.onAdLoaded());
    }

    /**
     * Takes the banner's height when wrapping its content, instead of all the space a plain View takes.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(Math.round(BANNER_HEIGHT_DP * getResources().getDisplayMetrics().density), heightMeasureSpec));
    }
}
