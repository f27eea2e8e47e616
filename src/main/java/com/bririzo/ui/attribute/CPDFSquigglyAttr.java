package com.bririzo.ui.attribute;

/**
 * Holds the squiggly colour and alpha, persisted under keys prefixed "squiggly_".
 */
public class CPDFSquigglyAttr extends CPDFAnnotAttrBase implements IAttributeCallback {

    private int color = 0x00FF00;

    private int alpha = 0xFF;

    CPDFSquigglyAttr(String moduleName) {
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
        color = attributeDataFetcher.getIntValue(moduleName, "squiggly_color", 0x00FF00);
        alpha = attributeDataFetcher.getIntValue(moduleName, "squiggly_alpha", 0xFF);
    }

    @Override
    public void onstore() {
        attributeDataFetcher.setIntValue(moduleName, "squiggly_color", color);

        attributeDataFetcher.setIntValue(moduleName, "squiggly_alpha", alpha);
    }
}
