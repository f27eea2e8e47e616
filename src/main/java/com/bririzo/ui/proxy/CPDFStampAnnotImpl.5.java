package com.bririzo.ui.proxy;
import android.graphics.PointF;
import android.graphics.RectF;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFStampAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.ReaderView;

/**
 * Stamp annotation handling that keeps the rotated corner vertices in step with the annotation
 * rect after a move or scale.
 */
public class CPDFStampAnnotImpl extends CPDFAnnotDefaultImpl{

	/**
	 * Writes the current on-screen area and corner handles of a stamp back to the annotation in
	 * page space, then maps the stored corners back to view space for drawing.
	 */
	@Override
    protected void updateAnnotScaleMoveAttr() {
        if (readerView == null) {
            pageView.invalidate();
            return;
        }
        // Nothing can be converted without a live page, a live annotation and a non-empty view
        // area.
        if (readerView == null || pageView == null || pdfPage == null || !pdfPage.isValid() || area == null
                || area.isEmpty() || pdfAnnotation == null || !pdfAnnotation.isValid()) {
            return;
        }
        // Page size at zoom 1 is the reference for every view-to-page conversion below. An empty
        // size would make those conversions meaningless.
        RectF pageNoZoomRect = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageNoZoomRect.isEmpty()) {
            return;
        }
        // The dragged or scaled area is converted from view coordinates into page coordinates,
        // taking crop mode into account.
        RectF pageRect = pdfPage.convertRectToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), area);
        // Setting the appearance flag before and after the geometry changes means the stamp's
        // appearance is rebuilt from the final rect and vertices.
        if(pdfAnnotation instanceof CPDFStampAnnotation){
        	((CPDFStampAnnotation)pdfAnnotation).setShouldUpdateAp(true);
        }
        // The vertices, source rect and appearance flag are only updated when the new rect was
        // accepted. A failed setRect leaves them untouched, and only the redraw below runs.
        boolean res = ((CPDFStampAnnotation)pdfAnnotation).setRect(pageRect, false);
        if (res) {
            // The view-space corners are copied before anything is written back, because
            // verticesArr is replaced with the annotation's own array below and then overwritten
            // in place.
            PointF[] currentVertices = new PointF[4];
            for (int i = 0; i < 4; i++) {
                PointF verticeTemp = verticesArr[i];
            	currentVertices[i] = new PointF(verticeTemp.x, verticeTemp.y);
            }
            if (currentSourceRect != null) {
                pdfAnnotation.setSourceRect(currentSourceRect);
            }
            PointF verticesNew[] = new PointF[4];
            if(currentVertices[0] !=null && currentVertices[1] !=null && currentVertices[2] !=null && currentVertices[3] !=null) {
                // Page rotation shifts which view corner is stored first. At 90 degrees the view
                // order 0,1,2,3 is stored as 3,0,1,2, at 180 as 2,3,0,1, and at 270 as 1,2,3,0,
                // with each point converted into page space.
                if (pdfPage.getRotation() == 90) {
                    // 0,1,2,3-->3,0,1,2  
                    verticesNew[0] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[3]);
                    verticesNew[1] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[0]);
                    verticesNew[2] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[1]);
                    verticesNew[3] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[2]);
                } else if (pdfPage.getRotation() == 180) {
                    verticesNew[0] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[2]);
                    verticesNew[1] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[3]);
                    verticesNew[2] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[0]);
                    verticesNew[3] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[1]);
                } else if (pdfPage.getRotation() == 270) {
                    verticesNew[0] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[1]);
                    verticesNew[1] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[2]);
                    verticesNew[2] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[3]);
                    verticesNew[3] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[0]);
                } else {
                    verticesNew[0] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[0]);
                    verticesNew[1] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[1]);
                    verticesNew[2] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[2]);
                    verticesNew[3] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[3]);
                }
                pdfAnnotation.setVertices(verticesNew);
            }
            // The vertices are read back from the annotation rather than reusing verticesNew, so
            // the on-screen handles follow whatever the annotation actually stored.
            verticesArr = pdfAnnotation.getVertices();
            // pageVertices only holds references to the page-space points. Each write below
            // replaces a slot of verticesArr with a new converted point, so the page values are
            // still readable while slots are overwritten.
            PointF pageVertices[] = new PointF[4];
            for (int i = 0; i < 4; i++) {
                PointF pointF = verticesArr[i];
                pageVertices[i] = pointF;
            }
            // This undoes the rotation shift from the write above. At 90 degrees, stored slot 1
            // holds view corner 0, so verticesArr[0] reads pageVertices[1]. The two mappings must
            // stay exact inverses, or the handles drift on rotated pages.
            if (pdfPage.getRotation() == 90) {
                verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[1]);
                verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[2]);
                verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[3]);
                verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[0]);
            } else if (pdfPage.getRotation() == 180) {
                verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[2]);
                verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[3]);
                verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[0]);
                verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[1]);
            } else if (pdfPage.getRotation() == 270) {
                verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[3]);
                verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[0]);
                verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[1]);
                verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[2]);
            } else {
                verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[0]);
                verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[1]);
                verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[2]);
                verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[3]);
            }
            if(pdfAnnotation instanceof CPDFStampAnnotation){
            	((CPDFStampAnnotation)pdfAnnotation).setShouldUpdateAp(true);
            }
        }
        // A redraw always follows, whether or not the rect was accepted, so the view reflects the
        // annotation's current state.
        pageView.invalidate();
    }

}
