/*
 * Declares per-instance drawing and editing state for a square annotation: paints for the outline,
 * fill, selection frame and corner handles, reusable rectangles for the drawn, focused and handle
 * areas, the drag mode and the last raw touch coordinates, plus class-wide defaults.
 */
package com.bririzo.ui.proxy;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bririzo.core.annotation.CPDFBorderStyle;
import com.bririzo.core.annotation.CPDFSquareAnnotation;
import com.bririzo.ui.utils.CPDFWorker;

public class CPDFSquareAnnotImpl extends CPDFAnnotDefaultImpl{

    /**
     * Shared by every instance and mutable, so writing into this array changes the dash pattern
     * for all users.
     */
    public static float [] DefaultDashArr = new float[]{8, 8};

    private CPDFWorker.Job<Boolean> updateAnnotAttrTask;

    /**
     * Both flags are static, so toggling either affects every instance at once.
     */
    public static boolean enableZoomShowMagnifier =false;
    public static boolean enableDragShowMagnifier =false;


    private CPDFBorderStyle borderStyle;

    private Paint linePaint = new Paint();

    private Paint fillPaint = new Paint();

    private RectF drawRect = new RectF();
    private RectF fillRect = new RectF();
    private float lineWidth;
    private CPDFSquareAnnotation squareAnnotation;
    private volatile RectF area = new RectF();

    private Paint framePaint;
    private int frameColor = Color.parseColor("#48B7F7");
    private float frameLineWidth;
    private float TOUCHBOUNDS;
    private float RADIUS;

    private RectF focusedAnnotationDrawArea = new RectF();
    private RectF focusedDrawRect = new RectF();

    private Paint nodePaint;

    private RectF left_top_node = new RectF();
    private RectF right_top_node = new RectF();
    private RectF left_bottom_node = new RectF();
    private RectF right_bottom_node = new RectF();

    private CPDFAnnotationDragHelper.DragMode dragMode = CPDFAnnotationDragHelper.DragMode.TAP_RECT;

    private float oldRawX;
    private float oldRawY;

}
