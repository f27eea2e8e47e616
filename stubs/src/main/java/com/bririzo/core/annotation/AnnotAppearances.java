// Stands in for the closed PDF engine: internal helpers that write annotation appearance streams and
// render one annotation alone into a Bitmap. Backed by Apache PDFBox.
package com.bririzo.core.annotation;

import android.graphics.Bitmap;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDAppearanceContentStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.RenderDestination;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AnnotAppearances {
    private AnnotAppearances() {
    }

    /**
     * Renders the annotation's normal (or rollover) appearance alone: a scratch page the size of the
     * annotation rect, with the page's rotation, holds a copy of the annotation dictionary.
     */
    static boolean render(CPDFAnnotation a, Bitmap bitmap, boolean rollover) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        PDAppearanceStream stream = null;
        PDAppearanceDictionary ap = a.annot.getAppearance();
        if (ap != null) {
            PDAppearanceEntry entry = rollover ? ap.getRolloverAppearance() : ap.getNormalAppearance();
            if (entry != null) {
                stream = entry.isStream() ? entry.getAppearanceStream()
                        : entry.getSubDictionary().get(a.annot.getAppearanceState());
            }
        }
        PDRectangle rect = a.annot.getRectangle();
        if (stream != null && rect != null && rect.getWidth() > 0 && rect.getHeight() > 0) {
            try (PDDocument scratch = new PDDocument()) {
                PDPage p = new PDPage(rect);
                p.setRotation(a.page.getPDPage().getRotation());
                COSDictionary copy = new COSDictionary(a.dict);
                copy.removeItem(COSName.P);
                copy.removeItem(COSName.POPUP);
                COSDictionary apCopy = new COSDictionary();
                apCopy.setItem(COSName.N, stream);
                copy.setItem(COSName.AP, apCopy);
                copy.setInt(COSName.F, copy.getInt(COSName.F, 0) & ~(1 | 2 | 32));
                COSArray annots = new COSArray();
                annots.add(copy);
                p.getCOSObject().setItem(COSName.ANNOTS, annots);
                scratch.addPage(p);
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = image.createGraphics();
                g.setBackground(new Color(0, 0, 0, 0));
                boolean quarter = p.getRotation() % 180 != 0;
                float pw = quarter ? rect.getHeight() : rect.getWidth();
                float ph = quarter ? rect.getWidth() : rect.getHeight();
                new PDFRenderer(scratch).renderPageToGraphics(0, g, w / pw, h / ph, RenderDestination.VIEW);
                g.dispose();
                image.getRGB(0, 0, w, h, pixels, 0, w);
            } catch (IOException e) {
                return false;
            }
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return true;
    }

    /** A new, empty appearance stream with the given box, set as the annotation's normal appearance. */
    public static PDAppearanceStream newNormal(CPDFAnnotation a, PDRectangle bbox) {
        PDAppearanceStream stream = new PDAppearanceStream(a.pdDocument());
        stream.setBBox(bbox);
        stream.setResources(new PDResources());
        PDAppearanceDictionary ap = new PDAppearanceDictionary();
        ap.setNormalAppearance(stream);
        a.annot.setAppearance(ap);
        return stream;
    }

    /** A graphics state with the given stroke and fill opacity (0..1). */
    public static PDExtendedGraphicsState alpha(float stroke, float fill) {
        PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
        gs.setStrokingAlphaConstant(stroke);
        gs.setNonStrokingAlphaConstant(fill);
        return gs;
    }

    /** Sets the fill opacity of an appearance written by a PDFBox appearance handler. */
    static void setFillAlpha(PDAppearanceStream stream, float fill) throws IOException {
        PDResources resources = stream.getResources();
        if (resources == null) {
            resources = new PDResources();
            stream.setResources(resources);
        }
        boolean found = false;
        for (COSName name : resources.getExtGStateNames()) {
            resources.getExtGState(name).setNonStrokingAlphaConstant(fill);
            found = true;
        }
        if (!found && fill < 1) {
            COSName name = resources.add(alpha(1, fill));
            byte[] content;
            try (InputStream in = stream.getCOSObject().createInputStream()) {
                content = in.readAllBytes();
            }
            try (OutputStream out = stream.getCOSObject().createOutputStream()) {
                out.write(("/" + name.getName() + " gs\n").getBytes());
                out.write(content);
            }
        }
    }

    /** Font, size and colour of a default appearance string such as "/Helv 12 Tf 0 0 1 rg". */
    public static CPDFTextAttribute parseDa(String da) {
        CPDFTextAttribute attribute = new CPDFTextAttribute("Helvetica", 12, 0xFF000000);
        String[] t = da == null ? new String[0] : da.trim().split("\\s+");
        try {
            for (int i = 0; i < t.length; i++) {
                if (t[i].equals("Tf") && i >= 2) {
                    attribute.setFontName(t[i - 2].replace("/", ""));
                    attribute.setFontSize(Float.parseFloat(t[i - 1]));
                } else if (t[i].equals("rg") && i >= 3) {
                    attribute.setColor(argb(Float.parseFloat(t[i - 3]), Float.parseFloat(t[i - 2]), Float.parseFloat(t[i - 1])));
                } else if (t[i].equals("g") && i >= 1) {
                    float gray = Float.parseFloat(t[i - 1]);
                    attribute.setColor(argb(gray, gray, gray));
                }
            }
        } catch (NumberFormatException e) {
            // the parts read so far are kept
        }
        return attribute;
    }

    /** The default appearance string of a font (by resource name), size and colour. */
    public static String da(CPDFTextAttribute attribute) {
        int c = attribute.getColor();
        return "/" + fontResourceName(attribute.getFontName()) + " " + attribute.getFontSize() + " Tf "
                + ((c >> 16) & 0xFF) / 255f + " " + ((c >> 8) & 0xFF) / 255f + " " + (c & 0xFF) / 255f + " rg";
    }

    public static String fontResourceName(String fontName) {
        return fontName == null || fontName.isEmpty() ? "Helvetica" : fontName.replaceAll("[\\s/()<>\\[\\]{}%]", "");
    }

    private static int argb(float r, float g, float b) {
        return 0xFF000000 | Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255);
    }

    /** The bitmap's pixels as a PDF image (with its alpha as soft mask). */
    public static PDImageXObject image(PDDocument document, Bitmap bitmap) throws IOException {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        return LosslessFactory.createFromImage(document, image);
    }

    /** A normal appearance that shows the image over its whole box. */
    public static PDAppearanceStream imageAp(CPDFAnnotation a, PDImageXObject image, float w, float h) throws IOException {
        PDAppearanceStream stream = newNormal(a, new PDRectangle(w, h));
        try (PDAppearanceContentStream cs = new PDAppearanceContentStream(stream)) {
            cs.drawImage(image, 0, 0, w, h);
        }
        return stream;
    }
}
