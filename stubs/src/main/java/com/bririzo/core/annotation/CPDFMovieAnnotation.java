// Stands in for the closed PDF engine: a movie annotation (shown through its appearance only).
// Backed by Apache PDFBox.
package com.bririzo.core.annotation;

import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

public class CPDFMovieAnnotation extends CPDFAnnotation {
    CPDFMovieAnnotation(CPDFPage page, PDAnnotation annot) {
        super(page, annot);
    }
}
