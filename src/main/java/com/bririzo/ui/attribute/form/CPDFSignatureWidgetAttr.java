/*
 * Holds a signature field's border style, border color, border width and fill color. It moves
 * these values between its fields and attributeDataFetcher under signature_-prefixed keys. onload
 * sets each from storage or a default (BS_Solid, a black border of width 0f, a white fill), and
 * onstore writes all four back.
 */
package com.bririzo.ui.attribute.form;

import android.graphics.Color;

import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.ui.attribute.IAttributeCallback;

public class CPDFSignatureWidgetAttr extends CPDFWidgetAttr implements IAttributeCallback {

    private final String KEY_FILLCOLOR = "signature_bgcolor";

    private final String KEY_BORDERCOLOR = "signature_bordercolor";

    private final String KEY_BORDERWIDTH = "signature_borderwidth";

    private final String KEY_BORDERSTYLE = "signature_borderstyle";

    /**
     * The only setting kept in this class; the colors and width are inherited. It is saved as its
     * int id.
     */
    private CPDFWidget.BorderStyle borderStyle = CPDFWidget.BorderStyle.BS_Solid;

    public CPDFSignatureWidgetAttr(String moduleName) {
        super(moduleName, "Signature");
    }

    public CPDFWidget.BorderStyle getBorderStyle() {
        return borderStyle;
    }

    public void setBorderStyle(CPDFWidget.BorderStyle borderStyle) {
        this.borderStyle = borderStyle;
    }

    @Override
    public void onload() {
        borderStyle = CPDFWidget.BorderStyle.valueOf(attributeDataFetcher.getIntValue(moduleName, KEY_BORDERSTYLE, CPDFWidget.BorderStyle.BS_Solid.id));
        borderColor = attributeDataFetcher.getIntValue(moduleName, KEY_BORDERCOLOR, Color.BLACK);
        borderWidth = attributeDataFetcher.getFloatValue(moduleName, KEY_BORDERWIDTH, 0f);
        fillColor = attributeDataFetcher.getIntValue(moduleName, KEY_FILLCOLOR, Color.WHITE);
    }

    @Override
    public void onstore() {
        // The four keys match the ones onload reads, so the stored values come back unchanged, and
        // a null borderStyle makes this line throw.
        attributeDataFetcher.setIntValue(moduleName, KEY_BORDERSTYLE, borderStyle.id);
        attributeDataFetcher.setIntValue(moduleName, KEY_BORDERCOLOR, borderColor);
        attributeDataFetcher.setFloatValue(moduleName, KEY_BORDERWIDTH, borderWidth);
        attributeDataFetcher.setIntValue(moduleName, KEY_FILLCOLOR, fillColor);
    }
}
