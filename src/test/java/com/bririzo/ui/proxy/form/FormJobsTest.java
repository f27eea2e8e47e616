/*
 * Builds a three-page letter-size PDF with PDFBox, putting one form field of each kind on page 0.
 * Each test opens a fresh copy in an activity and drives the reader view with taps, drags and
 * dialog picks at the fields' page-space positions. The float rects are the single source of
 * geometry: makeFormPdf places the widgets with them, and the helpers turn their centres or
 * corners into view positions through the shared ReaderTestSupport statics. Assertions read both
 * the live PDFBox field values and the pixels the view shows. The only state shared across tests
 * is the static HostSignatureImpl.tapped, which f7 clears before use.
 */
package com.bririzo.ui.proxy.form;

import static com.bririzo.ui.ReaderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFSignatureWidget;
import com.bririzo.core.annotation.form.CPDFTextWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.core.annotation.form.CPDFWidget.WidgetType;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.edit.CPDFEditSelections;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.CPDFReaderView.TouchMode;
import com.bririzo.ui.reader.CPDFReaderView.ViewMode;
import com.bririzo.ui.reader.IPDFErrorMessageCallback;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionNamed;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Form jobs of jobs.md §4, driven as a host app drives CPDFReaderView, on a PDF with one field of each kind. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp-mdpi")
public class FormJobsTest {
    /**
     * Each test gets a new root directory, so makeFormPdf's fixed file name never collides between
     * tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // Field rects in PDF space (x0, y0, x1, y1) on page 0 of a US-letter page.
    static final float[] TEXT = {50, 650, 250, 690};
    /**
     * The checkbox is 40 by 40 points, so onOff's 8-point inset leaves a 24-point black square
     * around the centre that f2 samples.
     */
    static final float[] CHECK = {300, 650, 340, 690};
    static final float[] RADIO = {400, 650, 440, 690};
    /**
     * This is the second widget of the same radio field, beside RADIO with the same height.
     * Tapping it selects export value B instead of A.
     */
    static final float[] RADIO_B = {460, 650, 500, 690};
    /**
     * The combo box and list box rects lie below the top row and above PUSH, so no two hit areas
     * overlap.
     */
    static final float[] COMBO = {50, 560, 250, 600};
    static final float[] LIST = {300, 520, 450, 600};
    /**
     * This push button's action is replaced by some tests after opening, so its rect is the only
     * fixed thing about it.
     */
    static final float[] PUSH = {50, 450, 200, 490};
    /**
     * The signature rect is 200 by 70 points and is the lowest original field (bottom edge 380).
     * f8 relies on that when it keeps only annotations whose top is under 330.
     */
    static final float[] SIGN = {300, 380, 500, 450};

