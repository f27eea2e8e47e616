/*
 * Turns a finished text selection into an underline annotation. endSelecting styles a new
 * annotation with the reader's underline colour and alpha and copies each selection's rectangle
 * and text into it. It then works out the annotation's bounding rectangle, adds it to the page
 * view and forwards a tap at the bounds' centre to the annotation's input handler. When the
 * selection is empty, or the page, page view or reader view is missing, the base helper's
 * endSelecting handles the call instead.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFUnderlineAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextPage;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.ui.attribute.CPDFUnderlineAttr;
import com.bririzo.ui.proxy.IInputEventHandler;
import com.bririzo.ui.reader.ReaderView;

import java.util.List;

public class CPDFUnderlineAnnotAttachHelper extends CPDFMarkupAnnotAttachHelper {

    @Override
    public boolean endSelecting(CPDFPage pdfPage, List<CPDFTextSelection> result) {
        CPDFUnderlineAttr underlineAttr = readerAttribute.getAnnotAttribute().getUnderlineAttr();
        // All four must be present for the annotation path; if any check fails, control falls
        // through to super.endSelecting at the end of the method.
        if(result != null && result.size() > 0 && tpdfPage != null && pageView != null && readerView != null) {
            RectF pdfPageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
            if (pdfPageSize.isEmpty()) return false;
            CPDFTextPage textPage = tpdfPage.getTextPage();
            if (textPage == null || !textPage.isValid()) return false;
            CPDFUnderlineAnnotation annotation = (CPDFUnderlineAnnotation) tpdfPage.addAnnot(CPDFAnnotation.Type.UNDERLINE);
            if (annotation == null || !annotation.isValid()) return false;
            annotation.setColor(underlineAttr.getColor());
            annotation.setAlpha(underlineAttr.getAlpha());
            int size = result.size();
            RectF total = new RectF();
            // The array is sized to the whole list, so a null selection skipped below leaves its
            // slot null.
            RectF[] quadRects = new RectF[result.size()];
            StringBuilder markedTextBuilder = new StringBuilder();
            for (int i = 0; i < size; i++) {
                CPDFTextSelection model = result.get(i);
                if(model == null) continue;

                RectF tempRect = new RectF(model.getRectF());
                RectF rectFCTP = tpdfPage.convertRectFromPage(((ReaderView) readerView).isCropMode(), pdfPageSize.width(), pdfPageSize.height(), tempRect);
                // The first converted rectangle seeds the bounds and each later one widens them.
                // For example, (10,20,110,40) and then (10,45,60,65) give (10,20,110,65), whose
                // centre (60,42.5) becomes the tap point.
                if(total.isEmpty()) {
                    total.set(rectFCTP);
                }else{
                    total.union(rectFCTP);
                }
                // The quad rectangles keep the selection's own coordinates, not the converted ones
                // gathered in total.
                quadRects[i] = new RectF(model.getRectF());
                // The text of every selection is concatenated in list order with no separator;
                // null or empty pieces are dropped.
                String markedText = textPage.getText(model.getTextRange());
                if (!TextUtils.isEmpty(markedText)) {
                    markedTextBuilder.append(markedText);
                }
            }
            PointF pointF = new PointF(total.centerX(), total.centerY());
            annotation.setQuadRects(quadRects);
            annotation.setMarkedText(markedTextBuilder.toString());
            // total is converted back with the same crop mode and unzoomed page size before it
            // becomes the annotation's rectangle.
            annotation.setRect(tpdfPage.convertRectToPage(((ReaderView) readerView).isCropMode(), pdfPageSize.width(), pdfPageSize.height(), total));
            // The appearance is regenerated only after the colour, quads, text and rectangle are
            // all set.
            annotation.updateAp();
            IInputEventHandler eventHandler = pageView.addAnnotation(annotation, true);
            if(eventHandler != null) {
                // The tap uses the centre of the converted bounds, not of the rectangle stored on
                // the annotation.
                eventHandler.onSingleTapUp(pointF.x, pointF.y);
            }
            return false;
        }
        return super.endSelecting(pdfPage, result);
    }
}
