// Stands in for the closed PDF engine; plain Java (PDFBox does nothing here).
package com.bririzo.core.undo;

import com.bririzo.core.annotation.CPDFAnnotationUndoAttr;

/**
 * One entry of the annotation undo history.
 */
public class CPDFAnnotationChange {

    public enum Operation {
        INSERT, REMOVE, ATTRIBUTE, REMOVE_ALL
    }

    private final Operation operation;
    private final int pageIndex;
    // -1: no z-order index recorded (CPDFAnnotation.moveAnnotIndex ignores negative values)
    private int annotIndex = -1;
    private CPDFAnnotationUndoAttr annotationAttr;

    public CPDFAnnotationChange(Operation operation, int pageIndex) {
        this.operation = operation;
        this.pageIndex = pageIndex;
    }

    public CPDFAnnotationChange(Operation operation, int pageIndex, CPDFAnnotationUndoAttr annotationAttr) {
        this(operation, pageIndex);
        this.annotationAttr = annotationAttr;
    }

    public Operation getOperation() {
        return operation;
    }

    public int getAffectPageIndex() {
        return pageIndex;
    }

    public int getAnnotIndex() {
        return annotIndex;
    }

    public void setAnnotIndex(int annotIndex) {
        this.annotIndex = annotIndex;
    }

    public CPDFAnnotationUndoAttr getAnnotationAttr() {
        return annotationAttr;
    }

    public void setAnnotationAttr(CPDFAnnotationUndoAttr annotationAttr) {
        this.annotationAttr = annotationAttr;
    }
}
