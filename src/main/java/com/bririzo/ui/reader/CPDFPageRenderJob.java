package com.bririzo.ui.reader;

import com.bririzo.ui.utils.CPDFWorker;

/**
 * Worker job that rebuilds one page view's annotation proxies off the UI thread.
 */
class CPDFPageRenderJob extends CPDFWorker.Job<Void> {

    final CPDFPageView pageView;

    CPDFPageRenderJob(CPDFPageView pageView) {
        super();
        this.pageView = pageView;

    }

    @Override
    public Void doInBackground() {
        pageView.refreshAnnotImpls();
        return null;
    }
}
