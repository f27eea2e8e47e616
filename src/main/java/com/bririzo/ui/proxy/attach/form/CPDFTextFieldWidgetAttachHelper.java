/*
 * Creates a text-field form widget on the page. onInit caches the reader's text-field attribute.
 * onCreateWidget adds the widget and places it at getRectF(). It sets its font, line mode,
 * alignment, colours, border and date flag from that attribute or from defaults. It then
 * regenerates the appearance, adds the widget to the page view and refreshes the high-quality
 * appearance.
 */
package com.bririzo.ui.proxy.attach.form;

import android.graphics.Color;
import android.graphics.RectF;

import com.bririzo.core.annotation.CPDFTextAlignment;
import com.bririzo.core.annotation.form.CPDFTextWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.ui.attribute.form.CPDFTextfieldAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFTextFieldWidgetAttachHelper extends CPDFWidgetAttachHelper {

    protected CPDFTextfieldAttr textfieldAttr;

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        super.onInit(readerView, pageView);
        // This value is read once per init; null makes onCreateWidget take its default branch.
        textfieldAttr = readerAttribute.getAnnotAttribute().getTextfieldAttr();
    }

    @Override
    protected boolean onCreateWidget() {
        CPDFTextWidget widget = (CPDFTextWidget) tpdfPage.addFormWidget(CPDFWidget.WidgetType.Widget_TextField);
        if (widget != null && widget.isValid()) {
            RectF rectF = getRectF();
            // The widget is already on the page, so it is deleted when there is no rectangle,
            // leaving no unplaced field.
            if(rectF == null) {
                tpdfPage.deleteAnnotation(widget);
                return false;
            }

            widget.setRect(rectF);
            if(textfieldAttr != null) {
                widget.setFieldName(textfieldAttr.getFieldName());
                widget.setFontName(textfieldAttr.getFontName());
                widget.setFontSize(textfieldAttr.getFontSize());
                widget.setMultiLine(textfieldAttr.isMultiline());
                widget.setFontColor(textfieldAttr.getFontColor());
                widget.setFillColor(textfieldAttr.getFillColor());
                widget.setBorderColor(textfieldAttr.getBorderColor());
                widget.setTextAlignment(textfieldAttr.getTextAlignment());
                // The date flag is true only when the attribute's special type equals
                // TextField_Date; every other value gives false.
                widget.setTextFieldSpecial(textfieldAttr.getTextFiledSpecial() == CPDFTextWidget.TextFiledSpecial.TextField_Date);
                widget.setBorderWidth(textfieldAttr.getBorderWidth());
                widget.setBorderStyles(textfieldAttr.getBorderStyle());
            }else{
                // Defaults: single-line, left-aligned Helvetica 12 in black on white, a solid
                // border of width 0, no date flag, and an empty field name.
                widget.setFieldName("");
                widget.setFontName("Helvetica");
                widget.setFontSize(12f);
                widget.setMultiLine(false);
                widget.setFontColor(Color.BLACK);
                widget.setFillColor(Color.WHITE);
                widget.setBorderColor(Color.BLACK);
                widget.setTextAlignment(CPDFTextAlignment.ALIGNMENT_LEFT);
                widget.setTextFieldSpecial(false);
                widget.setBorderWidth(0F);
                widget.setBorderStyles(CPDFWidget.BorderStyle.BS_Solid);
            }

            // The appearance is rebuilt after all properties are set; true is returned only once
            // the widget is shown.
            widget.updateAp();
            pageView.addAnnotation(widget, true);
            refreshHQAp();
            return true;
        }
        return false;
    }
}