    /** Three pages; page 0 holds a text field, checkbox, radio button, combo box, list box, push button (go to page 2) and signature field. */
    File makeFormPdf() throws Exception {
        // The file name is fixed; uniqueness comes from the per-test temporary root.
        File file = new File(tmp.getRoot(), "form.pdf");
        try (PDDocument document = new PDDocument()) {
            // Three pages, so the push button's go-to target, page index 2, exists and the
            // NextPage action has a page after 0 to move to.
            for (int i = 0; i < 3; i++) {
                document.addPage(new PDPage(PDRectangle.LETTER));
            }
            PDPage page = document.getPage(0);
            // The AcroForm must be attached to the catalog before fields are added, because
            // field(...) later finds fields through the catalog.
            PDAcroForm form = new PDAcroForm(document);
            document.getDocumentCatalog().setAcroForm(form);
            PDResources resources = new PDResources();
            // The default resources register Helvetica under the name Helv. The default appearance
            // string names that resource at 12 points with black fill, so text and choice values
            // have a font to be drawn with.
            resources.put(COSName.getPDFName("Helv"), new PDType1Font(Standard14Fonts.FontName.HELVETICA));
            form.setDefaultResources(resources);
            form.setDefaultAppearance("/Helv 12 Tf 0 g");

            PDTextField text = new PDTextField(form);
            // Quadding 2 is right alignment; f1 checks that the inline editor copies it as
            // Gravity.RIGHT.
            text.setQ(2);
            add(form, page, text, "name", TEXT);
            PDCheckBox check = new PDCheckBox(form);
            add(form, page, check, "agree", CHECK);
            // onOff reads the widget rectangle, so it must run after add has set it. "Yes" becomes
            // the checkbox's on-state name.
            onOff(document, check.getWidgets().get(0), "Yes");
            PDRadioButton radio = new PDRadioButton(form);
            // Two widgets replace the single default widget. add only sets up widget 0, so the
            // second gets its rect, page, print flag and page annotation entry by hand below.
            radio.setWidgets(Arrays.asList(new PDAnnotationWidget(), new PDAnnotationWidget()));
            add(form, page, radio, "choice", RADIO);
            PDAnnotationWidget second = radio.getWidgets().get(1);
            second.setRectangle(new PDRectangle(RADIO_B[0], RADIO_B[1], RADIO_B[2] - RADIO_B[0], RADIO_B[3] - RADIO_B[1]));
            second.setPage(page);
            second.setPrinted(true);
            page.getAnnotations().add(second);
            // The on-state names A and B are what getValue reports in f3 when each widget is
            // selected.
            onOff(document, radio.getWidgets().get(0), "A");
            onOff(document, second, "B");
            PDComboBox combo = new PDComboBox(form);
            // The option order matters: f4 clicks item 1 and expects Green, and f5 clicks item 2
            // of its list and expects Large.
            combo.setOptions(Arrays.asList("Red", "Green", "Blue"));
            add(form, page, combo, "colour", COMBO);
            PDListBox list = new PDListBox(form);
            list.setOptions(Arrays.asList("Small", "Medium", "Large"));
            add(form, page, list, "size", LIST);
            PDPushButton push = new PDPushButton(form);
            add(form, page, push, "next", PUSH);
            // The push button carries a go-to action with a fit destination on page index 2, which
            // f6 expects getPageNum to report after a tap.
            PDActionGoTo goTo = new PDActionGoTo();
            PDPageFitDestination destination = new PDPageFitDestination();
            destination.setPage(document.getPage(2));
            goTo.setDestination(destination);
            push.getWidgets().get(0).setAction(goTo);
            // The signature field gets no value, so the widget starts unsigned, as f7 asserts
            // before signing.
            add(form, page, new PDSignatureField(form), "sign", SIGN);
            // The save happens inside try-with-resources, so the document is written before it is
            // closed and the file is complete when returned.
            document.save(file);
        }
        return file;
    }

    /**
     * Converts the (x0, y0, x1, y1) rect into PDFBox's (x, y, width, height). For example, TEXT
     * {50, 650, 250, 690} becomes x 50, y 650, width 200, height 40. Only widget 0 is placed.
     */
    static void add(PDAcroForm form, PDPage page, PDTerminalField field, String name, float[] r) throws Exception {
        field.setPartialName(name);
        PDAnnotationWidget widget = field.getWidgets().get(0);
        widget.setRectangle(new PDRectangle(r[0], r[1], r[2] - r[0], r[3] - r[1]));
        widget.setPage(page);
        widget.setPrinted(true);
        // The widget must be in the page's annotation array to be drawn and hit on the page. The
        // field must be in the form's field list to be found by name.
        page.getAnnotations().add(widget);
        form.getFields().add(field);
    }

    /** On (a black square) and Off (empty) appearances for a checkbox or radio widget. */
    static void onOff(PDDocument document, PDAnnotationWidget widget, String on) throws Exception {
        PDRectangle r = widget.getRectangle();
        PDAppearanceStream onStream = new PDAppearanceStream(document);
        // The bounding box starts at the origin with the widget's size, because appearance streams
        // draw in local coordinates.
        onStream.setBBox(new PDRectangle(r.getWidth(), r.getHeight()));
        try (PDPageContentStream cs = new PDPageContentStream(document, onStream)) {
            // The square is inset 8 points on each side. For a 40-by-40 widget it spans 8 to 32 in
            // both axes, so the widget centre is black when on.
            cs.addRect(8, 8, r.getWidth() - 16, r.getHeight() - 16);
            cs.fill();
        }
        // The Off stream has a bounding box but no content, so the off state shows nothing.
        PDAppearanceStream offStream = new PDAppearanceStream(document);
        offStream.setBBox(new PDRectangle(r.getWidth(), r.getHeight()));
        // The normal-appearance subdictionary is keyed by state name: the given on name and Off.
        // The widget's appearance state selects one of them.
        COSDictionary normal = new COSDictionary();
        normal.setItem(on, onStream);
        normal.setItem(COSName.Off, offStream);
        PDAppearanceDictionary ap = new PDAppearanceDictionary();
        ap.getCOSObject().setItem(COSName.N, normal);
        widget.setAppearance(ap);
        // Starting in Off leaves the checkbox unchecked and the radio field with no choice until
        // tapped.
        widget.setAppearanceState("Off");
    }

