// Stands in for the closed PDF engine; plain Java (PDFBox does nothing here).
package com.bririzo.core.utils;

public class ColorUtils {

    /** The colour's RGB with the given alpha (0-255). */
    public static int argbToRGB(int color, int alpha) {
        return (alpha & 0xFF) << 24 | (color & 0xFFFFFF);
    }
}
