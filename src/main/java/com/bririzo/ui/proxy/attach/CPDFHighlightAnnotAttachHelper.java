/*
 * Turns a finished text selection into a highlight annotation on the current page, or hands the
 * call to the parent helper. It takes colour and alpha from the reader's highlight attribute and
 * gathers each selection's quad rectangle and text. The annotation rect comes from the union of
 * the selections, and the new annotation's input handler then gets a tap at its centre.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFHighlightAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextPage;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.ui.attribute.CPDFHighlightAttr;
import com.bririzo.ui.proxy.IInputEventHandler;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

import java.util.List;

public class CPDFHighlightAnnotAttachHelper extends CPDFMarkupAnnotAttachHelper {

    @Override
    public boolean endSelecting(CPDFPage page, List<CPDFTextSelection> selectionList) {
        CPDFHighlightAttr annot = readerAttribute.getAnnotAttribute().getHighlightAttr();
        // With no selections, page or views, the parent's handling runs instead of creating an
        // annotation.
        if ((selectionList != null) && selectionList.size() > 0 && this.tpdfPage != null && pageView != null && readerView != null) {
            // The unzoomed page width and height serve as the reference size for both rectangle
            // conversions below.
            RectF pdfPageRectF = readerView.getPageNoZoomSize(pageView.getPageNum());
            if (pdfPageRectF.isEmpty()) {
                return false;
            }
            CPDFTextPage textPage = tpdfPage.getTextPage();
            if (textPage == null || !textPage.isValid()) {
                return false;
            }
            CPDFHighlightAnnotation pageAnnotation = (CPDFHighlightAnnotation) tpdfPage.addAnnot(CPDFAnnotation.Type.HIGHLIGHT);
            if (pageAnnotation == null || !pageAnnotation.isValid()) {
                return false;
            }
            pageAnnotation.setColor(annot.getColor());
            pageAnnotation.setAlpha(annot.getAlpha());
            int size = selectionList.size();
            RectF boundingRect = new RectF();
            RectF[] quadRects = new RectF[selectionList.size()];
            StringBuilder markText = new StringBuilder();
            for (int i = 0; i < size; i++) {
                CPDFTextSelection selection = selectionList.get(i);
                if (null == selection) {
                    continue;
                }
                RectF rectF = new RectF(selection.getRectF());
                rectF = tpdfPage.convertRectFromPage(readerView.isCropMode(), pdfPageRectF.width(), pdfPageRectF.height(), rectF);
                // The bounding box is built from rects converted with convertRectFromPage, the
                // same space used later for the tap centre; the first rect seeds it.
                if (boundingRect.isEmpty()) {
                    boundingRect.set(rectF);
                } else {
                    boundingRect.union(rectF);
                }
                // Quad rects keep the selection's own rect, not the converted copy used for the
                // bounds.
                quadRects[i] = new RectF(selection.getRectF());
                // Each selection's text is appended without separators to form the marked text.
                String text = textPage.getText(selection.getTextRange());
                if (!TextUtils.isEmpty(text)) {
                    markText.append(text);
                }
            }
            PointF center = new PointF(boundingRect.centerX(), boundingRect.centerY());
            pageAnnotation.setQuadRects(quadRects);
            pageAnnotation.setMarkedText(markText.toString());
            // The converted bounding box is mapped back with convertRectToPage to give the
            // annotation rect.
            RectF mediaBox = tpdfPage.convertRectToPage(readerView.isCropMode(), pdfPageRectF.width(), pdfPageRectF.height(), boundingRect);
            pageAnnotation.setRect(mediaBox);
            // The appearance is regenerated only after the quads, text and rect are all set.
            pageAnnotation.updateAp();
            IInputEventHandler handler = pageView.addAnnotation(pageAnnotation, true);
            if (handler != null) {
                // The tap lands at the centre of the bounding box.
                handler.onSingleTapUp(center.x, center.y);
            }

            return false;
        }
        return super.endSelecting(page, selectionList);
    }
}
