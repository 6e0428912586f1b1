/* Stand-in for the PhotoView library, which no registry serves here. */
package com.github.chrisbanes.photoview;

/**
 * Told of each step of a pinch on a PhotoView.
 */
public interface OnScaleChangedListener {

    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
