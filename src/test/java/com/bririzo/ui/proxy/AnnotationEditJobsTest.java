/*
 * Robolectric tests that open a generated PDF in a host Activity, place annotations on it through
 * the engine, and then drive the reader view with taps and drags the way a host app would. They
 * check editing of existing annotations, undo and redo, link, movie and note tap handling, host
 * subclasses in the registry, and how tool settings are saved and restored. Helpers from
 * ReaderTestSupport map page coordinates to view points (at), send gestures (tap, tapAt, drag,
 * dragAt), sample rendered pixels (shownAt, shown) and wait for queued work (settle). HostMenu
 * records what the view asks the context menu to do. The static HOOKS list is shared by the host
 * subclasses, so each test that reads it clears it first. Taps only select or edit annotations
 * after the view is in ANNOT mode, so most tests set that mode in setup before the first tap.
 */
package com.bririzo.ui.proxy;

import static com.bririzo.ui.ReaderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFBorderStyle;
import com.bririzo.core.annotation.CPDFFreetextAnnotation;
import com.bririzo.core.annotation.CPDFHighlightAnnotation;
import com.bririzo.core.annotation.CPDFInkAnnotation;
import com.bririzo.core.annotation.CPDFLineAnnotation;
import com.bririzo.core.annotation.CPDFMovieAnnotation;
import com.bririzo.core.annotation.CPDFSquareAnnotation;
import com.bririzo.core.annotation.CPDFStampAnnotation;
import com.bririzo.core.annotation.CPDFTextAnnotation;
import com.bririzo.core.annotation.CPDFTextAttribute;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.undo.CPDFUndoManager;
import com.bririzo.ui.attribute.CPDFAnnotAttribute;
import com.bririzo.ui.attribute.CPDFSquareAttr;
import com.bririzo.ui.attribute.IAttributeDataFether;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.edit.CPDFEditSelections;
import com.bririzo.ui.proxy.attach.CPDFSquareAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.IInkDrawCallback;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.IPDFErrorMessageCallback;
import com.bririzo.ui.reader.IReaderViewCallback;
import com.bririzo.ui.utils.CPDFWorker;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Jobs on existing annotations, undo and tool settings (jobs.md A14–A25, U1, U2, M3, M4), driven as a host drives the view. */
@RunWith(RobolectricTestRunner.class)
public class AnnotationEditJobsTest {
    /**
     * Each test gets a fresh folder for its generated PDFs, and JUnit deletes the folder
     * afterwards, so files never leak between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The page rect (PDF space, y up) of the square the tests put above the page's red square. */
    static final RectF SQUARE = new RectF(200, 700, 400, 600);

    /** The host's context menu: records what the view asks it to show. */
    static class HostMenu implements IContextMenuShowListener {
        /**
         * Holds ContextMenuType names in call order, plus "dismiss". Tests read the last entry to
         * learn the most recent menu, or clear the list to watch a single gesture.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Only the overload that carries an annotation sets this field. It therefore holds the
         * most recently selected annotation and stays null until something is selected.
         */
        CPDFBaseAnnotImpl annot;

        /**
         * The selection path: it keeps the annotation so tests can reach its engine object through
         * onGetAnnotation and check isFocused.
         */
        public void showContextMenu(CPDFPageView pageView, CPDFBaseAnnotImpl annot, RectF rect, ContextMenuType type) {
            this.annot = annot;
            events.add(type.name());
        }

        /**
         * Menus without an annotation record only their type.
         */
        public void showContextMenu(CPDFPageView pageView, ContextMenuType type, RectF rect) {
            events.add(type.name());
        }

        public void showContextMenu(CPDFPageView pageView, ContextMenuType type, RectF rect, CPDFEditSelections selections) {
            events.add(type.name());
        }

        /**
         * Recorded so a14 can check that deselecting closes the menu, and a18 can check that a
         * handle drag dismisses it first.
         */
        public void dismissContextMenu() {
            events.add("dismiss");
        }
    }

    /** Opens a one-page PDF in a host Activity after {@code annots} put annotations on its first page through the engine. */
    CPDFReaderView open(Consumer<CPDFPage> annots, CPDFReaderViewSetup setup) throws Exception {
        // A fresh single-page PDF for each call.
        return open(makePdf(tmp.getRoot(), 1), annots, setup);
    }

    CPDFReaderView open(File pdf, Consumer<CPDFPage> annots, CPDFReaderViewSetup setup) throws Exception {
        // The callback edits only page 0 of the engine document, and it runs inside openInActivity
        // before the test drives the view.
        return openInActivity(pdf, setup, document -> annots.accept(document.pageAtIndex(0)));
    }

    static CPDFSquareAnnotation addSquare(CPDFPage page, int color) {
        // The fill and border are set to one colour at full fill alpha, so a pixel sampled at the
        // centre (300, 650) reads exactly that colour. updateAp is called after every setter, the
        // same order the other builders in this class follow.
        CPDFSquareAnnotation square = (CPDFSquareAnnotation) page.addAnnot(CPDFAnnotation.Type.SQUARE);
        square.setRect(SQUARE);
        square.setBorderColor(color);
        square.setFillColor(color);
        square.setFillAlpha(255);
        square.updateAp();
        return square;
    }

    /** Half a focus node: the nodes sit that far outside an annotation's corners. */
    static float halfNode(CPDFReaderView readerView) {
        // A node is 20 dp across, so this returns 10 dp in pixels. At a density of 2, for example,
        // dp2px gives 40 and this returns 20.
        return com.bririzo.ui.utils.CPDFScreenUtils.dp2px(readerView.getContext(), 20f) / 2;
    }

