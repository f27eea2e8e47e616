/*
 * Lets the user drag out a rectangle on a page view and turns it into a link annotation on the
 * page. Touch events record the start and current finger points and set a dragging flag. onDraw
 * reads that flag, builds a view-space rectangle clamped to the view and fills it. When the finger
 * lifts, the last drawn rectangle is scaled back out of the zoom, converted to page coordinates
 * and set on a new link annotation. onInit and setPDFPage must both run before touches do
 * anything, and setLinkAction is left empty, so a subclass supplies the link's action.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFLinkAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFLinkAnnotAttachHelper implements IAnnotAttachHelper {

    protected CPDFReaderView readerView;
    protected CPDFPageView pageView;
    protected CPDFPage tpdfPage;
    private Paint paint;
    private PointF firstPoint;
    private PointF lastPoint;
    private boolean isDragging;
    /**
     * Filled only in onDraw and read when the finger lifts, so the annotation gets the rectangle
     * from the most recent draw pass, not from the last move event.
     */
    private RectF drawRect;

    public CPDFLinkAnnotAttachHelper() {
        paint = new Paint();
        firstPoint = new PointF();
        lastPoint = new PointF();
        isDragging = false;
        drawRect = new RectF();
    }

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#1E0071EE"));
    }

    @Override
    public void setPDFPage(CPDFPage CPDFPage) {
        this.tpdfPage = CPDFPage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (readerView == null || pageView == null || tpdfPage == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                firstPoint.set(event.getX(), event.getY());
                isDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Both axes must move more than 10 pixels, so a drag that stays within 10 pixels
                // horizontally or vertically never starts a rectangle.
                if (Math.abs(event.getX() - firstPoint.x) > 10 && Math.abs(event.getY() - firstPoint.y) > 10) {
                    lastPoint.set(event.getX(), event.getY());
                    isDragging = true;
                    pageView.invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // A plain tap creates nothing and reports the event as not handled.
                if (!isDragging) {
                    return false;
                }
                isDragging = false;

                CPDFLinkAnnotation annotation = (CPDFLinkAnnotation) tpdfPage.addAnnot(CPDFAnnotation.Type.LINK);
                if (annotation == null || !annotation.isValid()) {
                    return false;
                }
                RectF dstRect = new RectF();
                // Undoes the zoom: at scale 2 the factor is 0.5, which takes the view rectangle
                // back to its unzoomed size before page conversion.
                TMathUtils.scaleRectF(drawRect, dstRect, 1.0f / pageView.getScaleValue());
                RectF rect = this.readerView.getPageNoZoomSize(pageView.getPageNum());
                if (rect.isEmpty()) {
                    return false;
                }

                // Maps from unzoomed view space, sized by the page's no-zoom width and height,
                // into PDF page coordinates, taking crop mode into account.
                dstRect.set(
                        tpdfPage.convertRectToPage(readerView.isCropMode(), rect.width(), rect.height(), dstRect)
                );

                annotation.setRect(dstRect);

                this.setLinkAction(annotation);

                break;
        }
        return true;
    }

    public void setLinkAction(CPDFLinkAnnotation annotation) {
    }


    @Override
    public void onDraw(Canvas canvas) {
        if (!isDragging) {
            return;
        }
        // Orders the corners so a drag up or to the left still gives a positive rectangle, then
        // clamps it to the view; e.g. dragging from (-20, 30) to (500, 80) in a 400-wide view
        // gives (0, 30, 400, 80).
        drawRect.set(
                Math.min(firstPoint.x, lastPoint.x),
                Math.min(firstPoint.y, lastPoint.y),
                Math.max(firstPoint.x, lastPoint.x),
                Math.max(firstPoint.y, lastPoint.y)
        );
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

        if (drawRect.left <= 0){
            drawRect.left = 0;
        }
        if (drawRect.top <= 0){
            drawRect.top = 0;
        }
        if (drawRect.right >= pageView.getWidth()){
            drawRect.right = pageView.getWidth();
        }
        if (drawRect.bottom >= pageView.getHeight()){
            drawRect.bottom = pageView.getHeight();
        }
        canvas.drawRect(drawRect, paint);
    }

}
