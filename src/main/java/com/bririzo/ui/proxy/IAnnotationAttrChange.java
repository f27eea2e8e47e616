package com.bririzo.ui.proxy;

import com.bririzo.core.annotation.CPDFAnnotation;

/**
 * Listen to the annotation change event
 */
public interface IAnnotationAttrChange<Annotation extends CPDFAnnotation> {

    /**
     * Get annotation instance
     *
     * @return Instance object
     */
    Annotation onGetAnnotation();

    /**
     * Refresh annotation properties
     */
    void onAnnotAttrChange();
}
