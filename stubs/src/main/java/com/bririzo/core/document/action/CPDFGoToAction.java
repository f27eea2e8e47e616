// Stands in for the closed PDF engine; backed by Apache PDFBox.
package com.bririzo.core.document.action;

import com.bririzo.core.document.CPDFDestination;
import com.bririzo.core.document.CPDFDocument;

import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;

import java.io.IOException;

public class CPDFGoToAction extends CPDFAction {

    public CPDFGoToAction(PDActionGoTo action) {
        super(action);
    }

    @Override
    public ActionType getActionType() {
        return ActionType.PDFActionType_GoTo;
    }

    public CPDFDestination getDestination(CPDFDocument document) {
        try {
            return CPDFDestination.from(((PDActionGoTo) action).getDestination(), document);
        } catch (IOException e) {
            return null;
        }
    }
}
