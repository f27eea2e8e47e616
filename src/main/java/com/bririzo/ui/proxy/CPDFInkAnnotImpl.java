/*
 * Lets a user view, draw, erase, drag and resize one ink annotation on a PDF page, keeping its
 * strokes as lists of points in unzoomed page-view coordinates. onInit sets up the paints and the
 * page display matrix. onDraw rebuilds the strokes from the annotation's ink path, or from a
 * dragged copy, and renders them as smoothed paths with a dashed focus frame and corner nodes.
 * onTouchEvent routes each gesture to drawing, erasing or dragging by the reader's view and touch
 * modes and this object's Mode, while stroke-list snapshots feed undo and redo, and onSave writes
 * the strokes back into the annotation.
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

import com.bririzo.core.annotation.CPDFInkAnnotation;
import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditManager;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.attribute.CPDFInkAttr;
import com.bririzo.ui.proxy.attach.IInkDrawCallback;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFScreenUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

/**
 * The live strokes sit in mDrawing, while the annotation holds the saved page-space path. onDraw
 * copies annotation to strokes, and onSave copies strokes back to the annotation.
 */
public class CPDFInkAnnotImpl extends CPDFAnnotImpl<CPDFInkAnnotation> implements IInkDrawCallback {


    /**
     * Minimum movement along either axis, in unscaled view units, before draw_move records a point
     * or erase_move erases; a move of 0.5 in both x and y is ignored.
     */
    private static final float TOUCH_TOLERANCE = 1;
    /**
     * Reader-wide ink attribute, refreshed in updateArea and onSave; its border width, not the
     * annotation's, sets how far area is padded around the strokes.
     */
    protected CPDFInkAttr inkAttr;
    /**
     * Starts in VIEW, where touches drag or resize the annotation and onDraw reloads the strokes
     * from the annotation on each draw.
     */
    private Mode mode = Mode.VIEW;
    /**
     * Current strokes in unzoomed view coordinates; eraseDraw may replace the whole list object,
     * so a reference kept elsewhere can go stale.
     */
    private ArrayList<ArrayList<PointF>> mDrawing = new ArrayList<>();
    /**
     * Strokes as last saved, mapped to view space; onUndo shows them when no snapshot is left on
     * doStack.
     */
    private ArrayList<ArrayList<PointF>> initDrawing = new ArrayList<>();
    /**
     * Snapshots taken back by onUndo and waiting for onRedo; cleared when a new draw or erase
     * gesture starts, so redo cannot follow new edits.
     */
    private Stack<ArrayList<ArrayList<PointF>>> undoStack = new Stack<>();
    /**
     * One snapshot per finished draw or erase gesture; the top is the current state, and a
     * non-empty stack is what canUndo reports.
     */
    private Stack<ArrayList<ArrayList<PointF>>> doStack = new Stack<>();
    /**
     * Last point accepted by a draw or erase gesture, used for the TOUCH_TOLERANCE test and as the
     * start of erase interpolation.
     */
    private float mX, mY;
    private Paint pathPaint = new Paint();
    private Paint dotPaint = new Paint();
    /**
     * Reused as the target of TMathUtils.scalePointF in onDraw, so no point object is created per
     * vertex.
     */
    private PointF drawTemPoint = new PointF();
    private Path path = new Path();
    CPDFInkAnnotation inkAnnotation;
    /**
     * Annotation bounds in unzoomed view coordinates, padded by half the ink border width; tap
     * tests, erase-ink hit tests and the focus frame are all based on it.
     */
    private RectF area = new RectF();
    private RectF drawRect = new RectF();
    private boolean isEdit = false;
    /**
     * Side of each corner handle square and margin of the touch zone around the focused frame; set
     * to 20dp in onInit.
     */
    protected float TOUCHBOUNDS;
    /**
     * Radius of the node circles drawn at the frame corners, 4dp.
     */
    protected float RADIUS;
    protected Paint framePaint;
    protected Paint nodePaint;
    protected int frameColor = Color.parseColor("#48B7F7");
    protected int touchModeColor = Color.parseColor("#48B7F7");
    /**
     * Focus frame dash pattern of 10 on and 10 off, unless the edit config supplies one.
     */
    protected float[] frameBorderDashArr = new float[]{10f, 10f};
    protected float frameLineWidth;
    /**
     * Scaled area grown by TOUCHBOUNDS on every side, set in onDraw; in VIEW mode an ACTION_DOWN
     * outside it is not consumed.
     */
    protected RectF focusedAnnotationDrawArea = new RectF();
    protected RectF focusedDrawRect = new RectF();
    /**
     * Corner handle squares in scaled view coordinates, each TOUCHBOUNDS wide and sitting just
     * outside one corner of the scaled area; onDraw sets them and ACTION_DOWN hit-tests against
     * them.
     */
    protected RectF left_top_node = new RectF();
    protected RectF right_top_node = new RectF();
    protected RectF left_bottom_node = new RectF();
    protected RectF right_bottom_node = new RectF();
    /**
     * Handle the drag started on, as chosen by CPDFAnnotationDragHelper.touchOnNode at
     * ACTION_DOWN.
     */
    protected CPDFAnnotationDragHelper.DragMode dragMode;
    /**
     * Screen position of the previous event; ACTION_MOVE divides the raw delta by the page scale
     * to get the drag offset in unscaled units.
     */
    protected float oldRawX;
    protected float oldRawY;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFInkAnnotation annotation) {
        // Colors, border width and dash array come from the edit config when the reader's edit
        // manager has a config builder; otherwise the field defaults stay.
        super.onInit(readerView, pageView, pdfPage, annotation);
        inkAnnotation = annotation;
        CPDFEditManager editManager = ((CPDFReaderView) readerView).getEditManager();
        CPDFEditConfig.Builder editConfigBuilder;
        if (editManager != null && (editConfigBuilder = editManager.getEditConfigBuilder()) != null) {
            CPDFEditConfig config = editConfigBuilder.build();
            touchModeColor = config.getTouchNodeColor();
            frameColor = config.getFocusBorderColor();
            frameLineWidth = config.getFocusBorderWidth();
            frameBorderDashArr = config.getFocusBorderDashArr();
        }
        // Frame width, handle size and node radius are converted from dp so they keep the same
        // physical size on any screen density.
        frameLineWidth = CPDFScreenUtils.dp2px(((View) readerView).getContext(), 1f);
        TOUCHBOUNDS = CPDFScreenUtils.dp2px(((View) readerView).getContext(), 20f);
        RADIUS = CPDFScreenUtils.dp2px(((View) readerView).getContext(), 4f);
        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        framePaint.setPathEffect(new DashPathEffect(frameBorderDashArr, 0));
        nodePaint = new Paint();
        nodePaint.setAntiAlias(true);
        nodePaint.setColor(touchModeColor);
        nodePaint.setStyle(Paint.Style.FILL);

        pathPaint.setAntiAlias(true);
        pathPaint.setStyle(Paint.Style.STROKE);
        // Round caps make stroke ends and very short segments look like pen dots.
        pathPaint.setStrokeCap(Paint.Cap.ROUND);

        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Paint.Style.FILL);

        // Captures the annotation's current ink path as the undo baseline.
        initUndoDrawList();

        // Builds the matrix from page points into the unzoomed page view, the same space as touch
        // positions divided by the page scale.
        RectF pageNotZoom = readerView.getPageNoZoomSize(pageView.getPageNum());
        pdfPage.getDisplayMatrix(displayMatrixInstance, readerView.isCropMode(), 0, 0, pageNotZoom.width(), pageNotZoom.height(), 0);
        // Forces the first onDraw to load strokes from the annotation even while the reader is in
        // erase-ink touch mode.
        isInit = true;
    }


    @Override
    public CPDFInkAnnotation onGetAnnotation() {
        return inkAnnotation;
    }

    @Override
    public void onAnnotAttrChange() {
        // Re-derives area from the annotation's stored page rectangle; skipped until the views
        // exist and the page size is known, since an empty size leaves nothing to convert against.
        if (readerView == null || pageView == null) {
            return;
        }
        RectF pageNotZoom = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageNotZoom.isEmpty()) {
            return;
        }
        area.set(pdfPage.convertRectFromPage(readerView.isCropMode(), pageNotZoom.width(), pageNotZoom.height(), inkAnnotation.getRect()));
    }

    /**
     * Each gesture gets a fresh stroke list. Snapshots on doStack share stroke lists with
     * mDrawing, so appending to an older stroke would also change history.
     */
    private void draw_start(float x, float y) {
        ArrayList<PointF> stroke = new ArrayList<>();
        PointF tmpPoint = new PointF(x, y);
        stroke.add(tmpPoint);
        mDrawing.add(stroke);
        mX = x;
        mY = y;
    }

    private void draw_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // A point is added only after moving at least TOUCH_TOLERANCE on one axis; mX and mY stay
        // put otherwise, so slow drift builds up until it passes the threshold.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            if (mDrawing != null && mDrawing.size() > 0) {
                mDrawing.get(mDrawing.size() - 1).add(new PointF(x, y));
            }
            mX = x;
            mY = y;
        }
    }

    /**
     * Pushes a copy of the outer stroke list as the new top of doStack; the stroke lists inside
     * are shared, not copied.
     */
    private void draw_up(float x, float y) {
        ArrayList<ArrayList<PointF>> temp = new ArrayList<>();
        temp.addAll(mDrawing);
        doStack.push(temp);
    }

    /**
     * Removes every part of every stroke within radius of the eraser point, splitting strokes
     * where the eraser crosses them. Each stroke is walked with lastDrawX and lastDrawY holding
     * the previous point; kept pieces go to drawData, and cuts end or start on the circle
     * boundary. mDrawing is swapped for drawData only when something changed, so the old list and
     * any snapshot sharing it stay as they were.
     */
    public void eraseDraw(float eraserX, float eraserY) {
        if (mDrawing == null) {
            return;
        }
        ArrayList<ArrayList<PointF>> drawData = new ArrayList<>();
        boolean isChanged = false;
        for (int j = 0; j < mDrawing.size(); j++) {
            ArrayList<PointF> lineData = new ArrayList<>();
            for (int i = 0; i < mDrawing.get(j).size(); i++) {
                // First point of a stroke: dropped if under the eraser, otherwise it starts a
                // piece.
                if (lineData.size() == 0 && lastDrawX < 0 && lastDrawY < 0) {
                    if (isInEraserCenterCircle(eraserX, eraserY, mDrawing.get(j).get(i).x, mDrawing.get(j).get(i).y)) {
                        isChanged = true;
                    } else {
                        lineData.add(mDrawing.get(j).get(i));
                    }
                    lastDrawX = mDrawing.get(j).get(i).x;
                    lastDrawY = mDrawing.get(j).get(i).y;
                } else {
                    // The piece is empty because earlier points were erased. While points stay
                    // inside the circle they keep being dropped; the first point outside starts a
                    // new piece at the exit point on the circle boundary.
                    if (lineData.size() == 0 && lastDrawX > 0 && lastDrawY > 0) {
                        if (isInEraserCenterCircle(eraserX, eraserY, lastDrawX, lastDrawY)) {
                            if (isInEraserCenterCircle(eraserX, eraserY, mDrawing.get(j).get(i).x, mDrawing.get(j).get(i).y)) {
                                lastDrawX = mDrawing.get(j).get(i).x;
                                lastDrawY = mDrawing.get(j).get(i).y;
                            } else {
                                PointF onePoint = getOnePoint_Line_Circle(eraserX, eraserY, mDrawing.get(j).get(i).x, mDrawing.get(j).get(i).y, lastDrawX, lastDrawY);
                                lineData.add(onePoint);
                                lineData.add(mDrawing.get(j).get(i));
                                lastDrawX = mDrawing.get(j).get(i).x;
                                lastDrawY = mDrawing.get(j).get(i).y;
                            }
                            isChanged = true;
                        }
                    } else {
                        // Inside a piece and this point is under the eraser: the piece is closed
                        // at the boundary crossing and later points wait for one outside.
                        if (isInEraserCenterCircle(eraserX, eraserY, mDrawing.get(j).get(i).x, mDrawing.get(j).get(i).y)) {
                            PointF onePoint = getOnePoint_Line_Circle(eraserX, eraserY, mDrawing.get(j).get(i).x, mDrawing.get(j).get(i).y, lastDrawX, lastDrawY);
                            lineData.add(onePoint);
                            drawData.add(lineData);
                            lineData = new ArrayList<>();
                            lastDrawX = mDrawing.get(j).get(i).x;
                            lastDrawY = mDrawing.get(j).get(i).y;
                            isChanged = true;
                        } else {
                            // Both ends are outside, but the segment may still pass through the
                            // circle. With radius 20 at (50,0), previous point (0,0) and this
                            // point (100,0), the crossings are (30,0) and (70,0), so the piece
                            // ends at (30,0) and a new one starts at (70,0), (100,0).
                            PointF[] twoPoint = getTwoPoint_Line_Circle(eraserX, eraserY, mDrawing.get(j).get(i).x, mDrawing.get(j).get(i).y, lastDrawX, lastDrawY);
                            if (twoPoint.length == 0) {
                                lineData.add(mDrawing.get(j).get(i));
                                lastDrawX = mDrawing.get(j).get(i).x;
                                lastDrawY = mDrawing.get(j).get(i).y;
                            } else if (twoPoint.length == 2) {
                                lineData.add(twoPoint[0]);
                                drawData.add(lineData);
                                lineData = new ArrayList<>();
                                lineData.add(twoPoint[1]);
                                lineData.add(mDrawing.get(j).get(i));
                                lastDrawX = mDrawing.get(j).get(i).x;
                                lastDrawY = mDrawing.get(j).get(i).y;
                                isChanged = true;
                            }
                        }
                    }
                }
            }
            // Keeps the trailing piece, then resets the previous-point marker to -1 so the next
            // stroke's first point is handled as a start.
            if (lineData.size() > 0) {
                drawData.add(lineData);
            }
            lastDrawX = -1;
            lastDrawY = -1;
        }
        if (isChanged) {
            mDrawing = drawData;
        }

    }

    /**
     * Spacing between eraser samples along one move, so a fast swipe cannot skip past a thin
     * stroke.
     */
    private double gap = 10;
    /**
     * Previous point during eraseDraw's walk; -1 marks that a stroke has just begun.
     */
    private float lastDrawX = -1, lastDrawY = -1;

    /**
     * Only records the start; erasing begins with the next move.
     */
    private void erase_start(float x, float y) {
        mX = x;
        mY = y;
    }

    private void erase_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Samples from mX,mY toward the new point every gap units, excluding the end point,
            // which becomes the next call's start. From (0,0) to (25,0): count 2, step 12.5,
            // erasing at (0,0) and (12.5,0). A move shorter than gap but past the tolerance erases
            // at the new point alone.
            int count = (int) (Math.sqrt(dx * dx + dy * dy) / gap);
            if (count > 0) {
                double xStep = (x - mX) / count;
                double yStep = (y - mY) / count;

                for (int i = 0; i < count; i++) {
                    float pointX = (float) (mX + xStep * i);
                    float pointY = (float) (mY + yStep * i);
                    eraseDraw(pointX, pointY);
                }
            } else {
                eraseDraw(x, y);
            }
            mX = x;
            mY = y;
        }
    }

    /**
     * Records the erased result as a doStack snapshot, the same way draw_up does.
     */
    private void erase_up(float eraserX, float eraserY) {
        ArrayList<ArrayList<PointF>> temp = new ArrayList<>();
        temp.addAll(mDrawing);
        doStack.push(temp);
    }

    /**
     * Eraser radius in unscaled view units; the intersection helpers use the same circle.
     */
    private float radius = 20;
    /**
     * Tolerance for the on-segment and tangent tests.
     */
    private float precision = 0.2f;

    /**
     * Compares squared distances to avoid a square root; a point (12,16) away gives exactly 400
     * and counts as outside.
     */
    private boolean isInEraserCenterCircle(float touchX, float touchY, float x2, float y2) {
        float distance = (touchX - x2) * (touchX - x2) + (touchY - y2) * (touchY - y2);
        if (distance < radius * radius) {
            return true;
        }
        return false;
    }

    /**
     * Finds where the segment from (x1,y1) to (x2,y2) crosses the eraser circle when one end is
     * inside, so one crossing lies on the segment. It solves the line–circle quadratic and returns
     * the root that passes the on-segment test, or else the other root.
     */
    private PointF getOnePoint_Line_Circle(float touchX, float touchY, float x1, float y1, float x2, float y2) {
        //圆与直线相交，计算出两个交点
        double px = 0, py = 0, px2 = 0, py2 = 0;
        // A vertical segment has no slope, so y is solved straight from the circle at x = x1.
        if (x1 == x2) {//垂直线
            py = touchY - Math.sqrt(radius * radius - (x1 - touchX) * (x1 - touchX));
            py2 = touchY + Math.sqrt(radius * radius - (x1 - touchX) * (x1 - touchX));

            //判断那个点在线段上
            if (Math.abs(py - y1) + Math.abs(py - y2) - Math.abs(y1 - y2) < precision) {
                return new PointF(x1, (float) py);
            }
            return new PointF(x1, (float) py2);
        }
        //k为斜率
        double k = (y2 - y1) / (x2 - x1);
        //b为截距
        double b = (x2 * y1 - x1 * y2) / (x2 - x1);
        // Substituting y = kx + b into (x - touchX)² + (y - touchY)² = radius² gives a·x² + b1·x +
        // c = 0 with these coefficients.
        double a = k * k + 1.0;
        double b1 = 2.0 * k * (b - touchY) - 2.0 * touchX;
        double c = touchX * touchX + (b - touchY) * (b - touchY) - radius * radius;

        px = (-b1 + Math.sqrt(b1 * b1 - 4.0 * a * c)) / (2.0 * a);
        px2 = (-b1 - Math.sqrt(b1 * b1 - 4.0 * a * c)) / (2.0 * a);
        py = k * px + b;
        py2 = k * px2 + b;

        //判断那个点在线段上
        if (Math.abs(twoPointLength(px, py, x1, y1) + twoPointLength(px, py, x2, y2) - twoPointLength(x1, y1, x2, y2)) < precision) {
            return new PointF((float) px, (float) py);
        }
        return new PointF((float) px2, (float) py2);
    }

    private double twoPointLength(double x1, double y1, double x2, double y2) {
        return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /**
     * 判断线端与圆形的交点情况
     *
     * @param touchX 触点X坐标
     * @param touchY 触点Y坐标
     * @param x1     线一点段X坐标
     * @param y1     线一点段Y坐标
     * @param x2     线端点X坐标
     * @param y2     线端点Y坐标
     * @return 交点坐标
     */
    private PointF[] getTwoPoint_Line_Circle(float touchX, float touchY, float x1, float y1, float x2, float y2) {
        //圆与直线相交，计算出两个交点
        double px = 0, py = 0, px2 = 0, py2 = 0;
        // Line through both ends as A·x + B·y + C = 0, so the centre's distance to it is |A·touchX
        // + B·touchY + C| / √(A² + B²).
        double A = y2 - y1;
        double B = x1 - x2;
        double C = (x2 - x1) * y1 - (y2 - y1) * x1;

        //判断圆心到线的距离是否超过半径
        if ((Math.abs(A * touchX + B * touchY + C) / Math.sqrt(A * A + B * B)) > radius) {
            return new PointF[0];
        }
        //判断圆心到线的距离是否等于半径
        if (Math.abs((Math.abs(A * touchX + B * touchY + C) / Math.sqrt(A * A + B * B)) - radius) < precision) {
            // A distance within precision of radius counts as touching and yields a one-slot array
            // whose slot is null.
            return new PointF[1];
        }


        if (x1 == x2) {//垂直线
            py = touchY - Math.sqrt(radius * radius - (x1 - touchX) * (x1 - touchX));
            py2 = touchY + Math.sqrt(radius * radius - (x1 - touchX) * (x1 - touchX));

            // Both crossings must lie on the segment; if either does not, the segment misses the
            // circle or ends inside it, and an empty array is returned.
            if (pointIsInLine(x1, py, x1, y1, x2, y2) && pointIsInLine(x1, py2, x1, y1, x2, y2)) {
                // Orders the pair so the first point is the one nearer (x2,y2), which eraseDraw
                // passes as the previous point.
                if (Math.abs(py - y2) < Math.abs(py2 - y2)) {
                    return new PointF[]{new PointF(x1, (float) py), new PointF(x1, (float) py2)};
                }
                return new PointF[]{new PointF(x1, (float) py2), new PointF(x1, (float) py)};
            }


            return new PointF[0];
        }
        //k为斜率
        double k = (y2 - y1) / (x2 - x1);
        //b为截距
        double b = (x2 * y1 - x1 * y2) / (x2 - x1);
        double a = k * k + 1.0;
        double b1 = 2.0 * k * (b - touchY) - 2.0 * touchX;
        double c = touchX * touchX + (b - touchY) * (b - touchY) - radius * radius;

        px = (-b1 + Math.sqrt(b1 * b1 - 4.0 * a * c)) / (2.0 * a);
        px2 = (-b1 - Math.sqrt(b1 * b1 - 4.0 * a * c)) / (2.0 * a);
        py = k * px + b;
        py2 = k * px2 + b;

        //两点是否在线段上
        if (pointIsInLine(px, py, x1, y1, x2, y2) && pointIsInLine(px2, py2, x1, y1, x2, y2)) {
            // Same ordering as the vertical case: the crossing nearer (x2,y2) comes first.
            if (twoPointLength(px, py, x2, y2) < twoPointLength(px2, py2, x2, y2)) {
                return new PointF[]{new PointF((float) px, (float) py), new PointF((float) px2, (float) py2)};
            }
            return new PointF[]{new PointF((float) px2, (float) py2), new PointF((float) px, (float) py)};
        }

        return new PointF[0];
    }


    /**
     * Uses |P-A| + |P-B| - |A-B| < precision. For A(0,0), B(10,0) and P(5,1), the sum is 2·√26 ≈
     * 10.198, so the gap of 0.198 still counts as on the segment.
     */
    private boolean pointIsInLine(double x0, double y0, double x1, double y1, double x2, double y2) {
        if (Math.abs(twoPointLength(x0, y0, x1, y1) + twoPointLength(x0, y0, x2, y2) - twoPointLength(x1, y1, x2, y2)) < precision) {
            return true;
        }
        return false;
    }

    /**
     * Maps ink-path page points into unzoomed view coordinates; filled in onInit and applied in
     * initUndoDrawList and onDraw.
     */
    Matrix displayMatrixInstance = new Matrix();

    /**
     * init initDrawing from inkAnnot Ink path
     */
    private void initUndoDrawList() {
        // Each saved point goes through the display matrix so the baseline is in the same space as
        // mDrawing; with no ink path the baseline stays empty.
        PointF[][] arr = inkAnnotation.getInkPath();
        initDrawing.clear();
        if (arr != null) {
            for (PointF[] mPointFArr2 : arr) {
                ArrayList<PointF> list = new ArrayList<>();
                for (PointF point : mPointFArr2) {
                    float x = point.x;
                    float y = point.y;
                    float[] xy = new float[2];
                    xy[0] = x;
                    xy[1] = y;
                    displayMatrixInstance.mapPoints(xy);
                    PointF p = new PointF(xy[0], xy[1]);
                    list.add(p);
                }
                initDrawing.add(list);
            }
        }
    }

    /**
     * update annot area from the current drawing
     */
    private void updateArea() {
        // Recomputes area as the bounding box of all current stroke points, grown by half the
        // reader's ink border width. With no points left, area keeps its previous value.
        if (this.readerView == null || this.pageView == null || this.pdfPage == null) {
            return;
        }
        inkAttr = ((CPDFReaderView) readerView).getReaderAttribute().getAnnotAttribute().getInkAttr();
        RectF annotRect = null;
        RectF pageNotZoom = this.readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageNotZoom.isEmpty()) {
            return;
        }

        int parentCount = mDrawing.size();
        PointF[][] allPointF = new PointF[parentCount][];
        for (int i = 0; i < parentCount; i++) {
            ArrayList<PointF> childList = mDrawing.get(i);
            int childCount = childList.size();
            PointF[] childPointF = new PointF[childCount];
            for (int j = 0; j < childCount; j++) {
                PointF pointF = childList.get(j);
                if (annotRect == null) {
                    annotRect = new RectF(pointF.x, pointF.y, pointF.x, pointF.y);
                } else {
                    annotRect.union(pointF.x, pointF.y);
                }
                childPointF[j] = pdfPage.convertPointToPage(
                        readerView.isCropMode(),
                        pageNotZoom.width(), pageNotZoom.height(),
                        pointF
                );
            }
            allPointF[i] = childPointF;
        }

        // Points spanning x 10 to 60 with a border width of 4 grow to 8 to 62.
        float borderOuterWidth = inkAttr.getBorderWidth() / 2f;
        if (annotRect != null) {
            annotRect.inset(-borderOuterWidth, -borderOuterWidth);
            area.set(annotRect.left, annotRect.top, annotRect.right, annotRect.bottom);
        }
    }

    private boolean isErasing = false;
    private boolean isInit = false;

    public void showContextMenu() {
        showContextMenu(readerView, pageView, area);
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        // scale annot area into drawRect
        TMathUtils.scaleRectF(area, drawRect, scale);

        // Strokes are stored unscaled; paintScale turns them and the stroke width into current
        // view pixels.
        float paintScale = 1f;
        if (pageView != null) {
            paintScale = pageView.getScaleValue();
        }
        pathPaint.setColor(inkAnnotation.getColor());
        pathPaint.setAlpha(inkAnnotation.getAlpha());
        pathPaint.setStrokeWidth(inkAnnotation.getBorderWidth() * paintScale);
        dotPaint.setColor(inkAnnotation.getColor());
        dotPaint.setAlpha(inkAnnotation.getAlpha());
        dotPaint.setStrokeWidth(inkAnnotation.getBorderWidth() / 2f);
        // Reloads strokes on the first draw after onInit, and on every VIEW-mode draw unless the
        // reader is erasing ink. In the other cases the edited strokes in mDrawing are kept until
        // onSave writes them.
        if (isInit || mode == Mode.VIEW && ((CPDFReaderView) readerView).getTouchMode() != CPDFReaderView.TouchMode.ERASE_INK) {
            isInit = false;
            PointF[][] arr = inkAnnotation.getInkPath();
            // While dragging, the rescaled copy built in ACTION_MOVE is shown; the stored ink path
            // is left as it is during the drag.
            if (isMoving) {
                arr = movingPath;
            }
            mDrawing.clear();
            if (arr != null) {
                for (PointF[] mPointFArr2 : arr) {
                    ArrayList<PointF> list = new ArrayList<PointF>();
                    for (PointF point : mPointFArr2) {
                        float x = point.x;
                        float y = point.y;
                        float[] xy = new float[2];
                        xy[0] = x;
                        xy[1] = y;
                        displayMatrixInstance.mapPoints(xy);
                        PointF p = new PointF(xy[0], xy[1]);
                        list.add(p);
                    }
                    mDrawing.add(list);
                }
            }
        }

        path.reset();
        for (ArrayList<PointF> line : mDrawing) {
            // Smooths each stroke with quadratic curves through segment midpoints. Points (0,0),
            // (10,0), (10,10) give moveTo(0,0), quadTo(0,0, 5,0), quadTo(10,0, 10,5), then
            // lineTo(10,10).
            if (line.size() >= 2) {
                Iterator<PointF> iter = line.iterator();
                PointF first = iter.next();
                TMathUtils.scalePointF(first, drawTemPoint, paintScale);
                float px = drawTemPoint.x;
                float py = drawTemPoint.y;

                path.moveTo(px, py);
                float prevX = px;
                float prevY = py;

                while (iter.hasNext()) {
                    PointF point = iter.next();
                    TMathUtils.scalePointF(point, drawTemPoint, paintScale);
                    float x = drawTemPoint.x;
                    float y = drawTemPoint.y;

                    float cX = (prevX + x) / 2;
                    float cY = (prevY + y) / 2;

                    path.quadTo(prevX, prevY, cX, cY);

                    prevX = x;
                    prevY = y;
                }
                path.lineTo(prevX, prevY);
            } else if (line.size() == 1) {
                PointF point = line.get(0);
                TMathUtils.scalePointF(point, drawTemPoint, paintScale);

                canvas.drawCircle(drawTemPoint.x, drawTemPoint.y, inkAnnotation.getBorderWidth() * paintScale / 2, dotPaint);
            }
        }
        // All strokes of two or more points share one path and one drawPath call.
        canvas.drawPath(path, pathPaint);
        if (isFocused() && mode == Mode.VIEW) {
            // 选中时，只在View模式下绘制框架和节点
            TMathUtils.scaleRectF(area, focusedDrawRect, scale);
            // Touch zone for handles, wider than the frame by TOUCHBOUNDS on each side.
            focusedAnnotationDrawArea.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.right + TOUCHBOUNDS,
                    focusedDrawRect.bottom + TOUCHBOUNDS);

            left_top_node.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.left,
                    focusedDrawRect.top);
            right_top_node.set(focusedDrawRect.right, focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.right + TOUCHBOUNDS,
                    focusedDrawRect.top);
            left_bottom_node.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.bottom,
                    focusedDrawRect.left,
                    focusedDrawRect.bottom + TOUCHBOUNDS);

            right_bottom_node.set(focusedDrawRect.right, focusedDrawRect.bottom,
                    focusedDrawRect.right + TOUCHBOUNDS,
                    focusedDrawRect.bottom + TOUCHBOUNDS);

            //draw focused focusedDrawRect
            focusedDrawRect.set(left_top_node.centerX(), left_top_node.centerY(),
                    right_bottom_node.centerX(), right_bottom_node.centerY());
            // The frame runs through the handle centres, which is the scaled area grown by
            // TOUCHBOUNDS / 2 on each side, so each node circle sits on a frame corner.
            canvas.drawRect(focusedDrawRect, framePaint);

            //draw node
            canvas.drawCircle(left_top_node.centerX(), left_top_node.centerY(), RADIUS, nodePaint);

            canvas.drawCircle(right_top_node.centerX(), right_top_node.centerY(), RADIUS, nodePaint);

            canvas.drawCircle(left_bottom_node.centerX(), left_bottom_node.centerY(), RADIUS, nodePaint);

            canvas.drawCircle(right_bottom_node.centerX(), right_bottom_node.centerY(), RADIUS, nodePaint);
        }

    }

    @Override
    public boolean onSingleTapUp(float tapX, float tapY) {
        // A tap outside area drops focus. A tap inside focuses and opens the menu only if
        // checkFocusable allows it; otherwise it returns false with focus unchanged. The result
        // tells whether this annotation is now focused.
        boolean contains = false;
        if (area != null) {
            contains = area.contains(tapX, tapY);
        }
        if (!contains) {
            setFocused(false);
        } else {
            if (!checkFocusable()) {
                return false;
            }
            setFocused(true);
            showContextMenu(readerView, pageView, area);
        }
        return isFocused();
    }

    /**
     * Set by move events and cleared on down and up; onDraw uses it to choose movingPath.
     */
    private boolean isMoving = false;

    /**
     * Page-space copy of the ink path rescaled to the dragged area, rebuilt on each drag move.
     */
    PointF[][] movingPath = null;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float scale = 1;

        if (pageView != null) {
            scale = pageView.getScaleValue();
        }
        // Positions are divided by the page scale to match mDrawing and area. The VIEW-mode handle
        // test is the exception: it compares raw view positions against the scaled handle
        // rectangles.
        RectF pageNotZoom = readerView.getPageNoZoomSize(pageView.getPageNum());
        CPDFReaderView.ViewMode viewMode = ((CPDFReaderView) readerView).getViewMode();
        CPDFReaderView.TouchMode touchMode = ((CPDFReaderView) readerView).getTouchMode();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isMoving = false;
                // Erase-ink touch mode in annotation view mode takes priority over this object's
                // Mode; erasing starts only if the finger lands inside area.
                if (viewMode == CPDFReaderView.ViewMode.ANNOT && touchMode == CPDFReaderView.TouchMode.ERASE_INK) {
                    if (area.contains(event.getX() / scale, event.getY() / scale)) {
                        isErasing = true;
                        erase_start(event.getX() / scale, event.getY() / scale);
                    }
                } else if (mode == Mode.DRAW) {
                    // A new edit clears the redo history.
                    undoStack.clear();
                    draw_start(event.getX() / scale, event.getY() / scale);
                } else if (mode == Mode.ERASE) {
                    undoStack.clear();
                    erase_start(event.getX() / scale, event.getY() / scale);
                } else {
                    // In VIEW mode the gesture is claimed only inside the focus touch zone;
                    // returning false leaves other touches to the reader.
                    if (focusedAnnotationDrawArea != null && focusedAnnotationDrawArea.contains(event.getX(), event.getY())) {
                        dragMode = CPDFAnnotationDragHelper.touchOnNode(event.getX(), event.getY(),
                                left_top_node, right_top_node, left_bottom_node, right_bottom_node);
                    } else {
                        return false;
                    }
                    oldRawX = event.getRawX();
                    oldRawY = event.getRawY();
                    dismissContextMenu(readerView);
                    return true;
                }
                // fall through into ACTION_MOVE
            case MotionEvent.ACTION_MOVE:
                // When ACTION_DOWN falls through to here it repeats the down point, which
                // draw_move and erase_move drop as a zero move.
                isMoving = true;
                float x = event.getRawX();
                float y = event.getRawY();

                float offsetX = (x - oldRawX) / scale;
                float offsetY = (y - oldRawY) / scale;
                if (viewMode == CPDFReaderView.ViewMode.ANNOT && touchMode == CPDFReaderView.TouchMode.ERASE_INK) {
                    if (area.contains(event.getX() / scale, event.getY() / scale)) {
                        if (!isErasing) {
                            isErasing = true;
                            erase_start(event.getX() / scale, event.getY() / scale);
                        } else {
                            erase_move(event.getX() / scale, event.getY() / scale);
                        }
                    } else if (isErasing) {
                        isErasing = false;
                        erase_move(event.getX() / scale, event.getY() / scale);
                        erase_up(event.getX() / scale, event.getY() / scale);
                        onSave();
                    }
                } else if (mode == Mode.DRAW) {
                    draw_move(event.getX() / scale, event.getY() / scale);
                } else if (mode == Mode.ERASE) {
                    erase_move(event.getX() / scale, event.getY() / scale);
                } else {
                    if (inkAnnotation != null && inkAnnotation.isValid()) {
                        // area is given to the drag helper with the scaled offsets and page size,
                        // then converted to a page rectangle for rescaling the path.
                        CPDFAnnotationDragHelper.translateAnnotation(inkAnnotation, area, dragMode,
                                offsetX, offsetY, scale, ((View) pageView).getWidth(), ((View) pageView).getHeight());
                        RectF temp = new RectF();
                        temp.set(pdfPage.convertRectToPage(readerView.isCropMode(), pageNotZoom.width(), pageNotZoom.height(), area));
                        PointF[][] arr = inkAnnotation.getInkPath();
                        RectF inkPathRect = inkAnnotation.getRect();
                        movingPath = new PointF[arr.length][];

                        // Each point keeps its relative place in the box. With the old rectangle
                        // left at 100, width 50 and the new one left at 120, width 100, the scale
                        // is 2 and x = 110 maps to 120 + 10 × 2 = 140; y is anchored at the bottom
                        // edge the same way.
                        float annotWidthScale = temp.width() / inkPathRect.width();
                        float annotHeightScale = temp.height() / inkPathRect.height();

                        for (int i = 0; i < arr.length; i++) {
                            PointF[] pathI = arr[i];
                            PointF[] newPathI = new PointF[pathI.length];
                            for (int j = 0; j < pathI.length; j++) {
                                PointF pathJ = pathI[j];
                                PointF offsetInkPoint = new PointF();
                                offsetInkPoint.x = temp.left + (pathJ.x - inkPathRect.left) * annotWidthScale;
                                offsetInkPoint.y = temp.bottom + (pathJ.y - inkPathRect.bottom) * annotHeightScale;
                                newPathI[j] = offsetInkPoint;
                            }
                            movingPath[i] = newPathI;
                        }
                    }
                }

                // This event's raw position becomes the base for the next offset, and the page is
                // redrawn.
                oldRawX = event.getRawX();
                oldRawY = event.getRawY();
                if (pageView != null) {
                    pageView.invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                isMoving = false;
                // An erase-ink gesture that ends inside area is snapshotted and saved at once.
                if (viewMode == CPDFReaderView.ViewMode.ANNOT && touchMode == CPDFReaderView.TouchMode.ERASE_INK) {
                    if (isErasing) {
                        isErasing = false;
                        erase_up(event.getX() / scale, event.getY() / scale);
                        onSave();
                    }
                } else if (mode == Mode.DRAW) {
                    // In edit modes, release only snapshots and resizes area; the annotation
                    // itself changes only when onSave runs.
                    draw_up(event.getX() / scale, event.getY() / scale);
                    updateArea();
                    showContextMenu(readerView, pageView, area);
                } else if (mode == Mode.ERASE) {
                    erase_up(event.getX() / scale, event.getY() / scale);
                    updateArea();
                    showContextMenu(readerView, pageView, area);
                } else {
                    // Ending a drag or resize stores the moved area as the annotation's page
                    // rectangle.
                    updateAnnotAttr();
                    showContextMenu(readerView, pageView, area);
                    dismissMagnifierWindow();
                }
                break;
            default:
        }
        // Every event that reaches this point is consumed.
        return true;
    }

    /**
     * update annotation rectangle
     */
    protected void updateAnnotAttr() {
        if (readerView == null || pageView == null) {
            return;
        }

        // Needs a valid page, a non-empty area, a valid annotation and a known page size;
        // otherwise the rectangle is left unchanged.
        if (pdfPage == null || !pdfPage.isValid() || area == null || area.isEmpty()) {
            return;
        }
        if (inkAnnotation == null || !inkAnnotation.isValid()) {
            return;
        }

        RectF pageNotZoom = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageNotZoom.isEmpty()) {
            return;
        }
        // update annotation Rectangle
        RectF pdfRect = pdfPage.convertRectToPage(
                readerView.isCropMode(),
                pageNotZoom.width(),
                pageNotZoom.height(),
                area
        );
        inkAnnotation.setRect(pdfRect);
    }

    @Override
    public void onUndo() {
        // After two strokes, doStack holds [s1, s1+s2]. One undo moves s1+s2 to undoStack and
        // shows s1; a second shows initDrawing.
        if (!doStack.empty()) {
            ArrayList<ArrayList<PointF>> temp = doStack.pop();
            undoStack.push(temp);
            mDrawing.clear();
            if (!doStack.empty()) {
                ArrayList<ArrayList<PointF>> currentList = doStack.peek();
                mDrawing.addAll(currentList);
            } else {
                mDrawing.addAll(initDrawing);
            }
            if (this.pageView != null) {
                this.pageView.invalidate();
            }
        }
    }

    @Override
    public void onRedo() {
        // Restores the most recently undone snapshot and makes it the top of doStack again.
        if (!undoStack.empty()) {
            ArrayList<ArrayList<PointF>> temp = undoStack.pop();
            mDrawing.clear();
            mDrawing.addAll(temp);
            doStack.push(temp);
            if (this.pageView != null) {
                this.pageView.invalidate();
            }
        }
    }

    @Override
    public boolean canUndo() {
        return !doStack.empty();
    }

    @Override
    public boolean canRedo() {
        return !undoStack.empty();
    }

    @Override
    public void onClean() {
        // The annotation keeps its saved path; if onSave runs while mDrawing is still empty, it
        // deletes the annotation.
        mDrawing.clear();
        undoStack.clear();
        doStack.clear();
        if (this.pageView != null) {
            this.pageView.invalidate();
        }
    }

    @Override
    public void onSave() {
        // Converts every stroke point to page space and takes their bounding box. The box, grown
        // by half the reader's ink border width, becomes area, and in page form the annotation
        // rectangle.
        if (this.readerView == null || this.pageView == null || this.pdfPage == null) {
            return;
        }
        inkAttr = ((CPDFReaderView) readerView).getReaderAttribute().getAnnotAttribute().getInkAttr();
        RectF annotRect = null;
        RectF pageNotZoom = this.readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageNotZoom.isEmpty()) {
            return;
        }

        int parentCount = mDrawing.size();
        PointF[][] allPointF = new PointF[parentCount][];
        for (int i = 0; i < parentCount; i++) {
            ArrayList<PointF> childList = mDrawing.get(i);
            int childCount = childList.size();
            PointF[] childPointF = new PointF[childCount];
            for (int j = 0; j < childCount; j++) {
                PointF pointF = childList.get(j);
                if (annotRect == null) {
                    annotRect = new RectF(pointF.x, pointF.y, pointF.x, pointF.y);
                } else {
                    annotRect.union(pointF.x, pointF.y);
                }
                PointF pdfPoint = pdfPage.convertPointToPage(
                        readerView.isCropMode(),
                        pageNotZoom.width(), pageNotZoom.height(),
                        pointF
                );
                childPointF[j] = pdfPoint;
            }
            allPointF[i] = childPointF;
        }

        // no ink, delete
        if (annotRect == null) {
            ((CPDFPageView) this.pageView).deleteAnnotation(this);
            return;
        }

        // update annotation draw rect.

        float borderOuterWidth = -inkAttr.getBorderWidth() / 2f;
        // The negative inset grows the box: with a border width of 6, a box from 20 to 80 becomes
        // 17 to 83.
        annotRect.inset(borderOuterWidth, borderOuterWidth);
        area.set(annotRect.left, annotRect.top, annotRect.right, annotRect.bottom);

        //convert to pdf
        //annotation rectangle
        RectF pdfRect = new RectF();
        pdfRect.set(
                pdfPage.convertRectToPage(
                        readerView.isCropMode(),
                        pageNotZoom.width(),
                        pageNotZoom.height(),
                        annotRect
                )
        );

        inkAnnotation.setInkPath(allPointF);
        inkAnnotation.setRect2(pdfRect);
        // The saved path becomes the new undo baseline and both histories are cleared, so undo
        // cannot go back past a save.
        initUndoDrawList();
        doStack.clear();
        undoStack.clear();
        this.pageView.invalidate();
    }

    @Override
    public void setMode(Mode mode) {
        // Setting the same mode does nothing; when the current mode is VIEW, the strokes are saved
        // before the mode changes.
        if (this.mode == mode) {
            return;
        }
        if (this.mode == Mode.VIEW) {
            onSave();
        }
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    @Override
    public void setEffect(Effect effect) {

    }
}
