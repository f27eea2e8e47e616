/*
 * Adapts the platform ScaleGestureDetector to a listener typed on this class. The constructor
 * wires up an anonymous platform listener whose three callbacks forward to the given listener,
 * passing this wrapper instead of the platform detector. Callers must feed every touch event to
 * onTouchEvent, and the getters read the wrapped detector's state for the gesture in progress.
 */
package com.bririzo.ui.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Pinch-zoom detector. It wraps {@link ScaleGestureDetector} and reports its callbacks with this
 * object as the detector.
 */
public class CustomScaleGesture {

    public interface OnScaleGestureListener {

        boolean onScale(CustomScaleGesture detector);

        boolean onScaleBegin(CustomScaleGesture detector);

        void onScaleEnd(CustomScaleGesture detector);
    }

    private final ScaleGestureDetector detector;

    public CustomScaleGesture(Context context, OnScaleGestureListener listener) {
        // The platform detector argument d is ignored; listeners read values through this
        // wrapper's getters, which query the same detector.
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                return listener.onScale(CustomScaleGesture.this);
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) {
                return listener.onScaleBegin(CustomScaleGesture.this);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector d) {
                listener.onScaleEnd(CustomScaleGesture.this);
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    public float getScaleFactor() {
        return detector.getScaleFactor();
    }

    public float getFocusX() {
        return detector.getFocusX();
    }

    public float getFocusY() {
        return detector.getFocusY();
    }
}
