// Stands in for the closed PDF engine: a checkbox widget. Backed by Apache PDFBox: its state is the
// widget's /AS and the field's /V; on and off appearances are plain streams with a ZapfDingbats mark.
package com.bririzo.core.annotation.form;

import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;

public class CPDFCheckboxWidget extends CPDFWidget {
    /** Check box styles; the tick is the ZapfDingbats check mark. */
    public enum CheckboxStyle {
        CHECKBOX_TICK(0);

        public final int id;

        CheckboxStyle(int id) {
            this.id = id;
        }

        public static CheckboxStyle valueOf(int id) {
            return CHECKBOX_TICK;
        }
    }

    CPDFCheckboxWidget(CPDFPage page, PDAnnotationWidget widget, PDTerminalField field) {
        super(page, widget, field);
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Widget_CheckBox;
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

    public void setCheckBoxStyle(CheckboxStyle style) {
        setMark(CheckStyle.CK_Check);
    }

    /** The check mark colour. */
    public void setColor(int color) {
        setMarkColor(color);
    }

    @Override
    protected boolean generateAp() {
        return buttonAp("4");
    }
}
