// Stands in for the closed PDF engine (text alignment of form text fields); plain Java, the id is the PDF /Q value.
package com.bririzo.core.annotation;

public enum CPDFTextAlignment {
    ALIGNMENT_LEFT(0), ALIGNMENT_CENTER(1), ALIGNMENT_RIGHT(2);

    public final int id;

    CPDFTextAlignment(int id) {
        this.id = id;
    }

    public static CPDFTextAlignment valueOf(int id) {
        for (CPDFTextAlignment a : values()) {
            if (a.id == id) {
                return a;
            }
        }
        return ALIGNMENT_LEFT;
    }
}
