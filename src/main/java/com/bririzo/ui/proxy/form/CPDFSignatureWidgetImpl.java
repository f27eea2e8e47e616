/*
 * Draws and handles taps for a signature form field. onInit decodes a tag image from resources,
 * onDraw paints it in the widget's top-left corner only while the field is unsigned, and release
 * recycles it. Form-edit taps go to the base class handling. Form-fill taps are passed to
 * onSignatureWidgetFocused, which is empty here, and are then reported as consumed.
 */
package com.bririzo.ui.proxy.form;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFSignatureWidget;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.R;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFSignatureWidgetImpl extends CPDFWidgetDefaultImpl {

    private CPDFSignatureWidget signatureWidget;
    /**
     * Decoded in onInit and recycled in release; onDraw skips the tag when it is null or already
     * recycled, so drawing after release is harmless.
     */
    private Bitmap bitmap;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage page, CPDFAnnotation annotation) {
        super.onInit(readerView, pageView, page, annotation);
        signatureWidget = (CPDFSignatureWidget) annotation;
        bitmap = BitmapFactory.decodeResource(((View) readerView).getResources(), R.drawable.formsign_tag_2x);
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float pageScale) {
        super.onDraw(context, canvas, pageScale);
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        if (signatureWidget.isSigned()) {
            return;
        }
        RectF scaleArea = new RectF();
        // The widget area is scaled by pageScale into scaleArea, and the tag is sized from that
        // scaled width.
        TMathUtils.scaleRectF(area, scaleArea, pageScale);
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();

        // Tag sits in the top-left corner, at most half the widget width and a fifth of the bitmap size
        float drawWidth = scaleArea.width()/2;
        float ratio = bitmapHeight/bitmapWidth;
        float drawHeight = drawWidth*ratio;
        RectF rectF = new RectF();
        rectF.left = scaleArea.left;
        rectF.top = scaleArea.top;
        // Both caps trigger together because drawHeight is drawWidth times the bitmap's own
        // height-to-width ratio, so the tag keeps its aspect ratio: a 200-wide area with a 100x50
        // bitmap gives 100x50, capped to 20x10, while a 30-wide area gives 15x7.5, uncapped.
        if (drawWidth > bitmapWidth/5){
            rectF.right = rectF.left + bitmapWidth/5;
        }else{
            rectF.right = rectF.left + drawWidth;
        }
        if (drawHeight > bitmapHeight/5){
            rectF.bottom = rectF.top + bitmapHeight/5;
        }else{
            rectF.bottom = rectF.top + drawHeight;
        }

        // The whole bitmap is the source rectangle, scaled into rectF, with no paint.
        canvas.drawBitmap(bitmap, new Rect(0, 0, (int) bitmapWidth, (int) bitmapHeight), rectF, null);
    }

    /**
     * Sets the inherited isDirty flag and, when a page view is attached, asks it to redraw.
     */
    public void refresh() {
        isDirty = true;
        if (pageView != null) {
            pageView.invalidate();
        }
    }

    @Override
    public void release() {
        super.release();
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    public CPDFSignatureWidget onGetAnnotation() {
        return signatureWidget;
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (area != null && area.contains(x, y)) {
            CPDFReaderView.CheckFocusType type = checkFocusType();
            if (type == CPDFReaderView.CheckFocusType.FORM_EDIT) {
                if (signatureWidget == null || readerView == null || !(readerView instanceof CPDFReaderView) || !canEditWidget()) {
                    return false;
                }
                return super.onSingleTapUp(x, y);
            } else if (type == CPDFReaderView.CheckFocusType.FORM_FILL) {
                // Any fill-mode tap inside the area returns true, whatever the hook does.
                onSignatureWidgetFocused(signatureWidget);
                return true;
            }
        }
        return false;
    }

    /**
     * Empty here, so a fill-mode tap has no visible effect unless a subclass overrides this.
     */
    public void onSignatureWidgetFocused(CPDFSignatureWidget signatureWidget) {

    }
}
