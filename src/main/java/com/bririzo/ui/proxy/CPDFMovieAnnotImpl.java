/*
 * Movie annotation proxy that keeps the annotation cast to its movie type. A tap inside the
 * inherited area calls onTouchMovieAnnot, which does nothing here and can be overridden.
 */
package com.bririzo.ui.proxy;

import android.graphics.RectF;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFMovieAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFMovieAnnotImpl extends CPDFAnnotDefaultImpl {
    private CPDFMovieAnnotation movieAnnotation;
    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFAnnotation annotation) {
        super.onInit(readerView, pageView, pdfPage, annotation);
        // Throws ClassCastException for any other annotation type.
        movieAnnotation = (CPDFMovieAnnotation) annotation;
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (super.area != null && super.area.contains(x, y)) {
            onTouchMovieAnnot(movieAnnotation);
            // The tap is consumed without any change to focus.
            return true;
        }
        return false;
    }

    public void onTouchMovieAnnot(CPDFMovieAnnotation annotation){

    }
}
