/*
 * Sends touches on a page view to the page's text selection helper and acts as that helper's
 * callback for markup annotations. onInit must run first, since it fetches the reader attribute
 * and the selection helper; without a helper every touch goes unhandled. The callbacks create no
 * annotation themselves: starting a selection on a page with no text only raises an error through
 * the reader's error callback.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextPage;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.IPDFErrorMessageCallback;
import com.bririzo.ui.widget.selection.ISelectionHelper;

import java.util.List;

public class CPDFMarkupAnnotAttachHelper implements IAnnotAttachHelper, ISelectionHelper.ISelectCallback {

    protected ISelectionHelper selectionHelper;
    protected CPDFReaderView readerView;
    protected CPDFPageView pageView;
    protected CPDFPage tpdfPage;
    protected CPDFReaderAttribute readerAttribute;

    public CPDFMarkupAnnotAttachHelper() {
    }

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        this.readerAttribute = readerView.getReaderAttribute();
        selectionHelper = pageView.getSelectionHelper();
    }

    @Override
    public void setPDFPage(CPDFPage tpdfPage) {
        this.tpdfPage = tpdfPage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (selectionHelper == null) {
            return false;
        }
        // Passes this object as the ISelectCallback that the helper reports selection progress to.
        return selectionHelper.onSelectTouchEvent(event, this);
    }


    @Override
    public void onDraw(Canvas canvas) {
    }

    @Override
    public boolean startSelect(CPDFPage page, List<CPDFTextSelection> segments) {
        if (page != null
                && page.isValid()) {
            CPDFTextPage textPage = page.getTextPage();
            // Reports NO_TEXT_ON_PAGE only when the page and its text page are valid and the text
            // page has zero characters; a null or invalid text page reports nothing.
            if (textPage != null
                    && textPage.isValid()
                    && textPage.getCountChars() <= 0) {
                if (readerView != null) {
                    IPDFErrorMessageCallback pdfErrorMessageCallback = readerView.getPdfErrorMessageCallback();
                    if (pdfErrorMessageCallback != null) {
                        pdfErrorMessageCallback.onError(IPDFErrorMessageCallback.ErrorId.NO_TEXT_ON_PAGE);
                    }
                }
            }
        }
        // Returns false in every case, whether or not the error was reported.
        return false;
    }

    @Override
    public boolean selecting(CPDFPage page, List<CPDFTextSelection> textSelections) {
        return false;
    }

    @Override
    public boolean endSelecting(CPDFPage page, List<CPDFTextSelection> textSelections) {
        return true;
    }

}
