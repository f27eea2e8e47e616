package com.bririzo.ui.proxy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Implementation for PDF Stamp Annotation.
 *
 * Extends the CPDFAnnotDefaultImpl class with specific behavior for stamp annotations,
 * such as scaling by its vertices and optional rotation.
 */
public class CPDFStampAnnotImpl extends CPDFAnnotDefaultImpl {

    private boolean enableRotate = false;

    PointF[] ptArr = new PointF[4];

    RectF offSourceRect = new RectF(0, 0, 0, 0);

    PointF[] oldVerticesArr = new PointF[4];

    PointF[] oldPtArr = new PointF[4];

    Bitmap rotateBitmap = null;

    private void saveVerticesArr() {
        for (int i = 0; i < 4; i++) {
            oldVerticesArr[i] = new PointF();
            oldVerticesArr[i].x = verticesArr[i].x;
            oldVerticesArr[i].y = verticesArr[i].y;
        }
    }

    private void restoreVerticesArr() {
        for (int i = 0; i < 4; i++) {
            verticesArr[i].x = oldVerticesArr[i].x;
            verticesArr[i].y = oldVerticesArr[i].y;
        }
    }

    /**
     * A slot that is still null is saved as (0, 0).
     */
    private void savePtArr() {
        for (int i = 0; i < 4; i++) {
            oldPtArr[i] = new PointF();
            if(this.ptArr[i] != null){
                oldPtArr[i].x = this.ptArr[i].x;
                oldPtArr[i].y = this.ptArr[i].y;
            }
        }
    }

    /**
     * Every ptArr slot must be filled before this runs, or the write fails on a null entry.
     */
    private void restorePtArr() {
        for (int i = 0; i < 4; i++) {
            this.ptArr[i].x = oldPtArr[i].x;
            this.ptArr[i].y = oldPtArr[i].y;
        }
    }

    private float getDistance(PointF point1, PointF point2) {
        return (float) Math.sqrt((point1.x - point2.x) * (point1.x - point2.x) +
                (point1.y - point2.y) * (point1.y - point2.y));
    }

    /**
     * A factor above 10 in either direction divides the distance by it. Example: scale 20 and
     * distance 100 give 5; scale 5 leaves 100 unchanged.
     */
    private float modifyDistance(float scale, float distance) {
        if (Math.abs(scale) > 10) {
            distance = distance / Math.abs(scale);
        }
        return distance;
    }

    /**
     * Returns false as soon as any vertex falls outside the unzoomed page, with 0 and the page
     * width or height counted as inside.
     */
    private boolean checkVertices() {
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        for (int i = 0; i < verticesArr.length; i++) {
            if (verticesArr[i].x < 0 || verticesArr[i].y < 0 ||
                    verticesArr[i].x > Math.abs(pageSize.width()) || verticesArr[i].y > Math.abs(pageSize.height())) {
                return false;
            }
        }
        return true;
    }

    private void updateScale(MotionEvent event) {
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        PointF upperLeft = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesArr[0]);
        PointF upperRight = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesArr[1]);
        PointF bottomRight = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesArr[2]);
        PointF bottomLeft = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesArr[3]);
        RectF rectF = new RectF();
        rectF.left = Math.min(Math.min(upperLeft.x, upperRight.x), Math.min(bottomRight.x, bottomLeft.x));
        rectF.right = Math.max(Math.max(upperLeft.x, upperRight.x), Math.max(bottomRight.x, bottomLeft.x));
        // In page coordinates y grows upward, so top takes the largest y and bottom the smallest.
        rectF.top = Math.max(Math.max(upperLeft.y, upperRight.y), Math.max(bottomRight.y, bottomLeft.y));
        rectF.bottom = Math.min(Math.min(upperLeft.y, upperRight.y), Math.min(bottomRight.y, bottomLeft.y));
        area = new RectF(rectF.left, rectF.top, rectF.right, rectF.bottom);
        // The area is built from the axis-aligned bounds of all four corners in page space, then
        // mapped back to view space.
        area = pdfPage.convertRectFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), area);
        // Annotation rotation is in degrees; negating it turns the corners back by the same angle,
        // so the rectangle below is the unrotated source rectangle. Example: a rotation of 90
        // gives an angle of -PI/2.
        float angle = (float) (-pdfAnnotation.getRotation() / 180.0 * Math.PI);
        RectF sourceRect = new RectF();
        // The pivot is the midpoint of the upper-left to bottom-right diagonal, which is the
        // centre of any rectangle, rotated or not.
        PointF pivotPoint = new PointF((float) ((upperLeft.x + bottomRight.x) / 2.0), (float) ((upperLeft.y + bottomRight.y) / 2.0));
        sourceRect.left = (float) ((upperLeft.x - pivotPoint.x) * Math.cos(angle) - (upperLeft.y - pivotPoint.y) * Math.sin(angle) + pivotPoint.x);
        sourceRect.top = (float) ((upperLeft.x - pivotPoint.x) * Math.sin(angle) + (upperLeft.y - pivotPoint.y) * Math.cos(angle) + pivotPoint.y);
        sourceRect.right = (float) ((bottomRight.x - pivotPoint.x) * Math.cos(angle) - (bottomRight.y - pivotPoint.y) * Math.sin(angle) + pivotPoint.x);
        sourceRect.bottom = (float) ((bottomRight.x - pivotPoint.x) * Math.sin(angle) + (bottomRight.y - pivotPoint.y) * Math.cos(angle) + pivotPoint.y);
        setCurrentSourceRect(sourceRect);
        // Only the source rectangle is passed on here; the vertex array is cleared so the update
        // works from the rectangle alone.
        setCurrentVerticesArr(null);
        updateAnnotScaleMoveAttr();
        // The raw touch position is reset so the next move measures its offset from this point,
        // not from the start of the drag.
        oldRawX = event.getRawX();
        oldRawY = event.getRawY();
        offSourceRect.set(0, 0, 0, 0);
    }

    public void setEnableRotate(boolean enableRotate) {
        this.enableRotate = enableRotate;
        // The rotate bitmap is decoded only when rotation is turned on, an image id is set, and no
        // usable bitmap is held.
        if (enableRotate && rotateImageId != 0 && (rotateBitmap == null || rotateBitmap.isRecycled())) {
            rotateBitmap = BitmapFactory.decodeResource(((View) pageView).getContext().getResources(), rotateImageId);
        }
    }
}
