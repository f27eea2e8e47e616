/*
 * Lets the user draw a rectangle annotation on a page by dragging a finger. A touch-down copies
 * the current border and fill settings from the reader's square attributes into two paints. Moves
 * past a small threshold record the end point, mark a drag and request a redraw, and onDraw turns
 * the start and end points into a clamped preview rectangle kept in drawRect. On touch-up that
 * last drawRect is scaled back to unzoomed size, converted to page coordinates and stored on a new
 * square annotation added to the page. onInit and setPDFPage must run first, or onTouchEvent
 * ignores events.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFBorderStyle;
import com.bririzo.core.annotation.CPDFSquareAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.attribute.CPDFSquareAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFSquareAnnotAttachHelper implements IAnnotAttachHelper{


    protected CPDFSquareAttr squareAttr;
    protected CPDFReaderView readerView;
    protected CPDFPageView pageView;
    protected CPDFPage tpdfPage;
    protected CPDFReaderAttribute readerAttribute;
    protected CPDFBorderStyle borderStyle;
    /**
     * Touch-down and latest accepted move positions, in page view pixels.
     */
    private PointF start = new PointF();
    private PointF end = new PointF();
    private Paint linePaint = new Paint();
    private Paint fillPaint = new Paint();
    /**
     * Written by onDraw and read on ACTION_UP, so the saved rectangle is exactly the last one
     * drawn, clamping included.
     */
    private RectF drawRect = new RectF();
    private float lineWidth;
    /**
     * Set only after a move passes the threshold; onDraw draws nothing and ACTION_UP adds nothing
     * while it is false.
     */
    private boolean isDragging = false;
    private RectF displayRect = new RectF();

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        readerAttribute = readerView.getReaderAttribute();
        squareAttr = readerAttribute.getAnnotAttribute().getSquareAttr();

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
    }

    @Override
    public void setPDFPage(CPDFPage tpdfPage) {
        this.tpdfPage = tpdfPage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false so the event is left unconsumed until onInit and setPDFPage have supplied
        // these references.
        if (readerView == null || pageView == null || tpdfPage == null) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                start.set(event.getX(), event.getY());
                isDragging = false;
                // Settings are read again on each touch-down, so a change in the attributes
                // applies from the next rectangle on.
                linePaint.setColor(squareAttr.getBorderColor());
                linePaint.setAlpha(squareAttr.getBorderAlpha());
                lineWidth = squareAttr.getBorderWidth();
                CPDFBorderStyle style = squareAttr.getBorderStyle();
                borderStyle = style;
                if (style != null) {
                    switch (borderStyle.getStyle()) {
                        case Border_Solid:
                            linePaint.setStyle(Paint.Style.STROKE);
                            linePaint.setPathEffect(null);
                            break;
                        case Border_Dashed:
                            float[] dashArr = borderStyle.getDashArr();
                            // DashPathEffect needs an even number of intervals, at least two; any
                            // other array falls back to a solid border.
                            if (dashArr.length > 0 && dashArr.length % 2 == 0) {
                                linePaint.setStyle(Paint.Style.STROKE);
                                linePaint.setPathEffect(new DashPathEffect(dashArr, 0f));
                            } else {
                                linePaint.setStyle(Paint.Style.STROKE);
                                linePaint.setPathEffect(null);
                            }
                        default:
                            break;
                    }
                    // When a border style is set, its width replaces the width taken from the
                    // square attributes.
                    lineWidth = borderStyle.getBorderWidth();
                }
                // The stroke is scaled to the current zoom, e.g. a width of 2 at scale 1.5 gives a
                // 3 px stroke.
                linePaint.setStrokeWidth(lineWidth * pageView.getScaleValue());
                fillPaint.setColor(squareAttr.getFillColor());
                fillPaint.setAlpha(squareAttr.getFillAlpha());
                break;
            case MotionEvent.ACTION_MOVE:
                // Both axes must move more than 10 px, so a drag from (100,100) to (150,105) is
                // ignored because it moves only 5 px vertically.
                if (Math.abs(event.getX() - start.x) > 10 && Math.abs(event.getY() - start.y) > 10) {
                    end.set(event.getX(), event.getY());
                    isDragging = true;
                    pageView.invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap with no qualifying drag creates nothing and returns false.
                if (!isDragging) {
                    return false;
                }
                isDragging = false;
                CPDFSquareAnnotation square = (CPDFSquareAnnotation) tpdfPage.addAnnot(CPDFAnnotation.Type.SQUARE);
                if (square != null && square.isValid()) {
                    square.setBorderColor(squareAttr.getBorderColor());
                    square.setBorderAlpha(squareAttr.getBorderAlpha());
                    square.setFillColor(squareAttr.getFillColor());
                    square.setFillAlpha(squareAttr.getFillAlpha());
                    square.setBorderStyle(borderStyle);
                    square.setBordEffectType(squareAttr.getEffectType());
                    square.setBordEffectIntensity(squareAttr.getEffectIntensity());

                    // This local shadows the field; the field holds view pixels, and dividing by
                    // the scale gives unzoomed size, e.g. a 300 px width at scale 2 becomes 150.
                    RectF drawRect = new RectF();
                    TMathUtils.scaleRectF(this.drawRect, drawRect,  1 / pageView.getScaleValue());
                    RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                    // An empty unzoomed page size cannot be converted to page coordinates, so the
                    // gesture is abandoned.
                    if (pageSize.isEmpty()) {
                        return false;
                    }
                    drawRect.set(tpdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), drawRect));
                    square.setRect(drawRect);
                    square.updateAp();
                    pageView.addAnnotation(square, true);
                } else {
                    return false;
                }
                break;
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!isDragging) {
            return;
        }
        // Ordering the coordinates lets a drag in any direction produce a rectangle with left <
        // right and top < bottom.
        if (start.x < end.x) {
            drawRect.left = start.x;
            drawRect.right = end.x;
        } else {
            drawRect.left = end.x;
            drawRect.right = start.x;
        }
        if (start.y < end.y) {
            drawRect.top = start.y;
            drawRect.bottom = end.y;
        } else {
            drawRect.top = end.y;
            drawRect.bottom = start.y;
        }
        // Clamps the rectangle to the page view's bounds.
        if (drawRect.left <= 0) {
            drawRect.left = 0;
        }
        if (drawRect.top <= 0) {
            drawRect.top = 0;
        }
        if (drawRect.right >= pageView.getWidth()) {
            drawRect.right = pageView.getWidth();
        }
        if (drawRect.bottom >= pageView.getHeight()) {
            drawRect.bottom = pageView.getHeight();
        }
        // With a 4 px stroke, center is 2 and margin 8: the border line sits 6 px inside drawRect
        // and spans 4 to 8, so the fill, inset 8, starts at the stroke's inner edge.
        float center = linePaint.getStrokeWidth() / 2;
        float margin = linePaint.getStrokeWidth() * 2;
        // Fill and border are inset from the dragged rectangle by multiples of the stroke width
        displayRect.set(drawRect.left + margin, drawRect.top + margin, drawRect.right - margin, drawRect.bottom - margin);
        RectF rectF = new RectF(drawRect.left + center * 3, drawRect.top + center * 3, drawRect.right - center * 3, drawRect.bottom - center * 3);
        canvas.drawRect(displayRect, fillPaint);
        canvas.drawRect(rectF, linePaint);
    }
}
