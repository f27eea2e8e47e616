/*
 * Turns an annotation into its implementation object. build looks up the class registered for the
 * annotation's runtime class, instantiates it, and initialises it with the views, page and
 * annotation. It then hooks the annotation to the reader for undo when enabled and triggers an
 * attribute refresh. It returns null when no mapping exists or creation fails.
 */
package com.bririzo.ui.proxy;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFAnnotationImplBuilder {

    private CPDFAnnotImplRegistry annotImplRegistry;

    public CPDFAnnotationImplBuilder(CPDFAnnotImplRegistry renderRegistry) {
        if (renderRegistry == null) {
            throw new IllegalArgumentException("The renderRegistry cannot be null");
        }
        this.annotImplRegistry = renderRegistry;
    }

    public CPDFBaseAnnotImpl build(ReaderView readerView, PageView pageView,
                                   CPDFPage cpdfPage, CPDFAnnotation annotation){
        // annotation must not be null, because getClass() on null throws NullPointerException.
        Class<? extends CPDFBaseAnnotImpl> clazz =
                annotImplRegistry.getAnnotImpl(annotation.getClass());
        CPDFBaseAnnotImpl baseAnnotImpl = null;
        if (clazz != null) {
            try {
                // Needs a public no-argument constructor; either reflective failure is only
                // printed and leaves baseAnnotImpl null, so build returns null instead of
                // throwing.
                baseAnnotImpl = clazz.newInstance();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
            if (baseAnnotImpl != null) {
                baseAnnotImpl.onInit(readerView, pageView, cpdfPage, annotation);
                // The reader becomes the change listener only when it is a CPDFReaderView whose
                // undo manager exists and is enabled; otherwise this call sets no listener.
                if (readerView instanceof CPDFReaderView) {

                    CPDFReaderView reader = (CPDFReaderView) readerView;
                    if (reader.getUndoManager() != null) {
                        if (reader.getUndoManager().isEnable()) {
                            annotation.setOnAnnotationChangedListener(reader);
                        }
                    }

                }
                // Runs after onInit and after the listener hookup, so the implementation processes
                // attributes with its views already set.
                baseAnnotImpl.onAnnotAttrChange();
            }
        }
        return baseAnnotImpl;
    }

}