    static void tapField(CPDFReaderView readerView, float[] r) {
        // Taps the rect's centre in page space. For CHECK that is (320, 670).
        tapAt(readerView, (r[0] + r[2]) / 2, (r[1] + r[3]) / 2);
    }

    /** The pixels shown inside the field rect r. */
    static int[] shownIn(CPDFReaderView readerView, float[] r) {
        // PDF y grows upward, so the field's top-left corner is (x0, y1) and its bottom-right is
        // (x1, y0). After at() maps them into view pixels, where y grows downward, from is the
        // upper-left and to the lower-right.
        PointF from = at(readerView, r[0], r[3]);
        PointF to = at(readerView, r[2], r[1]);
        // Both ends are truncated before subtracting, so width and height are whole pixel counts
        // matching the pixel origin used below.
        int width = (int) to.x - (int) from.x;
        int height = (int) to.y - (int) from.y;
        int[] pixels = new int[width * height];
        // The stride equals width, so the array holds the rows back to back, ready for
        // Arrays.equals in f4 and f5.
        shown(readerView).getPixels(pixels, 0, width, (int) from.x, (int) from.y, width, height);
        return pixels;
    }

    static PDField field(CPDFReaderView readerView, String name) {
        // Reads from the view's live PDFBox document, so assertions see what the view wrote.
        // getField returns null for an unknown name, which f9 relies on after deleting a field.
        return readerView.getPDFDocument().getPDDocument().getDocumentCatalog().getAcroForm(null).getField(name);
    }

    CPDFReaderView open(ViewMode mode) throws Exception {
        // The view mode is applied in the configure callback, before the document is shown, so the
        // first tap already sees that mode.
        return openInActivity(makeFormPdf(), view -> view.setViewMode(mode));
    }

