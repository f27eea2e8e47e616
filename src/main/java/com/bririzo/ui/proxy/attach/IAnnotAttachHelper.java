/*
 * Defines the lifecycle of an annotation attach helper: it is set up with a reader and page view,
 * given a PDF page, then receives touch events and draw calls.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public interface IAnnotAttachHelper {

    void onInit(CPDFReaderView readerView, CPDFPageView pageView);

    void setPDFPage(CPDFPage pdfPage);

    boolean onTouchEvent(MotionEvent event);

    void onDraw(Canvas canvas);
}
