package com.bririzo.ui.reader;

/**
 * Listener to track changes in {@link CPDFReaderView.TouchMode}.
 */
public interface OnTouchModeChangedListener {

    /**
     * Notifies the new touch mode.
     *
     * @param mode the new touch mode
     */
    void onTouchModeChanged(CPDFReaderView.TouchMode mode);
}
