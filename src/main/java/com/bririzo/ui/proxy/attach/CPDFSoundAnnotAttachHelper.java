/*
 * Places a sound annotation where the user lifts a finger on a page view. Only the lift creates
 * anything; once onInit and setPDFPage have supplied the reader, page view and page, other events
 * are consumed without effect. On the lift, a fixed-size square centred on the touch is un-zoomed
 * and converted to page coordinates. It then gets a bitmap appearance from a drawable resource and
 * is added to the page view.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFSoundAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.R;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.utils.CPDFBitmapUtils;

public class CPDFSoundAnnotAttachHelper implements IAnnotAttachHelper {

    protected CPDFReaderView readerView;
    protected CPDFPageView pageView;
    protected CPDFPage tpdfPage;
    /**
     * Side length of the square in view pixels, before the zoom is divided out.
     */
    private float defaultWidth = 80;

    public CPDFSoundAnnotAttachHelper() {
    }

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
    }

    @Override
    public void setPDFPage(CPDFPage tpdfPage) {
        this.tpdfPage = tpdfPage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (readerView == null || pageView == null || tpdfPage == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            CPDFSoundAnnotation annotation = (CPDFSoundAnnotation) tpdfPage.addAnnot(CPDFAnnotation.Type.SOUND);
            if (annotation == null || !annotation.isValid()) {
                return false;
            }
            // A lift at (100, 200) gives the square (60, 160, 140, 240); at zoom 2 the factor
            // below is 0.5, so it becomes (30, 80, 70, 120) before page conversion.
            RectF rect = new RectF(
                    event.getX() - defaultWidth / 2,
                    event.getY() - defaultWidth / 2,
                    event.getX() + defaultWidth / 2,
                    event.getY() + defaultWidth / 2
            );
            RectF dstRect = new RectF();
            TMathUtils.scaleRectF(rect, dstRect, 1.0f / pageView.getScaleValue());
            RectF pageSize = this.readerView.getPageNoZoomSize(pageView.getPageNum());
            if (pageSize.isEmpty()) {
                return false;
            }

            dstRect.set(
                    tpdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), dstRect)
            );
            annotation.setRect(dstRect);

            Bitmap bitmap = CPDFBitmapUtils.getBitmapFromVectorDrawable(this.readerView.getContext(), R.drawable.sound_3);
            annotation.updateApWithBitmap(bitmap);
            // The bitmap is recycled right after it builds the appearance, so it must not be used
            // again afterwards.
            bitmap.recycle();
            pageView.addAnnotation(annotation, true);
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
    }
}