    @Test
    public void a14_selectAndDeselect() throws Exception {
        HostMenu menu = new HostMenu();
        List<IPDFErrorMessageCallback.ErrorId> errors = new ArrayList<>();
        CPDFReaderView readerView = open(page -> addSquare(page, Color.BLUE), view -> {
            view.setContextMenuShowListener(menu);
            view.setPdfErrorMessageCallback(errors::add);
        });
        // Before any interaction the square is already drawn blue at its centre, so later pixel
        // changes come from the test's own actions.
        assertEquals(Color.BLUE, shownAt(readerView, 300, 650));

        PointF centre = at(readerView, 300, 650);
        // The view is still in its default mode, so the tap is refused: the host hears
        // CANNOT_EDIT_ANNOTATION and no Edit menu appears.
        tap(readerView, centre.x, centre.y);
        assertTrue(errors.contains(IPDFErrorMessageCallback.ErrorId.CANNOT_EDIT_ANNOTATION));
        assertFalse(menu.events.contains("Edit"));

        // The same tap after switching to ANNOT selects the square and opens the Edit menu.
        readerView.setViewMode(CPDFReaderView.ViewMode.ANNOT);
        tap(readerView, centre.x, centre.y);
        assertEquals("Edit", menu.events.get(menu.events.size() - 1));
        assertEquals(CPDFAnnotation.Type.SQUARE, menu.annot.onGetAnnotation().getType());
        assertTrue(menu.annot.isFocused());
        // the dashed frame runs through the corner nodes, half a node outside the annotation
        float node = halfNode(readerView);
        // SQUARE.left and SQUARE.top are page point (200, 700). Because PDF y runs upward, this is
        // the top-left corner on screen.
        PointF topLeft = at(readerView, SQUARE.left, SQUARE.top);
        int frameColor = Color.parseColor("#48B7F7");
        // Moving half a node up and left from that corner lands on the corner node, where the
        // selection frame colour shows.
        assertEquals(frameColor, shown(readerView).getPixel((int) (topLeft.x - node), (int) (topLeft.y - node)));

        // Page point (100, 100) is outside the square, so tapping there clears focus and dismisses
        // the menu.
        tapAt(readerView, 100, 100);
        assertFalse(menu.annot.isFocused());
        assertTrue(menu.events.contains("dismiss"));
        assertNotEquals(frameColor, shown(readerView).getPixel((int) (topLeft.x - node), (int) (topLeft.y - node)));
    }

    /** Opens the one-page PDF with a blue square in ANNOT mode and selects the square by a tap. */
    CPDFReaderView openSelected(HostMenu menu, CPDFReaderViewSetup setup) throws Exception {
        // setup runs after the listener and mode are set, so callers can add to or override both.
        CPDFReaderView readerView = open(page -> addSquare(page, Color.BLUE), view -> {
            view.setContextMenuShowListener(menu);
            view.setViewMode(CPDFReaderView.ViewMode.ANNOT);
            setup.apply(view);
        });
        // shown forces a render before focus is checked, so the selection state reflects a drawn
        // frame.
        tapAt(readerView, 300, 650);
        shown(readerView);
        assertTrue(menu.annot.isFocused());
        return readerView;
    }

    @Test
    public void a15_moveAndResize() throws Exception {
        HostMenu menu = new HostMenu();
        CPDFReaderView readerView = openSelected(menu, view -> { });
        // The engine annotation is read again after each drag, so the asserts see the rect that
        // the gestures wrote back.
        CPDFAnnotation square = menu.annot.onGetAnnotation();

        // Dragging from the centre moves the whole square. Its centre y goes from 650 to 450, and
        // its width of 200 stays the same, with 3 units of tolerance.
        dragAt(readerView, 300, 650, 300, 450);
        RectF moved = square.getRect();
        assertEquals(450, moved.centerY(), 3);
        assertEquals(200, moved.width(), 3);
        assertEquals(Color.BLUE, shownAt(readerView, 300, 450));
        // y 680 lay inside the old rect (600..700) but is outside the moved one (400..500), so the
        // old spot must have been repainted.
        assertNotEquals(Color.BLUE, shownAt(readerView, 300, 680));
        assertEquals("Edit", menu.events.get(menu.events.size() - 1));

        // the bottom-right node: a corner drag resizes
        float node = halfNode(readerView);
        // After the move the rect's right and bottom are page (400, 400), which is the
        // bottom-right corner on screen. The target lies 100 page units to the right of it.
        PointF corner = at(readerView, moved.right, moved.bottom);
        PointF out = at(readerView, moved.right + 100, moved.bottom);
        // Both ends are offset by half a node down and right, so the press hits the corner node
        // rather than the body. That makes this a resize: the width goes from 200 to 300.
        drag(readerView, corner.x + node, corner.y + node, out.x + node, out.y + node, 5);
        assertEquals(300, square.getRect().width(), 3);
        // Page x 450 lies inside the widened rect, which now spans 200..500.
        assertEquals(Color.BLUE, shownAt(readerView, moved.right + 50, 450));
    }

    @Test
    public void a15_soundIconDrawnWhileMoveSaves() throws Exception {
        HostMenu menu = new HostMenu();
        CPDFAnnotation[] sound = new CPDFAnnotation[1];
        CPDFReaderView readerView = open(page -> {
            sound[0] = page.addAnnot(CPDFAnnotation.Type.SOUND);
            // A 20 by 20 sound icon centred on page (100, 700). No updateAp is called; the test
            // relies on the icon bitmap instead.
            sound[0].setRect(new RectF(90, 710, 110, 690));
        }, view -> {
            view.setContextMenuShowListener(menu);
            view.setViewMode(CPDFReaderView.ViewMode.ANNOT);
        });
        tapAt(readerView, 100, 700);
        shown(readerView);
        assertTrue(menu.annot.isFocused());

        // the worker is still busy with an earlier job when the finger lifts, and saves the move once the page redraws
        CountDownLatch redrawing = new CountDownLatch(1);
        // A blocking job holds the worker until the latch drops or 5 seconds pass. Its Boolean
        // result is whether the latch was reached.
        readerView.equeueJob(new CPDFWorker.Job<Boolean>() {
            public Boolean doInBackground() {
                try {
                    return redrawing.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        });
        PointF from = at(readerView, 100, 700);
        PointF to = at(readerView, 100, 500);
        // All three events share one down time, so they form a single gesture: press, one jump to
        // the target, lift.
        long down = SystemClock.uptimeMillis();
        touch(readerView, down, MotionEvent.ACTION_DOWN, from.x, from.y);
        touch(readerView, down, MotionEvent.ACTION_MOVE, to.x, to.y);
        touch(readerView, down, MotionEvent.ACTION_UP, to.x, to.y);
        // the icon (the one bitmap drawn with a paint) stays usable while the save runs
        Bitmap frame = Bitmap.createBitmap(readerView.getWidth(), readerView.getHeight(), Bitmap.Config.ARGB_8888);
        // A canvas that intercepts drawBitmap. The only call with a non-null paint is taken as the
        // icon draw; it releases the blocked job and then spins for up to a second, so the save
        // can run in the middle of the draw.
        readerView.draw(new Canvas(frame) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                if (paint != null) {
                    redrawing.countDown();
                    long until = System.currentTimeMillis() + 1000;
                    while (!bitmap.isRecycled() && System.currentTimeMillis() < until) {
                        Thread.yield();
                    }
                }
                // Drawing then continues with the same bitmap, so the icon has to stay usable even
                // if the save ran during the wait.
                super.drawBitmap(bitmap, src, dst, paint);
            }
        });
        // Waits until the queued save has run. The icon's centre then moves from 700 to 500.
        settle();
        assertEquals(500, sound[0].getRect().centerY(), 3);
    }

