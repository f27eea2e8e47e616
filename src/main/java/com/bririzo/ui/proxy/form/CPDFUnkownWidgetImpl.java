/*
 * Wraps a CPDFUnkownWidget in the default widget behavior: it keeps the cast annotation from
 * onInit, ignores taps and can force a redraw.
 */
package com.bririzo.ui.proxy.form;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFUnkownWidget;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFUnkownWidgetImpl extends CPDFWidgetDefaultImpl {

    private CPDFUnkownWidget unkownWidget;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFAnnotation annotation) {
        super.onInit(readerView, pageView, pdfPage, annotation);
        this.unkownWidget = (CPDFUnkownWidget) annotation;
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        // Taps are never consumed here.
        return false;
    }

    /**
     * Sets isDirty and, when a page view is attached, invalidates it so it redraws.
     */
    public void refresh() {
        isDirty = true;
        if(pageView != null) {
            pageView.invalidate();
        }
    }

    @Override
    public CPDFUnkownWidget onGetAnnotation() {
        return unkownWidget;
    }
}
