/*
 * Forwards magnifier show, dismiss and move requests from annotation tools to the reader view.
 * baseInit stores both views. When no reader view was given, each method resolves it from the page
 * view's parent and caches it in the field, so later calls skip the lookup. Positions passed to
 * updateMagnifier are in page-view space and are shifted by the page view's left and top offsets
 * before they reach the reader.
 */
package com.bririzo.ui.proxy.attach;

import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFBaseAnnotAttachHelper {

    private CPDFReaderView readerView;
    private CPDFPageView pageView;

    public void baseInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
    }

    protected void showMagnifierWindow() {
        if (readerView == null) {
            if (pageView == null) {
                return;
            }
            readerView = (CPDFReaderView) pageView.getParentView();
            if (readerView == null) {
                return;
            }
        }
        if (!(readerView instanceof CPDFReaderView)) {
            return;
        }

        this.readerView.showMagnifierWindow();
    }

    protected void dismissMagnifierWindow() {
        if (readerView == null) {
            if (pageView == null) {
                return;
            }
            readerView = (CPDFReaderView) pageView.getParentView();
            if (readerView == null) {
                return;
            }
        }
        if (!(readerView instanceof CPDFReaderView)) {
            return;
        }

        this.readerView.dismissMagnifierWindow();
    }

    /**
     * This needs pageView even when readerView is already set, because of the offset. Example: x
     * 40, y 50 on a page at left 0, top 1200 becomes 40, 1250.
     */
    protected void updateMagnifier(float x, float y) {
        if (pageView == null) return;
        if (readerView == null) {
            readerView = (CPDFReaderView) pageView.getParentView();
            if (readerView == null) {
                return;
            }
        }

        if (!(readerView instanceof CPDFReaderView)) {
            return;
        }
        this.readerView.updateMagnifier(
            x + pageView.getLeft(),
            y + pageView.getTop()
        );
    }


}
