/*
 * Holds a list box field's font name, size and color, plus its fill color, border color and border
 * width, all in fields inherited from CPDFWidgetAttr. It persists them through
 * attributeDataFetcher under listbox_-prefixed keys scoped by moduleName. onload fills each field
 * from storage or a per-key default, and onstore writes the same six keys back.
 */
package com.bririzo.ui.attribute.form;

import android.graphics.Color;

import com.bririzo.ui.attribute.IAttributeCallback;

public class CPDFListboxAttr extends CPDFWidgetAttr implements IAttributeCallback {

    private final String KEY_FILLCOLOR = "listbox_bgcolor";

    private final String KEY_BORDERCOLOR = "listbox_bordercolor";

    private final String KEY_BORDERWIDTH = "listbox_borderwidth";

    private final String KEY_FONTSIZE = "listbox_fontsize";

    private final String KEY_FONTCOLOR = "listbox_fontcolor";

    private final String KEY_FONTNAME = "listbox_fontname";

    public CPDFListboxAttr(String moduleName) {
        super(moduleName, "List Choice");
    }

    /**
     * Like the other font accessors here, this only forwards to the inherited implementation.
     */
    @Override
    public String getFontName() {
        return super.getFontName();
    }

    @Override
    public void setFontName(String fontName) {
        super.setFontName(fontName);
    }

    @Override
    public float getFontSize() {
        return super.getFontSize();
    }

    @Override
    public void setFontSize(float fontSize) {
        super.setFontSize(fontSize);
    }

    @Override
    public int getFontColor() {
        return super.getFontColor();
    }

    @Override
    public void setFontColor(int fontColor) {
        super.setFontColor(fontColor);
    }

    @Override
    public void onload() {
        // The defaults match the combo box attribute: Helvetica, 12f, black text, white fill,
        // black border and width 0f.
        fontName = attributeDataFetcher.getString(moduleName, KEY_FONTNAME, "Helvetica");
        fontSize = attributeDataFetcher.getFloatValue(moduleName, KEY_FONTSIZE, 12f);
        fontColor = attributeDataFetcher.getIntValue(moduleName, KEY_FONTCOLOR, Color.BLACK);
        fillColor = attributeDataFetcher.getIntValue(moduleName, KEY_FILLCOLOR, Color.WHITE);
        borderColor = attributeDataFetcher.getIntValue(moduleName, KEY_BORDERCOLOR, Color.BLACK);
        borderWidth = attributeDataFetcher.getFloatValue(moduleName, KEY_BORDERWIDTH, 0f);
    }

    @Override
    public void onstore() {
        // The six keys written here are the same ones onload reads, so a later onload restores
        // these values.
        attributeDataFetcher.setString(moduleName, KEY_FONTNAME, fontName);
        attributeDataFetcher.setFloatValue(moduleName, KEY_FONTSIZE, fontSize);
        attributeDataFetcher.setIntValue(moduleName, KEY_FILLCOLOR, fillColor);
        attributeDataFetcher.setIntValue(moduleName, KEY_FONTCOLOR, fontColor);
        attributeDataFetcher.setIntValue(moduleName, KEY_BORDERCOLOR, borderColor);
        attributeDataFetcher.setFloatValue(moduleName, KEY_BORDERWIDTH, borderWidth);
    }
}
