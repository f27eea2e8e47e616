// Stands in for the closed PDF engine; backed by Apache PDFBox.
package com.bririzo.core.page;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.PageAnnotations;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.edit.EditPages;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.RenderDestination;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

/**
 * One page of a {@link CPDFDocument}, wrapping a PDFBox page.
 * <p>
 * Display space: top-left origin, y down, points, the page's /Rotate applied, the media box filling
 * {@link #getSize()}. PDF space: the page's user space, y up. See the conversions below.
 */
public class CPDFPage {

    public enum PageSize {
        A4(595, 842);

        public final int w;
        public final int h;

        PageSize(int w, int h) {
            this.w = w;
            this.h = h;
        }
    }

    public static final Object lockObj = new Object();

    private final CPDFDocument document;
    private final PDPage page;
    private final int pageNum;
    private volatile boolean valid = true;

    // media box corners, crop box (PDF space) and rotation, read once
    private final float x0, y0, x1, y1;
    private final RectF cropBox;
    private final int rotation;

    private CPDFTextPage textPage;

    public CPDFPage(CPDFDocument document, PDPage page, int pageNum) {
        this.document = document;
        this.page = page;
        this.pageNum = pageNum;
        synchronized (document) {
            PDRectangle media = page.getMediaBox();
            PDRectangle crop = page.getCropBox();
            x0 = media.getLowerLeftX();
            y0 = media.getLowerLeftY();
            x1 = media.getUpperRightX();
            y1 = media.getUpperRightY();
            cropBox = new RectF(crop.getLowerLeftX(), crop.getUpperRightY(), crop.getUpperRightX(), crop.getLowerLeftY());
            rotation = page.getRotation();
        }
    }

    public PDPage getPDPage() {
        return page;
    }

    public CPDFDocument getDocument() {
        return document;
    }

    /** Called by the document when it drops its page cache or closes. */
    public void release() {
        valid = false;
    }

    public boolean isValid() {
        return valid && document.isValid();
    }

    public int getPageNum() {
        return pageNum;
    }

    public int getRotation() {
        return rotation;
    }

    public RectF getSize() {
        return rotation == 90 || rotation == 270 ? new RectF(0, 0, y1 - y0, x1 - x0) : new RectF(0, 0, x1 - x0, y1 - y0);
    }

    public RectF getBounds() {
        return new RectF(x0, y1, x1, y0);
    }

    public RectF getCropBounds() {
        RectF r = mapRect(toDisplay(), cropBox);
        r.sort();
        return r;
    }

    // PDF (x,y) -> display (u,v): u = k[0]x + k[1]y + k[2], v = k[3]x + k[4]y + k[5]
    private float[] toDisplay() {
        switch (rotation) {
            case 90:
                return new float[]{0, 1, -y0, 1, 0, -x0};
            case 180:
                return new float[]{-1, 0, x1, 0, 1, -y0};
            case 270:
                return new float[]{0, -1, y1, -1, 0, x1};
            default:
                return new float[]{1, 0, -x0, 0, -1, y1};
        }
    }

    // PDF -> unzoomed view of size (viewW, viewH), showing the crop box or the whole page
    private float[] toView(boolean cropMode, float viewW, float viewH) {
        float[] k = toDisplay();
        RectF v = cropMode ? getCropBounds() : getSize();
        float sx = viewW / v.width();
        float sy = viewH / v.height();
        return new float[]{sx * k[0], sx * k[1], sx * (k[2] - v.left), sy * k[3], sy * k[4], sy * (k[5] - v.top)};
    }

    private static float[] invert(float[] m) {
        float det = m[0] * m[4] - m[1] * m[3];
        return new float[]{m[4] / det, -m[1] / det, (m[1] * m[5] - m[4] * m[2]) / det,
                -m[3] / det, m[0] / det, (m[3] * m[2] - m[0] * m[5]) / det};
    }

    private static PointF map(float[] m, PointF p) {
        return new PointF(m[0] * p.x + m[1] * p.y + m[2], m[3] * p.x + m[4] * p.y + m[5]);
    }

    private static RectF mapRect(float[] m, RectF r) {
        PointF a = map(m, new PointF(r.left, r.top));
        PointF b = map(m, new PointF(r.right, r.bottom));
        return new RectF(a.x, a.y, b.x, b.y);
    }

    public PointF convertPointToPage(boolean cropMode, float viewW, float viewH, PointF point) {
        return map(invert(toView(cropMode, viewW, viewH)), point);
    }

    public PointF convertPointFromPage(boolean cropMode, float viewW, float viewH, PointF point) {
        return map(toView(cropMode, viewW, viewH), point);
    }

