// Stands in for the closed PDF engine: a radiobutton widget. Backed by Apache PDFBox: its state is the
// widget's /AS and the field's /V; on and off appearances are plain streams with a ZapfDingbats mark.
package com.bririzo.core.annotation.form;

import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;

public class CPDFRadiobuttonWidget extends CPDFWidget {
    CPDFRadiobuttonWidget(CPDFPage page, PDAnnotationWidget widget, PDTerminalField field) {
        super(page, widget, field);
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Widget_RadioButton;
    }

    public boolean isChecked() {
        return isOn();
    }

    public void setChecked(boolean checked) {
        setOn(checked);
    }

    public void setCheckStyle(CheckStyle style) {
        setMark(style);
    }

    /** The check mark colour. */
    public void setColor(int color) {
        setMarkColor(color);
    }

    @Override
    protected boolean generateAp() {
        return buttonAp("l");
    }
}
