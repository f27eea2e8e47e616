// Stands in for the closed PDF engine: a sound annotation. Backed by Apache PDFBox; its appearance
// is the icon bitmap the UI gives.
package com.bririzo.core.annotation;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import java.io.IOException;

public class CPDFSoundAnnotation extends CPDFAnnotation {
    CPDFSoundAnnotation(CPDFPage page, PDAnnotation annot) {
        super(page, annot);
    }

    /** Whether a sound stream is attached. */
    public boolean isRecorded() {
        return dict.getDictionaryObject(COSName.SOUND) != null;
    }

    public boolean updateApWithBitmap(Bitmap bitmap) {
        synchronized (lock()) {
            changing();
            RectF r = getRect();
            try {
                AnnotAppearances.imageAp(this, AnnotAppearances.image(pdDocument(), bitmap), r.width(), r.top - r.bottom);
            } catch (IOException e) {
                return false;
            }
        }
        reportChange();
        return true;
    }
}
