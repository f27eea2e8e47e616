// Stands in for the closed PDF engine's content-editing API: a plain Java model of the page's
// text, image and path areas, read from the page with Apache PDFBox.
package com.bririzo.core.edit;

/** A range of characters in a text area. */
public class CPDFEditCharRange {
    private final CPDFEditCharPlace begin, end;

    CPDFEditCharRange(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        this.begin = begin;
        this.end = end;
    }

    public CPDFEditCharPlace getBegin() {
        return begin;
    }

    public CPDFEditCharPlace getEnd() {
        return end;
    }
}
