/*
 * Holds the inputs of one page render, that is the view rectangle, page size, zoom, page index and
 * display flags, and turns them into a string through getKeyString. The constructor captures the
 * page's rotation and the URI text once, so a later rotation only shows up in a new key. The edit
 * area and busy flag travel with the key but take no part in the string.
 */
package unnamed;

import android.net.Uri;

import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.page.CPDFPage;

import java.util.concurrent.atomic.AtomicBoolean;

public class RenderCacheKey extends AbstractCacheKey {

    private int viewLeft;

    private int viewTop;

    private int viewRight;

    private int viewBottom;

    private int pageWidth;

    private int pageHeight;

    private int zoomLevel;

    private int pageIndex;

    private boolean isFitWidth;

    private boolean isDarkMode;

    private boolean isPrinting;

    private String documentId = "";

    private String uriString = "";

    private String tag = "";

    /**
     * Stays -1 when the page is null or invalid at construction, which keeps such keys apart from
     * rotation 0.
     */
    private int rotation = -1;

    private CPDFPage page = null;

    private CPDFEditArea editArea = null;

    private volatile AtomicBoolean busy = new AtomicBoolean(false);

    public RenderCacheKey(String documentId, Uri uri, String tag, CPDFPage page, int viewLeft, int viewTop, int viewRight, int viewBottom, int pageWidth,
                          int pageHeight, int zoomLevel, int pageIndex, boolean isFitWidth, boolean isDarkMode, boolean isPrinting) {
        this.viewLeft = viewLeft;
        this.viewTop = viewTop;
        this.viewRight = viewRight;
        this.viewBottom = viewBottom;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.zoomLevel = zoomLevel;
        this.pageIndex = pageIndex;
        this.isFitWidth = isFitWidth;
        this.isDarkMode = isDarkMode;
        this.isPrinting = isPrinting;
        this.documentId = documentId;
        this.page = page;
        if (page != null && page.isValid()) {
            this.rotation = page.getRotation();
        }
        if (uri != null) {
            // A null URI leaves the empty string, so the key shows two dashes in a row at that
            // spot.
            this.uriString = uri.toString();
        }
        this.tag = tag;
    }

    public int getViewLeft() {
        return viewLeft;
    }

    public int getViewTop() {
        return viewTop;
    }

    public int getViewRight() {
        return viewRight;
    }

    public int getViewBottom() {
        return viewBottom;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public boolean isFitWidth() {
        return isFitWidth;
    }

    public boolean isDarkMode() {
        return isDarkMode;
    }

    public CPDFPage getPage() {
        return page;
    }

    public boolean isBusy() {
        return busy.get();
    }

    public CPDFEditArea getEditArea() {
        return editArea;
    }

    public void setEditArea(CPDFEditArea editArea) {
        this.editArea = editArea;
    }

    /**
     * With documentId "d", no URI, tag "t", view 0, 0, 512, 512, page 1024 by 1448, zoom 2,
     * rotation 0, index 3, fit width on and the other flags off, the result is
     * techsdk-cache-d--t-0-0-512-512-1024-1448-2-0-3-1-0-0 followed by a dash and the page's hash
     * code, or 0 without a page; a null documentId or tag prints as "null".
     */
    @Override
    protected String getKeyString() {
        // The whole view rectangle, the page size and the zoom level all take part in the key.
        String key = String.format("techsdk-cache-%s-%s-%s-%d-%d-%d-%d-%d-%d-%d-%d-%d-%d-%d-%d-%d",
                documentId,
                uriString,
                tag,
                viewLeft,
                viewTop,
                viewRight,
                viewBottom,
                pageWidth,
                pageHeight,
                zoomLevel,
                rotation,
                pageIndex,
                isFitWidth ? 1 : 0,
                isDarkMode ? 1 : 0,
                isPrinting ? 1: 0,
                page != null ? page.hashCode() : 0);
        return key;
    }

}
