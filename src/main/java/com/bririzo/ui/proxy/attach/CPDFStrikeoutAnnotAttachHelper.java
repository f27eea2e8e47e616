/*
 * Turns a finished text selection into one strikeout annotation on the bound page, using the
 * strikeout color and alpha from the reader attribute. Each selection's rectangle becomes a quad
 * rect, the selected texts are joined into the marked text, and the annotation rect is the union
 * of all selection rectangles. After the page view adds the annotation, a single tap is sent to
 * its handler at the union's centre. With no selections, or while the page or either view is
 * unset, the call falls through to the superclass.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFStrikeoutAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextPage;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.ui.attribute.CPDFStrikeoutAttr;
import com.bririzo.ui.proxy.IInputEventHandler;

import java.util.List;

public class CPDFStrikeoutAnnotAttachHelper extends CPDFMarkupAnnotAttachHelper {

    @Override
    public boolean endSelecting(CPDFPage tpdfPage, List<CPDFTextSelection> textSelections) {
        CPDFStrikeoutAttr strikeoutAttr = readerAttribute.getAnnotAttribute().getStrikeoutAttr();
        if (textSelections != null && textSelections.size() > 0
                && this.tpdfPage != null
                && pageView != null
                && readerView != null){
            RectF pageRectF = readerView.getPageNoZoomSize(pageView.getPageNum());
            if (pageRectF.isEmpty()) {
                return false;
            }
            CPDFTextPage textPage = this.tpdfPage.getTextPage();
            if (textPage == null || !textPage.isValid()) {
                return false;
            }
            CPDFStrikeoutAnnotation cpdfStrikeoutAnnotation = (CPDFStrikeoutAnnotation) this.tpdfPage.addAnnot(CPDFAnnotation.Type.STRIKEOUT);
            if (cpdfStrikeoutAnnotation == null || !cpdfStrikeoutAnnotation.isValid()) {
                return false;
            }
            cpdfStrikeoutAnnotation.setColor(strikeoutAttr.getColor());
            cpdfStrikeoutAnnotation.setAlpha(strikeoutAttr.getAlpha());

            int selectCount = textSelections.size();
            RectF textRectF = new RectF();
            // Sized to the whole list, so a null selection leaves a null slot at its index.
            RectF[] annotationQuadRects = new RectF[textSelections.size()];
            StringBuilder markText = new StringBuilder();
            for (int i = 0; i < selectCount; i++) {
                CPDFTextSelection textSelection = textSelections.get(i);
                if (textSelection != null) {
                    // The union is built in view space, while the quad rects below keep each
                    // selection's original page-space rectangle.
                    RectF rectF = new RectF(textSelection.getRectF());
                    rectF = this.tpdfPage.convertRectFromPage(readerView.isCropMode(), pageRectF.width(), pageRectF.height(), rectF);
                    // The first rectangle seeds the union; while the union still has no area, the
                    // next rectangle replaces it instead of being joined.
                    if (textRectF.isEmpty()) {
                        textRectF.set(rectF);
                    } else {
                        textRectF.union(rectF);
                    }
                    annotationQuadRects[i] = new RectF(textSelection.getRectF());
                    String text = textPage.getText(textSelection.getTextRange());
                    if (!TextUtils.isEmpty(text)) {
                        markText.append(text);
                    }
                }
            }

            // Centre of the union in unzoomed view coordinates, used as the tap point after the
            // annotation is added.
            PointF touchPoint = new PointF(textRectF.centerX(), textRectF.centerY());
            cpdfStrikeoutAnnotation.setQuadRects(annotationQuadRects);
            cpdfStrikeoutAnnotation.setMarkedText(markText.toString());
            cpdfStrikeoutAnnotation.setRect(this.tpdfPage.convertRectToPage(readerView.isCropMode(), pageRectF.width(), pageRectF.height(), textRectF));
            cpdfStrikeoutAnnotation.updateAp();

            IInputEventHandler iAnnotImpl = pageView.addAnnotation(cpdfStrikeoutAnnotation, true);
            if (iAnnotImpl != null) {
                iAnnotImpl.onSingleTapUp(touchPoint.x, touchPoint.y);
            }
            // Returns false even after a strikeout is created; only the fallback path can return
            // the superclass's result.
            return false;
        }
        return super.endSelecting(tpdfPage, textSelections);
    }
}
