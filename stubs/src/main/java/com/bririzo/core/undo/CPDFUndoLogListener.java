// Stands in for the closed PDF engine; plain Java (PDFBox does nothing here).
package com.bririzo.core.undo;

public interface CPDFUndoLogListener {

    void onLog(String msg);
}
