// Stands in for the closed PDF engine; plain Java (PDFBox does nothing here).
package com.bririzo.core.undo;

import com.bririzo.core.annotation.CPDFAnnotation;

public interface OnUndoHistoryChangeListener {

    void onUndoHistoryChanged(CPDFUndoManager undoManager, CPDFAnnotationChange.Operation operation, CPDFAnnotation.Type type);
}
