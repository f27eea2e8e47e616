/*
 * Lets the user drag out a rectangle on a page view and adds it to the page as a redaction
 * annotation. Touch events store the start and end points and a dragging flag, and onDraw turns
 * them into an ordered, view-clamped rectangle with a red outline. When the finger lifts, that
 * rectangle is un-zoomed, converted to page coordinates and applied to a new redact annotation
 * styled from the reader's redaction attributes. onInit and setPDFPage must both run before
 * touches are handled.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFRedactAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.attribute.CPDFRedactionAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFRedactAnnotAttachHelper implements IAnnotAttachHelper {

    protected CPDFReaderView readerView;
    protected CPDFPageView pageView;
    protected CPDFPage tpdfPage;
    protected CPDFReaderAttribute readerAttribute;
    /**
     * Read once in onInit; when it is null the fill, text and outline setters are skipped.
     */
    protected CPDFRedactionAttr redactionAttr;

    private PointF start;
    private PointF end;
    private Paint linePaint;
    private RectF drawRect;
    private boolean isDragging;
    /**
     * drawRect is the clamped drag area in view pixels and is what gets converted when the finger
     * lifts; displayRect is only the inset copy used to paint the outline.
     */
    private RectF displayRect;

    public CPDFRedactAnnotAttachHelper() {
        start = new PointF();
        end = new PointF();
        linePaint = new Paint();
        drawRect = new RectF();
        isDragging = false;
        displayRect = new RectF();

    }

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        this.readerAttribute = readerView.getReaderAttribute();
        this.redactionAttr = this.readerAttribute.getAnnotAttribute().getRedactionAttr();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.RED);
        linePaint.setStrokeWidth(5);
    }

    @Override
    public void setPDFPage(CPDFPage tpdfPage) {
        this.tpdfPage = tpdfPage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (readerView == null || pageView == null || tpdfPage == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                start.set(event.getX(), event.getY());
                isDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Both axes must travel more than 10 pixels before a rectangle counts, so a purely
                // horizontal or vertical swipe never starts one.
                if (Math.abs(event.getX() - start.x) > 10 && Math.abs(event.getY() - start.y) > 10) {
                    end.set(event.getX(), event.getY());
                    isDragging = true;
                    pageView.invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Without a drag the event is left unhandled and no annotation is added.
                if (!isDragging) {
                    return false;
                }
                isDragging = false;
                CPDFRedactAnnotation annotation = (CPDFRedactAnnotation) tpdfPage.addAnnot(CPDFAnnotation.Type.REDACT);
                if (annotation == null || !annotation.isValid()) {
                    return false;
                }

                if (redactionAttr != null) {
                    annotation.setFillColor(redactionAttr.getFillColor());
                    annotation.setTextDa(redactionAttr.getTextAttribute());
                    annotation.setOutlineColor(redactionAttr.getOutlineColor());
                }

                RectF dstRect = new RectF();
                // drawRect holds the value from the last onDraw call; dividing out the zoom, e.g.
                // a factor of 0.5 at scale 2, takes it back to unzoomed view size.
                TMathUtils.scaleRectF(drawRect, dstRect, 1.0f / pageView.getScaleValue());
                RectF rect = this.readerView.getPageNoZoomSize(pageView.getPageNum());
                if (rect.isEmpty()) {
                    return false;
                }

                // The unzoomed page size and crop mode let the page convert view space into PDF
                // page coordinates.
                dstRect.set(
                        tpdfPage.convertRectToPage(readerView.isCropMode(), rect.width(), rect.height(), dstRect)
                );

                annotation.setRect(dstRect);
                // The appearance is rebuilt after the rect and style are set, so it reflects both
                // before the page view receives the annotation.
                annotation.updateAp();
                pageView.addAnnotation(annotation, false);

                break;
        }
        return true;
    }
    @Override
    public void onDraw(Canvas canvas) {
        if (!isDragging) {
            return;
        }
        // Ordering each axis keeps left below right and top below bottom whatever the drag
        // direction; e.g. start (200, 50) and end (80, 120) give (80, 50, 200, 120).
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

        // Clamping keeps the outline inside the view; a drag past the right edge of a 400-wide
        // view stops at 400.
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

        // Inset by half the stroke width so the outline stays inside the dragged area
        float linWidth = linePaint.getStrokeWidth() / 2;
        // With the stroke width of 5 the inset is 2.5, so a drawRect of (0, 0, 100, 50) is painted
        // at (2.5, 2.5, 97.5, 47.5).
        displayRect.set(
                drawRect.left + linWidth,
                drawRect.top + linWidth,
                drawRect.right - linWidth,
                drawRect.bottom - linWidth
        );
        canvas.drawRect(displayRect, linePaint);
    }
}
