// Stands in for the closed PDF engine; backed by Apache PDFBox.
package com.bririzo.core.page;

import android.graphics.RectF;

/**
 * One piece (line or word) of selected text: its box in PDF space (top > bottom) and its characters.
 */
public class CPDFTextSelection {

    private final RectF rect;
    private final CPDFTextRange range;

    CPDFTextSelection(RectF rect, CPDFTextRange range) {
        this.rect = rect;
        this.range = range;
    }

    public RectF getRectF() {
        return new RectF(rect);
    }

    public CPDFTextRange getTextRange() {
        return range;
    }

    public boolean isValid() {
        return rect != null && range != null;
    }
}
