/*
 * Handles drawing and taps for a text form widget. Each draw fills the widget's scaled area with a
 * paint set up in onInit, on top of the default drawing. A focusable tap goes to the default
 * widget handling when the reader is adding this exact kind of widget. Otherwise it asks the page
 * view to open an input box bound to this proxy.
 */
package com.bririzo.ui.proxy.form;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFTextWidget;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFDefaultTextWidgetImpl extends CPDFWidgetDefaultImpl {

    private CPDFTextWidget textWidget;

    private Paint paint;

    private RectF drawRect = new RectF();

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage cpdfPage, CPDFAnnotation cpdfAnnotation) {
        super.onInit(readerView, pageView, cpdfPage, cpdfAnnotation);
        textWidget = (CPDFTextWidget) cpdfAnnotation;
        // The paint is created once per initialisation and reused by every onDraw call.
        paint = new Paint();
        paint.setColor(0x1E0071EE);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float pageScale) {
        // The superclass draws first, so the fill is painted over its output.
        super.onDraw(context, canvas, pageScale);
        // The area is scaled by pageScale into canvas units. For example, an area 100 wide at
        // pageScale 1.5 is filled 150 wide.
        TMathUtils.scaleRectF(area, drawRect, pageScale);
        canvas.drawRect(drawRect, paint);
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (area == null || !area.contains(x, y)) {
            return false;
        }
        if(!checkFocusable()){
            return false;
        }
        if (textWidget != null && readerView != null && readerView instanceof CPDFReaderView) {
            CPDFReaderView readerViewImpl = (CPDFReaderView) readerView;
            // Only an exact match of touch mode, annotation type and form type sends the tap to
            // the default handling.
            if (readerViewImpl.getTouchMode() == CPDFReaderView.TouchMode.ADD_ANNOT && readerViewImpl.getCurrentFocusedType() == textWidget.getType() && readerViewImpl.getCurrentFocusedFormType() == textWidget.getWidgetType()) {
                return super.onSingleTapUp(x, y);
            }
        }

        // Any other focusable tap opens the input box and is consumed.
        onTextWidgetFocused();
        return true;
    }

    public void onTextWidgetFocused() {
        // Only a CPDFPageView can create the input box. With any other page view nothing happens,
        // yet onSingleTapUp still reports the tap as handled.
        if (pageView == null || !(pageView instanceof CPDFPageView)) {
            return;
        }
        CPDFPageView cpdfPageView = (CPDFPageView) pageView;
        cpdfPageView.createInputBox(this);
    }

    @Override
    public CPDFTextWidget onGetAnnotation() {
        return textWidget;
    }

}
