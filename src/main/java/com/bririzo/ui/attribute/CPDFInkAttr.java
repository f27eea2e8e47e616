/*
 * Holds the ink tool's colour, alpha, border width and erase width, defaulting to 0xDD2C00, 0xFF,
 * 10 and 20. It reads and writes all four under ink_ keys through the inherited fetcher and module
 * name, and the setters change memory only until onstore is called.
 */
package com.bririzo.ui.attribute;

public class CPDFInkAttr extends CPDFAnnotAttrBase implements IAttributeCallback {

    private int color = 0xDD2C00;

    private int alpha = 0xFF;

    private float borderWidth = 10;

    private float eraseWidth = 20;

    CPDFInkAttr(String moduleName) {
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

    public float getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }

    public float getEraseWidth() {
        return eraseWidth;
    }

    public void setEraseWidth(float eraseWidth) {
        this.eraseWidth = eraseWidth;
    }

    @Override
    public void onload() {
        // These defaults match the field initialisers, so a first load with nothing stored leaves
        // the values as constructed.
        color = attributeDataFetcher.getIntValue(moduleName, "ink_color", 0xDD2C00);
        alpha = attributeDataFetcher.getIntValue(moduleName, "ink_alpha", 0xFF);
        borderWidth = attributeDataFetcher.getFloatValue(moduleName, "ink_borderwidth", 10f);
        eraseWidth = attributeDataFetcher.getFloatValue(moduleName, "ink_erasewidth", 20f);
    }

    @Override
    public void onstore() {
        // Each value has its own key, and the widths are stored as floats, so ink_borderwidth and
        // ink_erasewidth must stay float keys.
        attributeDataFetcher.setIntValue(moduleName, "ink_color", color);

        attributeDataFetcher.setIntValue(moduleName, "ink_alpha", alpha);

        attributeDataFetcher.setFloatValue(moduleName, "ink_borderwidth", borderWidth);

        attributeDataFetcher.setFloatValue(moduleName, "ink_erasewidth", eraseWidth);
    }
}
