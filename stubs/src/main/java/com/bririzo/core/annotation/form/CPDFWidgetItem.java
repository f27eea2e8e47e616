// Stands in for the closed PDF engine: one option of a choice field (plain Java).
package com.bririzo.core.annotation.form;

public class CPDFWidgetItem {
    public String text;

    CPDFWidgetItem(String text) {
        this.text = text;
    }
}
