/*
 * Acts as the on-page proxy for one PDF annotation: it maps the annotation's page rectangle into
 * page-view coordinates, renders its appearance through Glide with itself as the bitmap target,
 * draws a dashed focus frame with corner handles, and turns taps and drags into focus changes and
 * moves or resizes. The shared rectangle area links these steps: onAnnotAttrChange fills it from
 * the PDF, onDraw scales it for drawing, the drag helper edits it in place during ACTION_MOVE, and
 * updateAnnotAttr writes it back to the PDF on a background job. The isDirty flag set by
 * onAnnotAttrChange makes onDraw request a new bitmap, and onResourceReady clears it once that
 * bitmap arrives.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditManager;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.R;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.utils.CPDFWorker;

import unnamed.AnnotationCacheKey;

/**
 * Default annotation proxy implementation, which unifies annotation drawing, click detection, and
 * movement operations
 */
public class CPDFAnnotDefaultImpl extends CPDFAnnotImpl<CPDFAnnotation> implements Target<Bitmap> {

    /**
     * Annotation bounds in unzoomed page-view coordinates; onDraw multiplies by the zoom scale,
     * and during a drag this object is edited in place before being committed.
     */
    protected RectF area = new RectF();
    protected Rect apperenceRect = new Rect();
    protected RectF apDestRect = new RectF();

    protected Paint bitmapPaint = new Paint();
    protected Paint framePaint;
    protected Paint nodePaint;
    /**
     * Default colours, replaced in onInit when the reader's edit config is available.
     */
    protected int frameColor = Color.parseColor("#48B7F7");
    protected int touchModeColor = Color.parseColor("#48B7F7");
    protected float[] frameBorderDashArr = new float[]{10, 10};
    protected float frameLineWidth;
    protected float TOUCHBOUNDS;
    protected float RADIUS;

    /**
     * Focus frame grown by TOUCHBOUNDS on each side; it stays empty until onDraw runs while
     * focused, so ACTION_DOWN cannot start a drag before the frame has been drawn.
     */
    protected RectF focusedAnnotationDrawArea = new RectF();
    protected RectF focusedDrawRect = new RectF();
    protected RectF left_top_node = new RectF();
    protected RectF right_top_node = new RectF();
    protected RectF left_bottom_node = new RectF();
    protected RectF right_bottom_node = new RectF();

    /**
     * Chosen on ACTION_DOWN from which corner handle, if any, was hit, and reused by every
     * following ACTION_MOVE.
     */
    protected CPDFAnnotationDragHelper.DragMode dragMode;
    /**
     * Raw screen position of the previous touch event, so each move applies only the distance
     * since the last event.
     */
    protected float oldRawX, oldRawY;

    protected CPDFWorker.Job<Boolean> updateAnnotAttrTask;
    protected CPDFAnnotation pdfAnnotation;
    /**
     * Budget compared against width × height × 4 of the drawn rectangle; larger rectangles are
     * rendered smaller and stretched when drawn.
     */
    protected float maxDrawPixel = 8.2944E6F;
    protected int rotation;
    /**
     * High-quality page rect seen at the last reload; a change to it while the annotation is on
     * screen triggers another render.
     */
    protected final RectF lastApRect = new RectF();
    /**
     * Static, so these magnifier switches apply to every instance at once.
     */
    public static boolean enableZoomShowMagnifier = false;
    public static boolean enableDragShowMagnifier = false;
    /**
     * Set by onDestroy and cleared by onStart; while set, a dirty flag triggers no reload and
     * delivered bitmaps are ignored.
     */
    protected boolean isDetached = false;
    protected boolean needDrawNode = true;

    protected boolean canModify = true;
    protected CPDFAnnotation.AppearanceType appearanceType = CPDFAnnotation.AppearanceType.Normal;

    /**
     * Last bitmap delivered by Glide; set to null when a load fails, so nothing is drawn for it.
     */
    protected Bitmap apperence;
    /**
     * Destination rect at the origin, with width and height swapped for 90 and 270 degrees because
     * it is drawn inside a rotated canvas.
     */
    protected RectF tmpApDestRect = new RectF();
    /**
     * Size asked of Glide; getSize reports it, so it must be set before each into(this) call.
     */
    protected RectF tmpGetApRect = new RectF();
    protected volatile Request request;
    protected PointF[] verticesArr = new PointF[4];
    protected float scale = 1.0f;
    protected PointF[] focusVerticesArr = new PointF[4];
    protected int rotateImageId = 0;

