/*
 * Holds the style defaults for circle annotations and persists them under circle_ keys through the
 * inherited fetcher and module name. These cover border and fill colour with separate alphas,
 * border width, border effect and intensity, and a border style with a dash pattern. The border
 * width lives both in a plain field and in the optional border style; the setters keep the two in
 * step, and the style's value wins on read. onload always creates a fresh border style, so after
 * loading, getBorderWidth reports circle_bs_borderWidth rather than circle_borderWidth.
 */
package com.bririzo.ui.attribute;

import android.text.TextUtils;

import com.bririzo.core.annotation.CPDFAnnotation.BorderEffectIntensity;
import com.bririzo.core.annotation.CPDFAnnotation.CPDFBorderEffectType;
import com.bririzo.core.annotation.CPDFBorderStyle;

public class CPDFCircleAttr extends CPDFAnnotAttrBase implements IAttributeCallback {

    private int borderColor = 0xDD2C00;
    private int borderAlpha = 0xFF;
    private int bgColor = 0xDD2C00;
    private int bgAlpha = 0x00;
    private float borderWidth = 2;
    /**
     * Null until onload or setBorderStyle. While null, getBorderWidth falls back to the
     * borderWidth field and onstore skips the circle_bs_ keys.
     */
    private CPDFBorderStyle borderStyle;
    private CPDFBorderEffectType effectType = CPDFBorderEffectType.CPDFBorderEffectTypeSolid;
    private BorderEffectIntensity effectIntensity = BorderEffectIntensity.INTENSITY_ZERO;

    CPDFCircleAttr(String moduleName) {
        super(moduleName);
    }

    public void setEffectType(CPDFBorderEffectType effectType) {
        this.effectType = effectType;
    }

    public CPDFBorderEffectType getEffectType() {
        return effectType;
    }

    public BorderEffectIntensity getEffectIntensity() {
        return effectIntensity;
    }

    public void setEffectIntensity(BorderEffectIntensity effectIntensity) {
        this.effectIntensity = effectIntensity;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public int getBorderAlpha() {
        return borderAlpha;
    }

    public void setBorderAlpha(int borderAlpha) {
        this.borderAlpha = borderAlpha;
    }

    public int getFillColor() {
        return bgColor;
    }

    public void setFillColor(int fillColor) {
        this.bgColor = fillColor;
    }

    public int getFillAlpha() {
        return bgAlpha;
    }

    public void setFillAlpha(int fillAlpha) {
        this.bgAlpha = fillAlpha;
    }

    public float getBorderWidth() {
        if (borderStyle != null) {
            return borderStyle.getBorderWidth();
        } else {
            return borderWidth;
        }
    }

    public void setBorderWidth(float borderWidth) {
        // Writing the field as well keeps the width correct if the style is later cleared, since
        // setBorderStyle(null) leaves the field unchanged.
        if (borderStyle != null) {
            borderStyle.setBorderWidth(borderWidth);
        }
        this.borderWidth = borderWidth;
    }

    public CPDFBorderStyle getBorderStyle() {
        return borderStyle;
    }

    public void setBorderStyle(CPDFBorderStyle borderStyle) {
        // Keeps the passed object itself, so later changes to it show up here. A non-null style
        // also overwrites the width field: a style of width 5 makes both getBorderWidth and the
        // stored circle_borderWidth 5.
        this.borderStyle = borderStyle;
        if (borderStyle != null) {
            this.borderWidth = borderStyle.getBorderWidth();
        }
    }

    @Override
    public void onload() {
        borderColor = attributeDataFetcher.getIntValue(moduleName, "circle_linecolor", 0xDD2C00);
        borderAlpha = attributeDataFetcher.getIntValue(moduleName, "circle_linealpha", 0xFF);
        bgColor = attributeDataFetcher.getIntValue(moduleName, "circle_bgcolor", 0xDD2C00);
        bgAlpha = attributeDataFetcher.getIntValue(moduleName, "circle_bgalpha", 0x00);
        borderWidth = attributeDataFetcher.getFloatValue(moduleName, "circle_borderWidth", 2);
        // Only the one-character value C selects the cloudy effect. S, an empty string or a longer
        // value such as CS all give solid.
        String type = attributeDataFetcher.getString(moduleName, "circle_effect_type", "S");
        if (!TextUtils.isEmpty(type) && type.length() == 1) {
            if (type.charAt(0) == 'C') {
                effectType = CPDFBorderEffectType.CPDFBorderEffectTypeCloudy;
            } else {
                effectType = CPDFBorderEffectType.CPDFBorderEffectTypeSolid;
            }
        } else {
            effectType = CPDFBorderEffectType.CPDFBorderEffectTypeSolid;
        }
        // The stored number is the id written by onstore, which toEnum turns back into the enum.
        int intensityId = attributeDataFetcher.getIntValue(moduleName, "circle_borderEffect_intensity", 0);
        effectIntensity = BorderEffectIntensity.toEnum(intensityId);
        // Load the border style data
        int style = attributeDataFetcher.getIntValue(moduleName, "circle_bs_id", 0);
        float borderWidth = attributeDataFetcher.getFloatValue(moduleName, "circle_bs_borderWidth", 2);
        // A new style is built on every load, replacing any object set earlier through
        // setBorderStyle.
        borderStyle = new CPDFBorderStyle();
        borderStyle.setStyle(CPDFBorderStyle.Style.valueOf(style));
        borderStyle.setBorderWidth(borderWidth);
        String dash = attributeDataFetcher.getString(moduleName, "circle_bs_dash", "8,8");
        try {
            if (!TextUtils.isEmpty(dash)) {
                // Parses comma-separated dash lengths: 8,8 gives {8.0, 8.0}. If any piece is not a
                // number, such as in 8,x, the exception is swallowed and setDashArr is never
                // called, so the style keeps its own dash array.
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
        attributeDataFetcher.setIntValue(moduleName, "circle_linecolor", borderColor);

        attributeDataFetcher.setIntValue(moduleName, "circle_linealpha", borderAlpha);

        attributeDataFetcher.setIntValue(moduleName, "circle_bgcolor", bgColor);

        attributeDataFetcher.setIntValue(moduleName, "circle_bgalpha", bgAlpha);

        attributeDataFetcher.setFloatValue(moduleName, "circle_borderWidth", borderWidth);

        attributeDataFetcher.setIntValue(moduleName, "circle_borderEffect_intensity",
                effectIntensity.id);

        // The effect type is kept as one letter, C for cloudy and S for anything else, matching
        // what onload reads back.
        attributeDataFetcher.setString(moduleName, "circle_effect_type",
                effectType == CPDFBorderEffectType.CPDFBorderEffectTypeCloudy ? "C" : "S");
        if (borderStyle != null) {
            attributeDataFetcher.setIntValue(moduleName, "circle_bs_id", borderStyle.getStyle().id);
            attributeDataFetcher.setFloatValue(moduleName, "circle_bs_borderWidth",
                    borderStyle.getBorderWidth());
            float[] dashArr = borderStyle.getDashArr();
            // Joins the dash lengths with commas: {8.0, 8.0} is written as 8.0,8.0, which
            // Float.valueOf parses back in onload.
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < dashArr.length; i++) {
                if (i != 0) {
                    builder.append(",");
                }
                builder.append(dashArr[i]);
            }
            attributeDataFetcher.setString(moduleName, "circle_bs_dash", builder.toString());
        }
    }
}
