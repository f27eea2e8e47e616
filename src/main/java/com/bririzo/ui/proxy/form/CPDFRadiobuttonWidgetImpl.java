/*
 * Handles taps on a radio button form widget. In form-edit mode, a tap inside its area focuses the
 * widget and opens its context menu. In form-fill mode, the tap flips the checked state and
 * redraws the page view and its annotations.
 */
package com.bririzo.ui.proxy.form;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFRadiobuttonWidget;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFRadiobuttonWidgetImpl extends CPDFWidgetDefaultImpl {

    private CPDFRadiobuttonWidget radiobuttonWidget;

    /**
     * Returns whether the widget is focused after the tap; a tap outside the area clears focus,
     * and a non-focusable widget keeps its focus state and returns false.
     */
    private boolean onSingleTapUpForEditMode(float x, float y) {
        if (area != null && area.contains(x, y)) {
            if (!checkFocusable()) {
                return false;
            }
            setFocused(true);
            showContextMenu(readerView, pageView, area);
        } else {
            setFocused(false);
        }
        return isFocused();
    }

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage page, CPDFAnnotation annotation) {
        super.onInit(readerView, pageView, page, annotation);
        radiobuttonWidget = (CPDFRadiobuttonWidget) annotation;
    }

    @Override
    public CPDFRadiobuttonWidget onGetAnnotation() {
        return radiobuttonWidget;
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (area != null && area.contains(x, y)) {
            CPDFReaderView.CheckFocusType type = checkFocusType();
            if (type == CPDFReaderView.CheckFocusType.FORM_EDIT) {
                if (radiobuttonWidget == null || readerView == null || !(readerView instanceof CPDFReaderView) || !canEditWidget()) {
                    return false;
                }
                return onSingleTapUpForEditMode(x, y);
            } else if (type == CPDFReaderView.CheckFocusType.FORM_FILL) {
                // Returns true even when the widget cannot be toggled, so every fill-mode tap
                // inside the area is consumed.
                if (radiobuttonWidget == null || !radiobuttonWidget.isValid() || pageView == null) {
                    return true;
                }
                // Toggling rather than setting true means a tap on an already checked button
                // unchecks it.
                radiobuttonWidget.setChecked(!radiobuttonWidget.isChecked());
                onAnnotAttrChange();
                pageView.invalidate();
                // the group's other buttons on the page were turned off by the engine
                ((CPDFPageView) pageView).invalidateAnnotation();
                return true;
            }
        }
        return false;
    }
}