    @Test
    public void a21_changeProperties() throws Exception {
        HostMenu menu = new HostMenu();
        CPDFReaderView readerView = openSelected(menu, view -> { });
        CPDFSquareAnnotation square = (CPDFSquareAnnotation) menu.annot.onGetAnnotation();
        // The colours are changed on the engine object directly. onAnnotAttrChange tells the
        // annotation's impl, and invalidate makes the next render show green.
        square.setFillColor(Color.GREEN);
        square.setBorderColor(Color.GREEN);
        square.updateAp();
        menu.annot.onAnnotAttrChange();
        pageView(readerView).invalidate();
        assertEquals(Color.GREEN, shownAt(readerView, 300, 650));
    }

    @Test
    public void a22_delete() throws Exception {
        HostMenu menu = new HostMenu();
        CPDFReaderView readerView = openSelected(menu, view -> { });
        CPDFPage page = pdfPage(readerView);
        // Deletion goes through the page view. settle waits for the queued work before the page
        // count is read.
        pageView(readerView).deleteAnnotation(menu.annot);
        settle();
        assertEquals(0, page.getAnnotCount());
        assertNotEquals(Color.BLUE, shownAt(readerView, 300, 650));
    }

    @Test
    public void u1_undoRedoAnnotationChanges() throws Exception {
        HostMenu menu = new HostMenu();
        List<String> history = new ArrayList<>();
        CPDFReaderView readerView = openSelected(menu, view -> {
            // History is switched on before any change, so the first attribute change is recorded.
            view.getUndoManager().enable(true);
            // Each history event is logged as "operation type", so the final list shows the order
            // of operations.
            view.getUndoManager().addOnUndoHistoryChangeListener((manager, operation, type) -> history.add(operation + " " + type));
        });
        CPDFUndoManager undo = readerView.getUndoManager();
        CPDFSquareAnnotation square = (CPDFSquareAnnotation) menu.annot.onGetAnnotation();
        square.setFillColor(Color.GREEN);
        square.updateAp();
        menu.annot.onAnnotAttrChange();
        settle();
        assertEquals(Color.GREEN, shownAt(readerView, 300, 650));
        // One attribute change gives exactly one entry.
        assertEquals("[ATTRIBUTE SQUARE]", history.toString());

        // Undo and redo of the attribute change each add another ATTRIBUTE entry, which is why
        // three of them open the expected history below.
        undo.undo();
        settle();
        assertEquals(Color.BLUE, shownAt(readerView, 300, 650));
        assertTrue(undo.canRedo());
        undo.redo();
        settle();
        assertEquals(Color.GREEN, shownAt(readerView, 300, 650));

        CPDFPage page = pdfPage(readerView);
        // getAnnotImpl finds the impl for the engine annotation, since the page view deletes by
        // impl.
        pageView(readerView).deleteAnnotation(pageView(readerView).getAnnotImpl(square));
        settle();
        assertEquals(0, page.getAnnotCount());
        // Undoing the removal logs INSERT and restores the square with its last colour, green.
        // Redoing logs REMOVE again.
        undo.undo();
        settle();
        assertEquals(1, page.getAnnotCount());
        assertEquals(Color.GREEN, shownAt(readerView, 300, 650));
        undo.redo();
        settle();
        assertEquals(0, page.getAnnotCount());
        // With the square gone, the page's white background shows at its centre.
        assertEquals(Color.WHITE, shownAt(readerView, 300, 650));
        assertEquals("[ATTRIBUTE SQUARE, ATTRIBUTE SQUARE, ATTRIBUTE SQUARE, REMOVE SQUARE, INSERT SQUARE, REMOVE SQUARE]",
                history.toString());
    }

    @Test
    public void u1_restoredAnnotationOutlivesClearedHistory() throws Exception {
        HostMenu menu = new HostMenu();
        CPDFReaderView readerView = openSelected(menu, view -> view.getUndoManager().enable(true));
        CPDFBaseAnnotImpl square = menu.annot;
        pageView(readerView).deleteAnnotation(square);
        settle();
        readerView.getUndoManager().undo();
        settle();
        // After undo the square is reinserted, so its current engine object is looked up again
        // through getAnnotImpl instead of reusing the deleted one.
        CPDFAnnotation restored = pageView(readerView).getAnnotImpl(square.onGetAnnotation()).onGetAnnotation();
        // leaving annotation mode clears the history, redo entries included
        readerView.setViewMode(CPDFReaderView.ViewMode.VIEW);
        settle();
        // Clearing the history must not invalidate the restored annotation or stop it from
        // drawing.
        assertTrue(restored.isValid());
        assertEquals(Color.BLUE, shownAt(readerView, 300, 650));
    }

