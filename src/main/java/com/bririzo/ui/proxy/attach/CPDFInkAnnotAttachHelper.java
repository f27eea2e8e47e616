/*
 * Captures freehand ink on one PDF page view and turns it into an ink annotation. Touch events
 * arrive through onTouchEvent, are divided by the page scale, and are either appended to the
 * strokes in mDrawing or, in erase mode, cut out of them by eraseDraw using the circle and segment
 * intersection helpers. Each finished gesture pushes a snapshot of mDrawing onto doStack, and
 * onUndo and onRedo move snapshots between doStack and undoStack. onDraw renders the strokes
 * scaled back to the view, and onSave converts them to page coordinates and commits them. onInit
 * and setPDFPage must run first, or touches are not consumed and saving does nothing.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFInkAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.attribute.CPDFInkAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

/**
 * All drawing state lives in this instance and is tied to the single pageView it was initialised
 * with.
 */
public class CPDFInkAnnotAttachHelper implements IAnnotAttachHelper, IInkDrawCallback {

    protected CPDFReaderView readerView;

    protected CPDFPageView pageView;

    protected CPDFInkAttr inkAttr;

    /**
     * Page the annotation is written to; onTouchEvent and onSave do nothing until it is set.
     */
    protected CPDFPage tpdfPage;

    /**
     * Minimum movement, in either axis and in unscaled coordinates, before draw_move records
     * another point.
     */
    private static final float TOUCH_TOLERANCE = 1;
    /**
     * Last accepted touch position in unscaled coordinates, shared by the draw and erase paths.
     */
    private float mX, mY;
    /**
     * 当前绘制的笔迹信息
     */
    private ArrayList<ArrayList<PointF>> mDrawing = new ArrayList<>();
    /**
     * Holds snapshots removed by onUndo so that onRedo can restore them; a new ACTION_DOWN clears
     * it.
     */
    private Stack<ArrayList<ArrayList<PointF>>> undoStack = new Stack<>();
    /**
     * History of mDrawing snapshots, one pushed after each draw or erase gesture; its top is the
     * state currently shown.
     */
    private Stack<ArrayList<ArrayList<PointF>>> doStack = new Stack<>();

    private Paint pathPaint = new Paint();
    private Paint dotPaint = new Paint();
    /**
     * Scratch point and path reused by every onDraw call instead of allocating them per frame.
     */
    private PointF drawTemPoint = new PointF();
    private Path path = new Path();

    private Mode mode = Mode.DRAW;
    /**
     * Spacing between eraser samples along one move; setMode(ERASE) sets it to half the erase
     * width.
     */
    private double gap = 10;

    /**
     * Previous point of the stroke that eraseDraw is walking; -1 means no previous point yet, and
     * both values are reset to -1 after each stroke.
     */
    private float lastDrawX = -1, lastDrawY = -1;
    /**
     * Eraser radius in unscaled coordinates; setMode(ERASE) replaces it with the erase width.
     */
    private float radius = 20f;
    /**
     * Tolerance used when testing whether a point lies on a segment or whether a line is tangent
     * to the eraser circle.
     */
    private float precision = 0.2f;

    /**
     * Starts a new stroke holding only the down point, so a tap with no movement stays a one-point
     * stroke that onDraw renders as a dot.
     */
    private void draw_start(float x, float y) {
        ArrayList<PointF> stroke = new ArrayList<>();
        stroke.add(new PointF(x, y));
        mDrawing.add(stroke);
        mX = x;
        mY = y;
    }

