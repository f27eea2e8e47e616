package com.bririzo.ui.proxy;

import android.view.MotionEvent;

/**
 * Input event handler
 */
public interface IInputEventHandler {
    /**
     * Single tap.
     *
     * @param x The x coordinate of the touch event PdfView
     * @param y The y coordinate of the touch event PdfView
     * @return true if this click has been handled,false otherwise
     */
    boolean onSingleTapUp(float x, float y);

    /**
     * Long press.
     *
     * @param x The x coordinate of the touch event PdfView
     * @param y The y coordinate of the touch event PdfView
     * @return true if this long press has been handled,false otherwise
     */
    boolean onLongPress(float x, float y);


    /**
     * Touch event.
     *
     * @param e Touch event
     * @return true if this touch event has been handled,false otherwise
     */
    boolean onTouchEvent(MotionEvent e);

}
