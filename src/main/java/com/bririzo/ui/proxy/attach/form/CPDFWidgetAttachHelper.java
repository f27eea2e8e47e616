/*
 * Turns a drag gesture on a page view into a new form widget. onTouchEvent records the press
 * point, then tracks the drag end once movement passes a threshold. On release it hands off to the
 * subclass's onCreateWidget, while onDraw paints a preview rectangle from the same start and end
 * points. onInit and setPDFPage must both run before touches arrive, or onTouchEvent ignores every
 * event. Subclasses call getRectF to map the preview into page coordinates, and call refreshHQAp
 * once the widget is added.
 */
package com.bririzo.ui.proxy.attach.form;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditManager;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.R;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.proxy.attach.IAnnotAttachHelper;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

abstract class CPDFWidgetAttachHelper implements IAnnotAttachHelper {

    protected CPDFReaderView readerView;

    protected CPDFPageView pageView;

    protected CPDFPage tpdfPage;

    protected CPDFReaderAttribute readerAttribute;

    protected boolean isDragging = false;

    /**
     * Preview rectangle in page view pixels, ordered and clamped by onDraw. getRectF reads it, so
     * the widget takes the rectangle from the most recent draw, not the raw start and end points.
     */
    protected RectF drawRect = new RectF();

    protected Paint prePaint = new Paint();

    protected RectF displayRect = new RectF();

    protected PointF start = new PointF();

    protected PointF end = new PointF();

    /**
     * Builds a default preview paint, used only when the edit configuration provides none.
     */
    private void onInitPrePaint() {
        prePaint.setStyle(Paint.Style.STROKE);
        prePaint.setAntiAlias(true);
        prePaint.setColor(ContextCompat.getColor(((View)readerView).getContext(), R.color.reader_form_pre_bg));
        prePaint.setStrokeWidth(5f);
        prePaint.setStyle(Paint.Style.FILL);
        prePaint.setAlpha(180);
    }

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        this.readerAttribute = readerView.getReaderAttribute();
        CPDFEditManager editManager = readerView.getEditManager();
        if (editManager != null && editManager.getEditConfigBuilder() != null) {
            CPDFEditConfig editConfig = editManager.getEditConfigBuilder().build();
            if (editConfig != null) {
                // The configured paint replaces the field's default. If the configuration returns
                // null, the check below builds a fresh default paint.
                prePaint = editConfig.getFormPreviewPaint();
            }
        }
        if (prePaint == null) {
            prePaint = new Paint();
            onInitPrePaint();
        }
    }

    @Override
    public void setPDFPage(CPDFPage pdfPage) {
        this.tpdfPage = pdfPage;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Nothing can be created without both views and the page, so the event is left unconsumed.
        if (readerView == null || pageView == null || tpdfPage == null) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                {
                    start.set(event.getX(), event.getY());
                    isDragging = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                {
                    // Only start dragging once the pointer has moved more than 10px on both axes
                    if (Math.abs(event.getX() - start.x) > 10 && Math.abs(event.getY() - start.y) > 10) {
                        end.set(event.getX(), event.getY());
                        isDragging = true;
                        pageView.invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // A press and release without enough movement creates nothing and returns false.
                if (isDragging) {
                    isDragging = false;
                    return onCreateWidget();
                }
                return false;
        }
        // Down, move and any other action are consumed, so the rest of the gesture keeps arriving
        // here.
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!isDragging)
            return;

        // Orders the corners so that left is less than right and top is less than bottom, whatever
        // the drag direction. For example, start (100,200) and end (40,260) give left 40, top 200,
        // right 100 and bottom 260.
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
        // Clamps the rectangle to the page view bounds, so both the preview and the created widget
        // stay on the page.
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
        // Insets the rectangle by half the stroke width. With a width of 5, the rectangle above is
        // drawn as (42.5, 202.5, 97.5, 257.5).
        float delta = prePaint.getStrokeWidth() / 2f;
        displayRect.set(drawRect.left + delta, drawRect.top + delta, drawRect.right - delta, drawRect.bottom - delta);
        canvas.drawRect(displayRect, prePaint);
    }

    protected abstract boolean onCreateWidget();

    protected RectF getRectF() {
        RectF rectF = new RectF();
        // Dividing by the view's scale gives unzoomed coordinates. At scale 2, a preview 60px wide
        // becomes 30 wide.
        TMathUtils.scaleRectF(drawRect, rectF, 1 / pageView.getScaleValue());
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        // Returns null when the unzoomed page size is empty, and callers treat that as failure.
        if (pageSize.isEmpty()){
            return null;
        }
        // convertRectToPage maps the unzoomed rectangle into page coordinates, using the unzoomed
        // page size and the reader's crop mode.
        rectF.set(tpdfPage.convertRectToPage(readerView.isCropMode() ,pageSize.width(), pageSize.height(), rectF));
        return rectF;
    }

    protected void refreshHQAp() {
        // The page view's flag limits this forced high-quality refresh: once the page view reports
        // it has refreshed, later calls skip it.
        if (!pageView.isHaveRefreshHQ()) {
            pageView.setForceUpdateHQAp(true);
            pageView.refreshHqAPTask.run();
            pageView.setHaveRefreshHQ();
        }
    }
}
