/*
 * Keeps a colour and an alpha in memory, starting from the defaults. The setters change only
 * memory; onload reads both from the fetcher with the defaults as fallback, and onstore writes
 * both back. The fetcher must be set before either of them runs.
 */
package com.bririzo.ui.attribute;

/**
 * Holds the colour and alpha of one annotation kind, persisted under the keys
 * "&lt;prefix&gt;color" and "&lt;prefix&gt;alpha".
 */
abstract class CPDFColorAlphaAttr extends CPDFAnnotAttrBase implements IAttributeCallback {

    private final String keyPrefix;

    private final int defaultColor;

    private final int defaultAlpha;

    private int color;

    private int alpha;

    CPDFColorAlphaAttr(String moduleName, String keyPrefix, int defaultColor, int defaultAlpha) {
        super(moduleName);
        this.keyPrefix = keyPrefix;
        // Each default is also the fallback that onload passes, so a missing key keeps the
        // starting value.
        this.defaultColor = color = defaultColor;
        this.defaultAlpha = alpha = defaultAlpha;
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
        // With the prefix "highlight_" the keys are "highlight_color" and "highlight_alpha".
        color = attributeDataFetcher.getIntValue(moduleName, keyPrefix + "color", defaultColor);
        alpha = attributeDataFetcher.getIntValue(moduleName, keyPrefix + "alpha", defaultAlpha);
    }

    @Override
    public void onstore() {
        attributeDataFetcher.setIntValue(moduleName, keyPrefix + "color", color);

        attributeDataFetcher.setIntValue(moduleName, keyPrefix + "alpha", alpha);
    }
}
