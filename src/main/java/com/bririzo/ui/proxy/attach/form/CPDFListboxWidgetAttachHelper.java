/*
 * Creates a list-box form field on the page. onInit caches the reader's list-box attribute.
 * onCreateWidget adds the widget, sets its rectangle from getRectF(), and styles its font, colours
 * and border from that attribute or from defaults. It then rebuilds its appearance, shows it and
 * refreshes the high-quality appearance.
 */
package com.bririzo.ui.proxy.attach.form;

import android.graphics.Color;
import android.graphics.RectF;
import android.text.TextUtils;

import com.bririzo.core.annotation.form.CPDFListboxWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.ui.attribute.form.CPDFListboxAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFListboxWidgetAttachHelper extends CPDFWidgetAttachHelper {

    protected CPDFListboxAttr listboxAttr;

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        super.onInit(readerView, pageView);
        // This value is cached once here; when it is null, onCreateWidget takes the default
        // branch.
        this.listboxAttr = readerAttribute.getAnnotAttribute().getListboxAttr();
    }
    @Override
    protected boolean onCreateWidget() {
        CPDFListboxWidget widget = (CPDFListboxWidget)tpdfPage.addFormWidget(CPDFWidget.WidgetType.Widget_ListBox);

        if (widget != null && widget.isValid()) {
            RectF rectF = getRectF();
            // With no rectangle, the widget just added to the page is removed and creation reports
            // failure.
            if(rectF == null) {
                tpdfPage.deleteAnnotation(widget);
                return false;
            }
            widget.setRect(rectF);
            if(this.listboxAttr != null) {
                widget.setFieldName(listboxAttr.getFieldName());
                widget.setFontSize(listboxAttr.getFontSize());
                widget.setFontColor(listboxAttr.getFontColor());
                // A null or empty font name in the attribute becomes Helvetica, the same font used
                // by the defaults.
                if (TextUtils.isEmpty(listboxAttr.getFontName())) {
                    widget.setFontName("Helvetica");
                } else {
                    widget.setFontName(listboxAttr.getFontName());
                }
                widget.setFillColor(listboxAttr.getFillColor());
                widget.setBorderColor(listboxAttr.getBorderColor());
                widget.setBorderWidth(listboxAttr.getBorderWidth());
            }else{
                widget.setFieldName("");
                widget.setFontSize(12f);
                widget.setFontColor(Color.BLACK);
                widget.setFontName("Helvetica");
                widget.setFillColor(Color.WHITE);
                widget.setBorderColor(Color.BLACK);
                widget.setBorderWidth(10F);
            }

            // Every setter has run by this point, so the rebuilt appearance reflects all of them.
            widget.updateAp();
            pageView.addAnnotation(widget, true);
            refreshHQAp();
            return true;
        }
        return false;
    }
}
