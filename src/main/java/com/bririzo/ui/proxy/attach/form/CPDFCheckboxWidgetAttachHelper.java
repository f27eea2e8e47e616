/*
 * Creates a checkbox form field on the page. onInit caches the reader's checkbox attribute.
 * onCreateWidget adds a checkbox widget, places it at getRectF() and styles it from that attribute
 * or from fixed defaults. It then rebuilds the widget's appearance, shows it in the page view and
 * refreshes the high-quality appearance.
 */
package com.bririzo.ui.proxy.attach.form;

import android.graphics.Color;
import android.graphics.RectF;

import com.bririzo.core.annotation.form.CPDFCheckboxWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.ui.attribute.form.CPDFCheckboxAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFCheckboxWidgetAttachHelper extends CPDFWidgetAttachHelper {

    protected CPDFCheckboxAttr checkboxAttr;

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        super.onInit(readerView, pageView);
        // This value is read once per init; if it is null, onCreateWidget uses its built-in
        // defaults.
        checkboxAttr = readerAttribute.getAnnotAttribute().getCheckboxAttr();
    }

    @Override
    protected boolean onCreateWidget() {
        CPDFCheckboxWidget widget = (CPDFCheckboxWidget) tpdfPage.addFormWidget(CPDFWidget.WidgetType.Widget_CheckBox);
        if (widget != null && widget.isValid()) {
            RectF rectF = getRectF();
            // The widget is already on the page, so it is deleted again when no rectangle is
            // available, and no unplaced field remains.
            if(rectF == null) {
                tpdfPage.deleteAnnotation(widget);
                return false;
            }

            widget.setRect(rectF);
            if(checkboxAttr != null) {
                widget.setFieldName(checkboxAttr.getFieldName());
                widget.setChecked(checkboxAttr.isChecked());
                widget.setCheckBoxStyle(checkboxAttr.getCheckboxStyle());
                widget.setCheckStyle(checkboxAttr.getCheckStyle());
                widget.setBorderStyles(checkboxAttr.getBorderStyle());
                widget.setFillColor(checkboxAttr.getFillColor());
                widget.setBorderColor(checkboxAttr.getBorderColor());
                widget.setColor(checkboxAttr.getColor());
                widget.setBorderWidth(checkboxAttr.getBorderWidth());
            }else{
                widget.setFieldName("");
                widget.setChecked(true);
                widget.setCheckBoxStyle(CPDFCheckboxWidget.CheckboxStyle.CHECKBOX_TICK);
                widget.setCheckStyle(CPDFWidget.CheckStyle.CK_Check);
                widget.setBorderStyles(CPDFWidget.BorderStyle.BS_Solid);
                widget.setFillColor(Color.WHITE);
                widget.setBorderColor(Color.BLACK);
                widget.setColor(Color.BLACK);
                widget.setBorderWidth(10f);
            }

            // The appearance is rebuilt only after every property is set. true is returned only on
            // this path, after the widget is shown and refreshHQAp has run.
            widget.updateAp();
            pageView.addAnnotation(widget, true);
            refreshHQAp();
            return true;
        }
        return false;
    }
}
