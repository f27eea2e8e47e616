/*
 * Draws one document page from two renderers. One renderer covers the whole page at a width capped
 * by a pixel budget; the other covers only the part of the page inside the parent, padded on each
 * side, at full resolution. The layout methods set each renderer's sizes and offsets and then
 * request a render. Results return through onLoadComplete, which records where the high-quality
 * bitmap goes and invalidates. The dirty flag is set by invalidate and the refresh path and
 * cleared by onDraw. While it is set, a per-page thread keeps re-queuing refresh requests, so a
 * new refresh waits until the previous frame has been drawn.
 */
package com.bririzo.ui.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.page.CPDFPage;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.ReaderEditManager;

public class PageView extends ViewGroup implements PageRenderer.BitmapLoadListener {


    private int backgroundColor = Color.WHITE;
    private boolean needsRender = false;
    /**
     * updateNormalLayout compares this cap against width × height × 4 of the normal render.
     */
    private float maxPixelArea = 2073600f * 8f; //to Full HD screen
    private Rect clipRect = new Rect();
    /**
     * Target width handed to the normal renderer; onLayout sets it and updateNormalLayout
     * overwrites it.
     */
    private int pageWidth = 540;

    /**
     * The high-quality region reaches this many pixels past the visible part of the page on each
     * side.
     */
    private int paddingX = 100;
    private int paddingY = 100;

    /**
     * Parent size captured in onMeasure; it bounds the high-quality region in updateHqAp.
     */
    private int parentHeight;
    private int parentWidth;

    protected CPDFDocument document;
    protected CPDFPage page;
    protected float scaleValue;
    protected int pageNum;
    protected volatile ReaderView parentView;

    /**
     * Counts renders issued while refreshing is true; onLoadComplete counts down and redraws once
     * it reaches zero.
     */
    protected final AtomicInteger pendingCount = new AtomicInteger(0);
    protected final AtomicBoolean refreshing = new AtomicBoolean(false);

    /**
     * True from invalidate or refreshAllAp until onDraw finishes, so the validate thread can tell
     * a frame is still pending.
     */
    protected volatile AtomicBoolean dirty = new AtomicBoolean(false);

    /**
     * Capacity one, so offer drops a request when one is already waiting; the validate thread
     * clears the queue after each take.
     */
    protected BlockingDeque taskQueue = new LinkedBlockingDeque<Integer>(1);

    private Thread validateThread;
    private boolean validating = false;

    /**
     * Placement of the high-quality bitmap in view coordinates, copied from hqRenderer in
     * onLoadComplete and used by onDraw.
     */
    private int hqLeft;
    private int hqTop;
    private int hqWidth;
    private int hqHeight;

    public PageView(Context context) {
        super(context);
        initRenderers(context);
    }

    public PageView(Context context, AttributeSet attr) {
        super(context, attr);
        initRenderers(context);
    }

    private PageRenderer normalRenderer;
    private PageRenderer hqRenderer;

    private final Rect srcRect = new Rect();
    private final Rect dstRect = new Rect();

    private void initRenderers(Context context) {
        normalRenderer = new PageRenderer(context, false, false, "normal");
        hqRenderer = new PageRenderer(context, false, true, "hq");

        setWillNotDraw(false);

        setBackground(null);
    }

    /**
     * Before layout the width is 0, so it is estimated from the parent's unzoomed page width times
     * the scale; for example 600 at scale 1.5 gives 900.
     */
    private int getExpectedWidth() {
        int w = getWidth();
        if (w == 0 && parentView != null) {
            w = (int) (parentView.getPageNoZoomSize(pageNum).width() * parentView.getScale());
        }
        return w;
    }

    private int getExpectedHeight() {
        int h = getHeight();
        if (h == 0 && parentView != null) {
            h = (int) (parentView.getPageNoZoomSize(pageNum).height() * parentView.getScale());
        }
        return h;
    }

