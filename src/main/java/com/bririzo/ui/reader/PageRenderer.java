/*
 * Acts as a Glide Target that renders one page of a CPDFDocument into a bitmap. The caller sets
 * the document, page index, sizes, offsets and rotation, then calls render, which clears this
 * target's previous request and builds a RenderCacheKey that serves as both the Glide model and
 * the cache signature. Glide asks getSize for the target size and delivers the result through
 * onResourceReady to showBitmap, which keeps Glide's bitmap plus a copy owned by this class and
 * notifies the listener. getBitmap falls back to the copy when Glide's bitmap is gone. The
 * destroyed flag, set by the lifecycle callbacks, stops rendering and drops late results.
 */
package com.bririzo.ui.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.page.CPDFPage;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.RenderCacheKey;

public class PageRenderer implements Target {

    /**
     * Receives the lowQuality flag and the key given to the constructor, unchanged.
     */
    interface BitmapLoadListener {
        void onLoadComplete(boolean lowQuality, String key);
    }

    private Request request;

    private CPDFDocument document;

    private Context context;

    /**
     * Stays -1 until setRotation is called, and is passed into the render key as is.
     */
    private int rotation = -1;

    private int pageIndex;

    private int renderWidth;

    private int renderHeight;

    private int offsetX;

    private int offsetY;

    /**
     * The view offsets are only stored and returned; render does not put them into the key.
     */
    private int viewOffsetX;

    private int viewOffsetY;

    private int targetWidth;

    private int targetHeight;

    private boolean withAnnotations;

    private boolean cacheEnabled; // whether caching is enabled

    /**
     * Set to true by the constructor; it controls caching and priority in render, and whether
     * onLoadCleared drops the bitmap.
     */
    private boolean lowQuality;

    /**
     * bitmap is the resource Glide delivered; cachedBitmap is a copy that this class recycles
     * itself.
     */
    private Bitmap bitmap;

    private Bitmap cachedBitmap;

    private BitmapLoadListener loadListener;

    /**
     * Set by onDestroy and cleared by onStart; render and showBitmap check it.
     */
    private AtomicBoolean destroyed = new AtomicBoolean();

    private RenderCacheKey renderTask;

    private String key;

    public PageRenderer(Context context, boolean cacheEnabled, boolean deferCache, String key) {
        this.context = context;
        this.cacheEnabled = cacheEnabled;
        // Starts in low quality, so the first render skips both caches and runs at low priority.
        this.lowQuality = true;
        this.key = key;
    }

    public void render(CPDFEditArea editArea) {
        RequestManager requestManager = null;
        try {
            requestManager = Glide.with(context);
        } catch (IllegalArgumentException e) {
            // with(context) throws exception when context is already destroyed
        }
        if (requestManager == null) {
            return;
        }
        // clean previous task
        requestManager.clear(this);

        // Checked after clearing, so a destroyed target still gives up its old request.
        if (destroyed.get()) {
            return;
        }
        try {
            CPDFDocument document = this.document;
            if (document == null) {
                return;
            }
            // Each invalid state returns quietly and leaves the current bitmap in place.
            if (!document.isValid()) {
                return;
            }
            CPDFPage page = document.pageAtIndex(pageIndex);
            if (page == null) {
                return;
            }
            if (!page.isValid()) {
                return;
            }
            // Every render parameter goes into the key, and since the key is also the signature,
            // changing any of them gives a separate cache entry.
            renderTask = new RenderCacheKey(
                    document.getFileName(),
                    document.getUri(),
                    document.getAbsolutePath(), page, pageIndex, renderWidth, renderHeight,
                    offsetX, offsetY, targetWidth, targetHeight, rotation,
                    cacheEnabled, withAnnotations, lowQuality);
            renderTask.setEditArea(editArea);

            // A low-quality request skips the memory cache, uses no disk cache and runs at low
            // priority; otherwise the decoded resource is cached in memory and on disk at high
            // priority.
            requestManager
                    .asBitmap()
                    .skipMemoryCache(lowQuality)
                    .diskCacheStrategy(lowQuality ? DiskCacheStrategy.NONE : DiskCacheStrategy.RESOURCE)
                    .priority(lowQuality ? Priority.LOW : Priority.HIGH)
                    .signature(renderTask)
                    .load(renderTask)
                    .into(this);
        } catch (Exception e) {
            // Ignore exception;
        }
    }

