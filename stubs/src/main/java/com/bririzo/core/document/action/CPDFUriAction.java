// Stands in for the closed PDF engine; backed by Apache PDFBox.
package com.bririzo.core.document.action;

import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;

public class CPDFUriAction extends CPDFAction {

    public CPDFUriAction(PDActionURI action) {
        super(action);
    }

    @Override
    public ActionType getActionType() {
        return ActionType.PDFActionType_URI;
    }

    public String getUri() {
        return ((PDActionURI) action).getURI();
    }
}