    /**
     * Sizes and starts the whole-page render. needsRender stays true when the width falls back to
     * 540 or is cut to the pixel cap, and false when the full width fits; updateHqAp uses this
     * flag.
     */
    private void updateNormalLayout() {
        normalRenderer.clearBitmap(false);

        int pageW = getExpectedWidth();
        int pageH = getExpectedHeight();
        if (pageW == 0 || pageH == 0) return;

        needsRender = true;

        int tmpW;

        if (parentView != null) {
            // The parent's page width divided by the current scale; docH keeps the view's aspect
            // ratio.
            int docW = (int) (parentView.getPageSize(pageNum).width() / parentView.getScale());

            int docH = docW * pageH / pageW;
            tmpW = docW;
            if (tmpW == 0) {
                tmpW = 540; //default w:540
            } else if (tmpW * docH * 4 > maxPixelArea) {
                float outW = tmpW * docH * 4;
                tmpW = (int) (tmpW / (outW / maxPixelArea));
            } else {
                needsRender = false;
            }

        } else {
            tmpW = 540;
        }
        pageWidth = tmpW;

        normalRenderer.setTargetWidth(pageWidth);
        // The height follows the view's aspect ratio; width 1382 on a 900×1350 view gives 2073.
        normalRenderer.setTargetHeight((int) (pageWidth * (pageH / (float) pageW)));

        // In crop mode the render is enlarged by page size over crop size so the crop bounds fill
        // the target. Example: target 800, page width 600, crop width 400, crop left 100 gives
        // render width 1200 and offsetX 200.
        if (parentView != null && parentView.isCropMode()) {
            if (page == null || !page.isValid()) {
                page = document.pageAtIndex(pageNum);
                if (page == null || !page.isValid()) return;
            }
            RectF pageSize = page.getSize();
            RectF cropSize = page.getCropBounds();

            normalRenderer.setRenderWidth((int) (normalRenderer.getTargetWidth() * pageSize.width() / cropSize.width()));
            normalRenderer.setRenderHeight((int) ((normalRenderer.getTargetHeight() * pageSize.height()) / cropSize.height()));

            normalRenderer.setOffsetX((int) (normalRenderer.getTargetWidth() / cropSize.width() * cropSize.left));
            normalRenderer.setOffsetY((int) (normalRenderer.getTargetHeight() / cropSize.height() * cropSize.top));

        } else {
            normalRenderer.setRenderWidth(normalRenderer.getTargetWidth());
            normalRenderer.setRenderHeight(normalRenderer.getTargetHeight());

            normalRenderer.setOffsetX(0);
            normalRenderer.setOffsetY(0);
        }

        normalRenderer.setPageIndex(pageNum);
        // Counted only during a refreshAllAp cycle, so each completion has a matching increment.
        if (refreshing.get()) {
            pendingCount.incrementAndGet();
        }
        // The parent must be the reader view subclass that supplies the edit manager.
        ReaderEditManager editManager = ((ReaderEditManager) ((CPDFReaderView) parentView).getEditManager());
        int editState = 0;
        CPDFEditArea selectedArea = null;
        if (editManager != null) {
            EditAreaController areaController = editManager.getPageEditor();
            if (areaController != null) {
                editState = areaController.getEditState();
                selectedArea = areaController.getSelectedArea();
            }
        }

        // state 12 renders with the selected edit area
        if (editState == 12 && selectedArea != null) {
            normalRenderer.render(selectedArea);
        } else {
            normalRenderer.render((CPDFEditArea) null);
        }


    }

    boolean forceUpdateHq = false;

