/*
 * Fixes the prefix "highlight_" and the defaults of the shared colour-and-alpha attribute.
 */
package com.bririzo.ui.attribute;

/**
 * Holds the highlight colour and alpha, persisted under keys prefixed "highlight_".
 */
public class CPDFHighlightAttr extends CPDFColorAlphaAttr {

    CPDFHighlightAttr(String moduleName) {
        super(moduleName, "highlight_", 0xFFFF00, 0x80);
    }
}
