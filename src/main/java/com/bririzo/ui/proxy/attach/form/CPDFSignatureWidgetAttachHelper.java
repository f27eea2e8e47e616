/*
 * Creates a signature form field on the page. onInit caches the reader's signature-widget
 * attribute. onCreateWidget adds the widget, places it at getRectF(), and applies border and fill
 * settings from that attribute or from defaults. It then rebuilds its appearance and shows it.
 */
package com.bririzo.ui.proxy.attach.form;

import android.graphics.Color;
import android.graphics.RectF;

import com.bririzo.core.annotation.form.CPDFSignatureWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.ui.attribute.form.CPDFSignatureWidgetAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFSignatureWidgetAttachHelper extends CPDFWidgetAttachHelper {

    protected CPDFSignatureWidgetAttr signatureWidgetAttr;

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        super.onInit(readerView, pageView);
        // This value is cached once per init; when it is null, onCreateWidget uses its defaults.
        this.signatureWidgetAttr = readerAttribute.getAnnotAttribute().getSignatureWidgetAttr();
    }

    @Override
    protected boolean onCreateWidget() {
        CPDFSignatureWidget widget = (CPDFSignatureWidget)tpdfPage.addFormWidget(CPDFWidget.WidgetType.Widget_SignatureFields);
        if (widget != null && widget.isValid()) {
            RectF rectF = getRectF();
            // The new widget is deleted again when no rectangle is available, and the method
            // reports failure.
            if(rectF == null) {
                tpdfPage.deleteAnnotation(widget);
                return false;
            }

            widget.setRect(rectF);
            if(signatureWidgetAttr != null) {
                widget.setFieldName(signatureWidgetAttr.getFieldName());
                widget.setBorderStyles(signatureWidgetAttr.getBorderStyle());
                widget.setBorderColor(signatureWidgetAttr.getBorderColor());
                widget.setBorderWidth(signatureWidgetAttr.getBorderWidth());
                widget.setFillColor(signatureWidgetAttr.getFillColor());
            }else{
                // Defaults: an empty field name, a white fill and a solid black border of width 1;
                // no font settings apply here.
                widget.setFieldName("");
                widget.setBorderStyles(CPDFWidget.BorderStyle.BS_Solid);
                widget.setBorderColor(Color.BLACK);
                widget.setFillColor(Color.WHITE);
                widget.setBorderWidth(1f);
            }

            // The appearance is rebuilt only after every property is set, then the widget is
            // shown.
            widget.updateAp();
            pageView.addAnnotation(widget, true);
            refreshHQAp();
            return true;
        }
        return false;
    }
}
