/*
 * Draws a free-text annotation on a page view and lets the user move or resize it by touch.
 * onAnnotAttrChange derives the view-space `area` and `drawRotation` from the annotation and page.
 * onDraw requests a rendered appearance bitmap through Glide keyed by an AnnotationCacheKey, draws
 * it rotated by `drawRotation`, and, when focused, adds a dashed frame with four edge-midpoint
 * handles that onTouchEvent hit-tests. On release the edited rectangle is converted back to page
 * coordinates, stored in the annotation, its appearance is regenerated, and onAnnotAttrChange runs
 * again. `rectType` carries state between onTouchEvent and onDraw, and onInit must run first
 * because it sets the annotation and the paints.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bririzo.core.annotation.CPDFFreetextAnnotation;
import com.bririzo.core.annotation.CPDFTextAttribute;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.proxy.CPDFAnnotationDragHelper.DragMode;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.utils.CPDFWorker;

import unnamed.AnnotationCacheKey;

public class CPDFFreetextAnnotImpl extends CPDFAnnotDefaultImpl{

    /**
     * Read only in onTouchEvent: `enableDragShowMagnifier` governs whole-box drags (TAP_RECT) and
     * `enableZoomShowMagnifier` governs every other drag mode, such as edge-handle resizes.
     */
    public static boolean enableDragShowMagnifier = false;
    public static boolean enableZoomShowMagnifier = false;

    private CPDFFreetextAnnotation freetextAnnotation;

    private String freetextContent;

    private int lineColor = Color.BLACK;
    private int lineAlpha = 255;

    private RectF tmpArea = new RectF();
    private CPDFTextAttribute textAttribute;
    private CPDFFreetextAnnotation.Alignment alignment;

    private TextPaint textPaint = new TextPaint();
    private float minWidth = 10;

    /**
     * Edge handles, each a square 2*TOUCHBOUNDS on a side centred on the midpoint of one side of
     * `focusedDrawRect`; onDraw recomputes them while focused and onTouchEvent uses them as hit
     * areas.
     */
    private RectF leftCenter_node = new RectF();
    private RectF rightCenter_node = new RectF();
    private RectF topCenter_node = new RectF();
    private RectF bottomCenter_node = new RectF();

    /**
     * Raw screen position of the previous touch event; each ACTION_MOVE applies only the increment
     * since this point and then overwrites it.
     */
    private float oldRawX;
    private float oldRawY;
    /**
     * Written by onAnnotAttrChange, which the background job in updateAnnotAttr also calls, and
     * read by onDraw; volatile makes the write visible across those threads.
     */
    private volatile int drawRotation = 0;

    /**
     * Stores the annotation and builds the paints; TOUCHBOUNDS (20dp) sets both the handle hit
     * size and the margin of the focused touch area, and the frame is a 1dp dashed stroke.
     */
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFFreetextAnnotation freeTextAnnot) {
        super.onInit(readerView, pageView, pdfPage, freeTextAnnot);

        this.freetextAnnotation = freeTextAnnot;

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);

        frameLineWidth = CPDFScreenUtils.dp2px(readerView.getContext(), 1);
        TOUCHBOUNDS = CPDFScreenUtils.dp2px(readerView.getContext(), 20);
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
    public CPDFFreetextAnnotation onGetAnnotation() {
        // Casts the base-class `pdfAnnotation` rather than returning the `freetextAnnotation`
        // field.
        return (CPDFFreetextAnnotation)pdfAnnotation;
    }

    @Override
    public void onAnnotAttrChange() {
        // Nothing changes if the view is not attached; `isDirty` is set before the page-size check
        // so the next onDraw requests a new bitmap even when the size is empty.
        if (readerView == null || pageView == null) {
            return;
        }
        isDirty = true;
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageSize.isEmpty())
            return;
        // `area` is in view coordinates of the unzoomed page; onDraw multiplies it by the current
        // scale.
        area.set(pdfPage.convertRectFromPage(readerView.isCropMode(),  pageSize.width(), pageSize.height(), (pdfAnnotation).getRect()));
        rotation = pdfPage.getRotation();
        int viewR = pdfPage.getRotation();
        // Without an appearance stream the appearance rotation is taken to equal the page
        // rotation, giving a `drawRotation` of 0.
        int rotationAp = pdfAnnotation.hasAp()
                ?pdfAnnotation.getApRotation()
                :viewR;
        // Example: page rotation 90 and appearance rotation 270 take the else branch, giving 90 +
        // 360 - 270 = 180; page 270 and appearance 90 give 270 - 90 = 180.
        if (viewR >= rotationAp) {
            drawRotation = viewR - rotationAp;
        } else { // viewR < rotationAp
            drawRotation = viewR + 360 - rotationAp;
        }
        drawRotation = drawRotation % 360;
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        if (this.pdfPage == null ||
                !this.pdfPage.isValid()) {
            return;
        }
        // `apDestRect` is `area` at the current zoom, in page-view pixels.
        this.apDestRect.set(
                area.left * scale,
                area.top * scale,
                area.right * scale,
                area.bottom * scale);
        // For quarter turns the bitmap is requested unrotated, so width and height swap: a 100x40
        // area at scale 2 gives `apDestRect` 200x80 and `tmpApDestRect` 80x200.
        if (drawRotation == 90 || drawRotation == 270){
            tmpApDestRect.set(0, 0, apDestRect.height(), apDestRect.width());
        } else {
            tmpApDestRect.set(0, 0, apDestRect.width(), apDestRect.height());
        }
        RectF hqRect = pageView.getCurrentHqRect();
        // A new bitmap is requested when attributes changed while attached, or when the annotation
        // is on screen and the page's high-quality rect differs from the one recorded at the last
        // request.
        if ((isDirty && !isDetached) || (pageView.containsInDisplay(apDestRect) && !lastApRect.equals(hqRect))) {
            // When width*height*4 exceeds `maxDrawPixel`, both sides are divided by
            // sqrt(width*height*4/maxDrawPixel), so the product equals the cap. Example: 1000x1000
            // with a cap of 2,000,000 gives a ratio of about 1.414 and a request of about 707x707.
            // The bitmap is still drawn into the full `tmpApDestRect`.
            if (tmpApDestRect.width() * tmpApDestRect.height() * 4 > maxDrawPixel) {
                float ratio = (float) Math.sqrt(tmpApDestRect.width() * tmpApDestRect.height() * 4 / maxDrawPixel);
                tmpGetApRect.set(tmpApDestRect.left, tmpApDestRect.top, tmpApDestRect.left + (tmpApDestRect.width() / ratio),
                        tmpApDestRect.top + (tmpApDestRect.height() / ratio));
            } else {
                tmpGetApRect.set(tmpApDestRect);
            }
            //need redraw
            lastApRect.set(hqRect);
            // On screen the capped size is requested; off screen the size is the area times the
            // scale below 10, and the area times 3 from scale 10 up (50x20 at scale 12 requests
            // 150x60).
            if (pageView.containsInDisplay(apDestRect)) {
                AnnotationCacheKey annotationCacheKey = new AnnotationCacheKey(context, pdfAnnotation, tmpGetApRect, appearanceType);
                Glide.with(context).asBitmap().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).signature(annotationCacheKey).priority(Priority.HIGH).load(annotationCacheKey).into(CPDFFreetextAnnotImpl.this);
            } else {
                RectF dest = null;
                if (scale < 10) {
                    dest = (drawRotation == 90 || drawRotation == 270)
                            ? new RectF(0, 0, area.height() * scale, area.width() * scale)
                            : new RectF(0, 0, area.width() * scale, area.height() * scale);
                } else {
                    dest = (drawRotation == 90 || drawRotation == 270)
                            ? new RectF(0, 0, area.height() * 3, area.width() * 3)
                            : new RectF(0, 0, area.width() * 3, area.height() * 3);
                }
                AnnotationCacheKey annotationCacheKey = new AnnotationCacheKey(context, pdfAnnotation, dest, appearanceType);
                Glide.with(context).asBitmap().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).signature(annotationCacheKey).priority(Priority.HIGH).load(annotationCacheKey).into(CPDFFreetextAnnotImpl.this);
            }
            // When a request was just issued and no bitmap is held, for example after ACTION_UP
            // cleared it, the frame and handles are skipped for this pass as well.
            if (apperence == null || apperence.isRecycled()) {
                return;
            }
        }

        // The frame source follows `rectType`: 1 draws `areaCur` during a handle resize, 2 draws
        // `areaCur` once more after release and resets to 0, and any other value draws `area`.
        if (isFocused()) {
            if (rectType == 1) {
                TMathUtils.scaleRectF(areaCur, focusedDrawRect, scale);
            } else if (rectType == 2) {
                TMathUtils.scaleRectF(areaCur, focusedDrawRect, scale);
                rectType = 0;
            } else {
                TMathUtils.scaleRectF(area, focusedDrawRect, scale);
            }
            // ACTION_DOWN only claims touches inside this frame grown by TOUCHBOUNDS on every
            // side.
            focusedAnnotationDrawArea.set(focusedDrawRect.left - TOUCHBOUNDS,
                    focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.right  + TOUCHBOUNDS,
                    focusedDrawRect.bottom + TOUCHBOUNDS);
            // left-top node
            left_top_node.set(focusedDrawRect.left - TOUCHBOUNDS,
                    focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.left,
                    focusedDrawRect.top);

            // right-top node
            right_top_node.set(focusedDrawRect.right,
                    focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.right + TOUCHBOUNDS,
                    focusedDrawRect.top);

            // left-bottom node
            left_bottom_node.set(focusedDrawRect.left - TOUCHBOUNDS,
                    focusedDrawRect.bottom,
                    focusedDrawRect.left,
                    focusedDrawRect.bottom + TOUCHBOUNDS);

            // right-bottom node
            right_bottom_node.set(focusedDrawRect.right,
                    focusedDrawRect.bottom,
                    focusedDrawRect.right + TOUCHBOUNDS,
                    focusedDrawRect.bottom + TOUCHBOUNDS);
            ///refresh focus rect
            focusedDrawRect.set(left_top_node.centerX(), left_top_node.centerY(), right_bottom_node.centerX(), right_bottom_node.centerY());

            // `focusedDrawRect` was just reset to the corner-node centres, which pushes it
            // TOUCHBOUNDS/2 outward on each side. Example: TOUCHBOUNDS 20 and a scaled area of
            // 100..300 by 50..150 give a frame of 90..310 by 40..160, and a left handle of 70..110
            // by 80..120.
            leftCenter_node.set(
                    focusedDrawRect.left - TOUCHBOUNDS,
                    (focusedDrawRect.top + focusedDrawRect.bottom) / 2 - TOUCHBOUNDS,
                    focusedDrawRect.left + TOUCHBOUNDS,
                    (focusedDrawRect.top + focusedDrawRect.bottom) / 2 + TOUCHBOUNDS);

            rightCenter_node.set(
                    focusedDrawRect.right - TOUCHBOUNDS,
                    (focusedDrawRect.top + focusedDrawRect.bottom) / 2 - TOUCHBOUNDS,
                    focusedDrawRect.right + TOUCHBOUNDS,
                    (focusedDrawRect.top + focusedDrawRect.bottom) / 2 + TOUCHBOUNDS);

            topCenter_node.set(
                    (focusedDrawRect.left + focusedDrawRect.right) / 2 - TOUCHBOUNDS,
                    focusedDrawRect.top - TOUCHBOUNDS,
                    (focusedDrawRect.left + focusedDrawRect.right) / 2 + TOUCHBOUNDS,
                    focusedDrawRect.top + TOUCHBOUNDS);

            bottomCenter_node.set(
                    (focusedDrawRect.left + focusedDrawRect.right) / 2 - TOUCHBOUNDS,
                    focusedDrawRect.bottom - TOUCHBOUNDS,
                    (focusedDrawRect.left + focusedDrawRect.right) / 2 + TOUCHBOUNDS,
                    focusedDrawRect.bottom + TOUCHBOUNDS);

            canvas.drawRect(focusedDrawRect, framePaint);


            // Only the four edge handles are drawn as circles of RADIUS; the corner nodes serve as
            // geometry for the frame.
            if (needDrawNode) {
                canvas.drawCircle(topCenter_node.centerX(), topCenter_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(bottomCenter_node.centerX(), bottomCenter_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(leftCenter_node.centerX(), leftCenter_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(rightCenter_node.centerX(), rightCenter_node.centerY(), RADIUS, nodePaint);
            }
        }

        // The bitmap is drawn after the frame, so it lies on top of the dashed outline.
        if (apperence != null && !apperence.isRecycled()) {
            canvas.save();
            // The origin moves to the corner that ends up top-left after rotating by drawRotation.
            // Example: at 90 degrees the bitmap extends left from apDestRect.right after rotation.
            switch (drawRotation) {
                case 180:
                    canvas.translate(apDestRect.right, apDestRect.bottom);
                    break;
                case 90:
                    canvas.translate(apDestRect.right, apDestRect.top);
                    break;
                case 270:
                    canvas.translate(apDestRect.left, apDestRect.bottom);
                    break;
                default:
                    canvas.translate(apDestRect.left, apDestRect.top);
                    break;
            }
            canvas.rotate(drawRotation);
            // The whole bitmap is the source, so a bitmap reduced by the pixel cap is scaled back
            // up to `tmpApDestRect`.
            apperenceRect.set(0, 0, apperence.getWidth(), apperence.getHeight());
            drawBitmap(canvas, apperenceRect, tmpApDestRect, bitmapPaint);
            canvas.restore();
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Drag deltas are divided by this scale; it falls back to 1 when there is no page view.
        float scale = 1.0f;
        if (pageView != null) {
            scale = pageView.getScaleValue();
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch outside the focused area returns false, so other handlers can take it;
                // the handle rects are copied so the narrowing below leaves the stored handles
                // unchanged.
                if (focusedAnnotationDrawArea != null && focusedAnnotationDrawArea.contains(event.getX(), event.getY())) {
                    //touch Circle frame node
                    RectF leftNode = new RectF(this.leftCenter_node.left, this.leftCenter_node.top, this.leftCenter_node.right, this.leftCenter_node.bottom);
                    RectF rightNode = new RectF(this.rightCenter_node.left, this.rightCenter_node.top, this.rightCenter_node.right, this.rightCenter_node.bottom);
                    RectF topNode = new RectF(this.topCenter_node.left, this.topCenter_node.top, this.topCenter_node.right, this.topCenter_node.bottom);
                    RectF bottomNode = new RectF(this.bottomCenter_node.left, this.bottomCenter_node.top, this.bottomCenter_node.right, this.bottomCenter_node.bottom);
                    // In a frame at most 2*TOUCHBOUNDS tall the top and bottom handles would
                    // overlap, so each is narrowed to reach outward plus 1px inward. Example:
                    // TOUCHBOUNDS 20, top 100 and bottom 130 give 80..101 and 129..150 instead of
                    // 80..120 and 110..150.
                    if (Math.abs(focusedDrawRect.height()) <= TOUCHBOUNDS * 2) {
                        // touch top and bottom nodes
                        topNode = new RectF(topCenter_node.left,
                                focusedDrawRect.top - TOUCHBOUNDS,
                                topCenter_node.right,
                                focusedDrawRect.top + 1);

                        bottomNode = new RectF(bottomCenter_node.left,
                                focusedDrawRect.bottom - 1,
                                bottomCenter_node.right,
                                focusedDrawRect.bottom + TOUCHBOUNDS);
                    }
                    // Same narrowing for left and right in a narrow frame.
                    if (Math.abs(focusedDrawRect.width()) <= TOUCHBOUNDS * 2) {
                        // touch left and right nodes

                        leftNode.set(focusedDrawRect.left - TOUCHBOUNDS, this.leftCenter_node.top, focusedDrawRect.left + 1,
                                this.leftCenter_node.bottom);
                        rightNode.set(focusedDrawRect.right - 1, this.rightCenter_node.top, focusedDrawRect.right + TOUCHBOUNDS,
                                this.rightCenter_node.bottom);

                    }
                    // The helper's result decides the gesture: TAP_RECT moves the box, and the
                    // four centre-node modes resize it.
                    dragMode = CPDFAnnotationDragHelper.touchFreetextOnNode(event.getX(), event.getY(), leftNode,
                            rightNode, topNode, bottomNode);
                    oldRawX = event.getRawX();
                    oldRawY = event.getRawY();
                    // Snapshot of `area` at gesture start; a handle resize edits this copy, and
                    // ACTION_UP commits it.
                    areaCur.set(area.left,area.top,area.right,area.bottom);
                    dismissContextMenu(readerView);
                    if (readerView != null) {
                        // Cancels a queued background write-back so it cannot apply a rectangle
                        // from an earlier state during this gesture.
                        readerView.cancelJob(updateAnnotAttrTask);
                    }
                    if ((dragMode != DragMode.TAP_RECT && enableZoomShowMagnifier) ||
                            (dragMode == DragMode.TAP_RECT && enableDragShowMagnifier)) {
                        updateMagnifier(event.getX(), event.getY());
                        showMagnifierWindow();
                    }
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                // Edge-handle drags switch to `rectType` 1, so both translateAnnotation and onDraw
                // work on `areaCur`; whole-box drags edit `area` directly.
                if (dragMode == DragMode.LEFT_CENTER_NODE || dragMode == DragMode.RIGHT_CENTER_NODE || dragMode == DragMode.TOP_CENTER_NODE
                        || dragMode == DragMode.BOTTOM_CENTER_NODE) {
                    rectType = 1;
                }
                // Example: a raw move of 30px at scale 1.5 becomes 20 unzoomed units.
                float dx = (event.getRawX() - oldRawX) / scale;
                float dy = (event.getRawY() - oldRawY) / scale;
                // Without `canModify` or a valid annotation nothing moves, but the raw position is
                // still updated and the view still redraws.
                if (pdfAnnotation != null && pdfAnnotation.isValid() && canModify) {
                    CPDFAnnotationDragHelper.translateAnnotation(pdfAnnotation, rectType == 1 ? areaCur : area, dragMode, dx, dy, scale, pageView.getWidth(), pageView.getHeight());
                }
                oldRawX = event.getRawX();
                oldRawY = event.getRawY();
                if (pageView != null){
                    pageView.invalidate();
                }
                if ((dragMode != DragMode.TAP_RECT && enableZoomShowMagnifier) ||
                        (dragMode == DragMode.TAP_RECT && enableDragShowMagnifier)) {
                    updateMagnifier(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                // After a resize `areaCur` becomes `area`, `rectType` 2 keeps onDraw on `areaCur`
                // for one more pass, and the old bitmap is dropped so it is not stretched to the
                // new size before the new one loads.
                if (rectType == 1) {
                    rectType = 2;
                    area.set(areaCur.left,areaCur.top,areaCur.right,areaCur.bottom);
                    apperence = null;
                }
                // Writes the rectangle back on the calling thread, unlike updateAnnotAttr, which
                // uses a background job.
                updateAnnotAttr2();
                showContextMenu(readerView, pageView, area);
                dismissMagnifierWindow();
                break;
            case MotionEvent.ACTION_CANCEL:
                // On cancel `areaCur` is not copied into `area`; only the resize state is cleared.
                rectType = 0;
                dismissMagnifierWindow();
                break;
            default:
                rectType = 0;
                break;
        }
        return true;
    }

    @Override
    protected void updateAnnotAttr() {
        if (readerView == null) {
            return;
        }
        readerView.cancelJob(updateAnnotAttrTask);
        updateAnnotAttrTask = new CPDFWorker.Job<Boolean>() {

            @Override
            public Boolean doInBackground() {
                if (readerView == null ||
                        pageView  == null ||
                        pdfPage == null ||
                        !pdfPage.isValid() ||
                        area == null ||
                        area.isEmpty() ||
                        pdfAnnotation == null ||
                        !pdfAnnotation.isValid()) {
                    return false;
                }
                RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                if (pageSize.isEmpty()) {
                    return false;
                }
                RectF annotRect = pdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), area);
                // The appearance is regenerated only if storing the rectangle succeeded; any
                // failure returns false without calling onAnnotAttrChange.
                boolean result = pdfAnnotation.setRect(annotRect);
                if (result) {
                    result = pdfAnnotation.updateAp();
                }
                if (result) {
                    onAnnotAttrChange();
                    pageView.invalidate();
                } else {
                    return false;
                }
                return true;
            }
        };
        readerView.equeueJob(updateAnnotAttrTask);
    }

    /**
     * Shared between onTouchEvent and onDraw: `areaCur` holds the rectangle being resized, and
     * `rectType` is 0 idle, 1 resizing or 2 just released.
     */
    protected RectF areaCur = new RectF();
    int rectType = 0;

    /**
     * Performs the same steps as the job in updateAnnotAttr, synchronously, and returns silently
     * on any invalid state or failed step.
     */
    protected void updateAnnotAttr2() {
        if (readerView == null) {
            return;
        }
        if (readerView == null ||
                pageView  == null ||
                pdfPage == null ||
                !pdfPage.isValid() ||
                area == null ||
                area.isEmpty() ||
                pdfAnnotation == null ||
                !pdfAnnotation.isValid()) {
            return;
        }
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageSize.isEmpty()) {
            return;
        }
        // convertRectToPage is the reverse of the convertRectFromPage call in onAnnotAttrChange,
        // so `area` is rebuilt from the stored rectangle after a successful update.
        RectF annotRect = pdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), area);
        boolean result = pdfAnnotation.setRect(annotRect);
        if (result) {
            result = pdfAnnotation.updateAp();
        }
        if (result) {
            onAnnotAttrChange();
            pageView.invalidate();
        }

    }
}