    /**
     * Clearing makes Glide call onLoadCleared, which drops the bitmap only in low quality;
     * deleteBitmap drops it in any case, while the copy remains available to getBitmap.
     */
    public void clearBitmap(boolean deleteBitmap) {
        try {
            Glide.with(context).clear(this);
        } catch (IllegalArgumentException e) {

        }
        if (deleteBitmap) {
            bitmap = null;
        }
    }

    /**
     * Unlike clearBitmap, this also recycles the owned copy if it is still live.
     */
    public void release() {
        try {
            Glide.with(context).clear(this);
        } catch (IllegalArgumentException e) {

        }
        bitmap = null;
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
    }

    public Bitmap getBitmap() {
        // Prefers Glide's bitmap and falls back to the copy, which may itself be null.
        if (bitmap == null || bitmap.isRecycled()) {
            return cachedBitmap;
        }
        return bitmap;
    }

    public void setLoadListener(BitmapLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void clearLoadListener() {
        this.loadListener = null;
    }

    // must call before render
    public void setDocument(CPDFDocument document) {
        this.document = document;
    }

    // must call before render
    public void setPageIndex(int pageIndex) {
        // The setters only store values; render reads them when it builds the key, so a change
        // takes effect on the next render.
        this.pageIndex = pageIndex;
    }

    // must call before render
    public void setRenderWidth(int renderWidth) {
        this.renderWidth = renderWidth;
    }

    // must call before render
    public void setRenderHeight(int renderHeight) {
        this.renderHeight = renderHeight;
    }

    // must call before render
    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public int getOffsetX() {
        return offsetX;
    }

    // must call before render
    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public int getViewOffsetX() {
        return viewOffsetX;
    }

    public void setViewOffsetX(int viewOffsetX) {
        this.viewOffsetX = viewOffsetX;
    }

    public int getViewOffsetY() {
        return viewOffsetY;
    }

    public void setViewOffsetY(int viewOffsetY) {
        this.viewOffsetY = viewOffsetY;
    }

    // must call before render
    public void setTargetWidth(int targetWidth) {
        this.targetWidth = targetWidth;
    }

    public int getTargetWidth() {
        return this.targetWidth;
    }

    // must call before render
    public void setTargetHeight(int targetHeight) {
        this.targetHeight = targetHeight;
    }

    public int getTargetHeight() {
        return this.targetHeight;
    }

    // must call before render
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    @Override
    public void onStart() {
        // A restarted lifecycle allows rendering again.
        destroyed.set(false);
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        destroyed.set(true);
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {

    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        // Only Glide's bitmap is dropped, so the last good copy can still be drawn.
        bitmap = null;
    }

    /**
     * Stores the loaded bitmap, keeps a copy of it for when the original is recycled
     * and notifies the load listener.
     */
    public void showBitmap(Bitmap resource, Transition<? super Bitmap> transition) {
        // Results that arrive after onDestroy are discarded.
        if (destroyed.get()) {
            return;
        }

        this.bitmap = resource;// 保存位图

        if (bitmap != null && !bitmap.isRecycled()) {
            // The old copy is recycled before the new one is made, so only one copy is kept at a
            // time.
            if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                cachedBitmap.recycle();
                cachedBitmap = null;
            }
            // A mutable copy in the same config, so it survives Glide recycling the original when
            // the request is cleared.
            cachedBitmap = bitmap.copy(bitmap.getConfig(), true);
            bitmap.prepareToDraw();
        }

        // The listener is called even when the resource was null or recycled.
        if (loadListener != null) {
            loadListener.onLoadComplete(lowQuality, key);
        }
    }

    public void onResourceReady(Object resource, Transition transition) {
        // Target's callback is routed here with an unchecked cast to Bitmap.
        showBitmap((Bitmap) resource, transition);
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        // In high quality the reference is kept, and getBitmap checks isRecycled before using it.
        if (lowQuality) {
            bitmap = null;
        }
    }

    @Override
    public void getSize(SizeReadyCallback cb) {
        // Answers at once with the target size (0 × 0 if it was never set), so Glide decodes at
        // that size.
        cb.onSizeReady(targetWidth, targetHeight);
    }

    /**
     * Nothing to remove, because getSize answers synchronously and keeps no callback.
     */
    @Override
    public void removeCallback(SizeReadyCallback cb) {
    }

    @Override
    public void setRequest(Request request) {
        // Glide stores its request here and reads it back when clearing this target.
        this.request = request;
    }

    @Override
    public Request getRequest() {
        return request;
    }
}
