// Stands in for the closed PDF engine's content-editing API: a plain Java model of the page's
// text, image and path areas, read from the page with Apache PDFBox.
package com.bririzo.core.edit;

/** Edit-session events for the host app. */
public interface OnEditStatusChangeListener {
    void onBegin(int editType);

    void onExit();

    void onUndoRedo(int pageIndex, boolean canUndo, boolean canRedo);
}
