/*
 * Keeps the style settings for square annotations: stroke color and alpha, fill color and alpha,
 * stroke width, border effect type and intensity, and a border style with a dash pattern. onload
 * reads every field under "square_" keys in this.moduleName and onstore writes them back. While
 * borderStyle is set, it holds the width that the getter returns. The fill is exposed as
 * getFillColor and setFillColor but lives in the bg fields.
 */
package com.bririzo.ui.attribute;

import android.text.TextUtils;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFBorderStyle;

public class CPDFSquareAttr extends CPDFAnnotAttrBase implements IAttributeCallback{

    /**
     * Stroke and fill start with the same RGB; they look different because bgAlpha starts at 0
     * while borderAlpha starts at 255.
     */
    private int   borderColor = 0xdd2c00;
    private int   borderAlpha = 255;
    private int   bgColor     = 0xdd2c00;
    private int   bgAlpha     = 0;
    private float borderWidth = 2f;
    private CPDFBorderStyle borderStyle;
    /**
     * Starts as solid with zero intensity, the same state that onload falls back to when nothing
     * is stored.
     */
    private CPDFAnnotation.CPDFBorderEffectType effectType = CPDFAnnotation.CPDFBorderEffectType.CPDFBorderEffectTypeSolid;
    private CPDFAnnotation.BorderEffectIntensity effectIntensity = CPDFAnnotation.BorderEffectIntensity.INTENSITY_ZERO;

    CPDFSquareAttr(String moduleName) {
        super(moduleName);
    }

    public void setEffectType(CPDFAnnotation.CPDFBorderEffectType effectType) {
        this.effectType = effectType;
    }

    public CPDFAnnotation.CPDFBorderEffectType getEffectType() {
        return this.effectType;
    }

    public CPDFAnnotation.BorderEffectIntensity getEffectIntensity() {
        return effectIntensity;
    }

