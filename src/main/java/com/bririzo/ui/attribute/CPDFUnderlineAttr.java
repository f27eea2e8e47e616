package com.bririzo.ui.attribute;

/**
 * Holds the underline colour and alpha, persisted under keys prefixed "underline_".
 */
public class CPDFUnderlineAttr extends CPDFAnnotAttrBase implements IAttributeCallback {

    private int color = 0x0000FF;

    private int alpha = 0xFF;

    CPDFUnderlineAttr(String moduleName) {
        super(moduleName);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void onload() {
        color = attributeDataFetcher.getIntValue(moduleName, "underline_color", 0x0000FF);
        alpha = attributeDataFetcher.getIntValue(moduleName, "underline_alpha", 0xFF);
    }

    @Override
    public void onstore() {
        attributeDataFetcher.setIntValue(moduleName, "underline_color", color);

        attributeDataFetcher.setIntValue(moduleName, "underline_alpha", alpha);
    }
}
