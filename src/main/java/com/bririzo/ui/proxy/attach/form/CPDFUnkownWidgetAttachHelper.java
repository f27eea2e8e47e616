/*
 * Creates a form widget of the unknown type over the rectangle the user dragged. It relies on the
 * drag tracking and coordinate conversion inherited from CPDFWidgetAttachHelper, and places the
 * widget on the page view with a thin black border and a white fill.
 */
package com.bririzo.ui.proxy.attach.form;

import android.graphics.Color;
import android.graphics.RectF;

import com.bririzo.core.annotation.form.CPDFUnkownWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFUnkownWidgetAttachHelper extends CPDFWidgetAttachHelper {

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        super.onInit(readerView, pageView);
    }

    @Override
    protected boolean onCreateWidget() {
        CPDFUnkownWidget unkownWidget = (CPDFUnkownWidget) tpdfPage.addFormWidget(CPDFWidget.WidgetType.Widget_Unknown);
        if (unkownWidget != null && unkownWidget.isValid()) {
            RectF rectF = getRectF();
            // A null rectangle means the page size was empty. The widget has already been added to
            // the page, so it is deleted again before reporting failure.
            if(rectF == null) {
                tpdfPage.deleteAnnotation(unkownWidget);
                return false;
            }
            unkownWidget.setRect(rectF);
            unkownWidget.setFieldName("");
            unkownWidget.setBorderStyles(CPDFWidget.BorderStyle.BS_Solid);
            unkownWidget.setBorderColor(Color.BLACK);
            unkownWidget.setFillColor(Color.WHITE);
            unkownWidget.setBorderWidth(1f);
            // updateAp runs after every property is set so that it sees the final border and fill
            // values.
            unkownWidget.updateAp();
            pageView.addAnnotation(unkownWidget, true);
            refreshHQAp();
            return true;
        }
        return false;
    }
}
