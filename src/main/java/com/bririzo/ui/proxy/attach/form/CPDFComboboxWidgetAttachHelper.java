/*
 * Creates a combo-box form field on the page. onInit caches the reader's combo-box attribute.
 * onCreateWidget adds the widget, places it at getRectF(), and applies font, colour and border
 * settings from that attribute or from defaults. It then rebuilds the widget's appearance and
 * shows it.
 */
package com.bririzo.ui.proxy.attach.form;

import android.graphics.Color;
import android.graphics.RectF;
import android.text.TextUtils;

import com.bririzo.core.annotation.form.CPDFComboboxWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.ui.attribute.form.CPDFComboboxAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFComboboxWidgetAttachHelper extends CPDFWidgetAttachHelper {

    protected CPDFComboboxAttr comboboxAttr;

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        super.onInit(readerView, pageView);
        // This value is read once per init; a null value makes onCreateWidget use its built-in
        // defaults.
        this.comboboxAttr = readerAttribute.getAnnotAttribute().getComboboxAttr();
    }

    @Override
    protected boolean onCreateWidget() {
        CPDFComboboxWidget widget = (CPDFComboboxWidget)tpdfPage.addFormWidget(CPDFWidget.WidgetType.Widget_ComboBox);
        if (widget != null && widget.isValid()) {
            RectF rectF = getRectF();
            // The freshly added widget is deleted again when there is no rectangle, so a failed
            // placement leaves nothing on the page.
            if(rectF == null) {
                tpdfPage.deleteAnnotation(widget);
                return false;
            }
            widget.setRect(rectF);
            if(comboboxAttr != null) {
                widget.setFieldName(comboboxAttr.getFieldName());
                widget.setFontSize(comboboxAttr.getFontSize());
                widget.setFontColor(comboboxAttr.getFontColor());
                // TextUtils.isEmpty is true for both null and empty names, and either one falls
                // back to Helvetica.
                if (TextUtils.isEmpty(comboboxAttr.getFontName())) {
                    widget.setFontName("Helvetica");
                } else {
                    widget.setFontName(comboboxAttr.getFontName());
                }
                widget.setFillColor(comboboxAttr.getFillColor());
                widget.setBorderColor(comboboxAttr.getBorderColor());
                widget.setBorderWidth(comboboxAttr.getBorderWidth());
            }else{
                widget.setFieldName("");
                widget.setFontSize(12f);
                widget.setFontColor(Color.BLACK);
                widget.setFontName("Helvetica");
                widget.setFillColor(Color.WHITE);
                widget.setBorderColor(Color.BLACK);
                widget.setBorderWidth(10F);
            }

            // The appearance is rebuilt after all properties are set and before the widget is
            // added to the page view.
            widget.updateAp();
            pageView.addAnnotation(widget, true);
            refreshHQAp();
            return true;
        }
        return false;
    }
}
