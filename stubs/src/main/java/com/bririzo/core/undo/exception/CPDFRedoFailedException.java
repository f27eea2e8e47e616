// Stands in for the closed PDF engine; plain Java (PDFBox does nothing here).
package com.bririzo.core.undo.exception;

public class CPDFRedoFailedException extends RuntimeException {

    public CPDFRedoFailedException(String message) {
        super(message);
    }
}
