// Stands in for the closed PDF engine: what combo and list box widgets share. Backed by Apache PDFBox
// (the choice field's options and value), which writes the appearance.
package com.bririzo.core.annotation.form;

import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

abstract class ChoiceWidget extends CPDFWidget {
    ChoiceWidget(CPDFPage page, PDAnnotationWidget widget, PDTerminalField field) {
        super(page, widget, field);
    }

    private PDChoice choice() {
        return (PDChoice) field;
    }

    public CPDFWidgetItem[] getOptions() {
        List<String> texts = choice().getOptionsDisplayValues();
        CPDFWidgetItem[] items = new CPDFWidgetItem[texts.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = new CPDFWidgetItem(texts.get(i));
        }
        return items;
    }

    /** Selects the options at these indexes (their export values become the field value). */
    public void setSelectedIndexes(int[] indexes) {
        synchronized (lock()) {
            changing();
            List<String> values = choice().getOptionsExportValues();
            List<String> selected = new ArrayList<>();
            for (int index : indexes) {
                selected.add(values.get(index));
            }
            try {
                if (selected.size() == 1) {
                    choice().setValue(selected.get(0));
                } else {
                    choice().setValue(selected);
                }
            } catch (IOException e) {
                // the value stays as it was
            }
        }
    }

    /** PDFBox writes the appearance when the value is set again; plain frame with no value. */
    @Override
    protected boolean generateAp() {
        try {
            List<String> value = choice().getValue();
            if (!value.isEmpty()) {
                if (choice().isMultiSelect()) {
                    choice().setValue(value);
                } else {
                    choice().setValue(value.get(0));
                }
                return true;
            }
        } catch (IOException | RuntimeException e) {
            // drawn plain below
        }
        return plainAp(null);
    }
}
