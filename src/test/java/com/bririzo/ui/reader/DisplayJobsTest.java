/*
 * Opens generated PDFs in an activity and checks how the reader view displays and moves through
 * them, acting as a host app would, with synthetic touches, setter calls and registered callbacks.
 * Pages from makePdf are expected to show red, green and blue at the centres of pages 0, 1 and 2.
 * Assertions compare pixels from snapshot() with page-view positions or converted page points.
 * Time is driven by hand: settle, frames and direct main-looper idling advance the clock, so
 * fling, zoom and snap animations run only as far as a test lets them. Several tests change the
 * generated file with PDFBox before opening it.
 */
package com.bririzo.ui.reader;

import static com.bririzo.ui.ReaderTestSupport.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.edit.CPDFEditSelections;
import com.bririzo.ui.contextmenu.CPDFContextMenuShowHelper;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.utils.CPDFScreenUtils;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Display and navigation jobs of jobs.md §1, driven as a host app drives CPDFReaderView. */
@RunWith(RobolectricTestRunner.class)
public class DisplayJobsTest {
    /**
     * Each test gets a fresh root; the rotation check also makes a new folder per rotation so each
     * file is separate.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The colour at the centre of the page view of {@code page}, as the reader view shows it. */
    static int centreColor(CPDFReaderView readerView, int page) {
        // getChild returns null for a page with no view, as the jump test relies on, so presence
        // is asserted first.
        View child = readerView.getChild(page);
        assertNotNull("page " + page + " has a view", child);
        Bitmap shown = snapshot(readerView);
        // The snapshot is of the reader view and the child's bounds are in reader coordinates, so
        // its centre indexes the bitmap directly.
        return shown.getPixel(child.getLeft() + child.getWidth() / 2, child.getTop() + child.getHeight() / 2);
    }

    @Test
    public void d1_openAndDisplay() throws Exception {
        File pdf = makePdf(tmp.getRoot(), 3);
        List<String> events = new ArrayList<>();
        // The status callback is set in the configure callback, before loading starts, so the
        // loading events are caught.
        CPDFReaderView readerView = openInActivity(pdf, view -> view.setDocumentStatusCallback(new IDocumentStatusCallback() {
            public void onLoading() { events.add("loading"); }
            public void onLoadFailed() { events.add("failed"); }
            public void onLoadComplete() { events.add("complete"); }
        }));

        // The event list is printed if complete is missing.
        assertTrue(events.toString(), events.contains("complete"));
        assertFalse(events.contains("failed"));
        assertEquals(3, readerView.getPageCount());
        assertEquals(Color.RED, centreColor(readerView, 0));
    }

    /** Records the reader-view callbacks by name ("move:2", "scrolling", ...). */
    static IReaderViewCallback recorder(List<String> events) {
        // Events are named strings so tests can compare ordered lists, such as last:0 followed by
        // move:2 on a jump.
        return new IReaderViewCallback() {
            public void onTapMainDocArea() { events.add("tap"); }
            // The index is that of the page being moved to.
            public void onMoveToChild(int pageIndex) { events.add("move:" + pageIndex); }
            public void onEndScroll() { events.add("end"); }
            public void onScrolling() { events.add("scrolling"); }
            // The page number given is the one being left, recorded before a jump.
            public void onRecordLastJumpPageNum(int pageNum) { events.add("last:" + pageNum); }
        };
    }

