/*
 * Touch events feed a ScaleGestureDetector. Its listener multiplies a running scale and applies
 * the same step to a kept Matrix around the gesture's focus point. The first pinch copies the
 * matrix that the current scale type produced and switches to MATRIX, so zooming starts from the
 * image as it is shown.
 */
package com.obvenix.healthmonitor.ccxmonitor.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that can be pinch-zoomed (1x to 5x, around the fingers) through its image matrix.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_SCALE = 5f;
    private final Matrix matrix = new Matrix();
    /**
     * Total zoom relative to the matrix copied at the first pinch, held within 1 to MAX_SCALE.
     */
    private float scale = 1f;
    private final ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (getScaleType() != ScaleType.MATRIX) {
                    // start from the matrix the current scale type gives
                    matrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                // factor is the step that takes scale to the clamped target: at scale 4 a gesture
                // factor of 2 targets 8, which is clamped to 5, so factor is 1.25.
                float factor = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor())) / scale;
                scale *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Always consumes the event so the view keeps receiving the rest of the gesture; the
        // detector's result is not used.
        return true;
    }
}
