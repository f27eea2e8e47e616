/*
 * Draws a strikeout line through each quad rectangle of a text-markup annotation and rewrites the
 * annotation from a finished text selection. updateAnnotAttr runs when selection ends: it gathers
 * text, per-line page rectangles and their bounding box, stores them, regenerates the appearance
 * and invalidates the page view. onDraw recomputes every line on each call, keeping no state
 * between frames besides the reused drawRect.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.TextUtils;

import com.bririzo.core.annotation.CPDFMarkupAnnotation;
import com.bririzo.core.annotation.CPDFStrikeoutAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.reader.PageView;

import java.util.List;

public class CPDFStrikeoutAnnotImpl extends CPDFMarkupAnnotImpl{

    private RectF drawRect = new RectF();

    /**
     * Nothing happens unless reader, page view, page and annotation are valid; quadRects keeps
     * page-space rectangles while the bounding box is unioned in view space and converted back to
     * page space for setRect.
     */
    private void updateAnnotAttr(List<CPDFTextSelection> selections) {
        if (readerView == null || pdfPage == null || !pdfPage.isValid()
                || annotation == null || !annotation.isValid() || pageView == null) {
            return;
        }
        RectF pageNoZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageNoZoomSize.isEmpty()) {
            return;
        }
        CPDFStrikeoutAnnotation strikeoutAnnotation = (CPDFStrikeoutAnnotation) annotation;
        RectF[] quadRects = new RectF[selections.size()];
        RectF area = new RectF();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < selections.size(); i++) {
            CPDFTextSelection textSelection = selections.get(i);
            if (textSelection != null) {
                RectF rectF = new RectF(textSelection.getRectF());
                rectF = pdfPage.convertRectFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), rectF);
                if (area.isEmpty()) {
                    area.set(rectF);
                } else {
                    area.union(rectF);
                }
                quadRects[i] = new RectF(textSelection.getRectF());
                String content = textPage.getText(textSelection.getTextRange());
                if (!TextUtils.isEmpty(content)) {
                    sb.append(content);
                }
            }

        }



        strikeoutAnnotation.setMarkedText(sb.toString());

        if (strikeoutAnnotation.setRect(pdfPage.convertRectToPage(
                readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), area)
        ) && strikeoutAnnotation.setQuadRects(quadRects)) {
            if (strikeoutAnnotation.updateAp()) {
                onAnnotAttrChange();
                if (pageView != null) {
                    pageView.invalidate();
                }
            }
        }
        // Positions the menu with the inherited area field rather than the local union.
        showContextMenu(readerView, pageView, this.area);
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {

        if (quadRects == null) {
            return;
        }

        int count = quadRects.length;

        for (int i = 0; i < count; i++) {
            //draw line
            TMathUtils.scaleRectF(quadRects[i], drawRect, scale);
            // lineWidth starts as the rectangle's thickness across the text: its height at 0 and
            // 180, its width at 90 and 270.
            float lineWidth;
            if (rotation == 0 || rotation == 180) {
                lineWidth = Math.abs(drawRect.height());
            } else {
                lineWidth = Math.abs(drawRect.width());
            }
            // Stroke width and offset are both fractions of that thickness, so they are set per
            // rectangle; a thickness of 20 gives a 2.8 stroke drawn 7.5 in from the bottom edge at
            // rotation 0.
            paint.setStrokeWidth(lineWidth * 0.14f);
            lineWidth *= 0.375f;
            // Each rotation measures the offset from a different edge: bottom at 0, left at 90,
            // top at 180, right at 270; any other rotation draws as 0.
            switch (rotation) {
                case 0:
                default:
                    canvas.drawLine(drawRect.left, drawRect.bottom - lineWidth, drawRect.right, drawRect.bottom - lineWidth, paint);
                    break;
                case 90:
                    canvas.drawLine(drawRect.left + lineWidth, drawRect.top, drawRect.left + lineWidth, drawRect.bottom, paint);
                    break;
                case 180:
                    canvas.drawLine(drawRect.left, drawRect.top + lineWidth, drawRect.right, drawRect.top + lineWidth, paint);
                    break;
                case 270:
                    canvas.drawLine(drawRect.right - lineWidth, drawRect.top, drawRect.right - lineWidth, drawRect.bottom, paint);
                    break;
            }
        }
    }


    @Override
    public boolean startSelect(CPDFPage pdfPage, List<CPDFTextSelection> selections) {
        // Starting a selection hides the menu that updateAnnotAttr shows at its end.
        dismissContextMenu(readerView);
        return false;
    }

    @Override
    public boolean selecting(CPDFPage pdfPage, List<CPDFTextSelection> selections) {
        return false;
    }

    @Override
    public boolean endSelecting(CPDFPage pdfPage, List<CPDFTextSelection> selections) {
        updateAnnotAttr(selections);
        return false;
    }
}
