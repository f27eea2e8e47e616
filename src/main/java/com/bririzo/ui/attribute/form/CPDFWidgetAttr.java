/*
 * Holds the colour, border and font values shared by form-field attribute classes and works out a
 * field's name. Subclasses read and write the protected fields directly and use
 * attributeDataFetcher and moduleName to persist them. getFieldName asks the update callback for a
 * name when one is registered, and otherwise builds one from the type and the current time.
 */
package com.bririzo.ui.attribute.form;

import android.annotation.SuppressLint;
import android.graphics.Color;

import com.bririzo.ui.attribute.IAttributeDataFether;
import com.bririzo.ui.attribute.IAttributeUpdateCallback;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CPDFWidgetAttr {

    protected int fillColor = Color.WHITE;

    protected int borderColor = Color.BLACK;

    protected float borderWidth = 0f;

    /**
     * Empty until a subclass loads or sets a font name.
     */
    protected String fontName = "";

    protected float fontSize = 12f;

    protected int fontColor = Color.BLACK;

    /**
     * Null until setAttributeDataFetcher is called; subclasses that persist values dereference it.
     */
    protected IAttributeDataFether attributeDataFetcher;

    protected String moduleName;

    private String type;

    public CPDFWidgetAttr(String moduleName, String type) {
        this.moduleName = moduleName;
        this.type = type;
    }

    /**
     * Joins type, an underscore and the current local time to the millisecond, so two names made
     * in the same millisecond are equal. A new SimpleDateFormat is made on each call because that
     * class is not thread-safe and no instance is shared.
     */
    private String getDefaultFiledName() {
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String now = format.format(new Date());
        return String.format("%s_%s", type , now);
    }

    public void setAttributeDataFetcher(IAttributeDataFether attributeDataFetcher) {
        this.attributeDataFetcher = attributeDataFetcher;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }

    private IAttributeUpdateCallback iAttributeUpdateCallback;

    public String getFieldName() {
        // With no callback registered, each call builds a fresh timestamped name, so repeated
        // calls can return different names.
        return iAttributeUpdateCallback == null ? getDefaultFiledName() : iAttributeUpdateCallback.updateFieldName();
    }

    public void setiAttributeUpdateCallback(IAttributeUpdateCallback iAttributeUpdateCallback) {
        this.iAttributeUpdateCallback = iAttributeUpdateCallback;
    }

    /**
     * Kept protected so each subclass decides whether to expose font access; CPDFTextfieldAttr
     * makes these accessors public.
     */
    protected String getFontName() {
        return fontName;
    }

    protected void setFontName(String fontName) {
        this.fontName = fontName;
    }

    protected float getFontSize() {
        return fontSize;
    }

    protected void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    protected int getFontColor() {
        return fontColor;
    }

    protected void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }
}
