/*
 * Holds a text field's form attributes: the multiline and password flags, alignment, special
 * format and border style, plus the font, colour and border values inherited from the base class.
 * It moves them to and from a key-value store through the inherited attributeDataFetcher. onload
 * reads each value under moduleName, falling back to a default when nothing is stored. onstore
 * writes the same set back under the same keys, saving enum values as their integer ids.
 * setAttributeDataFetcher must be called before either method, since both dereference the fetcher.
 */
package com.bririzo.ui.attribute.form;

import android.graphics.Color;

import com.bririzo.core.annotation.CPDFTextAlignment;
import com.bririzo.core.annotation.CPDFTextAttribute;
import com.bririzo.core.annotation.form.CPDFTextWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.ui.attribute.IAttributeCallback;

public class CPDFTextfieldAttr extends CPDFWidgetAttr implements IAttributeCallback {


    /**
     * Formfield attributes配置KEY
     */
    private final String KEY_FILLCOLOR = "textfield_bgcolor";
    /**
     * Each key is paired with moduleName in the store, so instances with different module names
     * keep separate values; changing a key string leaves earlier stored values unread and onload
     * falls back to its defaults.
     */
    private final String KEY_BORDERCOLOR = "textfield_bordercolor";
    private final String KEY_BORDERWIDTH = "textfield_borderwidth";
    private final String KEY_BORDERSTYLE = "textfield_borderstyle";
    private final String KEY_FONTSIZE = "textfield_fontsize";
    private final String KEY_FONTCOLOR = "textfield_fontcolor";
    private final String KEY_FONTNAME = "textfield_fontname";
    private final String KEY_SPECIAL = "textfiled_special_";
    private final String KEY_ALIGNMENT = "textfield_alignment_";
    private final String KEY_PASSWORD = "textfield_ispassword_";
    private final String KEY_MULTILINE = "textfield_ismultiline_";

    private boolean isMultiline;

    private boolean isPassword;

    /**
     * Null until onload or setTextAlignment assigns it; onstore reads its id, so it must be set
     * first.
     */
    private CPDFTextAlignment textAlignment;

    /**
     * Null until onload or setTextFiledSpecial assigns it; onstore reads its id.
     */
    private CPDFTextWidget.TextFiledSpecial textFiledSpecial;

    /**
     * Starts as BS_Beveled, but onload replaces it with the stored style, or BS_Solid when none is
     * stored, so this initial value holds only if onload never runs.
     */
    private CPDFWidget.BorderStyle borderStyle = CPDFWidget.BorderStyle.BS_Beveled;

    public CPDFTextfieldAttr(String moduleName) {
        // Passes "Text Field" as the type, so default field names built by the base class start
        // with that prefix.
        super(moduleName, "Text Field");
    }

    public boolean isMultiline() {
        return isMultiline;
    }

    public void setMultiline(boolean multiline) {
        isMultiline = multiline;
    }

    public boolean isPassword() {
        return isPassword;
    }

    public void setPassword(boolean password) {
        isPassword = password;
    }

    public CPDFTextAlignment getTextAlignment() {
        return textAlignment;
    }

    public void setTextAlignment(CPDFTextAlignment textAlignment) {
        this.textAlignment = textAlignment;
    }

    public CPDFTextWidget.TextFiledSpecial getTextFiledSpecial() {
        return textFiledSpecial;
    }

    public void setTextFiledSpecial(CPDFTextWidget.TextFiledSpecial textFiledSpecial) {
        this.textFiledSpecial = textFiledSpecial;
    }

    public CPDFWidget.BorderStyle getBorderStyle() {
        return borderStyle;
    }

    public void setBorderStyle(CPDFWidget.BorderStyle borderStyle) {
        this.borderStyle = borderStyle;
    }

    /**
     * These overrides only widen the base class's protected font accessors to public; behaviour is
     * unchanged.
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

    /**
     * Copies size, name and colour straight into the inherited fields, bypassing the setters; the
     * argument must be non-null because it is dereferenced.
     */
    public void setTextAttribute(CPDFTextAttribute cpdfTextAttribute) {
        fontSize = cpdfTextAttribute.getFontSize();
        fontName = cpdfTextAttribute.getFontName();
        fontColor = cpdfTextAttribute.getColor();
    }

    @Override
    public void onload() {
        this.isMultiline = attributeDataFetcher.getBooleanValue(moduleName, KEY_MULTILINE, false);
        this.isPassword = attributeDataFetcher.getBooleanValue(moduleName, KEY_PASSWORD, false);
        // Per-key defaults when nothing is stored: Helvetica at size 12, black text, white fill
        // and black border.
        this.fontName = attributeDataFetcher.getString(moduleName, KEY_FONTNAME, "Helvetica");
        this.fontSize = attributeDataFetcher.getFloatValue(moduleName, KEY_FONTSIZE, 12f);
        this.fillColor = attributeDataFetcher.getIntValue(moduleName, KEY_FILLCOLOR, Color.WHITE);
        this.borderColor = attributeDataFetcher.getIntValue(moduleName, KEY_BORDERCOLOR, Color.BLACK);
        this.fontColor = attributeDataFetcher.getIntValue(moduleName, KEY_FONTCOLOR, Color.BLACK);

        // Alignment, special format and border style are stored as integer ids and turned back
        // into constants with each type's valueOf(int); the fallbacks are the ids of
        // ALIGNMENT_LEFT, TextField_Normal and BS_Solid.
        this.textAlignment = CPDFTextAlignment.valueOf(attributeDataFetcher.getIntValue(moduleName, KEY_ALIGNMENT, CPDFTextAlignment.ALIGNMENT_LEFT.id));
        this.textFiledSpecial = CPDFTextWidget.TextFiledSpecial.valueOf(attributeDataFetcher.getIntValue(moduleName, KEY_SPECIAL,
                CPDFTextWidget.TextFiledSpecial.TextField_Normal.id));
        this.borderStyle = CPDFWidget.BorderStyle.valueOf(attributeDataFetcher.getIntValue(moduleName, KEY_BORDERSTYLE,
                CPDFWidget.BorderStyle.BS_Solid.id));
        this.borderWidth = attributeDataFetcher.getFloatValue(moduleName, KEY_BORDERWIDTH, 0f);
    }

    @Override
    public void onstore() {
        attributeDataFetcher.setBooleanValue(moduleName, KEY_MULTILINE, this.isMultiline);
        attributeDataFetcher.setBooleanValue(moduleName, KEY_PASSWORD, this.isPassword);
        attributeDataFetcher.setString(moduleName, KEY_FONTNAME, this.fontName);
        attributeDataFetcher.setFloatValue(moduleName, KEY_FONTSIZE, this.fontSize);
        attributeDataFetcher.setIntValue(moduleName, KEY_FILLCOLOR, this.fillColor);
        attributeDataFetcher.setIntValue(moduleName, KEY_BORDERCOLOR, this.borderColor);
        attributeDataFetcher.setIntValue(moduleName, KEY_FONTCOLOR, this.fontColor);

        // Saves ids rather than constants so onload can rebuild them with valueOf; textAlignment,
        // textFiledSpecial and borderStyle must be non-null at this point.
        attributeDataFetcher.setIntValue(moduleName, KEY_ALIGNMENT, this.textAlignment.id);
        attributeDataFetcher.setIntValue(moduleName, KEY_SPECIAL, this.textFiledSpecial.id);
        attributeDataFetcher.setIntValue(moduleName, KEY_BORDERSTYLE, this.borderStyle.id);
        attributeDataFetcher.setFloatValue(moduleName, KEY_BORDERWIDTH, this.borderWidth);
    }
}
