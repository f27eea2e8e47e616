// Stands in for the closed PDF engine: what square and circle annotations share. Backed by Apache PDFBox,
// whose appearance handler draws them (stroke opacity /CA, fill opacity kept under /ca).
package com.bririzo.core.annotation;

import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

abstract class ShapeAnnotation extends CPDFAnnotation {
    ShapeAnnotation(CPDFPage page, PDAnnotation annot) {
        super(page, annot);
    }

    public void setBorderColor(int color) {
        setColorValue(COSName.C, color);
    }

    public void setBorderAlpha(int alpha) {
        setOpacity(alpha);
    }

    public void setFillColor(int color) {
        setColorValue(COSName.IC, color);
    }

    public void setFillAlpha(int alpha) {
        setFillOpacity(alpha);
    }

    public void setBorderStyle(CPDFBorderStyle style) {
        setBorder(style);
    }

    public void setBordEffectType(CPDFBorderEffectType type) {
        setBorderEffect(type, null);
    }

    public void setBordEffectIntensity(BorderEffectIntensity intensity) {
        setBorderEffect(null, intensity);
    }

    @Override
    protected boolean generateAp() {
        return handlerAp();
    }
}
