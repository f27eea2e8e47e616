/*
 * Shared base for annotation proxies that link a reader view, one of its page views and the native
 * page, all three set by onInit. It allows focus only in some reader view modes, sends errors to
 * the reader's error callback, and passes magnifier calls through after converting page-local
 * touch points. Undo and redo share one path: it may switch pages, then posts a delayed update
 * that applies the saved attributes, rebuilds the appearance, can mark the annotation's rect for a
 * translucent overlay drawn by onDraw, and reports the result through a callback. Subclasses
 * supply the annotation through onGetAnnotation, which several accessors null-check.
 */
package com.bririzo.ui.proxy;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFAnnotationUndoAttr;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.undo.CPDFAnnotationChange;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.IPDFErrorMessageCallback;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

import unnamed.UndoableAnnotation;

public abstract class CPDFBaseAnnotImpl<Annotation extends CPDFAnnotation>
        implements IAnnotationImpl<Annotation>, UndoableAnnotation {

    protected ReaderView readerView;
    protected PageView pageView;
    protected CPDFPage pdfPage;

    private boolean isFocused;

    private boolean isVisible = true;
    public boolean isDirty = true;

    /**
     * Stays 0 unless onInit gets a non-null annotation, in which case it takes the index reported
     * by the native side.
     */
    public int annotIndex = 0;

    /**
     * When true, onDraw fills highlightDrawRect with drawPaint; undo and redo set this flag and
     * the rect, which is kept in unzoomed page-view coordinates.
     */
    private boolean drawWithHighlight = false;
    private final RectF highlightDrawRect = new RectF();
    private final Paint drawPaint = new Paint();

    public boolean isFocused() {
        return isFocused;
    }

    public void setFocused(boolean focused) {
        isFocused = focused;
    }

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, Annotation annotation) {
        this.readerView = readerView;
        this.pageView = pageView;
        this.pdfPage = pdfPage;
        if (annotation != null) {
            this.annotIndex = annotation.getAnnotIndexFromNative();
        }
        // The overlay paint is only styled once onInit runs; alpha 51 out of 255 makes the blue
        // fill about 20 percent opaque.
        drawPaint.setStyle(Paint.Style.FILL);
        drawPaint.setColor(Color.BLUE);
        drawPaint.setAlpha(51);
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public boolean isVisible() {
        return isVisible;
    }

    @Override
    public boolean onLongPress(float x, float y) {
        return false;
    }

    /**
     * Only the ALL and ANNOT view modes allow focus; any other mode reports CANNOT_EDIT_ANNOTATION
     * through the reader's error callback and returns false, while a missing reader view returns
     * false without reporting.
     */
    public boolean checkFocusable() {
        if (readerView == null) {
            return false;
        }
        CPDFReaderView cpdfReaderView = (CPDFReaderView) readerView;
        CPDFReaderView.ViewMode viewMode = cpdfReaderView.getViewMode();
        switch (viewMode) {
            case ALL:
            case ANNOT:
                return true;
            default:
                onErrorWarn(IPDFErrorMessageCallback.ErrorId.CANNOT_EDIT_ANNOTATION);
                return false;
        }
    }

    public CPDFReaderView.CheckFocusType checkFocusType() {
        return CPDFReaderView.CheckFocusType.NONE;
    }

    public void release() {

    }

    /**
     * Does nothing when there is no reader view or it has no error callback registered.
     */
    protected void onErrorWarn(IPDFErrorMessageCallback.ErrorId errorId) {
        if (readerView == null) {
            return;
        }
        CPDFReaderView parentView = (CPDFReaderView) readerView;
        IPDFErrorMessageCallback errorMessageCallback = parentView.getPdfErrorMessageCallback();
        if (errorMessageCallback == null) {
            return;
        }
        errorMessageCallback.onError(errorId);
    }

    /**
     * Falls back to the page view's parent and stores it in readerView, so later calls reuse it;
     * readers that are not a CPDFReaderView are ignored.
     */
    protected void showMagnifierWindow() {
        if (readerView == null && pageView != null) {
            readerView = pageView.getParentView();
        }
        if (readerView == null) {
            return;
        }
        if (!(readerView instanceof CPDFReaderView)) {
            return;
        }
        ((CPDFReaderView)readerView).showMagnifierWindow();
    }

    protected void dismissMagnifierWindow() {
        if (readerView == null && pageView != null) {
            readerView = pageView.getParentView();
        }
        if (readerView == null) {
            return;
        }
        if (!(readerView instanceof CPDFReaderView)) {
            return;
        }
        ((CPDFReaderView)readerView).dismissMagnifierWindow();
    }

    /**
     * x and y are page-view-local; adding the page view's left and top moves them into reader
     * coordinates, e.g. x 10 on a page whose left is 200 becomes 210. Unlike the show and dismiss
     * helpers, it returns early when there is no page view.
     */
    protected void updateMagnifier(float x, float y) {
        if (pageView == null) {
            return;
        }
        if (readerView == null) {
            readerView = pageView.getParentView();
        }
        if (readerView == null) {
            return;
        }
        if (!(readerView instanceof CPDFReaderView)) {
            return;
        }
        ((CPDFReaderView)readerView).updateMagnifier(x + ((View) pageView).getLeft(), y + ((View) pageView).getTop());
    }

    protected void onDraw(Canvas canvas, float scale) {
        if (drawWithHighlight) {
            // Scales into a fresh rect so highlightDrawRect keeps its unzoomed size across redraws
            // at different zoom levels.
            RectF drawRect = new RectF();
            TMathUtils.scaleRectF(highlightDrawRect, drawRect, scale);
            canvas.drawRect(drawRect, drawPaint);
        }
    }

    @Override
    public CPDFAnnotation.Type getAnnotType() {
        if (onGetAnnotation() == null) {
            return null;
        }
        return onGetAnnotation().getType();
    }

    /**
     * Returns true as soon as the update is scheduled and false only when there is no annotation;
     * the real work and the callback run later on the view's message queue. If the reader shows
     * another page, it first jumps to pageNum without animation and waits 300 ms; otherwise the
     * delay is 0, so the child for pageNum is looked up only after the jump.
     */
    private boolean updateAnnot(CPDFAnnotationUndoAttr annotUndoAttr, int pageNum, boolean drawWithHighlight,
            UndoCallback callBack) {
        CPDFAnnotation annotation = onGetAnnotation();
        if (annotation == null) {
            return false;
        }
        ReaderView cpdfReaderView = (CPDFReaderView) readerView;
        long delay = 0;
        if (cpdfReaderView.getPageNum() != pageNum) {
            delay = 300;
            cpdfReaderView.setDisplayPageIndex(pageNum, false);
        }
        ((View) readerView).postDelayed(() -> {
            CPDFPageView pageView = (CPDFPageView) readerView.getChild(pageNum);
            // The page view may return another impl for this annotation; when it does, that impl
            // is the one updated and reported, and its current attributes are captured first.
            CPDFBaseAnnotImpl impl = pageView.judgeDirtyAnnotation(CPDFBaseAnnotImpl.this);
            CPDFAnnotationChange annotationChange = new CPDFAnnotationChange(CPDFAnnotationChange.Operation.ATTRIBUTE, pageNum);
            // Assigned even when false, so a call without highlight clears an earlier overlay.
            this.drawWithHighlight = drawWithHighlight;
            CPDFAnnotation changed = impl == null ? annotation : impl.onGetAnnotation();
            if (drawWithHighlight && changed != null) {
                RectF pageSize = readerView.getPageNoZoomSize(pageNum);
                // The annotation rect is in page space; converting it with the unzoomed page size
                // and crop mode gives the view-space rect that onDraw later scales.
                highlightDrawRect.set(pdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(),
                        changed.getRect()));
            }
            // With no impl from the page view, the annotation held here is updated and the
            // callback receives two nulls, so no change entry is produced.
            if (impl == null) {
                annotation.applyAnnotationAttr(annotUndoAttr);
                annotation.updateAp();
                onAnnotAttrChange();
                pageView.postInvalidate();
            } else if (impl.onGetAnnotation() != null) {
                // Captured before applyAnnotationAttr so the change records the state being
                // replaced.
                annotationChange.setAnnotationAttr(impl.onGetAnnotation().getAnnotationAttr());
                impl.onGetAnnotation().applyAnnotationAttr(annotUndoAttr);
                impl.onGetAnnotation().updateAp();
                impl.onAnnotAttrChange();
                pageView.postInvalidate();
            }
            if (impl != null) {
                if (callBack != null) {
                    callBack.onResult(impl, annotationChange);
                }
            } else {
                if (callBack != null) {
                    callBack.onResult(null, null);
                }
            }
        }, delay);

        return true;
    }

    /**
     * Redo and undo share updateAnnot; the direction depends only on the attributes the caller
     * passes.
     */
    @Override
    public boolean redo(CPDFAnnotationUndoAttr annotUndoAttr,
            int pageNum, boolean drawWithHighlight, UndoCallback callBack) {
        return updateAnnot(annotUndoAttr, pageNum, drawWithHighlight, callBack);
    }

    @Override
    public boolean undo(CPDFAnnotationUndoAttr annotUndoAttr,
            int pageNum, boolean drawWithHighlight, UndoCallback callBack) {
        return updateAnnot(annotUndoAttr, pageNum, drawWithHighlight, callBack);
    }

    public RectF getAnnotationRect() {
        CPDFAnnotation annotation = onGetAnnotation();
        if (annotation == null) {
            return null;
        }
        return annotation.getRect();
    }

    @Override
    public boolean compare(UndoableAnnotation undoableObject) {
        if (undoableObject == null) {
            return false;
        }
        CPDFBaseAnnotImpl annot = (CPDFBaseAnnotImpl) undoableObject;
        return annot.onGetAnnotation().equal(onGetAnnotation());
    }

    @Override
    public CPDFAnnotationUndoAttr getAnnotAttr() {
        CPDFAnnotation annotation = onGetAnnotation();
        if (annotation == null) {
            return null;
        }
        return annotation.getAnnotationAttr();
    }

    @Override
    public void close() {
        CPDFAnnotation annotation = onGetAnnotation();
        if (annotation != null) {
            annotation.close();
        }
    }

    /**
     * Returns -1 when there is no annotation, otherwise the annotation's native pointer value, so
     * the id follows the native object.
     */
    public long getId() {
        CPDFAnnotation annotation = onGetAnnotation();
        if (annotation == null) {
            return -1;
        }
        return annotation.getAnnotPtr();
    }

}
