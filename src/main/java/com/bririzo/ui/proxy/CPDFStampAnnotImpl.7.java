package com.bririzo.ui.proxy;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFStampAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFWorker;

// Manages stamp annotations: refreshes the annotation's appearance and page
// geometry in the background, and keeps the rotation and scaling state.
public class CPDFStampAnnotImpl extends CPDFAnnotDefaultImpl {

    /**
     * Size of the rotate handle icon, in view pixels.
     */
    private int rotateIconW = 40;
    int distance = 100;
    private float rCenterx = 0;
    private float rCentery = 0;
    private RectF rotateBitmapRect = new RectF();
    private boolean isRotating = false;
    private boolean enableRotate = false;
    /**
     * Angle added during the current rotation gesture.
     */
    private float totalAddAngle = 0;
    PointF[] ptArr = new PointF[4];
    RectF verticeNode0 = new RectF();
    RectF verticeNode1 = new RectF();
    RectF verticeNode2 = new RectF();
    RectF verticeNode3 = new RectF();
    PointF topCenter = new PointF();
    PointF center = new PointF();
    RectF offSourceRect = new RectF(0, 0, 0, 0);

    /**
     * Converts the view-space area into a page rect, rebuilds the stamp appearance, and keeps the
     * four corner vertices consistent between page space and view space, taking the page rotation
     * into account.
     */
    @Override
    protected void updateAnnotAttr() {
        // Any queued refresh is cancelled before a new one is queued, so only the latest geometry
        // is applied. Without a reader view nothing happens.
        if (readerView != null) {
            readerView.cancelJob(updateAnnotAttrTask);
            updateAnnotAttrTask = new CPDFWorker.Job<Boolean>() {

                @Override
                public Boolean doInBackground() {
                    // Every reference is checked again on the worker thread, because the page or
                    // annotation can be released or invalidated after the job was queued.
                    if (readerView != null && pageView != null
                            && pdfPage != null && pdfPage.isValid()
                            && area != null && !area.isEmpty()
                            && pdfAnnotation != null
                            && pdfAnnotation.isValid()) {

                        RectF pageNoZoomSize = readerView
                                .getPageNoZoomSize(pageView.getPageNum());
                        // With a zero-sized page the coordinate conversions below would divide by
                        // an empty extent, so the job stops and reports no change.
                        if (pageNoZoomSize.isEmpty()) {
                            return false;
                        } else {
                            RectF newRect = pdfPage.convertRectToPage(
                                    readerView.isCropMode(),
                                    pageNoZoomSize.width(),
                                    pageNoZoomSize.height(), area);
                            if (pdfAnnotation instanceof CPDFStampAnnotation) {
                                ((CPDFStampAnnotation) pdfAnnotation).setShouldUpdateAp(true);
                            }
                            // The cast runs even when the instanceof check above fails, so any
                            // non-stamp annotation throws ClassCastException here rather than
                            // being skipped.
                            boolean success = ((CPDFStampAnnotation) pdfAnnotation).setRect(newRect, true);
                            // If setRect or the first appearance update fails, the vertices are
                            // left untouched and the view is not invalidated.
                            if (success && pdfAnnotation.updateAp()) {
                                // Vertices are copied before onAnnotAttrChange, because that call
                                // may replace verticesArr; the copies keep the view-space corners
                                // from before the change.
                                PointF[] oldVerticesArr = new PointF[4];
                                for (int i = 0; i < oldVerticesArr.length; i++) {
                                    oldVerticesArr[i] = new PointF(verticesArr[i].x, verticesArr[i].y);
                                }
                                onAnnotAttrChange();
                                // The saved source rect is reapplied after onAnnotAttrChange,
                                // because it would otherwise reset what the annotation shows.
                                if (currentSourceRect != null) {
                                    pdfAnnotation.setSourceRect(currentSourceRect);
                                }
                                // Pending vertices and rotation take priority over the recomputed
                                // corners. They are applied once and then cleared, so a later
                                // refresh falls back to converting the current view corners.
                                if (currentVerticesArr != null) {
                                    pdfAnnotation.setRotation(currentRotation);
                                    pdfAnnotation.setVertices(currentVerticesArr);
                                    currentVerticesArr = null;
                                } else {
                                    PointF[] newPoints = new PointF[4];
                                    // If any old view corner is still null, the stored vertices
                                    // are left as the annotation already had them.
                                    if (oldVerticesArr[0] != null
                                            && oldVerticesArr[1] != null
                                            && oldVerticesArr[2] != null
                                            && oldVerticesArr[3] != null) {
                                        // The input corners are rotated by the page rotation
                                        // before conversion, so index 0 of the stored vertices
                                        // stays the same logical corner whatever way the page is
                                        // shown. For 90 degrees, stored corner 0 takes view corner
                                        // 3.
                                        if (pdfPage.getRotation() == 90) {
                                            newPoints[0] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[3]);
                                            newPoints[1] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[0]);
                                            newPoints[2] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[1]);
                                            newPoints[3] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[2]);
                                        } else if (pdfPage.getRotation() == 180) {
                                            newPoints[0] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[2]);
                                            newPoints[1] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[3]);
                                            newPoints[2] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[0]);
                                            newPoints[3] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[1]);
                                        } else if (pdfPage.getRotation() == 270) {

                                            newPoints[0] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[1]);
                                            newPoints[1] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[2]);
                                            newPoints[2] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[3]);
                                            newPoints[3] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[0]);

                                        } else {
                                            newPoints[0] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[0]);
                                            newPoints[1] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[1]);
                                            newPoints[2] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[2]);
                                            newPoints[3] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[3]);
                                        }
                                        pdfAnnotation.setVertices(newPoints);
                                    }
                                }
                                verticesArr = pdfAnnotation.getVertices();
                                // This keeps references to the page-space points, not copies.
                                // verticesArr is then overwritten slot by slot with new view-space
                                // points, and every read goes through oldPoints, so reading from
                                // verticesArr during the reorder would mix old and new corners.
                                PointF[] oldPoints = new PointF[4];
                                for (int i = 0; i < oldPoints.length; i++) {
                                    oldPoints[i] = verticesArr[i];
                                }

                                // This mapping is the inverse of the one used to store the
                                // vertices. For 90 degrees, view corner 0 reads stored corner 1,
                                // which undoes the earlier choice of stored corner 0 from view
                                // corner 3. Change both tables together.
                                if (pdfPage.getRotation() == 90) {
                                    verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[1]);
                                    verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[2]);
                                    verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[3]);
                                    verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[0]);
                                } else if (pdfPage.getRotation() == 180) {
                                    verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[2]);
                                    verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[3]);
                                    verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[0]);
                                    verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[1]);
                                } else if (pdfPage.getRotation() == 270) {

                                    verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[3]);
                                    verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[0]);
                                    verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[1]);
                                    verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[2]);

                                } else {
                                    verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[0]);
                                    verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[1]);
                                    verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[2]);
                                    verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[3]);
                                }
                                // The appearance is flagged and rebuilt a second time, after the
                                // vertices and rotation have changed, so the rendered stamp
                                // matches the final geometry and not only the new rect.
                                if (pdfAnnotation instanceof CPDFStampAnnotation) {
                                    ((CPDFStampAnnotation) pdfAnnotation).setShouldUpdateAp(true);
                                }
                                pdfAnnotation.updateAp();
                                return true;
                            } else {
                                return false;
                            }
                        }
                    }
                    return false;
                }

                @Override
                public void onPostExecute(Boolean result) {
                    // The view is redrawn only after a successful background update. The null
                    // check covers a page view detached while the job ran.
                    if (result && pageView != null) {
                        pageView.invalidate();
                    }
                }
            };
            // The job is queued on the reader's worker, so doInBackground runs off the UI thread
            // and onPostExecute runs after it.
            readerView.equeueJob(updateAnnotAttrTask);
        }
    }

    /**
     * Smallest width or height allowed for the stamp, in view pixels.
     */
    float minWH = 20;
    PointF[] oldVerticesArr = new PointF[4];
    PointF[] oldPtArr = new PointF[4];
    float oldRotation = 0;
    float lastDistance = 0;
    boolean onDrawUpdateAp = true;
    boolean isScale = true;
    RectF lastApDestRect = null;
    Rect lastApperenceRect = null;
    Bitmap lastApperence = null;
    RectF lastlastApDestRect = null;
    RectF lastlasttmpApDestRect = new RectF();
    Bitmap rotateBitmap = null;

}
