// Stands in for the closed PDF engine: a free text annotation. Backed by Apache PDFBox, whose
// appearance handler draws the text with the font, size and colour of /DA.
package com.bririzo.core.annotation;

import android.graphics.RectF;

import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

public class CPDFFreetextAnnotation extends CPDFAnnotation {
    /** Paragraph alignment; the id is the PDF /Q value. */
    public enum Alignment {
        LEFT(0), CENTER(1), RIGHT(2);

        public final int id;

        Alignment(int id) {
            this.id = id;
        }

        public static Alignment valueOf(int id) {
            return id == 2 ? RIGHT : id == 1 ? CENTER : LEFT;
        }
    }

    CPDFFreetextAnnotation(CPDFPage page, PDAnnotation annot) {
        super(page, annot);
    }

    public int getAlpha() {
        return getOpacity();
    }

    public void setAlpha(int alpha) {
        setOpacity(alpha);
    }

    public void setBorderWidth(float width) {
        setBorderWidthValue(width);
    }

    public String getContent() {
        return annot.getContents();
    }

    public void setContent(String content) {
        synchronized (lock()) {
            changing();
            annot.setContents(content);
        }
    }

    public boolean setContentAndRect(String content, RectF rect) {
        setContent(content);
        return setRect(rect);
    }

    public void setFreetextAlignment(Alignment alignment) {
        synchronized (lock()) {
            changing();
            dict.setInt(COSName.Q, alignment.id);
        }
    }

    public CPDFTextAttribute getFreetextDa() {
        return AnnotAppearances.parseDa(dict.getString(COSName.DA));
    }

    public void setFreetextDa(CPDFTextAttribute attribute) {
        synchronized (lock()) {
            changing();
            dict.setString(COSName.DA, AnnotAppearances.da(attribute));
        }
    }

    @Override
    protected boolean generateAp() {
        return handlerAp();
    }
}
