// Stands in for the closed PDF engine: a link annotation. Backed by Apache PDFBox (its /Dest and /A).
package com.bririzo.core.annotation;

import com.bririzo.core.document.CPDFDestination;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.document.action.CPDFAction;
import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;

import java.io.IOException;

public class CPDFLinkAnnotation extends CPDFAnnotation {
    CPDFLinkAnnotation(CPDFPage page, PDAnnotation annot) {
        super(page, annot);
    }

    /** The page the link's /Dest goes to; null when it has none (then the action tells). */
    public CPDFDestination getDestination(CPDFDocument document) {
        synchronized (lock()) {
            try {
                return CPDFDestination.from(((PDAnnotationLink) annot).getDestination(), document);
            } catch (IOException e) {
                return null;
            }
        }
    }

    public CPDFAction getLinkAction() {
        return CPDFAction.from(((PDAnnotationLink) annot).getAction());
    }

    @Override
    protected boolean generateAp() {
        annot.setAppearance(null);
        annot.constructAppearances(pdDocument());
        return true;
    }
}
