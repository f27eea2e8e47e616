// Stands in for the closed PDF engine: a signature field widget. Backed by Apache PDFBox (the field's
// signature value); a signed field keeps its appearance, an empty one is drawn as a plain frame.
package com.bririzo.core.annotation.form;

import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;

public class CPDFSignatureWidget extends CPDFWidget {
    CPDFSignatureWidget(CPDFPage page, PDAnnotationWidget widget, PDTerminalField field) {
        super(page, widget, field);
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Widget_SignatureFields;
    }

    public boolean isSigned() {
        return ((PDSignatureField) field).getSignature() != null;
    }

    @Override
    protected boolean generateAp() {
        return isSigned() || super.generateAp();
    }
}
