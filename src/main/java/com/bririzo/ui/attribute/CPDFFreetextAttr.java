/*
 * Holds the style defaults for free-text annotations and persists them under freetext_ keys
 * through the inherited fetcher. These cover font name, size and colour in one text attribute,
 * plus alignment, alpha and a border style with a dash pattern. The text attribute, alignment and
 * border style are null until onload creates them. setTextAttribute and onstore use the text
 * attribute, and onstore the alignment, without a null check, so onload has to run first. Unlike
 * the circle attributes, the border width lives only inside the border style.
 */
package com.bririzo.ui.attribute;

import android.text.TextUtils;

import com.bririzo.core.annotation.CPDFBorderStyle;
import com.bririzo.core.annotation.CPDFFreetextAnnotation.Alignment;
import com.bririzo.core.annotation.CPDFTextAttribute;

public class CPDFFreetextAttr extends CPDFAnnotAttrBase implements IAttributeCallback {

    private CPDFTextAttribute textAttribute;
    private Alignment alignment;
    private int alpha = 0xFF;
    private CPDFBorderStyle borderStyle;

    CPDFFreetextAttr(String moduleName) {
        super(moduleName);
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public CPDFTextAttribute getTextAttribute() {
        // Hands out a clone, so a caller's edits do not change the held values until passed back
        // through setTextAttribute. Before onload it returns null.
        if (textAttribute != null) {
            return textAttribute.clone();
        }
        return null;
    }

    public void setTextAttribute(CPDFTextAttribute textAttribute) {
        // Copies only size, colour and font name into the held object rather than keeping the
        // argument, so the caller's instance stays separate from this one.
        this.textAttribute.setFontSize(textAttribute.getFontSize());
        this.textAttribute.setColor(textAttribute.getColor());
        this.textAttribute.setFontName(textAttribute.getFontName());
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

    /**
     * Unlike getTextAttribute, this returns the held style itself, so changes to it are what
     * onstore saves.
     */
    public CPDFBorderStyle getBorderStyle() {
        return borderStyle;
    }

    public void setBorderStyle(CPDFBorderStyle borderStyle) {
        this.borderStyle = borderStyle;
    }

    @Override
    public void onload() {
        // Missing keys fall back to a Helvetica font name from FontNameHelper, size 40 and colour
        // 0xDD2C00, which together form the new text attribute.
        String fontName = attributeDataFetcher.getString(moduleName,
                "freetext_fontname",
                CPDFTextAttribute.FontNameHelper.obtainFontName(
                        CPDFTextAttribute.FontNameHelper.FontType.Helvetica,
                        false,
                        false));
        float fontSize = attributeDataFetcher.getFloatValue(moduleName, "freetext_fontsize", 40);
        int color = attributeDataFetcher.getIntValue(moduleName, "freetext_color", 0xDD2C00);
        textAttribute = new CPDFTextAttribute(fontName, fontSize, color);
        // Alignment is kept as its numeric id, written by onstore and mapped back by
        // Alignment.valueOf, with 0 when nothing has been stored.
        alignment = Alignment.valueOf(attributeDataFetcher.getIntValue(moduleName, "freetext_alignment", 0x00));
        alpha = attributeDataFetcher.getIntValue(moduleName, "freetext_alpha", 0xFF);
        // Load the border style data
        int style = attributeDataFetcher.getIntValue(moduleName, "freetext_bs_id", 0);
        // The border width defaults to 10 here and is read only into the border style.
        float borderWidth = attributeDataFetcher.getFloatValue(moduleName, "freetext_bs_borderWidth", 10);
        borderStyle = new CPDFBorderStyle();
        borderStyle.setStyle(CPDFBorderStyle.Style.valueOf(style));
        borderStyle.setBorderWidth(borderWidth);
        String dash = attributeDataFetcher.getString(moduleName, "freetext_bs_dash", "8,8");
        try {
            if (!TextUtils.isEmpty(dash)) {
                // Same dash parsing as for circles: 8,8 gives {8.0, 8.0}, while a non-numeric
                // piece leaves the style's own dash array in place.
                String[] vs = dash.split(",");
                float[] fs = new float[vs.length];
                for (int i = 0; i < vs.length; i++) {
                    fs[i] = Float.valueOf(vs[i]);
                }
                borderStyle.setDashArr(fs);
            }
        } catch (NumberFormatException e) {
        }
    }

    @Override
    public void onstore() {
        attributeDataFetcher.setString(moduleName,
                "freetext_fontname", textAttribute.getFontName());

        attributeDataFetcher.setFloatValue(moduleName,
                "freetext_fontsize", textAttribute.getFontSize());

        attributeDataFetcher.setIntValue(moduleName,
                "freetext_color", textAttribute.getColor());

        attributeDataFetcher.setIntValue(moduleName,
                "freetext_alignment", alignment.id);

        attributeDataFetcher.setIntValue(moduleName,
                "freetext_alpha", alpha);
        if (borderStyle != null) {
            attributeDataFetcher.setIntValue(moduleName, "freetext_bs_id", borderStyle.getStyle().id);
            attributeDataFetcher.setFloatValue(moduleName, "freetext_bs_borderWidth",
                    borderStyle.getBorderWidth());
            float[] dashArr = borderStyle.getDashArr();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < dashArr.length; i++) {
                if (i != 0) {
                    builder.append(",");
                }
                builder.append(dashArr[i]);
            }
            attributeDataFetcher.setString(moduleName, "freetext_bs_dash", builder.toString());
        }
    }
}
