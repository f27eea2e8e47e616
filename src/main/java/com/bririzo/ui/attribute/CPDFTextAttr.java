/*
 * Fixes the prefix "text_" and the defaults of the shared colour-and-alpha attribute.
 */
package com.bririzo.ui.attribute;

/**
 * Holds the note (text annotation) colour and alpha, persisted under keys prefixed "text_".
 */
public class CPDFTextAttr extends CPDFColorAlphaAttr {

    CPDFTextAttr(String moduleName) {
        super(moduleName, "text_", 0xFFFF00, 0xFF);
    }
}
