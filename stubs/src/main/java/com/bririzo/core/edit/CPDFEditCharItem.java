// Stands in for the closed PDF engine's content-editing API: a plain Java model of the page's
// text, image and path areas, read from the page with Apache PDFBox.
package com.bririzo.core.edit;

import android.graphics.PointF;

/** A caret: a place plus the page-space ends of the caret line. */
public class CPDFEditCharItem {
    private final CPDFEditCharPlace place;
    private final float x, low, high;

    CPDFEditCharItem(CPDFEditCharPlace place, float x, float low, float high) {
        this.place = place;
        this.x = x;
        this.low = low;
        this.high = high;
    }

    public CPDFEditCharPlace getPlace() {
        return place;
    }

    public PointF getLowPoint() {
        return new PointF(x, low);
    }

    public PointF getHighPoint() {
        return new PointF(x, high);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CPDFEditCharItem)) {
            return false;
        }
        CPDFEditCharItem i = (CPDFEditCharItem) o;
        return place.equals(i.place) && x == i.x && low == i.low && high == i.high;
    }

    @Override
    public int hashCode() {
        return place.hashCode() * 31 + Float.floatToIntBits(x);
    }
}
