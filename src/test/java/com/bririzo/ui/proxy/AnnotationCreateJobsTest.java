/*
 * Drives a reader view with a host's calls and synthetic touches to create each kind of
 * annotation, then checks the result three ways: the engine's annotation list, the PDFBox objects
 * in the first page's /Annots, and the pixels the view shows. Every test opens a fresh one-page
 * document through openWithTool, which also routes each annotation the view reports as added into
 * the shared added list, so tests can compare callback counts with annotation counts. Page points
 * are given in PDF space with y growing upward, and the ReaderTestSupport helpers turn them into
 * view positions before touching or reading pixels. Tool attributes are set before each gesture,
 * and the assertions expect the new annotation to carry them.
 */
package com.bririzo.ui.proxy;

import static com.bririzo.ui.ReaderTestSupport.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFCircleAnnotation;
import com.bririzo.core.annotation.CPDFFreetextAnnotation;
import com.bririzo.core.annotation.CPDFHighlightAnnotation;
import com.bririzo.core.annotation.CPDFInkAnnotation;
import com.bririzo.core.annotation.CPDFLineAnnotation;
import com.bririzo.core.annotation.CPDFLinkAnnotation;
import com.bririzo.core.annotation.CPDFRedactAnnotation;
import com.bririzo.core.annotation.CPDFSoundAnnotation;
import com.bririzo.core.annotation.CPDFSquareAnnotation;
import com.bririzo.core.annotation.CPDFStampAnnotation;
import com.bririzo.core.annotation.CPDFTextAnnotation;
import com.bririzo.core.annotation.CPDFTextAttribute;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.ui.attribute.CPDFCircleAttr;
import com.bririzo.ui.attribute.CPDFInkAttr;
import com.bririzo.ui.attribute.CPDFLineAttr;
import com.bririzo.ui.attribute.CPDFRedactionAttr;
import com.bririzo.ui.attribute.CPDFSquareAttr;
import com.bririzo.ui.attribute.CPDFStampAttr;
import com.bririzo.ui.proxy.attach.CPDFFakeInkAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.CPDFLinkAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.IInkDrawCallback;
import com.bririzo.ui.ReaderTestSupport;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.IPDFErrorMessageCallback;
import com.bririzo.ui.widget.CPDFEditText;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Annotation-creating jobs A1–A13 of jobs.md §3, driven as a host app drives CPDFReaderView. */
@RunWith(RobolectricTestRunner.class)
public class AnnotationCreateJobsTest {
    /**
     * Each test gets its own directory for generated PDFs and images, removed when the test ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by openWithTool; savedAnnotationsReopen replaces it with a second view opened on the
     * saved file.
     */
    private CPDFReaderView readerView;
    /**
     * Filled only by the add-annotation callback registered in openWithTool; JUnit makes a new
     * test instance per test, so it starts empty each time.
     */
    private final List<CPDFBaseAnnotImpl> added = new ArrayList<>();

    /** Opens a one-page document in ANNOT view mode, ADD_ANNOT touch mode, with {@code type} focused. */
    private CPDFPageView openWithTool(File pdf, CPDFAnnotation.Type type) {
        // The callback is registered inside the open setup, so it is in place before any gesture
        // reaches the view.
        readerView = openInActivity(pdf, view -> view.setPdfAddAnnotCallback((pv, impl) -> added.add(impl)));
        readerView.setViewMode(CPDFReaderView.ViewMode.ANNOT);
        readerView.setTouchMode(CPDFReaderView.TouchMode.ADD_ANNOT);
        readerView.setCurrentFocusedType(type);
        return pageView(readerView);
    }

    /**
     * Fails unless the page holds exactly one annotation and that one has the given type; a3 uses
     * it to show that an ink gesture can end as a STAMP.
     */
    private CPDFAnnotation onlyAnnotation(CPDFAnnotation.Type type) {
        List<CPDFAnnotation> annotations = pdfPage(readerView).getAnnotations();
        assertEquals(1, annotations.size());
        assertEquals(type, annotations.get(0).getType());
        return annotations.get(0);
    }

    /** The PDFBox annotation at {@code index} of the first page's /Annots. */
    private PDAnnotation pd(int index) throws Exception {
        // Indexes follow /Annots order, and a1, a9 and a12 rely on that order matching
        // getAnnotations, so pd(1) belongs to the second annotation made.
        return pdfPage(readerView).getPDPage().getAnnotations().get(index);
    }

    private static int rgb(PDColor color) throws Exception {
        // toRGB packs the colour as 0xRRGGBB with no alpha byte; OR-ing in 0xFF000000 makes it
        // comparable with Android colour ints, e.g. blue 0x0000FF becomes 0xFF0000FF, which equals
        // Color.BLUE.
        return 0xFF000000 | color.toRGB();
    }

