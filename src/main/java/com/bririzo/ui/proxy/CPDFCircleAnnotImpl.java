/*
 * Declares the state a circle-annotation proxy keeps on top of the default implementation: paints
 * for outline, fill, selection frame and corner nodes, reusable rects for drawing and touch areas,
 * border style, drag mode, a pending attribute-update job and the last raw touch point.
 */
package com.bririzo.ui.proxy;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bririzo.core.annotation.CPDFBorderStyle;
import com.bririzo.core.annotation.CPDFCircleAnnotation;
import com.bririzo.ui.utils.CPDFWorker;

public class CPDFCircleAnnotImpl extends CPDFAnnotDefaultImpl {

    /**
     * Static, so these switches apply to every circle proxy at once; both start off.
     */
    public static boolean enableDragShowMagnifier = false;
    public static boolean enableZoomShowMagnifier = false;

    private CPDFCircleAnnotation circleAnnotation;
    private Paint linePaint = new Paint();
    private Paint fillPaint = new Paint();

    private RectF drawRect = new RectF();
    private RectF fillRect = new RectF();
    /**
     * Dash pattern of 8-unit dashes separated by 8-unit gaps.
     */
    public static float[] DefaultDashArr = new float[]{8,8};

    private float lineWidth;
    private RectF area = new RectF();
    private float TOUCHBOUNDS;
    private float RADIUS;
    private Paint framePaint;
    private Paint nodePaint;
    private CPDFBorderStyle borderStyle;
    private int frameColor = Color.parseColor("#48B7F7");
    private float frameLineWidth;

    private RectF focusedAnnotationDrawArea = new RectF();
    private RectF focusedDrawRect = new RectF();
    /**
     * One rect per corner node of the focus frame.
     */
    private RectF left_top_node = new RectF();
    private RectF right_top_node = new RectF();
    private RectF left_bottom_node = new RectF();
    private RectF right_bottom_node = new RectF();

    private CPDFAnnotationDragHelper.DragMode dragMode;
    private CPDFWorker.Job<Boolean> updateAnnotAttrTask;
    private float oldRawX;
    private float oldRawY;
}
