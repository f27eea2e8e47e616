/*
 * Handles taps on a checkbox form widget according to the reader's focus type. In form-edit mode a
 * tap focuses the widget and opens its context menu. In form-fill mode it toggles the checked
 * state and reports the attribute change; any other focus type leaves the tap unconsumed.
 */
package com.bririzo.ui.proxy.form;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFCheckboxWidget;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFCheckboxWidgetImpl extends CPDFWidgetDefaultImpl {

    private CPDFCheckboxWidget checkboxWidget;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage cpdfPage, CPDFAnnotation cpdfAnnotation) {
        super.onInit(readerView, pageView, cpdfPage, cpdfAnnotation);
        checkboxWidget = (CPDFCheckboxWidget) cpdfAnnotation;
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        // Taps outside the widget's area are not consumed, so other widgets can handle them.
        if (area == null || !area.contains(x, y)) {
            return false;
        }
        CPDFReaderView.CheckFocusType checkFocusType = checkFocusType();
        if (checkFocusType == CPDFReaderView.CheckFocusType.FORM_EDIT) {
            // Editing needs the checkbox, edit permission and a CPDFReaderView, since the context
            // menu is shown on that view.
            if (checkboxWidget == null || readerView == null || !(readerView instanceof CPDFReaderView) || !canEditWidget()) {
                return false;
            }
            return onSingleTapUpForEditMode(x, y);
        } else if (checkFocusType == CPDFReaderView.CheckFocusType.FORM_FILL) {
            if (checkboxWidget == null || !checkboxWidget.isValid() || pageView == null) {
                return false;
            }
            // Toggling means repeated taps alternate between checked and unchecked.
            checkboxWidget.setChecked(!checkboxWidget.isChecked());
            onAnnotAttrChange();
            pageView.invalidate();
            return true;
        }
        return false;
    }


    private boolean onSingleTapUpForEditMode(float x, float y) {
        if (area != null && area.contains(x, y)) {
            // If the widget cannot take focus, the tap is not consumed.
            if (!checkFocusable()) {
                return false;
            }
            setFocused(true);
            showContextMenu((CPDFReaderView) readerView, pageView, area);
        } else {
            setFocused(false);
        }
        // The tap counts as handled only when the widget ended up focused.
        return isFocused();
    }

    @Override
    public CPDFCheckboxWidget onGetAnnotation() {
        return checkboxWidget;
    }
}
