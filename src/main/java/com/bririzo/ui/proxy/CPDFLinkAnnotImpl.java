/*
 * Shows a link annotation on a PDF page view and lets it be edited by touch. onAnnotAttrChange
 * converts the annotation's page rect into `area`, which is in the page view's unzoomed units.
 * onDraw scales `area` into a translucent fill. While focused, onDraw also draws a dashed frame
 * with four corner handles and records their hit rects. A single tap either follows the link or
 * focuses it for editing, depending on the view mode. onTouchEvent uses the last drawn handles to
 * move or resize `area` through CPDFAnnotationDragHelper, and on release a worker job converts
 * `area` back to page space and stores it.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFLinkAnnotation;
import com.bririzo.core.document.CPDFDestination;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.document.action.CPDFAction;
import com.bririzo.core.document.action.CPDFGoToAction;
import com.bririzo.core.document.action.CPDFUriAction;
import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditManager;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.IPDFErrorMessageCallback;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFCommomUtils;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.utils.CPDFWorker;

public class CPDFLinkAnnotImpl extends CPDFAnnotImpl<CPDFLinkAnnotation>{

    /**
     * Typed reference to the annotation passed to onInit; onGetAnnotation returns it, and tap
     * actions, dragging and write-back all read it.
     */
    private CPDFLinkAnnotation linkAnnotation;
    private Paint paint;

    /**
     * `area` multiplied by the current zoom; it is recomputed on every onDraw and used only for
     * painting.
     */
    private RectF drawRect = new RectF();
    /**
     * Annotation rect in unzoomed page-view units; hit tests, drags and the write-back job all
     * read or mutate this one rect.
     */
    private RectF area = new RectF();
    private Paint framePaint;
    /**
     * Corner handle hit rects, each a TOUCHBOUNDS square just outside one corner of drawRect; only
     * onDraw sets them while focused, so touch handling tests against the last drawn frame.
     */
    private RectF left_top_node = new RectF(), left_bottom_node = new RectF(), right_top_node = new RectF(), right_bottom_node = new RectF();
    private Paint nodePaint;

    private int frameColor = Color.parseColor("#48B7F7");
    private float frameLineWidth;
    protected float[] frameBorderDashArr = new float[]{10, 10};
    private int touchModeColor = Color.parseColor("#48B7F7");

    /**
     * Touch margin around the focused rect, also used as the handle size; in pixels after dp
     * conversion in onInit.
     */
    private float TOUCHBOUNDS;
    private float RADIUS;

    /**
     * drawRect grown by TOUCHBOUNDS on every side; ACTION_DOWN only starts a drag inside it, and
     * it keeps its last value until the next focused draw.
     */
    private RectF focusedAnnotationDrawArea = new RectF();
    private RectF focusedDrawRect = new RectF();

    /**
     * Chosen on ACTION_DOWN by touchOnNode and read on every ACTION_MOVE until the next down.
     */
    private CPDFAnnotationDragHelper.DragMode dragMode = CPDFAnnotationDragHelper.DragMode.TAP_RECT;
    /**
     * Last raw screen position; each move consumes the delta from here and then resets it, so
     * deltas are incremental rather than measured from the drag start.
     */
    private float oldRawX, oldRawY;

    /**
     * Static, so every link annotation shares these switches; the first governs the magnifier for
     * handle resizes, the second for whole-rect moves.
     */
    public static boolean enableZoomShowMagnifier = false;
    public static boolean enableDragShowMagnifier = false;

    /**
     * Pending write-back of `area`; it is cancelled when a new drag starts and before a
     * replacement is queued.
     */
    private CPDFWorker.Job<Boolean> updateAnnotAttrTask;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFLinkAnnotation annotation) {
        // The base init runs first so readerView, pageView and pdfPage are set before the context
        // lookups and casts below.
        super.onInit(readerView, pageView, pdfPage, annotation);
        linkAnnotation = annotation;

        paint = new Paint();
        paint.setColor(0x1E0071EE);
        paint.setStyle(Paint.Style.FILL);

        // Defaults in pixels; an edit config, when present, replaces them, and its border width is
        // used as given, without dp conversion.
        frameLineWidth = CPDFScreenUtils.dp2px(((View) readerView).getContext(), 1);
        TOUCHBOUNDS = CPDFScreenUtils.dp2px(((View) readerView).getContext(), 20);
        RADIUS = CPDFScreenUtils.dp2px(((View) readerView).getContext(), 4);

        CPDFEditManager editManager = ((CPDFReaderView) readerView).getEditManager();
        if (editManager != null) {
            CPDFEditConfig.Builder builder = editManager.getEditConfigBuilder();
            if (builder != null) {
                CPDFEditConfig config = builder.build();
                touchModeColor = config.getTouchNodeColor();
                frameColor = config.getFocusBorderColor();
                frameLineWidth = config.getFocusBorderWidth();
                frameBorderDashArr = config.getFocusBorderDashArr();
            }
        }

        // Paints are built after the config block so they pick up any overridden colour, width and
        // dash pattern.
        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        framePaint.setPathEffect(new DashPathEffect(frameBorderDashArr, 0));

        nodePaint = new Paint();
        nodePaint.setAntiAlias(true);
        nodePaint.setColor(touchModeColor);
        nodePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public CPDFLinkAnnotation onGetAnnotation() {
        return linkAnnotation;
    }

    @Override
    public void onAnnotAttrChange() {
        if (pdfPage == null || readerView == null || pageView == null) return;
        // Converting with the unzoomed page size puts `area` in unzoomed units; an empty size, as
        // before layout, leaves `area` unchanged.
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageSize.isEmpty()) {
            return;
        }
        area.set(pdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), linkAnnotation.getRect()));
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        // With a CPDFReaderView whose link highlighting is off, nothing is drawn, not even the
        // focus frame; other reader types always draw.
        if (readerView instanceof CPDFReaderView) {
            if (!((CPDFReaderView) readerView).isLinkHighlight()) {
                return;
            }
        }
        TMathUtils.scaleRectF(area, drawRect, scale);
        if (isFocused()) {
            focusedDrawRect.set(drawRect);
            // Example: if drawRect.left is 200 and TOUCHBOUNDS is 40, this hit area starts at 160.
            focusedAnnotationDrawArea.set(focusedDrawRect.left - TOUCHBOUNDS,
                    focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.right + TOUCHBOUNDS,
                    focusedDrawRect.bottom + TOUCHBOUNDS);

            left_top_node.set(focusedDrawRect.left - TOUCHBOUNDS,
                    focusedDrawRect.top - TOUCHBOUNDS, focusedDrawRect.left,
                    focusedDrawRect.top);
            right_top_node.set(focusedDrawRect.right,
                    focusedDrawRect.top - TOUCHBOUNDS, focusedDrawRect.right
                            + TOUCHBOUNDS, focusedDrawRect.top);
            left_bottom_node.set(focusedDrawRect.left - TOUCHBOUNDS,
                    focusedDrawRect.bottom, focusedDrawRect.left, focusedDrawRect.bottom
                            + TOUCHBOUNDS);
            right_bottom_node.set(focusedDrawRect.right,
                    focusedDrawRect.bottom, focusedDrawRect.right + TOUCHBOUNDS,
                    focusedDrawRect.bottom + TOUCHBOUNDS);

            // The frame passes through the handle centres, so it is drawRect grown by half of
            // TOUCHBOUNDS; for example, a handle spanning 160 to 200 puts the frame edge at 180.
            focusedDrawRect.set(left_top_node.centerX(), left_top_node.centerY(), right_bottom_node.centerX(), right_bottom_node.centerY());

            canvas.drawRect(focusedDrawRect, framePaint);

            // draw node
            canvas.drawCircle(left_top_node.centerX(), left_top_node.centerY(), RADIUS, nodePaint);
            canvas.drawCircle(right_top_node.centerX(), right_top_node.centerY(), RADIUS, nodePaint);
            canvas.drawCircle(left_bottom_node.centerX(), left_bottom_node.centerY(), RADIUS, nodePaint);
            canvas.drawCircle(right_bottom_node.centerX(), right_bottom_node.centerY(), RADIUS, nodePaint);
        }
        // The fill is painted after the frame and handles, so it sits over them where they
        // overlap.
        canvas.drawRect(drawRect, paint);
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        // Every tap clears focus first, and only a tap on this link in annotation mode with LINK
        // as the current focused type sets it again.
        setFocused(false);
        // The tap point is tested against `area` directly, so x and y must be in the same unzoomed
        // units.
        if (area != null && area.contains(x, y)) {
            if (readerView != null && readerView instanceof CPDFReaderView) {
                CPDFReaderView readerView1 = (CPDFReaderView) readerView;
                CPDFReaderView.ViewMode viewMode = readerView1.getViewMode();
                // VIEW mode follows the link, while ANNOT and ALL either focus it or follow it. In
                // any other mode nothing happens, but the tap still counts as handled.
                if (viewMode == CPDFReaderView.ViewMode.VIEW){
                    doAction(readerView1.getPDFDocument(), linkAnnotation);
                } else if (viewMode == CPDFReaderView.ViewMode.ANNOT || viewMode == CPDFReaderView.ViewMode.ALL){
                    if (((CPDFReaderView) readerView).getCurrentFocusedType() == CPDFAnnotation.Type.LINK) {
                        setFocused(true);
                        showContextMenu(readerView, pageView, area);
                    } else {
                        doAction(readerView1.getPDFDocument(), linkAnnotation);
                    }
                }
            }
            // Any tap inside `area` is consumed, whether or not an action ran.
            return true;
        }
        return false;
    }
    public void doAction(CPDFDocument document, CPDFLinkAnnotation linkAnnotation) {
        // A destination stored on the annotation takes priority over its action. Of the actions,
        // only GoTo and URI are handled; any other type is ignored.
        CPDFDestination destination = linkAnnotation.getDestination(document);
        if (destination != null) {
            //goto page
            readerView.setDisplayPageIndex(destination.getPageIndex());
        } else {
            CPDFAction action = linkAnnotation.getLinkAction();
            if (action != null) {
                switch (action.getActionType()) {
                    case PDFActionType_GoTo:
                        CPDFGoToAction gotoAction = (CPDFGoToAction) action;
                        CPDFDestination destination1 = gotoAction.getDestination(document);
                        if (destination1 != null){
                            //goto page
                            readerView.setDisplayPageIndex(destination1.getPageIndex());
                        }
                        break;
                    case PDFActionType_URI:
                        CPDFUriAction uriAction = (CPDFUriAction) action;
                        // The success callbacks do nothing. Failures are reported as NO_EMAIL_APP
                        // or NO_BROWSE_APP, and only when an error callback is registered.
                        CPDFCommomUtils.doUriAction(((View) readerView).getContext(), uriAction.getUri(), new CPDFCommomUtils.OnUriActionCallback() {
                            @Override
                            public void onGotoEmailSucc() {
                            }

                            @Override
                            public void onGotoEmailFailed() {
                                if (readerView != null && readerView instanceof CPDFReaderView) {
                                    IPDFErrorMessageCallback messageCallback = ((CPDFReaderView) readerView).getPdfErrorMessageCallback();
                                    if (messageCallback != null) {
                                        messageCallback.onError(IPDFErrorMessageCallback.ErrorId.NO_EMAIL_APP);
                                    }
                                }
                            }

                            @Override
                            public void onGotoWebsiteSucc() {

                            }

                            @Override
                            public void onGotoWebsiteFailed() {
                                if (readerView != null && readerView instanceof CPDFReaderView) {
                                    IPDFErrorMessageCallback messageCallback = ((CPDFReaderView) readerView).getPdfErrorMessageCallback();
                                    if (messageCallback != null) {
                                        messageCallback.onError(IPDFErrorMessageCallback.ErrorId.NO_BROWSE_APP);
                                    }
                                }

                            }
                        });
                    break;
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale falls back to 1 without a page view; it turns raw screen deltas into unzoomed
        // units.
        float scale = 1.0f;
        if (pageView != null) {
            scale = pageView.getScaleValue();
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //判断点击点是否在object的编辑区域内
                if (focusedAnnotationDrawArea != null && focusedAnnotationDrawArea.contains(event.getX(), event.getY())) {
                    //判断点击的点是哪个模式,move整体平移 or node node scale
                    dragMode = CPDFAnnotationDragHelper.touchOnNode(event.getX(), event.getY(), left_top_node, right_top_node, left_bottom_node, right_bottom_node);

                    //记录触摸点的原始坐标
                    oldRawX = event.getRawX();
                    oldRawY = event.getRawY();

                    // Starting a drag hides the menu and cancels any unfinished write-back, so an
                    // earlier job cannot overwrite the new geometry.
                    dismissContextMenu(readerView);
                    if (readerView != null) {
                        readerView.cancelJob(updateAnnotAttrTask);
                    }
                    // Because && binds tighter than ||, the magnifier appears for a handle drag
                    // when the zoom flag is on, or for a whole-rect drag when the drag flag is on.
                    if (dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier || dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier) {
                        updateMagnifier(event.getX(), event.getY());
                        showMagnifierWindow();
                    }
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                // Example: a 30 px finger move at scale 1.5 shifts the annotation by 20 unzoomed
                // units.
                float x = (event.getRawX() - oldRawX) / scale;
                float y = (event.getRawY() - oldRawY) / scale;

                // Mutates `area` in place according to dragMode, with the page view's pixel size
                // passed along as bounds.
                CPDFAnnotationDragHelper.translateAnnotation(linkAnnotation, area, dragMode, x, y, scale, ((View) pageView).getWidth(), ((View) pageView).getHeight());

                oldRawX = event.getRawX();
                oldRawY = event.getRawY();
                if (pageView != null) {
                    pageView.invalidate();
                }
                if (dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier || dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier){
                    updateMagnifier(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                //更新批注属性
                updateAnnotAttr();
                showContextMenu(readerView, pageView, area);
                dismissMagnifierWindow();
                break;
            case MotionEvent.ACTION_CANCEL:
                dismissMagnifierWindow();
                break;
        }
        return true;
    }

    /**
     * Saves `area` to the annotation on the reader's worker: it converts `area` to page space with
     * the same unzoomed page size that onAnnotAttrChange uses, then calls setRect.
     */
    private void updateAnnotAttr() {
        if (readerView != null) {
            readerView.cancelJob(updateAnnotAttrTask);
            updateAnnotAttrTask = new CPDFWorker.Job<Boolean>() {

                @Override
                public Boolean doInBackground() {
                    // Every dependency is rechecked inside the job because fields and validity can
                    // change between queueing and running; an empty `area` is never written.
                    if (readerView != null && pageView != null && pdfPage != null && pdfPage.isValid() && area != null && !area.isEmpty() && linkAnnotation != null && linkAnnotation.isValid()) {
                        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                        if (pageSize.isEmpty()) {
                            return false;
                        }
                        RectF annotRect = pdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), area);
                        boolean ret = linkAnnotation.setRect(annotRect);
                        if (ret) {
                            // After a successful set, `area` is rebuilt from the annotation's
                            // stored rect, so the view follows what the page recorded.
                            onAnnotAttrChange();
                        }
                        return ret;
                    } else {
                        return false;
                    }
                }
            };
            // Queued only when a reader view exists; otherwise the edited `area` is never saved.
            readerView.equeueJob(updateAnnotAttrTask);
        }
    }
}
