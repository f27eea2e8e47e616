// Stands in for the closed PDF engine: a stamp annotation. Backed by Apache PDFBox: the appearance
// is drawn unrotated in its own box, and its /Matrix turns it by the stamp's /Rotate (degrees,
// counter-clockwise in page space); PDF maps the turned box onto /Rect.
package com.bririzo.core.annotation;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDAppearanceContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CPDFStampAnnotation extends CPDFAnnotation {
    public enum StampType {
        STANDARD_STAMP, TEXT_STAMP, IMAGE_STAMP, DIGITAL_STAMP, UNKNOWN_STAMP
    }

    /** Predefined stamps: PDF stamp name and label; the last five are marks without a label. */
    public enum StandardStamp {
        UNKNOWN(null, null), APPROVED("Approved", "APPROVED"), NOTAPPROVED("NotApproved", "NOT APPROVED"),
        DRAFT("Draft", "DRAFT"), FINAL("Final", "FINAL"), CONFIDENTIAL("Confidential", "CONFIDENTIAL"),
        EXPERIMENTAL("Experimental", "EXPERIMENTAL"), EXPIRED("Expired", "EXPIRED"), ASIS("AsIs", "AS IS"),
        SOLD("Sold", "SOLD"), DEPARTMENTAL("Departmental", "DEPARTMENTAL"), FORCOMMENT("ForComment", "FOR COMMENT"),
        TOPSECRET("TopSecret", "TOP SECRET"), FORPUBLICRELEASE("ForPublicRelease", "FOR PUBLIC RELEASE"),
        NOTFORPUBLICRELEASE("NotForPublicRelease", "NOT FOR PUBLIC RELEASE"),
        ACCEPTED("Accepted", null), REJECTED("Rejected", null), PRIVATEACCEPTED("PrivateAccepted", null),
        PRIVATEREJECTED("PrivateRejected", null), PRIVATERADIOMARK("PrivateRadioMark", null);

        final String pdfName;
        final String label;

        StandardStamp(String pdfName, String label) {
            this.pdfName = pdfName;
            this.label = label;
        }
    }

    /** A custom text stamp: a line of text and an optional date line. */
    public static class TextStamp {
        final String content;
        final String date;

        public TextStamp(String content, String date) {
            this.content = content;
            this.date = date;
        }
    }

    /** A 'digital' stamp: the signer's name and a date. */
    public static class DigitalStamp {
        final String name;
        final String date;

        public DigitalStamp(String name, String date) {
            this.name = name;
            this.date = date;
        }
    }

    private static final PDType1Font BOLD = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
    private static final PDType1Font REGULAR = new PDType1Font(Standard14Fonts.FontName.HELVETICA);

    private boolean shouldUpdateAp;

    CPDFStampAnnotation(CPDFPage page, PDAnnotation annot) {
        super(page, annot);
    }

    /** The stand-in sizes a new stamp's rect for the page rotation itself (see setStandardStamp). */
    public boolean isAllowCorrectAnnotationAp() {
        return true;
    }

    public void setShouldUpdateAp(boolean shouldUpdateAp) {
        this.shouldUpdateAp = shouldUpdateAp;
    }

    public void setStampSignature(boolean signature) {
        synchronized (lock()) {
            changing();
            dict.setBoolean(COSName.getPDFName("Signature"), signature);
        }
    }

    public boolean setRect(RectF rect, boolean keepAp) {
        return setRect(rect);
    }

    public void setStandardStamp(StandardStamp stamp) {
        synchronized (lock()) {
            changing();
            dict.setName(COSName.NAME, stamp.pdfName);
            try {
                if (stamp.label == null) {
                    drawMark(stamp);
                } else {
                    drawLabel(stamp.label, null, stampColor(stamp), 22);
                }
            } catch (IOException e) {
                // the stamp keeps no appearance
            }
        }
    }

    public void setTextStamp(TextStamp stamp) {
        synchronized (lock()) {
            changing();
            annot.setContents(stamp.content);
            try {
                drawLabel(stamp.content, stamp.date, new float[]{0.1f, 0.25f, 0.7f}, 18);
            } catch (IOException e) {
                // the stamp keeps no appearance
            }
        }
    }

    public void setDigitalStamp(DigitalStamp stamp) {
        synchronized (lock()) {
            changing();
            try {
                drawLabel(stamp.name, stamp.date, new float[]{0.7f, 0.1f, 0.1f}, 14);
            } catch (IOException e) {
                // the stamp keeps no appearance
            }
        }
    }

    /** An image stamp from an image file (JPEG, PNG, …). */
    public void setImageStamp(String path) {
        synchronized (lock()) {
            changing();
            try {
                PDImageXObject image = PDImageXObject.createFromFile(path, pdDocument());
                AnnotAppearances.imageAp(this, image, image.getWidth(), image.getHeight());
            } catch (IOException | IllegalArgumentException e) {
                // the stamp keeps no appearance
            }
        }
    }

    public boolean updateApWithBitmap(Bitmap bitmap) {
        synchronized (lock()) {
            changing();
            try {
                PDImageXObject image = AnnotAppearances.image(pdDocument(), bitmap);
                AnnotAppearances.imageAp(this, image, bitmap.getWidth(), bitmap.getHeight());
                turn();
            } catch (IOException e) {
                return false;
            }
        }
        reportChange();
        return true;
    }

    /** Turns the appearance by the stamp's rotation (a new stream with the same drawing). */
    @Override
    protected boolean generateAp() {
        if (annot.getNormalAppearanceStream() == null) {
            return false;
        }
        if (shouldUpdateAp || getApRotation() != (getRotation() % 360 + 360) % 360) {
            try {
                turn();
            } catch (IOException e) {
                return false;
            }
        }
        shouldUpdateAp = false;
        return true;
    }

    private void turn() throws IOException {
        PDAppearanceStream old = annot.getNormalAppearanceStream();
        PDAppearanceStream stream = AnnotAppearances.newNormal(this, old.getBBox());
        stream.setResources(old.getResources());
        stream.setMatrix(AffineTransform.getRotateInstance(Math.toRadians(getRotation())));
        try (InputStream in = old.getCOSObject().createInputStream();
             OutputStream out = stream.getCOSObject().createOutputStream()) {
            in.transferTo(out);
        }
    }

    /** Sets the rect to the natural size at the rect's lower left corner, turned for a turned page. */
    private void placeNatural(float w, float h) {
        RectF r = getRect();
        boolean quarter = page.getPDPage().getRotation() % 180 != 0;
        annot.setRectangle(new PDRectangle(Math.min(r.left, r.right), Math.min(r.top, r.bottom),
                quarter ? h : w, quarter ? w : h));
    }

    private void drawLabel(String text, String date, float[] color, float size) throws IOException {
        text = encodable(BOLD, text == null ? "" : text);
        date = date == null || date.isEmpty() ? null : encodable(REGULAR, date);
        float pad = size / 3;
        float dateSize = size / 2;
        float textWidth = BOLD.getStringWidth(text) / 1000 * size;
        float dateWidth = date == null ? 0 : REGULAR.getStringWidth(date) / 1000 * dateSize;
        float w = Math.max(textWidth, dateWidth) + 4 * pad;
        float h = size + 2 * pad + (date == null ? 0 : dateSize + pad / 2);
        PDAppearanceStream stream = AnnotAppearances.newNormal(this, new PDRectangle(w, h));
        try (PDAppearanceContentStream cs = new PDAppearanceContentStream(stream)) {
            cs.setStrokingColor(color[0], color[1], color[2]);
            cs.setNonStrokingColor(color[0], color[1], color[2]);
            cs.setLineWidth(2);
            cs.addRect(1, 1, w - 2, h - 2);
            cs.stroke();
            cs.beginText();
            cs.setFont(BOLD, size);
            cs.newLineAtOffset((w - textWidth) / 2, h - pad - size * 0.8f);
            cs.showText(text);
            cs.endText();
            if (date != null) {
                cs.beginText();
                cs.setFont(REGULAR, dateSize);
                cs.newLineAtOffset((w - dateWidth) / 2, pad);
                cs.showText(date);
                cs.endText();
            }
        }
        placeNatural(w, h);
    }

    private void drawMark(StandardStamp stamp) throws IOException {
        float s = 40;
        PDAppearanceStream stream = AnnotAppearances.newNormal(this, new PDRectangle(s, s));
        float[] c = stampColor(stamp);
        try (PDAppearanceContentStream cs = new PDAppearanceContentStream(stream)) {
            cs.setStrokingColor(c[0], c[1], c[2]);
            cs.setNonStrokingColor(c[0], c[1], c[2]);
            cs.setLineWidth(4);
            if (stamp == StandardStamp.PRIVATEACCEPTED || stamp == StandardStamp.PRIVATEREJECTED) {
                cs.setLineWidth(2);
                cs.addRect(2, 2, s - 4, s - 4);
                cs.stroke();
                cs.setLineWidth(4);
            }
            if (stamp == StandardStamp.ACCEPTED || stamp == StandardStamp.PRIVATEACCEPTED) {
                cs.moveTo(9, 21);
                cs.lineTo(17, 11);
                cs.lineTo(31, 29);
                cs.stroke();
            } else if (stamp == StandardStamp.PRIVATERADIOMARK) {
                float k = 0.5523f * 10;
                cs.moveTo(30, 20);
                cs.curveTo(30, 20 + k, 20 + k, 30, 20, 30);
                cs.curveTo(20 - k, 30, 10, 20 + k, 10, 20);
                cs.curveTo(10, 20 - k, 20 - k, 10, 20, 10);
                cs.curveTo(20 + k, 10, 30, 20 - k, 30, 20);
                cs.fill();
            } else {
                cs.moveTo(11, 11);
                cs.lineTo(29, 29);
                cs.moveTo(11, 29);
                cs.lineTo(29, 11);
                cs.stroke();
            }
        }
        placeNatural(s, s);
    }

    private static float[] stampColor(StandardStamp stamp) {
        switch (stamp) {
            case APPROVED:
            case FINAL:
            case ACCEPTED:
            case PRIVATEACCEPTED:
            case FORPUBLICRELEASE:
                return new float[]{0.1f, 0.5f, 0.1f};
            case NOTAPPROVED:
            case CONFIDENTIAL:
            case EXPIRED:
            case TOPSECRET:
            case NOTFORPUBLICRELEASE:
            case REJECTED:
            case PRIVATEREJECTED:
                return new float[]{0.75f, 0.1f, 0.1f};
            default:
                return new float[]{0.1f, 0.25f, 0.7f};
        }
    }

    /** The text with the characters the standard font cannot show replaced by '?'. */
    private static String encodable(PDType1Font font, String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            String ch = String.valueOf(text.charAt(i));
            try {
                font.encode(ch);
                sb.append(ch);
            } catch (IOException | IllegalArgumentException e) {
                sb.append('?');
            }
        }
        return sb.toString();
    }
}
