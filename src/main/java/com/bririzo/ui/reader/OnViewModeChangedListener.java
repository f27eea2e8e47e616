package com.bririzo.ui.reader;

/**
 * Listener to track changes in {@link CPDFReaderView.ViewMode}.
 */
public interface OnViewModeChangedListener {

    /**
     * Notifies the new view mode.
     *
     * @param viewMode the new view mode
     */
    void onViewModeChange(CPDFReaderView.ViewMode viewMode);
}