    /**
     * Renders the visible part of the page, padded, at the view's full size. It is skipped below
     * scale 1.1 when the normal bitmap already has full resolution and no forced update is
     * pending.
     */
    private void updateHqAp(boolean forceComplete) {
        if (forceComplete) {
            hqRenderer.release();
        }
        hqRenderer.clearBitmap(true);
        if (parentView != null && parentView.getScale() < 1.1 && !needsRender && !forceUpdateHq) {
            return;
        }

        int w = getExpectedWidth();

        int h = getExpectedHeight();
        if (w == 0 || h == 0) return;

        // Example: left −300, right 1200, parent width 1080 gives 1080 − 0 + 200 = 1280, and
        // offsetX becomes max(0, 200) = 200, which is 100 px before the first visible column.
        int scaleW = Math.min(getRight(), parentWidth) - Math.max(0, getLeft()) + (paddingX * 2);
        int scaleH = Math.min(getBottom(), parentHeight) - Math.max(0, getTop()) + (paddingY * 2);

        int offsetX;
        int offsetY;

        if (parentView != null && parentView.isCropMode()) {
            if (page == null || !page.isValid()) {
                page = document.pageAtIndex(pageNum);
                if (page == null || !page.isValid()) return;
            }
            RectF pageSize = page.getSize();
            RectF cropSize = page.getCropBounds();

            w = (int) (w * pageSize.width() / cropSize.width());
            h = (int) (h * pageSize.height() / cropSize.height());

            // Crop mode shifts the offsets by the crop origin scaled to the enlarged render size.
            offsetX = (int) (Math.max(0, -(getLeft() + paddingX)) + w / pageSize.width() * cropSize.left);
            offsetY = (int) (Math.max(0, -(getTop() + paddingY)) + h / pageSize.height() * cropSize.top);
        } else {
            offsetX = Math.max(0, -(getLeft() + paddingX));
            offsetY = Math.max(0, -(getTop() + paddingY));
        }
        // Only requests a render when the padded region has positive size.
        if (scaleW > 0 && scaleH > 0) {

            hqRenderer.setRenderWidth(w);
            hqRenderer.setRenderHeight(h);
            hqRenderer.setOffsetX(offsetX);
            hqRenderer.setOffsetY(offsetY);
            hqRenderer.setTargetWidth(scaleW);
            hqRenderer.setTargetHeight(scaleH);
            hqRenderer.setPageIndex(pageNum);
            if (refreshing.get()) {
                pendingCount.incrementAndGet();
            }
            ReaderEditManager editManager = ((ReaderEditManager) ((CPDFReaderView) parentView).getEditManager());
            int editState = 0;
            CPDFEditArea selectedArea = null;
            if (editManager != null) {
                EditAreaController areaController = editManager.getPageEditor();
                if (areaController != null) {
                    editState = areaController.getEditState();
                    selectedArea = areaController.getSelectedArea();
                }
            }

            // state 12 renders with the selected edit area
            if (editState == 12 && selectedArea != null) {
                hqRenderer.render(selectedArea);
            } else {
                hqRenderer.render((CPDFEditArea) null);
            }
        }

        // View offsets are set even when no render was requested; onLoadComplete copies them into
        // the draw position.
        hqRenderer.setViewOffsetX(Math.max(0, -(getLeft() + paddingX)));
        hqRenderer.setViewOffsetY(Math.max(0, -(getTop() + paddingY)));

        // A forced update is used once: the page is removed from the parent's list and the flag is
        // cleared.
        if (forceUpdateHq) {
            parentView.removeHQApListIndex(getPageNum());
            forceUpdateHq = false;
        }
    }

    private boolean hasBitmap(PageRenderer renderer) {
        if (srcRect == null) {
            return false;
        }
        return renderer.getBitmap() != null && !renderer.getBitmap().isRecycled();
    }

    /**
     * set page background color
     */
    void setReadBackgroundColor(int backgroundColor) {
        // The stored color is what onDraw fills with when there is no normal bitmap.
        if (normalRenderer != null) {
            normalRenderer.setRotation(backgroundColor);
        }
        if (hqRenderer != null) {
            hqRenderer.setRotation(backgroundColor);
        }
        this.backgroundColor = backgroundColor;
    }

    /**
     * Both renderers get the document, then the page is loaded if it is missing or invalid.
     */
    protected void setPDFDocument(CPDFDocument document) {
        this.document = document;
        normalRenderer.setDocument(document);
        hqRenderer.setDocument(document);
        updateBackgroundColor();
        if(page==null || !page.isValid()) {
            page = document.pageAtIndex(pageNum);
            if(page==null || !page.isValid()) return;
        }
        document.pageAtIndex(pageNum);


    }


    void setScaleValue(float scaleValue) {
        this.scaleValue = scaleValue;
    }

    void setParentView(ReaderView parentView) {
        this.parentView = parentView;
        setReadBackgroundColor(parentView.getReadBackgroundColor());
    }

    /**
     * get the parent reader view
     *
     * @return readerview
     */
    public ReaderView getParentView() {
        return parentView;
    }

    /**
     * get current zoom value
     *
     * @return float scale value
     */
    public float getScaleValue() {
        return scaleValue;
    }

