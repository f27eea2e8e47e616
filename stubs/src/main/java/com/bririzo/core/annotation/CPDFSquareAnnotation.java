// Stands in for the closed PDF engine: a square annotation (see ShapeAnnotation). Backed by Apache PDFBox.
package com.bririzo.core.annotation;

import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

public class CPDFSquareAnnotation extends ShapeAnnotation {
    CPDFSquareAnnotation(CPDFPage page, PDAnnotation annot) {
        super(page, annot);
    }
}
