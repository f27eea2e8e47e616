// Stands in for the closed PDF engine; backed by Apache PDFBox.
package com.bririzo.core.document;

import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;

import java.io.IOException;

/**
 * A go-to target: a page of the document.
 */
public class CPDFDestination {

    private final int pageIndex;

    public CPDFDestination(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /** Resolves a PDFBox destination (explicit or named) in the document; null if it names no page of it. */
    public static CPDFDestination from(PDDestination destination, CPDFDocument document) {
        if (document == null || !document.isValid()) {
            return null;
        }
        synchronized (document) {
            try {
                if (destination instanceof PDNamedDestination) {
                    destination = document.getPDDocument().getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) destination);
                }
                if (!(destination instanceof PDPageDestination)) {
                    return null;
                }
                PDPageDestination pageDestination = (PDPageDestination) destination;
                int index = pageDestination.getPage() != null
                        ? document.getPDDocument().getPages().indexOf(pageDestination.getPage())
                        : pageDestination.getPageNumber();
                return index >= 0 && index < document.getPageCount() ? new CPDFDestination(index) : null;
            } catch (IOException e) {
                return null;
            }
        }
    }
}