    /**
     * Edges are compared one by one, because page rects here keep top above bottom (e.g. top 700,
     * bottom 620), which is the reverse of RectF's usual screen order; the message carries both
     * rects so a failure shows every edge.
     */
    private static void assertRect(RectF expected, RectF actual, float tolerance) {
        String msg = "expected " + expected + " got " + actual;
        assertEquals(msg, expected.left, actual.left, tolerance);
        assertEquals(msg, expected.top, actual.top, tolerance);
        assertEquals(msg, expected.right, actual.right, tolerance);
        assertEquals(msg, expected.bottom, actual.bottom, tolerance);
    }

    /** Whether a blue tint is shown within 2 px of page point (x, y) (thin, anti-aliased lines). */
    private boolean bluishNear(float x, float y) {
        // Takes the shown bitmap once and probes a 5 by 5 pixel block centred on the view point of
        // the page point.
        Bitmap shown = shown(readerView);
        PointF p = at(readerView, x, y);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                int c = shown.getPixel((int) p.x + dx, (int) p.y + dy);
                // A pixel counts as bluish when its blue channel exceeds its red by more than 40:
                // pure blue gives 255 and passes, while white and black both give 0 and yellow
                // gives -255.
                if (Color.blue(c) - Color.red(c) > 40) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A one-page PDF with a 30 pt Helvetica line "Hello world markup" on baseline y 700 and "Second line text" on 600. */
    private File makeTextPdf() throws Exception {
        return ReaderTestSupport.makeTextPdf(new File(tmp.getRoot(), "text.pdf"), 30, 60,
                new String[][]{{"700", "Hello world markup"}, {"600", "Second line text"}});
    }

    @Test
    public void a1_markupByDragAndFromSelection() throws Exception {
        openWithTool(makeTextPdf(), CPDFAnnotation.Type.HIGHLIGHT);
        // Alpha 255 makes the shown pixel pure yellow instead of a blend with the white page, so
        // the exact equality check at 132,710 can hold.
        readerView.getReaderAttribute().getAnnotAttribute().getHighlightAttr().setColor(Color.YELLOW);
        readerView.getReaderAttribute().getAnnotAttribute().getHighlightAttr().setAlpha(255);

        // The drag runs 10 points above the first baseline, from just inside the line's start to x
        // 300, so it covers "Hello world" and part of "markup"; the contents check below only asks
        // for the text up to "mark".
        dragAt(readerView, 62, 710, 300, 710);

        CPDFHighlightAnnotation highlight = (CPDFHighlightAnnotation) onlyAnnotation(CPDFAnnotation.Type.HIGHLIGHT);
        assertTrue(((PDAnnotationMarkup) pd(0)).getContents().startsWith("Hello world mark"));
        assertEquals(Color.YELLOW, rgb(pd(0).getColor()));
        RectF rect = highlight.getRect();
        // The highlight must start within 10 points of x 60 and reach past x 290, i.e. close to
        // the drag's end.
        assertEquals(60, rect.left, 10);
        assertTrue(rect.right > 290);
        // One gesture, one add callback.
        assertEquals(1, added.size());
        // The pixel is read in BROWSE mode; x 132 lies inside the highlighted words.
        readerView.setTouchMode(CPDFReaderView.TouchMode.BROWSE);
        assertEquals(Color.YELLOW, shownAt(readerView, 132, 710));

        // A long press at 75,610 sits 10 points above the second baseline, on the word "Second",
        // and selects just that word, as the contents check below confirms.
        PointF pressed = at(readerView, 75, 610);
        longPress(readerView, pressed.x, pressed.y);
        // The selection is turned into an underline through the page view, without the highlight
        // tool; it still reports through the same add callback, hence two entries.
        pageView(readerView).operateSelections(CPDFPageView.SelectFuncType.UNDERLINE);

        List<CPDFAnnotation> annotations = pdfPage(readerView).getAnnotations();
        assertEquals(2, annotations.size());
        assertEquals(CPDFAnnotation.Type.UNDERLINE, annotations.get(1).getType());
        assertEquals("Second", ((PDAnnotationMarkup) pd(1)).getContents());
        assertEquals(2, added.size());
    }

    @Test
    public void a2_inkStrokesEraserSaveClean() throws Exception {
        openWithTool(makePdf(tmp.getRoot(), 1), CPDFAnnotation.Type.INK);
        CPDFInkAttr attr = readerView.getReaderAttribute().getAnnotAttribute().getInkAttr();
        attr.setColor(Color.BLUE);
        // Border width 8 becomes the ink's /BS width; erase width 10 sets how wide a rub the
        // eraser makes.
        attr.setBorderWidth(8);
        attr.setEraseWidth(10);
        CPDFReaderView.TInkDrawHelper ink = readerView.getInkDrawHelper();
        List<Boolean> canUndo = new ArrayList<>();
        // Records only the canUndo flag of every undo/redo state change.
        ink.setInkUndoRedoCallback((undo, redo) -> canUndo.add(undo));

        // Two horizontal strokes, at y 700 and y 600, from x 60 to 200.
        dragAt(readerView, 60, 700, 200, 700);
        dragAt(readerView, 60, 600, 200, 600);
        ink.setMode(IInkDrawCallback.Mode.ERASE);
        // The vertical rub at x 130 from 630 down to 570 crosses only the y 600 stroke, cutting it
        // in two; with the untouched first stroke that makes the three paths checked below.
        dragAt(readerView, 130, 630, 130, 570);
        // Back to DRAW before saving, so any later drag draws again.
        ink.setMode(IInkDrawCallback.Mode.DRAW);
        assertTrue(canUndo.contains(true));
        // onSave turns all strokes drawn so far into one ink annotation, so one annotation and one
        // add callback follow.
        ink.onSave();

        CPDFInkAnnotation annotation = (CPDFInkAnnotation) onlyAnnotation(CPDFAnnotation.Type.INK);
        assertEquals(3, annotation.getInkPath().length);
        assertEquals(Color.BLUE, rgb(pd(0).getColor()));
        assertEquals(8, ((PDAnnotationMarkup) pd(0)).getBorderStyle().getWidth(), 0.5);
        assertEquals(1, added.size());
        assertEquals(Color.BLUE, shownAt(readerView, 100, 700));
        // 130,600 is in the erased gap of the second stroke, so it shows the white page.
        assertEquals(Color.WHITE, shownAt(readerView, 130, 600));

        // A further stroke is drawn but never saved; onClean drops it, so the count stays 1 and
        // its place stays white.
        dragAt(readerView, 60, 500, 200, 500);
        ink.onClean();
        assertEquals(1, pdfPage(readerView).getAnnotations().size());
        assertEquals(Color.WHITE, shownAt(readerView, 100, 500));
    }

    /** The host's handwriting engine: draws straight pen lines into its offscreen bitmap. */
    public static class PenInkHelper extends CPDFFakeInkAnnotAttachHelper implements CPDFFakeInkAnnotAttachHelper.HandwritingHelper {
        /**
         * Null until initCanvas runs; isInited reports exactly that.
         */
        private Bitmap bitmap;
        private final Paint pen = new Paint();
        /**
         * Union of every drawn segment's bounds grown by 5 px on each side, in the helper's bitmap
         * coordinates; clean empties it.
         */
        private final RectF area = new RectF();
        /**
         * The previous pen point; onDown seeds it and each onMove draws from it and then advances
         * it.
         */
        private float lastX, lastY;

        public PenInkHelper() {
            // Registers this object as its own handwriting helper, so the base class sends pen
            // events and size, colour and mode settings to the methods below.
            setHandwritingHelper(this);
        }

        public boolean isInited() { return bitmap != null; }
        /**
         * ARGB_8888 keeps transparency, so clean can wipe to transparent and undrawn pixels stay
         * see-through.
         */
        public void initCanvas(int width, int height) { bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); }
        public void setPenWidth(float penWidth) { pen.setStrokeWidth(penWidth); }
        public void setEraseWidth(float eraseWidth) { }
        public void setMode(IInkDrawCallback.Mode mode) { }
        public void setEffect(IInkDrawCallback.Effect effect) { }
        public void setColor(int color) { pen.setColor(color); }
        public void setAlpha(int alpha) { pen.setAlpha(alpha); }
        /**
         * Wiping the bitmap and emptying the area makes the next getArea cover only strokes drawn
         * after the wipe.
         */
        public void clean() { bitmap.eraseColor(Color.TRANSPARENT); area.setEmpty(); }
        public boolean onDown(float x, float y, float xTilt, float yTilt) { lastX = x; lastY = y; return true; }
        public boolean onMove(float x, float y, float xTilt, float yTilt) {
            new Canvas(bitmap).drawLine(lastX, lastY, x, y, pen);
            // Example: a segment from (10,20) to (30,15) adds the rect (5,10,35,25) to the area.
            area.union(Math.min(lastX, x) - 5, Math.min(lastY, y) - 5, Math.max(lastX, x) + 5, Math.max(lastY, y) + 5);
            lastX = x;
            lastY = y;
            return true;
        }
        /**
         * The release point draws the last segment like a move, so a stroke ends where the finger
         * lifts.
         */
        public boolean onUp(float x, float y, float xTilt, float yTilt) { return onMove(x, y, xTilt, yTilt); }
        public void onMisTouch() { }
        public void onUndo() { }
        public void onRedo() { }
        public boolean canUndo() { return false; }
        public boolean canRedo() { return false; }
        public Path getErasePath() { return null; }
        /**
         * Returns a copy, so a caller changing the rect leaves the recorded area intact.
         */
        public RectF getArea() { return new RectF(area); }
        public Bitmap getBitmap() { return bitmap; }
    }

