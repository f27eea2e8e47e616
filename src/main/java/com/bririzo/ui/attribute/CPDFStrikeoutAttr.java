/*
 * Fixes the prefix "strikeout_" and the defaults of the shared colour-and-alpha attribute.
 */
package com.bririzo.ui.attribute;

/**
 * Holds the strikeout colour and alpha, persisted under keys prefixed "strikeout_".
 */
public class CPDFStrikeoutAttr extends CPDFColorAlphaAttr {

    CPDFStrikeoutAttr(String moduleName) {
        super(moduleName, "strikeout_", 0xDD2C00, 0xFF);
    }
}
