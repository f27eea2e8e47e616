// Stands in for the closed PDF engine's content-editing API: a plain Java model of the page's
// text, image and path areas, read from the page with Apache PDFBox.
package com.bririzo.core.edit;

import android.graphics.RectF;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Collections;

/** A painted vector path (in page space); it can be moved and deleted. */
public class CPDFEditPathArea extends CPDFEditArea {
    static final int STROKE = 1;
    static final int FILL = 2;

    private GeneralPath path;
    private final int kind;
    private final int strokeColor;
    private final int fillColor;
    private final float lineWidth;
    private final float strokeAlpha;
    private final float fillAlpha;

    CPDFEditPathArea(CPDFEditPage page, GeneralPath path, int kind, int strokeColor, int fillColor, float lineWidth,
                     float strokeAlpha, float fillAlpha, int op) {
        super(page, Collections.singleton(op));
        this.path = path;
        this.kind = kind;
        this.strokeColor = strokeColor;
        this.fillColor = fillColor;
        this.lineWidth = lineWidth;
        this.strokeAlpha = strokeAlpha;
        this.fillAlpha = fillAlpha;
    }

    @Override
    public RectF getFrame(boolean refresh) {
        synchronized (page.lock()) {
            return CPDFEditImageArea.rectF(path.getBounds2D());
        }
    }

    @Override
    void moveTo(RectF frame) {
        Rectangle2D from = path.getBounds2D();
        Rectangle2D to = CPDFEditImageArea.rect(frame);
        AffineTransform a = new AffineTransform();
        a.translate(to.getX(), to.getY());
        a.scale(from.getWidth() == 0 ? 1 : to.getWidth() / from.getWidth(), from.getHeight() == 0 ? 1 : to.getHeight() / from.getHeight());
        a.translate(-from.getX(), -from.getY());
        path = new GeneralPath(a.createTransformedShape(path));
    }

    @Override
    Object save() {
        return new Object[]{path, dirty};
    }

    @Override
    void restore(Object state) {
        path = (GeneralPath) ((Object[]) state)[0];
        dirty = (Boolean) ((Object[]) state)[1];
    }

    @Override
    void draw(PageContent content, PDPageContentStream cs) throws IOException {
        cs.saveGraphicsState();
        if (strokeAlpha < 1 || fillAlpha < 1) {
            cs.setGraphicsStateParameters(content.alpha(strokeAlpha, fillAlpha));
        }
        cs.setStrokingColor(((strokeColor >> 16) & 255) / 255f, ((strokeColor >> 8) & 255) / 255f, (strokeColor & 255) / 255f);
        cs.setNonStrokingColor(((fillColor >> 16) & 255) / 255f, ((fillColor >> 8) & 255) / 255f, (fillColor & 255) / 255f);
        cs.setLineWidth(lineWidth);
        float[] c = new float[6];
        for (PathIterator it = path.getPathIterator(null); !it.isDone(); it.next()) {
            switch (it.currentSegment(c)) {
                case PathIterator.SEG_MOVETO:
                    cs.moveTo(c[0], c[1]);
                    break;
                case PathIterator.SEG_LINETO:
                    cs.lineTo(c[0], c[1]);
                    break;
                case PathIterator.SEG_CUBICTO:
                    cs.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
                    break;
                case PathIterator.SEG_CLOSE:
                    cs.closePath();
                    break;
                default:
                    // PDF paths have no quadratic segments
            }
        }
        boolean evenOdd = path.getWindingRule() == GeneralPath.WIND_EVEN_ODD;
        if (kind == STROKE) {
            cs.stroke();
        } else if (kind == FILL) {
            if (evenOdd) {
                cs.fillEvenOdd();
            } else {
                cs.fill();
            }
        } else if (evenOdd) {
            cs.fillAndStrokeEvenOdd();
        } else {
            cs.fillAndStroke();
        }
        cs.restoreGraphicsState();
    }

    @Override
    CPDFEditArea copyTo(CPDFEditPage target, float x, float y) {
        return null;
    }
}