    @Test
    public void a3_handwritingAsImage() throws Exception {
        openWithTool(makePdf(tmp.getRoot(), 1), CPDFAnnotation.Type.INK);
        // Only the helper class is registered; the view makes the instance, which is why the test
        // can't reach PenInkHelper's state directly.
        readerView.getAnnotImplRegistry().registAttachHelper(CPDFInkAnnotation.class, PenInkHelper.class);
        CPDFInkAttr attr = readerView.getReaderAttribute().getAnnotAttribute().getInkAttr();
        attr.setColor(Color.BLUE);
        attr.setAlpha(255);
        attr.setBorderWidth(6);

        dragAt(readerView, 60, 700, 200, 700);
        // The stroke shows before saving, drawn from the helper's bitmap.
        assertTrue(bluishNear(130, 700));
        // Saving a helper-drawn stroke yields a single image STAMP rather than an ink path, as
        // onlyAnnotation checks.
        readerView.getInkDrawHelper().onSave();

        CPDFAnnotation stamp = onlyAnnotation(CPDFAnnotation.Type.STAMP);
        RectF rect = stamp.getRect();
        // The stamp is centred on the stroke's midpoint: x (60+200)/2 = 130, y 700.
        assertEquals(130, rect.centerX(), 4);
        assertEquals(700, rect.centerY(), 4);
        // Expected width is the 140-point stroke plus the helper's 5 px padding at each end, with
        // 10 px converted to page units by taking the page as 612 units across the page view's
        // width; for a view 1224 px wide that is 140 + 5 = 145.
        assertEquals(140 + 10 * 612f / pageView(readerView).getWidth(), rect.width(), 3);
        // The image is carried by a normal appearance stream.
        assertNotNull(pd(0).getNormalAppearanceStream());
        assertEquals(1, added.size());
        assertTrue(bluishNear(130, 700));
    }

