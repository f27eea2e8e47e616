/*
 * Captures freehand ink into an off-screen bitmap owned by a pluggable HandwritingHelper and, on
 * save, places the cropped drawing on the PDF page as a stamp annotation. Touch events are
 * forwarded to the helper in canvas coordinates. onDraw paints the helper's bitmap and any eraser
 * trail back onto the page view, and the undo, redo, clean, mode and effect calls delegate to the
 * helper. The helper must be set through setHandwritingHelper before touches do anything. offsetX
 * and offsetY are refreshed on every event and are shared by touch handling, drawing and saving.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFStampAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.attribute.CPDFInkAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.utils.CPDFBitmapUtils;

public abstract class CPDFFakeInkAnnotAttachHelper implements IAnnotAttachHelper, IInkDrawCallback{

    protected CPDFReaderView readerView;
    protected CPDFPageView pageView;
    protected CPDFPage tpdfPage;
    protected CPDFInkAttr inkAttr;
    /**
     * Supplied through setHandwritingHelper. While it is null, touches are ignored, the undo and
     * redo queries return false and saving adds nothing.
     */
    protected HandwritingHelper handwritingHelper;
    private Paint erasePathPaint;

    protected Mode mode = Mode.DRAW;
    protected Effect effect = Effect.PENSTROKE;
    private int erasePathColor = Color.GRAY;
    /**
     * Visible screen area of the page view, used only to size the helper's canvas the first time.
     */
    private Rect pageViewScreenRect = new Rect();

    private int[] pageViewScreenXY = new int[2];
    /**
     * The negative part of the page view's screen position, or zero when its top-left corner is on
     * screen. Adding it maps view coordinates into the canvas, which covers only the visible part.
     */
    private float offsetX;
    private float offsetY;

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        if (this.readerView != null) {
            inkAttr = readerView.getReaderAttribute().getAnnotAttribute().getInkAttr();
        }

        erasePathPaint = new Paint();
        erasePathPaint.setColor(erasePathColor);
        erasePathPaint.setStyle(Paint.Style.STROKE);
        erasePathPaint.setStrokeCap(Paint.Cap.ROUND);
        erasePathPaint.setStrokeJoin(Paint.Join.ROUND);
        erasePathPaint.setAntiAlias(true);
        erasePathPaint.setStrokeMiter(1f);
    }

    public void setHandwritingHelper(HandwritingHelper handwritingHelper) {
        this.handwritingHelper = handwritingHelper;
    }

    @Override
    public void setPDFPage(CPDFPage tpdfPage) {
        this.tpdfPage = tpdfPage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (readerView == null) return false;
        if (pageView == null) return false;
        if (tpdfPage == null) return false;
        if (handwritingHelper == null) return false;

        if (!handwritingHelper.isInited()) {
            ((View) pageView).getGlobalVisibleRect(pageViewScreenRect);
            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                return false;
            }
            handwritingHelper.initCanvas(pageViewScreenRect.width(), pageViewScreenRect.height());
        }

        ((View) pageView).getLocationOnScreen(pageViewScreenXY);
        // Example: a page view scrolled to screen x -200 gives offsetX -200, so a touch at view x
        // 250 lands at canvas x 50. At screen x 30 the offset is 0.
        offsetX = Math.min(pageViewScreenXY[0], 0);
        offsetY = Math.min(pageViewScreenXY[1], 0);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Registers this helper as the page's current ink operation before the stroke
                // starts.
                readerView.updateInkOperation(pageView.getPageNum(), this);
                handwritingHelper.setColor(inkAttr.getColor());
                handwritingHelper.setAlpha(inkAttr.getAlpha());
                handwritingHelper.setEraseWidth(inkAttr.getEraseWidth());
                handwritingHelper.setPenWidth(inkAttr.getBorderWidth());
                // The helper's settings are refreshed on every press, so changes to the shared ink
                // settings apply from the next stroke. Tilt is passed as -1.
                handwritingHelper.onDown(event.getX() + offsetX , event.getY() + offsetY , -1, -1);
                if (mode == Mode.ERASE) {
                    erasePathPaint.setStrokeWidth(inkAttr.getEraseWidth());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                handwritingHelper.onMove(event.getX() + offsetX , event.getY() + offsetY , -1 , -1);
                pageView.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                handwritingHelper.onUp(event.getX() + offsetX, event.getY() + offsetY, -1 , -1);
                pageView.invalidate();
                break;
            // A cancelled gesture is handed to the helper and then committed and cleared through
            // onSave.
            case MotionEvent.ACTION_CANCEL:
                handwritingHelper.onMisTouch();
                onSave();
                break;
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (handwritingHelper == null) return;
        Bitmap bitmap = handwritingHelper.getBitmap();
        Path erasePath = handwritingHelper.getErasePath();
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        canvas.save();
        // Shifts the canvas back by the offset so the bitmap, drawn at 0,0 in canvas space, lines
        // up with the visible part of the view.
        canvas.translate(-offsetX, -offsetY);
        canvas.drawBitmap(bitmap, 0 , 0 , null);
        // The eraser trail is drawn over the bitmap in gray and is not part of the bitmap itself.
        if (erasePath != null && !erasePath.isEmpty()) {
            canvas.drawPath(erasePath, erasePathPaint);
        }
        canvas.restore();
    }

    @Override
    public void onUndo() {
        if (handwritingHelper != null) {
            handwritingHelper.onUndo();
        }
        if (pageView != null) {
            pageView.invalidate();
        }
    }

    @Override
    public void onRedo() {
        if (handwritingHelper != null) {
            handwritingHelper.onRedo();
        }
        if (pageView != null) {
            pageView.invalidate();
        }
    }

    @Override
    public boolean canUndo() {
        if (handwritingHelper != null) {
            return handwritingHelper.canUndo();
        }
        return false;
    }

    @Override
    public boolean canRedo() {
        if (handwritingHelper != null) {
            return handwritingHelper.canRedo();
        }
        return false;
    }

    @Override
    public void onClean() {
        if (handwritingHelper != null) {
            handwritingHelper.clean();
        }
        if (pageView != null) {
            pageView.invalidate();
        }
    }

    @Override
    public void onSave() {
        // the canvas is cleaned whether or not a stamp was added
        save:
        {
            if (handwritingHelper == null) break save;
            if (pageView == null) break save;
            if (readerView == null) break save;
            if (tpdfPage == null) break save;
            if (!tpdfPage.isValid()) break save;

            Bitmap bitmap = handwritingHelper.getBitmap();
            if (bitmap == null || bitmap.isRecycled()) {
                break save;
            }

            // Cropping works on the bitmap returned by Bitmap.createBitmap rather than on the
            // helper's bitmap reference.
            bitmap = Bitmap.createBitmap(bitmap);
            if (bitmap == null || bitmap.isRecycled()) {
                break save;
            }

            RectF area = handwritingHelper.getArea();
            // Area bounds are truncated to whole pixels. An empty crop rectangle means nothing was
            // drawn, so no stamp is added.
            Rect bitmapRect = new Rect((int) area.left, (int) area.top, (int) area.right, (int) area.bottom);
            if (bitmapRect.isEmpty()) {
                break save;
            }
            bitmap = CPDFBitmapUtils.cropBitmap(bitmap, bitmapRect);
            if (bitmap == null || bitmap.isRecycled()) {
                break save;
            }

            CPDFStampAnnotation stampAnnotation = (CPDFStampAnnotation) tpdfPage.addAnnot(CPDFAnnotation.Type.STAMP);
            if (stampAnnotation != null && stampAnnotation.isValid()) {
                float scale = pageView.getScaleValue();
                // The area is changed in place: it is shifted out of canvas space back into view
                // space and divided by the zoom, then convertRectToPage maps it into PDF space.
                area.offset(-offsetX , -offsetY);
                TMathUtils.scaleRectF(area, area, 1f / scale);
                RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                if (pageSize.isEmpty()) {
                    break save;
                }
                stampAnnotation.setRect(tpdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), area));
                stampAnnotation.updateApWithBitmap(bitmap);
                stampAnnotation.setStampSignature(false);
                pageView.addAnnotation(stampAnnotation, false);
            }
        }

        onClean();
    }

    @Override
    public void setMode(Mode mode) {
        this.mode = mode;
        if (handwritingHelper != null) {
            handwritingHelper.setMode(mode);
        }
    }

    @Override
    public void setEffect(Effect effect) {
        this.effect = effect;
        if (handwritingHelper != null) {
            handwritingHelper.setEffect(effect);
        }
    }

    /**
     * Contract for the drawing engine. It owns the bitmap, the stroke history and the eraser path,
     * and it receives points in canvas coordinates once initCanvas has sized it.
     */
    public interface HandwritingHelper {

        boolean isInited();

        void initCanvas(int width, int height);

        void setPenWidth(float penWidth);

        void setEraseWidth(float eraseWidth);

        void setMode(IInkDrawCallback.Mode mode);

        void setEffect(IInkDrawCallback.Effect effect);

        void setColor(int color);

        void setAlpha(int alpha);

        void clean();

        boolean onDown(float x, float y, float xTilt, float yTilt);

        boolean onMove(float x, float y, float xTilt, float yTilt);

        boolean onUp(float x, float y, float xTilt, float yTilt);

        void onMisTouch();

        void onUndo();

        void onRedo();

        boolean canUndo();

        boolean canRedo();

        Path getErasePath();

        /**
         * Bounds of the drawn content in canvas pixels. onSave crops the bitmap with it and then
         * modifies the returned rectangle.
         */
        RectF getArea();

        Bitmap getBitmap();

    }
}
