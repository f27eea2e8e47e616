// Stands in for the closed PDF engine; backed by Apache PDFBox.
package com.bririzo.core.document.action;

import org.apache.pdfbox.pdmodel.interactive.action.PDActionNamed;

public class CPDFNamedAction extends CPDFAction {

    public CPDFNamedAction(PDActionNamed action) {
        super(action);
    }

    @Override
    public ActionType getActionType() {
        return ActionType.PDFActionType_Named;
    }

    public String getNamedAction() {
        String name = ((PDActionNamed) action).getN();
        return name == null ? "" : name;
    }
}