    public void setEffectIntensity(CPDFAnnotation.BorderEffectIntensity effectIntensity) {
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

    public void setFillColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public int getFillAlpha() {
        return bgAlpha;
    }

    public void setFillAlpha(int bgAlpha) {
        this.bgAlpha = bgAlpha;
    }

    /**
     * A set borderStyle takes precedence; the borderWidth field is only read while no style
     * exists.
     */
    public float getBorderWidth() {
        if (borderStyle != null) {
            return borderStyle.getBorderWidth();
        }
        return borderWidth;
    }

    /**
     * Updates the style and the field together so both width sources keep the same value.
     */
    public void setBorderWidth(float borderWidth) {
        if (borderStyle != null) {
            borderStyle.setBorderWidth(borderWidth);
        }
        this.borderWidth = borderWidth;
    }

    public CPDFBorderStyle getBorderStyle() {
        return borderStyle;
    }

    /**
     * The field takes the new style's width; with null the last width is kept.
     */
    public void setBorderStyle(CPDFBorderStyle borderStyle) {
        this.borderStyle = borderStyle;
        if (borderStyle != null) {
            this.borderWidth = borderStyle.getBorderWidth();
        }
    }

    @Override
    public void onload() {
        this.borderColor = this.attributeDataFetcher.getIntValue(this.moduleName, "square_linecolor", 0xdd2c00);
        this.borderAlpha = this.attributeDataFetcher.getIntValue(this.moduleName, "square_linealpha", 255);
        this.bgColor = this.attributeDataFetcher.getIntValue(this.moduleName, "square_bgcolor", 0xdd2c00);
        this.bgAlpha = this.attributeDataFetcher.getIntValue(this.moduleName, "square_bgalpha", 0);
        this.borderWidth = this.attributeDataFetcher.getFloatValue(this.moduleName, "square_borderWidth", 2f);

        // The effect is saved as one letter. Only "C" gives cloudy, and any other single letter,
        // an empty string or a longer string such as "CS" gives solid.
        String effectTypeString = this.attributeDataFetcher.getString(this.moduleName, "square_effect_type", "S");
        if (!TextUtils.isEmpty(effectTypeString) && effectTypeString.length() == 1) {
            if (effectTypeString.charAt(0) == 'C') {
                this.effectType = CPDFAnnotation.CPDFBorderEffectType.CPDFBorderEffectTypeCloudy;
            }else {
                this.effectType = CPDFAnnotation.CPDFBorderEffectType.CPDFBorderEffectTypeSolid;
            }
        }else {
            this.effectType = CPDFAnnotation.CPDFBorderEffectType.CPDFBorderEffectTypeSolid;
        }

        // The intensity is kept as its id and mapped back with toEnum, with 0 as the default.
        this.effectIntensity = CPDFAnnotation.BorderEffectIntensity.toEnum(this.attributeDataFetcher.getIntValue(this.moduleName, "square_borderEffect_intensity", 0));

        // A fresh border style is made on every load, built from the stored style id (default 0)
        // and width (default 2).
        int borderStyleId = this.attributeDataFetcher.getIntValue(this.moduleName, "square_bs_id", 0);
        float borderStyleWidth = this.attributeDataFetcher.getFloatValue(this.moduleName, "square_bs_borderWidth", 2f);
        this.borderStyle = new CPDFBorderStyle();
        this.borderStyle.setStyle(CPDFBorderStyle.Style.valueOf(borderStyleId));
        this.borderStyle.setBorderWidth(borderStyleWidth);
        // A default of "8,8" becomes the dash array {8.0f, 8.0f}.
        String dashString = this.attributeDataFetcher.getString(this.moduleName, "square_bs_dash", "8,8");
        // An empty string skips setDashArr. A piece that is not a number ends in the caught
        // NumberFormatException, so the style keeps the dash it had when built.
        try {
            if (!TextUtils.isEmpty(dashString)) {
                String[] array=dashString.split(",");
                float[] dashArr = new float[array.length];
                for (int i = 0; i < dashArr.length; i++) {
                    dashArr[i] = Float.valueOf(array[i]);
                }
                this.borderStyle.setDashArr(dashArr);
            }
        } catch (NumberFormatException e) {

        }
    }

    @Override
    public void onstore() {
        attributeDataFetcher.setIntValue(this.moduleName, "square_linecolor", this.borderColor);
        attributeDataFetcher.setIntValue(this.moduleName, "square_linealpha", this.borderAlpha);
        attributeDataFetcher.setIntValue(this.moduleName, "square_bgcolor", this.bgColor);
        attributeDataFetcher.setIntValue(this.moduleName, "square_bgalpha", this.bgAlpha);
        // The plain width and the border-style width are kept under separate keys, and onload
        // restores each into its own field.
        attributeDataFetcher.setFloatValue(this.moduleName, "square_borderWidth", this.borderWidth);
        attributeDataFetcher.setIntValue(this.moduleName, "square_borderEffect_intensity", this.effectIntensity.id);
        // Writes "C" for cloudy and "S" for any other type, which matches the letters onload
        // checks for.
        attributeDataFetcher.setString(this.moduleName, "square_effect_type", this.effectType == CPDFAnnotation.CPDFBorderEffectType.CPDFBorderEffectTypeCloudy ? "C" : "S");
        // When the style is null the "square_bs_" keys are not written and keep their earlier
        // stored values.
        if (this.borderStyle != null) {
            attributeDataFetcher.setIntValue(this.moduleName, "square_bs_id", this.borderStyle.getStyle().id);
            attributeDataFetcher.setFloatValue(this.moduleName, "square_bs_borderWidth", this.borderStyle.getBorderWidth());
            float[] dashArr = this.borderStyle.getDashArr();
            // Joins the dashes with commas, for example {8.0f, 8.0f} as "8.0,8.0", a form onload
            // can parse back.
            StringBuilder dashString = new StringBuilder();
            for (int i = 0; i < dashArr.length; i++) {
                if (i != 0) {
                    dashString.append(",");
                }
                dashString.append(dashArr[i]);
            }

            attributeDataFetcher.setString(this.moduleName, "square_bs_dash", dashString.toString());
        }
    }
}
