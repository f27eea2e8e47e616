// Stands in for the closed PDF engine: a text markup annotation (highlight, underline, strikeout,
// squiggly). Backed by Apache PDFBox, whose appearance handlers draw it.
package com.bririzo.core.annotation;

import android.graphics.RectF;

import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

public class CPDFMarkupAnnotation extends CPDFAnnotation {
    CPDFMarkupAnnotation(CPDFPage page, PDAnnotation annot) {
        super(page, annot);
    }

    public int getColor() {
        return getColorValue(COSName.C);
    }

    public void setColor(int color) {
        setColorValue(COSName.C, color);
    }

    public int getAlpha() {
        return getOpacity();
    }

    public void setAlpha(int alpha) {
        setOpacity(alpha);
    }

    /** The quads as rects in page space (top > bottom). */
    public RectF[] getQuadRects() {
        return quadRects(dict.getCOSArray(COSName.QUADPOINTS));
    }

    public boolean setQuadRects(RectF[] rects) {
        synchronized (lock()) {
            changing();
            dict.setItem(COSName.QUADPOINTS, quadPoints(rects));
            return true;
        }
    }

    public void setMarkedText(String text) {
        synchronized (lock()) {
            changing();
            annot.setContents(text);
        }
    }

    @Override
    protected boolean generateAp() {
        return handlerAp();
    }

    static RectF[] quadRects(COSArray quadPoints) {
        float[] q = floats(quadPoints);
        RectF[] rects = new RectF[q.length / 8];
        for (int i = 0; i < rects.length; i++) {
            float left = q[8 * i], right = q[8 * i], top = q[8 * i + 1], bottom = q[8 * i + 1];
            for (int j = 1; j < 4; j++) {
                left = Math.min(left, q[8 * i + 2 * j]);
                right = Math.max(right, q[8 * i + 2 * j]);
                top = Math.max(top, q[8 * i + 2 * j + 1]);
                bottom = Math.min(bottom, q[8 * i + 2 * j + 1]);
            }
            rects[i] = new RectF(left, top, right, bottom);
        }
        return rects;
    }

    /** Quad points in the usual order: upper left, upper right, lower left, lower right. */
    static COSArray quadPoints(RectF[] rects) {
        float[] q = new float[rects.length * 8];
        for (int i = 0; i < rects.length; i++) {
            RectF r = rects[i];
            float left = Math.min(r.left, r.right), right = Math.max(r.left, r.right);
            float top = Math.max(r.top, r.bottom), bottom = Math.min(r.top, r.bottom);
            float[] quad = {left, top, right, top, left, bottom, right, bottom};
            System.arraycopy(quad, 0, q, 8 * i, 8);
        }
        return floatArray(q);
    }
}