    private void draw_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // A move under one unit in both axes is dropped, and mX and mY advance only when a point
        // is kept, so a slow drag still adds up until it passes the tolerance.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Appends to the newest stroke, which is the one draw_start created.
            if (mDrawing != null && mDrawing.size() > 0) {
                mDrawing.get(mDrawing.size() - 1).add(new PointF(x, y));
            }
            mX = x;
            mY = y;
        }
    }

    private void draw_up(float x, float y) {
        // Pushes a shallow copy of the stroke list: later additions to or removals from mDrawing
        // do not change the snapshot, but the stroke lists themselves are shared.
        ArrayList<ArrayList<PointF>> currentDraw = new ArrayList<>();
        currentDraw.addAll(mDrawing);
        doStack.push(currentDraw);
    }

    /**
     * Only records the start position; nothing is erased until the first move.
     */
    private void erase_start(float x, float y) {
        mX = x;
        mY = y;
    }

    private void erase_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= 1 || dy >= 1) {
            // Splits the move into steps of length gap and erases at the start of each step, so a
            // fast drag does not skip strokes between events. Example: with gap 10, a move from
            // (0,0) to (30,40) is 50 long, so count is 5 and each step is (6,8). eraseDraw then
            // runs at (0,0), (6,8), (12,16), (18,24) and (24,32), and the end point is covered as
            // the start of the next move.
            int count = (int) (Math.sqrt(dx * dx + dy * dy) / gap);
            if (count > 0) {
                double addX = (x - mX) / count;
                double addY = (y - mY) / count;
                for (int i = 0; i < count; i++) {
                    eraseDraw((float) (mX + i * addX), (float) (mY + i * addY));
                }
            } else {
                eraseDraw(x, y);
            }
            mX = x;
            mY = y;
        }
    }

    /**
     * Records the erased state as one undoable step, in the same way as draw_up.
     */
    private void erase_up(float x, float y) {
        ArrayList<ArrayList<PointF>> currentDraw = new ArrayList<>();
        currentDraw.addAll(mDrawing);
        doStack.push(currentDraw);
    }

    /**
     * 判断点是否在橡皮檫中心圆内。
     */
    private boolean isInEraserCenterCircle(float x, float y, float eraserCenterX, float eraserCenterY) {
        // Compares squared distances with a strict less-than, so a point exactly on the rim counts
        // as outside; the test is symmetric, so callers may pass the eraser centre in either pair
        // of arguments.
        return (x - eraserCenterX) * (x - eraserCenterX) + (y - eraserCenterY) * (y - eraserCenterY) < radius * radius;
    }

    /**
     * 获取线与circle的交点。
     */
    private PointF getOnePoint_Line_Circle(float x, float y, float startX, float startY, float endX, float endY) {
        // (x, y) is the eraser centre. The method returns a crossing of the line through start and
        // end with the circle, preferring the root that lies on the segment; if the first root
        // fails the on-segment test, the second is returned. A vertical segment has no slope, so
        // its two candidates come from the circle equation at the fixed x.
        if (startX == endX) {
            double tempY1 = y - Math.sqrt(radius * radius - (startX - x) * (startX - x));
            double tempY2 = y + Math.sqrt(radius * radius - (startX - x) * (startX - x));
            PointF point;
            if (Math.abs(tempY1 - startY) + Math.abs(tempY1 - endY) - Math.abs(startY - endY)
                    < precision) {
                point = new PointF(startX, (float) tempY1);
            } else {
                point = new PointF(startX, (float) tempY2);
            }
            return point;
        }
        // Substituting y = kx + b into (X - x)² + (Y - y)² = r² gives aX² + iX + c = 0 with the
        // coefficients below, which is solved with the quadratic formula.
        double k = (endY - startY) / (endX - startX);    //求直线斜率
        double b = (endX * startY - startX * endY) / (endX - startX);     //求直线的b，转化为直线方程：y=kx b
        double
                a = 1 + k * k,
                i = 2 * k * (b - y) - 2 * x,
                c = x * x + (b - y) * (b - y) - radius * radius;
        double j1 = Math.sqrt(i * i - 4 * a * c);   //开根号值
        double multiple = 2 * a;    //2*a
        double tempX1 = (-i + j1) / (multiple);
        double tempY1 = k * tempX1 + b;   //y=k*x+b

        double tempX2 = (-i - j1) / (multiple);
        double tempY2 = k * tempX2 + b;   //y=k*x+b

        PointF temp1 = new PointF((float) tempX1, (float) tempY1);
        PointF temp2 = new PointF((float) tempX2, (float) tempY2);

        double length1 = twoPointLength(tempX1, tempY1, startX, startY);
        double length2 = twoPointLength(tempX1, tempY1, endX, endY);
        double length3 = twoPointLength(startX, startY, endX, endY);
        // Only temp1 is tested; temp2 is the fallback.
        if (Math.abs(length1 + length2 - length3) < precision) {
            return temp1;
        } else {
            return temp2;
        }
    }

    private double twoPointLength(double x1, double y1, double x2, double y2) {
        return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    private PointF[] getTwoPoint_Line_Circle(float centerX, float centerY, float startX, float startY, float endX, float endY) {
        // Builds the line as a·X + b·Y + c = 0 through start and end, so the distance from the
        // centre is |a·cx + b·cy + c| / √(a² + b²).
        double a = endY - startY;
        double b = startX - endX;
        float c = (endX - startX) * startY - (endY - startY) * startX;
        // If the line is farther from the centre than radius, there is no crossing and the array
        // is empty.
        if (Math.abs(a * centerX + b * centerY + c) / Math.sqrt(a * a + b * b) > radius) {
            return new PointF[]{};
        } else if (Math.abs(Math.abs(a * centerX + b * centerY + c) / Math.sqrt(a * a + b * b) - radius) < precision) {
            return new PointF[1];
        }
        // For a vertical segment, both crossings must lie on the segment, and they are ordered so
        // that the one nearer end comes first.
        if (startX == endX) {
            double tempY1 = centerY - Math.sqrt(radius * radius - (startX - centerX) * (startX - centerX));
            double tempY2 = centerY + Math.sqrt(radius * radius - (startX - centerX) * (startX - centerX));
            if (pointIsInLine(startX, tempY1, startX, startY, endX, endY) && pointIsInLine(startX, tempY2, startX, startY, endX, endY)) {
                PointF temp1, temp2;
                if (Math.abs(tempY1 - endY) < Math.abs(tempY2 - endY)) {
                    temp1 = new PointF(startX, (float) tempY1);
                    temp2 = new PointF(startX, (float) tempY2);
                } else {
                    temp1 = new PointF(startX, (float) tempY2);
                    temp2 = new PointF(startX, (float) tempY1);
                }
                return new PointF[]{temp1, temp2};
            } else {
                return new PointF[]{};
            }
        }
        double k = (endY - startY) / (endX - startX);    //求直线斜率
        double h = (endX * startY - startX * endY) / (endX - startX);     //求直线的b，转化为直线方程：y=kx b
        double
                A = 1 + k * k,
                B = 2 * k * (h - centerY) - 2 * centerX,
                C = centerX * centerX + (h - centerY) * (h - centerY) - radius * radius;
        double j1 = Math.sqrt(B * B - 4 * A * C);   //开根号值
        double multiple = 2 * A;    //2*a
        double tempX1 = (-B + j1) / (multiple);
        double tempY1 = k * tempX1 + h;   //y=k*x+b

        double tempX2 = (-B - j1) / (multiple);
        double tempY2 = k * tempX2 + h;   //y=k*x+b

        PointF temp1, temp2;

        // Both roots must lie within the segment, meaning the segment passes right through the
        // circle. Index 0 is the crossing nearer end and index 1 the one nearer start. A segment
        // that only enters or only leaves the circle gives an empty result.
        if (pointIsInLine(tempX1, tempY1, startX, startY, endX, endY) && pointIsInLine(tempX2, tempY2, startX, startY, endX, endY)) {
            if (twoPointLength(tempX1, tempY1, endX, endY) < twoPointLength(tempX2, tempY2, endX, endY)) {
                temp1 = new PointF((float) tempX1, (float) tempY1);
                temp2 = new PointF((float) tempX2, (float) tempY2);
            } else {
                temp2 = new PointF((float) tempX1, (float) tempY1);
                temp1 = new PointF((float) tempX2, (float) tempY2);
            }
            return new PointF[]{temp1, temp2};
        } else {
            return new PointF[]{};
        }
    }

    /**
     * A point lies on the segment when its distances to both ends add up to the segment length
     * within precision. Example: (1,0) against (0,0)-(2,0) gives 1 + 1 - 2 = 0 and passes, while
     * (1,1) gives about 2.83 - 2 = 0.83 and fails.
     */
    private boolean pointIsInLine(double x_1, double y_1, double x_2, double y_2, double x_3, double y_3) {
        double length1 = twoPointLength(x_1, y_1, x_2, y_2);
        double length2 = twoPointLength(x_1, y_1, x_3, y_3);
        double length3 = twoPointLength(x_2, y_2, x_3, y_3);
        return Math.abs(length1 + length2 - length3) < precision;
    }

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        // The ink attribute object is kept by reference, and its colour, alpha and widths are read
        // at draw, save and mode-change time.
        if (this.readerView != null) {
            this.inkAttr = this.readerView.getReaderAttribute().getAnnotAttribute().getInkAttr();
        }
        pathPaint.setAntiAlias(true);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void setPDFPage(CPDFPage tpdfPage) {
        this.tpdfPage = tpdfPage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Without a reader, a page view and a page, the event is not consumed.
        if (readerView == null || pageView == null || tpdfPage == null) {
            return false;
        }
        // Dividing by the current zoom keeps stored strokes in unzoomed coordinates; onDraw
        // multiplies them by the scale in effect at draw time.
        float scale = pageView.getScaleValue();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture discards the redo history.
                undoStack.clear();

                // Passes this page number and this helper to the reader view before any point is
                // recorded.
                readerView.updateInkOperation(((PageView) pageView).getPageNum(), this);
                if (mode == Mode.DRAW) {
                    draw_start(event.getX() / scale, event.getY() / scale);
                } else {
                    erase_start(event.getX() / scale, event.getY() / scale);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == Mode.DRAW) {
                    draw_move(event.getX() / scale, event.getY() / scale);
                } else {
                    erase_move(event.getX() / scale, event.getY() / scale);
                }
                // Redraws after each move so the stroke or the erasure shows while the finger
                // moves.
                pageView.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (mode == Mode.DRAW) {
                    draw_up(event.getX() / scale, event.getY() / scale);
                } else {
                    erase_up(event.getX() / scale, event.getY() / scale);
                }
                break;
            // A cancelled gesture drops the newest stroke and then commits what remains through
            // onSave; in erase mode this also removes the newest existing stroke.
            case MotionEvent.ACTION_CANCEL:
                //删除最后一笔
                int drawSize = mDrawing.size();
                if (drawSize > 0 && mDrawing.get(drawSize - 1) != null) {
                    mDrawing.remove(drawSize - 1);
                }
                onSave();
                break;
        }
        // Once the helper is ready, every action is consumed, including actions not handled above.
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // With no page view, the points are drawn unscaled.
        float scale = 1.0f;
        if (pageView != null) {
            scale = pageView.getScaleValue();
        }
        if (mDrawing != null && inkAttr != null) {
            pathPaint.setColor(inkAttr.getColor());
            pathPaint.setAlpha(inkAttr.getAlpha());
            pathPaint.setStrokeWidth(inkAttr.getBorderWidth() * scale);

            dotPaint.setColor(inkAttr.getColor());
            dotPaint.setAlpha(inkAttr.getAlpha());
            dotPaint.setStrokeWidth(inkAttr.getBorderWidth() * scale / 2);

            // All multi-point strokes are collected into one path and drawn with a single drawPath
            // call after the loop.
            path.reset();
            for (ArrayList<PointF> stroke : mDrawing) {
                if (stroke.size() >= 2) {
                    Iterator<PointF> iterator = stroke.iterator();
                    // scalePointF fills the reused drawTemPoint, which is read right after the
                    // call.
                    TMathUtils.scalePointF(iterator.next(), drawTemPoint, scale);
                    float x = drawTemPoint.x, y = drawTemPoint.y;
                    float tX = x, tY = y;
                    path.moveTo(x, y);
                    while (iterator.hasNext()) {
                        TMathUtils.scalePointF(iterator.next(), drawTemPoint, scale);
                        tX = drawTemPoint.x;
                        tY = drawTemPoint.y;
                        // Each point becomes a control point, and the midpoint to the next point
                        // becomes the curve end, which smooths corners. Example: for A, B, C the
                        // path is a quad with control A ending at mid(A,B), then a quad with
                        // control B ending at mid(B,C), then a line to C.
                        path.quadTo(x, y, (tX + x) / 2, (tY + y) / 2);
                        x = tX;
                        y = tY;
                    }
                    path.lineTo(x, y);
                } else if (stroke.size() == 1) {
                    TMathUtils.scalePointF(stroke.get(0), drawTemPoint, scale);
                    // A one-point stroke is drawn as a filled dot whose diameter matches the
                    // stroke width.
                    canvas.drawCircle(drawTemPoint.x, drawTemPoint.y, inkAttr.getBorderWidth() * scale / 2, dotPaint);
                }
            }
            canvas.drawPath(path, pathPaint);
        }
    }

    @Override
    public void onUndo() {
        // The top of doStack is the state being shown, so undo moves it to undoStack and restores
        // the entry beneath it, or an empty drawing if none is left. Example: after strokes A then
        // B, doStack holds [A] and [A,B]; undo shows [A], and redo brings back [A,B].
        if (!doStack.empty()) {
            ArrayList<ArrayList<PointF>> lastItem = doStack.pop();
            undoStack.push(lastItem);
            mDrawing.clear();
            if (!doStack.empty()) {
                ArrayList<ArrayList<PointF>> previousItem = doStack.peek();
                // Copies the stroke references so that mDrawing does not alias the snapshot list
                // itself.
                mDrawing.addAll(previousItem);
            }

            if (pageView != null) {
                pageView.invalidate();
            }
        }
    }

    @Override
    public void onRedo() {
        if (!undoStack.empty()) {
            ArrayList<ArrayList<PointF>> undoItem = undoStack.pop();
            mDrawing.clear();
            // The redone snapshot becomes the top of doStack again, matching the state now shown.
            mDrawing.addAll(undoItem);
            doStack.push(undoItem);

            if (pageView != null) {
                pageView.invalidate();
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
        // Clears the uncommitted strokes and both histories, so nothing can be undone or redone
        // afterwards.
        mDrawing.clear();
        undoStack.clear();
        doStack.clear();
        if (pageView != null) {
            pageView.invalidate();
        }
    }

    @Override
    public void onSave() {
        if (readerView == null || pageView == null || tpdfPage == null || inkAttr == null) {
            return;
        }
        // If nothing is drawn, no annotation is created.
        if (mDrawing.isEmpty()) {
            return;
        }
        PointF[][] path;
        // Creates a new ink annotation on the page and copies colour, alpha and border width from
        // the ink attributes.
        CPDFInkAnnotation cpdfInkAnnot = (CPDFInkAnnotation) tpdfPage.addAnnot(CPDFAnnotation.Type.INK);
        if (cpdfInkAnnot == null || !cpdfInkAnnot.isValid()) {
            return;
        }
        cpdfInkAnnot.setColor(inkAttr.getColor());
        cpdfInkAnnot.setAlpha(inkAttr.getAlpha());
        cpdfInkAnnot.setBorderWidth(inkAttr.getBorderWidth());
        PointF point;
        RectF rect = null;

        float canvasWidth = 0f;
        float canvasHeight = 0f;
        // The unzoomed page size is the space the stored points live in; it is passed, together
        // with the crop mode, to the page conversions.
        RectF pageNoZoomSize = ((ReaderView) readerView).getPageNoZoomSize(((PageView) pageView).getPageNum());
        if (pageNoZoomSize.isEmpty()) {
            return;
        }
        canvasWidth = pageNoZoomSize.width();
        canvasHeight = pageNoZoomSize.height();
        path = new PointF[mDrawing.size()][];

        for (int i = 0; i < mDrawing.size(); i++) {
            ArrayList<PointF> stroke = mDrawing.get(i);
            PointF[] points = new PointF[stroke.size()];
            for (int j = 0; j < stroke.size(); j++) {
                point = stroke.get(j);
                // The bounds grow from the first point in view space, before each point is
                // converted, and they are converted as a whole afterwards.
                if (rect == null) {
                    rect = new RectF(point.x, point.y, point.x, point.y);
                } else {
                    rect.union(point.x, point.y);
                }
                point = tpdfPage.convertPointToPage(((ReaderView) readerView).isCropMode(), canvasWidth, canvasHeight, point);
                points[j] = point;
            }
            path[i] = points;
        }

        // A negative inset grows the bounds by half the border width on every side so that thick
        // strokes fit; for example, a border width of 4 adds 2 to each edge.
        rect.inset(-inkAttr.getBorderWidth() / 2f, -inkAttr.getBorderWidth() / 2f);

        RectF pageRect = tpdfPage.convertRectToPage(((ReaderView) readerView).isCropMode(), canvasWidth, canvasHeight, rect);
        rect.set(pageRect);

        cpdfInkAnnot.setInkPath(path);
        cpdfInkAnnot.setRect(rect);
        // updateAp runs after the path and rect are set. The local strokes and both histories are
        // then cleared, because the strokes now belong to the annotation, which is handed to the
        // page view.
        cpdfInkAnnot.updateAp();
        mDrawing.clear();
        undoStack.clear();
        doStack.clear();

        pageView.addAnnotation(cpdfInkAnnot, false);
    }

    @Override
    public void setMode(Mode mode) {
        this.mode = mode;
        // Eraser size follows the erase width: radius equals it and samples are spaced half of it
        // apart, so width 20 gives radius 20 and gap 10. Switching back to DRAW leaves these
        // values as they are.
        if (mode == Mode.ERASE && inkAttr != null) {
            this.gap = inkAttr.getEraseWidth() / 2f;
            this.radius = inkAttr.getEraseWidth();
        }
    }

    @Override
    public void setEffect(Effect effect) {

    }

    /**
     * Rebuilds every stroke against one eraser circle, splitting strokes where the circle cuts
     * them, and replaces mDrawing only if something was removed. Points are walked in pairs, with
     * lastDrawX and lastDrawY as the previous point. Each run of kept points collects in
     * strokePoints and is flushed into result whenever the stroke is cut.
     */
    public void eraseDraw(float eraseCenterX, float eraseCenterY) {
        if (mDrawing == null) {
            return;
        }

        ArrayList<ArrayList<PointF>> result = new ArrayList<>();
        boolean isDrawingChanged = false;
        for (int i = 0; i < mDrawing.size(); i++) {
            ArrayList<PointF> strokePoints = new ArrayList<>();
            for (int j = 0; j < mDrawing.get(i).size(); j++) {

                // For the first point of a stroke, the point is kept if it is outside the circle
                // and dropped if inside; either way it becomes the previous point.
                if (strokePoints.size() == 0 && lastDrawX < 0 && lastDrawY < 0) {
                    if (isInEraserCenterCircle(eraseCenterX, eraseCenterY, mDrawing.get(i).get(j).x, mDrawing.get(i).get(j).y)) {
                        isDrawingChanged = true;
                    } else {
                        strokePoints.add(mDrawing.get(i).get(j));
                    }
                    lastDrawX = mDrawing.get(i).get(j).x;
                    lastDrawY = mDrawing.get(i).get(j).y;
                } else if (strokePoints.size() == 0 && lastDrawX > 0 && lastDrawY > 0) {
                    if (isInEraserCenterCircle(eraseCenterX, eraseCenterY, lastDrawX, lastDrawY)) {
                        if (isInEraserCenterCircle(eraseCenterX, eraseCenterY, mDrawing.get(i).get(j).x, mDrawing.get(i).get(j).y)) {
                            lastDrawX = mDrawing.get(i).get(j).x;
                            lastDrawY = mDrawing.get(i).get(j).y;
                        } else {
                            PointF intersectPoint = getOnePoint_Line_Circle(eraseCenterX, eraseCenterY,
                                    mDrawing.get(i).get(j).x, mDrawing.get(i).get(j).y, lastDrawX, lastDrawY);

                            strokePoints.add(intersectPoint);
                            strokePoints.add(mDrawing.get(i).get(j));

                            lastDrawX = mDrawing.get(i).get(j).x;
                            lastDrawY = mDrawing.get(i).get(j).y;
                        }
                        isDrawingChanged = true;
                    }
                } else {
                    // A kept run enters the circle: the run ends at the crossing between the
                    // previous and current points and is flushed, and the inside point becomes the
                    // previous point.
                    if (isInEraserCenterCircle(eraseCenterX, eraseCenterY, mDrawing.get(i).get(j).x, mDrawing.get(i).get(j).y)) {
                        PointF intersectPoint = getOnePoint_Line_Circle(eraseCenterX, eraseCenterY,
                                mDrawing.get(i).get(j).x, mDrawing.get(i).get(j).y, lastDrawX, lastDrawY);

                        strokePoints.add(intersectPoint);
                        result.add(strokePoints);
                        strokePoints = new ArrayList<>();

                        lastDrawX = mDrawing.get(i).get(j).x;
                        lastDrawY = mDrawing.get(i).get(j).y;
                        isDrawingChanged = true;
                    } else {
                        // Both points are outside, but the segment may still pass through the
                        // circle. With no crossing, the point extends the run; with two, the run
                        // ends at the crossing nearer the previous point, and a new run starts at
                        // the other crossing followed by the current point.
                        PointF[] intersectPoints = getTwoPoint_Line_Circle(eraseCenterX, eraseCenterY,
                                mDrawing.get(i).get(j).x, mDrawing.get(i).get(j).y, lastDrawX, lastDrawY);

                        if (intersectPoints.length == 0) {
                            strokePoints.add(mDrawing.get(i).get(j));
                            lastDrawX = mDrawing.get(i).get(j).x;
                            lastDrawY = mDrawing.get(i).get(j).y;
                        } else if (intersectPoints.length == 2) {
                            strokePoints.add(intersectPoints[0]);
                            result.add(strokePoints);
                            strokePoints = new ArrayList<>();

                            strokePoints.add(intersectPoints[1]);
                            strokePoints.add(mDrawing.get(i).get(j));
                            lastDrawX = mDrawing.get(i).get(j).x;
                            lastDrawY = mDrawing.get(i).get(j).y;

                            isDrawingChanged = true;
                        }
                    }
                }
            }
            if (strokePoints.size() > 0) {
                result.add(strokePoints);
            }

            // The reset makes the next stroke start in the first-point branch.
            lastDrawX = -1;
            lastDrawY = -1;
        }
        // result is made of new lists, so the snapshots on doStack keep the strokes as they were
        // before this erase.
        if (isDrawingChanged) {
            mDrawing = result;
        }
    }
}
