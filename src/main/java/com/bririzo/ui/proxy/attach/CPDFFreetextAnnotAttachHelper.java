/*
 * Places a new free-text annotation where the user lifts a finger and opens an input box for
 * typing its text. onInit binds the views and the shared free-text settings, and setPDFPage
 * supplies the page; only the release step does any work. The annotation starts empty, at a
 * zero-size rectangle mapped from the touch point into PDF space.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFFreetextAnnotation;
import com.bririzo.core.annotation.CPDFTextAttribute;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.attribute.CPDFFreetextAttr;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.proxy.CPDFFreetextAnnotImpl;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFFreetextAnnotAttachHelper implements IAnnotAttachHelper{

    protected CPDFReaderView readerView;
    protected CPDFPageView pageView;
    protected CPDFPage tpdfPage;
    protected CPDFReaderAttribute readerAttribute;
    protected CPDFFreetextAttr freetextAttr;

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        // readerView is used without a null check, so onInit needs a non-null reader view.
        readerAttribute = this.readerView.getReaderAttribute();
        freetextAttr = readerAttribute.getAnnotAttribute().getFreetextAttr();
    }

    @Override
    public void setPDFPage(CPDFPage tpdfPage) {
        this.tpdfPage = tpdfPage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (readerView == null) return false;
        if (pageView == null) return false;
        if (tpdfPage == null) return false;

        // Press and move events do nothing, but they are still reported as handled by returning
        // true.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                CPDFFreetextAnnotation freetextAnnotation =
                    (CPDFFreetextAnnotation) tpdfPage.addAnnot(CPDFAnnotation.Type.FREETEXT);
                if (freetextAnnotation == null || !freetextAnnotation.isValid()) {
                    return false;
                }
                // getTextAttribute returns a copy of the shared setting, so the font size changed
                // below applies to this annotation only.
                freetextAnnotation.disableListenAttrChanged(false);
                freetextAnnotation.setContent("");
                freetextAnnotation.setFreetextAlignment(freetextAttr.getAlignment());
                CPDFTextAttribute textAttr = freetextAttr.getTextAttribute();
                // The setting is in screen units, so it is divided by the zoom: size 18 at scale 2
                // is stored as 9.
                textAttr.setFontSize(textAttr.getFontSize() / pageView.getScaleValue());
                freetextAnnotation.setFreetextDa(textAttr);
                freetextAnnotation.setAlpha(freetextAttr.getAlpha());
                // Border width 0 gives the new box no outline.
                freetextAnnotation.setBorderWidth(0);

                float x = event.getX();
                float y = event.getY();
                // A zero-size rectangle at the touch point. For example, 100,40 at scale 2 becomes
                // 50,20 before page conversion.
                RectF rect = new RectF(x, y, x, y);
                TMathUtils.scaleRectF(rect, rect, 1f / pageView.getScaleValue());
                RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                // An empty unzoomed page size stops here, before setRect.
                if (pageSize.isEmpty()) {
                    return false;
                }
                rect.set(tpdfPage.convertRectToPage(
                    readerView.isCropMode(), pageSize.width(), pageSize.height(), rect));

                freetextAnnotation.setRect(rect);
                CPDFFreetextAnnotImpl freetextAnnotationImpl =
                    (CPDFFreetextAnnotImpl) pageView.addAnnotation(freetextAnnotation, true);
                // Opens text entry on the view object that addAnnotation returns for the new
                // annotation.
                pageView.createInputBox(freetextAnnotationImpl);
                break;
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {}
}
