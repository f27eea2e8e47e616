/*
 * Draws and edits a straight-line PDF annotation on a page view, with an optional shape at each
 * end. onInit sets up the paints, then onAnnotAttrChange reads the annotation's rect, two end
 * points, end types, colours and border style into unzoomed view coordinates (area, startPoint,
 * endPoint). onDraw scales those points by the zoom, rotates the canvas so the line lies along +x
 * from its start, and draws the body and both end shapes. When the annotation is focused, onDraw
 * also places two drag handles past the ends and records their hit squares; onTouchEvent needs
 * those squares to accept a drag. On release, updateAnnotAttr writes the edited geometry back to
 * the page on a worker job and then re-reads it.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.bririzo.core.annotation.CPDFBorderStyle;
import com.bririzo.core.annotation.CPDFLineAnnotation;
import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditManager;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.utils.CPDFWorker;

public class CPDFLineAnnotImpl extends CPDFAnnotImpl<CPDFLineAnnotation> {

    /**
     * When true, the magnifier is shown while the whole line is dragged (drag mode TAP_RECT).
     */
    public static boolean enableDragShowMagnifier = false;

    /**
     * When true, the magnifier is shown while dragging any mode other than TAP_RECT, such as an
     * end handle.
     */
    public static boolean enableZoomShowMagnifier = false;


    /**
     * Dash pattern of 12 on, 12 off, used for the focus frame and as the fallback for a dashed
     * border whose own array cannot be used.
     */
    public static float[] DefaultDashArr = new float[]{12,12};

    /**
     * Arrow length as a multiple of the line width
     */
    private final int ArrowTimes = 5;

    /**
     * The angle at the end of a spread arrow
     */
    private final int ArrowDegree = 80;

    /**
     * The annotation passed to onInit, kept with its concrete type for the line-specific getters
     * and setters.
     */
    private CPDFLineAnnotation lineAnnotation;

    private Paint linePaint = new Paint();
    private Paint arrowPaint = new Paint();
    private Paint endingFillPaint = new Paint();

    /**
     * start and end are startPoint and endPoint multiplied by the current zoom, recomputed on
     * every onDraw.
     */
    private PointF start = new PointF();
    private PointF end = new PointF();

    //relative node point
    private PointF startPoint = new PointF();
    private PointF endPoint = new PointF();

    /**
     * lineWidth is the border width in unzoomed units; drawLineWidth is lineWidth times the zoom
     * of the last onDraw, and every end-shape size is derived from it.
     */
    private float lineWidth;
    private float drawLineWidth;
    private CPDFLineAnnotation.LineType headLineType;
    private CPDFLineAnnotation.LineType tailLineType;
    /**
     * Annotation bounds in unzoomed view coordinates, used for tap hit-testing and for placing the
     * context menu.
     */
    private RectF area = new RectF();
    private CPDFBorderStyle borderStyle;
    /**
     * Reused rotation matrix, rebuilt in each onDraw.
     */
    private Matrix matrix = new Matrix();

    /**
     * How far each end shape reaches beyond its end point, in drawn pixels; drawDragArea adds it
     * so the handles sit clear of the shapes.
     */
    float increasedSize_head = 0;
    float increasedSize_tail = 0;

    /**
     * How far the line body is shortened at each end; only the closed arrow sets a non-zero value.
     */
    float lineOffset_head = 0;
    float lineOffset_tail = 0;

    /**
     * Float value of pi used for degree-to-radian conversion in the end-shape maths.
     */
    float M_PI = 3.1415927F;
    /**
     * TOUCHBOUNDS is the side of each square handle hit area (20dp); RADIUS is the radius of the
     * drawn handle dot (4dp). Both are set in onInit.
     */
    private float TOUCHBOUNDS;
    private float RADIUS;

    /**
     * Hit squares around the two handles, in zoomed page-view pixels, rebuilt on each focused
     * draw.
     */
    private RectF start_node = new RectF();
    private RectF end_node = new RectF();
    private PointF focusedDrawStartPoint = new PointF();
    private PointF focusedDrawEndPoint = new PointF();

    private PointF startNodePoint = new PointF();
    private PointF endNodePoint = new PointF();

    /**
     * Union of the two handle squares; ACTION_DOWN outside it is not consumed, so a drag can only
     * start after a focused draw has filled it.
     */
    private RectF focusedAnnotationDrawArea = new RectF();

    private int frameColor = Color.parseColor("#48B7F7");
    private float frameLineWidth;
    private int touchModeColor = Color.parseColor("#48B7F7");
    private Paint framePaint;
    private Paint nodePaint;
    /**
     * Chosen on ACTION_DOWN from which handle, if any, was hit, and passed to the drag helper on
     * each move.
     */
    private CPDFAnnotationDragHelper.DragMode dragMode;
    /**
     * Screen coordinates of the previous touch event, so each move applies only the change since
     * the last event.
     */
    private float oldRawX;
    private float oldRawY;

    private Path path = new Path();

    /**
     * Pending write-back job; it is cancelled before a new one is queued or a new drag starts, so
     * an older write cannot land after a newer edit.
     */
    private CPDFWorker.Job<Boolean> updateAnnotAttrTask;

    public CPDFLineAnnotImpl() {
    }

    /**
     * Writes the dragged rect and line points back to the annotation in the background
     */
    private void updateAnnotAttr() {
        // No reader view means no worker queue and no page size, so nothing can be written.
        if (readerView == null) {
            return;
        }
        readerView.cancelJob(updateAnnotAttrTask);
        updateAnnotAttrTask = new CPDFWorker.Job<Boolean>() {
            @Override
            public Boolean doInBackground() {
                // The job may run after the page or annotation has become invalid, so every object
                // is checked again on the worker thread.
                if (readerView == null || pageView == null || pdfPage == null || !pdfPage.isValid()
                        || area == null || area.isEmpty()
                        || lineAnnotation == null || !lineAnnotation.isValid()) {
                    return false;
                }
                // Conversions use the page size at zoom 1, which matches the unzoomed coordinates
                // that area and the points are kept in.
                RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                if (pageSize.isEmpty()) {
                    return false;
                }
                RectF rect = new RectF(area);
                rect.set(pdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), rect));
                PointF startPagePoint = pdfPage.convertPointToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), startPoint);
                PointF endPagePoint = pdfPage.convertPointToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), endPoint);
                // The && chain stops at the first failure, so the points and appearance are not
                // written if the rect fails. On success, onAnnotAttrChange reloads the cached
                // values from what the page now stores.
                if (lineAnnotation.setRect(rect) && lineAnnotation.setLinePoints(startPagePoint, endPagePoint) && lineAnnotation.updateAp()) {
                    onAnnotAttrChange();
                    return true;
                }
                return false;
            }
        };
        // equeueJob queues the job on the reader view's worker.
        readerView.equeueJob(updateAnnotAttrTask);
    }

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFLineAnnotation annotation) {
        // onInit must run before any other method here: it sets the base-class fields and the
        // paints the rest of the class uses.
        super.onInit(readerView, pageView, pdfPage, annotation);
        this.lineAnnotation = annotation;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);

        arrowPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setAntiAlias(true);

        endingFillPaint.setStyle(Paint.Style.FILL);
        endingFillPaint.setAntiAlias(true);

        // These casts mean the reader view has to be a View and, below, a CPDFReaderView.
        frameLineWidth = CPDFScreenUtils.dp2px(((View) readerView).getContext(),1);
        TOUCHBOUNDS = CPDFScreenUtils.dp2px(((View) readerView).getContext(),20);
        RADIUS = CPDFScreenUtils.dp2px(((View) readerView).getContext(),4);

        // When an edit config is available, its focus border colour and width and its touch node
        // colour replace the built-in defaults set above.
        CPDFEditManager editManager = ((CPDFReaderView) readerView).getEditManager();
        if(editManager != null){
            CPDFEditConfig.Builder editConfigBuilder = editManager.getEditConfigBuilder();
            if(editConfigBuilder != null){
                CPDFEditConfig editConfig = editConfigBuilder.build();
                frameColor = editConfig.getFocusBorderColor();
                frameLineWidth = editConfig.getFocusBorderWidth();
                touchModeColor = editConfig.getTouchNodeColor();
            }
        }

        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        // The focus frame is always drawn dashed, whatever the annotation's own border style is.
        framePaint.setPathEffect(new DashPathEffect(DefaultDashArr, 0));

        nodePaint = new Paint();
        nodePaint.setAntiAlias(true);
        nodePaint.setColor(touchModeColor);
        nodePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public CPDFLineAnnotation onGetAnnotation() {
        return lineAnnotation;
    }

    @Override
    public void onAnnotAttrChange() {
        // Called before onInit has set these fields, this does nothing and the cached geometry
        // stays unchanged.
        if(pdfPage == null || readerView == null || pageView  == null){
            return;
        }
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageSize.isEmpty()){
            return;
        }
        area.set(pdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(),lineAnnotation.getRect()));
        PointF[] linePoints = lineAnnotation.getLinePoints();

        // Points are updated only when exactly two are returned; a null entry keeps that end's
        // previous value.
        if(linePoints != null && linePoints.length == 2){
            if(linePoints[0]!= null){
                startPoint.set(pdfPage.convertPointFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(),linePoints[0]));
            }
            if(linePoints[1]!= null){
                endPoint.set(pdfPage.convertPointFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(),linePoints[1]));
            }
        }
        headLineType = lineAnnotation.getLineHeadType();
        tailLineType = lineAnnotation.getLineTailType();
        linePaint.setColor(lineAnnotation.getBorderColor());
        linePaint.setAlpha(lineAnnotation.getBorderAlpha());

        arrowPaint.setColor(lineAnnotation.getBorderColor());
        arrowPaint.setAlpha(lineAnnotation.getBorderAlpha());

        int fillColor = lineAnnotation.getFillColor();
        // A fill colour of 0 counts as no fill: alpha 0 makes the fill passes in the end-shape
        // drawers invisible while the stroke passes still draw.
        if(fillColor != 0){
            endingFillPaint.setColor(fillColor);
            endingFillPaint.setAlpha(lineAnnotation.getFillAlpha());
        }else{
            endingFillPaint.setAlpha(0);
        }

        borderStyle = lineAnnotation.getBorderStyle();
        // With no border style, the line keeps its previous width and dash effect; lineWidth
        // starts at 0.
        if(borderStyle != null){
            switch (borderStyle.getStyle()){
                case Border_Solid:
                    linePaint.setPathEffect(null);
                    break;
                case Border_Dashed:{
                    float[] dashArr = this.borderStyle.getDashArr();
                    // DashPathEffect needs an even count of at least two values, so, for example,
                    // a three-value array falls back to the 12/12 default.
                    if(dashArr.length > 0 && dashArr.length % 2 == 0){
                        linePaint.setPathEffect(new DashPathEffect(dashArr, 0));
                    }else{
                        linePaint.setPathEffect(new DashPathEffect(DefaultDashArr, 0));
                    }
                    break;
                }
            }
            lineWidth = borderStyle.getBorderWidth();
        }
    }

    @Override
    public boolean onSingleTapUp(float dx, float dy) {
        // A tap inside area focuses the annotation and opens its menu, unless checkFocusable
        // refuses, in which case the tap is not consumed. A tap outside area removes focus.
        if(area != null && area.contains(dx,dy)){
            if(!checkFocusable()){
                return false;
            }
            setFocused(true);
            showContextMenu(readerView,pageView,area);
        }else{
            setFocused(false);
        }
        // Returning the focus state tells the caller whether this annotation took the tap.
        return isFocused();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch deltas are divided by the zoom so that moves are applied in unzoomed units.
        float scale = 1;

        if(pageView != null){
            scale = pageView.getScaleValue();
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Only a press inside the handle area starts an edit. Returning false otherwise
                // leaves the whole gesture to other handlers.
                if(focusedAnnotationDrawArea != null && focusedAnnotationDrawArea.contains(event.getX(),event.getY())){
                    dragMode = CPDFAnnotationDragHelper.touchLineOnNode(event.getX(), event.getY(), start_node, end_node);
                    this.oldRawX = event.getRawX();
                    this.oldRawY = event.getRawY();
                    dismissContextMenu(readerView);
                }else{
                    return false;
                }
                if (readerView != null){
                    // Stops a write-back still queued from the previous drag, so it cannot
                    // overwrite the edit that is starting.
                    readerView.cancelJob(updateAnnotAttrTask);
                }

                if ((dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier) || (dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                    this.updateMagnifier(event.getX(), event.getY());
                    showMagnifierWindow();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:{
                // For example, a finger that moves 30 screen pixels at zoom 1.5 moves the geometry
                // by 20 unzoomed units.
                float dx = (event.getRawX() - this.oldRawX) / scale;
                float dy = (event.getRawY() - this.oldRawY) / scale;

                // The helper moves the points and area according to dragMode, using the page view
                // size and zoom.
                CPDFAnnotationDragHelper.translateLineAnnotation(lineAnnotation, area, this.startPoint, this.endPoint, this.dragMode, scale, ((View) this.pageView).getWidth(), ((View) this.pageView).getHeight(), dx, dy);
                // Pads area by twice the line width on each side, e.g. 6 units for width 3, so
                // that thick strokes and end shapes stay inside the rect later written back.
                area.left -= lineWidth * 2;
                area.top -= lineWidth * 2;
                area.right += lineWidth * 2;
                area.bottom += lineWidth * 2;

                // Saving the current position makes the next move incremental rather than measured
                // from the press.
                this.oldRawX = event.getRawX();
                this.oldRawY = event.getRawY();
                if (this.pageView != null){
                    this.pageView.invalidate();
                }

                if ((this.dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier) || (this.dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                    this.updateMagnifier(event.getX(), event.getY());
                }
                break;
            }
            case MotionEvent.ACTION_UP:{
                // Geometry is written to the page only on release, not on every move.
                updateAnnotAttr();
                showContextMenu(readerView,pageView,area);
                dismissMagnifierWindow();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                dismissMagnifierWindow();
                break;
        }
        // Once a press is accepted, every event of the gesture is consumed.
        return true;
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        // Every end-shape size derives from drawLineWidth, so end shapes grow and shrink with the
        // zoom.
        drawLineWidth = lineWidth * scale;
        linePaint.setStrokeWidth(drawLineWidth);
        arrowPaint.setStrokeWidth(drawLineWidth);

        TMathUtils.scalePointF(startPoint,start,scale);
        TMathUtils.scalePointF(endPoint,end,scale);

        // hDis is the on-screen line length; the body and the tail shape are placed at this
        // distance along +x from start.
        float hDis = (float) Math.sqrt((end.x - start.x) * (end.x - start.x) + (end.y - start.y) * (end.y - start.y));

        float skewY = end.y - start.y;
        float skewX = end.x - start.x;
        float len = hDis;
        // Sine and cosine of the line's angle, taken from the normalised direction vector.
        float sinValue = skewY / len;
        float cosValue = skewX / len;

        // Rotation about start by the line's angle: x' = cos(x-sx) - sin(y-sy) + sx, y' =
        // sin(x-sx) + cos(y-sy) + sy. For start (10,20) and end (10,30), sin is 1 and cos is 0, so
        // (20,20) maps to (10,30), the end point.
        matrix.setValues(new float[]{cosValue, -sinValue, -start.x * cosValue + start.y * sinValue + start.x,
                sinValue, cosValue, -start.x * sinValue - start.y * cosValue + start.y, 0f, 0f, 1f});

        // The offsets must be computed before drawDragArea, which reads increasedSize_head and
        // increasedSize_tail.
        checkDrawOffset(headLineType, true);
        checkDrawOffset(tailLineType, false);

        if (isFocused()) {
            // Handles are drawn before the rotation is applied, in plain page-view pixels; this
            // matches the coordinates that onTouchEvent tests.
            drawDragArea(canvas,scale);
        }
        canvas.save();
        canvas.concat(matrix);

        path.reset();
        // In the rotated frame the body runs from the head offset to hDis minus the tail offset on
        // the horizontal through start.
        path.moveTo(start.x + lineOffset_head, start.y);
        path.lineTo(start.x + hDis - lineOffset_tail, start.y);
        canvas.drawPath(path, linePaint);

        // Both end shapes are drawn in the rotated frame: the head at start and the tail hDis
        // along +x.
        drawEnding(canvas, headLineType, true, start.x, start.y);
        drawEnding(canvas, tailLineType, false, start.x + hDis, start.y);

        canvas.restore();

    }

    /**
     * Draw the annotation box and draggable point
     * @param canvas Canvas
     * @param scale Point value multiple
     */
    protected void drawDragArea(Canvas canvas,float scale) {

        // Works in zoomed pixels, so the stored hit squares compare directly with MotionEvent
        // getX/getY.
        TMathUtils.scalePointF(startPoint,focusedDrawStartPoint,scale);
        TMathUtils.scalePointF(endPoint,focusedDrawEndPoint,scale);

        float len = (float) TMathUtils.distancePoint2Point(focusedDrawStartPoint, focusedDrawEndPoint);
        float startX = focusedDrawEndPoint.x - focusedDrawStartPoint.x;
        float startY = focusedDrawEndPoint.y - focusedDrawStartPoint.y;
        float nodeTouchedArea = TOUCHBOUNDS;
        float orientationLength = nodeTouchedArea / 2;
        float nx, ny, dx, dy;
        // Unit vector from start to end; each handle is pushed outward along the line's own
        // direction.
        nx = startX / len;
        ny = startY / len;
        // Each handle sits half a touch square plus that end's shape reach beyond its end point.
        // For example, with a 40px square and a head arrow reaching 7.2px, the start handle is
        // 27.2px before the start.
        dx = (orientationLength + increasedSize_head) * nx;
        dy = (orientationLength + increasedSize_head) * ny;
        startNodePoint.x = focusedDrawStartPoint.x - dx;
        startNodePoint.y = focusedDrawStartPoint.y - dy;
        dx = (orientationLength + increasedSize_tail) * nx;
        dy = (orientationLength + increasedSize_tail) * ny;
        endNodePoint.x = focusedDrawEndPoint.x + dx;
        endNodePoint.y = focusedDrawEndPoint.y + dy;


        //Node area
        start_node.set(startNodePoint.x - nodeTouchedArea / 2, startNodePoint.y - nodeTouchedArea / 2,
                startNodePoint.x + nodeTouchedArea / 2, startNodePoint.y + nodeTouchedArea / 2);
        end_node.set(endNodePoint.x - nodeTouchedArea / 2, endNodePoint.y - nodeTouchedArea / 2,
                endNodePoint.x + nodeTouchedArea / 2, endNodePoint.y + nodeTouchedArea / 2);

        // The union covers both handle squares and any space between them, and onTouchEvent uses
        // it as the accept area for ACTION_DOWN.
        focusedAnnotationDrawArea.set(start_node);
        focusedAnnotationDrawArea.union(end_node);

        //Draw annotation box
        canvas.drawLine(startNodePoint.x, startNodePoint.y, focusedDrawStartPoint.x, focusedDrawStartPoint.y, framePaint);
        canvas.drawLine(endNodePoint.x, endNodePoint.y, focusedDrawEndPoint.x, focusedDrawEndPoint.y, framePaint);

        //Drawing node Drawing Moving node
        canvas.drawCircle(startNodePoint.x, startNodePoint.y, RADIUS, nodePaint);
        canvas.drawCircle(endNodePoint.x, endNodePoint.y, RADIUS, nodePaint);
    }

    /**
     * Sets how far the end shape for lineType reaches past its end point, used to place handles.
     * For closed arrows it also sets how far the body is cut back. isStart picks head or tail
     * fields. Types with no case leave both at 0.
     */
    private void checkDrawOffset(CPDFLineAnnotation.LineType lineType, boolean isStart) {
        float increasedSize = 0, lineOffset = 0;
        switch (lineType) {
            case LINETYPE_ARROW: {
                // The arrow is 5 line widths long, with wings at 40 degrees, half of ArrowDegree.
                // For width 2: length 10, cos 0.766, sin 0.643, so the reach is 10*0.643 +
                // 2*0.766/2 ≈ 7.2.
                float arrowLength = drawLineWidth * ArrowTimes;
                float nArrowCos = (float) Math.cos(M_PI * ArrowDegree / 2 / 180);
                float nArrowSin = (float) Math.sin(M_PI * ArrowDegree / 2 / 180);
                increasedSize = arrowLength * nArrowSin + drawLineWidth * nArrowCos / 2;
                break;
            }
            case LINETYPE_CLOSEDARROW: {
                float arrowLength = drawLineWidth * ArrowTimes;
                float nArrowCos = (float) Math.cos(M_PI * ArrowDegree / 2 / 180);
                float nArrowSin = (float) Math.sin(M_PI * ArrowDegree / 2 / 180);
                increasedSize = drawLineWidth / 2 * nArrowSin / nArrowCos + (drawLineWidth / 2) / nArrowCos + (arrowLength * nArrowSin);
                // The body starts half a line width past the triangle's base (arrowLength*cos from
                // the tip). For width 2 that is 8.66 from the tip against a base at 7.66.
                lineOffset = (arrowLength * nArrowCos) + drawLineWidth / 2;
                break;
            }
            case LINETYPE_SQUARE: {
                // Reach is half the square's diagonal including half the stroke: width 2 gives
                // halfLen 5 and sqrt(2*6*6) ≈ 8.49.
                float halfLen = drawLineWidth * ArrowTimes / 2;
                increasedSize = (float) Math.sqrt(2 * (drawLineWidth / 2 + halfLen) * (drawLineWidth / 2 + halfLen));
                break;
            }
            case LINETYPE_CIRCLE: {
                // Circle radius is 1.5 line widths; reach adds half the stroke.
                float r = drawLineWidth * 1.5f;
                increasedSize = drawLineWidth / 2 + r;
                break;
            }
            case LINETYPE_DIAMOND: {
                float arrowLength = drawLineWidth * ArrowTimes;
                // The diamond uses 45 degrees, where sin and cos are equal, so both max arguments
                // are about 0.707*(width+length).
                float nArrowCos = (float) Math.cos(M_PI * 90 / 2 / 180);
                float nArrowSin = (float) Math.sin(M_PI * 90 / 2 / 180);
                increasedSize = Math.max((drawLineWidth + arrowLength) * nArrowCos, (drawLineWidth + arrowLength) * nArrowSin);
                break;
            }
            case LINETYPE_BUTT: {
                float arrowLength = drawLineWidth * ArrowTimes;
                increasedSize = arrowLength / 2;
                break;
            }
            case LINETYPE_ROPENARROW: {
                float arrowLength = drawLineWidth * ArrowTimes;
                // Distance from the end point to a wing tip (one arrow length along the line) plus
                // half the stroke width, combined by Pythagoras.
                increasedSize = (float) Math.sqrt(arrowLength * arrowLength + (drawLineWidth * drawLineWidth) / 4);
                break;
            }
            case LINETYPE_RCLOSEDARROW: {
                float arrowLength = drawLineWidth * ArrowTimes;
                float nArrowCos = (float) Math.cos(M_PI * ArrowDegree / 2 / 180);
                float nArrowSin = (float) Math.sin(M_PI * ArrowDegree / 2 / 180);
                // a is the axial extent of the reversed closed arrow plus half a stroke, b the
                // matching half-width; the reach is the hypotenuse of a and b.
                float a = (arrowLength * nArrowCos) + drawLineWidth / 2;
                float b = (a + drawLineWidth / (nArrowSin * 2)) * (nArrowSin / nArrowCos);
                increasedSize = (float) Math.sqrt(a * a + b * b);
                break;
            }
            case LINETYPE_SLASH: {
                float arrowLength = drawLineWidth * ArrowTimes;
                increasedSize = arrowLength;
                break;
            }
            default:
                break;
        }

        if (isStart) {
            increasedSize_head = increasedSize;
            lineOffset_head = lineOffset;
        } else {
            increasedSize_tail = increasedSize;
            lineOffset_tail = lineOffset;
        }

    }

    /**
     * Picks the drawer for lineType; types with no case, and the default branch, draw nothing at
     * that end.
     */
    private void drawEnding(Canvas canvas, CPDFLineAnnotation.LineType lineType, boolean isStart, float pointX, float pointY) {
        switch (lineType) {
            case LINETYPE_ARROW:
                drawEndStyle_OpenArrow(canvas, isStart, pointX, pointY);
                break;
            case LINETYPE_CLOSEDARROW:
                drawEndStyle_ClosedArrow(canvas, isStart, pointX, pointY);
                break;
            case LINETYPE_SQUARE:
                drawEndStyle_Square(canvas, isStart, pointX, pointY);
                break;
            case LINETYPE_CIRCLE:
                drawEndStyle_Circle(canvas, isStart, pointX, pointY);
                break;
            case LINETYPE_DIAMOND:
                drawEndStyle_Diamond(canvas, isStart, pointX, pointY);
                break;
            case LINETYPE_BUTT:
                drawEndStyle_Butt(canvas, isStart, pointX, pointY);
                break;
            case LINETYPE_ROPENARROW:
                drawEndStyle_ROpenArrow(canvas, isStart, pointX, pointY);
                break;
            case LINETYPE_RCLOSEDARROW:
                drawEndStyle_RClosedArrow(canvas, isStart, pointX, pointY);
                break;
            case LINETYPE_SLASH:
                drawEndStyle_Slash(canvas, isStart, pointX, pointY);
                break;
            default:
                break;
        }
    }

    /**
     * -open arrow
     */
    private void drawEndStyle_OpenArrow(Canvas canvas, boolean isStart, float pointX, float pointY) {
        // Coordinates are in the rotated frame, where the line runs along +x from head to tail.
        // The wings open toward the line body: +x at the head, -x at the tail.
        float arrowLength = drawLineWidth * ArrowTimes;
        float nArrowCos = (float) Math.cos(M_PI * ArrowDegree / 2 / 180);
        float nArrowSin = (float) Math.sin(M_PI * ArrowDegree / 2 / 180);
        path.reset();
        if (isStart) {
            path.moveTo(pointX + arrowLength * nArrowCos, pointY + (arrowLength * nArrowSin));
            path.lineTo(pointX, pointY);
            path.lineTo((pointX + arrowLength * nArrowCos), (pointY - arrowLength * nArrowSin));
        } else {
            path.moveTo((pointX - arrowLength * nArrowCos), (pointY + arrowLength * nArrowSin));
            path.lineTo(pointX, pointY);
            path.lineTo((pointX - arrowLength * nArrowCos), (pointY - arrowLength * nArrowSin));
        }
        canvas.drawPath(path, arrowPaint);
    }

    /**
     * -closed arrow
     */
    private void drawEndStyle_ClosedArrow(Canvas canvas, boolean isStart, float pointX, float pointY) {
        float arrowLength = drawLineWidth * ArrowTimes;
        float nArrowCos = (float) Math.cos(M_PI * ArrowDegree / 2 / 180);
        float nArrowSin = (float) Math.sin(M_PI * ArrowDegree / 2 / 180);
        // Same outline as the open arrow but closed into a triangle. It is stroked, then filled
        // with the fill paint, which is invisible when there is no fill colour.
        path.reset();
        if (isStart) {
            path.moveTo((pointX + arrowLength * nArrowCos), (pointY + arrowLength * nArrowSin));
            path.lineTo(pointX, pointY);
            path.lineTo((pointX + arrowLength * nArrowCos), (pointY - arrowLength * nArrowSin));
        } else {
            path.moveTo((pointX - arrowLength * nArrowCos), (pointY + arrowLength * nArrowSin));
            path.lineTo(pointX, pointY);
            path.lineTo((pointX - arrowLength * nArrowCos), (pointY - arrowLength * nArrowSin));
        }

        path.close();
        canvas.drawPath(path, arrowPaint);
        canvas.drawPath(path, endingFillPaint);
    }

    /**
     * -Square
     */
    private void drawEndStyle_Square(Canvas canvas, boolean isStart, float pointX, float pointY) {
        // The square is centred on the end point with side 5 line widths; in the rotated frame it
        // stays aligned with the line. isStart is not used because the shape is symmetric.
        float halfarrow = drawLineWidth * ArrowTimes / 2;
        float leftBtX = pointX - halfarrow;
        float leftBtY = pointY - halfarrow;
        float rightTopX = pointX + halfarrow;
        float rightTopY = pointY + halfarrow;
        canvas.drawRect(leftBtX, leftBtY, rightTopX, rightTopY, arrowPaint);
        canvas.drawRect(leftBtX, leftBtY, rightTopX, rightTopY, endingFillPaint);


    }

    /**
     * -Circle (round circle)
     */
    private void drawEndStyle_Circle(Canvas canvas, boolean isStart, float pointX, float pointY) {


        // Radius 1.5 line widths, stroked and then filled like the other closed shapes.
        float r = drawLineWidth * 1.5f;


        canvas.drawCircle(pointX, pointY, r, arrowPaint);
        canvas.drawCircle(pointX, pointY, r, endingFillPaint);
    }

    /**
     * -diamond
     */
    private void drawEndStyle_Diamond(Canvas canvas, boolean isStart, float pointX, float pointY) {
        // Points lie arrowLength*0.707 from the centre along and across the line, giving a square
        // turned 45 degrees.
        float arrowLength = drawLineWidth * ArrowTimes;
        float nArrowCos = (float) Math.cos(M_PI * 90 / 2 / 180);
        float nArrowSin = (float) Math.sin(M_PI * 90 / 2 / 180);
        path.reset();
        path.moveTo(pointX - arrowLength * nArrowCos, pointY);
        path.lineTo(pointX, pointY + arrowLength * nArrowSin);
        path.lineTo(pointX + arrowLength * nArrowCos, pointY);
        path.lineTo(pointX, pointY - arrowLength * nArrowSin);
        path.close();
        canvas.drawPath(path, arrowPaint);
        canvas.drawPath(path, endingFillPaint);
    }

    /**
     * -butt (to end)
     */
    private void drawEndStyle_Butt(Canvas canvas, boolean isStart, float pointX, float pointY) {
        // A stroke across the line, one arrow length long and centred on the end point.
        float arrowLength = drawLineWidth * ArrowTimes;
        path.reset();
        path.moveTo(pointX, pointY + arrowLength / 2);
        path.lineTo(pointX, pointY - arrowLength / 2);
        canvas.drawPath(path, arrowPaint);
    }

    /**
     * -Ropen arrow (reverse open arrow)
     */
    private void drawEndStyle_ROpenArrow(Canvas canvas, boolean isStart, float pointX, float pointY) {
        // Mirror of the open arrow: the tip stays on the end point and the wings open away from
        // the line body.
        float arrowLength = drawLineWidth * ArrowTimes;
        float nArrowCos = (float) Math.cos(M_PI * ArrowDegree / 2 / 180);
        float nArrowSin = (float) Math.sin(M_PI * ArrowDegree / 2 / 180);

        path.reset();
        if (isStart) {
            path.moveTo((pointX - arrowLength * nArrowCos), (pointY + arrowLength * nArrowSin));
            path.lineTo(pointX, pointY);
            path.lineTo((pointX - arrowLength * nArrowCos), (pointY - arrowLength * nArrowSin));
        } else {
            path.moveTo((pointX + arrowLength * nArrowCos), (pointY + (arrowLength * nArrowSin)));
            path.lineTo(pointX, pointY);
            path.lineTo((pointX + arrowLength * nArrowCos), (pointY - (arrowLength * nArrowSin)));
        }

        canvas.drawPath(path, arrowPaint);
    }

    /**
     * -RclosedArrow (reverse closed arrow)
     */
    private void drawEndStyle_RClosedArrow(Canvas canvas, boolean isStart, float pointX, float pointY) {
        float arrowLength = drawLineWidth * ArrowTimes;
        float nArrowCos = (float) Math.cos(M_PI * ArrowDegree / 2 / 180);
        float nArrowSin = (float) Math.sin(M_PI * ArrowDegree / 2 / 180);
        // Mirror of the closed arrow, pointing away from the body. No body offset is applied, so
        // the body runs to the tip inside the triangle.
        path.reset();
        if (isStart) {
            path.moveTo((pointX - (arrowLength * nArrowCos)), (pointY + (arrowLength * nArrowSin)));
            path.lineTo(pointX, pointY);
            path.lineTo((pointX - (arrowLength * nArrowCos)), (pointY - (arrowLength * nArrowSin)));
        } else {
            path.moveTo((pointX + (arrowLength * nArrowCos)), (pointY + (arrowLength * nArrowSin)));
            path.lineTo(pointX, pointY);
            path.lineTo((pointX + (arrowLength * nArrowCos)), (pointY - (arrowLength * nArrowSin)));
        }

        path.close();

        canvas.drawPath(path, arrowPaint);
        canvas.drawPath(path, endingFillPaint);
    }

    /**
     * - slash (oblique line)
     */
    private void drawEndStyle_Slash(Canvas canvas, boolean isStart, float pointX, float pointY) {
        // A segment through the end point at 60 degrees to the line, reaching one arrow length on
        // each side.
        float length = drawLineWidth * ArrowTimes;
        float nArrowCos = (float) Math.cos(M_PI * 60 / 180);
        float nArrowSin = (float) Math.sin(M_PI * 60 / 180);
        path.reset();
        path.moveTo(pointX + length * nArrowCos, pointY + length * nArrowSin);
        path.lineTo(pointX - length * nArrowCos, pointY - length * nArrowSin);
        canvas.drawPath(path, arrowPaint);

    }

}
