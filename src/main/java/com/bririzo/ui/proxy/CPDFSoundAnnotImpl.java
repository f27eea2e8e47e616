/*
 * Shows a sound annotation as an icon stretched over its rect; a tap focuses it and a drag moves
 * it. onInit and onAnnotAttrChange pick one of two icons by whether the annotation is recorded,
 * and onAnnotAttrChange also maps the PDF rect into area, in unscaled page-view coordinates.
 * onDraw scales area by the zoom to draw the icon, plus a dashed frame when focused. A drag starts
 * on ACTION_DOWN inside that frame and moves area on each ACTION_MOVE. On ACTION_UP a worker job
 * writes area back to the PDF and then reloads the icon and area.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.bririzo.core.annotation.CPDFSoundAnnotation;
import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditManager;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.R;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFBitmapUtils;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.utils.CPDFWorker;

public class CPDFSoundAnnotImpl extends CPDFAnnotImpl<CPDFSoundAnnotation> {

    protected Context context;
    protected CPDFSoundAnnotation soundAnnotation;
    private Paint bitmapPaint;
    /**
     * Unscaled page-view rect; it changes during a drag and reaches the PDF only through
     * updateAnnotAttr.
     */
    private RectF area = new RectF();
    private RectF drawRect = new RectF();
    /**
     * Each reload recycles the previous bitmap before loading the next one.
     */
    private Bitmap soundBitmap;
    private Rect bitmapRect = new Rect();
    /**
     * Total growth of the focus frame in pixels, half of it on each side.
     */
    private float TOUCHBOUNDS;
    private float RADIUS;
    private Paint framePaint;
    private int frameColor = Color.parseColor("#48B7F7");
    private float  frameLineWidth;
    protected float[] frameBorderDashArr = new float[]{10, 10};
    /**
     * Set only by onDraw while focused; it is both the drawn frame and the region where a drag
     * must start.
     */
    private RectF focusedDrawRect = new RectF();

    private CPDFAnnotationDragHelper.DragMode dragMode = CPDFAnnotationDragHelper.DragMode.TAP_RECT;
    /**
     * Pending write-back job; each new job cancels the one before it.
     */
    private CPDFWorker.Job<Boolean> updateAnnotAttrTask;
    /**
     * Raw screen coordinates of the last handled event, so each move applies only its own
     * increment.
     */
    private float oldRawX;
    private float oldRawY;
    /**
     * Static, so they apply to every sound annotation: the drag flag covers TAP_RECT mode and the
     * zoom flag covers every other mode.
     */
    public static boolean enableDragShowMagnifier = false;
    public static boolean enableZoomShowMagnifier = false;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFSoundAnnotation annot) {
        super.onInit(readerView, pageView, pdfPage, annot);
        this.soundAnnotation = annot;
        context = ((View) readerView).getContext();
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        // The same choice between recorded and unrecorded icons is repeated in onAnnotAttrChange
        // and onUpdateSoundIcon.
        if(soundAnnotation != null && soundAnnotation.isRecorded()) {
            soundBitmap = CPDFBitmapUtils.getBitmapFromVectorDrawable(context, R.drawable.sound_2);
        }else {
            soundBitmap = CPDFBitmapUtils.getBitmapFromVectorDrawable(context, R.drawable.sound_3);
        }

        frameLineWidth = CPDFScreenUtils.dp2px(((View) readerView).getContext(), 1);

        TOUCHBOUNDS = CPDFScreenUtils.dp2px(((View) readerView).getContext(), 20);
        RADIUS = CPDFScreenUtils.dp2px(((View) readerView).getContext(), 4);

        // readerView must be a CPDFReaderView; when it has an edit config, the config's border
        // color, width and dash pattern replace the defaults set above.
        CPDFEditManager editManager = ((CPDFReaderView) readerView).getEditManager();
        if (editManager != null) {
            CPDFEditConfig.Builder editConfigBuilder = editManager.getEditConfigBuilder();
            if (editConfigBuilder != null) {
                CPDFEditConfig editConfig = editConfigBuilder.build();
                frameColor = editConfig.getFocusBorderColor();
                frameLineWidth = editConfig.getFocusBorderWidth();
                frameBorderDashArr = editConfig.getFocusBorderDashArr();
            }
        }

        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        framePaint.setPathEffect(new DashPathEffect(frameBorderDashArr, 0));
    }

    @Override
    public CPDFSoundAnnotation onGetAnnotation() {
        return soundAnnotation;
    }

    /**
     * When the annotation properties change, it is called
     */
    @Override
    public void onAnnotAttrChange() {
        if(readerView == null || pageView == null){
            return;
        }
        // The old icon is recycled before the new one is made, so repeated calls do not accumulate
        // bitmaps.
        if(soundBitmap != null && !soundBitmap.isRecycled()){
            soundBitmap.recycle();
            soundBitmap = null;
        }
        if(soundAnnotation != null && soundAnnotation.isRecorded()){
            soundBitmap = CPDFBitmapUtils.getBitmapFromVectorDrawable(context, R.drawable.sound_2);
        }else {
            soundBitmap = CPDFBitmapUtils.getBitmapFromVectorDrawable(context, R.drawable.sound_3);
        }
        // The icon is reloaded even if this page size is empty; only area waits for a size.
        RectF pageBitmapRectF = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageBitmapRectF.isEmpty()) {
            return;
        }
        area.set(pdfPage.convertRectFromPage(readerView.isCropMode(),pageBitmapRectF.width(), pageBitmapRectF.height(), soundAnnotation.getRect()));
    }

    /**
     * After modifying the attributes of the sound recording annotation, call this method
     */
    public void onUpdateSoundIcon(){
        if(soundBitmap != null && !soundBitmap.isRecycled()){
            soundBitmap.recycle();
            soundBitmap = null;
        }
        if(soundAnnotation != null && soundAnnotation.isRecorded()){
            soundBitmap = CPDFBitmapUtils.getBitmapFromVectorDrawable(context, R.drawable.sound_2);
        }else {
            soundBitmap = CPDFBitmapUtils.getBitmapFromVectorDrawable(context, R.drawable.sound_3);
        }
        // Writes the new icon into the annotation's appearance; soundAnnotation must be non-null
        // here.
        soundAnnotation.updateApWithBitmap(soundBitmap);
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        TMathUtils.scaleRectF(area, drawRect, scale);
        if(soundBitmap != null && !soundBitmap.isRecycled()){
            // The whole bitmap is the source, stretched to fill drawRect whatever its aspect
            // ratio.
            bitmapRect.set(0, 0, soundBitmap.getWidth(), soundBitmap.getHeight());
            canvas.drawBitmap(soundBitmap, bitmapRect, drawRect, bitmapPaint);
        }
        if (isFocused()) {
            focusedDrawRect.set(drawRect);
            // Negative insets grow the rect: with TOUCHBOUNDS at 40 px, (100,100,200,200) becomes
            // (80,80,220,220).
            focusedDrawRect.inset(-TOUCHBOUNDS / 2, -TOUCHBOUNDS / 2);
            canvas.drawRect(focusedDrawRect, framePaint);
        }
    }


    @Override
    public boolean onSingleTapUp(float x, float y) {

        if (area != null && area.contains(x, y)) {
            // An unfocusable icon returns false and leaves the current focus state unchanged.
            if (!checkFocusable()) {
                return false;
            }
            setFocused(true);
            showContextMenu(readerView, pageView, area);
        } else {
            setFocused(false);
        }

        return isFocused();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stays 1 without a page view, so drag deltas pass through unchanged.
        float scale = 1f;
        if (pageView != null) {
            scale = pageView.getScaleValue();
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down outside the frame returns false and leaves the gesture to other handlers.
                if (focusedDrawRect.contains(event.getX(), event.getY())) {
                    dragMode = CPDFAnnotationDragHelper.DragMode.TAP_RECT;

                    oldRawX = event.getRawX();
                    oldRawY = event.getRawY();

                    dismissContextMenu(readerView);
                    if (readerView != null) {
                        // Cancels any write-back still pending from an earlier drag before this
                        // drag changes area.
                        readerView.cancelJob(updateAnnotAttrTask);
                    }
                    // dragMode has just been set to TAP_RECT, so only enableDragShowMagnifier
                    // decides here.
                    if(this.dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier
                            || this.dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier){
                        updateMagnifier(event.getX(), event.getY());
                        showMagnifierWindow();
                    }
                }else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Screen-pixel movement divided by the scale gives page-view units: a 30 px move
                // at scale 1.5 becomes 20. Raw coordinates keep the delta independent of where the
                // view itself sits.
                float dx = (event.getRawX() - oldRawX) / scale;
                float dy = (event.getRawY() - oldRawY) / scale;
                CPDFAnnotationDragHelper.translateAnnotation(soundAnnotation, area, dragMode, dx, dy, scale, ((View) pageView).getWidth(), ((View) pageView).getHeight());
                // Saved after the move, so the next event measures from here.
                oldRawX = event.getRawX();
                oldRawY = event.getRawY();

                if (pageView != null) {
                    pageView.invalidate();
                }

                if(this.dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier
                        || this.dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier){
                    updateMagnifier(event.getX(), event.getY());
                }

                break;
            case MotionEvent.ACTION_UP:
                // Writing to the PDF is queued on the worker; the menu and magnifier update at
                // once.
                updateAnnotAttr();
                showContextMenu(readerView, pageView, area);
                dismissMagnifierWindow();
                break;
            // Cancel only hides the magnifier: area keeps any movement already applied, and no
            // write-back is queued.
            case MotionEvent.ACTION_CANCEL:
                dismissMagnifierWindow();
            default:
                break;
        }
        // Every action other than a missed down is consumed.
        return true;
    }

    /**
     * Update annotation properties
     */
    private void updateAnnotAttr() {
        if(readerView == null){
            return;
        }
        readerView.cancelJob(updateAnnotAttrTask);
        updateAnnotAttrTask = new CPDFWorker.Job<Boolean>() {
            @Override
            public Boolean doInBackground() {
                // Any invalid page, view, area or annotation ends the job with false, and then no
                // reload follows.
                if(readerView == null || pageView == null
                        || pdfPage == null || !pdfPage.isValid()){
                    return false;
                }
                if (area == null || area.isEmpty() || soundAnnotation == null || !soundAnnotation.isValid()) {
                    return false;
                }

                RectF pageBitmapRectF = readerView.getPageNoZoomSize(pageView.getPageNum());
                if (pageBitmapRectF.isEmpty()) {
                    return false;
                }

                // Reverses the mapping in onAnnotAttrChange, turning area back into PDF page space
                // at the unzoomed size.
                RectF rect = pdfPage.convertRectToPage(readerView.isCropMode(),pageBitmapRectF.width(), pageBitmapRectF.height(), area);
                if (soundAnnotation.setRect(rect)) {
                    return true;
                }
                return false;
            }

            @Override
            public void onPostExecute(Boolean result) {
                // Reloads the icon and the area from the stored rect on the UI thread, which
                // draws them, so the icon is not recycled under a draw.
                if (result) {
                    onAnnotAttrChange();
                }
            }
        };
        readerView.equeueJob(updateAnnotAttrTask);
    }

    @Override
    public void release() {
        super.release();
        // The icon is recycled after the base release, and the field is cleared.
        if(soundBitmap != null && !soundBitmap.isRecycled()){
            soundBitmap.recycle();
            soundBitmap = null;
        }
    }
}