    /** The result has top above bottom (top > bottom). */
    public RectF convertRectToPage(boolean cropMode, float viewW, float viewH, RectF rect) {
        RectF r = mapRect(invert(toView(cropMode, viewW, viewH)), rect);
        return new RectF(Math.min(r.left, r.right), Math.max(r.top, r.bottom), Math.max(r.left, r.right), Math.min(r.top, r.bottom));
    }

    /** The result is sorted (top < bottom). */
    public RectF convertRectFromPage(boolean cropMode, float viewW, float viewH, RectF rect) {
        RectF r = mapRect(toView(cropMode, viewW, viewH), rect);
        r.sort();
        return r;
    }

    public RectF convertRectFromPage(RectF rect, Matrix displayMatrix) {
        RectF r = new RectF(rect);
        displayMatrix.mapRect(r);
        r.sort();
        return r;
    }

    /** The PDF to unzoomed view transform, moved by (x, y); rotate is not used (always 0). */
    public void getDisplayMatrix(Matrix out, boolean cropMode, int x, int y, float viewW, float viewH, int rotate) {
        float[] m = toView(cropMode, viewW, viewH);
        out.setValues(new float[]{m[0], m[1], m[2] + x, m[3], m[4], m[5] + y, 0, 0, 1});
    }

    /**
     * Renders the page, rotated for display and scaled to pageW x pageH pixels, and copies the
     * window at (patchX, patchY) of patchW x patchH pixels into bmp, on bgColor. b1 draws the
     * annotations, b2 the form fields; both off, the page content alone. alpha and flag are not
     * used (the UI always passes 255 and 0).
     */
    public boolean renderPage(Bitmap bmp, float scale, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH,
                              int bgColor, int alpha, int flag, boolean b1, boolean b2) {
        RectF size = getSize();
        return render(bmp, pageW / size.width(), pageH / size.height(), patchX, patchY, patchW, patchH, bgColor, b1, b2);
    }

    /** Renders with scaleX/scaleY pixels per point; (x, y) is the window's origin in that full page. */
    public boolean render(Bitmap bmp, float scaleX, float scaleY, int x, int y, int w, int h, int bgColor,
                          boolean annotations, boolean forms) {
        if (!isValid() || bmp == null || bmp.isRecycled()) {
            return false;
        }
        w = Math.min(w, bmp.getWidth());
        h = Math.min(h, bmp.getHeight());
        if (w <= 0 || h <= 0) {
            return false;
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setBackground(new Color(bgColor, true));
        g.clearRect(0, 0, w, h);
        g.translate(-x, -y);
        synchronized (document) {
            // PDFBox lays out the crop box; display space is the whole media box
            COSBase crop = page.getCOSObject().getItem(COSName.CROP_BOX);
            page.setCropBox(page.getMediaBox());
            try {
                PDFRenderer renderer = new PDFRenderer(document.getPDDocument());
                renderer.setAnnotationsFilter(a -> a instanceof PDAnnotationWidget ? forms : annotations);
                renderer.renderPageToGraphics(pageNum, g, scaleX, scaleY, RenderDestination.VIEW);
            } catch (IOException | RuntimeException e) {
                return false;
            } finally {
                page.getCOSObject().setItem(COSName.CROP_BOX, crop);
                g.dispose();
            }
        }
        int[] pixels = new int[w * h];
        image.getRGB(0, 0, w, h, pixels, 0, w);
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
        return true;
    }

    public CPDFTextPage getTextPage() {
        synchronized (document) {
            if (!isValid()) {
                return null;
            }
            if (textPage == null) {
                textPage = new CPDFTextPage(this);
            }
            return textPage;
        }
    }

    public CPDFEditPage getEditPage(boolean create) {
        return isValid() ? EditPages.getEditPage(this, create) : null;
    }

    public CPDFAnnotation addAnnot(CPDFAnnotation.Type type) {
        return PageAnnotations.addAnnot(this, type);
    }

    public boolean addAnnot(CPDFAnnotation annotation) {
        return PageAnnotations.addAnnot(this, annotation);
    }

    public CPDFWidget addFormWidget(CPDFWidget.WidgetType type) {
        return PageAnnotations.addFormWidget(this, type);
    }

    public boolean deleteAnnotation(CPDFAnnotation annotation) {
        return PageAnnotations.deleteAnnotation(this, annotation);
    }

    public List<CPDFAnnotation> getAnnotations() {
        return PageAnnotations.getAnnotations(this);
    }

    public List<CPDFAnnotation> getAnnotationsRecreate() {
        return PageAnnotations.getAnnotationsRecreate(this);
    }

    public List<CPDFAnnotation> updateHighlightAnnotations() {
        return PageAnnotations.updateHighlightAnnotations(this);
    }

    public int getAnnotCount() {
        return PageAnnotations.getAnnotCount(this);
    }
}
