/*
 * Draws a squiggly underline for a text-markup annotation and rewrites the annotation from a
 * finished text selection. When selection ends, updateAnnotAttr stores the selected text, the
 * per-line page rectangles and their bounding box on the annotation, regenerates its appearance
 * and clears the cached wave path. onDraw rebuilds that path from the quad rectangles only when it
 * is empty or the zoom scale changed, so the reset is what makes new rectangles visible. Starting
 * a new selection hides the context menu.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;

import com.bririzo.core.annotation.CPDFMarkupAnnotation;
import com.bririzo.core.annotation.CPDFSquigglyAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

import java.util.List;

public class CPDFSquigglyAnnotImpl extends CPDFMarkupAnnotImpl{

    CPDFPage tpdfPage;
    private RectF drawRect = new RectF();
    private float oldScale;
    private Path path = new Path();

    /**
     * Reader, page view, page and annotation must all be present and valid, otherwise nothing
     * changes and no menu is shown. Each selection puts its untransformed page rectangle into
     * quadRects and its view-space rectangle into the union, which is converted back to page space
     * for setRect; null selections leave null slots in quadRects and add no text.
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
        CPDFSquigglyAnnotation squigglyAnnotation = (CPDFSquigglyAnnotation) annotation;
        RectF[] quadRects = new RectF[selections.size()];
        RectF area = new RectF();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < selections.size(); i++) {
            CPDFTextSelection textSelection = selections.get(i);
            if (textSelection != null) {
                RectF rectF = new RectF(textSelection.getRectF());
                rectF = pdfPage.convertRectFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), rectF);
                // The first rectangle seeds the bounding box; later ones grow it.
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

        squigglyAnnotation.setMarkedText(sb.toString());

        if (squigglyAnnotation.setRect(pdfPage.convertRectToPage(
                readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), area)
        ) && squigglyAnnotation.setQuadRects(quadRects)) {
            // The wave is cleared only after the appearance regenerates; path.reset forces onDraw
            // to rebuild from the new quad rectangles.
            if (squigglyAnnotation.updateAp()) {
                path.reset();
                onAnnotAttrChange();
                if (pageView != null) {
                    pageView.invalidate();
                }
            }
        }
        // Positions the menu with the inherited area field, not the local union computed above.
        showContextMenu(readerView, pageView, this.area);
    }

    /**
     * Stroke style with round caps and joins makes the quadratic wave render as a smooth line
     * rather than a filled shape.
     */
    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage tpdfPage, CPDFMarkupAnnotation annotation) {
        super.onInit(readerView, pageView, tpdfPage, annotation);
        this.tpdfPage = tpdfPage;
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {

        if (quadRects == null) {
            return;
        }


        int count = quadRects.length;

        // The path is cached across frames and rebuilt only when empty or when the scale moved by
        // more than 0.001, so unchanged frames just redraw it.
        if (path == null || path.isEmpty() || Math.abs(oldScale - scale) > 0.001f) {
            if (path == null) {
                path = new Path();
            } else {
                path.reset();
            }


            for (int i = 0; i < count; i++) {
                TMathUtils.scaleRectF(quadRects[i], drawRect, scale);
                float amplitude = 6.0f / 32.0f;
                float lineWidth, height;
                // Here height means the run length along the text and lineWidth its thickness; for
                // 90 and 270 the axes swap, so a vertical run uses the rectangle height.
                if (rotation == 0 || rotation == 180) {
                    lineWidth = Math.abs(drawRect.height());
                    height = Math.abs(drawRect.width());
                } else {
                    lineWidth = Math.abs(drawRect.width());
                    height = Math.abs(drawRect.height());
                }

                float pageWidth = readerView.getPageSize(tpdfPage.getPageNum()).width();
                // Rectangles whose run is longer than the page width are skipped.
                if (tpdfPage == null || height > pageWidth) {
                    continue;
                }

                // Example at scale 2 with a 100 by 20 rectangle at rotation 0: a = 20 * 6/32 + 1 =
                // 4.75, l = 6, aCount = ceil(100 / 6) = 17, so one moveTo and 16 segments ending
                // at left + 96.
                float a = lineWidth * amplitude + 1;
                float l = 3 * scale;

                int aCount = (int) Math.ceil(height / l);

                switch (rotation) {
                    case 0:
                    default:
                        // Control points alternate a above and a below the bottom edge while
                        // endpoints stay on it, so each segment of length l bulges the opposite
                        // way from the last.
                        for (int j = 0; j < aCount; j++) {
                            if (j == 0) {
                                path.moveTo(drawRect.left, drawRect.bottom);
                            } else {
                                if (j % 2 == 1) {
                                    path.quadTo(drawRect.left + (j - .5f) * l, drawRect.bottom - a,
                                            drawRect.left + j * l, drawRect.bottom);
                                } else {
                                    path.quadTo(drawRect.left + (j - .5f) * l, drawRect.bottom + a,
                                            drawRect.left + j * l, drawRect.bottom);
                                }
                            }
                        }
                        break;
                    case 90:
                        // Runs down the left edge; unlike rotation 0, the endpoints also swing
                        // between left - a and left + a, opposite to each control point.
                        for (int j = 0; j < aCount; j++) {
                            if (j == 0) {
                                path.moveTo(drawRect.left, drawRect.top);
                            } else {
                                if (j % 2 == 1) {
                                    path.quadTo(drawRect.left + a, drawRect.top + (j - .5f) * l,
                                            drawRect.left - a, drawRect.top + j * l);
                                } else {
                                    path.quadTo(drawRect.left - a, drawRect.top + (j - .5f) * l,
                                            drawRect.left + a, drawRect.top + j * l);
                                }
                            }
                        }
                        break;
                    case 180:
                        for (int j = 0; j < aCount; j++) {
                            if (j == 0) {
                                path.moveTo(drawRect.left, drawRect.top);
                            } else {
                                if (j % 2 == 1) {
                                    path.quadTo(drawRect.left + (j - .5f) * l, drawRect.top - a,
                                            drawRect.left + j * l, drawRect.top);
                                } else {
                                    path.quadTo(drawRect.left + (j - .5f) * l, drawRect.top + a,
                                            drawRect.left + j * l, drawRect.top);
                                }
                            }
                        }
                        break;
                    case 270:
                        for (int j = 0; j < aCount; j++) {
                            if (j == 0) {
                                path.moveTo(drawRect.right, drawRect.top);
                            } else {
                                if (j % 2 == 1) {
                                    path.quadTo(drawRect.right + a, drawRect.top + (j - .5f) * l,
                                            drawRect.right - a, drawRect.top + j * l);
                                } else {
                                    path.quadTo(drawRect.right - a, drawRect.top + (j - .5f) * l,
                                            drawRect.right + a, drawRect.top + j * l);
                                }
                            }
                        }
                        break;
                }
            }
        }
        // Stroke width is 1.5 per unit of scale, so it is set every frame even when the cached
        // path is reused.
        oldScale = scale;
        paint.setStrokeWidth(scale * 1.5f);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean startSelect(CPDFPage pdfPage, List<CPDFTextSelection> selections) {
        // Hiding the menu here pairs with showContextMenu at the end of updateAnnotAttr.
        dismissContextMenu(readerView);
        return false;
    }

    @Override
    public boolean selecting(CPDFPage pdfPage, List<CPDFTextSelection> selections) {
        return false;
    }

    @Override
    public boolean endSelecting(CPDFPage pdfPage, List<CPDFTextSelection> selections) {
        // Only the finished selection is written to the annotation; intermediate selecting calls
        // change nothing.
        updateAnnotAttr(selections);
        return false;
    }
}
