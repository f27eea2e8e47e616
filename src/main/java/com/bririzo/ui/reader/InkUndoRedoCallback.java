package com.bririzo.ui.reader;

/**
 * Callback to track whether ink drawing can be undone or redone.
 */
public interface InkUndoRedoCallback {

    /**
     * Notifies the ink undo and redo availability.
     *
     * @param canUndo whether an ink step can be undone
     * @param canRedo whether an ink step can be redone
     */
    void onUndoRedoCallback(boolean canUndo, boolean canRedo);
}
