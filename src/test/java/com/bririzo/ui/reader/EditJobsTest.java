/*
 * Drives the reader's content-editing mode end to end under Robolectric, the way a host app would.
 * Each test builds a one-page PDF with PDFBox that holds a text line, a blue image and a stroked
 * square, opens it in a reader view, switches to PDF-edit view mode and begins editing. It then
 * taps, drags, types or calls page-view operations and checks the resulting edit areas, pixels,
 * clipboard text and listener calls. MenuHost and the edit-status listener append to the shared
 * events list and lastSelections as the view calls back, and tests assert on their contents.
 * Helpers find an area of a given class on the first page view and convert its page-space frame
 * into reader-view coordinates, so touches land on it.
 */
package com.bririzo.ui.reader;

import static com.bririzo.ui.ReaderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.edit.CPDFEditImageArea;
import com.bririzo.core.edit.CPDFEditPathArea;
import com.bririzo.core.edit.CPDFEditTextArea;
import com.bririzo.core.edit.OnEditStatusChangeListener;
import com.bririzo.ui.contextmenu.CPDFContextMenuShowHelper;
import com.bririzo.ui.edit.CPDFEditSelections;
import com.bririzo.ui.edit.CPDFEditTextSearchReplace;
import com.bririzo.ui.edit.CPDFEditTextSelections;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.ReaderEditManager;

/** Content-editing jobs of jobs.md §5 (E1–E14), U3 and M5, driven as a host app drives CPDFReaderView. */
@RunWith(RobolectricTestRunner.class)
public class EditJobsTest {
    /**
     * Gives each test a fresh folder for edit.pdf, red.png and out.png; JUnit deletes it after the
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Log of callbacks in arrival order, such as "menu <type>", "begin n", "exit", "undoRedo page
     * canUndo canRedo", "pick" or an error name. JUnit makes a new test instance per method, so
     * each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Selections passed with the most recent four-argument menu call. It stays null until the view
     * makes such a call; e7 casts it to text selections after SELECT_ALL.
     */
    private CPDFEditSelections lastSelections;

    /** The host's context menu: records which menus the view asks for (and shows none). */
    private class MenuHost extends CPDFContextMenuShowHelper {
        MenuHost(CPDFReaderView readerView) {
            // The base helper is bound to the view whose menus it serves.
            super(readerView);
        }

        @Override
        public void showContextMenu(CPDFPageView pageView, ContextMenuType menuType, RectF displayRectF) {
            // Records the menu type first and then defers to the base class, so the view's own
            // menu handling still runs.
            events.add("menu " + menuType);
            super.showContextMenu(pageView, menuType, displayRectF);
        }

        @Override
        public void showContextMenu(CPDFPageView pageView, ContextMenuType menuType, RectF selectRect, CPDFEditSelections editSelections) {
            events.add("menu " + menuType);
            // Kept so a test can change attributes of the current selection and then apply them
            // through the page view.
            lastSelections = editSelections;
            super.showContextMenu(pageView, menuType, selectRect, editSelections);
        }
    }