    @Test
    public void f1_fillTextField() throws Exception {
        CPDFReaderView readerView = open(ViewMode.VIEW);
        tapField(readerView, TEXT);
        // Child 0 is the view of page 0. The inline editor is looked for among its children.
        ViewGroup page = (ViewGroup) readerView.getChild(0);
        EditText editor = null;
        // Keeps the last EditText child found; the value stays null if there is none, which the
        // assertion below reports.
        for (int i = 0; i < page.getChildCount(); i++) {
            editor = page.getChildAt(i) instanceof EditText ? (EditText) page.getChildAt(i) : editor;
        }
        assertNotNull("inline editor", editor);
        assertEquals(View.VISIBLE, editor.getVisibility());
        // The mask drops the vertical bits so only horizontal alignment is compared with the
        // field's right quadding.
        assertEquals("right-aligned like the field", Gravity.RIGHT, editor.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        editor.setText("Alice");
        // The Done action commits the text. settle then runs the main looper so the value reaches
        // the PDF field before it is read.
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();

        assertEquals("Alice", ((PDTextField) field(readerView, "name")).getValue());
    }

    @Test
    public void f2_toggleCheckbox() throws Exception {
        CPDFReaderView readerView = open(ViewMode.VIEW);
        // In VIEW mode one tap on the checkbox toggles it from Off to its Yes state.
        tapField(readerView, CHECK);

        PDCheckBox check = (PDCheckBox) field(readerView, "agree");
        assertTrue(check.isChecked());
        // The centre pixel is black only if the view redrew the widget with its on appearance.
        assertEquals(Color.BLACK, shownAt(readerView, (CHECK[0] + CHECK[2]) / 2, (CHECK[1] + CHECK[3]) / 2));
    }

    @Test
    public void f3_toggleRadioButton() throws Exception {
        CPDFReaderView readerView = open(ViewMode.VIEW);
        tapField(readerView, RADIO);
        assertEquals("A", ((PDRadioButton) field(readerView, "choice")).getValue());
        assertEquals(Color.BLACK, shownAt(readerView, (RADIO[0] + RADIO[2]) / 2, (RADIO[1] + RADIO[3]) / 2));
        // Tapping the second widget moves the field's value from A to B.
        tapField(readerView, RADIO_B);
        assertEquals("B", ((PDRadioButton) field(readerView, "choice")).getValue());
        // The clock is advanced a second so that the first widget has been redrawn in its off
        // state before its pixel is sampled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(Color.BLACK, shownAt(readerView, (RADIO[0] + RADIO[2]) / 2, (RADIO[1] + RADIO[3]) / 2));
        assertEquals(Color.BLACK, shownAt(readerView, (RADIO_B[0] + RADIO_B[2]) / 2, (RADIO_B[1] + RADIO_B[3]) / 2));
        // Tapping the already selected widget clears the choice, leaving the field value Off.
        tapField(readerView, RADIO_B);
        assertEquals("Off", ((PDRadioButton) field(readerView, "choice")).getValue());
    }

    @Test
    public void f4_pickFromCombobox() throws Exception {
        CPDFReaderView readerView = open(ViewMode.VIEW);
        // This is the baseline pixel block before any pick; after the pick the same block must
        // differ.
        int[] empty = shownIn(readerView, COMBO);
        tapField(readerView, COMBO);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("option dialog", dialog);
        // The dialog lists all three options in the order given to setOptions.
        assertEquals(3, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(1);
        settle();

        // Combo box getValue returns a list, hence List.of.
        assertEquals(List.of("Green"), ((PDComboBox) field(readerView, "colour")).getValue());
        assertFalse("the pick is shown", Arrays.equals(empty, shownIn(readerView, COMBO)));
    }

    @Test
    public void f5_pickFromListbox() throws Exception {
        CPDFReaderView readerView = open(ViewMode.VIEW);
        int[] empty = shownIn(readerView, LIST);
        tapField(readerView, LIST);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("option dialog", dialog);
        // Item 2 of Small, Medium, Large is Large.
        shadowOf(dialog).clickOnItem(2);
        settle();

        assertEquals(List.of("Large"), ((PDListBox) field(readerView, "size")).getValue());
        assertFalse("the pick is shown", Arrays.equals(empty, shownIn(readerView, LIST)));
    }

    @Test
    public void f6_pushButtonGoesToPage() throws Exception {
        CPDFReaderView readerView = open(ViewMode.VIEW);
        tapField(readerView, PUSH);
        // The go-to destination names page index 2, so the view jumps there.
        assertEquals(2, readerView.getPageNum());
    }

    /** Named actions move relative to the button's page; a link with no browser to open it is reported. */
    @Test
    public void f6_namedAndUriActions() throws Exception {
        List<IPDFErrorMessageCallback.ErrorId> errors = new ArrayList<>();
        CPDFReaderView readerView = open(ViewMode.VIEW);
        // The error callback is set after opening, so only errors from the taps below are
        // recorded.
        readerView.setPdfErrorMessageCallback(errors::add);
        // The action is replaced on the live widget after opening, so the view reads actions at
        // tap time rather than caching them.
        PDAnnotationWidget button = field(readerView, "next").getWidgets().get(0);
        PDActionNamed named = new PDActionNamed();
        named.setN("NextPage");
        button.setAction(named);
        tapField(readerView, PUSH);
        // NextPage moves one page from the button's page 0, to page 1.
        assertEquals(1, readerView.getPageNum());

        // Returning to page 0 puts the button back under tapField's coordinates before the URI
        // action is tried.
        readerView.setDisplayPageIndex(0);
        settle();
        PDActionURI uri = new PDActionURI();
        uri.setURI("https://example.org/");
        button.setAction(uri);
        tapField(readerView, PUSH);
        // The list holds exactly one entry, so the named action reported nothing. In the test
        // environment nothing handles the link, which yields NO_BROWSE_APP.
        assertEquals(List.of(IPDFErrorMessageCallback.ErrorId.NO_BROWSE_APP), errors);
    }

    /** In ANNOT mode a tap on a field fills nothing and tells the host. */
    @Test
    public void formTapInAnnotModeIsRefused() throws Exception {
        List<IPDFErrorMessageCallback.ErrorId> errors = new ArrayList<>();
        // ANNOT mode is the case checked here: form taps there must not change field values.
        CPDFReaderView readerView = open(ViewMode.ANNOT);
        readerView.setPdfErrorMessageCallback(errors::add);
        tapField(readerView, CHECK);

        // The assertion message shows the recorded errors if the expected one is missing.
        assertTrue(errors.toString(), errors.contains(IPDFErrorMessageCallback.ErrorId.CANNOT_EDIT_FORM));
        // The checkbox is still off, so the refused tap changed nothing in the document.
        assertFalse(((PDCheckBox) field(readerView, "agree")).isChecked());
    }

    /** The host's signature impl: records the tapped field. */
    public static class HostSignatureImpl extends CPDFSignatureWidgetImpl {
        /**
         * The impl is registered by class, not by instance, so the test reads what it saw through
         * this static. f7 clears it first so a value left by an earlier test cannot pass the
         * check.
         */
        static CPDFSignatureWidget tapped;

        @Override
        public void onSignatureWidgetFocused(CPDFSignatureWidget signatureWidget) {
            // The hook only records the widget; it signs nothing itself.
            tapped = signatureWidget;
        }
    }

    @Test
    public void f7_signSignatureField() throws Exception {
        HostSignatureImpl.tapped = null;
        // The registration is done in the configure callback, before the document is shown, so the
        // signature widget is handled by HostSignatureImpl from the start.
        CPDFReaderView readerView = openInActivity(makeFormPdf(), view -> {
            view.setViewMode(ViewMode.VIEW);
            view.getAnnotImplRegistry().registImpl(CPDFSignatureWidget.class, HostSignatureImpl.class);
        });
        // Samples 4 points inside the field's top-left corner before signing, to compare with the
        // same spot afterwards.
        int tagBefore = shownAt(readerView, SIGN[0] + 4, SIGN[3] - 4);
        tapField(readerView, SIGN);
        CPDFSignatureWidget widget = HostSignatureImpl.tapped;
        assertNotNull("hook called", widget);
        assertFalse(widget.isSigned());

        // The host signs with the engine: a signature value and a red appearance.
        PDSignatureField field = (PDSignatureField) field(readerView, "sign");
        PDDocument document = readerView.getPDFDocument().getPDDocument();
        // The document is changed while holding the monitor of the view's document object, as the
        // reload test also does.
        synchronized (readerView.getPDFDocument()) {
            // Giving the field a signature dictionary as its value is what makes isSigned turn
            // true below.
            field.getCOSObject().setItem(COSName.V, new PDSignature());
            PDAnnotationWidget pdWidget = field.getWidgets().get(0);
            PDAppearanceStream stream = new PDAppearanceStream(document);
            // The red appearance's bounding box is the field's 200 by 70 points, so the fill
            // covers the whole widget.
            stream.setBBox(new PDRectangle(SIGN[2] - SIGN[0], SIGN[3] - SIGN[1]));
            try (PDPageContentStream cs = new PDPageContentStream(document, stream)) {
                cs.setNonStrokingColor(java.awt.Color.RED);
                cs.addRect(0, 0, SIGN[2] - SIGN[0], SIGN[3] - SIGN[1]);
                cs.fill();
            }
            PDAppearanceDictionary ap = new PDAppearanceDictionary();
            ap.setNormalAppearance(stream);
            pdWidget.setAppearance(ap);
        }
        assertTrue(widget.isSigned());
        // Refreshing returns true and schedules the redraw that settle lets finish.
        assertTrue(readerView.refreshSignatureWidget(widget));
        settle();

        assertNotEquals(tagBefore, shownAt(readerView, SIGN[0] + 4, SIGN[3] - 4));
        int signed = shownAt(readerView, (SIGN[0] + SIGN[2]) / 2, (SIGN[1] + SIGN[3]) / 2);
        // The red check uses a threshold instead of exact equality. The hex value is shown if it
        // fails.
        assertTrue(Integer.toHexString(signed), Color.red(signed) > 150 && Color.green(signed) == 0);
    }

    @Test
    public void f8_createEachFieldByDrag() throws Exception {
        // New fields are created in FORM mode with the add-annotation touch mode.
        CPDFReaderView readerView = open(ViewMode.FORM);
        readerView.setTouchMode(TouchMode.ADD_ANNOT);
        WidgetType[] types = {WidgetType.Widget_TextField, WidgetType.Widget_CheckBox, WidgetType.Widget_RadioButton,
                WidgetType.Widget_ComboBox, WidgetType.Widget_ListBox, WidgetType.Widget_PushButton,
                WidgetType.Widget_SignatureFields};
        for (int i = 0; i < types.length; i++) {
            readerView.setCurrentFocusedFormType(types[i]);
            // Lays fields out in two columns (i % 2) and rows 70 points apart (i / 2). For
            // example, i = 0 drags (40, 320) to (240, 280), i = 3 drags (320, 250) to (520, 210),
            // and i = 6 drags (40, 110) to (240, 70).
            dragAt(readerView, 40 + (i % 2) * 280, 320 - (i / 2) * 70, 240 + (i % 2) * 280, 280 - (i / 2) * 70);
        }

        List<WidgetType> created = new ArrayList<>();
        for (CPDFAnnotation annotation : pdfPage(readerView).getAnnotations()) {
            RectF r = annotation.getRect();
            // Every created field has its top at or below 320, while every original field's bottom
            // is at 380 or higher, so top < 330 keeps only the new ones.
            if (annotation instanceof CPDFWidget && r.top < 330) {
                created.add(((CPDFWidget) annotation).getWidgetType());
            }
        }
        // Equality with the types array also checks that the page lists the new widgets in
        // creation order.
        assertEquals(Arrays.asList(types), created);
    }

    @Test
    public void f9_selectMoveDeleteField() throws Exception {
        List<CPDFBaseAnnotImpl> menus = new ArrayList<>();
        CPDFReaderView readerView = open(ViewMode.FORM);
        // The listener records each annotation the view asks it to show a menu for; selecting a
        // field triggers that.
        readerView.setContextMenuShowListener(new HostMenus(menus));
        tapField(readerView, CHECK);
        assertFalse("edit menu shown", menus.isEmpty());
        // The first recorded impl belongs to the tapped checkbox; its widget's rect is read after
        // the move.
        CPDFWidget widget = (CPDFWidget) menus.get(0).onGetAnnotation();
        // frames are drawn after the tap, as on a screen; drawing places the selected field's frame
        shown(readerView);

        // Drags from the checkbox centre by +100 in x and -100 in y in page space. The widget
        // should end about 100 points right of and below its start.
        dragAt(readerView, (CHECK[0] + CHECK[2]) / 2, (CHECK[1] + CHECK[3]) / 2, (CHECK[0] + CHECK[2]) / 2 + 100, (CHECK[1] + CHECK[3]) / 2 - 100);
        RectF moved = widget.getRect();
        // Expected left is 300 + 100 = 400 and top is 690 - 100 = 590, within 3 points.
        assertEquals(CHECK[0] + 100, moved.left, 3);
        assertEquals(CHECK[3] - 100, moved.top, 3);

        // The last recorded impl is the one selected after the move; deleting it must remove the
        // field from the form.
        pageView(readerView).deleteAnnotation(menus.get(menus.size() - 1));
        settle();
        // field(...) returns null once no field named agree remains.
        assertNull(field(readerView, "agree"));
    }

    /** A host's context-menu listener that records the annotations it is asked to show a menu for. */
    static class HostMenus implements IContextMenuShowListener {
        /**
         * The list is supplied by the test and filled by the annotation overload only.
         */
        final List<CPDFBaseAnnotImpl> shown;

        HostMenus(List<CPDFBaseAnnotImpl> shown) {
            this.shown = shown;
        }

        /**
         * Only this overload records; the other overloads and the dismiss method do nothing.
         */
        public void showContextMenu(CPDFPageView pageView, CPDFBaseAnnotImpl annot, RectF selectRectF, ContextMenuType menuType) {
            shown.add(annot);
        }

        /**
         * These overloads are required by the interface but unused by the form tests.
         */
        public void showContextMenu(CPDFPageView pageView, ContextMenuType menuType, RectF displayRectF) {
        }

        public void showContextMenu(CPDFPageView pageView, ContextMenuType menuType, RectF selectRect,
                                    CPDFEditSelections editSelections) {
        }

        public void dismissContextMenu() {
        }
    }

    @Test
    public void f10_defaultLookOfNewFields() throws Exception {
        CPDFReaderView readerView = open(ViewMode.FORM);
        // Attributes set before the drag are the defaults given to the next text field created.
        readerView.getReaderAttribute().getAnnotAttribute().getTextfieldAttr().setFillColor(Color.YELLOW);
        readerView.getReaderAttribute().getAnnotAttribute().getTextfieldAttr().setFontSize(20);
        readerView.setTouchMode(TouchMode.ADD_ANNOT);
        readerView.setCurrentFocusedFormType(WidgetType.Widget_TextField);
        // The drag spans page points 50 to 250 across and 300 to 250 down, so the new field's
        // centre is (150, 275).
        dragAt(readerView, 50, 300, 250, 250);

        List<CPDFAnnotation> annotations = pdfPage(readerView).getAnnotations();
        // The newest annotation is last in the page's list.
        CPDFTextWidget created = (CPDFTextWidget) annotations.get(annotations.size() - 1);
        assertEquals(Color.YELLOW, created.getFillColor());
        assertEquals(20, created.getFontSize(), 0.01);
        // The fill colour must show in the rendered field, not only in the widget's attributes.
        assertEquals(Color.YELLOW, shownAt(readerView, 150, 275));
    }
}
