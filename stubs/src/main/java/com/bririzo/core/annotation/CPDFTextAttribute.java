// Stands in for the closed PDF engine (font name, size and colour of annotation text); plain Java
// with Android Typefaces.
package com.bririzo.core.annotation;

import android.content.Context;
import android.graphics.Typeface;

public class CPDFTextAttribute implements Cloneable {
    public static class FontNameHelper {
        public enum FontType {
            Courier, Helvetica, Times_Roman
        }

        public static String obtainFontName(FontType fontType, boolean bold, boolean italic) {
            switch (fontType) {
                case Courier:
                    return "Courier" + (bold && italic ? "-BoldOblique" : bold ? "-Bold" : italic ? "-Oblique" : "");
                case Times_Roman:
                    return bold && italic ? "Times-BoldItalic" : bold ? "Times-Bold" : italic ? "Times-Italic" : "Times-Roman";
                default:
                    return "Helvetica" + (bold && italic ? "-BoldOblique" : bold ? "-Bold" : italic ? "-Oblique" : "");
            }
        }

        public static Typeface getTypeface(Context context, String fontName) {
            if (fontName == null) {
                return null;
            }
            Typeface family;
            if (fontName.startsWith("Cour")) {
                family = Typeface.MONOSPACE;
            } else if (fontName.startsWith("Times") || fontName.startsWith("TiRo")) {
                family = Typeface.SERIF;
            } else if (fontName.startsWith("Helv")) {
                family = Typeface.SANS_SERIF;
            } else {
                return null;
            }
            boolean bold = fontName.contains("Bold");
            boolean italic = fontName.contains("Oblique") || fontName.contains("Italic");
            return Typeface.create(family, bold && italic ? Typeface.BOLD_ITALIC : bold ? Typeface.BOLD : italic ? Typeface.ITALIC : Typeface.NORMAL);
        }
    }

    private String fontName;
    private float fontSize;
    private int color;

    public CPDFTextAttribute(String fontName, float fontSize, int color) {
        this.fontName = fontName;
        this.fontSize = fontSize;
        this.color = color;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public CPDFTextAttribute clone() {
        return new CPDFTextAttribute(fontName, fontSize, color);
    }
}
