/*
 * Fixes the prefix "squiggly_" and the defaults of the shared colour-and-alpha attribute.
 */
package com.bririzo.ui.attribute;

/**
 * Holds the squiggly colour and alpha, persisted under keys prefixed "squiggly_".
 */
public class CPDFSquigglyAttr extends CPDFColorAlphaAttr {

    CPDFSquigglyAttr(String moduleName) {
        super(moduleName, "squiggly_", 0x00FF00, 0xFF);
    }
}
