/*
 * Fixes the prefix "underline_" and the defaults of the shared colour-and-alpha attribute.
 */
package com.bririzo.ui.attribute;

/**
 * Holds the underline colour and alpha, persisted under keys prefixed "underline_".
 */
public class CPDFUnderlineAttr extends CPDFColorAlphaAttr {

    CPDFUnderlineAttr(String moduleName) {
        super(moduleName, "underline_", 0x0000FF, 0xFF);
    }
}
