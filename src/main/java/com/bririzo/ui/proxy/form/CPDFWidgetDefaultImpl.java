/*
 * Draws and manages form-field widget annotations in the reader. Each draw pass runs the base
 * drawing and then shades the field's area when form highlighting is on. Focus checks map the
 * reader's view mode to whether a widget may be edited, filled, or neither. Geometry changes go to
 * the document on a background job. The job converts the on-screen area to page coordinates, sets
 * the widget rect, regenerates its appearance and then invalidates the page view. onInit must run
 * before onDraw, because the paints are created there.
 */
package com.bririzo.ui.proxy.form;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFSignatureWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.core.annotation.form.CPDFWidget.WidgetType;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.R;
import com.bririzo.ui.proxy.CPDFAnnotDefaultImpl;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.CPDFReaderView.CheckFocusType;
import com.bririzo.ui.reader.CPDFReaderView.TouchMode;
import com.bririzo.ui.reader.CPDFReaderView.ViewMode;
import com.bririzo.ui.reader.IPDFErrorMessageCallback;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFWorker;

public class CPDFWidgetDefaultImpl extends CPDFAnnotDefaultImpl {

    /**
     * Multiply-blended tint for fields with no fill color of their own; null until onInit runs.
     */
    private Paint paint;

    /**
     * Source-over tint for fields that already have a fill color.
     */
    private Paint paintHighlight;

    private void initPaint(Context context) {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        // Multiply darkens the page only where the tint is below white, so content under the field
        // still shows through.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        int color = ContextCompat.getColor(context, R.color.reader_form_pre_bg);
        // Compositing the resource color over opaque white gives an opaque tint with no alpha of
        // its own.
        paint.setColor(ColorUtils.compositeColors(color, Color.WHITE));

        paintHighlight = new Paint();
        paintHighlight.setStyle(Paint.Style.FILL);
        paintHighlight.setAntiAlias(true);
        paintHighlight.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        int colorHL = ContextCompat.getColor(context, R.color.reader_form_pre_bg_highlight);
        paintHighlight.setColor( colorHL);
    }

    /**
     * A color value of 0 counts as absent, so this is true only when neither fill nor border is
     * set.
     */
    private boolean isNoBorderAndNoBg() {
        CPDFWidget widget = (CPDFWidget) pdfAnnotation;
        int fillColor = widget.getFillColor();
        int borderColor = widget.getBorderColor();
        if (fillColor == 0 && borderColor == 0) {
            return true;
        }
        return false;
    }

