// Stands in for the closed PDF engine's content-editing API: a plain Java model of the page's
// text, image and path areas, read from the page with Apache PDFBox.
package com.bririzo.core.edit;

/** A caret position in a text area: the index of the character it stands before. */
public class CPDFEditCharPlace {
    final int index;

    CPDFEditCharPlace(int index) {
        this.index = index;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CPDFEditCharPlace && ((CPDFEditCharPlace) o).index == index;
    }

    @Override
    public int hashCode() {
        return index;
    }
}
