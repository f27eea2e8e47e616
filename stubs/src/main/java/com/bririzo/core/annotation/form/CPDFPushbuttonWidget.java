// Stands in for the closed PDF engine: a push button widget. Backed by Apache PDFBox: the caption is
// /MK /CA, the action the widget's /A; the appearance is a plain frame with the caption.
package com.bririzo.core.annotation.form;

import com.bririzo.core.document.action.CPDFAction;
import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;

public class CPDFPushbuttonWidget extends CPDFWidget {
    CPDFPushbuttonWidget(CPDFPage page, PDAnnotationWidget widget, PDTerminalField field) {
        super(page, widget, field);
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Widget_PushButton;
    }

    public CPDFAction getButtonAction() {
        return CPDFAction.from(widget.getAction());
    }

    public void setButtonTitle(String title) {
        synchronized (lock()) {
            changing();
            mk().setString(COSName.CA, title);
        }
    }

    @Override
    protected boolean generateAp() {
        return plainAp(mk().getString(COSName.CA));
    }
}
