// Stands in for the closed PDF engine; plain Java (PDFBox does nothing here).
package com.bririzo.core.utils;

import android.graphics.PointF;
import android.graphics.RectF;

public class TMathUtils {

    public static void scaleRectF(RectF src, RectF dst, float scale) {
        dst.set(src.left * scale, src.top * scale, src.right * scale, src.bottom * scale);
    }

    public static void scalePointF(PointF src, PointF dst, float scale) {
        dst.set(src.x * scale, src.y * scale);
    }

    public static double distancePoint2Point(PointF a, PointF b) {
        return Math.sqrt((b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y));
    }
}
