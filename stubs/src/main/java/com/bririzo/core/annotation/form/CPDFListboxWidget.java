// Stands in for the closed PDF engine: a list box widget, a choice field (see ChoiceWidget). Backed by Apache PDFBox.
package com.bririzo.core.annotation.form;

import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;

public class CPDFListboxWidget extends ChoiceWidget {
    CPDFListboxWidget(CPDFPage page, PDAnnotationWidget widget, PDTerminalField field) {
        super(page, widget, field);
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Widget_ListBox;
    }
}
