/*
 * Creates a push-button form field on the page. onInit caches the reader's push-button attribute.
 * onCreateWidget adds the button, places it at getRectF(), and sets its title, font, colours and
 * border from that attribute or from defaults. It then regenerates the button's appearance and
 * shows it in the page view.
 */
package com.bririzo.ui.proxy.attach.form;

import android.graphics.Color;
import android.graphics.RectF;

import com.bririzo.core.annotation.form.CPDFPushbuttonWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.ui.attribute.form.CPDFPushButtonAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFPushButtonWidgetAttachHelper extends CPDFWidgetAttachHelper {

    protected CPDFPushButtonAttr pushButtonAttr;

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        super.onInit(readerView, pageView);
        // This value is read once per init; null selects the defaults inside onCreateWidget.
        pushButtonAttr = readerAttribute.getAnnotAttribute().getPushButtonAttr();
    }

    @Override
    protected boolean onCreateWidget() {
        CPDFPushbuttonWidget widget = (CPDFPushbuttonWidget)tpdfPage.addFormWidget(CPDFWidget.WidgetType.Widget_PushButton);
        if (widget != null && widget.isValid()) {
            RectF rectF = getRectF();
            // The button is already on the page, so it is deleted again if no rectangle can be
            // had.
            if(rectF == null) {
                tpdfPage.deleteAnnotation(widget);
                return false;
            }

            widget.setRect(rectF);
            if(this.pushButtonAttr != null) {
                widget.setFieldName(pushButtonAttr.getFieldName());
                // The attribute's font name is passed on as it is; no Helvetica fallback applies
                // in this branch.
                widget.setFontName(pushButtonAttr.getFontName());
                widget.setButtonTitle(pushButtonAttr.getButtonTitle());
                widget.setFontSize(pushButtonAttr.getFontSize());
                widget.setFontColor(pushButtonAttr.getFontColor());
                widget.setFillColor(pushButtonAttr.getFillColor());
                widget.setBorderColor(pushButtonAttr.getBorderColor());
                widget.setBorderWidth(pushButtonAttr.getBorderWidth());
                widget.setBorderStyles(pushButtonAttr.getBorderStyle());
            }else{
                // Defaults: a button titled "Button" in Helvetica 12, black text on white, and a
                // solid border of width 0.
                widget.setFieldName("");
                widget.setFontName("Helvetica");
                widget.setButtonTitle("Button");
                widget.setFontSize(12f);
                widget.setFontColor(Color.BLACK);
                widget.setFillColor(Color.WHITE);
                widget.setBorderColor(Color.BLACK);
                widget.setBorderWidth(0F);
                widget.setBorderStyles(CPDFWidget.BorderStyle.BS_Solid);
            }
            // The appearance is rebuilt after all settings, then the button is shown; only this
            // path returns true.
            widget.updateAp();
            pageView.addAnnotation(widget, true);
            refreshHQAp();
            return true;
        }
        return false;
    }
}
