package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Canvas;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

/**
 * Annotation proxy on a page view: input handling, attribute sync, setup and drawing.
 */
public interface IAnnotationImpl<Annotation extends CPDFAnnotation>
        extends IInputEventHandler, IAnnotationAttrChange<Annotation> {

    /**
     * Binds the proxy to its reader, page view, native page and annotation.
     */
    void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, Annotation annotation);

    /**
     * Draws the annotation.
     *
     * @param scale the page view's current scale
     */
    void onDraw(Context context, Canvas canvas, float scale);
}
