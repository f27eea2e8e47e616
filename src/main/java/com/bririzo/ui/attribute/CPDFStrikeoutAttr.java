package com.bririzo.ui.attribute;

/**
 * Holds the strikeout colour and alpha, persisted under keys prefixed "strikeout_".
 */
public class CPDFStrikeoutAttr extends CPDFAnnotAttrBase implements IAttributeCallback {

    private int color = 0xDD2C00;

    private int alpha = 0xFF;

    CPDFStrikeoutAttr(String moduleName) {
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
        color = attributeDataFetcher.getIntValue(moduleName, "strikeout_color", 0xDD2C00);
        alpha = attributeDataFetcher.getIntValue(moduleName, "strikeout_alpha", 0xFF);
    }

    @Override
    public void onstore() {
        attributeDataFetcher.setIntValue(moduleName, "strikeout_color", color);

        attributeDataFetcher.setIntValue(moduleName, "strikeout_alpha", alpha);
    }
}
