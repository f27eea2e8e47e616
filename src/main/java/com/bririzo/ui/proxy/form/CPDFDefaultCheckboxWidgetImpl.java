/*
 * Handles taps on a checkbox widget without consulting the form focus type. If the reader is
 * adding an annotation of exactly this widget's annotation type and form type, the tap goes to the
 * default widget handling. Otherwise the tap toggles the checked state, updates the appearance and
 * redraws.
 */
package com.bririzo.ui.proxy.form;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFCheckboxWidget;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFDefaultCheckboxWidgetImpl extends CPDFWidgetDefaultImpl {
    private CPDFCheckboxWidget checkboxWidget;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage cpdfPage, CPDFAnnotation cpdfAnnotation) {
        super.onInit(readerView, pageView, cpdfPage, cpdfAnnotation);
        checkboxWidget = (CPDFCheckboxWidget) cpdfAnnotation;

    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (area == null || !area.contains(x, y)) {
            return false;
        }
        if (!checkFocusable()) {
            return false;
        }
        if (checkboxWidget != null && readerView != null && readerView instanceof CPDFReaderView) {
            CPDFReaderView readerViewImpl = (CPDFReaderView) readerView;
            // All three conditions must match. A tap made while adding a different kind of widget
            // falls through and toggles this checkbox.
            if (readerViewImpl.getTouchMode() == CPDFReaderView.TouchMode.ADD_ANNOT && readerViewImpl.getCurrentFocusedType() == checkboxWidget.getType() && readerViewImpl.getCurrentFocusedFormType() == checkboxWidget.getWidgetType()) {
                return super.onSingleTapUp(x, y);
            }
        }
        // The tap is still consumed when the widget is missing or invalid, so nothing else
        // receives it.
        if (checkboxWidget == null || !checkboxWidget.isValid() || pageView == null) {
            return true;
        }
        checkboxWidget.setChecked(!checkboxWidget.isChecked());
        // updateAp runs before isDirty is set and the view is invalidated, so the redraw shows the
        // new state.
        checkboxWidget.updateAp();
        isDirty = true;
        pageView.invalidate();
        return true;
    }

    @Override
    public CPDFCheckboxWidget onGetAnnotation() {
        return checkboxWidget;
    }

}
