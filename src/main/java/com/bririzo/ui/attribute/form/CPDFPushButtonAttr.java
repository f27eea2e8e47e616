/*
 * Stores a push button's look: fill and border colors, border width and style, title text, and
 * font name, size and color. The colors, border width and font values live in fields inherited
 * from CPDFWidgetAttr; only the border style and title are kept in this class. onload reads all
 * eight pushbutton_-prefixed keys from attributeDataFetcher, with a default for each, and onstore
 * writes the same keys back. The border style is saved as its int id.
 */
package com.bririzo.ui.attribute.form;

import android.graphics.Color;

import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.ui.attribute.IAttributeCallback;

/**
 * Push button attribute.
 */
public class CPDFPushButtonAttr extends CPDFWidgetAttr implements IAttributeCallback {

    private final String KEY_FILLCOLOR = "pushbutton_bgcolor";

    private final String KEY_BORDERCOLOR = "pushbutton_bordercolor";

    private final String KEY_BORDERWIDTH = "pushbutton_borderwidth";

    private final String KEY_BORDERSTYLE = "pushbutton_borderstyle";

    private final String KEY_FONTSIZE = "pushbutton_fontsize";

    private final String KEY_FONTCOLOR = "pushbutton_fontcolor";

    private final String KEY_FONTNAME = "pushbutton_fontname";

    private final String KEY_BUTTONTITLE = "pushbutton_buttontitle";

    /**
     * Starts as BS_Beveled, but onload falls back to BS_Solid when no style is stored, so after
     * loading from an empty store the value is BS_Solid.
     */
    private CPDFWidget.BorderStyle borderStyle = CPDFWidget.BorderStyle.BS_Beveled;

    /**
     * Button caption; onload also uses the Push Button text as its default.
     */
    private String buttonTitle = "Push Button";


    public CPDFPushButtonAttr(String moduleName) {
        super(moduleName, "Push Button");
    }

    public CPDFWidget.BorderStyle getBorderStyle() {
        return borderStyle;
    }

    public void setBorderStyle(CPDFWidget.BorderStyle borderStyle) {
        this.borderStyle = borderStyle;
    }

    public String getButtonTitle() {
        return buttonTitle;
    }

    public void setButtonTitle(String buttonTitle) {
        this.buttonTitle = buttonTitle;
    }

    /**
     * The font getters and setters below only forward to CPDFWidgetAttr.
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
        fillColor = attributeDataFetcher.getIntValue(moduleName, KEY_FILLCOLOR, Color.WHITE);
        borderColor = attributeDataFetcher.getIntValue(moduleName, KEY_BORDERCOLOR, Color.BLACK);
        borderWidth = attributeDataFetcher.getFloatValue(moduleName, KEY_BORDERWIDTH, 0f);
        // valueOf maps the stored id back to a BorderStyle constant.
        borderStyle = CPDFWidget.BorderStyle.valueOf(attributeDataFetcher.getIntValue(moduleName, KEY_BORDERSTYLE, CPDFWidget.BorderStyle.BS_Solid.id));
        buttonTitle = attributeDataFetcher.getString(moduleName, KEY_BUTTONTITLE, "Push Button");
        fontName = attributeDataFetcher.getString(moduleName, KEY_FONTNAME, "Helvetica");
        fontSize = attributeDataFetcher.getFloatValue(moduleName, KEY_FONTSIZE, 12f);
        fontColor = attributeDataFetcher.getIntValue(moduleName, KEY_FONTCOLOR, Color.BLACK);
    }

    @Override
    public void onstore() {
        attributeDataFetcher.setIntValue(moduleName, KEY_FILLCOLOR, fillColor);
        attributeDataFetcher.setIntValue(moduleName, KEY_BORDERCOLOR, borderColor);
        attributeDataFetcher.setFloatValue(moduleName, KEY_BORDERWIDTH, borderWidth);
        // borderStyle.id is read directly, so borderStyle must not be null here, or a
        // NullPointerException stops the remaining writes.
        attributeDataFetcher.setIntValue(moduleName, KEY_BORDERSTYLE, borderStyle.id);
        attributeDataFetcher.setString(moduleName, KEY_FONTNAME, fontName);
        attributeDataFetcher.setString(moduleName, KEY_BUTTONTITLE, buttonTitle);
        attributeDataFetcher.setFloatValue(moduleName, KEY_FONTSIZE, fontSize);
        attributeDataFetcher.setIntValue(moduleName, KEY_FONTCOLOR, fontColor);
    }
}
