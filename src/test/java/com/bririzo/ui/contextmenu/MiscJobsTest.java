/*
 * Drives a reader view as a host would and checks three behaviours: the long-press popup and where
 * it is placed, the error codes reported for a run of taps and an edit attempt, and PDFs built
 * from images. The image test installs a ParcelFileDescriptor shadow and renders its output with
 * PDFBox to check pixel colours. Each test writes its inputs into a fresh temporary folder.
 */
package com.bririzo.ui.contextmenu;

import static com.bririzo.ui.ReaderTestSupport.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.IPDFErrorMessageCallback.ErrorId;
import com.bririzo.ui.utils.CPDFDocumentUtils;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.ReaderEditManager;

/** Misc jobs M1, M2 and M6 of jobs.md §7, driven as a host app drives CPDFReaderView. */
@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest {
    /**
     * A fresh directory for each test, deleted afterwards, so generated files never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A host's menus: a long press on the page shows a text view. */
    static class HostMenus extends CPDFContextMenuShowHelper {
        /**
         * Set each time getLongPressContentView builds a menu, so the test can check that the
         * popup shows this very instance.
         */
        View longPressMenu;

        HostMenus(CPDFReaderView readerView) {
            super(readerView);
        }

        @Override
        public View getLongPressContentView(CPDFPageView pageView, PointF displayPoint, LayoutInflater inflater) {
            longPressMenu = new TextView(context);
            ((TextView) longPressMenu).setText("Copy");
            return longPressMenu;
        }

        /**
         * Exposes the helper's popupWindow field to the test.
         */
        PopupWindow popup() {
            return popupWindow;
        }
    }

    @Test
    public void m1_longPressMenu() throws Exception {
        File pdf = makePdf(tmp.getRoot(), 1);
        // An array, so the setup lambda can store the helper, which needs the view that only that
        // lambda receives.
        HostMenus[] menus = new HostMenus[1];
        CPDFReaderView readerView = openInActivity(pdf, view -> view.setContextMenuShowListener(menus[0] = new HostMenus(view)));
        View page = readerView.getChild(0);

        // The press is 60 px right of and 300 px below the page view's top-left corner, in
        // reader-view coordinates.
        longPress(readerView, page.getLeft() + 60, page.getTop() + 300);

        PopupWindow popup = menus[0].popup();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        assertSame(menus[0].longPressMenu, popup.getContentView());
        // Centred on the press point, 20dp above it.
        int[] at = new int[2];
        // Window coordinates of the page, because the popup's layout params place it in window
        // coordinates.
        page.getLocationInWindow(at);
        View menu = menus[0].longPressMenu;
        // The popup content's root view carries the WindowManager layout params that hold its
        // placement.
        WindowManager.LayoutParams placed = (WindowManager.LayoutParams) menu.getRootView().getLayoutParams();
        float gap = 20 * menu.getResources().getDisplayMetrics().density;
        // Expected x centres the menu on the press: with the page at window x 0 and a 120 px wide
        // menu, 0 + 60 - 60 = 0, and one pixel of slack covers rounding.
        assertEquals(at[0] + 60 - menu.getMeasuredWidth() / 2, placed.x, 1);
        // Expected y puts the menu's bottom edge gap pixels above the press; at Robolectric's
        // default mdpi density of 1 the gap is 20 px.
        assertEquals(at[1] + 300 - menu.getMeasuredHeight() - gap, placed.y, 1);
        menus[0].dismissContextMenu();
        assertFalse(popup.isShowing());
    }

    /** Writes a one-page PDF with a square annotation over the page's middle and a web link above it. */
    private File pdfWithSquareAndLink() throws Exception {
        File pdf = new File(tmp.getRoot(), "annots.pdf");
        // Starts from makePdf's single red page, so the square annotation's rectangle matches the
        // drawn square.
        try (PDDocument document = Loader.loadPDF(makePdf(tmp.getRoot(), 1))) {
            PDAnnotationSquare square = new PDAnnotationSquare();
            square.setRectangle(new PDRectangle(156, 246, 300, 300));
            PDAnnotationLink link = new PDAnnotationLink();
            // 60 points tall, from y 650 to 710, which is above the square, whose top is at 246 +
            // 300 = 546.
            link.setRectangle(new PDRectangle(156, 650, 300, 60));
            PDActionURI uri = new PDActionURI();
            uri.setURI("https://example.org/");
            link.setAction(uri);
            document.getPage(0).getAnnotations().add(square);
            document.getPage(0).getAnnotations().add(link);
            document.save(pdf);
        }
        return pdf;
    }

    @Test
    public void m2_errorCallback() throws Exception {
        List<ErrorId> errors = new ArrayList<>();
        CPDFReaderView readerView = openInActivity(pdfWithSquareAndLink(), view -> view.setPdfErrorMessageCallback(errors::add));
        View page = readerView.getChild(0);
        // View pixels per PDF point. The offsets below are measured down from the page top, so 112
        // points down is PDF y 680, inside the link.
        float scale = page.getWidth() / 612f;
        float x = page.getLeft() + 306 * scale;

        // 396 points down is mid-page in both directions, over the square annotation.
        tap(readerView, x, page.getTop() + 396 * scale);
        // Lands inside the link's rectangle.
        tap(readerView, x, page.getTop() + 112 * scale);
        ((ReaderEditManager) readerView.getEditManager()).enable();
        readerView.getEditManager().beginEdit(1);
        readerView.setViewMode(CPDFReaderView.ViewMode.ANNOT);
        readerView.setTouchMode(CPDFReaderView.TouchMode.ADD_ANNOT);
        readerView.setCurrentFocusedType(CPDFAnnotation.Type.HIGHLIGHT);
        // Drags across the top of the page, from 20 to 200 px right and from 20 to 40 px down, in
        // 8 steps.
        drag(readerView, page.getLeft() + 20, page.getTop() + 20, page.getLeft() + 200, page.getTop() + 40, 8);

        // No browser is installed, and the generated page holds no text.
        assertEquals(List.of(ErrorId.CANNOT_EDIT_ANNOTATION, ErrorId.NO_BROWSE_APP, ErrorId.NOT_IN_PDFEIT_MODE,
                ErrorId.NO_TEXT_ON_PAGE), errors);
    }

    /**
     * Robolectric keeps an opened file in a RandomAccessFile and lacks detachFd; this hands over
     * the descriptor that file holds, as detachFd hands over the one a device holds: the file
     * gives it up, so neither closing nor collecting the file closes it.
     */
    @Implements(ParcelFileDescriptor.class)
    public static class ShadowDetachFd extends ShadowParcelFileDescriptor {
        @Implementation
        protected int detachFd() {
            int fd = getFd();
            FileDescriptor held = getFileDescriptor();
            ReflectionHelpers.callInstanceMethod(held, "unregisterCleanup");
            // With fd set to -1 the FileDescriptor no longer refers to the number, which now
            // belongs to whoever called detachFd.
            ReflectionHelpers.setField(held, "fd", -1);
            return fd;
        }
    }

    /** Writes a PNG of w x h pixels in one colour. */
    private String png(String name, int w, int h, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returns a path string, which is what CPDFDocumentUtils takes.
        return file.getPath();
    }

    /** Page {@code index} of {@code pdf} rendered at 1 pixel per point. */
    private static BufferedImage render(File pdf, int index, int pages) throws Exception {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            // Both outputs must have one page per image.
            assertEquals(pages, document.getNumberOfPages());
            PDRectangle box = document.getPage(index).getMediaBox();
            // Both build methods must produce A4 pages, within half a point, whether or not a page
            // size is passed.
            assertEquals(CPDFPage.PageSize.A4.w, box.getWidth(), 0.5);
            assertEquals(CPDFPage.PageSize.A4.h, box.getHeight(), 0.5);
            // PDFRenderer's default of 72 dpi gives one pixel per PDF point, so PageSize
            // coordinates index the image directly.
            return new PDFRenderer(document).renderImage(index);
        }
    }

    @Test
    @Config(shadows = ShadowDetachFd.class)
    public void m6_pdfFromImages() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A 200 x 100 red image, wider than tall, and a 100 x 300 blue one, taller than wide, one
        // page each.
        String[] images = {png("wide.png", 200, 100, Color.RED), png("tall.png", 100, 300, Color.BLUE)};
        // The out directory does not exist yet in the temporary folder.
        File scaled = new File(tmp.getRoot(), "out/scaled.pdf");
        File fitted = new File(tmp.getRoot(), "out/fitted.pdf");

        assertTrue(CPDFDocumentUtils.createDocumentByImages(context, scaled.getPath(), images));
        assertTrue(CPDFDocumentUtils.createDocumentByFitImages(context, fitted.getPath(), images, CPDFPage.PageSize.A4));

        // Scaled to the page width: red reaches the left edge; fitted at its own size: white there.
        int y = CPDFPage.PageSize.A4.h / 2;
        // Shifting by 16 and masking keeps the red channel, and the slack of 40 allows for
        // resampling of the scaled image.
        assertEquals(0xff, render(scaled, 0, 2).getRGB(5, y) >> 16 & 0xff, 40);
        // Masking drops alpha, so the check needs exactly white at x 5, with no tolerance.
        assertEquals(0xffffff, render(fitted, 0, 2).getRGB(5, y) & 0xffffff);
        // Masking with 0xff keeps the blue channel, read at the centre of page 1, which holds the
        // tall image.
        assertEquals(0xff, render(fitted, 1, 2).getRGB(CPDFPage.PageSize.A4.w / 2, y) & 0xff, 40);
    }
}
