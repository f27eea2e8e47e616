/*
 * Handles taps on a list box form widget in the same way as the combo box. In form-edit mode, once
 * editing is allowed, the tap goes to the default widget handling. In form-fill mode it shows a
 * dialog of the option texts. Choosing an entry makes it the single selected index, refreshes the
 * appearance and redraws.
 */
package com.bririzo.ui.proxy.form;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFListboxWidget;
import com.bririzo.core.annotation.form.CPDFWidgetItem;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFListboxWidgetImpl extends CPDFWidgetDefaultImpl {

    private CPDFListboxWidget listboxWidget;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage cpdfPage, CPDFAnnotation cpdfAnnotation) {
        super.onInit(readerView, pageView, cpdfPage, cpdfAnnotation);
        listboxWidget = (CPDFListboxWidget) cpdfAnnotation;
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (area == null || !area.contains(x, y)) {
            return false;
        }
        CPDFReaderView.CheckFocusType checkFocusType = checkFocusType();
        if (checkFocusType == CPDFReaderView.CheckFocusType.FORM_EDIT) {
            // Each condition must hold before the default edit handling runs; otherwise the tap is
            // not consumed.
            if (listboxWidget == null || readerView == null || !(readerView instanceof CPDFReaderView) || !canEditWidget()) {
                return false;
            }
            return super.onSingleTapUp(x, y);
        } else if (checkFocusType == CPDFReaderView.CheckFocusType.FORM_FILL) {
            // The dialog opens without a null check on listboxWidget, and the tap is always
            // consumed.
            onListboxFocused(listboxWidget);
            return true;
        }
        return false;
    }

    public void onListboxFocused(CPDFListboxWidget listboxWidget) {
        String[] choices;
        CPDFWidgetItem[] widgetItems = listboxWidget.getOptions();
        // A widget with no options shows a single empty entry, and choosing it is ignored by the
        // handler below.
        if (widgetItems == null) {
            choices = new String[]{""};
        } else {
            choices = new String[widgetItems.length];
            for (int i = 0; i < widgetItems.length; i++) {
                CPDFWidgetItem widgetItem = widgetItems[i];
                choices[i] = widgetItem.text;
            }
        }

        // The dialog needs a Context, so readerView must also be a View.
        Context contex = ((View) readerView).getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(contex);
        builder.setItems(choices, (dialog, which) -> {
            if (widgetItems == null) {
                return;
            }
            // Only one index is ever stored. Choosing the first entry stores {0}, even if several
            // were selected before.
            listboxWidget.setSelectedIndexes(new int[]{which});
            listboxWidget.updateAp();
            refresh();
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * Sets isDirty and invalidates the page view if one is attached, so the changed selection is
     * drawn.
     */
    public void refresh() {
        isDirty = true;
        if (pageView != null) {
            pageView.invalidate();
        }
    }

    @Override
    public CPDFListboxWidget onGetAnnotation() {
        return listboxWidget;
    }
}