    @Test
    public void a16_reshapeLine() throws Exception {
        HostMenu menu = new HostMenu();
        CPDFReaderView readerView = open(page -> {
            CPDFLineAnnotation line = (CPDFLineAnnotation) page.addAnnot(CPDFAnnotation.Type.LINE);
            // The rect pads the segment from (200, 650) to (400, 650) by 5 units on every side,
            // which covers the 6-unit stroke.
            line.setRect(new RectF(195, 655, 405, 645));
            line.setLinePoints(new PointF(200, 650), new PointF(400, 650));
            line.setBorderColor(Color.BLUE);
            CPDFBorderStyle style = new CPDFBorderStyle();
            style.setBorderWidth(6);
            line.setBorderStyle(style);
            line.updateAp();
        }, view -> {
            view.setContextMenuShowListener(menu);
            view.setViewMode(CPDFReaderView.ViewMode.ANNOT);
        });
        tapAt(readerView, 300, 650);
        shown(readerView);
        assertEquals("Edit", menu.events.get(menu.events.size() - 1));
        CPDFLineAnnotation line = (CPDFLineAnnotation) menu.annot.onGetAnnotation();

        // the end node sits half a node beyond the end point, along the line
        float node = halfNode(readerView);
        PointF end = at(readerView, 400, 650);
        PointF to = at(readerView, 400, 750);
        // The line is horizontal, so the end node sits half a node to the right of the end point.
        // Only x gets the offset, and the drag moves it 100 page units up.
        drag(readerView, end.x + node, end.y, to.x + node, to.y, 5);
        PointF[] points = line.getLinePoints();
        // The start point must stay where it was (tolerance 1), while the end follows the drag to
        // (400, 750) (tolerance 3).
        assertEquals(200, points[0].x, 1);
        assertEquals(650, points[0].y, 1);
        assertEquals(400, points[1].x, 3);
        assertEquals(750, points[1].y, 3);
        // (300, 700) is the midpoint of the new segment. (380, 650) lay on the old segment only,
        // so it must no longer be blue.
        assertEquals(Color.BLUE, shownAt(readerView, 300, 700));
        assertNotEquals(Color.BLUE, shownAt(readerView, 380, 650));
    }

    /** Opens a page holding one APPROVED stamp and selects the stamp by a tap. */
    CPDFReaderView openSelectedStamp(HostMenu menu) throws Exception {
        CPDFReaderView readerView = open(page -> {
            CPDFStampAnnotation stamp = (CPDFStampAnnotation) page.addAnnot(CPDFAnnotation.Type.STAMP);
            stamp.setRect(new RectF(200, 350, 400, 300));
            stamp.setStandardStamp(CPDFStampAnnotation.StandardStamp.APPROVED);
            stamp.updateAp();
        }, view -> {
            view.setContextMenuShowListener(menu);
            view.setViewMode(CPDFReaderView.ViewMode.ANNOT);
        });
        // The stamp's centre is computed from the rect read back from the page, not from the rect
        // that was set.
        RectF r = pdfPage(readerView).getAnnotations().get(0).getRect();
        tapAt(readerView, r.centerX(), r.centerY());
        shown(readerView);
        return readerView;
    }

    /** The host switches the stamp's rotate handle on; returns the handle's centre in reader view coordinates. */
    static PointF rotateHandle(CPDFReaderView readerView, CPDFStampAnnotImpl impl) throws Exception {
        impl.setEnableRotate(true);
        // The handle's rect is read only after a render with rotation enabled.
        shown(readerView);
        // rotateBitmapRect is private, so reflection reads it. Its coordinates are relative to the
        // page view.
        java.lang.reflect.Field handle = CPDFStampAnnotImpl.class.getDeclaredField("rotateBitmapRect");
        handle.setAccessible(true);
        RectF rotate = (RectF) handle.get(impl);
        View page = readerView.getChild(0);
        // Adding the page child's left and top turns page-view coordinates into reader view
        // coordinates, which is what tap and drag take.
        return new PointF(page.getLeft() + rotate.centerX(), page.getTop() + rotate.centerY());
    }

    @Test
    public void a17_rotateAndScaleStamp() throws Exception {
        HostMenu menu = new HostMenu();
        CPDFReaderView readerView = openSelectedStamp(menu);
        CPDFAnnotation stamp = pdfPage(readerView).getAnnotations().get(0);
        RectF r = stamp.getRect();
        // RectF here holds PDF rects with top above bottom, so height() is negative. That is why
        // the absolute value is used: a 200 by 50 stamp gives an aspect of 4.
        float aspect = r.width() / Math.abs(r.height());
        CPDFStampAnnotImpl impl = (CPDFStampAnnotImpl) menu.annot;

        // a corner drag scales with the aspect kept
        float node = halfNode(readerView);
        PointF corner = at(readerView, r.right, r.bottom);
        PointF out = at(readerView, r.right + 100, r.bottom - 50);
        // A corner drag to 100 units right and 50 lower, offset by half a node as in a15, scales
        // the stamp. The width must grow by more than 50 while the aspect stays within 0.1.
        drag(readerView, corner.x + node, corner.y + node, out.x + node, out.y + node, 5);
        shown(readerView);
        RectF scaled = stamp.getRect();
        assertTrue(scaled.toString(), scaled.width() > r.width() + 50);
        assertEquals(aspect, scaled.width() / Math.abs(scaled.height()), 0.1);

        // dragging the rotate handle to the right of the centre turns the stamp a quarter
        PointF handle = rotateHandle(readerView, impl);
        PointF middle = at(readerView, scaled.centerX(), scaled.centerY());
        // The drag goes from the handle to 100 px to the right of the stamp's centre, in 8 steps.
        drag(readerView, handle.x, handle.y, middle.x + 100, middle.y, 8);
        // Adding 360 before the modulo maps a negative result such as -90 onto 270.
        assertEquals(270, (stamp.getRotation() + 360) % 360, 2);
        RectF turned = stamp.getRect();
        // A quarter turn swaps the sides: the new height matches the old width, and the new width
        // matches the old height, within 10.
        assertEquals(scaled.width(), Math.abs(turned.height()), 10);
        assertEquals(Math.abs(scaled.height()), turned.width(), 10);
    }

    /** Pressing the rotate handle and letting go without turning leaves the stamp as it was. */
    @Test
    public void a17_rotateHandleReleasedUnturned() throws Exception {
        HostMenu menu = new HostMenu();
        CPDFReaderView readerView = openSelectedStamp(menu);
        CPDFAnnotation stamp = pdfPage(readerView).getAnnotations().get(0);
        RectF r = stamp.getRect();
        PointF handle = rotateHandle(readerView, (CPDFStampAnnotImpl) menu.annot);
        // A tap is a press and release with no move, so neither the rotation nor the rect may
        // change.
        tap(readerView, handle.x, handle.y);
        assertEquals(0, stamp.getRotation());
        assertEquals(r, stamp.getRect());
    }

