// Stands in for the closed PDF engine's content-editing API: a plain Java model of the page's
// text, image and path areas, read from the page with Apache PDFBox.
package com.bririzo.core.edit;

import android.graphics.Bitmap;
import android.graphics.RectF;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDInlineImage;
import org.apache.pdfbox.util.Matrix;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Collections;

/**
 * A placed image. The frame is the whole image (the unit square under the matrix m, in page
 * space), the clip rect its visible part.
 */
public class CPDFEditImageArea extends CPDFEditArea {
    private PDImage image;
    private AffineTransform m;
    private Rectangle2D clip;
    private float alpha;
    private RectF displayFrame;
    private RectF displayClipFrame;

    /** An image found on the page, drawn by operator op; op null for a copy. */
    CPDFEditImageArea(CPDFEditPage page, PDImage image, AffineTransform m, Rectangle2D clip, float alpha, Integer op) {
        super(page, op == null ? null : Collections.singleton(op));
        this.image = image;
        this.m = m;
        this.clip = clip;
        this.alpha = alpha;
    }

    /** A new image filling frame. */
    CPDFEditImageArea(CPDFEditPage page, PDImage image, RectF frame) {
        super(page, null);
        Rectangle2D r = rect(frame);
        this.image = image;
        this.m = new AffineTransform(r.getWidth(), 0, 0, r.getHeight(), r.getX(), r.getY());
        this.clip = r;
        this.alpha = 1;
    }

    @Override
    public RectF getFrame(boolean refresh) {
        synchronized (page.lock()) {
            return rectF(m.createTransformedShape(new Rectangle2D.Float(0, 0, 1, 1)).getBounds2D());
        }
    }

    @Override
    void moveTo(RectF frame) {
        Rectangle2D from = rect(getFrame(false));
        Rectangle2D to = rect(frame);
        AffineTransform a = new AffineTransform();
        a.translate(to.getX(), to.getY());
        a.scale(from.getWidth() == 0 ? 1 : to.getWidth() / from.getWidth(), from.getHeight() == 0 ? 1 : to.getHeight() / from.getHeight());
        a.translate(-from.getX(), -from.getY());
        transform(a);
    }

    private void transform(AffineTransform a) {
        AffineTransform t = new AffineTransform(a);
        t.concatenate(m);
        m = t;
        clip = a.createTransformedShape(clip).getBounds2D();
    }

    public RectF getClipRect() {
        synchronized (page.lock()) {
            return rectF(clip);
        }
    }

    public RectF getDisplayFrame() {
        return displayFrame;
    }

    public void setDisplayFrame(RectF rect) {
        displayFrame = rect;
    }

    public RectF getDisplayClipFrame() {
        return displayClipFrame;
    }

    public void setDisplayClipFrame(RectF rect) {
        displayClipFrame = rect;
    }

    /** Crops to the page-space rect; the frame (whole image) stays. */
    public boolean cutWithRect(float left, float top, float right, float bottom) {
        Rectangle2D r = new Rectangle2D.Float(Math.min(left, right), Math.min(top, bottom), Math.abs(right - left), Math.abs(top - bottom));
        return edit(() -> clip = r.createIntersection(rect(getFrame(false))));
    }

    /** Turns the visible part clockwise by degrees about its centre. */
    public boolean rotate(float degrees) {
        return edit(() -> transform(AffineTransform.getRotateInstance(-Math.toRadians(degrees), clip.getCenterX(), clip.getCenterY())));
    }

    public boolean horizontalMirror() {
        return edit(() -> mirror(-1, 1));
    }

    public boolean verticleMirror() {
        return edit(() -> mirror(1, -1));
    }

    private void mirror(int sx, int sy) {
        AffineTransform a = AffineTransform.getTranslateInstance(clip.getCenterX(), clip.getCenterY());
        a.scale(sx, sy);
        a.translate(-clip.getCenterX(), -clip.getCenterY());
        transform(a);
    }

    public Bitmap getImage() {
        try {
            return EditPages.bitmap(image.getImage());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Opacity from 0 to 1 (larger values are taken as 0 to 255). */
    public boolean setTransparency(float alpha) {
        float a = Math.max(0, Math.min(1, alpha > 1 ? alpha / 255f : alpha));
        return edit(() -> this.alpha = a);
    }

    public boolean isEmptyArea() {
        RectF frame = getFrame(false);
        return image == null || frame.width() <= 0 || frame.top <= frame.bottom;
    }

    private boolean edit(Runnable change) {
        synchronized (page.lock()) {
            if (!isValid()) {
                return false;
            }
            page.change(this, null);
            change.run();
            dirty = true;
            page.commit();
            return true;
        }
    }

    @Override
    Object save() {
        return new Object[]{image, new AffineTransform(m), clip.clone(), alpha, dirty};
    }

    @Override
    void restore(Object state) {
        Object[] s = (Object[]) state;
        image = (PDImage) s[0];
        m = (AffineTransform) s[1];
        clip = (Rectangle2D) s[2];
        alpha = (Float) s[3];
        dirty = (Boolean) s[4];
    }

    @Override
    void draw(PageContent content, PDPageContentStream cs) throws IOException {
        cs.saveGraphicsState();
        if (alpha < 1) {
            cs.setGraphicsStateParameters(content.alpha(alpha, alpha));
        }
        cs.addRect((float) clip.getX(), (float) clip.getY(), (float) clip.getWidth(), (float) clip.getHeight());
        cs.clip();
        cs.transform(new Matrix(m));
        if (image instanceof PDInlineImage) {
            cs.drawImage((PDInlineImage) image, 0, 0, 1, 1);
        } else {
            cs.drawImage((PDImageXObject) image, 0, 0, 1, 1);
        }
        cs.restoreGraphicsState();
    }

    @Override
    CPDFEditArea copyTo(CPDFEditPage target, float x, float y) {
        PDImage copy = image;
        if (target.content.doc != page.content.doc && image instanceof PDImageXObject) {
            try {
                copy = LosslessFactory.createFromImage(target.content.doc, image.getImage());
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }
        AffineTransform a = AffineTransform.getTranslateInstance(x - clip.getMinX(), y - clip.getMaxY());
        AffineTransform t = new AffineTransform(a);
        t.concatenate(m);
        return new CPDFEditImageArea(target, copy, t, a.createTransformedShape(clip).getBounds2D(), alpha, null);
    }

    /** RectF with top > bottom to an AWT rect (y up). */
    static Rectangle2D rect(RectF r) {
        return new Rectangle2D.Float(Math.min(r.left, r.right), Math.min(r.top, r.bottom), Math.abs(r.right - r.left), Math.abs(r.top - r.bottom));
    }

    static RectF rectF(Rectangle2D r) {
        return new RectF((float) r.getMinX(), (float) r.getMaxY(), (float) r.getMaxX(), (float) r.getMinY());
    }
}
