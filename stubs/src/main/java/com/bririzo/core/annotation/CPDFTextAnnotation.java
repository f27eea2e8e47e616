// Stands in for the closed PDF engine: a note (text) annotation. Backed by Apache PDFBox, whose
// appearance handler draws the note icon.
package com.bririzo.core.annotation;

import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

public class CPDFTextAnnotation extends CPDFAnnotation {
    CPDFTextAnnotation(CPDFPage page, PDAnnotation annot) {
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

    /** PDFBox's handler shrinks the rect to its icon's size; the note keeps its rect, the icon scaled into it. */
    @Override
    protected boolean generateAp() {
        PDRectangle rect = annot.getRectangle();
        boolean done = handlerAp();
        annot.setRectangle(rect);
        return done;
    }
}
