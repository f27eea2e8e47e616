/*
 * Handles taps on a combo box form widget according to the reader's focus type. In form-edit mode,
 * once editing is allowed, the tap goes to the default widget handling. In form-fill mode it opens
 * a dialog listing the widget's option texts. Picking an entry stores it as the only selected
 * index, updates the appearance and redraws the page view.
 */
package com.bririzo.ui.proxy.form;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFComboboxWidget;
import com.bririzo.core.annotation.form.CPDFWidgetItem;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFComboboxWidgetImpl extends CPDFWidgetDefaultImpl {
    private CPDFComboboxWidget comboboxWidget;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage cpdfPage, CPDFAnnotation cpdfAnnotation) {
        super.onInit(readerView, pageView, cpdfPage, cpdfAnnotation);
        comboboxWidget = (CPDFComboboxWidget) cpdfAnnotation;
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (area == null || !area.contains(x, y)) {
            return false;
        }
        CPDFReaderView.CheckFocusType checkFocusType = checkFocusType();
        if (checkFocusType == CPDFReaderView.CheckFocusType.FORM_EDIT) {
            if (comboboxWidget == null || readerView == null || !(readerView instanceof CPDFReaderView) || !canEditWidget()) {
                return false;
            }
            return super.onSingleTapUp(x, y);
        } else if (checkFocusType == CPDFReaderView.CheckFocusType.FORM_FILL) {
            // The dialog is shown without checking whether comboboxWidget was set, and the tap is
            // always consumed.
            onComboboxFocused(comboboxWidget);
            return true;
        }
        return false;
    }

    public void onComboboxFocused(CPDFComboboxWidget comboboxWidget) {
        String[] choices;
        CPDFWidgetItem[] widgetItems = comboboxWidget.getOptions();
        // With no options the dialog still shows one empty entry, and the click handler below
        // ignores a pick of it.
        if (widgetItems == null) {
            choices = new String[]{""};
        } else {
            choices = new String[widgetItems.length];
            for (int i = 0; i < widgetItems.length; i++) {
                CPDFWidgetItem widgetItem = widgetItems[i];
                choices[i] = widgetItem.text;
            }
        }

        // readerView must be a View here, because its context is needed to build the dialog.
        Context contex = ((View) readerView).getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(contex);
        builder.setItems(choices, (dialog, which) -> {
            if (widgetItems == null) {
                return;
            }
            // The picked position becomes the sole selection. Picking the third entry stores {2}
            // and replaces any earlier selection.
            comboboxWidget.setSelectedIndexes(new int[]{which});
            comboboxWidget.updateAp();
            refresh();
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public CPDFComboboxWidget onGetAnnotation() {
        return comboboxWidget;
    }

    /**
     * Sets isDirty and, when a page view is attached, invalidates it so the new selection is
     * drawn.
     */
    public void refresh() {
        isDirty = true;
        if (pageView != null) {
            pageView.invalidate();
        }
    }
}
