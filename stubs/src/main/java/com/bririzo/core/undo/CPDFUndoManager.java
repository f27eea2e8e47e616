// Stands in for the closed PDF engine; plain Java (PDFBox does nothing here).
package com.bririzo.core.undo;

public interface CPDFUndoManager {

    boolean canUndo();

    boolean canRedo();

    void undo();

    void redo();

    void clearHistory();

    void enable(boolean enable);

    boolean isEnable();

    void addOnUndoHistoryChangeListener(OnUndoHistoryChangeListener listener);

    void removeOnUndoHistoryChangeListener(OnUndoHistoryChangeListener listener);

    void addLogListener(CPDFUndoLogListener listener);
}