    @Test
    public void a18_adjustMarkupTextRange() throws Exception {
        File pdf = makeTextPdf(new File(tmp.getRoot(), "text.pdf"), 24, 100, new String[][]{{"700", "Hello brave new world"}});
        HostMenu menu = new HostMenu();
        // Page rect covering the first word of the text line. Its top 722 and bottom 695 bracket y
        // 708, the height used for the taps.
        RectF hello = new RectF(100, 722, 155, 695);
        CPDFReaderView readerView = open(pdf, page -> {
            CPDFHighlightAnnotation highlight = (CPDFHighlightAnnotation) page.addAnnot(CPDFAnnotation.Type.HIGHLIGHT);
            highlight.setRect(hello);
            highlight.setQuadRects(new RectF[]{hello});
            highlight.setColor(Color.YELLOW);
            highlight.setAlpha(128);
            highlight.updateAp();
        }, view -> {
            view.setContextMenuShowListener(menu);
            view.setViewMode(CPDFReaderView.ViewMode.ANNOT);
        });
        // (127, 708) lies inside the quad, so the tap selects the highlight.
        tapAt(readerView, 127, 708);
        shown(readerView);
        assertEquals("Edit", menu.events.get(menu.events.size() - 1));
        CPDFHighlightAnnotation highlight = (CPDFHighlightAnnotation) menu.annot.onGetAnnotation();

        // the right handle hangs below the quad's right end; drag it to the end of "world"
        float bar = 20;
        PointF end = at(readerView, hello.right, hello.bottom);
        PointF world = at(readerView, 335, 708);
        // The events are cleared first, so entry 0 is the first menu event caused by the drag.
        menu.events.clear();
        // Dragging the handle out to x 335 must keep one quad with its left edge at 100. Its right
        // edge must pass 320, and the annotation rect must still cover it.
        drag(readerView, end.x + bar, end.y + bar, world.x + bar, world.y + bar, 6);
        RectF[] quads = highlight.getQuadRects();
        assertEquals(1, quads.length);
        assertEquals(100, quads[0].left, 2);
        assertTrue(quads[0].toString(), quads[0].right > 320);
        assertTrue(highlight.getRect().right >= quads[0].right);
        assertEquals("dismiss", menu.events.get(0));
        assertEquals("Edit", menu.events.get(menu.events.size() - 1));
    }

    /** One horizontal blue ink stroke across page x 200..400 at y 650. */
    static void addInk(CPDFPage page) {
        CPDFInkAnnotation ink = (CPDFInkAnnotation) page.addAnnot(CPDFAnnotation.Type.INK);
        // 21 points spaced 10 apart span x 200..400 exactly.
        PointF[] stroke = new PointF[21];
        for (int i = 0; i < stroke.length; i++) {
            stroke[i] = new PointF(200 + 10 * i, 650);
        }
        ink.setInkPath(new PointF[][]{stroke});
        // The rect pads the stroke by 4 units horizontally and by 20 above and below.
        ink.setRect2(new RectF(196, 670, 404, 630));
        ink.setColor(Color.BLUE);
        ink.setBorderWidth(4);
        ink.updateAp();
    }

    @Test
    public void a19_eraseInk() throws Exception {
        HostMenu menu = new HostMenu();
        CPDFReaderView readerView = open(AnnotationEditJobsTest::addInk, view -> {
            view.setContextMenuShowListener(menu);
            view.setViewMode(CPDFReaderView.ViewMode.ANNOT);
        });
        CPDFInkAnnotation ink = (CPDFInkAnnotation) pdfPage(readerView).getAnnotations().get(0);
        // (a) rubbing across the stroke in ERASE_INK cuts it in two
        assertEquals(Color.BLUE, shownAt(readerView, 300, 650));
        // In ERASE_INK mode a drag rubs out the ink it crosses instead of selecting or moving.
        readerView.setTouchMode(CPDFReaderView.TouchMode.ERASE_INK);
        PointF from = at(readerView, 300, 655);
        PointF to = at(readerView, 300, 560);
        // A vertical pass at x 300 from 655 down to 560 crosses the stroke once. The stroke splits
        // into a left path ending before 300 and a right path starting after it.
        drag(readerView, from.x, from.y, to.x, to.y, 8);
        PointF[][] path = ink.getInkPath();
        assertEquals(2, path.length);
        assertTrue(path[0][path[0].length - 1].x < 300);
        assertTrue(path[1][0].x > 300);
        assertEquals(Color.BLUE, shownAt(readerView, 220, 650));
        assertNotEquals(Color.BLUE, shownAt(readerView, 300, 650));

        // (b) on the selected ink, the host switches to DRAW, a stroke is drawn and saved
        readerView.setTouchMode(CPDFReaderView.TouchMode.BROWSE);
        tapAt(readerView, 220, 650);
        shown(readerView);
        CPDFInkAnnotImpl impl = (CPDFInkAnnotImpl) menu.annot;
        impl.setMode(IInkDrawCallback.Mode.DRAW);
        // In DRAW mode the drag adds a stroke at y 700. onSave writes it into the annotation as a
        // third path.
        dragAt(readerView, 250, 700, 350, 700);
        impl.onSave();
        path = ink.getInkPath();
        assertEquals(3, path.length);
        assertEquals(700, path[2][0].y, 3);
    }

    /** Erasing on a selected ink after an undo starts new history, so no redo can bring the stroke back over the erase. */
    @Test
    public void a19_eraseAfterUndoEndsRedo() throws Exception {
        HostMenu menu = new HostMenu();
        CPDFReaderView readerView = open(AnnotationEditJobsTest::addInk, view -> {
            view.setContextMenuShowListener(menu);
            view.setViewMode(CPDFReaderView.ViewMode.ANNOT);
        });
        tapAt(readerView, 220, 650);
        shown(readerView);
        CPDFInkAnnotImpl impl = (CPDFInkAnnotImpl) menu.annot;
        impl.setMode(IInkDrawCallback.Mode.DRAW);
        dragAt(readerView, 250, 700, 350, 700);
        // The undo leaves the drawn stroke available for redo. The erase that follows must discard
        // that redo entry.
        impl.onUndo();
        impl.setMode(IInkDrawCallback.Mode.ERASE);
        dragAt(readerView, 300, 655, 300, 560);
        assertFalse(impl.canRedo());
    }

