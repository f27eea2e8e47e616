/*
 * Keeps the defaults for redaction marks: overlay text font, size and color, text alignment, fill
 * color and outline color. onload reads them under "redact_" keys in this.moduleName and onstore
 * writes them back. The text settings sit in one CPDFTextAttribute, which callers only get as a
 * copy and change by copying fields into it.
 */
package com.bririzo.ui.attribute;

import com.bririzo.core.annotation.CPDFFreetextAnnotation;
import com.bririzo.core.annotation.CPDFTextAttribute;

public class CPDFRedactionAttr extends CPDFAnnotAttrBase implements IAttributeCallback{

    /**
     * Null until onload runs; getTextAttribute, setTextAttribute and onstore all use it, so onload
     * must come first.
     */
    private CPDFTextAttribute textAttribute;
    private CPDFFreetextAnnotation.Alignment alignment;
    private int fillColor;
    private int outlineColor;

    CPDFRedactionAttr(String moduleName) {
        super(moduleName);
    }

    /**
     * Returns a clone, so changes to the result do not reach this attribute until they are passed
     * to setTextAttribute.
     */
    public CPDFTextAttribute getTextAttribute() {
        return textAttribute.clone();
    }

    /**
     * Copies size, color and font name into the held object instead of keeping the caller's
     * reference, so a later change to the argument has no effect here.
     */
    public void setTextAttribute(CPDFTextAttribute attribute) {
        this.textAttribute.setFontSize(attribute.getFontSize());
        this.textAttribute.setColor(attribute.getColor());
        this.textAttribute.setFontName(attribute.getFontName());
    }

    public CPDFFreetextAnnotation.Alignment getAlignment() {
        return alignment;
    }

    public void setAlignment(CPDFFreetextAnnotation.Alignment alignment) {
        this.alignment = alignment;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public int getOutlineColor() {
        return outlineColor;
    }

    public void setOutlineColor(int outlineColor) {
        this.outlineColor = outlineColor;
    }

    @Override
    public void onload() {
        // Without stored values the font name comes from FontNameHelper for Helvetica with both
        // boolean flags false, the size is 12, and the color is 0xff000000, opaque black.
        String fontName = this.attributeDataFetcher.getString(this.moduleName, "redact_fontname", CPDFTextAttribute.FontNameHelper.obtainFontName(CPDFTextAttribute.FontNameHelper.FontType.Helvetica, false, false));
        float fontSize = this.attributeDataFetcher.getFloatValue(this.moduleName, "redact_fontsize", 12f);
        int color = this.attributeDataFetcher.getIntValue(this.moduleName, "redact_color", 0xff000000);
        this.textAttribute = new CPDFTextAttribute(fontName, fontSize, color);
        // Alignment is kept as its integer id and turned back with valueOf, with 0 as the default
        // id.
        this.alignment = CPDFFreetextAnnotation.Alignment.valueOf(this.attributeDataFetcher.getIntValue(this.moduleName, "redact_alignment", 0));
        this.fillColor = this.attributeDataFetcher.getIntValue(this.moduleName, "redact_fill_color", 0xff000000);
        this.outlineColor = this.attributeDataFetcher.getIntValue(this.moduleName, "redact_outline_color", 0xffff0000);
    }

    @Override
    public void onstore() {
        this.attributeDataFetcher.setString(this.moduleName, "redact_fontname", this.textAttribute.getFontName());
        this.attributeDataFetcher.setFloatValue(this.moduleName, "redact_fontsize", this.textAttribute.getFontSize());
        this.attributeDataFetcher.setIntValue(this.moduleName, "redact_color", this.textAttribute.getColor());
        // Storing alignment.id gives the integer that valueOf in onload reads back.
        this.attributeDataFetcher.setIntValue(this.moduleName, "redact_alignment", this.alignment.id);
        this.attributeDataFetcher.setIntValue(this.moduleName, "redact_fill_color", this.fillColor);
        this.attributeDataFetcher.setIntValue(this.moduleName, "redact_outline_color", this.outlineColor);
    }
}