    /**
     * Any non-zero fill, even a translucent one, counts as a background.
     */
    private boolean haveBg() {
        int fillColor = ((CPDFWidget) pdfAnnotation).getFillColor();
        if (fillColor == 0) {
            return false;
        }
        return true;
    }


    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage page, CPDFAnnotation pdfAnnotation) {
        super.onInit(readerView, pageView, page, pdfAnnotation);

        // The paints read color resources, so readerView is cast to View to reach its context.
        Context context = ((View) readerView).getContext();
        initPaint(context);
    }

    @Override
    public boolean checkFocusable() {
        // A null reader refuses silently, while any mode other than FORM or ALL raises
        // CANNOT_EDIT_FORM.
        if (readerView == null) {
            return false;
        }
        ViewMode viewMode = ((CPDFReaderView) readerView).getViewMode();
        // An empty branch means focus is allowed, and control falls through to return true.
        if (viewMode == ViewMode.FORM || viewMode == ViewMode.ALL) {

        }else{
            onErrorWarn(IPDFErrorMessageCallback.ErrorId.CANNOT_EDIT_FORM);
            return false;
        }
        return true;
    }

    @Override
    public CheckFocusType checkFocusType() {
        // FORM or ALL gives FORM_EDIT, VIEW gives FORM_FILL, and any other mode warns and gives
        // NONE; unlike checkFocusable, VIEW is accepted here.
        if (readerView == null) {
            return CheckFocusType.NONE;
        }
        ViewMode viewMode = ((CPDFReaderView) readerView).getViewMode();
        if (viewMode == ViewMode.FORM || viewMode == ViewMode.ALL) {
            return CheckFocusType.FORM_EDIT;
        } else if (viewMode == ViewMode.VIEW) {
            return CheckFocusType.FORM_FILL;
        }else{
            onErrorWarn(IPDFErrorMessageCallback.ErrorId.CANNOT_EDIT_FORM);
            return CheckFocusType.NONE;
        }
    }

    protected boolean canEditWidget() {
        if (readerView == null) {
            return false;
        }

        // Editing is allowed only in the ADD_ANNOT or BROWSE touch modes.
        return ((CPDFReaderView) readerView).getTouchMode() == TouchMode.ADD_ANNOT || ((CPDFReaderView) readerView).getTouchMode() == TouchMode.BROWSE;
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        // The background shade is drawn after, and so on top of, the base drawing.
        super.onDraw(context, canvas, scale);
        onDrawBg(canvas, scale);
    }

    @Override
    protected void updateAnnotAttr() {
        if (readerView != null) {
            // Cancelling the pending job first leaves only the latest geometry queued when changes
            // come quickly.
            readerView.cancelJob(updateAnnotAttrTask);
            updateAnnotAttrTask = new CPDFWorker.Job<Boolean>() {

                @Override
                public Boolean doInBackground() {
                    // Fields are re-checked inside the job because they may be cleared before the
                    // worker runs it.
                    if (readerView == null || pageView == null || pdfPage == null || area == null || area.isEmpty() || pdfAnnotation == null) {
                        return false;
                    }
                    // The unzoomed page size and crop mode are the frame for converting the
                    // view-space area; an empty size aborts.
                    RectF size = readerView.getPageNoZoomSize(pageView.getPageNum());
                    if (size.isEmpty()) {
                        return false;
                    }
                    boolean isCropMode = readerView.isCropMode();
                    RectF rectF =
                            pdfPage.convertRectToPage(isCropMode, size.width(), size.height(), area);

                    CPDFWidget widget = (CPDFWidget) pdfAnnotation;
                    boolean result = widget.setRect(rectF);
                    if (result) {
                        // Signature fields regenerate their appearance only while unsigned and
                        // always notify once setRect succeeds. Other widgets notify only when
                        // updateAp reports a change.
                        if (widget.getWidgetType() == WidgetType.Widget_SignatureFields) {
                            if (!((CPDFSignatureWidget) widget).isSigned()) {
                                widget.updateAp();
                            }
                            onAnnotAttrChange();
                        } else {
                            boolean updated = widget.updateAp();
                            if (updated) {
                                onAnnotAttrChange();
                            }
                        }
                        // True whenever setRect succeeded, even with no appearance update, so the
                        // page still redraws.
                        return true;
                    } else {
                        return false;
                    }
                }

                @Override
                public void onPostExecute(Boolean result) {
                    if (result && pageView != null) {
                        pageView.invalidate();
                    }
                }
            };
            readerView.equeueJob(updateAnnotAttrTask);
        }

    }

    protected void onDrawBg(Canvas canvas, float scale) {
        // Focused and read-only widgets get no shade.
        if (isFocused()) {
            return;
        }
        if (pdfAnnotation.isReadOnly()) {
            return;
        }
        // Both branches draw only while form-field highlighting is enabled. A filled field gets
        // the source-over paint, and an unfilled field gets the multiply tint.
        if (haveBg()) {
            if (((CPDFReaderView) readerView).isFormFieldHighlight()) {
                RectF rect = new RectF();
                // The area is scaled into a fresh rect at the current zoom before drawing.
                TMathUtils.scaleRectF(area, rect, scale);
                canvas.drawRect(rect, paintHighlight);
            }
        }else{
            if (((CPDFReaderView) readerView).isFormFieldHighlight()) {
                RectF rect = new RectF();
                TMathUtils.scaleRectF(area, rect, scale);
                canvas.drawRect(rect, paint);
            }
        }

    }

}