    @Test
    public void a20_editFreeText() throws Exception {
        HostMenu menu = new HostMenu();
        CPDFReaderView readerView = open(page -> {
            CPDFFreetextAnnotation text = (CPDFFreetextAnnotation) page.addAnnot(CPDFAnnotation.Type.FREETEXT);
            // A 20-point Helvetica blue appearance is set before the content, so the text box is
            // laid out in that font.
            text.setFreetextDa(new CPDFTextAttribute("Helvetica", 20, Color.BLUE));
            text.setContentAndRect("Old", SQUARE);
            text.updateAp();
        }, view -> {
            view.setContextMenuShowListener(menu);
            view.setViewMode(CPDFReaderView.ViewMode.ANNOT);
        });
        tapAt(readerView, 300, 650);
        shown(readerView);
        CPDFFreetextAnnotation text = (CPDFFreetextAnnotation) menu.annot.onGetAnnotation();

        // The host opens the inline editor. The view answers with a FreeTextEdit menu event once
        // queued work has run.
        pageView(readerView).createInputBox(menu.annot, IContextMenuShowListener.ContextMenuType.FreeTextEdit);
        settle();
        assertEquals("FreeTextEdit", menu.events.get(menu.events.size() - 1));
        // editText is private, so reflection reaches the editor to check its visibility and to
        // type into it.
        java.lang.reflect.Field field = CPDFPageView.class.getDeclaredField("editText");
        field.setAccessible(true);
        android.widget.EditText editor = (android.widget.EditText) field.get(pageView(readerView));
        assertEquals(View.VISIBLE, editor.getVisibility());
        assertEquals("Old", editor.getText().toString());
        editor.setText("New words");
        // Tapping outside the annotation commits the typed text to the engine annotation and hides
        // the editor.
        tapAt(readerView, 100, 100);
        assertEquals("New words", text.getContent());
        assertNotEquals(View.VISIBLE, editor.getVisibility());
    }

    @Test
    public void a23_followLink() throws Exception {
        File pdf = makePdf(tmp.getRoot(), 2);
        // PDFBox writes the two links into the file before the reader opens it. PDRectangle takes
        // (x, y, width, height), so the links cover page 200..400 × 600..700 and 200..400 ×
        // 100..200.
        try (PDDocument document = Loader.loadPDF(pdf)) {
            PDAnnotationLink toPage = new PDAnnotationLink();
            toPage.setRectangle(new PDRectangle(200, 600, 200, 100));
            PDPageFitDestination destination = new PDPageFitDestination();
            // The destination is page index 1, the second page. The test later expects getPageNum
            // to report that same index.
            destination.setPage(document.getPage(1));
            toPage.setDestination(destination);
            PDAnnotationLink toWeb = new PDAnnotationLink();
            toWeb.setRectangle(new PDRectangle(200, 100, 200, 100));
            PDActionURI uri = new PDActionURI();
            uri.setURI("https://example.com/doc");
            toWeb.setAction(uri);
            document.getPage(0).getAnnotations().add(toPage);
            document.getPage(0).getAnnotations().add(toWeb);
            document.save(pdf);
        }
        List<IPDFErrorMessageCallback.ErrorId> errors = new ArrayList<>();
        List<Integer> moved = new ArrayList<>();
        CPDFReaderView readerView = open(pdf, page -> { }, view -> {
            view.setPdfErrorMessageCallback(errors::add);
            // The callback records every page the view moves to, so the internal link can be
            // checked.
            view.setReaderViewCallback(new IReaderViewCallback() {
                public void onTapMainDocArea() { }
                public void onMoveToChild(int page) { moved.add(page); }
                public void onEndScroll() { }
                public void onScrolling() { }
                public void onRecordLastJumpPageNum(int page) { }
            });
        });
        // no app takes the link: the host hears of it
        PointF web = at(readerView, 300, 150);
        tap(readerView, web.x, web.y);
        // With no activity able to handle https, the tap produces exactly one NO_BROWSE_APP error
        // and nothing else.
        assertEquals(List.of(IPDFErrorMessageCallback.ErrorId.NO_BROWSE_APP), errors);
        Activity activity = (Activity) readerView.getContext();
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("https");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        // A browser activity with a VIEW/https filter in the DEFAULT category is registered in
        // Robolectric's package manager. The second tap can then resolve the intent.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        tap(readerView, web.x, web.y);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/doc", started.getDataString());

        // The internal link moves the view to page index 1 and reports it through onMoveToChild.
        tapAt(readerView, 300, 650);
        assertEquals(1, readerView.getPageNum());
        assertTrue(moved.toString(), moved.contains(1));
    }

    /** What the host's subclasses were asked to do. */
    static final List<String> HOOKS = new ArrayList<>();

    /**
     * Registered for text notes in a24. It records the tap instead of opening the note.
     */
    public static class NoteOpener extends CPDFTextAnnotImpl {
        @Override
        protected void onTouchTextAnnot(CPDFTextAnnotation textAnnotation) {
            HOOKS.add("note " + textAnnotation.getType());
        }
    }

    /**
     * Registered for movies in a24. It records the tap instead of playing the movie.
     */
    public static class MoviePlayer extends CPDFMovieAnnotImpl {
        @Override
        public void onTouchMovieAnnot(CPDFMovieAnnotation annotation) {
            HOOKS.add("movie " + annotation.getType());
        }
    }

    @Test
    public void a24_noteAndMovieTapHooks() throws Exception {
        HOOKS.clear();
        File pdf = makePdf(tmp.getRoot(), 1);
        try (PDDocument document = Loader.loadPDF(pdf)) {
            // The movie annotation is written as a raw dictionary with the Movie subtype.
            COSDictionary movie = new COSDictionary();
            movie.setItem(COSName.TYPE, COSName.ANNOT);
            movie.setName(COSName.SUBTYPE, "Movie");
            PDAnnotation annotation = PDAnnotation.createAnnotation(movie);
            annotation.setRectangle(new PDRectangle(200, 100, 200, 100));
            document.getPage(0).getAnnotations().add(annotation);
            document.save(pdf);
        }
        CPDFReaderView readerView = open(pdf, page -> {
            CPDFTextAnnotation note = (CPDFTextAnnotation) page.addAnnot(CPDFAnnotation.Type.TEXT);
            note.setRect(new RectF(280, 670, 320, 630));
            note.setColor(Color.YELLOW);
            note.updateAp();
        }, view -> view.getAnnotImplRegistry()
                .registImpl(CPDFTextAnnotation.class, NoteOpener.class)
                .registImpl(CPDFMovieAnnotation.class, MoviePlayer.class));
        PointF movie = at(readerView, 300, 150);
        // The movie hook fires in the default view mode, before ANNOT is set.
        tap(readerView, movie.x, movie.y);
        assertEquals(List.of("movie MOVIE"), HOOKS);
        readerView.setViewMode(CPDFReaderView.ViewMode.ANNOT);
        // the note is an icon at the top left of the rect given
        PointF note = at(readerView, 288, 662);
        tap(readerView, note.x, note.y);
        assertEquals(List.of("movie MOVIE", "note TEXT"), HOOKS);
    }

