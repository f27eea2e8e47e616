// Stands in for the closed PDF engine; plain Java (PDFBox does nothing here).
package com.bririzo.core.undo.exception;

public class CPDFUndoFailedException extends RuntimeException {

    public CPDFUndoFailedException(String message) {
        super(message);
    }
}
