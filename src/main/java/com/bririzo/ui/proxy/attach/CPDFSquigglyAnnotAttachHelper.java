/*
 * Turns a finished text selection into a squiggly underline annotation. endSelecting colors a new
 * squiggly annotation from the reader's squiggly attributes, keeps each selection's rectangle as a
 * quad, joins the selected text and sets the bounds to the union of the selections. It then adds
 * the annotation to the page view and replays a tap at the center of the bounds on the handler
 * that call returns.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFSquigglyAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextPage;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.ui.attribute.CPDFSquigglyAttr;
import com.bririzo.ui.proxy.IInputEventHandler;

import java.util.List;

public class CPDFSquigglyAnnotAttachHelper extends CPDFMarkupAnnotAttachHelper {

    @Override
    public boolean endSelecting(CPDFPage tPDFPage, List<CPDFTextSelection> list) {
        CPDFSquigglyAttr squigglyAttr = readerAttribute.getAnnotAttribute().getSquigglyAttr();
        // With no selections or no page, page view or reader view, the parent class's handling
        // decides the result.
        if (list == null || list.size() <= 0 || tpdfPage == null || pageView == null || readerView == null) {
            return super.endSelecting(tPDFPage, list);
        }
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        // An empty unzoomed page size makes coordinate conversion impossible, so nothing is
        // created.
        if (pageSize.isEmpty()) return false;
        CPDFTextPage textWord = tpdfPage.getTextPage();
        if (textWord == null || !textWord.isValid()) {
            return false;
        }
        CPDFSquigglyAnnotation squiggely = (CPDFSquigglyAnnotation) tpdfPage.addAnnot(CPDFAnnotation.Type.SQUIGGLY);
        if (squiggely == null || !squiggely.isValid()) return false;
        squiggely.setColor(squigglyAttr.getColor());
        squiggely.setAlpha(squigglyAttr.getAlpha());
        int size = list.size();
        RectF result = new RectF();
        // Quads are indexed like the list and keep the selections' rectangles unconverted.
        RectF[] quadRectFS = new RectF[list.size()];
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            CPDFTextSelection cpdfTextSelection = list.get(i);
            if (cpdfTextSelection != null) {
                RectF rect = new RectF(cpdfTextSelection.getRectF());
                // Each selection is converted from page space before the union, so the union and
                // its center are in the converted space.
                RectF rect1 = tpdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), rect);
                // The first rectangle seeds the union; one with zero area is replaced by the next
                // rather than unioned.
                if (result.isEmpty()) {
                    result.set(rect1);
                } else {
                    result.union(rect1);
                }
                quadRectFS[i] = new RectF(cpdfTextSelection.getRectF());
                String selText = textWord.getText(cpdfTextSelection.getTextRange());
                // Fragments are appended with no separator, so text from several lines runs
                // together.
                if (!TextUtils.isEmpty(selText)) sb.append(selText);
            }
        }
        PointF center = new PointF(result.centerX(), result.centerY());
        squiggely.setQuadRects(quadRectFS);
        squiggely.setMarkedText(sb.toString());
        // The union is converted back to page space for the annotation's bounds.
        squiggely.setRect(tpdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), result));
        squiggely.updateAp();
        IInputEventHandler iInputEventHandler;
        // When adding returns a handler, the tap at the union's center is passed to that handler.
        if ((iInputEventHandler = pageView.addAnnotation(squiggely, true)) != null) {
            iInputEventHandler.onSingleTapUp(center.x, center.y);
        }
        // False is returned on success as well as on failure.
        return false;
    }

}
