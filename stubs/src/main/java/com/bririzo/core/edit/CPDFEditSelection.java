// Stands in for the closed PDF engine's content-editing API: a plain Java model of the page's
// text, image and path areas, read from the page with Apache PDFBox.
package com.bririzo.core.edit;

import android.graphics.RectF;

/** One line segment of a text selection, in page space. */
public class CPDFEditSelection {
    private final RectF rect;
    private final CPDFEditCharPlace begin, end;

    CPDFEditSelection(RectF rect, CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        this.rect = rect;
        this.begin = begin;
        this.end = end;
    }

    public RectF getRectF() {
        return new RectF(rect);
    }

    public CPDFEditCharPlace getBeginPlace() {
        return begin;
    }

    public CPDFEditCharPlace getEndPlace() {
        return end;
    }
}
