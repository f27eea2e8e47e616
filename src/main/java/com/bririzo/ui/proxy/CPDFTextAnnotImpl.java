/*
 * Shows a note-style text annotation on a PDF page as a tinted icon, which the user can focus with
 * a long press and drag by touch. onInit builds the icon and the dashed focus-frame paint.
 * onAnnotAttrChange maps the annotation's page rectangle into area, an unzoomed view rectangle,
 * and onDraw scales area to the current zoom before drawing. Touch moves shift area directly, and
 * only on ACTION_UP is area converted back to page space and written to the annotation through the
 * reader's job queue. That job then rebuilds the icon and recomputes area from the stored
 * rectangle, so area and noteBitmap are shared with it.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.bririzo.core.annotation.CPDFTextAnnotation;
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

public class CPDFTextAnnotImpl extends CPDFAnnotImpl<CPDFTextAnnotation> {

    protected CPDFTextAnnotation textAnnotation;

    protected Context context;

    /**
     * Static, so these switches apply to every text annotation at once; onTouchEvent reads them to
     * decide whether to show the magnifier, enableDragShowMagnifier for the TAP_RECT mode and
     * enableZoomShowMagnifier for any other mode.
     */
    public static boolean enableDragShowMagnifier = false;
    public static boolean enableZoomShowMagnifier = false;

    /**
     * area holds the annotation bounds in unzoomed page-view space, filled by onAnnotAttrChange
     * and moved by drags; drawRect and focusedDrawRect are scratch rectangles reused each frame at
     * the current zoom.
     */
    private RectF area = new RectF();
    private RectF drawRect = new RectF();
    private Rect bitmapRect = new Rect();
    private Bitmap noteBitmap;

    private Paint bitmapPaint;
    /**
     * TOUCHBOUNDS is 20dp converted to pixels in onInit and sets how far the focus frame extends
     * past the icon.
     */
    private float TOUCHBOUNDS, RADIUS;

    private Paint framePaint;
    private int frameColor = Color.parseColor("#48B7F7");
    private float frameLineWidth;
    protected float[] frameBorderDashArr = {10f, 10f};
    private RectF focusedDrawRect = new RectF();

    /**
     * dragMode is reset to TAP_RECT on every ACTION_DOWN; oldRawX and oldRawY hold the last screen
     * position, so each ACTION_MOVE applies only the movement since the previous event.
     */
    private CPDFAnnotationDragHelper.DragMode dragMode = CPDFAnnotationDragHelper.DragMode.TAP_RECT;
    private float oldRawX;
    private float oldRawY;

    @Override
    public void onInit(final ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFTextAnnotation annotation) {
        super.onInit(readerView, pageView, pdfPage, annotation);
        this.textAnnotation = annotation;

        this.context = ((View) readerView).getContext();

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);

        // The icon is tinted once here from the annotation's colour and alpha, and rebuilt only
        // after a successful rectangle update.
        noteBitmap = getNoteBitmap(context, textAnnotation.getColor(), textAnnotation.getAlpha());

        frameLineWidth = CPDFScreenUtils.dp2px(((View) readerView).getContext(), 1f);
        TOUCHBOUNDS = CPDFScreenUtils.dp2px(((View) readerView).getContext(), 20f);
        RADIUS = CPDFScreenUtils.dp2px(((View) readerView).getContext(), 4f);

        // The defaults above are replaced by the edit config's focus-border colour, width and dash
        // pattern when an edit manager and builder exist; framePaint is built after this so it
        // takes the final values.
        CPDFReaderView cpdfReaderView = (CPDFReaderView) readerView;
        CPDFEditManager editManager = cpdfReaderView.getEditManager();
        if (editManager != null) {
            CPDFEditConfig.Builder configBuilder = editManager.getEditConfigBuilder();
            if (configBuilder != null) {
                CPDFEditConfig editConfig = configBuilder.build();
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
    public CPDFTextAnnotation onGetAnnotation() {
        return textAnnotation;
    }

    @Override
    public void onAnnotAttrChange() {
        if (readerView == null || pageView == null) {
            return;
        }
        // If the page has no size yet, area keeps its previous value instead of being overwritten.
        RectF pageViewSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageViewSize.isEmpty()) {
            return;
        }
        area.set(
                pdfPage.convertRectFromPage(readerView.isCropMode(), pageViewSize.width(),
                        pageViewSize.height(),
                        textAnnotation.getRect())
        );
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        // area is unzoomed, so it is scaled into drawRect every frame; for example a 40x40 area at
        // scale 2 is drawn as 80x80.
        TMathUtils.scaleRectF(area, drawRect, scale);
        canvas.save();
        if (noteBitmap != null && !noteBitmap.isRecycled()) {
            bitmapRect.set(0, 0, noteBitmap.getWidth(), noteBitmap.getHeight());
            canvas.drawBitmap(noteBitmap, bitmapRect, drawRect, bitmapPaint);
        }
        if (isFocused()) {
            focusedDrawRect.set(drawRect);
            // A negative inset grows the frame by TOUCHBOUNDS/2 on every side, 10dp each way for
            // the 20dp value, and this larger rectangle is also the target that ACTION_DOWN must
            // hit.
            focusedDrawRect.inset(-TOUCHBOUNDS / 2, -TOUCHBOUNDS / 2);
            canvas.drawRect(focusedDrawRect, framePaint);
        }
        canvas.restore();
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (area != null && area.contains(x, y)) {
            // A hit on an annotation that cannot take focus returns false, so the tap is left to
            // other handlers.
            if (!checkFocusable()) {
                return false;
            }
            onTouchTextAnnot(textAnnotation);
            return true;
        }
        return false;
    }

    @Override
    public boolean onLongPress(float x, float y) {
        // A long press inside focuses and repaints, anywhere else clears focus, so the result
        // tells the caller whether this annotation is now focused.
        if (area != null && area.contains(x, y)) {
            setFocused(true);
            if (pageView != null) {
                pageView.invalidate();
            }
        } else {
            setFocused(false);
        }
        return isFocused();
    }

    /**
     * Empty hook called for a single tap on a focusable annotation; subclasses override it to
     * react.
     */
    protected void onTouchTextAnnot(CPDFTextAnnotation textAnnotation) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float scaleValue = 1.0f;
        if (pageView != null) {
            scaleValue = pageView.getScaleValue();
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A drag can start only inside the last drawn focus frame; returning false lets
                // other handlers take the gesture.
                if (!focusedDrawRect.contains(event.getX(), event.getY())) {
                    return false;
                }
                dragMode = CPDFAnnotationDragHelper.DragMode.TAP_RECT;
                oldRawX = event.getRawX();
                oldRawY = event.getRawY();

                if (readerView != null) {
                    // Cancels a commit still pending from the previous drag so it cannot store an
                    // older rectangle while area is being moved again.
                    readerView.cancelJob(updateAnnotAttrTask);
                }

                if ((dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier) || (dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                    updateMagnifier(event.getX(), event.getY());
                    showMagnifierWindow();
                }
                break;
            case MotionEvent.ACTION_UP:
                // The annotation itself is updated only here, once per gesture, from the final
                // area.
                updateAnnotAttr();
                dismissMagnifierWindow();
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw screen deltas are divided by the zoom to get unzoomed units, for example
                // 30px at scale 1.5 moves area by 20, and are passed with the page view's size to
                // the drag helper.
                float dx = event.getRawX() - oldRawX;
                float dy = event.getRawY() - oldRawY;

                dx = dx / scaleValue;
                dy = dy / scaleValue;

                CPDFAnnotationDragHelper.translateAnnotation(
                        textAnnotation,
                        area,
                        dragMode,
                        dx,
                        dy,
                        scaleValue,
                        ((View) pageView).getWidth(),
                        ((View) pageView).getHeight());
                oldRawX = event.getRawX();
                oldRawY = event.getRawY();

                if (pageView != null) {
                    pageView.invalidate();
                }
                if ((dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier) || (dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                    updateMagnifier(event.getX(), event.getY());
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                dismissMagnifierWindow();
                break;
        }
        // Every action other than a rejected ACTION_DOWN is reported as handled.
        return true;
    }

    private CPDFWorker.Job<Boolean> updateAnnotAttrTask;

    /**
     * Queues a job that converts area back to page space and stores it; the earlier job is
     * cancelled first, so the newest area is the one written.
     */
    private void updateAnnotAttr() {
        if (readerView == null) {
            return;
        }
        readerView.cancelJob(updateAnnotAttrTask);
        updateAnnotAttrTask = new CPDFWorker.Job<Boolean>() {
            @Override
            public Boolean doInBackground() {
                // Any missing or invalid page or annotation, or an empty area, ends the job with
                // false and leaves the annotation untouched.
                if (readerView == null || pageView == null || pdfPage == null || !pdfPage.isValid() || area == null || area.isEmpty() || textAnnotation == null || !textAnnotation.isValid()) {
                    return false;
                }
                RectF pageViewSize = readerView.getPageNoZoomSize(pageView.getPageNum());

                if (pageViewSize.isEmpty()) {
                    return false;
                }
                RectF newRect = pdfPage.convertRectToPage(readerView.isCropMode(), pageViewSize.width(),
                        pageViewSize.height(), area);
                // On success the icon is rebuilt and area is recomputed from the rectangle the
                // annotation actually kept, so the drawn bounds follow the stored value.
                if (textAnnotation.setRect(newRect)) {
                    noteBitmap = getNoteBitmap(context, textAnnotation.getColor(), textAnnotation.getAlpha());
                    onAnnotAttrChange();
                    return true;
                }
                return false;
            }
        };
        readerView.equeueJob(updateAnnotAttrTask);
    }


    /**
     * Draws the note drawable into a new bitmap of the same size and config; SRC_ATOP puts the
     * colour only where the drawable is opaque, the paint's alpha applies to that layer and to the
     * lines drawn after it, and the decoded source is recycled before returning.
     */
    private static Bitmap getNoteBitmap(Context context, int color, int alpha) {
        Bitmap originBmp = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.view_pic_note);
        Bitmap noteBitmap = Bitmap.createBitmap(
                originBmp.getWidth(),
                originBmp.getHeight(),
                originBmp.getConfig()
        );

        Canvas canvas = new Canvas(noteBitmap);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        paint.setAlpha(alpha);
        canvas.drawBitmap(originBmp, 0, 0, paint);

        paint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.LIGHTEN));
        paint.setStrokeWidth(4f);
        // Three white lines, each 8 pixels shorter on the right than the one above, drawn with
        // LIGHTEN so they stay light over the tint.
        canvas.drawLine(14, 16, originBmp.getWidth() - 12, 16, paint);
        canvas.drawLine(14, 26, originBmp.getWidth() - 20, 26, paint);
        canvas.drawLine(14, 36, originBmp.getWidth() - 28, 36, paint);

        originBmp.recycle();
        return noteBitmap;
    }
}
