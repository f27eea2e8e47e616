// Stands in for the closed PDF engine's content-editing API: a plain Java model of the page's
// text, image and path areas, read from the page with Apache PDFBox.
package com.bririzo.core.edit;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Internal: the edit pages of each document (by page) until its text edit is released, the
 * clipboard of copied areas, and bitmap conversions.
 */
public final class EditPages {
    private static final Map<CPDFDocument, Map<PDPage, CPDFEditPage>> SESSIONS = new WeakHashMap<>();
    private static final Map<Long, CPDFEditArea> CLIPBOARD = new HashMap<>();
    private static final AtomicLong HANDLES = new AtomicLong();
    private static Handler mainHandler;

    private EditPages() {
    }

    /**
     * The page's edit page, read from the page on first use. The UI binds its undo/redo callback
     * with getEditPage(false) before it first loads areas with getEditPage(true), and finds text
     * on pages never shown with getEditPage(false), so both create it.
     */
    public static CPDFEditPage getEditPage(CPDFPage page, boolean create) {
        CPDFDocument document = page.getDocument();
        synchronized (document) {
            Map<PDPage, CPDFEditPage> pages;
            synchronized (SESSIONS) {
                pages = SESSIONS.get(document);
                if (pages == null) {
                    pages = new HashMap<>();
                    SESSIONS.put(document, pages);
                }
            }
            CPDFEditPage editPage = pages.get(page.getPDPage());
            if (editPage == null) {
                try {
                    editPage = new CPDFEditPage(page);
                } catch (IOException | RuntimeException e) {
                    return null;
                }
                pages.put(page.getPDPage(), editPage);
            }
            editPage.cpdfPage = page;
            return editPage;
        }
    }

    /** Ends the document's edit session; the edits stay in the pages' content. */
    public static void release(CPDFDocument document) {
        Map<PDPage, CPDFEditPage> pages;
        synchronized (SESSIONS) {
            pages = SESSIONS.remove(document);
        }
        if (pages != null) {
            for (CPDFEditPage editPage : pages.values()) {
                editPage.release();
            }
        }
    }

    static long putClip(CPDFEditArea copy) {
        synchronized (CLIPBOARD) {
            long handle = HANDLES.incrementAndGet();
            CLIPBOARD.put(handle, copy);
            return handle;
        }
    }

    static CPDFEditArea clip(long handle) {
        synchronized (CLIPBOARD) {
            return CLIPBOARD.get(handle);
        }
    }

    static synchronized void post(Runnable r) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(r);
    }

    static PDImageXObject image(PDDocument doc, Bitmap bmp) throws IOException {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        return LosslessFactory.createFromImage(doc, image);
    }

    static Bitmap bitmap(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getRGB(0, 0, w, h, pixels, 0, w);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
        return bmp;
    }
}
