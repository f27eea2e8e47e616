/*
 * Handles taps on a radio button widget without consulting the form focus type. If the reader is
 * adding an annotation whose annotation type and form type both match this widget, the tap goes to
 * the default widget handling. Otherwise the tap flips the checked state, updates the appearance
 * and redraws the page view.
 */
package com.bririzo.ui.proxy.form;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFRadiobuttonWidget;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFDefaultRadiobuttonWidgetImpl extends CPDFWidgetDefaultImpl {

    private CPDFRadiobuttonWidget radiobuttonWidget;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage cpdfPage, CPDFAnnotation cpdfAnnotation) {
        super.onInit(readerView, pageView, cpdfPage, cpdfAnnotation);
        radiobuttonWidget = (CPDFRadiobuttonWidget) cpdfAnnotation;
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (area == null || !area.contains(x, y)) {
            return false;
        }
        if(!checkFocusable()){
            return false;
        }
        // The instanceof test makes the cast below valid; without a CPDFReaderView the tap skips
        // straight to toggling.
        if (radiobuttonWidget != null && readerView != null && readerView instanceof CPDFReaderView) {
            CPDFReaderView readerViewImpl = (CPDFReaderView) readerView;
            if (readerViewImpl.getTouchMode() == CPDFReaderView.TouchMode.ADD_ANNOT && readerViewImpl.getCurrentFocusedType() == radiobuttonWidget.getType() && readerViewImpl.getCurrentFocusedFormType() == radiobuttonWidget.getWidgetType()) {
                return super.onSingleTapUp(x, y);
            }
        }
        // A missing or invalid widget still consumes the tap while changing nothing.
        if (radiobuttonWidget == null || !radiobuttonWidget.isValid() || pageView == null) {
            return true;
        }
        // The state is flipped, not set, so tapping a checked radio button unchecks it. This
        // method changes only this widget.
        radiobuttonWidget.setChecked(!radiobuttonWidget.isChecked());
        radiobuttonWidget.updateAp();
        isDirty = true;
        pageView.invalidate();
        return true;
    }

    @Override
    public CPDFRadiobuttonWidget onGetAnnotation() {
        return radiobuttonWidget;
    }

}
