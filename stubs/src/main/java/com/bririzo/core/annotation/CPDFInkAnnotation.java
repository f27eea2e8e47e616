// Stands in for the closed PDF engine: an ink (free hand) annotation. Backed by Apache PDFBox,
// whose appearance handler draws it.
package com.bririzo.core.annotation;

import android.graphics.PointF;
import android.graphics.RectF;

import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

public class CPDFInkAnnotation extends CPDFAnnotation {
    CPDFInkAnnotation(CPDFPage page, PDAnnotation annot) {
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

    public float getBorderWidth() {
        return getBorder().getBorderWidth();
    }

    public void setBorderWidth(float width) {
        setBorderWidthValue(width);
    }

    /** The strokes in page space; never null. */
    public PointF[][] getInkPath() {
        COSArray inkList = dict.getCOSArray(COSName.INKLIST);
        if (inkList == null) {
            return new PointF[0][];
        }
        PointF[][] path = new PointF[inkList.size()][];
        for (int i = 0; i < path.length; i++) {
            COSBase stroke = inkList.getObject(i);
            float[] v = floats(stroke instanceof COSArray ? (COSArray) stroke : null);
            path[i] = new PointF[v.length / 2];
            for (int j = 0; j < path[i].length; j++) {
                path[i][j] = new PointF(v[2 * j], v[2 * j + 1]);
            }
        }
        return path;
    }

    public void setInkPath(PointF[][] path) {
        synchronized (lock()) {
            changing();
            COSArray inkList = new COSArray();
            for (PointF[] stroke : path) {
                float[] v = new float[stroke.length * 2];
                for (int j = 0; j < stroke.length; j++) {
                    v[2 * j] = stroke[j].x;
                    v[2 * j + 1] = stroke[j].y;
                }
                inkList.add(floatArray(v));
            }
            dict.setItem(COSName.INKLIST, inkList);
        }
    }

    /** Moves or resizes: the strokes are mapped from the old rect onto the new one. */
    @Override
    public boolean setRect(RectF rect) {
        synchronized (lock()) {
            RectF old = getRect();
            PointF[][] path = getInkPath();
            if (old.width() != 0 && old.height() != 0) {
                float sx = (rect.right - rect.left) / old.width();
                float sy = (rect.bottom - rect.top) / old.height();
                for (PointF[] stroke : path) {
                    for (PointF p : stroke) {
                        p.set(rect.left + (p.x - old.left) * sx, rect.top + (p.y - old.top) * sy);
                    }
                }
                setInkPath(path);
            }
            return super.setRect(rect);
        }
    }

    /** Sets the bounds only, the strokes stay as they are. */
    public boolean setRect2(RectF rect) {
        return super.setRect(rect);
    }

    @Override
    protected boolean generateAp() {
        return handlerAp();
    }
}
