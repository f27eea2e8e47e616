package com.bririzo.ui.attribute;

/**
 * Holds the highlight colour and alpha, persisted under keys prefixed "highlight_".
 */
public class CPDFHighlightAttr extends CPDFAnnotAttrBase implements IAttributeCallback {

    private int color = 0xFFFF00;

    private int alpha = 0x80;

    CPDFHighlightAttr(String moduleName) {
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
        color = attributeDataFetcher.getIntValue(moduleName, "highlight_color", 0xFFFF00);
        alpha = attributeDataFetcher.getIntValue(moduleName, "highlight_alpha", 0x80);
    }

    @Override
    public void onstore() {
        attributeDataFetcher.setIntValue(moduleName, "highlight_color", color);

        attributeDataFetcher.setIntValue(moduleName, "highlight_alpha", alpha);
    }
}
