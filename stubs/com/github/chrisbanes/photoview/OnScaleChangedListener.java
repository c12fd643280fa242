// Stand-in for PhotoView's scale listener (PhotoView is not served here).
package com.github.chrisbanes.photoview;

public interface OnScaleChangedListener {
    /**
     * @param scaleFactor the change of scale in this step of the pinch, below 1 when zooming out
     */
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