    @Test
    public void a4_squareByDrag() throws Exception {
        openWithTool(makePdf(tmp.getRoot(), 1), CPDFAnnotation.Type.SQUARE);
        CPDFSquareAttr attr = readerView.getReaderAttribute().getAnnotAttribute().getSquareAttr();
        // Both alphas are 255 so the fill pixel checked below is exactly yellow.
        attr.setBorderColor(Color.BLUE);
        attr.setBorderAlpha(255);
        attr.setFillColor(Color.YELLOW);
        attr.setFillAlpha(255);

        // Dragging from one corner to the other: the square's rect is the drag's bounding box in
        // page space.
        dragAt(readerView, 60, 700, 140, 620);

        CPDFAnnotation square = onlyAnnotation(CPDFAnnotation.Type.SQUARE);
        assertTrue(square instanceof CPDFSquareAnnotation);
        assertRect(new RectF(60, 700, 140, 620), square.getRect(), 3);
        PDAnnotationSquareCircle pd = (PDAnnotationSquareCircle) pd(0);
        assertEquals(Color.BLUE, rgb(pd.getColor()));
        assertEquals(Color.YELLOW, rgb(pd.getInteriorColor()));
        assertEquals(1, added.size());
        // The square just made is left focused.
        assertTrue(added.get(0).isFocused());
        assertEquals(Color.YELLOW, shownAt(readerView, 100, 660));
    }

    /** A drag the system cancels leaves no state behind: a later tap with the tool adds no square. */
    @Test
    public void a4_tapAfterCancelledDragAddsNothing() throws Exception {
        openWithTool(makePdf(tmp.getRoot(), 1), CPDFAnnotation.Type.SQUARE);
        PointF from = at(readerView, 60, 700);
        PointF to = at(readerView, 140, 620);
        // All three events share one down time, as the events of one gesture do.
        long down = SystemClock.uptimeMillis();
        touch(readerView, down, MotionEvent.ACTION_DOWN, from.x, from.y);
        touch(readerView, down, MotionEvent.ACTION_MOVE, to.x, to.y);
        // The system cancel ends the gesture without an up event.
        touch(readerView, down, MotionEvent.ACTION_CANCEL, to.x, to.y);
        // The tap lands far from the dragged area, so any square added now could only come from
        // the cancelled drag's start.
        tapAt(readerView, 300, 400);
        assertEquals(0, pdfPage(readerView).getAnnotCount());
    }

