/*
 * Keeps the style settings for line annotations: stroke color and alpha, fill color and alpha,
 * stroke width, head and tail end types, and a border style with a dash pattern. onload fills
 * every field from attributeDataFetcher under "line_" keys in this.moduleName, and onstore writes
 * them back. The setters only change the fields in memory, so changes last only once onstore runs.
 * When borderStyle is set, the stroke width is read from it and written to both it and the plain
 * field.
 */
package com.bririzo.ui.attribute;

import android.text.TextUtils;

import com.bririzo.core.annotation.CPDFBorderStyle;
import com.bririzo.core.annotation.CPDFLineAnnotation.LineType;

public class CPDFLineAttr extends CPDFAnnotAttrBase implements IAttributeCallback{

    /**
     * The color holds only RGB with no alpha byte; opacity is kept apart in borderAlpha, and
     * fillAlpha likewise for fillColor.
     */
    private int   borderColor = 0xdd2c00;
    private int   borderAlpha = 255;
    private int   fillColor   = 0xffffff;
    private int   fillAlpha   = 0;
    private float borderWidth = 2f;
    private LineType headType;
    private LineType tailType;
    /**
     * Stays null until onload or setBorderStyle gives it a value; while non-null it owns the
     * stroke width.
     */
    private CPDFBorderStyle borderStyle;

    CPDFLineAttr(String moduleName) {
        super(moduleName);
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
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public int getFillAlpha() {
        return fillAlpha;
    }

    public void setFillAlpha(int fillAlpha) {
        this.fillAlpha = fillAlpha;
    }

    /**
     * A set borderStyle takes precedence, so the plain borderWidth field is only a fallback while
     * no style exists.
     */
    public float getBorderWidth() {
        if (borderStyle != null) {
            return borderStyle.getBorderWidth();
        }
        return borderWidth;
    }

    /**
     * Writes both places so the two widths stay equal, whichever one a later getBorderWidth reads.
     */
    public void setBorderWidth(float borderWidth) {
        if (borderStyle != null) {
            borderStyle.setBorderWidth(borderWidth);
        }
        this.borderWidth = borderWidth;
    }

    public LineType getHeadType() {
        return headType;
    }

    public LineType getTailType() {
        return tailType;
    }

    public void setLineType(LineType headType, LineType tailType) {
        this.headType = headType;
        this.tailType = tailType;
    }

    public CPDFBorderStyle getBorderStyle() {
        return borderStyle;
    }

    /**
     * A null style leaves borderWidth at its last value, and getBorderWidth then returns that
     * field.
     */
    public void setBorderStyle(CPDFBorderStyle borderStyle) {
        this.borderStyle = borderStyle;
        if (borderStyle != null) {
            this.borderWidth = borderStyle.getBorderWidth();
        }
    }

    @Override
    public void onload() {
        this.borderColor = this.attributeDataFetcher.getIntValue(this.moduleName, "line_linecolor", 0xdd2c00);
        this.borderAlpha = this.attributeDataFetcher.getIntValue(this.moduleName, "line_linealpha", 255);
        this.fillColor = this.attributeDataFetcher.getIntValue(this.moduleName, "line_fillcolor", 0xffffff);
        this.fillAlpha = this.attributeDataFetcher.getIntValue(this.moduleName, "line_fillalpha", 0);
        this.borderWidth = this.attributeDataFetcher.getFloatValue(this.moduleName, "line_borderWidth", 2f);
        // Head and tail are stored as integer ids and turned back into enums with
        // LineType.valueOf; when nothing is stored both default to LINETYPE_NONE.
        this.headType = LineType.valueOf(this.attributeDataFetcher.getIntValue(this.moduleName, "line_headlinetype", LineType.LINETYPE_NONE.id));
        this.tailType = LineType.valueOf(this.attributeDataFetcher.getIntValue(this.moduleName, "line_taillinetype", LineType.LINETYPE_NONE.id));
        // A new border style is built on every load, so any style object a caller held from before
        // no longer belongs to this attribute.
        int borderStyleId = this.attributeDataFetcher.getIntValue(this.moduleName, "line_bs_id", 0);
        float borderStyleWidth = this.attributeDataFetcher.getFloatValue(this.moduleName, "line_bs_borderWidth", 2f);
        this.borderStyle = new CPDFBorderStyle();
        this.borderStyle.setStyle(CPDFBorderStyle.Style.valueOf(borderStyleId));
        this.borderStyle.setBorderWidth(borderStyleWidth);
        // The dash is a comma-separated list, for example "12,12" split into {12.0f, 12.0f}.
        String dashString = this.attributeDataFetcher.getString(this.moduleName, "line_bs_dash", "12,12");
        // An empty string skips setDashArr. A piece that is not a number throws
        // NumberFormatException, which is caught, so setDashArr is not called and the style keeps
        // whatever dash it had when built.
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
        this.attributeDataFetcher.setIntValue(this.moduleName, "line_linecolor", this.borderColor);
        this.attributeDataFetcher.setIntValue(this.moduleName, "line_linealpha", this.borderAlpha);
        this.attributeDataFetcher.setIntValue(this.moduleName, "line_fillcolor", this.fillColor);
        this.attributeDataFetcher.setIntValue(this.moduleName, "line_fillalpha", this.fillAlpha);
        // The plain width and the border-style width go under separate keys, and onload reads each
        // one back into its own field.
        this.attributeDataFetcher.setFloatValue(this.moduleName, "line_borderWidth", this.borderWidth);
        this.attributeDataFetcher.setIntValue(this.moduleName, "line_headlinetype", this.headType.id);
        this.attributeDataFetcher.setIntValue(this.moduleName, "line_taillinetype", this.tailType.id);
        // With no border style the "line_bs_" keys are not written, so their stored values stay as
        // they were.
        if (this.borderStyle != null) {
            this.attributeDataFetcher.setIntValue(this.moduleName, "line_bs_id", this.borderStyle.getStyle().id);
            this.attributeDataFetcher.setFloatValue(this.moduleName, "line_bs_borderWidth", this.borderStyle.getBorderWidth());
            float[] dashArr = this.borderStyle.getDashArr();
            // Appending floats gives, for example, "12.0,12.0", which the parser in onload reads
            // back as the same values.
            StringBuilder dashString = new StringBuilder();
            for (int i = 0; i < dashArr.length; i++) {
                if (i != 0) {
                    dashString.append(",");
                }
                dashString.append(dashArr[i]);
            }

            this.attributeDataFetcher.setString(this.moduleName, "line_bs_dash", dashString.toString());
        }
    }
}
