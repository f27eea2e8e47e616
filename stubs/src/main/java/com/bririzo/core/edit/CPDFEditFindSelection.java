// Stands in for the closed PDF engine's content-editing API: a plain Java model of the page's
// text, image and path areas, read from the page with Apache PDFBox.
package com.bririzo.core.edit;

import android.graphics.RectF;

import java.util.List;

/** One find match inside a text area. */
public class CPDFEditFindSelection {
    private final CPDFEditTextArea area;
    private final CPDFEditCharRange range;
    private final List<RectF> rects;
    private CPDFEditCharRange replaceRange;

    CPDFEditFindSelection(CPDFEditTextArea area, CPDFEditCharRange range, List<RectF> rects) {
        this.area = area;
        this.range = range;
        this.rects = rects;
    }

    public CPDFEditTextArea getTextArea() {
        return area;
    }

    public CPDFEditCharRange getCharRange() {
        return range;
    }

    public List<RectF> getSelections() {
        return rects;
    }

    public void setCharReplaceRange(CPDFEditCharRange range) {
        replaceRange = range;
    }

    public CPDFEditCharRange getCharReplaceRange() {
        return replaceRange;
    }
}
