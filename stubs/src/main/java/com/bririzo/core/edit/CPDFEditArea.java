// Stands in for the closed PDF engine's content-editing API: a plain Java model of the page's
// text, image and path areas, read from the page with Apache PDFBox.
package com.bririzo.core.edit;

import android.graphics.RectF;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/** An editable block of a page: text, image or path. The object itself is the model. */
public abstract class CPDFEditArea {
    private static final AtomicLong PTRS = new AtomicLong();

    final CPDFEditPage page;
    private final long ptr = PTRS.incrementAndGet();
    // indices of the page's original operators that draw this area; null for an area made by editing
    final Set<Integer> ops;
    // true once the area differs from what its original operators draw
    boolean dirty;

    CPDFEditArea(CPDFEditPage page, Set<Integer> ops) {
        this.page = page;
        this.ops = ops;
        this.dirty = ops == null;
    }

    public boolean isValid() {
        return page.isValid() && page.areas.contains(this);
    }

    public long getPtr() {
        return ptr;
    }

    public int getPageNum() {
        return page.pageIndex();
    }

    public abstract RectF getFrame(boolean refresh);

    /** A copy of the area's state, for undo. */
    abstract Object save();

    abstract void restore(Object state);

    /** Draws the area from the model. */
    abstract void draw(PageContent content, PDPageContentStream cs) throws IOException;

    /** A new area on target holding a copy of this one, moved so its top-left is at (x, y). */
    abstract CPDFEditArea copyTo(CPDFEditPage target, float x, float y);

    /** Moves and scales the area so that its frame becomes frame (live preview when !backup); no frame, no change. */
    public void setFrame(RectF frame, boolean backup) {
        if (frame == null) {
            return;
        }
        synchronized (page.lock()) {
            if (!isValid()) {
                return;
            }
            if (!backup) {
                page.preview(this);
                moveTo(frame);
                return;
            }
            CPDFEditPage.Step step = page.takePreview(this);
            RectF before = step != null ? step.frame : getFrame(false);
            if (before != null && same(before, frame)) {
                moveTo(frame);
                return;
            }
            page.change(this, step);
            moveTo(frame);
            dirty = true;
            page.commit();
        }
    }

    abstract void moveTo(RectF frame);

    private static boolean same(RectF a, RectF b) {
        return Math.abs(a.left - b.left) < 0.01f && Math.abs(a.top - b.top) < 0.01f
                && Math.abs(a.right - b.right) < 0.01f && Math.abs(a.bottom - b.bottom) < 0.01f;
    }
}