    protected RectF currentSourceRect = null;
    protected PointF[] currentVerticesArr = null;
    protected int currentRotation = 0;

    public CPDFAnnotDefaultImpl() {
    }

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFAnnotation annotation) {
        super.onInit(readerView, pageView, pdfPage, annotation);
        this.pdfAnnotation = annotation;

        CPDFEditManager editManager = ((CPDFReaderView) readerView).getEditManager();
        if (editManager != null) {
            CPDFEditConfig.Builder editConfigBuilder = editManager.getEditConfigBuilder();
            if (editConfigBuilder != null) {
                CPDFEditConfig config = editConfigBuilder.build();
                this.touchModeColor = config.getTouchNodeColor();
                this.frameColor = config.getFocusBorderColor();
                this.frameLineWidth = config.getFocusBorderWidth();
                this.frameBorderDashArr = config.getFocusBorderDashArr();
                this.rotateImageId = config.getRotateAnnotationDrawableRes();
                // A zero resource id means none was configured, so the built-in rotate drawable is
                // used.
                if (rotateImageId == 0) {
                    rotateImageId = R.drawable.annot_rotate;
                }
            }
        }
        bitmapPaint.setAntiAlias(true);
        // Converted from dp so the frame, handle squares and handle dots keep the same physical
        // size on any screen density.
        frameLineWidth = CPDFScreenUtils.dp2px(((View) readerView).getContext(), 1f);
        TOUCHBOUNDS = CPDFScreenUtils.dp2px(((View) readerView).getContext(), 20f);
        RADIUS = CPDFScreenUtils.dp2px(((View) readerView).getContext(), 4f);

        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        // Dash lengths come from frameBorderDashArr with phase zero, so the dashes start at each
        // frame corner.
        framePaint.setPathEffect(new DashPathEffect(frameBorderDashArr, 0));

        nodePaint = new Paint();
        nodePaint.setAntiAlias(true);
        nodePaint.setColor(touchModeColor);
        nodePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public CPDFAnnotation onGetAnnotation() {
        return pdfAnnotation;
    }

    @Override
    public void onAnnotAttrChange() {
        // Marks the appearance stale so the next onDraw requests a fresh bitmap, even when the
        // reader view is gone.
        this.isDirty = true;
        if (readerView == null) {
            return;
        }
        RectF pageNoZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        // Converts the stored PDF rectangle to the unzoomed page size, taking crop mode into
        // account; updateAnnotAttr performs the reverse conversion.
        area.set(pdfPage.convertRectFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), pdfAnnotation.getRect()));
        rotation = pdfPage.getRotation();
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        if (pdfPage == null || !pdfPage.isValid()) {
            return;
        }

        // Example: area 100×50 at scale 2 gives a 200×100 apDestRect; at rotation 90 tmpApDestRect
        // becomes 100×200.
        apDestRect.set(area.left * scale, area.top * scale,
                area.right * scale, area.bottom * scale);
        if (rotation == 90 || rotation == 270) {
            tmpApDestRect.set(0f, 0f, apDestRect.height(), apDestRect.width());
        } else {
            tmpApDestRect.set(0f, 0f, apDestRect.width(), apDestRect.height());
        }

        RectF currentHqRect = pageView.getCurrentHqRect();
        // Reload the appearance when it is dirty, or when the visible high-quality area changed
        if ((this.isDirty && !this.isDetached)
                || (pageView.containsInDisplay(apDestRect)
                && !lastApRect.equals(currentHqRect))) {
            // Shrinks both sides by the same factor, so the aspect ratio is kept and the product
            // fits the budget. Example: 2000×1500 gives 12e6, sqrt(12e6 / 8.2944e6) ≈ 1.203, so
            // about 1663×1247 is requested.
            if (tmpApDestRect.width() * tmpApDestRect.height() * 4f > maxDrawPixel) {
                float sqrt = (float) Math.sqrt(tmpApDestRect.width() * tmpApDestRect.height() * 4f / maxDrawPixel);
                tmpGetApRect.set(tmpApDestRect.left, tmpApDestRect.top, tmpApDestRect.left + tmpApDestRect.width() / sqrt, tmpApDestRect.top + tmpApDestRect.height() / sqrt);
            } else {
                tmpGetApRect.set(tmpApDestRect);
            }

            // Recorded before the request so the same high-quality rect does not start another
            // load on the next frame.
            lastApRect.set(currentHqRect);

            // Memory and disk caches are both skipped and the key also serves as the signature, so
            // every request renders the appearance again.
            if (pageView.containsInDisplay(apDestRect)) {
                AnnotationCacheKey annotationCacheKey = new AnnotationCacheKey(context, pdfAnnotation,
                        tmpGetApRect, appearanceType);
                Glide.with(context)
                        .asBitmap()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .signature(annotationCacheKey)
                        .priority(Priority.HIGH)
                        .load(annotationCacheKey)
                        .into(this);
            } else {
                // Off-screen, the key size follows area × scale, but at scale 10 or more it is
                // fixed at area × 3; for example, area 100×50 at scale 12 gives 300×150.
                AnnotationCacheKey annotationCacheKey;
                if (scale < 10) {
                    if (rotation == 90 || rotation == 270) {
                        annotationCacheKey = new AnnotationCacheKey(context, pdfAnnotation,
                                new RectF(0, 0, area.height() * scale, area.width() * scale), appearanceType);
                    } else {
                        annotationCacheKey = new AnnotationCacheKey(context, pdfAnnotation,
                                new RectF(0, 0, area.width() * scale, area.height() * scale), appearanceType);
                    }
                } else {
                    if (rotation == 90 || rotation == 270) {
                        annotationCacheKey = new AnnotationCacheKey(context, pdfAnnotation,
                                new RectF(0, 0, area.height() * 3, area.width() * 3), appearanceType);
                    } else {
                        annotationCacheKey = new AnnotationCacheKey(context, pdfAnnotation,
                                new RectF(0, 0, area.width() * 3, area.height() * 3), appearanceType);
                    }
                }
                Glide.with(context)
                        .asBitmap()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .signature(annotationCacheKey)
                        .priority(Priority.HIGH)
                        .load(annotationCacheKey)
                        .into(this);
            }

            // Loading is asynchronous, so without a usable bitmap neither the frame nor the
            // appearance is drawn; onResourceReady invalidates the page view to bring them in.
            if (apperence == null || apperence.isRecycled()) {
                return;
            }
        }

        if (isFocused()) {
            TMathUtils.scaleRectF(area, focusedDrawRect, scale);
            focusedAnnotationDrawArea.set(
                    focusedDrawRect.left - TOUCHBOUNDS,
                    focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.right + TOUCHBOUNDS,
                    focusedDrawRect.bottom + TOUCHBOUNDS);
            // Each handle is a TOUCHBOUNDS square just outside its corner, and these squares are
            // what the drag helper tests on ACTION_DOWN.
            left_top_node.set(
                    focusedDrawRect.left - TOUCHBOUNDS,
                    focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.left,
                    focusedDrawRect.top);
            right_top_node.set(
                    focusedDrawRect.right,
                    focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.right + TOUCHBOUNDS,
                    focusedDrawRect.top);
            left_bottom_node.set(
                    focusedDrawRect.left - TOUCHBOUNDS,
                    focusedDrawRect.bottom,
                    focusedDrawRect.left,
                    focusedDrawRect.bottom + TOUCHBOUNDS);
            right_bottom_node.set(
                    focusedDrawRect.right,
                    focusedDrawRect.bottom,
                    focusedDrawRect.right + TOUCHBOUNDS,
                    focusedDrawRect.bottom + TOUCHBOUNDS);
            // Redraws the frame through the handle centres, which is the area grown by
            // TOUCHBOUNDS/2; with TOUCHBOUNDS 20 and a left edge of 100, the frame's left edge is
            // at 90.
            focusedDrawRect.set(
                    left_top_node.centerX(),
                    left_top_node.centerY(),
                    right_bottom_node.centerX(),
                    right_bottom_node.centerY());

            canvas.drawRect(focusedDrawRect, framePaint);
            if (needDrawNode) {
                canvas.drawCircle(left_top_node.centerX(), left_top_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(right_top_node.centerX(), right_top_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(left_bottom_node.centerX(), left_bottom_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(right_bottom_node.centerX(), right_bottom_node.centerY(), RADIUS, nodePaint);
            }
        }

        if (apperence != null && !apperence.isRecycled()) {
            canvas.save();
            // After rotating, the bitmap's origin must sit on the corner where its top-left lands:
            // at 90 degrees the x axis points down from the top-right, at 180 it starts at
            // bottom-right, and at 270 at bottom-left.
            switch (rotation) {
                case 90:
                    canvas.translate(apDestRect.right, apDestRect.top);
                    break;
                case 180:
                    canvas.translate(apDestRect.right, apDestRect.bottom);
                    break;
                case 270:
                    canvas.translate(apDestRect.left, apDestRect.bottom);
                    break;
                default:
                    canvas.translate(apDestRect.left, apDestRect.top);
                    break;
            }

            canvas.rotate(rotation);

            // The whole bitmap is stretched into tmpApDestRect, so a bitmap reduced by the pixel
            // budget still fills the full area.
            apperenceRect.set(0, 0, apperence.getWidth(), apperence.getHeight());
            drawBitmap(canvas, apperenceRect, tmpApDestRect, bitmapPaint);

            canvas.restore();
        }
    }

    protected void setCurrentSourceRect(RectF currentApRect) {
        this.currentSourceRect = currentApRect;
    }

    protected void setCurrentVerticesArr(PointF[] verticesArr) {
        this.currentVerticesArr = verticesArr;
    }

    protected void setCurrentRotation(int currentRotation) {
        this.currentRotation = currentRotation;
    }

    /**
     * Overridable hook so subclasses can change how the appearance is blitted.
     */
    protected void drawBitmap(Canvas canvas, Rect src, RectF dest, Paint paint) {
        canvas.drawBitmap(apperence, src, dest, paint);
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        // When the tap is inside but checkFocusable refuses, false is returned and the current
        // focus is left as it was.
        if (area != null && area.contains(x, y)) {
            if (!checkFocusable()) {
                return false;
            }
            setFocused(true);
            showContextMenu(readerView, pageView, area);
        } else {
            setFocused(false);
        }
        // Returns the final focus state, so a tap outside reports false after clearing focus.
        return isFocused();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Falls back to 1 when there is no page view, so offsets are then used unscaled.
        float scale = pageView != null ? pageView.getScaleValue() : 1f;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (focusedAnnotationDrawArea != null && focusedAnnotationDrawArea.contains(event.getX(), event.getY())) {
                    // Checks whether the press landed on a corner handle; TAP_RECT is the mode
                    // that the magnifier flags treat as a body drag.
                    dragMode = CPDFAnnotationDragHelper.touchOnNode(event.getX(), event.getY(),
                            left_top_node, right_top_node, left_bottom_node, right_bottom_node);

                    oldRawX = event.getRawX();
                    oldRawY = event.getRawY();
                    dismissContextMenu(readerView);
                    if (readerView != null) {
                        // Drops any commit still pending from an earlier drag so it cannot
                        // overwrite the area the new drag changes.
                        readerView.cancelJob(updateAnnotAttrTask);
                    }
                    // Node drags use the zoom flag and body drags use the drag flag; && binds
                    // tighter than ||, so each pair is tested as a unit.
                    if (dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier
                            || dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier) {
                        updateMagnifier(event.getX(), event.getY());
                        showMagnifierWindow();
                    }
                    return true;
                }
                // Returning false here lets other handlers receive a press outside the focused
                // frame.
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                // Screen deltas are divided by the zoom to reach area's unzoomed units; for
                // example, 30px at scale 1.5 moves 20.
                float offsetX = (event.getRawX() - oldRawX) / scale;
                float offsetY = (event.getRawY() - oldRawY) / scale;
                if (pdfAnnotation != null && pdfAnnotation.isValid() && canModify) {
                    // Edits area in place according to dragMode, bounded by the page view's width
                    // and height; only area changes until ACTION_UP commits it.
                    CPDFAnnotationDragHelper.translateAnnotation(
                            pdfAnnotation,
                            area,
                            dragMode,
                            offsetX,
                            offsetY,
                            scale,
                            ((View) pageView).getWidth(),
                            ((View) pageView).getHeight());
                }

                oldRawX = event.getRawX();
                oldRawY = event.getRawY();

                if(pageView != null) {
                    pageView.invalidate();
                }
                if (dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier
                        || dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier) {
                    updateMagnifier(event.getX(), event.getY());
                }
                break;
            }

            case MotionEvent.ACTION_UP:
                // Commits the new area on a background job, then shows the menu again at the moved
                // position.
                updateAnnotAttr();
                showContextMenu(readerView, pageView, area);
                dismissMagnifierWindow();
                break;
            case MotionEvent.ACTION_CANCEL:
                dismissMagnifierWindow();
                break;
        }
        // Every action except a missed ACTION_DOWN is consumed.
        return true;
    }

    protected void updateAnnotAttr() {
        if (readerView != null) {
            // Only the latest request is kept, so quick successive drags end in a single write.
            readerView.cancelJob(updateAnnotAttrTask);
            updateAnnotAttrTask = new CPDFWorker.Job<Boolean>() {
                @Override
                public Boolean doInBackground() {
                    // Any missing view, invalid page or annotation, or empty area aborts without
                    // touching the PDF.
                    if (readerView == null
                            || pageView == null
                            || pdfPage == null
                            || !pdfPage.isValid()
                            || area == null
                            || area.isEmpty()
                            || pdfAnnotation == null
                            || !pdfAnnotation.isValid()) {
                        return false;
                    }
                    RectF pageRect = readerView.getPageNoZoomSize(pageView.getPageNum());
                    if (pageRect.isEmpty()) {
                        return false;
                    }
                    RectF rect = pdfPage.convertRectToPage(
                            readerView.isCropMode(),
                            pageRect.width(),
                            pageRect.height(),
                            area);
                    boolean result = false;
                    // The rect is stored and the appearance regenerated; only when both succeed is
                    // area recomputed and the bitmap marked dirty.
                    if (pdfAnnotation.setRect(rect)) {
                        if (pdfAnnotation.updateAp()) {
                            onAnnotAttrChange();
                            result = true;
                        }
                    }
                    return result;
                }

                @Override
                public void onPostExecute(Boolean result) {
                    // Redraws only after a successful write, which lets onDraw pick up the dirty
                    // flag.
                    if (result && pageView != null) {
                        pageView.invalidate();
                    }
                }
            };
            readerView.equeueJob(updateAnnotAttrTask);
        }
    }

    @Override
    public void onStart() {
        isDetached = false;
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        isDetached = true;
    }

    @Override
    public void onLoadStarted(@Nullable Drawable placeholder) {

    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        // Clears the bitmap so a failed render draws nothing rather than a previous appearance.
        apperence = null;
    }

    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        // Results arriving after onDestroy are dropped, and the dirty flag stays set for a later
        // onStart.
        if (!isDetached) {
            apperence = resource;
            if (apperence != null && !apperence.isRecycled()) {
                apperence.prepareToDraw();
            }
            // Clearing the flag stops onDraw from starting more loads until another attribute
            // change or high-quality rect change.
            isDirty = false;
            if (pageView != null) {
                pageView.invalidate();
            }
        }
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {

    }

    @Override
    public void getSize(@NonNull SizeReadyCallback cb) {
        // Glide renders at this size; fractions are truncated, so about 1663.0×1247.1 becomes
        // 1663×1247.
        cb.onSizeReady((int) tmpGetApRect.width(), (int) tmpGetApRect.height());
    }

    @Override
    public void removeCallback(@NonNull SizeReadyCallback cb) {

    }

    @Override
    public void setRequest(@Nullable Request request) {
        // Glide keeps its active request on the target so it can clear or replace it when the
        // target is loaded again.
        this.request = request;
    }

    @Nullable
    @Override
    public Request getRequest() {
        return request;
    }
}