    /**
     * getPageNum
     *
     * @return int pageNum
     */
    public int getPageNum() {
        return pageNum;
    }


    /**
     * Starts a thread named after the page that serves the queue. Request 1 posts refreshAllAp to
     * the UI thread and request 2 posts an invalidate. Any other value, such as the 3 offered on
     * detach, only wakes the thread.
     */
    protected void setPageNum(int page) {
        this.pageNum = page;
        normalRenderer.setPageIndex(page);
        hqRenderer.setPageIndex(page);
        validating = true;
        validateThread = new Thread(() -> {
            while (validating) {
                try {
                    Integer take = (Integer) taskQueue.take();
                    if (take != null) {
                        taskQueue.clear();
                        // While a frame is still pending, the request is put back and retried
                        // every 100 ms until onDraw clears dirty.
                        if (dirty.get()) {
                            taskQueue.offer(take);
                            TimeUnit.MILLISECONDS.sleep(100);
                        } else {
                            if (take == 1) {
                                post(this::refreshAllAp);
                            } else if(take == 2) {
                                postInvalidate();
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    break;
                }

            }
        }, "validateThread-page-" + page);
        validateThread.start();
    }

    /**
     * Listeners are attached before the first refresh is posted, so the first completions reach
     * this view.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        normalRenderer.setLoadListener(this);
        hqRenderer.setLoadListener(this);
        post(refreshPageTask);
    }

    /**
     * Listeners are cleared before the renderers are released, so no completion invalidates a
     * detached view. Offering 3 and interrupting both wake the blocked take so the thread can
     * exit.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        normalRenderer.clearLoadListener();
        hqRenderer.clearLoadListener();

        normalRenderer.clearBitmap(true);
        normalRenderer.release();

        hqRenderer.clearBitmap(true);
        hqRenderer.release();

        removeCallbacks(refreshPageTask);
        removeCallbacks(refreshHqAPTask);
        removeCallbacks(refershNormalApTask);
        removeCallbacks(refreshEditTask);

        validating = false;
        dirty.set(false);
        if (validateThread != null) {
            taskQueue.offer(3);
            validateThread.interrupt();
        }
        validateThread = null;

    }

    /**
     * If a frame is still pending, request 1 is queued for the validate thread instead of
     * rendering now. Otherwise the count is reset, and each render issued below adds one.
     */
    public void refreshAllAp() {
        if(dirty.get()){
            taskQueue.offer(1);
            return;
        }
        dirty.set(true);
        refreshing.set(true);
        pendingCount.set(0);
        updateNormalLayout();
        updateHqAp(true);
    }

    void cancelRendering() {
        if (normalRenderer != null) {
            normalRenderer.clearBitmap(false);
        }

        if (hqRenderer != null) {
            hqRenderer.clearBitmap(false);
        }
    }

    public void setForceUpdateHQAp(boolean forceUpdateHQAp) {
        this.forceUpdateHq = forceUpdateHQAp;
    }


    /**
     * The refresh tasks differ in which renderers they update and whether the high-quality
     * renderer is released first (true) or kept (false).
     */
    private Runnable refreshPageTask = () -> {
        updateNormalLayout();
        updateHqAp(true);
    };

    public Runnable refershNormalApTask = () -> updateNormalLayout();

    public Runnable refreshHqAPTask = () -> updateHqAp(true);

    public Runnable refreshEditTask = () -> {
        updateNormalLayout();
        updateHqAp(false);
    };

    public Runnable refreshFlinEndTask = () -> updateHqAp(false);

    protected void reloadHqAp() {
        hqRenderer.clearBitmap(true);
        hqRenderer.release();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Assumes the parent is a ReaderView.
        ReaderView view = (ReaderView) getParent();
        parentWidth = view.getMeasuredWidth();
        parentHeight = view.getMeasuredHeight();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Pages up to 2073600 px use the view width; for example 1080×1920 gives ratio 1 and keeps
        // the width, while 1200×2000 falls back to 540.
        float ratio = 2073600f / (getWidth() * getHeight());
        if (ratio >= 1.0f) {
            pageWidth = getWidth();
        } else {
            pageWidth = 540;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean hasNormalBitmap = false;
        canvas.save();
        // Clipping out the high-quality rectangle keeps the normal bitmap from being drawn
        // underneath it; restore removes the clip before the high-quality pass.
        if (hasBitmap(hqRenderer)) {
            dstRect.set(hqLeft, hqTop, hqLeft + hqWidth, hqTop + hqHeight);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                canvas.clipOutRect(dstRect);
            } else {
                canvas.clipRect(dstRect, Region.Op.DIFFERENCE);
            }
        }

        if (clipRect.left != dstRect.left
                || clipRect.top != dstRect.top
                || clipRect.right != dstRect.right
                || clipRect.bottom != dstRect.bottom) {
            clipRect.set(dstRect);
        }
        // The normal bitmap is stretched over the whole view whatever its own size.
        if (hasBitmap(normalRenderer)) {
            dstRect.set(0, 0, getWidth(), getHeight());

            srcRect.set(0, 0, normalRenderer.getBitmap().getWidth(), normalRenderer.getBitmap().getHeight());
            canvas.drawBitmap(normalRenderer.getBitmap(), srcRect, dstRect, null);
            hasNormalBitmap = true;
        }
        canvas.restore();

        if (hasBitmap(hqRenderer)) {
            dstRect.set(hqLeft, hqTop, hqLeft + hqWidth, hqTop + hqHeight);

            srcRect.set(0, 0, hqRenderer.getBitmap().getWidth(), hqRenderer.getBitmap().getHeight());
            if (clipRect.left != dstRect.left
                    || clipRect.top != dstRect.top
                    || clipRect.right != dstRect.right
                    || clipRect.bottom != dstRect.bottom) {
            }
            canvas.drawBitmap(hqRenderer.getBitmap(), srcRect, dstRect, null);
        }


        // Without a normal bitmap, the whole canvas is filled with the background color.
        if (!hasNormalBitmap) {
            canvas.drawColor(backgroundColor);
        }


        // Clearing these lets queued validate requests run and ends any outstanding count.
        dirty.set(false);
        pendingCount.set(0);
    }

    @Override
    public void invalidate() {
        dirty.set(true);
        super.invalidate();
    }

    @Override
    public void postInvalidate() {
        dirty.set(true);
        super.postInvalidate();
    }

    /**
     * update page background color
     */
    public void updateBackgroundColor() {
        if (parentView != null) {
            setReadBackgroundColor(parentView.getReadBackgroundColor());
        }
    }

    @Override
    public void onLoadComplete(boolean hQ, String renderType) {
        if (hQ) {
            hqLeft = hqRenderer.getViewOffsetX();
            hqTop = hqRenderer.getViewOffsetY();
            hqWidth = hqRenderer.getTargetWidth();
            hqHeight = hqRenderer.getTargetHeight();
        }
        if (refreshing.get()) {
            pendingCount.decrementAndGet();
            if (pendingCount.get() <= 0) {
                invalidate();
                refreshing.set(false);
            }
        } else {
            invalidate();
        }
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    protected void onPageReset() {

    }

    /**
     * Clears both bitmaps and detaches the document, so the next use has to reload the page.
     */
    protected void releaseDocument() {
        normalRenderer.clearBitmap(true);
        hqRenderer.clearBitmap(true);

        normalRenderer.setDocument(null);
        hqRenderer.setDocument(null);
        page = null;
    }

    /**
     * Builds the high-quality region from the renderer's offsets and target size; intersect
     * changes only this local rect and returns true on any overlap.
     */
    public boolean containsInDisplay(RectF rectF) {
        if (rectF == null) return false;
        RectF rec = new RectF(hqRenderer.getOffsetX(), hqRenderer.getOffsetY(),
                hqRenderer.getOffsetX() + hqRenderer.getTargetWidth(), hqRenderer.getOffsetY() + hqRenderer.getTargetHeight());
        return rec.intersect(rectF);
    }

    /**
     * Returns a new rect each call, built the same way as in containsInDisplay.
     */
    public RectF getCurrentHqRect(){
        return new RectF(hqRenderer.getOffsetX(), hqRenderer.getOffsetY(),
                hqRenderer.getOffsetX() + hqRenderer.getTargetWidth(), hqRenderer.getOffsetY() + hqRenderer.getTargetHeight());

    }
}
