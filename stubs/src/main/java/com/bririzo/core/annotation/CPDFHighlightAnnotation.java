// Stands in for the closed PDF engine: a highlight annotation. Backed by Apache PDFBox.
package com.bririzo.core.annotation;

import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

public class CPDFHighlightAnnotation extends CPDFMarkupAnnotation {
    CPDFHighlightAnnotation(CPDFPage page, PDAnnotation annot) {
        super(page, annot);
    }
}
