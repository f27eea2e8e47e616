/*
 * Draws an underline annotation as one line per stored quad rectangle and rebuilds the annotation
 * from a text selection once that selection ends. endSelecting hands the selected pieces to
 * updateAnnotAttr, which gathers their rectangles and text, then sets the annotation's rectangle,
 * quads and appearance in that order, refreshing the view only if every step succeeds. onDraw
 * relies on quadRects, rotation and paint held by the parent class. startSelect only closes the
 * context menu, selecting does nothing, and all three selection callbacks return false.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.TextUtils;

import com.bririzo.core.annotation.CPDFMarkupAnnotation;
import com.bririzo.core.annotation.CPDFUnderlineAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.reader.PageView;

import java.util.List;

public class CPDFUnderlineAnnotImpl extends CPDFMarkupAnnotImpl {

    private RectF drawRect = new RectF();

    /**
     * Each selection piece adds its page rectangle as a quad, its text to the marked text, and its
     * view-space rectangle to uniRect, whose union becomes the annotation's bounds.
     */
    private void updateAnnotAttr(List<CPDFTextSelection> textSelectionList) {
        CPDFMarkupAnnotation markupAnnotation = annotation;
        PageView currentPageView = pageView;
        if (readerView == null || pdfPage == null || !pdfPage.isValid() || markupAnnotation == null || !markupAnnotation.isValid() || currentPageView == null) {
            return;
        }
        RectF pageViewSize = readerView.getPageNoZoomSize(currentPageView.getPageNum());
        if (pageViewSize.isEmpty()) {
            return;
        }
        CPDFUnderlineAnnotation underlineAnnotation = (CPDFUnderlineAnnotation) (Object) annotation;
        // There is one slot per selection, so a null selection leaves a null entry in the array
        // passed to setQuadRects.
        RectF[] quadRects = new RectF[textSelectionList.size()];
        RectF uniRect = new RectF();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < quadRects.length; i++) {
            CPDFTextSelection textSelection = textSelectionList.get(i);
            if (textSelection != null) {
                RectF rect = new RectF(textSelection.getRectF());
                RectF viewRect = pdfPage.convertRectFromPage(
                        readerView.isCropMode(),
                        pageViewSize.width(),
                        pageViewSize.height(),
                        rect
                );
                // The first piece seeds uniRect and later pieces widen it.
                if (uniRect.isEmpty()) {
                    uniRect.set(viewRect);
                } else {
                    uniRect.union(viewRect);
                }

                // Quads stay in the page coordinates the selection returned, while uniRect stays
                // in view coordinates and is converted back to page space below.
                quadRects[i] = new RectF(textSelection.getRectF());
                String text = textPage.getText(textSelection.getTextRange());
                if (!TextUtils.isEmpty(text)) {
                    sb.append(text);
                }

            }
        }
        underlineAnnotation.setMarkedText(sb.toString());
        // Each step runs only if the previous one returned true: rectangle, then quads, then
        // appearance; only after all three are cached attributes refreshed and the page repainted,
        // while the context menu is shown even if a step failed.
        if (underlineAnnotation.setRect(
                pdfPage.convertRectToPage(readerView.isCropMode(),
                        pageViewSize.width(),
                        pageViewSize.height(),
                        uniRect)
        )
        ) {
            if (underlineAnnotation.setQuadRects(quadRects)) {
                if (underlineAnnotation.updateAp()) {
                    onAnnotAttrChange();
                    if (pageView != null) {
                        pageView.invalidate();
                    }
                }
            }
        }

        showContextMenu(readerView, pageView, area);
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        // Nothing is drawn until quadRects has been set.
        if (quadRects == null) {
            return;
        }
        for (int i = 0, len = quadRects.length; i < len; i++) {
            TMathUtils.scaleRectF(quadRects[i], drawRect, scale);
            float width;

            // Text height is the rect's height when the page is at 0 or 180 degrees and its width
            // at 90 or 270; for example a quad 20px tall gets a 2.8px stroke.
            if (rotation == 0 || rotation == 180) {
                width = Math.abs(drawRect.height());
            } else {
                width = Math.abs(drawRect.width());
            }

            // underline thickness is a fixed fraction of the line height
            paint.setStrokeWidth(width * 0.14f);
            float offset = 0f;
            // The line follows the edge below the text for each rotation: bottom at 0, top at 180,
            // left at 90, right at 270, with any other value falling back to the bottom; offset is
            // 0, so the line sits exactly on that edge.
            switch (rotation) {
                case 90:
                    canvas.drawLine(drawRect.left + offset,
                            drawRect.top,
                            drawRect.left + offset,
                            drawRect.bottom,
                            paint
                    );
                    break;
                case 180:
                    canvas.drawLine(drawRect.left,
                            drawRect.top + offset,
                            drawRect.right,
                            drawRect.top + offset,
                            paint
                    );
                    break;
                case 270:
                    canvas.drawLine(drawRect.right - offset,
                            drawRect.top,
                            drawRect.right - offset,
                            drawRect.bottom,
                            paint
                    );
                    break;
                case 0:
                default:
                    canvas.drawLine(drawRect.left,
                            drawRect.bottom - offset,
                            drawRect.right,
                            drawRect.bottom - offset,
                            paint
                    );
                    break;
            }
        }
    }

    @Override
    public boolean startSelect(CPDFPage pdfPage, List<CPDFTextSelection> textSelectionList) {
        // Starting a new selection only hides the context menu left by the previous update.
        dismissContextMenu(readerView);
        return false;
    }

    @Override
    public boolean selecting(CPDFPage pdfPage, List<CPDFTextSelection> textSelectionList) {
        return false;
    }

    @Override
    public boolean endSelecting(CPDFPage pdfPage, List<CPDFTextSelection> textSelectionList) {
        // The annotation is rebuilt only when the selection ends, not while it is changing.
        updateAnnotAttr(textSelectionList);
        return false;
    }
}
