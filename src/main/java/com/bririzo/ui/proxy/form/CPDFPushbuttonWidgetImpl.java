/*
 * Handles taps on a form pushbutton drawn over a PDF page. In form-edit mode, a tap inside the
 * widget area falls through to the base class's widget handling. In form-fill mode, the button's
 * action is read from the annotation into a field and then carried out by doAction. doAction
 * either jumps to a destination page, opens a URI through a utility helper, or moves between pages
 * for the four named actions it recognises. A missing URI, or no app able to open it, is reported
 * through the reader view's error callback when one is set.
 */
package com.bririzo.ui.proxy.form;

import android.view.View;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFPushbuttonWidget;
import com.bririzo.core.document.CPDFDestination;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.document.action.CPDFAction;
import com.bririzo.core.document.action.CPDFGoToAction;
import com.bririzo.core.document.action.CPDFNamedAction;
import com.bririzo.core.document.action.CPDFUriAction;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.IPDFErrorMessageCallback;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFCommomUtils;

public class CPDFPushbuttonWidgetImpl extends CPDFWidgetDefaultImpl {

    /**
     * These names are matched exactly against the named action's string in doAction; any other
     * name leaves the page unchanged.
     */
    public static final String NextPage = "NextPage";
    public static final String PrevPage = "PrevPage";
    public static final String FirstPage = "FirstPage";
    public static final String LastPage = "LastPage";

    private CPDFPushbuttonWidget pushbuttonWidget;
    /**
     * Set on each form-fill tap and read by doAction, so doAction acts on the action fetched by
     * the most recent tap; it stays null until then, and doAction returns early in that case.
     */
    private CPDFAction action;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage page, CPDFAnnotation annotation) {
        super.onInit(readerView, pageView, page, annotation);
        pushbuttonWidget = (CPDFPushbuttonWidget) annotation;
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        // Taps outside the widget area are not consumed and return false, as are taps whose focus
        // type is neither form edit nor form fill.
        if (area != null && area.contains(x, y)) {
            CPDFReaderView.CheckFocusType type = checkFocusType();
            if (type == CPDFReaderView.CheckFocusType.FORM_EDIT) {
                if (pushbuttonWidget == null || readerView == null
                        || !(readerView instanceof CPDFReaderView)
                        || !canEditWidget()) {
                    return false;
                }
                return super.onSingleTapUp(x, y);
            } else if (type == CPDFReaderView.CheckFocusType.FORM_FILL) {
                // Stored in the field before doAction runs, because doAction reads the field
                // rather than a parameter.
                action = pushbuttonWidget.getButtonAction();
                if (action == null || !action.isValid() || readerView == null || !(readerView instanceof CPDFReaderView)) {
                    return false;
                }
                // The document is needed to resolve GoTo destinations; true marks the tap as
                // handled even when the action then does nothing, such as an unrecognised named
                // action.
                doAction(((CPDFReaderView) readerView).getPDFDocument());
                return true;
            }
        }
        return false;
    }

    public void doAction(CPDFDocument document) {
        if (action == null) {
            return;
        }
        switch (action.getActionType()) {
            case PDFActionType_GoTo:
                CPDFGoToAction goToAction = (CPDFGoToAction) action;
                // A destination that cannot be resolved in this document comes back null, and the
                // view stays where it is.
                CPDFDestination destination = goToAction.getDestination(document);
                if (destination == null) {
                    return;
                }
                readerView.setDisplayPageIndex(destination.getPageIndex());
                break;
            case PDFActionType_URI:
                CPDFUriAction uriAction = (CPDFUriAction) action;
                // A URI action with no URI is reported as an invalid link instead of being passed
                // to the helper.
                if (uriAction.getUri() == null) {
                    if (readerView != null && readerView instanceof CPDFReaderView) {
                        IPDFErrorMessageCallback pdfErrorMessageCallback = ((CPDFReaderView) readerView).getPdfErrorMessageCallback();
                        if (pdfErrorMessageCallback != null) {
                            pdfErrorMessageCallback.onError(IPDFErrorMessageCallback.ErrorId.INVALID_LINK);
                        }
                    }
                    return;
                }
                // readerView is cast to View to obtain a Context, so the reader view must be a
                // View here; the success callbacks are empty and only failures are reported.
                CPDFCommomUtils.doUriAction(((View)readerView).getContext(), uriAction.getUri(), new CPDFCommomUtils.OnUriActionCallback() {

                    @Override
                    public void onGotoWebsiteSucc() {

                    }

                    @Override
                    public void onGotoWebsiteFailed() {
                        if (readerView != null && readerView instanceof CPDFReaderView) {
                            IPDFErrorMessageCallback pdfErrorMessageCallback = ((CPDFReaderView) readerView).getPdfErrorMessageCallback();
                            if (pdfErrorMessageCallback != null) {
                                pdfErrorMessageCallback.onError(IPDFErrorMessageCallback.ErrorId.NO_BROWSE_APP);
                            }
                        }
                    }

                    @Override
                    public void onGotoEmailSucc() {

                    }

                    @Override
                    public void onGotoEmailFailed() {
                        if (readerView != null && readerView instanceof CPDFReaderView) {
                            IPDFErrorMessageCallback pdfErrorMessageCallback = ((CPDFReaderView) readerView).getPdfErrorMessageCallback();
                            if (pdfErrorMessageCallback != null) {
                                pdfErrorMessageCallback.onError(IPDFErrorMessageCallback.ErrorId.NO_EMAIL_APP);
                            }
                        }
                    }
                });
                break;
            case PDFActionType_Named:
                CPDFNamedAction namedAction = (CPDFNamedAction) action;
                String name = namedAction.getNamedAction();
                switch (name) {
                    // Relative moves use the page number of the page view this widget sits on: a
                    // button on page index 3 asks for index 4 for NextPage and 2 for PrevPage.
                    case NextPage:
                        readerView.setDisplayPageIndex(pageView.getPageNum() + 1);
                        break;

                    case PrevPage:
                        readerView.setDisplayPageIndex(pageView.getPageNum() - 1);
                        break;

                    case FirstPage:
                        readerView.setDisplayPageIndex(0);
                        break;

                    case LastPage:
                        // With 10 pages this asks for index 9, the last zero-based index.
                        readerView.setDisplayPageIndex(readerView.getPageCount() - 1);
                        break;
                }
            default:
                break;
        }
    }

    @Override
    public CPDFPushbuttonWidget onGetAnnotation() {
        return pushbuttonWidget;
    }

}
