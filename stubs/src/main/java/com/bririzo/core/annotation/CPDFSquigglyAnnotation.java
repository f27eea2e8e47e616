// Stands in for the closed PDF engine: a squiggly annotation. Backed by Apache PDFBox.
package com.bririzo.core.annotation;

import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

public class CPDFSquigglyAnnotation extends CPDFMarkupAnnotation {
    CPDFSquigglyAnnotation(CPDFPage page, PDAnnotation annot) {
        super(page, annot);
    }
}