    /** A letter page with a line of text at the top, a blue image in the middle and a stroked square below. */
    private File makeEditPdf() throws Exception {
        // Always the same name, so a second call in one test overwrites the first file.
        File file = new File(tmp.getRoot(), "edit.pdf");
        try (PDDocument document = new PDDocument()) {
            // A LETTER page is 612 by 792 points, with PDF's origin at the bottom left and y
            // growing upward.
            PDPage page = new PDPage(PDRectangle.LETTER);
            document.addPage(page);
            BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
            // Fills all 20x20 pixels with pure blue. The column is i % 20 and the row is i / 20,
            // so i = 21 sets (1, 1).
            for (int i = 0; i < 400; i++) {
                image.setRGB(i % 20, i / 20, 0x0000FF);
            }
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
                // The baseline at y 680 of 792 puts the text near the top of the page.
                content.newLineAtOffset(100, 680);
                content.showText("Hello World");
                content.endText();
                // The 20-pixel image is scaled to 200 by 200 points at (200, 350), so it covers x
                // 200 to 400 and y 350 to 550, the middle of the page.
                content.drawImage(LosslessFactory.createFromImage(document, image), 200, 350, 200, 200);
                content.setLineWidth(4);
                // The square spans x 250 to 350 and y 100 to 200, below the image, and is stroked
                // 4 points wide so its edge shows in snapshots.
                content.addRect(250, 100, 100, 100);
                content.stroke();
            }
            // Saved inside the try block so the document is closed only after it is written.
            document.save(file);
        }
        return file;
    }

    /** Opens the edit PDF, enables the edit manager and begins editing with {@code editType}. */
    private CPDFReaderView openForEdit(int editType) throws Exception {
        // The lambda installs MenuHost as the context-menu listener, so every menu request reaches
        // events.
        CPDFReaderView readerView = openInActivity(makeEditPdf(), view -> view.setContextMenuShowListener(new MenuHost(view)));
        ReaderEditManager manager = (ReaderEditManager) readerView.getEditManager();
        // Called before beginEdit, as in e1_beginOutsidePdfEditReportsError.
        manager.enable();
        // Turns begin, exit and undo/redo callbacks into strings in events, which tests compare
        // exactly.
        manager.addEditStatusChangeListener(new OnEditStatusChangeListener() {
            public void onBegin(int type) { events.add("begin " + type); }
            public void onExit() { events.add("exit"); }
            public void onUndoRedo(int page, boolean canUndo, boolean canRedo) { events.add("undoRedo " + page + " " + canUndo + " " + canRedo); }
        });
        // beginEdit needs this mode; without it the view reports NOT_IN_PDFEIT_MODE, as
        // e1_beginOutsidePdfEditReportsError shows.
        readerView.setViewMode(CPDFReaderView.ViewMode.PDFEDIT);
        manager.beginEdit(editType);
        // Lets editing finish starting before tests read areas or events.
        settle();
        return readerView;
    }

    /** Begins editing (path only, past the licence check), then widens it to text and image editing. */
    private CPDFReaderView openTextImageEdit() throws Exception {
        // The listener reports 4 for this request, as e1 asserts.
        CPDFReaderView readerView = openForEdit(7);
        ((ReaderEditManager) readerView.getEditManager()).changeEditType(7);
        settle();
        // Drops the begin event, so tests see only what their own actions cause.
        events.clear();
        return readerView;
    }

    private static CPDFEditPage editPage(CPDFReaderView readerView) {
        // Reads the page's edit model rather than the page view's loaded areas; counts here
        // reflect what the document holds, including pasted or added blocks.
        return pageView(readerView).page.getEditPage(false);
    }

    /** Taps the centre of the loaded area of {@code type} and returns that area. */
    private static <T extends CPDFEditArea> T select(CPDFReaderView readerView, Class<T> type) {
        // Fails with the class name when no such area is loaded, for example a text area while
        // only path editing is on.
        T area = area(readerView, type);
        assertNotNull(type.getSimpleName(), area);
        float[] c = centre(readerView, area);
        // The tap at the area's centre selects it and leads the view to ask MenuHost for that
        // area's menu.
        tap(readerView, c[0], c[1]);
        // a frame is drawn, as on a screen; drawing places the selection handles
        snapshot(readerView);
        return area;
    }

    /** A red square PNG file, as a host's image picker would give. */
    private File redPng() throws Exception {
        // TemporaryFolder.newFile throws if the name already exists, so this helper can be called
        // only once per test.
        File png = tmp.newFile("red.png");
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Android ignores the quality value for it.
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    private static void type(CPDFReaderView readerView, String text) {
        // Commits text the way a soft keyboard does. A cursor position of 1 leaves the cursor
        // after the inserted text, so repeated typing appends.
        readerView.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        settle();
    }

    /** The area of {@code type} loaded on the first page view, or null. */
    private static <T extends CPDFEditArea> T area(CPDFReaderView readerView, Class<T> type) {
        // Returns the first match in the page view's order. isInstance also accepts subclasses of
        // the requested type.
        for (CPDFEditArea area : pageView(readerView).getEditAreas()) {
            if (type.isInstance(area)) {
                return type.cast(area);
            }
        }
        return null;
    }

    /** The centre of {@code area} in reader-view coordinates. */
    private static float[] centre(CPDFReaderView readerView, CPDFEditArea area) {
        return at(readerView, area, 0.5f);
    }

    /** The point at {@code fx} of the width and half the height of {@code area}, in reader-view coordinates. */
    private static float[] at(CPDFReaderView readerView, CPDFEditArea area, float fx) {
        CPDFPageView pv = pageView(readerView);
        // Maps the area's page-space frame into pixel coordinates inside the page view.
        RectF frame = pv.page.convertRectFromPage(false, pv.getWidth(), pv.getHeight(), area.getFrame(false));
        // Adds the page view's offset to reach reader-view coordinates. With frame.left 50, width
        // 200 and fx 0.3, x is 50 + 60 = 110 plus the left offset; fx 1 lands on the right edge.
        return new float[]{pv.getLeft() + frame.left + frame.width() * fx, pv.getTop() + frame.centerY()};
    }

    @Test
    public void e1_enterAndLeaveEditing() throws Exception {
        CPDFReaderView readerView = openForEdit(7);
        ReaderEditManager manager = (ReaderEditManager) readerView.getEditManager();

        // the licence check refuses text and image editing, so only paths are editable
        assertEquals("[begin 4]", events.toString());
        assertTrue(manager.isEditMode());
        // Path areas load while text areas do not, which confirms that only path editing began.
        assertNotNull(area(readerView, CPDFEditPathArea.class));
        assertNull(area(readerView, CPDFEditTextArea.class));

        // Leaving editing fires exit and releases the page view's loaded areas.
        manager.endEdit();
        settle();
        assertEquals("[begin 4, exit]", events.toString());
        assertTrue(pageView(readerView).getEditAreas().isEmpty());
    }

    @Test
    public void e1_beginOutsidePdfEditReportsError() throws Exception {
        // No view mode is set here, so the reader stays outside PDF-edit mode; the callback logs
        // the error enum's name.
        CPDFReaderView readerView = openInActivity(makeEditPdf(), view -> view.setPdfErrorMessageCallback(id -> events.add(id.name())));
        ReaderEditManager manager = (ReaderEditManager) readerView.getEditManager();
        manager.enable();
        manager.beginEdit(4);
        // The name is spelled as the enum constant spells it.
        assertEquals("[NOT_IN_PDFEIT_MODE]", events.toString());
        assertFalse(manager.isEditMode());
    }

    @Test
    public void e2_selectBlock() throws Exception {
        CPDFReaderView readerView = openTextImageEdit();
        List<Integer> types = new ArrayList<>();
        // Receives the area-type number each time the selection changes kind.
        readerView.setSelectEditAreaChangeListener(types::add);

        CPDFEditTextArea text = select(readerView, CPDFEditTextArea.class);
        assertSame(text, pageView(readerView).getCurrentEditArea());
        // 1 marks a text block.
        assertEquals(1, readerView.getSelectAreaType());
        assertTrue(events.toString(), events.contains("menu EditTextArea"));

        select(readerView, CPDFEditImageArea.class);
        // 2 marks an image block.
        assertEquals(2, readerView.getSelectAreaType());
        assertTrue(events.toString(), events.contains("menu EditImageArea"));

        select(readerView, CPDFEditPathArea.class);
        // The expected list below has no entry for this path selection.
        assertTrue(events.toString(), events.contains("menu EditPathArea"));

        CPDFPageView pv = pageView(readerView);
        // At 5% of the width and 40% of the height, the tap falls left of the text, image and
        // square, which deselects.
        tap(readerView, pv.getLeft() + pv.getWidth() * 0.05f, pv.getTop() + pv.getHeight() * 0.4f);
        assertNull(pv.getCurrentEditArea());
        assertEquals(0, readerView.getSelectAreaType());
        // Text, then image, then nothing selected.
        assertEquals("[1, 2, 0]", types.toString());
    }

    @Test
    public void e3_moveTextAndPathBlock() throws Exception {
        CPDFReaderView readerView = openTextImageEdit();
        CPDFEditTextArea text = select(readerView, CPDFEditTextArea.class);
        // Page-space frame, where y grows upward.
        RectF before = text.getFrame(false);
        // inside the block, away from the handles at the middle of its edges
        float[] c = at(readerView, text, 0.3f);
        // Drags 60 px right and 80 px down in 8 steps. Moving down on screen lowers the page-space
        // top, so the test expects after.top < before.top. The 20 margin leaves room for the zoom
        // factor.
        drag(readerView, c[0], c[1], c[0] + 60, c[1] + 80, 8);
        RectF after = text.getFrame(false);
        assertTrue(before + " -> " + after, after.left > before.left + 20 && after.top < before.top - 20);

        // the handle in the middle of the right edge widens the block
        snapshot(readerView);
        c = at(readerView, text, 1f);
        drag(readerView, c[0], c[1], c[0] + 40, c[1], 8);
        RectF wider = text.getFrame(false);
        // Widening from the right handle must keep the left edge exactly where it was.
        assertTrue(after + " -> " + wider, wider.width() > after.width() + 20 && wider.left == after.left);

        CPDFEditPathArea path = select(readerView, CPDFEditPathArea.class);
        before = path.getFrame(false);
        c = centre(readerView, path);
        // Drags the square 60 px to the left.
        drag(readerView, c[0], c[1], c[0] - 60, c[1], 8);
        after = path.getFrame(false);
        assertTrue(before + " -> " + after, after.left < before.left - 20);
    }

    @Test
    public void e4_moveImageBlock() throws Exception {
        CPDFReaderView readerView = openTextImageEdit();
        CPDFEditImageArea image = select(readerView, CPDFEditImageArea.class);
        RectF before = image.getFrame(false);
        float[] c = centre(readerView, image);
        // Moving up on screen raises the page-space top, so after.top grows here.
        drag(readerView, c[0], c[1], c[0] + 50, c[1] - 50, 8);
        RectF after = image.getFrame(false);
        assertTrue(before + " -> " + after, after.left > before.left + 20 && after.top > before.top + 20);
        // A move must not resize the image, within 1 point.
        assertEquals(before.width(), after.width(), 1f);

        // dragging the top-left corner inwards scales the image down, keeping its aspect
        CPDFPageView pv = pageView(readerView);
        snapshot(readerView);
        // Converts the moved frame to find the corner handle on screen.
        RectF frame = pv.page.convertRectFromPage(false, pv.getWidth(), pv.getHeight(), after);
        drag(readerView, pv.getLeft() + frame.left, pv.getTop() + frame.top,
                pv.getLeft() + frame.left + 30, pv.getTop() + frame.top + 30, 8);
        RectF scaled = image.getFrame(false);
        assertTrue(after + " -> " + scaled, scaled.width() < after.width() - 20);
        // Page-space height can come out negative because y grows upward, so its absolute value is
        // compared. The source image is square, so keeping the aspect means equal width and
        // height.
        assertEquals(scaled.width(), Math.abs(scaled.height()), 1f);
    }

    @Test
    public void e5_typeIntoTextBlock() throws Exception {
        CPDFReaderView readerView = openTextImageEdit();
        CPDFEditTextArea text = select(readerView, CPDFEditTextArea.class);
        // Switches the selected block into text editing, which schedules the keyboard request.
        pageView(readerView).operateEditTextArea(CPDFPageView.EditTextAreaFuncType.EDIT);
        // the keyboard is asked for 300 ms later; the view takes the focus for it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(readerView.isFocused());
        // The cursor starts at the end of the block, so typed text is appended after "Hello
        // World".
        type(readerView, "!?");
        assertEquals("Hello World!?", text.getAllText().trim());
        // Only the key-down is dispatched, and it deletes the last character.
        readerView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        settle();
        assertEquals("Hello World!", text.getAllText().trim());
    }

    @Test
    public void e6_selectAndCutText() throws Exception {
        CPDFReaderView readerView = openTextImageEdit();
        CPDFEditTextArea text = select(readerView, CPDFEditTextArea.class);
        CPDFPageView pv = pageView(readerView);
        pv.operateEditTextArea(CPDFPageView.EditTextAreaFuncType.EDIT);
        // Selects all text in the block that is being edited.
        pv.operateEditText(CPDFPageView.EditTextFuncType.SELECT_ALL);
        settle();
        // Cut moves the selected text to the system clipboard and leaves the block empty.
        pv.operateEditTextSelect(CPDFPageView.EditTextSelectFuncType.CUT);
        settle();
        assertEquals("Hello World", clipboardText());
        assertEquals("", text.getAllText().trim());
    }

    @Test
    public void e7_restyleSelectedText() throws Exception {
        CPDFReaderView readerView = openTextImageEdit();
        CPDFEditTextArea text = select(readerView, CPDFEditTextArea.class);
        CPDFPageView pv = pageView(readerView);
        pv.operateEditTextArea(CPDFPageView.EditTextAreaFuncType.EDIT);
        pv.operateEditText(CPDFPageView.EditTextFuncType.SELECT_ALL);
        settle();
        // Selecting text makes the view show the selected-text menu, which delivers the selections
        // captured in lastSelections.
        assertTrue(events.toString(), events.contains("menu EditSelectText"));
        CPDFEditTextSelections selections = (CPDFEditTextSelections) lastSelections;
        selections.setFontSize(40);
        selections.setColor(Color.RED);
        // ATTR applies the size and colour set on the selections.
        pv.operateEditTextSelect(CPDFPageView.EditTextSelectFuncType.ATTR);
        settle();
        assertEquals(40f, text.getFontSize(text.getBeginCharPlace().getPlace()), 0.1f);
        // Only the RGB bits are compared: Color.RED & 0xFFFFFF is 0xFF0000, whatever alpha the
        // area reports.
        assertEquals(Color.RED & 0xFFFFFF, text.getColor(text.getBeginCharPlace().getPlace()) & 0xFFFFFF);
    }

    @Test
    public void e8_copyAndPasteTextBlock() throws Exception {
        CPDFReaderView readerView = openTextImageEdit();
        select(readerView, CPDFEditTextArea.class);
        CPDFPageView pv = pageView(readerView);
        // Keeps a styled copy of the whole block, which the check below sees as valid.
        pv.operateEditTextArea(CPDFPageView.EditTextAreaFuncType.COPY);
        assertTrue(pv.isEditTextAreaInClipboardValid());
        // Pastes at the given point with the size of the copied block.
        pv.pasteEditTextArea(new PointF(100, 500), pv.getCopyTextAreaWidth(), pv.getCopyTextAreaHeight());
        settle();
        List<CPDFEditTextArea> texts = editPage(readerView).getEditTextAreas();
        assertEquals(2, texts.size());
        // The pasted block follows the original in the page's list.
        assertEquals("Hello World", texts.get(1).getAllText().trim());
    }

    @Test
    public void e8_copyWithoutStylePastesPlainText() throws Exception {
        CPDFReaderView readerView = openTextImageEdit();
        select(readerView, CPDFEditTextArea.class);
        CPDFPageView pv = pageView(readerView);
        pv.operateEditTextArea(CPDFPageView.EditTextAreaFuncType.COPY_WITHOUT_STYLE);
        // Without style, no styled block copy is kept; only plain text goes to the clipboard.
        assertFalse(pv.isEditTextAreaInClipboardValid());
        assertEquals("Hello World", clipboardText());
        pv.pasteEditTextArea(new PointF(100, 500), pv.getCopyTextAreaWidth(), pv.getCopyTextAreaHeight());
        settle();
        CPDFEditTextArea pasted = editPage(readerView).getEditTextAreas().get(1);
        assertEquals("Hello World", pasted.getAllText().trim());
        // the reader's default size (20), not the copied block's 24
        assertEquals(20f, pasted.getFontSize(pasted.getBeginCharPlace().getPlace()), 0.1f);
    }

    @Test
    public void e9_addTextBlock() throws Exception {
        CPDFReaderView readerView = openTextImageEdit();
        // with only text editing on, a tap on an empty spot adds a block
        ((ReaderEditManager) readerView.getEditManager()).changeEditType(1);
        settle();
        CPDFPageView pv = pageView(readerView);
        // At 10% of the width and 90% of the height, the tap misses the text, the image and the
        // square.
        tap(readerView, pv.getLeft() + pv.getWidth() * 0.1f, pv.getTop() + pv.getHeight() * 0.9f);
        type(readerView, "New");
        List<CPDFEditTextArea> texts = editPage(readerView).getEditTextAreas();
        assertEquals(2, texts.size());
        assertEquals("New", texts.get(1).getAllText().trim());
    }

    @Test
    public void e10_addImageBlockByTap() throws Exception {
        CPDFReaderView readerView = openTextImageEdit();
        File png = redPng();
        // The reader asks the host for an image through this callback; the test only logs it.
        readerView.setSelectImageCallback(() -> events.add("pick"));
        ((ReaderEditManager) readerView.getEditManager()).changeEditType(2);
        settle();
        CPDFPageView pv = pageView(readerView);
        // A tap on an empty spot with image editing on calls the picker callback instead of adding
        // a block at once.
        tap(readerView, pv.getLeft() + pv.getWidth() * 0.1f, pv.getTop() + pv.getHeight() * 0.9f);
        assertTrue(events.toString(), events.contains("pick"));
        // Supplies the picked file, as a host does after its picker returns.
        assertTrue(readerView.addEditImage(android.net.Uri.fromFile(png)));
        settle();
        assertEquals(2, editPage(readerView).getEditImageAreas().size());
    }

    @Test
    public void e11_transformAndExportImage() throws Exception {
        CPDFReaderView readerView = openTextImageEdit();
        CPDFEditImageArea image = select(readerView, CPDFEditImageArea.class);
        CPDFPageView pv = pageView(readerView);
        float[] c = centre(readerView, image);
        // Half opacity over the white page mixes the blue pixel to roughly red 128 and blue 255,
        // which the pixel check below allows for.
        assertTrue(pv.operateEditImageArea(CPDFPageView.EditImageFuncType.TRANCPARENCY, 0.5f));
        settle();
        int shown = snapshot(readerView).getPixel((int) c[0], (int) c[1]);
        assertTrue(Integer.toHexString(shown), Color.red(shown) > 80 && Color.blue(shown) > 200);
        File out = new File(tmp.getRoot(), "out.png");
        // Writes the block's image to the given path; a non-empty file shows that it was written.
        assertTrue(pv.operateEditImageArea(CPDFPageView.EditImageFuncType.EXTRACT_IMAGE, out.getAbsolutePath()));
        assertTrue(out.length() > 0);

        assertTrue(pv.operateEditImageArea(CPDFPageView.EditImageFuncType.REPLACE, android.net.Uri.fromFile(redPng())));
        settle();
        // Forces a redraw so the snapshot shows the replaced image.
        pv.invalidate();
        // Sampled at the same screen point as before, now expected to be fully red.
        assertEquals(Color.RED, snapshot(readerView).getPixel((int) c[0], (int) c[1]));
    }

    @Test
    public void e12_cropImageBlock() throws Exception {
        CPDFReaderView readerView = openTextImageEdit();
        CPDFEditImageArea image = select(readerView, CPDFEditImageArea.class);
        CPDFPageView pv = pageView(readerView);
        // The clip before cropping, to compare against afterwards.
        RectF before = image.getClipRect();
        assertTrue(pv.operateEditImageArea(CPDFPageView.EditImageFuncType.ENTER_CROP, null));
        settle();
        RectF frame = pv.page.convertRectFromPage(false, pv.getWidth(), pv.getHeight(), image.getFrame(false));
        // Starts 1 px inside the top-left corner so the crop handle is hit, and drags it to the
        // centre.
        drag(readerView, pv.getLeft() + frame.left + 1, pv.getTop() + frame.top + 1,
                pv.getLeft() + frame.centerX(), pv.getTop() + frame.centerY(), 8);
        // the menu comes back 100 ms after the finger is lifted
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(events.toString(), events.contains("menu CropImageArea"));
        // Applies the crop that the drag set up.
        pv.operateEditImageArea(CPDFPageView.EditImageFuncType.CROP, null);
        settle();
        RectF after = image.getClipRect();
        assertTrue(before + " -> " + after, after.width() < before.width() - 20);
    }

    @Test
    public void e13_deletePathBlock() throws Exception {
        CPDFReaderView readerView = openForEdit(4);
        CPDFEditPathArea path = select(readerView, CPDFEditPathArea.class);
        float[] c = centre(readerView, path);
        CPDFPageView pv = pageView(readerView);
        // Taken before the deletion, because the area is gone afterwards.
        RectF frame = pv.page.convertRectFromPage(false, pv.getWidth(), pv.getHeight(), path.getFrame(false));
        assertTrue(pv.operateEditPathArea(CPDFPageView.EditPathFuncType.DELETE));
        settle();
        assertTrue(editPage(readerView).getEditPathAreas().isEmpty());
        pv.invalidate();
        // Samples the square's top edge under its centre, where the 4-point stroke was drawn;
        // white means the stroke is gone.
        int edge = snapshot(readerView).getPixel((int) c[0], pv.getTop() + (int) frame.top);
        assertEquals(Integer.toHexString(edge), Color.WHITE, edge);
    }

    @Test
    public void e14_findAndReplace() throws Exception {
        CPDFReaderView readerView = openTextImageEdit();
        CPDFEditTextSearchReplace searchReplace = readerView.getEditTextSearchReplace();
        // The case-insensitive mode lets "world" match "World".
        searchReplace.setSearchConfig("world", CPDFEditTextSearchReplace.SearchModeCaseInsensitive);
        // The first list holds a single match, the one in the top text line.
        assertEquals(1, searchReplace.findSelections().get(0).size());
        // Moving to the match returns it; null would mean nothing was selected.
        assertNotNull(searchReplace.searchForward());
        settle();
        // A frame is drawn before asking for the menu, as on a screen.
        snapshot(readerView);
        readerView.showSearchReplaceContextMenu();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(events.toString(), events.contains("menu SearchReplace"));
        // Replaces every match with "There".
        assertTrue(searchReplace.replaceAll("There"));
        settle();
        assertEquals("Hello There", editPage(readerView).getEditTextAreas().get(0).getAllText().trim());
    }

    @Test
    public void u3_undoRedoContentEdit() throws Exception {
        CPDFReaderView readerView = openForEdit(4);
        ReaderEditManager manager = (ReaderEditManager) readerView.getEditManager();
        select(readerView, CPDFEditPathArea.class);
        pageView(readerView).operateEditPathArea(CPDFPageView.EditPathFuncType.DELETE);
        settle();
        // The deletion makes undo available for page 0, with nothing to redo yet.
        assertTrue(events.toString(), events.contains("undoRedo 0 true false"));
        assertTrue(manager.canUndo());

        // Undo brings the deleted square back into the page's model.
        readerView.onEditUndo();
        settle();
        assertEquals(1, editPage(readerView).getEditPathAreas().size());
        // the area given back is focused again
        assertSame(editPage(readerView).getEditPathAreas().get(0), pageView(readerView).getCurrentEditArea());
        // After undo the states swap: redo is possible and undo is not.
        assertTrue(events.toString(), events.contains("undoRedo 0 false true"));
        readerView.onEditRedo();
        settle();
        assertTrue(editPage(readerView).getEditPathAreas().isEmpty());
        // Redo uses up the only step, so nothing is left to redo.
        assertFalse(manager.canRedo());
    }

    @Test
    public void m5_configureEditVisuals() throws Exception {
        CPDFReaderView readerView = openTextImageEdit();
        ReaderEditManager manager = (ReaderEditManager) readerView.getEditManager();
        // Applied before the selection, so the handles are first drawn with radius 40.
        manager.updateEditConfig(manager.getEditConfigBuilder().setTouchNodeRadius(40).build());
        CPDFEditImageArea image = select(readerView, CPDFEditImageArea.class);
        CPDFPageView pv = pageView(readerView);
        RectF frame = pv.page.convertRectFromPage(false, pv.getWidth(), pv.getHeight(), image.getFrame(false));
        // a corner handle of radius 40 reaches 25 px outside the image
        int node = snapshot(readerView).getPixel(pv.getLeft() + (int) frame.left - 25, pv.getTop() + (int) frame.top);
        // A non-white pixel outside the image shows the enlarged handle was drawn there.
        assertNotEquals(Integer.toHexString(node), Color.WHITE, node);
    }
}
