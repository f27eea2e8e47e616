/*
 * Draws a text highlight as one filled rectangle per quad and lets the user reshape it by
 * selecting text again. While selection starts and moves it only hides the context menu; when
 * selection ends it rebuilds the quads, marked text and bounding rect from the selected runs,
 * rebuilds the appearance and shows the menu again. quadRects, paint, annotation, textPage and
 * area are inherited.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.TextUtils;

import com.bririzo.core.annotation.CPDFHighlightAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.core.utils.TMathUtils;

import java.util.List;

public class CPDFHighlightAnnotImpl extends CPDFMarkupAnnotImpl {

    private RectF drawRect = new RectF();

    /**
     * Does nothing until quadRects is set; each quad is copied into the shared drawRect and scaled
     * there, so the stored quads are never modified.
     */
    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        if (quadRects == null) {
            return;
        }
        for (int i = 0; i< quadRects.length; i++) {
            RectF quadRect = quadRects[i];
            drawRect.set(quadRect);

            TMathUtils.scaleRectF(drawRect, drawRect, scale);
            canvas.drawRect(drawRect, paint);
        }
    }

    @Override
    public boolean startSelect(CPDFPage pdfPage, List<CPDFTextSelection> tempSelectionList) {
        dismissContextMenu(readerView);
        return false;
    }

    @Override
    public boolean selecting(CPDFPage pdfPage, List<CPDFTextSelection> tempSelectionList) {
        return false;
    }

    /**
     * Commits the final selection into the annotation; the return value stays false.
     */
    @Override
    public boolean endSelecting(CPDFPage pdfPage, List<CPDFTextSelection> tempSelectionList) {
        updateAnnotAttr(tempSelectionList);
        return false;
    }



    /**
     * Each guard returns without touching the annotation or showing the menu; once past them, the
     * menu is shown even if a later update step fails.
     */
    private void updateAnnotAttr(List<CPDFTextSelection> tempSelectionList) {
        if (readerView == null) {
            return;
        }
        if (pdfPage == null || !pdfPage.isValid()) {
            return;
        }
        if (annotation == null || !annotation.isValid()) {
            return;
        }
        if (pageView == null) {
            return;
        }
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageSize.isEmpty()) {
            return;
        }
        CPDFHighlightAnnotation highlightAnnotation = (CPDFHighlightAnnotation)annotation;
        // A null selection is skipped, leaving its slot in quads null and adding nothing to the
        // union or the text.
        RectF[] quads = new RectF[tempSelectionList.size()];
        RectF unionRectF = new RectF();
        StringBuilder markedText = new StringBuilder();
        for (int i = 0; i < quads.length; i++) {
            CPDFTextSelection textSelection = tempSelectionList.get(i);
            if (textSelection == null) {
                continue;
            }
            RectF convertedRectF = new RectF(textSelection.getRectF());
            // Only the union uses view coordinates; the quads keep the selections' original page
            // rects.
            RectF itemRectF = pdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(),
                    convertedRectF);

            if (unionRectF.isEmpty()) {
                unionRectF.set(itemRectF);
            } else {
                unionRectF.union(itemRectF);
            }
            quads[i] = new RectF(textSelection.getRectF());
            // Run texts are joined with no separator, e.g. runs "foo" and "bar" give "foobar".
            String selectTxt = textPage.getText(textSelection.getTextRange());
            if (!TextUtils.isEmpty(selectTxt)) {
                markedText.append(selectTxt);
            }
        }
        highlightAnnotation.setMarkedText(markedText.toString());
        // The union is converted back to page space for setRect; setRect, setQuadRects and
        // updateAp run in order, each only if the previous one returned true, and
        // onAnnotAttrChange and the redraw happen only when all three succeed.
        if (highlightAnnotation.setRect(
                pdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(),
                        unionRectF))) {
            if (highlightAnnotation.setQuadRects(quads)) {
                if (highlightAnnotation.updateAp()) {
                    onAnnotAttrChange();
                    if (pageView != null) {
                        pageView.invalidate();
                    }
                }
            }
        }
        showContextMenu(readerView, pageView, area);
    }

}
