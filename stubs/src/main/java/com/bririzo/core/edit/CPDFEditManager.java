// Stands in for the closed PDF engine's content-editing API: a plain Java model of the page's
// text, image and path areas, read from the page with Apache PDFBox.
package com.bririzo.core.edit;

/** Per-reader edit session; implemented by the UI. */
public interface CPDFEditManager {
    void beginEdit(int editType);

    void endEdit();

    boolean isEditMode();

    boolean isEnabled();

    CPDFEditConfig.Builder getEditConfigBuilder();

    CPDFEditArea undo();

    CPDFEditArea redo();

    void onUndoRedoCallback(int pageIndex, boolean canUndo, boolean canRedo);
}