    @Test
    public void a5_circleByDrag() throws Exception {
        openWithTool(makePdf(tmp.getRoot(), 1), CPDFAnnotation.Type.CIRCLE);
        CPDFCircleAttr attr = readerView.getReaderAttribute().getAnnotAttribute().getCircleAttr();
        attr.setBorderColor(Color.BLUE);
        // Border alpha is left at its default here; only the fill is made opaque for the pixel
        // check.
        attr.setFillColor(Color.YELLOW);
        attr.setFillAlpha(255);

        dragAt(readerView, 60, 700, 160, 600);

        CPDFAnnotation circle = onlyAnnotation(CPDFAnnotation.Type.CIRCLE);
        assertTrue(circle instanceof CPDFCircleAnnotation);
        assertRect(new RectF(60, 700, 160, 600), circle.getRect(), 3);
        assertEquals(Color.YELLOW, rgb(((PDAnnotationSquareCircle) pd(0)).getInteriorColor()));
        assertEquals(1, added.size());
        assertEquals(Color.YELLOW, shownAt(readerView, 110, 650));
        // 64,696 lies inside the bounding box but outside the ellipse, near its top-left corner,
        // so the page shows through.
        assertEquals(Color.WHITE, shownAt(readerView, 64, 696));
    }

    @Test
    public void a6_lineWithEndings() throws Exception {
        openWithTool(makePdf(tmp.getRoot(), 1), CPDFAnnotation.Type.LINE);
        CPDFLineAttr attr = readerView.getReaderAttribute().getAnnotAttribute().getLineAttr();
        attr.setBorderColor(Color.BLUE);
        attr.setBorderWidth(6);
        // Start ending NONE and end ending ARROW are stored under the PDF names "None" and
        // "OpenArrow", as checked below.
        attr.setLineType(CPDFLineAnnotation.LineType.LINETYPE_NONE, CPDFLineAnnotation.LineType.LINETYPE_ARROW);

        dragAt(readerView, 60, 700, 160, 700);

        CPDFAnnotation line = onlyAnnotation(CPDFAnnotation.Type.LINE);
        assertTrue(line instanceof CPDFLineAnnotation);
        PDAnnotationLine pd = (PDAnnotationLine) pd(0);
        // /L holds x1, y1, x2, y2 in page space, matching the drag's ends to within 2 points.
        assertArrayEquals(new float[]{60, 700, 160, 700}, pd.getLine(), 2);
        assertEquals("None", pd.getStartPointEndingStyle());
        assertEquals("OpenArrow", pd.getEndPointEndingStyle());
        assertEquals(Color.BLUE, rgb(pd.getColor()));
        assertEquals(1, added.size());
        assertEquals(Color.BLUE, shownAt(readerView, 110, 700));
    }

    @Test
    public void a7_freeTextTypedInline() throws Exception {
        openWithTool(makePdf(tmp.getRoot(), 1), CPDFAnnotation.Type.FREETEXT);
        readerView.getReaderAttribute().getAnnotAttribute().getFreetextAttr()
                .setTextAttribute(new CPDFTextAttribute("Helvetica", 20, Color.BLUE));

        // A tap with the free-text tool adds an editor to the page view; the loop keeps the last
        // CPDFEditText child found.
        tapAt(readerView, 60, 700);
        CPDFEditText editor = null;
        for (int i = 0; i < pageView(readerView).getChildCount(); i++) {
            if (pageView(readerView).getChildAt(i) instanceof CPDFEditText) {
                editor = (CPDFEditText) pageView(readerView).getChildAt(i);
            }
        }
        assertNotNull(editor);
        assertTrue(editor.hasFocus());
        // Text typed into the editor is committed when the touch mode leaves ADD_ANNOT; settle
        // lets the queued work run first.
        editor.setText("Hello");
        readerView.setTouchMode(CPDFReaderView.TouchMode.BROWSE);
        settle();

        CPDFFreetextAnnotation text = (CPDFFreetextAnnotation) onlyAnnotation(CPDFAnnotation.Type.FREETEXT);
        assertEquals("Hello", text.getContent());
        RectF rect = text.getRect();
        // The box's top-left sits at the tap point, and "Hello" in 20-point type makes it wider
        // than 60 points.
        assertEquals(60, rect.left, 3);
        assertEquals(700, rect.top, 3);
        assertTrue(rect.width() > 60);
        // The default appearance ends with the blue text colour as an rg operator, 0 0 1.
        assertTrue(((PDAnnotationFreeText) pd(0)).getDefaultAppearance().endsWith(" 0.0 0.0 1.0 rg"));
        assertEquals(1, added.size());
        // Probes 20 points below the box top and 15 in, inside the first line of text.
        assertTrue(bluishNear(75, 700 - 20));
    }

