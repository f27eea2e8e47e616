// Stands in for the closed PDF engine's licence check; plain Java (PDFBox does nothing here).
package com.bririzo.core.document;

/**
 * Licence check for the engine's optional abilities. The stand-in holds no licence, so it always refuses.
 */
public class CPDFAbility {

    public enum Ability {
        EDIT_TEXT, EDIT_IMAGE
    }

    public static boolean checkAbility(Ability ability) {
        return false;
    }
}
