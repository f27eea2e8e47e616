/*
 * Lets the user drag out an ellipse on a page view and, on release, turns it into a circle
 * annotation on the PDF page. onInit binds the views and the shared circle settings, and
 * setPDFPage supplies the target page; onTouchEvent does nothing until both have run. A press
 * loads colors, alpha and border width into the paints. Moves record the drag end and invalidate
 * the page view. onDraw paints the preview and also writes the clamped view-space rectangle into
 * drawRect. Release reads that rectangle, maps it into page coordinates and styles the new
 * annotation from the same settings.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFBorderStyle;
import com.bririzo.core.annotation.CPDFCircleAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.attribute.CPDFCircleAttr;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFCircleAnnotAttachHelper implements IAnnotAttachHelper{

    protected CPDFReaderView readerView;
    protected CPDFPageView pageView;
    protected CPDFPage tpdfPage;
    protected CPDFReaderAttribute readerAttribute;
    protected CPDFCircleAttr circleAttr;
    protected CPDFBorderStyle borderStyle;
    /**
     * Touch positions in page-view pixels: the press point and the latest accepted move point.
     */
    private PointF start = new PointF();
    private PointF end = new PointF();

    private Paint linePaint;
    private Paint fillPaint;
    /**
     * Clamped preview bounds in view pixels. Only onDraw writes them, and release reads them to
     * place the annotation.
     */
    private RectF drawRect;
    private float lineWidth;

    /**
     * True once a move has passed the threshold. It gates both the preview drawing and annotation
     * creation.
     */
    private boolean isDragging = false;

    private RectF displayRect = new RectF();

    public CPDFCircleAnnotAttachHelper() {
        linePaint = new Paint();
        fillPaint = new Paint();
        drawRect = new RectF();
    }

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        // readerView is dereferenced here without a null check, so onInit needs a non-null reader
        // view.
        readerAttribute = this.readerView.getReaderAttribute();
        circleAttr = readerAttribute.getAnnotAttribute().getCircleAttr();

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
        if (readerView == null) return false;
        if (pageView == null) return false;
        if (tpdfPage == null) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                start.set(event.getX(), event.getY());
                isDragging = false;
                linePaint.setColor(circleAttr.getBorderColor());
                linePaint.setAlpha(circleAttr.getBorderAlpha());
                // The width from the settings is the default. A non-null border style overrides it
                // below.
                lineWidth = circleAttr.getBorderWidth();
                borderStyle = circleAttr.getBorderStyle();
                if (borderStyle != null) {
                    switch (borderStyle.getStyle()) {
                        case Border_Solid:
                            linePaint.setStyle(Paint.Style.STROKE);
                            linePaint.setPathEffect(null);
                            break;
                        case Border_Dashed:
                            float[] dashArray = borderStyle.getDashArr();
                            // Android's DashPathEffect needs an even number of at least two
                            // entries, so an empty or odd array falls back to a solid stroke.
                            if (dashArray.length > 0 && dashArray.length % 2 == 0) {
                                linePaint.setStyle(Paint.Style.STROKE);
                                linePaint.setPathEffect(new DashPathEffect(dashArray, 0));
                            } else {
                                linePaint.setStyle(Paint.Style.STROKE);
                                linePaint.setPathEffect(null);
                            }
                            break;
                    }
                    lineWidth = borderStyle.getBorderWidth();
                }
                // The stroke width is the PDF width times the page zoom. For example, width 2 at
                // scale 1.5 gives a 3 px stroke.
                linePaint.setStrokeWidth(lineWidth * pageView.getScaleValue());

                fillPaint.setColor(circleAttr.getFillColor());
                fillPaint.setAlpha(circleAttr.getFillAlpha());

                break;
            case MotionEvent.ACTION_MOVE:
                // Both axes must move more than 10 px from the press, so a drag that is nearly
                // horizontal or vertical never starts a preview.
                if (Math.abs(event.getX() - start.x) > 10 && Math.abs(event.getY() - start.y) > 10) {
                    end.set(event.getX(), event.getY());
                    isDragging = true;
                    pageView.invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap without a qualifying drag creates nothing and reports the event as
                // unhandled.
                if (!isDragging) return false;
                isDragging = false;

                CPDFCircleAnnotation circleAnnotation =
                    (CPDFCircleAnnotation) tpdfPage.addAnnot(CPDFAnnotation.Type.CIRCLE);
                if (circleAnnotation == null || !circleAnnotation.isValid()) {
                    return false;
                }
                circleAnnotation.setBorderColor(circleAttr.getBorderColor());
                circleAnnotation.setBorderAlpha(circleAttr.getBorderAlpha());
                circleAnnotation.setFillColor(circleAttr.getFillColor());
                circleAnnotation.setFillAlpha(circleAttr.getFillAlpha());
                circleAnnotation.setBorderStyle(borderStyle);
                circleAnnotation.setBordEffectType(circleAttr.getEffectType());
                circleAnnotation.setBordEffectIntensity(circleAttr.getEffectIntensity());
                RectF drawRectInPage = new RectF();
                // The zoom is undone first. A view rectangle of 30,60,150,240 at scale 3 becomes
                // 10,20,50,80 in unzoomed page-view units, which convertRectToPage then maps into
                // PDF space for the page size and crop mode.
                TMathUtils.scaleRectF(drawRect, drawRectInPage, 1f / pageView.getScaleValue());
                RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                if (pageSize.isEmpty()) {
                    return false;
                }
                drawRectInPage.set(tpdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), drawRectInPage));
                circleAnnotation.setRect(drawRectInPage);

                // The appearance is regenerated after the rectangle and style are set, so the
                // drawn shape matches them.
                circleAnnotation.updateAp();

                pageView.addAnnotation(circleAnnotation, true);

                break;
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!isDragging) {
            return;
        }

        // Corners are sorted so that dragging up or left still yields a positive rectangle, then
        // clamped to the page view bounds.
        float left = Math.max(0.f, Math.min(start.x, end.x));
        float top = Math.max(0.f, Math.min(start.y, end.y));
        float right = Math.min(pageView.getWidth(), Math.max(start.x, end.x));
        float bottom = Math.min(pageView.getHeight(), Math.max(start.y, end.y));
        drawRect.set(left, top, right, bottom);

        float borderWidth = linePaint.getStrokeWidth();
        // the fill is inset by one and a half border widths
        float fillInset = borderWidth + borderWidth / 2;
        displayRect.set(drawRect.left + borderWidth, drawRect.top + borderWidth,
                drawRect.right - borderWidth, drawRect.bottom - borderWidth);
        canvas.drawOval(
            new RectF(drawRect.left + fillInset, drawRect.top + fillInset,
                drawRect.right - fillInset, drawRect.bottom - fillInset),
            fillPaint);
        // A zero-width border skips the outline but still draws the fill.
        if (borderWidth != 0) {
            canvas.drawOval(displayRect, linePaint);
        }
    }
}
