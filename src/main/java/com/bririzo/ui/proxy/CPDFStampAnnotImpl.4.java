package com.bririzo.ui.proxy;

import android.graphics.PointF;
import android.graphics.RectF;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFStampAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFStampAnnotImpl extends CPDFAnnotDefaultImpl { 
    
    //The total angle of the added rotation
    private float totalAddAngle = 0;
    PointF[] ptArr = new PointF[4];

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFAnnotation pdfAnnotation) {
        super.onInit(readerView, pageView, pdfPage, pdfAnnotation);
        for (int i = 0; i < focusVerticesArr.length; i++) {
            focusVerticesArr[i] = new PointF();
        }
        totalAddAngle = pdfAnnotation.getRotation();

        if (pdfAnnotation instanceof CPDFStampAnnotation) {
            verticesArr = pdfAnnotation.getVertices();
            
            RectF sourceRectF = pdfAnnotation.getSourceRect();
            // A source rect is rebuilt only when four vertices exist and the stored source rect is
            // missing or under 1 unit wide or tall; a usable source rect is kept as is.
            if (verticesArr != null && verticesArr.length == 4 && (sourceRectF == null || Math.abs(sourceRectF.width()) < 1f || Math.abs(sourceRectF.height()) < 1f)) {
                // At zero rotation nothing is rebuilt here, so a degenerate source rect stays
                // degenerate.
                if (totalAddAngle != 0) {
                    RectF annotationRect = pdfAnnotation.getRect();
                    // Negative angle undoes the stamp's rotation: rotating the stored vertices by
                    // -totalAddAngle about the rect center recovers the unrotated corners.
                    // Example: 90 degrees gives rad = -PI/2.
                    float rad = (float)(-totalAddAngle / 180.0 * Math.PI);
                    //The coordinates of the origin point
                    PointF O = new PointF(annotationRect.centerX(), annotationRect.centerY());
                    PointF A = new PointF();
                    PointF C = new PointF();

                    //Vertices 0 and 2 rotated back to their position at 0 angle
                    A.x = (float)((verticesArr[0].x - O.x)*Math.cos(rad) - (verticesArr[0].y - O.y)*Math.sin(rad) + O.x);
                    A.y = (float)((verticesArr[0].x - O.x)*Math.sin(rad) + (verticesArr[0].y - O.y)*Math.cos(rad) + O.y);
                    C.x = (float)((verticesArr[2].x - O.x)*Math.cos(rad) - (verticesArr[2].y - O.y)*Math.sin(rad) + O.x);
                    C.y = (float)((verticesArr[2].x - O.x)*Math.sin(rad) + (verticesArr[2].y - O.y)*Math.cos(rad) + O.y);

                    // Vertex 0 and vertex 2 are opposite corners, so their unrotated positions
                    // span the whole source rect.
                    pdfAnnotation.setSourceRect(new RectF(A.x, A.y, C.x, C.y));
                }
            }

            // Fallback when the model has no usable vertex list: corners of the annotation rect in
            // the order left-top, left-bottom, right-bottom, right-top.
            if (verticesArr == null || verticesArr.length != 4) {
                verticesArr = new PointF[4];
                RectF annotRect = pdfAnnotation.getRect();
                verticesArr[0] = new PointF(annotRect.left, annotRect.top);
                verticesArr[1] = new PointF(annotRect.left, annotRect.bottom);
                verticesArr[2] = new PointF(annotRect.right, annotRect.bottom);
                verticesArr[3] = new PointF(annotRect.right, annotRect.top);
            }
        }

    }

    @Override
    public void onAnnotAttrChange() {
        isDirty = true;
        if (readerView == null) {
            return;
        }
        RectF pageBoundsF = readerView.getPageNoZoomSize(pageView.getPageNum());
        area.set(pdfPage.convertRectFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), pdfAnnotation.getRect()));

        if (pdfAnnotation instanceof CPDFStampAnnotation) {
            PointF[] modelVertices = pdfAnnotation.getVertices();
            // When the model returns four vertices, verticesArr holds the model's array itself,
            // and the slot writes below replace its entries.
            verticesArr = modelVertices; 
            if (modelVertices == null || modelVertices.length != 4) {
                verticesArr = new PointF[4];
                RectF annotRect = pdfAnnotation.getRect();
                verticesArr[0] = new PointF(annotRect.left, annotRect.top);
                verticesArr[1] = new PointF(annotRect.left, annotRect.bottom);
                verticesArr[2] = new PointF(annotRect.right, annotRect.bottom);
                verticesArr[3] = new PointF(annotRect.right, annotRect.top);
            }
            // Always true at this point, since the block above replaces a null or wrong-length
            // array.
            if (verticesArr != null && verticesArr.length == 4) {
                // Snapshot the references first, because verticesArr is overwritten slot by slot
                // below and later slots read earlier originals.
                PointF[] verticesTemp = new PointF[4];
                for (int i = 0; i < 4; i++) {
                    verticesTemp[i] = verticesArr[i];
                }
                // The page rotation shifts which stored vertex lands in view slot 0, so slot order
                // matches the rotated display. At 90 degrees slot i takes stored vertex (i+1) mod
                // 4; at 180, (i+2) mod 4; at 270, (i+3) mod 4.
                if (pdfPage.getRotation() == 90) {
                    verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[1]);
                    verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[2]);
                    verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[3]);
                    verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[0]);
                } else if (pdfPage.getRotation() == 180) {
                    verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[2]);
                    verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[3]);
                    verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[0]);
                    verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[1]);
                } else if (pdfPage.getRotation() == 270) {
                    verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[3]);
                    verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[0]);
                    verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[1]);
                    verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[2]);
                } else {
                    verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[0]);
                    verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[1]);
                    verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[2]);
                    verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[3]);
                }
            }
        }

        // Recorded after the vertex remap so it reflects the rotation the remap used.
        rotation = pdfPage.getRotation();
    }


    /**
     * Applies the in-progress rotate or move to the model while the gesture is still running.
     * Rotation and vertices are set before setRect, so the rect change sees the new rotation.
     */
    protected void updateAnnotRotateMoveAttr() {
        if (readerView == null || pageView == null || pdfPage == null || !pdfPage.isValid() ||
                area == null || area.isEmpty() || pdfAnnotation == null || !pdfAnnotation.isValid()) {
            return;
        }
        RectF pageBoundsF = readerView.getPageNoZoomSize(pageView.getPageNum());
        // An empty page size would make the view-to-page conversion meaningless, so nothing is
        // written.
        if (pageBoundsF.isEmpty()) {
            return;
        }

        RectF newRect = pdfPage.convertRectToPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), area);
        if (pdfAnnotation instanceof CPDFStampAnnotation) {
            ((CPDFStampAnnotation) pdfAnnotation).setShouldUpdateAp(true);
        }

        pdfAnnotation.setRotation(currentRotation);
        pdfAnnotation.setVertices(ptArr);

        // Dirty marking, vertex refresh and redraw happen only when setRect reports a change.
        if (((CPDFStampAnnotation)pdfAnnotation).setRect(newRect, false)) {
            isDirty = true;

            // Vertices come back in page space; they are converted to view space without the
            // rotation-based slot remap used in onAnnotAttrChange.
            verticesArr = pdfAnnotation.getVertices();
            PointF[] verticesTemp = new PointF[4];
            // Assumes getVertices returns at least four entries after setVertices(ptArr).
            for (int i = 0; i < 4; i++) {
                verticesTemp[i] = verticesArr[i];
            }

            verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[0]);
            verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[1]);
            verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[2]);
            verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[3]);

            if (pdfAnnotation instanceof CPDFStampAnnotation) {
                ((CPDFStampAnnotation) pdfAnnotation).setShouldUpdateAp(true);
            }
            pageView.invalidate();
        }
    }

    /**
     * Final commit at gesture end. Attribute-change listening is re-enabled before setRect so this
     * change is reported; unlike the move update, rotation and vertices are set only after setRect
     * reports a change, and the appearance is regenerated.
     */
    protected void updateAnnotRotateUpAttr() {
        if (readerView == null || pageView == null || pdfPage == null || !pdfPage.isValid() ||
                area == null || area.isEmpty() || pdfAnnotation == null || !pdfAnnotation.isValid()) {
            return;
        }
        RectF pageBoundsF = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageBoundsF.isEmpty()) {
            return;
        }

        RectF newRect = pdfPage.convertRectToPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), area);
        if (pdfAnnotation instanceof CPDFStampAnnotation) {
            ((CPDFStampAnnotation) pdfAnnotation).setShouldUpdateAp(true);
        }

        pdfAnnotation.enableListenAttrChanged();
        if (((CPDFStampAnnotation)pdfAnnotation).setRect(newRect, false)) {
            pdfAnnotation.setRotation(currentRotation);
            pdfAnnotation.setVertices(ptArr);

            isDirty = true;
            verticesArr = pdfAnnotation.getVertices();
            PointF[] verticesTemp = new PointF[4];
            for (int i = 0; i < 4; i++) {
                verticesTemp[i] = verticesArr[i];
            }

            verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[0]);
            verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[1]);
            verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[2]);
            verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[3]);

            if (pdfAnnotation instanceof CPDFStampAnnotation) {
                ((CPDFStampAnnotation) pdfAnnotation).setShouldUpdateAp(true);
            }
            // Rebuilds the appearance once, after rotation, vertices and rect are all applied.
            pdfAnnotation.updateAp();
            pageView.invalidate();
        }
    }

}