    @Test
    public void a8_noteByTap() throws Exception {
        openWithTool(makePdf(tmp.getRoot(), 1), CPDFAnnotation.Type.TEXT);
        readerView.getReaderAttribute().getAnnotAttribute().getTextAttr().setColor(Color.BLUE);

        tapAt(readerView, 100, 700);

        CPDFAnnotation note = onlyAnnotation(CPDFAnnotation.Type.TEXT);
        assertTrue(note instanceof CPDFTextAnnotation);
        RectF rect = note.getRect();
        assertEquals(100, rect.centerX(), 2);
        assertEquals(700, rect.centerY(), 2);
        // The note icon is 80 view pixels wide, converted to page units by taking the page as 612
        // units across the page view's width.
        assertEquals(80 * 612f / pageView(readerView).getWidth(), rect.width(), 2);
        assertEquals(Color.BLUE, rgb(pd(0).getColor()));
        assertEquals(1, added.size());
        // Something other than white page is drawn at the icon's centre.
        assertNotEquals(Color.WHITE, shownAt(readerView, 100, 700));
    }

    @Test
    public void a9_stampsByTap() throws Exception {
        openWithTool(makePdf(tmp.getRoot(), 1), CPDFAnnotation.Type.STAMP);
        CPDFStampAttr attr = readerView.getReaderAttribute().getAnnotAttribute().getStampAttr();
        attr.setStandardStamp(CPDFStampAnnotation.StandardStamp.APPROVED);
        tapAt(readerView, 40, 770);
        // After one stamp the view drops back to BROWSE and clears the focused type, which is why
        // each later stamp sets ADD_ANNOT and STAMP again.
        assertEquals(CPDFReaderView.TouchMode.BROWSE, readerView.getTouchMode());
        assertEquals(CPDFAnnotation.Type.UNKNOWN, readerView.getCurrentFocusedType());

        // A text stamp reading "CHECKED"; the second argument is left null.
        attr.setTextStamp(new CPDFStampAnnotation.TextStamp("CHECKED", null));
        readerView.setTouchMode(CPDFReaderView.TouchMode.ADD_ANNOT);
        readerView.setCurrentFocusedType(CPDFAnnotation.Type.STAMP);
        tapAt(readerView, 40, 680);

        // A 40 by 20 solid blue PNG, so the image stamp is expected to keep a 2:1 shape.
        Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        File png = tmp.newFile("stamp.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        attr.setImagePath(png.getAbsolutePath(), false);
        readerView.setTouchMode(CPDFReaderView.TouchMode.ADD_ANNOT);
        readerView.setCurrentFocusedType(CPDFAnnotation.Type.STAMP);
        tapAt(readerView, 40, 560);

        List<CPDFAnnotation> stamps = pdfPage(readerView).getAnnotations();
        assertEquals(3, stamps.size());
        // Every stamp is expected 612/4 = 153 units wide.
        float width = 612f / 4;
        float[] tops = {770, 680, 560};
        for (int i = 0; i < 3; i++) {
            assertEquals(CPDFAnnotation.Type.STAMP, stamps.get(i).getType());
            RectF rect = stamps.get(i).getRect();
            // The tap point is the stamp's top-left corner; the expected bottom is copied from the
            // actual rect, so only left, top and right are checked.
            assertRect(new RectF(40, tops[i], 40 + width, rect.bottom), rect, 2);
            assertNotNull(pd(i).getNormalAppearanceStream());
        }
        assertEquals("Approved", ((PDAnnotationRubberStamp) pd(0)).getName());
        assertEquals("CHECKED", pd(1).getContents());
        // The image stamp's height is half its width, matching the 2:1 PNG; height() is negative
        // because top lies above bottom in page space.
        assertEquals(width / 2, -stamps.get(2).getRect().height(), 2);
        assertEquals(3, added.size());
        // 560 - width/4 is halfway down the image stamp, so its centre shows solid blue.
        assertEquals(Color.BLUE, shownAt(readerView, 40 + width / 2, 560 - width / 4));
        // The centre of the APPROVED stamp shows its drawing rather than white page.
        assertNotEquals(Color.WHITE, shownAt(readerView, 40 + width / 2, (stamps.get(0).getRect().top + stamps.get(0).getRect().bottom) / 2));
    }

    /** The host's link tool: keeps each new link, to give it a target. */
    public static class RecordingLinkHelper extends CPDFLinkAnnotAttachHelper {
        /**
         * Static because the registry is given the class, not an instance, so the test has no
         * other way to reach the links seen; a10 clears it first because it outlives each test.
         */
        static final List<CPDFLinkAnnotation> links = new ArrayList<>();

        @Override
        public void setLinkAction(CPDFLinkAnnotation annotation) {
            links.add(annotation);
        }
    }

    @Test
    public void a10_linkRectByDrag() throws Exception {
        RecordingLinkHelper.links.clear();
        openWithTool(makePdf(tmp.getRoot(), 1), CPDFAnnotation.Type.LINK);
        // Registered after opening but before the drag, so the new link goes to this helper.
        readerView.getAnnotImplRegistry().registAttachHelper(CPDFLinkAnnotation.class, RecordingLinkHelper.class);

        dragAt(readerView, 60, 700, 160, 640);

        CPDFAnnotation link = onlyAnnotation(CPDFAnnotation.Type.LINK);
        assertRect(new RectF(60, 700, 160, 640), link.getRect(), 3);
        assertEquals(1, RecordingLinkHelper.links.size());
        // The link handed to the helper is the one now on the page.
        assertTrue(link.equal(RecordingLinkHelper.links.get(0)));
        // The helper only records the link, so no action is ever set on it.
        assertNull(((CPDFLinkAnnotation) link).getLinkAction());
        // Link creation does not go through the add callback.
        assertTrue(added.isEmpty());
    }

    @Test
    public void a11_soundIconByTap() throws Exception {
        openWithTool(makePdf(tmp.getRoot(), 1), CPDFAnnotation.Type.SOUND);

        tapAt(readerView, 100, 700);

        CPDFAnnotation sound = onlyAnnotation(CPDFAnnotation.Type.SOUND);
        assertTrue(sound instanceof CPDFSoundAnnotation);
        assertEquals(100, sound.getRect().centerX(), 2);
        assertEquals(700, sound.getRect().centerY(), 2);
        assertNotNull(pd(0).getNormalAppearanceStream());
        assertEquals(1, added.size());
        assertNotEquals(Color.WHITE, shownAt(readerView, 100, 700));
    }

    @Test
    public void a12_redactionByDragAndFromSelection() throws Exception {
        openWithTool(makeTextPdf(), CPDFAnnotation.Type.REDACT);
        CPDFRedactionAttr attr = readerView.getReaderAttribute().getAnnotAttribute().getRedactionAttr();
        // The outline colour is stored under /OC and the fill under /IC, read back below as RGB
        // arrays.
        attr.setOutlineColor(Color.BLUE);
        attr.setFillColor(Color.BLACK);

        // The rect from x 400 to 500 and y 700 down to 640 is marked directly, without reference
        // to the text.
        dragAt(readerView, 400, 700, 500, 640);

        CPDFAnnotation redact = onlyAnnotation(CPDFAnnotation.Type.REDACT);
        assertTrue(redact instanceof CPDFRedactAnnotation);
        assertRect(new RectF(400, 700, 500, 640), redact.getRect(), 3);
        COSDictionary dict = pd(0).getCOSObject();
        assertEquals(Color.BLUE, rgb(new PDColor(dict.getCOSArray(COSName.getPDFName("OC")), PDDeviceRGB.INSTANCE)));
        assertEquals(Color.BLACK, rgb(new PDColor(dict.getCOSArray(COSName.IC), PDDeviceRGB.INSTANCE)));
        assertEquals(1, added.size());
        // The interior still shows white page while the blue outline shows at the left edge, x
        // 400.
        assertEquals(Color.WHITE, shownAt(readerView, 450, 670));
        assertTrue(bluishNear(400, 670));

        readerView.setTouchMode(CPDFReaderView.TouchMode.BROWSE);
        // The long press on "Second" selects one word, so the redaction made from it has a single
        // quad starting near x 60.
        PointF pressed = at(readerView, 75, 610);
        longPress(readerView, pressed.x, pressed.y);
        pageView(readerView).operateSelections(CPDFPageView.SelectFuncType.REDACTION);
        CPDFRedactAnnotation marked = (CPDFRedactAnnotation) pdfPage(readerView).getAnnotations().get(1);
        assertEquals(1, marked.getQuadRects().length);
        assertEquals(60, marked.getRect().left, 3);
        assertEquals(2, added.size());
    }

    @Test
    public void a13_hostMadeAnnotationAdded() throws Exception {
        // UNKNOWN leaves no tool chosen, so the only annotation comes from the host's own calls
        // below.
        openWithTool(makePdf(tmp.getRoot(), 1), CPDFAnnotation.Type.UNKNOWN);
        CPDFSquareAnnotation square = (CPDFSquareAnnotation) pdfPage(readerView).addAnnot(CPDFAnnotation.Type.SQUARE);
        square.setRect(new RectF(60, 700, 140, 620));
        square.setBorderColor(Color.BLUE);
        square.setFillColor(Color.YELLOW);
        square.setFillAlpha(255);
        // The appearance is rebuilt after the colours change, so the square is drawn with them
        // once added.
        square.updateAp();

        // Handing the engine annotation to the page view with true gives an impl that is focused
        // and reported through the add callback.
        CPDFBaseAnnotImpl impl = pageView(readerView).addAnnotation(square, true);

        assertNotNull(impl);
        assertTrue(impl.isFocused());
        assertEquals(1, added.size());
        assertSame(impl, added.get(0));
        // The annotation has a creation date once the page view has added it.
        assertNotNull(((PDAnnotationMarkup) pd(0)).getCreationDate());
        assertEquals(Color.YELLOW, shownAt(readerView, 100, 660));
    }

    @Test
    public void emptyFreeTextIsRemoved() throws Exception {
        openWithTool(makePdf(tmp.getRoot(), 1), CPDFAnnotation.Type.FREETEXT);

        tapAt(readerView, 60, 700);
        // The tap creates the free-text annotation at once, before any text is typed.
        assertEquals(1, pdfPage(readerView).getAnnotations().size());
        readerView.setTouchMode(CPDFReaderView.TouchMode.BROWSE);
        // Leaving ADD_ANNOT with the editor still empty removes the annotation again.
        settle();

        assertTrue(pdfPage(readerView).getAnnotations().isEmpty());
    }

    @Test
    public void markupOnPageWithoutTextReportsError() throws Exception {
        // The blank page from makePdf has no text for an underline to follow.
        openWithTool(makePdf(tmp.getRoot(), 1), CPDFAnnotation.Type.UNDERLINE);
        List<IPDFErrorMessageCallback.ErrorId> errors = new ArrayList<>();
        readerView.setPdfErrorMessageCallback(errors::add);

        dragAt(readerView, 60, 700, 300, 700);

        // The failure is reported through the error callback, and neither an annotation nor an add
        // callback results.
        assertTrue(errors.contains(IPDFErrorMessageCallback.ErrorId.NO_TEXT_ON_PAGE));
        assertTrue(pdfPage(readerView).getAnnotations().isEmpty());
        assertTrue(added.isEmpty());
    }

    @Test
    public void savedAnnotationsReopen() throws Exception {
        openWithTool(makePdf(tmp.getRoot(), 1), CPDFAnnotation.Type.SQUARE);
        readerView.getReaderAttribute().getAnnotAttribute().getSquareAttr().setFillColor(Color.YELLOW);
        readerView.getReaderAttribute().getAnnotAttribute().getSquareAttr().setFillAlpha(255);
        dragAt(readerView, 60, 700, 140, 620);
        // The touch mode and focused type are set again before switching to the note tool.
        readerView.setTouchMode(CPDFReaderView.TouchMode.ADD_ANNOT);
        readerView.setCurrentFocusedType(CPDFAnnotation.Type.TEXT);
        tapAt(readerView, 500, 100);

        File saved = tmp.newFile("saved.pdf");
        // The engine saves into the file through a read-write descriptor; the incremental save
        // must report success.
        int fd = ParcelFileDescriptor.open(saved, ParcelFileDescriptor.MODE_READ_WRITE).getFd();
        assertTrue(readerView.getPDFDocument().save(fd, CPDFDocument.PDFDocumentSaveType.PDFDocumentSaveIncremental));

        // The second view is opened without the callback, so added is cleared and not used again.
        added.clear();
        readerView = openInActivity(saved, view -> { });
        List<CPDFAnnotation> annotations = pdfPage(readerView).getAnnotations();
        assertEquals(2, annotations.size());
        assertEquals(CPDFAnnotation.Type.SQUARE, annotations.get(0).getType());
        // The square's rect and the note's centre survive the save and reopen.
        assertRect(new RectF(60, 700, 140, 620), annotations.get(0).getRect(), 3);
        assertEquals(CPDFAnnotation.Type.TEXT, annotations.get(1).getType());
        assertEquals(500, annotations.get(1).getRect().centerX(), 2);
        assertEquals(Color.YELLOW, shownAt(readerView, 100, 660));
        assertNotEquals(Color.WHITE, shownAt(readerView, 500, 100));
    }
}
