// Stands in for the closed PDF engine; backed by Apache PDFBox.
package com.bririzo.core.document;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bririzo.core.edit.EditPages;
import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A PDF document, wrapping a PDFBox document. Access to the PDFBox objects is serialised on this object.
 */
public class CPDFDocument {

    public enum PDFDocumentImageMode {
        PDFDocumentImageModeScaleAspectFit, PDFDocumentImageModeCenter
    }

    public enum PDFDocumentSaveType {
        PDFDocumentSaveIncremental
    }

    private volatile PDDocument document;
    private String path;
    private final Map<Integer, CPDFPage> pages = new HashMap<>();

    /** The context is the engine's to take; nothing here reads it. */
    public CPDFDocument(Context context) {
    }

    public static CPDFDocument createDocument(Context context) {
        CPDFDocument doc = new CPDFDocument(context);
        doc.document = new PDDocument();
        return doc;
    }

    /** Opens the PDF file at the path; false if it cannot be read. */
    public synchronized boolean open(String filePath) {
        try {
            document = Loader.loadPDF(new File(filePath));
            path = filePath;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized void close() {
        releaseAllPages();
        if (document != null) {
            try {
                document.close();
            } catch (IOException ignored) {
            }
            document = null;
        }
    }

    public PDDocument getPDDocument() {
        return document;
    }

    public boolean isValid() {
        return document != null;
    }

    public synchronized int getPageCount() {
        return document == null ? 0 : document.getNumberOfPages();
    }

    public synchronized CPDFPage pageAtIndex(int index) {
        if (index < 0 || index >= getPageCount()) {
            return null;
        }
        CPDFPage page = pages.get(index);
        if (page == null) {
            page = new CPDFPage(this, document.getPage(index), index);
            pages.put(index, page);
        }
        return page;
    }

    public RectF getPageSize(int index) {
        CPDFPage page = pageAtIndex(index);
        return page == null ? null : page.getSize();
    }

    public synchronized void releaseAllPages() {
        for (CPDFPage page : pages.values()) {
            page.release();
        }
        pages.clear();
    }

    public void releaseTextEdit() {
        EditPages.release(this);
    }

    public String getFileName() {
        return path == null ? null : new File(path).getName();
    }

    /** Documents open from a path here, so there is no Uri. */
    public Uri getUri() {
        return null;
    }

    public String getAbsolutePath() {
        return path == null ? null : new File(path).getAbsolutePath();
    }

    /** Whether an outline item (bookmark) leads to the page. */
    public synchronized boolean hasBookmark(int pageIndex) {
        if (document == null || document.getDocumentCatalog().getDocumentOutline() == null) {
            return false;
        }
        return hasBookmark(document.getDocumentCatalog().getDocumentOutline(), pageIndex);
    }

    private boolean hasBookmark(PDOutlineNode node, int pageIndex) {
        for (PDOutlineItem item : node.children()) {
            try {
                PDPage target = item.findDestinationPage(document);
                if (target != null && document.getPages().indexOf(target) == pageIndex) {
                    return true;
                }
            } catch (IOException ignored) {
            }
            if (hasBookmark(item, pageIndex)) {
                return true;
            }
        }
        return false;
    }

    /** Screenshot of a window of the page laid out at pageW x pageH pixels, annotations (b1) and forms (b2) included. */
    public boolean renderPageAtIndex(Bitmap bmp, int pageIndex, int pageW, int pageH, int x, int y, int w, int h,
                                     int bgColor, int alpha, int flag, boolean b1, boolean b2) {
        CPDFPage page = pageAtIndex(pageIndex);
        return page != null && page.renderPage(bmp, 0, pageW, pageH, x, y, w, h, bgColor, alpha, flag, b1, b2);
    }

    /** Crop-mode screenshot: the whole page laid out at scale pixels per point, (x, y) in that layout. */
    public boolean renderPageScreenShotAtIndex(Bitmap bmp, float scale, int pageIndex, int pageW, int pageH, int x, int y, int w, int h,
                                               int bgColor, int alpha, int flag, boolean b1, boolean b2) {
        CPDFPage page = pageAtIndex(pageIndex);
        return page != null && page.render(bmp, scale, scale, x, y, w, h, bgColor, b1, b2);
    }

    /** Inserts a pageW x pageH page at index showing the image read from fd (taken over and closed). */
    public boolean insertPageWithImage(int index, int pageW, int pageH, int imageFd, PDFDocumentImageMode mode) {
        byte[] bytes;
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.adoptFd(imageFd);
             InputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            return false;
        }
        synchronized (this) {
            try {
                PDImageXObject image = PDImageXObject.createFromByteArray(document, bytes, "image");
                float w = image.getWidth();
                float h = image.getHeight();
                if (mode == PDFDocumentImageMode.PDFDocumentImageModeScaleAspectFit) {
                    float s = Math.min(pageW / w, pageH / h);
                    w *= s;
                    h *= s;
                }
                PDPage page = new PDPage(new PDRectangle(pageW, pageH));
                try (PDPageContentStream cs = new PDPageContentStream(document, page)) {
                    cs.drawImage(image, (pageW - w) / 2, (pageH - h) / 2, w, h);
                }
                if (index >= document.getNumberOfPages()) {
                    document.addPage(page);
                } else {
                    document.getPages().insertBefore(page, document.getPage(Math.max(index, 0)));
                }
                releaseAllPages();
                return true;
            } catch (IOException | RuntimeException e) {
                return false;
            }
        }
    }

    /** Writes the whole document to fd (taken over and closed). */
    public synchronized boolean save(int fd, PDFDocumentSaveType type) {
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.adoptFd(fd);
             FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor())) {
            out.getChannel().truncate(0);
            document.save(out);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
