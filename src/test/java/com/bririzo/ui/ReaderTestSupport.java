/*
 * Builds test inputs and drives a reader view the way a user would. makePdf and makeTextPdf write
 * PDFs with PDFBox, and openInActivity puts a CPDFReaderView in a Robolectric Activity, opens the
 * file and settles. The touch helpers map page-0 PDF points to view pixels through at, send
 * MotionEvents while advancing the main looper's clock, and end with settle. settle polls until
 * the looper and the TWorker and glide- threads stay quiet.
 */
package com.bririzo.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Shared by the job tests: generated PDFs, a host Activity holding a reader view, and waiting for its work. */
public final class ReaderTestSupport {
    /** The colour that fills the middle of each generated page, by page index. */
    public static final Color[] PAGE_COLORS = {Color.RED, Color.GREEN, Color.BLUE};

    private ReaderTestSupport() {
    }

    /** Writes a PDF of {@code pages} US-letter pages, each with a filled square of PAGE_COLORS in its middle. */
    public static File makePdf(File dir, int pages) throws Exception {
        // The file is named only by page count, so calls with the same count in the same directory
        // write the same file.
        File file = new File(dir, "doc" + pages + ".pdf");
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                PDPage page = new PDPage(PDRectangle.LETTER);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // Colours cycle by index modulo three, so page 3 is red again.
                    content.setNonStrokingColor(PAGE_COLORS[i % PAGE_COLORS.length]);
                    // Centred on the 612 x 792 point letter page: (612 - 300) / 2 = 156 and (792 -
                    // 300) / 2 = 246.
                    content.addRect(156, 246, 300, 300);
                    content.fill();
                }
            }
            document.save(file);
        }
        return file;
    }

    /**
     * Writes {@code file}: US-letter pages of Helvetica text at PDF x {@code x}, one page per entry of {@code pages},
     * each line of a page given as {baseline y, text}.
     */
    public static File makeTextPdf(File file, float size, float x, String[][]... pages) throws Exception {
        try (PDDocument document = new PDDocument()) {
            for (String[][] lines : pages) {
                PDPage page = new PDPage(PDRectangle.LETTER);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    for (String[] line : lines) {
                        // Each line gets its own text object, and beginText resets the text
                        // matrix, so the offset below is in absolute page coordinates.
                        content.beginText();
                        content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), size);
                        // line[0] must parse as a float, or parseFloat throws.
                        content.newLineAtOffset(x, Float.parseFloat(line[0]));
                        content.showText(line[1]);
                        content.endText();
                    }
                }
            }
            document.save(file);
        }
        return file;
    }

    /** An Activity whose content is a reader view showing {@code pdf}. */
    public static CPDFReaderView openInActivity(File pdf, CPDFReaderViewSetup setup) {
        // A no-op hook, so nothing touches the document before the view receives it.
        return openInActivity(pdf, setup, document -> { });
    }

    /** The same, {@code before} working on the opened document before the view gets it. */
    public static CPDFReaderView openInActivity(File pdf, CPDFReaderViewSetup setup, Consumer<CPDFDocument> before) {
        // setup() takes the Activity through create, start and resume and makes it visible, so the
        // view gets attached.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CPDFReaderView readerView = new CPDFReaderView(activity);
        activity.setContentView(readerView);
        // Runs before a document is set, so listeners registered here see everything the view does
        // while loading.
        setup.apply(readerView);
        CPDFDocument document = new CPDFDocument(activity);
        if (!document.open(pdf.getAbsolutePath())) {
            throw new IllegalStateException("cannot open " + pdf);
        }
        // Runs only after a successful open, and before the view receives the document.
        before.accept(document);
        readerView.setPDFDocument(document);
        // Returns only once the looper and the rendering threads have gone quiet, so callers can
        // read child positions.
        settle();
        return readerView;
    }

    /** Lets the host configure the view before the document is set. */
    public interface CPDFReaderViewSetup {
        void apply(CPDFReaderView readerView);
    }

    /** Runs the main looper until it, the CPDFWorker jobs and Glide's loads have been quiet for a while. */
    public static void settle() {
        // Ends after five quiet rounds in a row, at least 200 ms at 40 ms each, or after 30 s
        // without failing; one busy round restarts the count.
        long deadline = System.currentTimeMillis() + 30_000;
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(40);
            quiet = busy() ? 0 : quiet + 1;
        }
    }

    /** Settles until {@code condition} holds, or fails after a while. */
    public static void settleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        // The condition is checked before each settle, so a condition that already holds returns
        // at once; because settle can itself take up to 30 s, a full wait may approach 60 s.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not reached");
            }
            settle();
        }
    }

    private static boolean busy() {
        // Pending messages on the main looper count as busy even when no worker thread runs.
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            return true;
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            Thread.State state = thread.getState();
            // Threads are matched by name prefix, and only RUNNABLE or BLOCKED ones count, so pool
            // threads parked waiting for work read as quiet.
            if ((name.startsWith("TWorker") || name.startsWith("glide-"))
                    && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) {
                return true;
            }
        }
        return false;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of throwing, so settle keeps polling.
            Thread.currentThread().interrupt();
        }
    }

    /** What {@code view} shows, drawn into a bitmap of its size. */
    public static Bitmap snapshot(View view) {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** What the view shows once the loads its first draw starts (annotation and field appearances) have come in. */
    public static Bitmap shown(View view) {
        // This first draw only starts the loads, and its bitmap is discarded.
        snapshot(view);
        settle();
        return snapshot(view);
    }

    /** The page view of page 0. */
    public static CPDFPageView pageView(CPDFReaderView readerView) {
        // Assumes child 0 is a CPDFPageView; any other child type throws a ClassCastException.
        return (CPDFPageView) readerView.getChild(0);
    }

    /** The engine page 0 of the shown document. */
    public static CPDFPage pdfPage(CPDFReaderView readerView) {
        return readerView.getPDFDocument().pageAtIndex(0);
    }

    /** The text on the clipboard, or null. */
    public static String clipboardText() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Null only when there is no primary clip; otherwise the first item's text, as a string.
        return clipboard.getPrimaryClip() == null ? null : String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    /** The reader-view point of PDF point (x, y) of page 0 (US letter, PDF y up). */
    public static PointF at(CPDFReaderView readerView, float x, float y) {
        View page = readerView.getChild(0);
        // Scales by the page view's size over the letter size and flips y: in a 1224 x 1584 px
        // page view, PDF (306, 396) lands 612 px right of its left edge and 792 px below its top.
        return new PointF(page.getLeft() + x / 612f * page.getWidth(), page.getTop() + (792 - y) / 792f * page.getHeight());
    }

    /** The colour shown at PDF point (x, y) of page 0. */
    public static int shownAt(CPDFReaderView readerView, float x, float y) {
        PointF p = at(readerView, x, y);
        // The coordinates are truncated to whole pixels.
        return shown(readerView).getPixel((int) p.x, (int) p.y);
    }

    /** Sends one touch event at view coordinates (x, y) to {@code view}. */
    public static void touch(View view, long downTime, int action, float x, float y) {
        // All events of one gesture share downTime. The event time is the current uptime, and
        // metaState 0 means no modifier keys.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A single tap at (x, y), then settles. */
    public static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, x, y);
        // Advancing the clock by only 50 ms keeps the press short of the long-press timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        touch(view, down, MotionEvent.ACTION_UP, x, y);
        // Another 400 ms after the up lets callbacks posted with a delay after the tap run before
        // settle polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        settle();
    }

    /** A tap at PDF point (x, y) of page 0. */
    public static void tapAt(CPDFReaderView readerView, float x, float y) {
        PointF p = at(readerView, x, y);
        tap(readerView, p.x, p.y);
    }

    /** A press held past the long-press timeout at (x, y), released, then settles. */
    public static void longPress(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, x, y);
        // idleFor advances Robolectric's clock, so delayed long-press handling runs while the
        // pointer is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        touch(view, down, MotionEvent.ACTION_UP, x, y);
        settle();
    }

    /**
     * A finger drag from (x0, y0) to (x1, y1) in {@code steps} moves of 16 ms each, the view drawn after each move
     * as a screen refresh does (Robolectric draws no frames itself and the library takes some state from onDraw), then settles.
     */
    public static void drag(View view, float x0, float y0, float x1, float y1, int steps) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Linear steps whose last move lands exactly on (x1, y1): from x 0 to 60 in 6 steps,
            // the moves land at 10, 20, and so on up to 60.
            touch(view, down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
            snapshot(view);
        }
        // One more 16 ms frame before lifting, so the up does not share the last move's time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        touch(view, down, MotionEvent.ACTION_UP, x1, y1);
        settle();
    }

    /** A drag from PDF point (x0, y0) to (x1, y1) of page 0. */
    public static void dragAt(CPDFReaderView readerView, float x0, float y0, float x1, float y1) {
        PointF from = at(readerView, x0, y0);
        PointF to = at(readerView, x1, y1);
        // Six moves of 16 ms each give about 100 ms of dragging.
        drag(readerView, from.x, from.y, to.x, to.y, 6);
    }
}
