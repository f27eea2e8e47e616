/*
 * Adds a text note annotation centred where the finger lifts, using the color and alpha from the
 * text attribute captured in onInit. The note is a defaultWidth screen-pixel square, scaled to
 * unzoomed size and converted to page space. After the page view takes the annotation, its handler
 * goes to onAddTextAnnot, a hook that does nothing here and is meant for subclasses. Every event
 * returns true once views and page are set, unless creation or conversion fails.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFTextAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.attribute.CPDFTextAttr;
import com.bririzo.ui.proxy.CPDFTextAnnotImpl;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFTextAnnotAttachHelper implements IAnnotAttachHelper {

    protected CPDFReaderView readerView;
    protected CPDFPageView pageView;
    protected CPDFPage tpdfPage;
    protected CPDFReaderAttribute readerAttribute;
    protected CPDFTextAttr textAttr;

    /**
     * Measured in screen pixels, because the square is built from raw touch coordinates before
     * scaling. Example: at scale 2, an 80-pixel square becomes 40 units.
     */
    private float defaultWidth = 80f;

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        this.readerAttribute = readerView.getReaderAttribute();
        this.textAttr = this.readerAttribute.getAnnotAttribute().getTextAttr();
    }

    @Override
    public void setPDFPage(CPDFPage tpdfPage) {
        this.tpdfPage = tpdfPage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (readerView == null || pageView == null || tpdfPage == null) {
            return false;
        }
        if (e.getAction() == MotionEvent.ACTION_UP) {
            CPDFTextAnnotation textAnnotation = (CPDFTextAnnotation) tpdfPage.addAnnot(CPDFAnnotation.Type.TEXT);
            if (textAnnotation != null && textAnnotation.isValid()) {
                textAnnotation.setColor(textAttr.getColor());
                textAnnotation.setAlpha(textAttr.getAlpha());
                RectF minTextRectF;
                RectF textRectF = new RectF(e.getX() - defaultWidth / 2, e.getY() - defaultWidth / 2, e.getX() + defaultWidth / 2, e.getY() + defaultWidth / 2);
                // Both arguments to scaleRectF are the same RectF object.
                minTextRectF = textRectF;
                TMathUtils.scaleRectF(textRectF, minTextRectF, 1 / pageView.getScaleValue());
                RectF pageRectF = readerView.getPageNoZoomSize(pageView.getPageNum());
                if (pageRectF.isEmpty()) {
                    return false;
                }
                textRectF.set(tpdfPage.convertRectToPage(readerView.isCropMode(), pageRectF.width(), pageRectF.height(), textRectF));
                textAnnotation.setRect(textRectF);
                textAnnotation.updateAp();
                // The result is cast to CPDFTextAnnotImpl, so this helper expects the page view to
                // return that handler type for text annotations.
                CPDFTextAnnotImpl annotImpl = (CPDFTextAnnotImpl) pageView.addAnnotation(textAnnotation, false);
                if (annotImpl != null) {
                    onAddTextAnnot(annotImpl);
                }
            } else {
                return false;
            }
        }
        // Reached for every action, including down and move events that add nothing.
        return true;
    }

    protected void onAddTextAnnot(CPDFTextAnnotImpl annotImpl) {

    }

    @Override
    public void onDraw(Canvas canvas) {
    }

}
