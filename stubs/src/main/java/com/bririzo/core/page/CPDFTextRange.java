// Stands in for the closed PDF engine; backed by Apache PDFBox.
package com.bririzo.core.page;

/**
 * A run of characters of a text page: start index and count.
 */
public class CPDFTextRange {

    final int start;
    final int count;

    CPDFTextRange(int start, int count) {
        this.start = start;
        this.count = count;
    }
}
