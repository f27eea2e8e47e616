// Stands in for the closed PDF engine: a widget of no known field kind. Backed by Apache PDFBox; drawn as a plain frame.
package com.bririzo.core.annotation.form;

import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;

public class CPDFUnkownWidget extends CPDFWidget {
    CPDFUnkownWidget(CPDFPage page, PDAnnotationWidget widget, PDTerminalField field) {
        super(page, widget, field);
    }
}
