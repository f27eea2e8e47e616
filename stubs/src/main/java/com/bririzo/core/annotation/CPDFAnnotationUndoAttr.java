// Stands in for the closed PDF engine (a snapshot of an annotation's attributes); backed by a copy of
// the Apache PDFBox annotation dictionary.
package com.bririzo.core.annotation;

import org.apache.pdfbox.cos.COSDictionary;

public class CPDFAnnotationUndoAttr {
    private final CPDFAnnotation.Type type;
    final COSDictionary dict;

    CPDFAnnotationUndoAttr(CPDFAnnotation.Type type, COSDictionary dict) {
        this.type = type;
        this.dict = dict;
    }

    public CPDFAnnotation.Type getType() {
        return type;
    }
}