    /**
     * Logs each event action, then calls super, so the normal square creation still happens.
     */
    public static class HostSquareHelper extends CPDFSquareAnnotAttachHelper {
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            HOOKS.add("helper " + event.getAction());
            return super.onTouchEvent(event);
        }
    }

    /**
     * Adds nothing; a24's m4 counterpart uses it only to check that the registry builds the
     * registered class.
     */
    public static class HostSquareImpl extends CPDFSquareAnnotImpl {
    }

    @Test
    public void m4_hostClassesAtWork() throws Exception {
        HOOKS.clear();
        CPDFReaderView readerView = open(page -> { }, view -> {
            view.getAnnotImplRegistry()
                    .registImpl(CPDFSquareAnnotation.class, HostSquareImpl.class)
                    .registAttachHelper(CPDFSquareAnnotation.class, HostSquareHelper.class);
            view.setViewMode(CPDFReaderView.ViewMode.ANNOT);
        });
        readerView.setTouchMode(CPDFReaderView.TouchMode.ADD_ANNOT);
        // ADD_ANNOT with SQUARE focused turns the next drag into a new square.
        readerView.setCurrentFocusedType(CPDFAnnotation.Type.SQUARE);
        List<CPDFBaseAnnotImpl> added = new ArrayList<>();
        readerView.setPdfAddAnnotCallback((pageView, impl) -> added.add(impl));
        dragAt(readerView, 200, 700, 400, 600);
        assertTrue(HOOKS.toString(), HOOKS.contains("helper " + MotionEvent.ACTION_DOWN));
        assertTrue(HOOKS.toString(), HOOKS.contains("helper " + MotionEvent.ACTION_UP));
        assertEquals(1, added.size());
        // The exact class is checked, so a default impl returned by the registry would fail the
        // test.
        assertEquals(HostSquareImpl.class, added.get(0).getClass());
        assertEquals(1, pdfPage(readerView).getAnnotCount());
    }

    /** One tool setting of each *Attr class, in a fixed order. */
    static int[] settings(CPDFAnnotAttribute a) {
        // One value per attribute class. Each index matches the offset change uses: index n holds
        // base + n, except index 9, which is the freetext alpha.
        return new int[]{a.getHighlightAttr().getColor(), a.getUnderlineAttr().getColor(), a.getStrikeoutAttr().getColor(),
                a.getSquigglyAttr().getColor(), a.getTextAttr().getColor(), a.getInkAttr().getColor(),
                a.getSquareAttr().getBorderColor(), a.getCircleAttr().getBorderColor(), a.getLineAttr().getBorderColor(),
                a.getFreetextAttr().getAlpha(), a.getRedactionAttr().getFillColor(), a.getCheckboxAttr().getBorderColor(),
                a.getRadiobuttonAttr().getBorderColor(), a.getTextfieldAttr().getBorderColor(),
                a.getSignatureWidgetAttr().getBorderColor(), a.getListboxAttr().getBorderColor(),
                a.getComboboxAttr().getBorderColor(), a.getPushButtonAttr().getBorderColor()};
    }

    static void change(CPDFAnnotAttribute a, int base) {
        a.getHighlightAttr().setColor(base);
        a.getUnderlineAttr().setColor(base + 1);
        a.getStrikeoutAttr().setColor(base + 2);
        a.getSquigglyAttr().setColor(base + 3);
        a.getTextAttr().setColor(base + 4);
        a.getInkAttr().setColor(base + 5);
        a.getSquareAttr().setBorderColor(base + 6);
        a.getCircleAttr().setBorderColor(base + 7);
        a.getLineAttr().setBorderColor(base + 8);
        // Alpha is set to a fixed 99 rather than base + 9, so slot 9 is the same for both bases
        // used in m3.
        a.getFreetextAttr().setAlpha(99);
        a.getRedactionAttr().setFillColor(base + 10);
        a.getCheckboxAttr().setBorderColor(base + 11);
        a.getRadiobuttonAttr().setBorderColor(base + 12);
        a.getTextfieldAttr().setBorderColor(base + 13);
        a.getSignatureWidgetAttr().setBorderColor(base + 14);
        a.getListboxAttr().setBorderColor(base + 15);
        a.getComboboxAttr().setBorderColor(base + 16);
        a.getPushButtonAttr().setBorderColor(base + 17);
    }

    /** The host's own store for the reader attributes. */
    static class MapFetcher implements IAttributeDataFether {
        final Map<String, Object> values = new HashMap<>();

        private <T> T get(String module, String key, T defaultValue) {
            // Keys are module + "/" + key. An int default is boxed, so a missing key returns that
            // default unchanged.
            @SuppressWarnings("unchecked") T value = (T) values.get(module + "/" + key);
            return value == null ? defaultValue : value;
        }

        public int getIntValue(String m, String k, int d) { return get(m, k, d); }
        public void setIntValue(String m, String k, int v) { values.put(m + "/" + k, v); }
        public float getFloatValue(String m, String k, float d) { return get(m, k, d); }
        public void setFloatValue(String m, String k, float v) { values.put(m + "/" + k, v); }
        public long getLongValue(String m, String k, long d) { return get(m, k, d); }
        public void setLongValue(String m, String k, long v) { values.put(m + "/" + k, v); }
        public boolean getBooleanValue(String m, String k, boolean d) { return get(m, k, d); }
        public void setBooleanValue(String m, String k, boolean v) { values.put(m + "/" + k, v); }
        public String getString(String m, String k, String d) { return get(m, k, d); }
        public void setString(String m, String k, String v) { values.put(m + "/" + k, v); }
    }

    @Test
    public void m3_saveAndRestoreToolSettings() {
        // the default store: a later reader view starts with what an earlier one saved
        CPDFReaderView first = new CPDFReaderView(Robolectric.buildActivity(Activity.class).setup().get());
        int[] defaults = settings(first.getReaderAttribute().getAnnotAttribute());
        change(first.getReaderAttribute().getAnnotAttribute(), 0x102030);
        int[] changed = settings(first.getReaderAttribute().getAnnotAttribute());
        assertFalse(Arrays.equals(defaults, changed));
        // Saving after the change is what makes the second view start with the changed values
        // instead of the defaults.
        first.saveReaderAttribute();
        CPDFReaderView second = new CPDFReaderView(Robolectric.buildActivity(Activity.class).setup().get());
        assertArrayEquals(changed, settings(second.getReaderAttribute().getAnnotAttribute()));

        // the host's store
        MapFetcher store = new MapFetcher();
        second.getReaderAttribute().setAttributeDataFetcher(store);
        // Base 0x405060 differs from 0x102030 in every slot except 9, so reading the defaults
        // again could not pass the check below.
        change(second.getReaderAttribute().getAnnotAttribute(), 0x405060);
        int[] hosts = settings(second.getReaderAttribute().getAnnotAttribute());
        second.saveReaderAttribute();
        CPDFReaderView third = new CPDFReaderView(Robolectric.buildActivity(Activity.class).setup().get());
        third.getReaderAttribute().setAttributeDataFetcher(store);
        // The third view gets the host store after it is built, so loadReaderAttribute is called
        // to read from it.
        third.loadReaderAttribute();
        assertArrayEquals(hosts, settings(third.getReaderAttribute().getAnnotAttribute()));
    }

    @Test
    public void a25_defaultLookOfNewAnnotations() throws Exception {
        CPDFReaderView readerView = open(page -> { }, view -> view.setViewMode(CPDFReaderView.ViewMode.ANNOT));
        CPDFSquareAttr attr = readerView.getReaderAttribute().getAnnotAttribute().getSquareAttr();
        // Colour and alpha are set separately. Green 0x00FF00 at alpha 255 renders as Color.GREEN,
        // which is 0xFF00FF00, and shownAt compares against that value.
        attr.setBorderColor(0x00FF00);
        attr.setBorderAlpha(255);
        attr.setFillColor(0x00FF00);
        attr.setFillAlpha(255);
        readerView.setTouchMode(CPDFReaderView.TouchMode.ADD_ANNOT);
        readerView.setCurrentFocusedType(CPDFAnnotation.Type.SQUARE);
        // The drag spans the same page rect as SQUARE, so its centre (300, 650) is sampled.
        dragAt(readerView, 200, 700, 400, 600);
        readerView.setTouchMode(CPDFReaderView.TouchMode.BROWSE);
        readerView.setCurrentFocusedType(CPDFAnnotation.Type.UNKNOWN);
        assertEquals(1, pdfPage(readerView).getAnnotCount());
        assertEquals(Color.GREEN, shownAt(readerView, 300, 650));
    }

    @Test
    public void u2_undoRedoInkStrokes() throws Exception {
        List<String> states = new ArrayList<>();
        CPDFReaderView readerView = open(page -> { }, view -> {
            view.setViewMode(CPDFReaderView.ViewMode.ANNOT);
            // Records "canUndo/canRedo" every time the ink helper's undo state changes.
            view.getInkDrawHelper().setInkUndoRedoCallback((canUndo, canRedo) -> states.add(canUndo + "/" + canRedo));
        });
        // 0x0000FF drawn at full alpha matches Color.BLUE.
        readerView.getReaderAttribute().getAnnotAttribute().getInkAttr().setColor(0x0000FF);
        readerView.setTouchMode(CPDFReaderView.TouchMode.ADD_ANNOT);
        readerView.setCurrentFocusedType(CPDFAnnotation.Type.INK);
        CPDFReaderView.TInkDrawHelper ink = readerView.getInkDrawHelper();
        dragAt(readerView, 200, 700, 400, 700);
        dragAt(readerView, 200, 620, 400, 620);
        assertEquals(Color.BLUE, shownAt(readerView, 300, 620));

        // Undo takes back the later stroke, at y 620, and leaves the one at 700.
        ink.onUndo();
        assertNotEquals(Color.BLUE, shownAt(readerView, 300, 620));
        assertEquals(Color.BLUE, shownAt(readerView, 300, 700));
        assertTrue(ink.canRedo());
        ink.onRedo();
        assertEquals(Color.BLUE, shownAt(readerView, 300, 620));
        // The last two states are undo's "true/true" and then redo's "true/false", once no redo is
        // left.
        assertEquals("true/true", states.get(states.size() - 2));
        assertEquals("true/false", states.get(states.size() - 1));

        // Saving clears the helper's undo state and writes both strokes into one ink annotation
        // with two paths.
        ink.onSave();
        settle();
        assertEquals("false/false", states.get(states.size() - 1));
        CPDFInkAnnotation saved = (CPDFInkAnnotation) pdfPage(readerView).getAnnotations().get(0);
        assertEquals(2, saved.getInkPath().length);
    }

    @Test
    public void u1_undoRedoOfCreatedAnnotation() throws Exception {
        List<String> history = new ArrayList<>();
        CPDFReaderView readerView = open(page -> { }, view -> {
            view.setViewMode(CPDFReaderView.ViewMode.ANNOT);
            view.getUndoManager().enable(true);
            view.getUndoManager().addOnUndoHistoryChangeListener((manager, operation, type) -> history.add(operation + " " + type));
        });
        CPDFPage page = pdfPage(readerView);
        CPDFSquareAnnotation square = addSquare(page, Color.BLUE);
        // The page view adds the square here. That call is what puts INSERT into the history,
        // which undo and redo then reverse.
        pageView(readerView).addAnnotation(square, false);
        settle();
        assertEquals(Color.BLUE, shownAt(readerView, 300, 650));
        CPDFUndoManager undo = readerView.getUndoManager();
        undo.undo();
        settle();
        assertEquals(0, page.getAnnotCount());
        assertNotEquals(Color.BLUE, shownAt(readerView, 300, 650));
        undo.redo();
        settle();
        assertEquals(1, page.getAnnotCount());
        assertEquals(Color.BLUE, shownAt(readerView, 300, 650));
        assertEquals("[INSERT SQUARE, REMOVE SQUARE, INSERT SQUARE]", history.toString());
    }
}
