package com.bririzo.ui.reader;

import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;

/**
 * Callback fired after an annotation proxy is added to a page view.
 */
public interface CPDFAddAnnotCallback {

    /**
     * Notifies the added annotation.
     *
     * @param pageView  the page view the annotation was added to
     * @param annotImpl the proxy of the added annotation
     */
    void onAddAnnotation(CPDFPageView pageView, CPDFBaseAnnotImpl annotImpl);
}
