// Stands in for the closed PDF engine (an annotation border: PDF /BS style, width and dash); plain Java.
package com.bririzo.core.annotation;

public class CPDFBorderStyle {
    public enum Style {
        Border_Solid(0), Border_Dashed(1);

        public final int id;

        Style(int id) {
            this.id = id;
        }

        public static Style valueOf(int id) {
            return id == 1 ? Border_Dashed : Border_Solid;
        }
    }

    private Style style = Style.Border_Solid;
    private float borderWidth = 1;
    private float[] dashArr = new float[0];

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }

    public float[] getDashArr() {
        return dashArr;
    }

    public void setDashArr(float[] dashArr) {
        this.dashArr = dashArr;
    }
}
