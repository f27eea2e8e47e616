// Stands in for the closed PDF engine; backed by Apache PDFBox.
package com.bririzo.core.document.action;

import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionNamed;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;

/**
 * An action of a link or push button, wrapping a PDFBox action.
 */
public class CPDFAction {

    public enum ActionType {
        PDFActionType_Unknown, PDFActionType_GoTo, PDFActionType_URI, PDFActionType_Named
    }

    protected final PDAction action;

    public CPDFAction(PDAction action) {
        this.action = action;
    }

    /** The wrapper of the matching subclass for a PDFBox action; null for null. */
    public static CPDFAction from(PDAction action) {
        if (action instanceof PDActionGoTo) {
            return new CPDFGoToAction((PDActionGoTo) action);
        } else if (action instanceof PDActionURI) {
            return new CPDFUriAction((PDActionURI) action);
        } else if (action instanceof PDActionNamed) {
            return new CPDFNamedAction((PDActionNamed) action);
        }
        return action == null ? null : new CPDFAction(action);
    }

    public boolean isValid() {
        return action != null;
    }

    public ActionType getActionType() {
        return ActionType.PDFActionType_Unknown;
    }
}
