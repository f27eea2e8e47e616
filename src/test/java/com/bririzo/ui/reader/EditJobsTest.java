package com.bririzo.ui.reader;

import static com.bririzo.ui.ReaderTestSupport.*;
import static org.junit.Assert.*;

import android.graphics.RectF;

import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.edit.CPDFEditImageArea;
import com.bririzo.core.edit.CPDFEditPathArea;
import com.bririzo.core.edit.CPDFEditTextArea;
import com.bririzo.core.edit.OnEditStatusChangeListener;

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
import java.util.ArrayList;
import java.util.List;

import unnamed.ReaderEditManager;

/** Content-editing jobs of jobs.md §5 (E1–E14), U3 and M5, driven as a host app drives CPDFReaderView. */
@RunWith(RobolectricTestRunner.class)
public class EditJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();

    /** A letter page with a line of text at the top, a blue image in the middle and a stroked square below. */
    private File makeEditPdf() throws Exception {
        File file = new File(tmp.getRoot(), "edit.pdf");
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.LETTER);
            document.addPage(page);
            BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 400; i++) {
                image.setRGB(i % 20, i / 20, 0x0000FF);
            }
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
                content.newLineAtOffset(100, 680);
                content.showText("Hello World");
                content.endText();
                content.drawImage(LosslessFactory.createFromImage(document, image), 200, 350, 200, 200);
                content.setLineWidth(4);
                content.addRect(250, 100, 100, 100);
                content.stroke();
            }
            document.save(file);
        }
        return file;
    }

    /** Opens the edit PDF, enables the edit manager and begins editing with {@code editType}. */
    private CPDFReaderView openForEdit(int editType) throws Exception {
        CPDFReaderView readerView = openInActivity(makeEditPdf(), view -> { });
        ReaderEditManager manager = (ReaderEditManager) readerView.getEditManager();
        manager.enable();
        manager.addEditStatusChangeListener(new OnEditStatusChangeListener() {
            public void onBegin(int type) { events.add("begin " + type); }
            public void onExit() { events.add("exit"); }
            public void onUndoRedo(int page, boolean canUndo, boolean canRedo) { events.add("undoRedo " + page + " " + canUndo + " " + canRedo); }
        });
        readerView.setViewMode(CPDFReaderView.ViewMode.PDFEDIT);
        manager.beginEdit(editType);
        settle();
        return readerView;
    }

    private static CPDFPageView pageView(CPDFReaderView readerView) {
        return (CPDFPageView) readerView.getChild(0);
    }

    /** The area of {@code type} loaded on the first page view, or null. */
    private static <T extends CPDFEditArea> T area(CPDFReaderView readerView, Class<T> type) {
        for (CPDFEditArea area : pageView(readerView).getEditAreas()) {
            if (type.isInstance(area)) {
                return type.cast(area);
            }
        }
        return null;
    }

    /** The centre of {@code area} in reader-view coordinates. */
    private static float[] centre(CPDFReaderView readerView, CPDFEditArea area) {
        CPDFPageView pv = pageView(readerView);
        RectF frame = pv.page.convertRectFromPage(false, pv.getWidth(), pv.getHeight(), area.getFrame(false));
        return new float[]{pv.getLeft() + frame.centerX(), pv.getTop() + frame.centerY()};
    }

    @Test
    public void e1_enterAndLeaveEditing() throws Exception {
        CPDFReaderView readerView = openForEdit(7);
        ReaderEditManager manager = (ReaderEditManager) readerView.getEditManager();

        // the licence check refuses text and image editing, so only paths are editable
        assertEquals("[begin 4]", events.toString());
        assertTrue(manager.isEditMode());
        assertNotNull(area(readerView, CPDFEditPathArea.class));
        assertNull(area(readerView, CPDFEditTextArea.class));

        manager.endEdit();
        settle();
        assertEquals("[begin 4, exit]", events.toString());
        assertTrue(pageView(readerView).getEditAreas().isEmpty());
    }
}
