// Stands in for the closed PDF engine (change reports of an annotation); plain Java.
package com.bririzo.core.annotation;

public interface OnAnnotationChangedListener {
    void onAnnotationChanged(CPDFAnnotation annotation, int pageNum);

    void onAnnotationChanged(long annotPtr, CPDFAnnotationUndoAttr oldAnnotAttr, int pageNum);
}
