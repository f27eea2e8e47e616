/*
 * Hosts implement onError to receive one ErrorId per user-facing failure, such as a tap on a link
 * that no installed app can open.
 */
package com.bririzo.ui.reader;

/**
 * Reports user-facing errors to the host.
 */
public interface IPDFErrorMessageCallback {

    enum ErrorId {
        CANNOT_EDIT_ANNOTATION,
        CANNOT_EDIT_FORM,
        INVALID_LINK,
        NO_BROWSE_APP,
        NO_EMAIL_APP,
        NO_TEXT_ON_PAGE,
        NOT_IN_PDFEIT_MODE
    }

    /**
     * Notifies an error.
     *
     * @param errorId the error that occurred
     */
    void onError(ErrorId errorId);
}
