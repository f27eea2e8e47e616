// Stands in for the closed PDF engine: a redaction mark. Backed by Apache PDFBox: its normal
// appearance outlines the area (/OC), its rollover appearance fills it (/IC).
package com.bririzo.core.annotation;

import android.graphics.RectF;

import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDAppearanceContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;

import java.io.IOException;

public class CPDFRedactAnnotation extends CPDFAnnotation {
    private static final COSName OC = COSName.getPDFName("OC");

    CPDFRedactAnnotation(CPDFPage page, PDAnnotation annot) {
        super(page, annot);
    }

    /** The quads in page space; null for a rectangle-only redaction. */
    public RectF[] getQuadRects() {
        COSArray quadPoints = dict.getCOSArray(COSName.QUADPOINTS);
        return quadPoints == null ? null : CPDFMarkupAnnotation.quadRects(quadPoints);
    }

    public void setQuadRects(RectF[] rects) {
        synchronized (lock()) {
            changing();
            dict.setItem(COSName.QUADPOINTS, CPDFMarkupAnnotation.quadPoints(rects));
        }
    }

    public void setFillColor(int color) {
        setColorValue(COSName.IC, color);
    }

    public void setOutlineColor(int color) {
        setColorValue(OC, color);
    }

    public void setTextDa(CPDFTextAttribute attribute) {
        synchronized (lock()) {
            changing();
            dict.setString(COSName.DA, AnnotAppearances.da(attribute));
        }
    }

    @Override
    protected boolean generateAp() {
        PDRectangle box = annot.getRectangle();
        RectF[] rects = getQuadRects();
        if (rects == null) {
            rects = new RectF[]{getRect()};
        }
        try {
            PDAppearanceStream rollover = new PDAppearanceStream(pdDocument());
            rollover.setBBox(box);
            rollover.setResources(new PDResources());
            PDAppearanceStream normal = AnnotAppearances.newNormal(this, box);
            annot.getAppearance().setRolloverAppearance(rollover);
            try (PDAppearanceContentStream cs = new PDAppearanceContentStream(normal)) {
                cs.setStrokingColor(pdColor(dict.containsKey(OC) ? getColorValue(OC) : 0xFFFF0000));
                for (RectF r : rects) {
                    cs.addRect(r.left + 0.5f, r.bottom + 0.5f, r.width() - 1, r.top - r.bottom - 1);
                }
                cs.stroke();
            }
            try (PDAppearanceContentStream cs = new PDAppearanceContentStream(rollover)) {
                cs.setNonStrokingColor(pdColor(dict.containsKey(COSName.IC) ? getColorValue(COSName.IC) : 0xFF000000));
                for (RectF r : rects) {
                    cs.addRect(r.left, r.bottom, r.width(), r.top - r.bottom);
                }
                cs.fill();
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }
}
