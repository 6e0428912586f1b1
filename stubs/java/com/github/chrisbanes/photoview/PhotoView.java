/* Stand-in for the PhotoView library, which no registry serves here. */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image to the view and zooms it by a scale, set in code or by a
 * pinch. Each pinch step is passed on to the OnScaleChangedListener. A single tap still clicks.
 */
public class PhotoView extends ImageView {
    private final Matrix zoom = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float scale = 1;
    private OnScaleChangedListener onScaleChangeListener;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                zoomBy(factor, detector.getFocusX(), detector.getFocusY());
                if (onScaleChangeListener != null) {
                    onScaleChangeListener.onScaleChange(factor, detector.getFocusX(), detector.getFocusY());
                }
                return true;
            }
        });
    }

    public void setOnScaleChangeListener(OnScaleChangedListener listener) {
        onScaleChangeListener = listener;
    }

    public float getScale() {
        return scale;
    }

    /** Zooms to the given scale around the centre of the view. */
    public void setScale(float scale) {
        zoomBy(scale / this.scale, getWidth() / 2f, getHeight() / 2f);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        scale *= factor;
        zoom.postScale(factor, factor, focusX, focusY);
        applyZoom();
    }

    /** The image is fitted to the centre of the view first, then zoomed. */
    private void applyZoom() {
        Drawable drawable = getDrawable();
        // The super constructor may set an image before the fields exist.
        if (zoom == null || drawable == null || drawable.getIntrinsicWidth() <= 0 || getWidth() == 0) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        matrix.postConcat(zoom);
        setImageMatrix(matrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        applyZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A scale set before the first layout zooms around the centre once the size is known.
        zoom.setScale(scale, scale, w / 2f, h / 2f);
        applyZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getPointerCount() > 1) {
            // A pinch is no click.
            setPressed(false);
        } else {
            super.onTouchEvent(event);
        }
        return true;
    }
}