    /** Runs {@code ms} of frames: the clock moves on 16 ms and the window is drawn, as a device does. */
    static void frames(View view, long ms) {
        // One canvas sized to the root view is reused for every frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getRootView().getWidth(), view.getRootView().getHeight(), Bitmap.Config.ARGB_8888));
        // Runs ceil(ms / 16) frames; for example 2000 ms gives 125. Each frame first advances the
        // clock, then draws the root, so animations that step while drawing make progress.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            view.getRootView().draw(canvas);
        }
        // settle flushes whatever work the last frame posted.
        settle();
    }

    @Test
    public void d2_scrollAndFlingTrackCurrentPage() throws Exception {
        List<String> events = new ArrayList<>();
        CPDFReaderView readerView = openInActivity(makePdf(tmp.getRoot(), 3), view -> {
            // Single pages, so the drag moves through pages 0, 1 and 2 in order.
            view.setDoublePageMode(false);
            view.setReaderViewCallback(recorder(events));
        });
        int w = readerView.getWidth(), h = readerView.getHeight();
        // Drags upward 60 % of the view height in 10 steps, fast enough to start a fling.
        drag(readerView, w / 2f, h * 0.8f, w / 2f, h * 0.2f, 10);
        frames(readerView, 2000);

        // The drag alone moves 0.6 h, so an offset more than 20 px beyond that shows the fling
        // continued.
        assertTrue("the fling carried on past the drag", readerView.getOffsetVertical() > h * 0.6f + 20);
        assertEquals(1, readerView.getPageNum());
        // The first callback must be scrolling and the last must be end; move:1 may arrive
        // anywhere between.
        assertEquals("scrolling", events.get(0));
        assertTrue(events.toString(), events.contains("move:1"));
        assertEquals(events.toString(), "end", events.get(events.size() - 1));
    }

    @Test
    public void d3_layouts() throws Exception {
        CPDFReaderView readerView = openInActivity(makePdf(tmp.getRoot(), 3), view -> { });
        // default: vertical, continuous, double pages after a single cover
        View p1 = readerView.getChild(1), p2 = readerView.getChild(2);
        // In the default double layout, pages 1 and 2 share a row after cover page 0, which sits
        // alone above them.
        assertEquals(p1.getTop(), p2.getTop());
        assertTrue(p1.getRight() <= p2.getLeft());
        assertTrue(readerView.getChild(0).getBottom() <= p1.getTop());

        // Single pages laid out horizontally at half scale, so two pages fit side by side in the
        // view.
        readerView.setDoublePageMode(false);
        readerView.setVerticalMode(false);
        readerView.setScale(0.5f);
        settle();
        assertTrue(readerView.getChild(0).getRight() <= readerView.getChild(1).getLeft());

        // With continuous mode off, only page 0 is on screen and its centre still shows red.
        readerView.setContinueMode(false);
        settle();
        assertEquals(Color.RED, centreColor(readerView, 0));
        assertFalse(readerView.isPageInScreen(1));
    }

    @Test
    public void d4_pageGeometry() throws Exception {
        CPDFReaderView readerView = openInActivity(makePdf(tmp.getRoot(), 3), view -> {
            view.setDoublePageMode(false);
            // Spacing, top margin and horizontal margin are set before the document is shown.
            view.setPageSpacing(40);
            view.setReaderViewTopMargin(30);
            view.setReaderViewHorizontalMargin(20);
        });
        // Half scale makes the pages narrower than the view before the positions are checked.
        readerView.setScale(0.5f);
        settle();

        // The first page's top equals the top margin, the gap between pages equals the spacing,
        // and its left equals the horizontal margin.
        assertEquals(30, readerView.getChild(0).getTop());
        assertEquals(40, readerView.getChild(1).getTop() - readerView.getChild(0).getBottom());
        assertEquals(20, readerView.getChild(0).getLeft());
    }

    @Test
    public void d5_cropMode() throws Exception {
        File pdf = makePdf(tmp.getRoot(), 1);
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            // The crop box is 300 by 300 points at (156, 246) on a 612-by-792 page.
            doc.getPage(0).setCropBox(new PDRectangle(156, 246, 300, 300));
            doc.save(pdf);
        }
        CPDFReaderView readerView = openInActivity(pdf, view -> view.setDoublePageMode(false));
        View page = readerView.getChild(0);
        // Without crop mode the page view keeps the page's non-square shape.
        assertNotEquals(page.getWidth(), page.getHeight());

        // In crop mode the page view follows the square crop box, so width and height must agree
        // within 2 px.
        readerView.setCropMode(true);
        settle();
        page = readerView.getChild(0);
        assertTrue(readerView.isCropMode());
        assertEquals(page.getWidth(), page.getHeight(), 2);
        Bitmap shown = snapshot(readerView);
        // A pixel 3 px inside the cropped page's corner is expected to be red.
        assertEquals(Color.RED, shown.getPixel(page.getLeft() + 3, page.getTop() + 3));
    }

    /** Two fingers moving apart on a horizontal line through (cx, cy), from span0 to span1. */
    static void pinch(View view, float cx, float cy, float span0, float span1, int steps) {
        // All events of the gesture share this down time.
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        // Step 0 puts the second finger down, steps 1 to steps move, and step steps + 1 lifts the
        // second finger. The first finger gets its own down before step 0 and its up after the
        // loop.
        for (int step = 0; step <= steps + 1; step++) {
            // The span is interpolated, and Math.min holds it at span1 for the lift step. With 180
            // to 300 over 10 steps, step 5 gives 240, so the fingers sit at cx ± 120.
            float span = span0 + (span1 - span0) * Math.min(step, steps) / steps;
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
            for (int i = 0; i < 2; i++) {
                coords[i] = new MotionEvent.PointerCoords();
                coords[i].x = cx + (i == 0 ? -span : span) / 2;
                coords[i].y = cy;
                coords[i].pressure = 1;
                coords[i].size = 1;
            }
            // Pointer index 1 is placed in the action's index bits, so the down and up refer to
            // the second finger.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : step > steps ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            if (step == 0) {
                // The first finger must be down before a pointer-down for a second finger is sent.
                touch(view, down, MotionEvent.ACTION_DOWN, coords[0].x, coords[0].y);
            }
            // The event carries two pointers with the built coordinates. Meta state, buttons and
            // flags are zero, with x and y precision of 1.
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // The first finger is released at its last position, cx - span1 / 2.
        touch(view, down, MotionEvent.ACTION_UP, cx - span1 / 2, cy);
    }

    @Test
    public void d6_zoom() throws Exception {
        CPDFReaderView readerView = openInActivity(makePdf(tmp.getRoot(), 3), view -> view.setDoublePageMode(false));
        int width = readerView.getChild(0).getWidth();
        // The span grows from 180 to 300 px around (160, 200), a ratio of about 1.67. The
        // assertion needs only more than 1.3.
        pinch(readerView, 160, 200, 180, 300, 10);
        frames(readerView, 1500);
        assertTrue("zoomed in: " + readerView.getScale(), readerView.getScale() > 1.3f);
        // The page view's width must grow in step with the scale, within 2 px.
        assertEquals(readerView.getScale() * width, readerView.getChild(0).getWidth(), 2);
        assertEquals(Color.RED, snapshot(readerView).getPixel(160, 200));

        // Out-of-range scales are clamped to getScaleMax and getScaleMin.
        readerView.setScale(100f);
        assertEquals(readerView.getScaleMax(), readerView.getScale(), 0.001);
        readerView.setScale(0.1f);
        assertEquals(readerView.getScaleMin(), readerView.getScale(), 0.001);
        // With the minimum scale disabled, a request for 0.1 yields 1, as asserted below.
        readerView.setMinScaleEnable(false);
        readerView.setScale(0.1f);
        assertEquals(1f, readerView.getScale(), 0.001);
    }

    @Test
    public void d7_jumpToPage() throws Exception {
        List<String> events = new ArrayList<>();
        CPDFReaderView readerView = openInActivity(makePdf(tmp.getRoot(), 3), view -> {
            view.setDoublePageMode(false);
            view.setReaderViewCallback(recorder(events));
        });
        // Jumping two pages away moves page 0 off screen.
        readerView.setDisplayPageIndex(2);
        settle();

        assertEquals(2, readerView.getPageNum());
        assertTrue(readerView.isPageInScreen(2));
        // Page 0's view is gone after the jump, so getChild returns null for it.
        assertNull("off-screen page view recycled", readerView.getChild(0));
        // The page left is recorded before the move to page 2 is reported.
        assertEquals(List.of("last:0", "move:2"), events.subList(0, 2));
        assertEquals(Color.BLUE, centreColor(readerView, 2));
    }

    @Test
    public void d7_jumpToPositionOnPage() throws Exception {
        List<String> events = new ArrayList<>();
        CPDFReaderView readerView = openInActivity(makePdf(tmp.getRoot(), 3), view -> {
            view.setDoublePageMode(false);
            view.setReaderViewCallback(recorder(events));
        });
        // The point's y of 100 places page 1 so its top sits 100 px above the view's top.
        readerView.setDisplayPageIndex(1, new Point(0, 100));
        settle();
        // Page 1's top is -100 after the jump to that point.
        assertEquals(-100, readerView.getChild(1).getTop());

        events.clear();
        // A further 50 px of vertical offset moves page 1's top from -100 to -150.
        readerView.setDisplayPageIndex(1, false, 0f, readerView.getOffsetVertical() + 50);
        settle();
        assertEquals(-150, readerView.getChild(1).getTop());
        // The events were cleared before this jump, so it produced exactly one move callback.
        assertEquals(List.of("move:1"), events);
    }

    @Test
    public void d8_markAreas() throws Exception {
        CPDFReaderView readerView = openInActivity(makePdf(tmp.getRoot(), 3), view -> view.setDoublePageMode(false));
        // Marks a small rect on page 0 and shows that page.
        readerView.setDisplayPageIndex(0, new RectF(5, 5, 45, 45));
        settle();

        View page = readerView.getChild(0);
        // The sampled pixel, 25 px into the page, must be tinted: neither the page's white nor
        // black.
        int marked = snapshot(readerView).getPixel(page.getLeft() + 25, page.getTop() + 25);
        assertNotEquals(Color.WHITE, marked);
        assertNotEquals(Color.BLACK, marked);
    }

    @Test
    public void d9_backgroundColour() throws Exception {
        CPDFReaderView readerView = openInActivity(makePdf(tmp.getRoot(), 3), view -> view.setDoublePageMode(false));
        // The reading background colour is set after opening and takes effect once settled.
        readerView.setReadBackgroundColor(Color.YELLOW);
        settle();

        View page = readerView.getChild(0);
        // The page's blank corner takes the reading colour while the drawn centre stays red.
        assertEquals(Color.YELLOW, snapshot(readerView).getPixel(page.getLeft() + 5, page.getTop() + 5));
        assertEquals(Color.RED, centreColor(readerView, 0));
    }

    @Test
    public void d10_reload() throws Exception {
        List<String> events = new ArrayList<>();
        CPDFReaderView readerView = openInActivity(makePdf(tmp.getRoot(), 3), view -> {
            view.setDoublePageMode(false);
            view.setDocumentStatusCallback(new IDocumentStatusCallback() {
                public void onLoading() { events.add("loading"); }
                public void onLoadFailed() { events.add("failed"); }
                public void onLoadComplete() { events.add("complete"); }
            });
        });
        PDDocument doc = readerView.getPDFDocument().getPDDocument();
        synchronized (readerView.getPDFDocument()) {
            PDPage page = doc.getPage(0);
            // A full-page blue rect is appended to page 0's content, uncompressed, while holding
            // the document object's monitor.
            try (PDPageContentStream content = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, false)) {
                content.setNonStrokingColor(java.awt.Color.BLUE);
                content.addRect(0, 0, 612, 792);
                content.fill();
            }
        }
        // Clearing here leaves only the reload's own status events.
        events.clear();
        // The reload reports loading then complete and redraws page 0 from the changed content.
        readerView.reloadPages();
        settle();

        assertEquals(List.of("loading", "complete"), events);
        assertEquals(Color.BLUE, centreColor(readerView, 0));
    }

    @Test
    public void d10_reloadKeepsPosition() throws Exception {
        CPDFReaderView readerView = openInActivity(makePdf(tmp.getRoot(), 3), view -> view.setDoublePageMode(false));
        readerView.setDisplayPageIndex(1, new Point(0, 100));
        settle();
        float offset = readerView.getOffsetVertical();

        // reloadPages2 must keep the current page and the vertical offset, within half a pixel.
        readerView.reloadPages2();
        settle();
        assertEquals(1, readerView.getPageNum());
        assertEquals(offset, readerView.getOffsetVertical(), 0.5);
        assertEquals(Color.GREEN, centreColor(readerView, 1));
    }

    @Test
    public void d11_bookmarkRibbon() throws Exception {
        File pdf = makePdf(tmp.getRoot(), 3);
        // The outline item points at page index 1 only, so only that page may carry a ribbon.
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            PDDocumentOutline outline = new PDDocumentOutline();
            PDOutlineItem item = new PDOutlineItem();
            item.setTitle("p2");
            PDPageFitDestination dest = new PDPageFitDestination();
            dest.setPage(doc.getPage(1));
            item.setDestination(dest);
            outline.addLast(item);
            doc.getDocumentCatalog().setDocumentOutline(outline);
            doc.save(pdf);
        }
        CPDFReaderView readerView = openInActivity(pdf, view -> { });
        Bitmap shown = snapshot(readerView);

        // Page 0 has no bookmark, so the ribbon spot stays white; page 1's is coloured.
        assertEquals(Color.WHITE, ribbonPixel(shown, readerView.getChild(0)));
        assertNotEquals(Color.WHITE, ribbonPixel(shown, readerView.getChild(1)));
    }

    /** Where the bookmark ribbon sits: top-right of the page, 5 % of its width, 10 px in from the edge. */
    static int ribbonPixel(Bitmap shown, View page) {
        // Takes x at the ribbon's middle: 10 px in from the page's right edge, then half of a
        // ribbon 5 % of the page width. For a 400 px page that is right - 20. The sample is taken
        // 3 px below the page top.
        return shown.getPixel(page.getRight() - 10 - (int) (page.getWidth() * 0.025f), page.getTop() + 3);
    }

    @Test
    public void d12_linkAndFormFieldHighlight() throws Exception {
        File pdf = makePdf(tmp.getRoot(), 1);
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            PDAnnotationLink link = new PDAnnotationLink();
            // The link rect is x 20..120, y 700..760, with its centre at (70, 730). The widget
            // below spans x 20..220, y 40..80, with its centre at (120, 60).
            link.setRectangle(new PDRectangle(20, 700, 100, 60));
            doc.getPage(0).getAnnotations().add(link);
            PDAcroForm form = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(form);
            PDTextField field = new PDTextField(form);
            field.setPartialName("name");
            form.getFields().add(field);
            PDAnnotationWidget widget = field.getWidgets().get(0);
            // The widget has no appearance, so without highlighting its area shows the page's
            // white.
            widget.setRectangle(new PDRectangle(20, 40, 200, 40));
            widget.setPage(doc.getPage(0));
            doc.getPage(0).getAnnotations().add(widget);
            doc.save(pdf);
        }
        CPDFReaderView readerView = openInActivity(pdf, view -> view.setDoublePageMode(false));
        CPDFPage page = pdfPage(readerView);
        PointF link = readerView.convertPointFromPage(page, 70, 730);
        PointF field = readerView.convertPointFromPage(page, 120, 60);

        // Only link highlighting is switched on here. The field pixel is still expected to be
        // tinted, so form-field highlighting is on by default.
        readerView.setLinkHighlight(true);
        settle();
        Bitmap shown = snapshot(readerView);
        assertNotEquals(Color.WHITE, shown.getPixel((int) link.x, (int) link.y));
        assertNotEquals(Color.WHITE, shown.getPixel((int) field.x, (int) field.y));
        readerView.setLinkHighlight(false);
        readerView.setFormFieldHighlight(false);
        settle();
        shown = snapshot(readerView);
        // With both highlights off, both sampled points show plain white.
        assertEquals(Color.WHITE, shown.getPixel((int) link.x, (int) link.y));
        assertEquals(Color.WHITE, shown.getPixel((int) field.x, (int) field.y));
    }

    @Test
    public void d13_tapOnPage() throws Exception {
        List<String> events = new ArrayList<>();
        CPDFReaderView readerView = openInActivity(makePdf(tmp.getRoot(), 3), view -> view.setReaderViewCallback(recorder(events)));
        View page = readerView.getChild(0);
        // A tap at page 0's centre reaches the host as onTapMainDocArea.
        tap(readerView, page.getLeft() + page.getWidth() / 2f, page.getTop() + page.getHeight() / 2f);

        assertTrue(events.toString(), events.contains("tap"));
    }

    @Test
    public void d14_modeSwitching() throws Exception {
        List<Object> events = new ArrayList<>();
        CPDFReaderView readerView = openInActivity(makePdf(tmp.getRoot(), 3), view -> {
            view.setOnViewModeChangedListener(events::add);
            view.setOnTouchModeChangedListener(events::add);
            view.setOnFocusedTypeChangedListener(events::add);
        });
        // Switching to FORM also reports touch mode BROWSE and focused type WIDGET.
        readerView.setViewMode(CPDFReaderView.ViewMode.FORM);
        readerView.setTouchMode(CPDFReaderView.TouchMode.ADD_ANNOT);
        // The EDIT request adds no event and leaves the mode at ADD_ANNOT, as the final assertion
        // checks.
        readerView.setTouchMode(CPDFReaderView.TouchMode.EDIT);
        readerView.setCurrentFocusedType(CPDFAnnotation.Type.INK);

        // The expected list is the exact order of callbacks from all four calls.
        assertEquals(List.of(CPDFReaderView.ViewMode.FORM, CPDFReaderView.TouchMode.BROWSE, CPDFAnnotation.Type.WIDGET,
                CPDFReaderView.TouchMode.ADD_ANNOT, CPDFAnnotation.Type.INK), events);
        assertEquals(CPDFReaderView.TouchMode.ADD_ANNOT, readerView.getTouchMode());
    }

    @Test
    public void d15_coordinateConversions() throws Exception {
        CPDFReaderView readerView = openInActivity(makePdf(tmp.getRoot(), 3), view -> view.setDoublePageMode(false));
        View page = readerView.getChild(0);
        // (306, 396) is the centre of a 612-by-792 page, so it must map to the page view's centre
        // within 1 px.
        PointF shown = readerView.convertPointFromPage(pdfPage(readerView), 306, 396);

        assertEquals(page.getLeft() + page.getWidth() / 2f, shown.x, 1);
        assertEquals(page.getTop() + page.getHeight() / 2f, shown.y, 1);
        PointF back = readerView.convertPointToPage(shown.x, shown.y);
        assertEquals(306, back.x, 0.5);
        assertEquals(396, back.y, 0.5);
        // A point outside every page converts to null.
        assertNull(readerView.convertPointToPage(-10, -10));
    }

    @Test
    public void d15_conversionsMatchPixelsOnRotatedCroppedPage() throws Exception {
        for (int rotation : new int[]{90, 180, 270}) {
            checkConversionsAgainstPixels(rotation);
        }
    }

    private void checkConversionsAgainstPixels(int rotation) throws Exception {
        // Each rotation gets its own folder so the saved files stay separate.
        File pdf = makePdf(tmp.newFolder(), 1);
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            doc.getPage(0).setRotation(rotation);
            // The crop box spans x 100..500 and y 150..600.
            doc.getPage(0).setCropBox(new PDRectangle(100, 150, 400, 450));
            doc.save(pdf);
        }
        CPDFReaderView readerView = openInActivity(pdf, view -> view.setDoublePageMode(false));
        for (boolean crop : new boolean[]{false, true}) {
            readerView.setCropMode(crop);
            settle();
            CPDFPage page = pdfPage(readerView);
            Bitmap shown = snapshot(readerView);
            // Both page points lie inside the crop box. (162, 252) is expected red and (150, 240)
            // white, in both crop states.
            PointF inside = readerView.convertPointFromPage(page, 162, 252);
            PointF outside = readerView.convertPointFromPage(page, 150, 240);
            // The message names the rotation and crop state that failed.
            assertEquals(rotation + " crop " + crop, Color.RED, shown.getPixel((int) inside.x, (int) inside.y));
            assertEquals(rotation + " crop " + crop, Color.WHITE, shown.getPixel((int) outside.x, (int) outside.y));
            PointF back = readerView.convertPointToPage(inside.x, inside.y);
            assertEquals(162, back.x, 0.5);
            assertEquals(252, back.y, 0.5);
        }
    }

    @Test
    public void d16_screenshotOfDraggedArea() throws Exception {
        List<RectF> menus = new ArrayList<>();
        CPDFReaderView readerView = openInActivity(makePdf(tmp.getRoot(), 3), view -> {
            view.setDoublePageMode(false);
            view.setContextMenuShowListener(new IContextMenuShowListener() {
                public void showContextMenu(CPDFPageView pv, CPDFBaseAnnotImpl annot, RectF r, ContextMenuType t) { }
                public void showContextMenu(CPDFPageView pv, ContextMenuType t, RectF r) {
                    if (t == ContextMenuType.ScreenShot) menus.add(r);
                }
                public void showContextMenu(CPDFPageView pv, ContextMenuType t, RectF r, CPDFEditSelections s) { }
                public void dismissContextMenu() { }
            });
        });
        readerView.setTouchMode(CPDFReaderView.TouchMode.SCREENSHOT);
        CPDFPageView page = pageView(readerView);
        float cx = page.getLeft() + page.getWidth() / 2f, cy = page.getTop() + page.getHeight() / 2f;
        // Drags a 120 px square centred on the page view.
        drag(readerView, cx - 60, cy - 60, cx + 60, cy + 60, 4);

        assertEquals(1, menus.size());
        RectF pdfRect = menus.get(0);
        // The ScreenShot menu gets the selection in page points: wider than 100 and straddling the
        // page's middle x of 306.
        assertTrue(pdfRect.toString(), pdfRect.width() > 100 && pdfRect.left < 306 && pdfRect.right > 306);
        Bitmap shown = snapshot(readerView);
        // Outside the selection the page is dimmed, so its corner is no longer white.
        assertNotEquals("outside dimmed", shown.getPixel(page.getLeft() + 5, page.getTop() + 5), Color.WHITE);
        assertNotEquals("inside kept", Color.BLACK, shown.getPixel((int) cx, (int) cy));
        // Passing 1 returns the selected area as a bitmap, whose centre shows the red content.
        Bitmap shot = page.getScreenshotBitmap(1);
        assertNotNull(shot);
        assertEquals(Color.RED, shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2));
    }

    @Test
    public void d16_selectionMovesResizesAndClears() throws Exception {
        List<RectF> menus = new ArrayList<>();
        CPDFReaderView readerView = openInActivity(makePdf(tmp.getRoot(), 3), view -> {
            view.setDoublePageMode(false);
            view.setContextMenuShowListener(new IContextMenuShowListener() {
                public void showContextMenu(CPDFPageView pv, CPDFBaseAnnotImpl annot, RectF r, ContextMenuType t) { }
                public void showContextMenu(CPDFPageView pv, ContextMenuType t, RectF r) { menus.add(r); }
                public void showContextMenu(CPDFPageView pv, ContextMenuType t, RectF r, CPDFEditSelections s) { }
                public void dismissContextMenu() { }
            });
        });
        readerView.setTouchMode(CPDFReaderView.TouchMode.SCREENSHOT);
        CPDFPageView page = pageView(readerView);
        // pt converts view pixels to page points, using the 612-point page width.
        float pt = 612f / page.getWidth();
        // The first drag creates a selection from (100, 100) to (220, 220); the second starts
        // inside it and moves it.
        drag(readerView, 100, 100, 220, 220, 4);
        drag(readerView, 160, 160, 190, 180, 4);
        // Moving by +30 px shifts left to (100 + 30) · pt while the 120 px width stays the same.
        assertEquals((100 + 30) * pt, menus.get(1).left, 1);
        assertEquals(120 * pt, menus.get(1).width(), 1);

        // This drag starts at the moved selection's bottom-right corner (250, 240), so it resizes
        // instead of moving.
        drag(readerView, 250, 240, 200, 190, 4);
        assertEquals(100 * pt, menus.get(2).width(), 1);

        // A tap away from the selection clears it; the snapshot draws a frame so the clearing
        // takes effect.
        tap(readerView, 20, 380);
        snapshot(readerView);
        assertNull(page.getScreenshotBitmap());
    }

    @Test
    public void d16_menuGoesBelowSelectionAtPageTop() throws Exception {
        CPDFReaderView readerView = openInActivity(makePdf(tmp.getRoot(), 3), view -> view.setDoublePageMode(false));
        // The helper's screenshot menu is replaced by a 100-by-150 px view, so the placement
        // depends only on that size.
        readerView.setContextMenuShowListener(new CPDFContextMenuShowHelper(readerView) {
            @Override
            public View getScreenShotContentView(CPDFPageView pageView, LayoutInflater inflater, RectF selectRect) {
                View menu = new View(readerView.getContext());
                menu.setMinimumWidth(100);
                menu.setMinimumHeight(150);
                return menu;
            }
        });
        readerView.setTouchMode(CPDFReaderView.TouchMode.SCREENSHOT);
        // The selection runs from y 20 to 140, too close to the top for a 150 px menu above it.
        drag(readerView, 100, 20, 220, 140, 4);

        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        int[] at = new int[2];
        readerView.getChild(0).getLocationInWindow(at);
        int menuTop = ((WindowManager.LayoutParams) menu.getContentView().getRootView().getLayoutParams()).y;
        // The menu goes below: the page's window y, plus the selection bottom of 140, plus a 20 dp
        // gap.
        assertEquals(at[1] + 140 + CPDFScreenUtils.dp2px(readerView.getContext(), 20), menuTop, 2);
    }

    @Test
    public void d16_screenshotInCropModeOnReadingColour() throws Exception {
        File pdf = makePdf(tmp.getRoot(), 1);
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            // The crop box spans x 100..500 and y 150..600.
            doc.getPage(0).setCropBox(new PDRectangle(100, 150, 400, 450));
            doc.save(pdf);
        }
        CPDFReaderView readerView = openInActivity(pdf, view -> view.setDoublePageMode(false));
        readerView.setCropMode(true);
        readerView.setReadBackgroundColor(Color.YELLOW);
        readerView.setTouchMode(CPDFReaderView.TouchMode.SCREENSHOT);
        settle();
        CPDFPage page = pdfPage(readerView);
        // The two corners are a 100-point square starting 6 points in from the crop box's left
        // edge.
        PointF from = readerView.convertPointFromPage(page, 106, 306);
        PointF to = readerView.convertPointFromPage(page, 206, 206);
        // The snapshot draws a frame after the drag so the selection is complete before the bitmap
        // is read.
        drag(readerView, from.x, from.y, to.x, to.y, 4);
        snapshot(readerView);

        // In this bitmap, blank areas show the yellow reading colour and only the top-right
        // quarter shows red content.
        Bitmap shot = pageView(readerView).getScreenshotBitmap(2);
        assertEquals(Color.YELLOW, shot.getPixel(shot.getWidth() / 4, shot.getHeight() / 4));
        assertEquals(Color.RED, shot.getPixel(shot.getWidth() * 3 / 4, shot.getHeight() / 4));
        assertEquals(Color.YELLOW, shot.getPixel(shot.getWidth() * 3 / 4, shot.getHeight() * 3 / 4));
    }

    @Test
    public void d17_magnifier() throws Exception {
        CPDFReaderView readerView = openInActivity(makePdf(tmp.getRoot(), 3), view -> view.setDoublePageMode(false));
        View page = readerView.getChild(0);
        // The loupe is shown and then pointed at page 0's centre.
        readerView.showMagnifierWindow();
        readerView.updateMagnifier(page.getLeft() + page.getWidth() / 2f, page.getTop() + page.getHeight() / 2f);
        settle();

        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(window);
        assertTrue(window.isShowing());
        View loupe = window.getContentView();
        // The popup content is measured and laid out by hand at the reader's size so it can be
        // drawn into a bitmap.
        loupe.measure(View.MeasureSpec.makeMeasureSpec(readerView.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(readerView.getHeight(), View.MeasureSpec.EXACTLY));
        loupe.layout(0, 0, readerView.getWidth(), readerView.getHeight());
        Bitmap shown = snapshot(loupe);
        // The magnified content is expected 150 px above the touch point, where it is red.
        assertEquals(Color.RED, shown.getPixel(page.getLeft() + page.getWidth() / 2, page.getTop() + page.getHeight() / 2 - 150));
        readerView.dismissMagnifierWindow();
        assertFalse(window.isShowing());
    }

    @Test
    public void d18_focusedAnnotationAboveKeyboard() throws Exception {
        File pdf = makePdf(tmp.getRoot(), 3);
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            // Page 0 becomes A5, which is narrower than the other pages.
            doc.getPage(0).setMediaBox(PDRectangle.A5);
            PDAnnotationSquare square = new PDAnnotationSquare();
            square.setRectangle(new PDRectangle(250, 40, 100, 60));
            square.setColor(new PDColor(new float[]{0, 0, 1}, PDDeviceRGB.INSTANCE));
            // The square needs a built appearance to be drawn. Its bottom edge is at y 40 and its
            // centre at (300, 70) on page 1.
            square.constructAppearances(doc);
            doc.getPage(1).getAnnotations().add(square);
            doc.save(pdf);
        }
        // pages as wide as the view, so the narrower first page is drawn at a larger scale
        CPDFReaderView readerView = openInActivity(pdf, view -> {
            view.setDoublePageMode(false);
            // With same-width pages on, the narrower page 0 is drawn at a larger scale.
            view.setPageSameWidth(true);
        });
        // In ANNOT mode a tap on the square selects it, which is what gets kept above the
        // keyboard.
        readerView.setViewMode(CPDFReaderView.ViewMode.ANNOT);
        readerView.setDisplayPageIndex(1, false);
        settle();
        CPDFPage page = readerView.getPDFDocument().pageAtIndex(1);
        PointF square = readerView.convertPointFromPage(page, 300, 70);
        // The tap point is converted from page space so it hits the square after the jump.
        tap(readerView, square.x, square.y);
        float offset = readerView.getOffsetVertical();

        int keyboard = 300;
        // 300 px is the assumed keyboard height that the focused annotation must stay above.
        readerView.setReadViewOffsetY(keyboard);
        settle();

        int[] at = new int[2];
        readerView.getLocationInWindow(at);
        float bottom = readerView.convertPointFromPage(page, 300, 40).y;
        assertTrue("scrolled", readerView.getOffsetVertical() > offset);
        // The square's bottom, in window coordinates, must land at the screen height minus the
        // keyboard, within 2 px.
        assertEquals(readerView.getResources().getDisplayMetrics().heightPixels - keyboard, bottom + at[1], 2);
    }

    @Test
    public void d3_pagedDoubleSnapsBackAtLastSpread() throws Exception {
        // Five pages, paged and double, make the spreads [0], [1, 2] and [3, 4], so page 3 is in
        // the last spread.
        CPDFReaderView readerView = openInActivity(makePdf(tmp.getRoot(), 5), view -> view.setContinueMode(false));
        readerView.setDisplayPageIndex(3);
        frames(readerView, 1000);
        // This is the settled offset of the last spread, which the view must return to.
        float aligned = readerView.getOffsetVertical();
        // drag back slowly, then flick forward and let go
        float x = readerView.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        // Drags down 60 px over 600 ms, then flicks back up 30 px in 30 ms and lets go at y 230.
        touch(readerView, down, MotionEvent.ACTION_DOWN, x, 200);
        for (int i = 1; i <= 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            touch(readerView, down, MotionEvent.ACTION_MOVE, x, 200 + 10 * i);
        }
        for (int i = 1; i <= 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            touch(readerView, down, MotionEvent.ACTION_MOVE, x, 260 - 10 * i);
        }
        // The finger ends 30 px below where it started while moving upward fast, toward a spread
        // that does not exist.
        touch(readerView, down, MotionEvent.ACTION_UP, x, 230);
        frames(readerView, 1500);

        // The view stays on page 3 and snaps back to the aligned offset, within 1 px.
        assertEquals(3, readerView.getPageNum());
        assertEquals(aligned, readerView.getOffsetVertical(), 1);
    }
}
