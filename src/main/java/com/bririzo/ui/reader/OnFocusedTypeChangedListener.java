package com.bririzo.ui.reader;

import com.bririzo.core.annotation.CPDFAnnotation;

/**
 * Listener to track changes in the focused annotation type.
 */
public interface OnFocusedTypeChangedListener {

    /**
     * Notifies the new focused annotation type.
     *
     * @param type the new annotation type
     */
    void onTypeChanged(CPDFAnnotation.Type type);
}
