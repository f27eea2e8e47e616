// Stands in for the closed PDF engine: a line annotation. Backed by Apache PDFBox, whose appearance
// handler draws it (stroke opacity /CA, fill opacity of closed endings kept under /ca).
package com.bririzo.core.annotation;

import android.graphics.PointF;

import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

public class CPDFLineAnnotation extends CPDFAnnotation {
    /** Line endings; the name is the PDF /LE name. */
    public enum LineType {
        LINETYPE_NONE(0, "None"), LINETYPE_ARROW(1, "OpenArrow"), LINETYPE_CLOSEDARROW(2, "ClosedArrow"),
        LINETYPE_SQUARE(3, "Square"), LINETYPE_CIRCLE(4, "Circle"), LINETYPE_DIAMOND(5, "Diamond"),
        LINETYPE_BUTT(6, "Butt"), LINETYPE_ROPENARROW(7, "ROpenArrow"), LINETYPE_RCLOSEDARROW(8, "RClosedArrow"),
        LINETYPE_SLASH(9, "Slash");

        public final int id;
        final String pdfName;

        LineType(int id, String pdfName) {
            this.id = id;
            this.pdfName = pdfName;
        }

        public static LineType valueOf(int id) {
            for (LineType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return LINETYPE_NONE;
        }

        static LineType of(String pdfName) {
            for (LineType type : values()) {
                if (type.pdfName.equals(pdfName)) {
                    return type;
                }
            }
            return LINETYPE_NONE;
        }
    }

    CPDFLineAnnotation(CPDFPage page, PDAnnotation annot) {
        super(page, annot);
    }

    public PointF[] getLinePoints() {
        float[] l = floats(dict.getCOSArray(COSName.L));
        if (l.length < 4) {
            return null;
        }
        return new PointF[]{new PointF(l[0], l[1]), new PointF(l[2], l[3])};
    }

    public boolean setLinePoints(PointF start, PointF end) {
        synchronized (lock()) {
            changing();
            dict.setItem(COSName.L, floatArray(start.x, start.y, end.x, end.y));
            return true;
        }
    }

    public LineType getLineHeadType() {
        COSArray le = dict.getCOSArray(COSName.LE);
        return LineType.of(le != null && le.size() > 0 ? le.getName(0) : null);
    }

    public LineType getLineTailType() {
        COSArray le = dict.getCOSArray(COSName.LE);
        return LineType.of(le != null && le.size() > 1 ? le.getName(1) : null);
    }

    public void setLineType(LineType head, LineType tail) {
        synchronized (lock()) {
            changing();
            COSArray le = new COSArray();
            le.add(COSName.getPDFName(head.pdfName));
            le.add(COSName.getPDFName(tail.pdfName));
            dict.setItem(COSName.LE, le);
        }
    }

    public int getBorderColor() {
        return getColorValue(COSName.C);
    }

    public void setBorderColor(int color) {
        setColorValue(COSName.C, color);
    }

    public int getBorderAlpha() {
        return getOpacity();
    }

    public void setBorderAlpha(int alpha) {
        setOpacity(alpha);
    }

    public int getFillColor() {
        return getColorValue(COSName.IC);
    }

    public void setFillColor(int color) {
        setColorValue(COSName.IC, color);
    }

    public int getFillAlpha() {
        return getFillOpacity();
    }

    public void setFillAlpha(int alpha) {
        setFillOpacity(alpha);
    }

    public CPDFBorderStyle getBorderStyle() {
        return getBorder();
    }

    public void setBorderStyle(CPDFBorderStyle style) {
        setBorder(style);
    }

    @Override
    protected boolean generateAp() {
        return handlerAp();
    }
}
