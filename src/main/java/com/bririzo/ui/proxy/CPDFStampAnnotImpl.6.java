package com.bririzo.ui.proxy;

import android.graphics.PointF;
import android.graphics.RectF;
import com.bririzo.core.annotation.CPDFStampAnnotation;
import com.bririzo.ui.utils.CPDFWorker;

/**
 * Stamp annotation view-side proxy: on scale-up it writes the dragged view-space area back to the
 * page as a rect and four vertices, then rebuilds the view-space vertices.
 */
public class CPDFStampAnnotImpl extends CPDFAnnotDefaultImpl{

    /**
     * Cancels any pending attribute job before queueing a new one, so only the latest scale result
     * is written; does nothing while no reader view is attached.
     */
    protected void updateAnnotScaleUpAttr() {
        if (readerView != null) {
            readerView.cancelJob(updateAnnotAttrTask);
            updateAnnotAttrTask = new CPDFWorker.Job<Boolean>() {

                @Override
                public Boolean doInBackground() {
                    // Runs on a worker thread, so every reference is checked again here; any
                    // missing, invalid or empty input ends the job with false and no page change.
                    if (readerView == null || pageView == null || pdfPage == null || !pdfPage.isValid() || area == null || area.isEmpty() || pdfAnnotation == null || !pdfAnnotation.isValid()) {
                        return false;
                    }
                    // An empty unzoomed page size would make the view-to-page mapping meaningless,
                    // so the job stops instead.
                    RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                    if (pageSize.isEmpty()) {
                        return false;
                    }
                    RectF rectF = pdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), area);
                    // The appearance must be flagged for regeneration before setRect, otherwise
                    // updateAp keeps the old stamp image at the new size.
                    if (pdfAnnotation instanceof CPDFStampAnnotation) {
                        ((CPDFStampAnnotation) pdfAnnotation).setShouldUpdateAp(true);
                    }
                    pdfAnnotation.enableListenAttrChanged();
                    // The cast assumes a stamp annotation even though the check above tolerates
                    // other types; a different subclass would throw here.
                    boolean success = ((CPDFStampAnnotation) pdfAnnotation).setRect(rectF, false);
                    if (success && pdfAnnotation.updateAp()) {
                        // The view-space corners are copied before onAnnotAttrChange, which may
                        // replace verticesArr.
                        PointF[] oldPoints = new PointF[4];
                        for (int i = 0; i < 4; i++) {
                            PointF pointF = verticesArr[i];
                            oldPoints[i] = new PointF(pointF.x, pointF.y);
                        }
                        onAnnotAttrChange();

                        if (currentSourceRect != null) {
                            pdfAnnotation.setSourceRect(currentSourceRect);
                        }

                        // Vertices saved earlier take priority over the dragged ones and are used
                        // once, then cleared so the next scale falls back to the dragged corners.
                        if (currentVerticesArr != null) {
                            pdfAnnotation.setRotation(currentRotation);
                            pdfAnnotation.setVertices(currentVerticesArr);
                            currentVerticesArr = null;
                        }else {
                            // Map the view-space vertices back to page space, reordering them by page rotation
                            PointF[] newVerticesArr = new PointF[4];
                            // Page order is the view order shifted by rotation: at 90 degrees page
                            // corner 0 is view corner 3, at 180 it is view corner 2, at 270 view
                            // corner 1; other rotations keep the order.
                            if (oldPoints[0]!= null && oldPoints[1]!= null && oldPoints[2]!= null && oldPoints[3]!= null) {
                                if (pdfPage.getRotation() == 90) {
                                    newVerticesArr[0] = pdfPage.convertPointToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), oldPoints[3]);
                                    newVerticesArr[1] = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), oldPoints[0]);
                                    newVerticesArr[2] = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), oldPoints[1]);
                                    newVerticesArr[3] = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), oldPoints[2]);
                                } else if (pdfPage.getRotation() == 180) {
                                    newVerticesArr[0] = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), oldPoints[2]);
                                    newVerticesArr[1] = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), oldPoints[3]);
                                    newVerticesArr[2] = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), oldPoints[0]);
                                    newVerticesArr[3] = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), oldPoints[1]);
                                } else if (pdfPage.getRotation() == 270) {
                                    newVerticesArr[0] = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), oldPoints[1]);
                                    newVerticesArr[1] = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), oldPoints[2]);
                                    newVerticesArr[2] = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), oldPoints[3]);
                                    newVerticesArr[3] = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), oldPoints[0]);
                                } else {
                                    newVerticesArr[0] = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), oldPoints[0]);
                                    newVerticesArr[1] = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), oldPoints[1]);
                                    newVerticesArr[2] = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), oldPoints[2]);
                                    newVerticesArr[3] = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), oldPoints[3]);
                                }
                                pdfAnnotation.setVertices(newVerticesArr);
                            }

                        }
                        // Reads back what the annotation stored, so the view reflects the page
                        // values rather than the values that were sent.
                        verticesArr = pdfAnnotation.getVertices();

                        // Convert the stored page-space vertices into view space, undoing the rotation reordering
                        PointF[] verticesTemp = new PointF[4];
                        // The stored array is copied first because verticesArr is overwritten slot
                        // by slot below and would otherwise read its own results.
                        for (int i = 0; i < 4; i++) {
                            verticesTemp[i] = verticesArr[i];
                        }
                        // This is the inverse of the mapping above: at 90 degrees view corner 0
                        // comes from page corner 1, so page 0 lands in view 3, matching the
                        // forward step.
                        if (pdfPage.getRotation() == 90) {
                            verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[1]);
                            verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[2]);
                            verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[3]);
                            verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[0]);
                        } else if (pdfPage.getRotation() == 180) {
                            verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[2]);
                            verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[3]);
                            verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[0]);
                            verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[1]);
                        } else if (pdfPage.getRotation() == 270) {
                            verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[3]);
                            verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[0]);
                            verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[1]);
                            verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[2]);
                        } else {
                            verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[0]);
                            verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[1]);
                            verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[2]);
                            verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[3]);
                        }

                        // Setting the vertices may change the stamp outline, so the appearance is
                        // flagged and rebuilt again; its result is not checked.
                        if (pdfAnnotation instanceof CPDFStampAnnotation) {
                            ((CPDFStampAnnotation) pdfAnnotation).setShouldUpdateAp(true);
                        }
                        pdfAnnotation.updateAp();
                        return true;

                    }
                    // Reached when setRect or the first appearance update fails; the page view is
                    // then not redrawn.
                    return false;
                }

                @Override
                public void onPostExecute(Boolean result) {
                    // Redraws on the main thread only after a successful write and while the page
                    // view is still attached.
                    if (result && pageView != null) {
                        pageView.invalidate();
                    }
                }


            };
            readerView.equeueJob(updateAnnotAttrTask);
        }
    }

}
