// Small working replacement for PhotoView, which is not served here: an image view that zooms
// between 1x and 3x with a pinch and reports each change of scale.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Scales the whole view with setScaleX and setScaleY, kept between 1x and 3x, and drops every
 * other touch, unlike PhotoView, which moves the image inside the view and also pans and zooms on
 * double tap.
 */
public class PhotoView extends AppCompatImageView {
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 3f;

    private final ScaleGestureDetector mScaleGestureDetector;
    private OnScaleChangedListener mOnScaleChangedListener;
    private float mScale = MIN_SCALE;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                mScale = Math.max(MIN_SCALE, Math.min(mScale * scaleFactor, MAX_SCALE));
                setScaleX(mScale);
                setScaleY(mScale);

                if (mOnScaleChangedListener != null)
                    mOnScaleChangedListener.onScaleChange(scaleFactor, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setOnScaleChangeListener(OnScaleChangedListener onScaleChangedListener) {
        mOnScaleChangedListener = onScaleChangedListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mScaleGestureDetector.onTouchEvent(event);
    }
}
