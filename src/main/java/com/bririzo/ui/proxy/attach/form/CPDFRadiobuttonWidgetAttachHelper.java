/*
 * Creates a radio-button form field on the page. onInit caches the reader's radio-button
 * attribute. onCreateWidget adds the widget, places it at getRectF(), and sets its checked state,
 * check style, colours and border from that attribute or from defaults. It then rebuilds its
 * appearance and shows it.
 */
package com.bririzo.ui.proxy.attach.form;

import android.graphics.Color;
import android.graphics.RectF;

import com.bririzo.core.annotation.form.CPDFRadiobuttonWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.ui.attribute.form.CPDFRadiobuttonAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFRadiobuttonWidgetAttachHelper extends CPDFWidgetAttachHelper {

    protected CPDFRadiobuttonAttr radiobuttonAttr;

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        super.onInit(readerView, pageView);
        // This value is read once here; a null value makes onCreateWidget fall back to its
        // defaults.
        this.radiobuttonAttr = readerAttribute.getAnnotAttribute().getRadiobuttonAttr();
    }

    @Override
    protected boolean onCreateWidget() {
        CPDFRadiobuttonWidget widget = (CPDFRadiobuttonWidget)tpdfPage.addFormWidget(CPDFWidget.WidgetType.Widget_RadioButton);
        if (widget != null && widget.isValid()) {
            RectF rectF = getRectF();
            // The widget added to the page is removed when there is no rectangle, so creation
            // leaves nothing behind on failure.
            if(rectF == null) {
                tpdfPage.deleteAnnotation(widget);
                return false;
            }

            widget.setRect(rectF);
            if(radiobuttonAttr != null) {
                widget.setFieldName(radiobuttonAttr.getFieldName());
                widget.setChecked(radiobuttonAttr.isChecked());
                widget.setCheckStyle(radiobuttonAttr.getCheckStyle());
                widget.setBorderStyles(radiobuttonAttr.getBorderStyle());
                widget.setFillColor(radiobuttonAttr.getFillColor());
                widget.setBorderColor(radiobuttonAttr.getBorderColor());
                widget.setColor(radiobuttonAttr.getColor());
                widget.setBorderWidth(radiobuttonAttr.getBorderWidth());
            }else{
                // Defaults: checked, a red circle on white, a solid black border of width 10, and
                // an empty field name.
                widget.setFieldName("");
                widget.setChecked(true);
                widget.setCheckStyle(CPDFWidget.CheckStyle.CK_Circle);
                widget.setBorderStyles(CPDFWidget.BorderStyle.BS_Solid);
                widget.setFillColor(Color.WHITE);
                widget.setBorderColor(Color.BLACK);
                widget.setColor(Color.RED);
                widget.setBorderWidth(10f);
            }

            // The appearance is regenerated after all properties are set and before the widget is
            // added to the page view and refreshHQAp runs.
            widget.updateAp();
            pageView.addAnnotation(widget, true);
            refreshHQAp();
            return true;
        }
        return false;
    }
}
