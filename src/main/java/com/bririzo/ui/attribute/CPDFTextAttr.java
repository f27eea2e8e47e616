package com.bririzo.ui.attribute;

/**
 * Holds the note (text annotation) colour and alpha, persisted under keys prefixed "text_".
 */
public class CPDFTextAttr extends CPDFAnnotAttrBase implements IAttributeCallback {

    private int color = 0xFFFF00;

    private int alpha = 0xFF;

    CPDFTextAttr(String moduleName) {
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
        color = attributeDataFetcher.getIntValue(moduleName, "text_color", 0xFFFF00);
        alpha = attributeDataFetcher.getIntValue(moduleName, "text_alpha", 0xFF);
    }

    @Override
    public void onstore() {
        attributeDataFetcher.setIntValue(moduleName, "text_color", color);

        attributeDataFetcher.setIntValue(moduleName, "text_alpha", alpha);
    }
}
