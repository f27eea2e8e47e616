// Stands in for the closed PDF engine: a form field widget. Backed by Apache PDFBox (the widget
// annotation, its terminal field and the document's AcroForm). Colours live in the widget's /MK
// (/BG fill, /BC border), the border in /BS, font and text colour in the field's /DA.
package com.bririzo.core.annotation.form;

import android.graphics.RectF;

import com.bririzo.core.annotation.AnnotAppearances;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFTextAttribute;
import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDAppearanceContentStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.apache.pdfbox.pdmodel.font.encoding.ZapfDingbatsEncoding;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class CPDFWidget extends CPDFAnnotation {
    public enum WidgetType {
        Widget_Unknown, Widget_PushButton, Widget_CheckBox, Widget_RadioButton, Widget_TextField,
        Widget_ComboBox, Widget_ListBox, Widget_SignatureFields
    }

    /** Border styles; the name is the PDF /BS /S name. */
    public enum BorderStyle {
        BS_Solid(0, "S"), BS_Dashed(1, "D"), BS_Beveled(2, "B"), BS_Inset(3, "I"), BS_Underline(4, "U");

        public final int id;
        final String pdfName;

        BorderStyle(int id, String pdfName) {
            this.id = id;
            this.pdfName = pdfName;
        }

        public static BorderStyle valueOf(int id) {
            for (BorderStyle style : values()) {
                if (style.id == id) {
                    return style;
                }
            }
            return BS_Solid;
        }
    }

    /** Check marks; the character is the ZapfDingbats glyph of /MK /CA. */
    public enum CheckStyle {
        CK_Check(0, "4"), CK_Circle(1, "l"), CK_Cross(2, "8"), CK_Diamond(3, "u"), CK_Square(4, "n"), CK_Star(5, "H");

        public final int id;
        final String glyph;

        CheckStyle(int id, String glyph) {
            this.id = id;
            this.glyph = glyph;
        }

        public static CheckStyle valueOf(int id) {
            for (CheckStyle style : values()) {
                if (style.id == id) {
                    return style;
                }
            }
            return CK_Check;
        }
    }

    private static final AtomicInteger NAMES = new AtomicInteger();

    protected final PDAnnotationWidget widget;
    /** The terminal field of the widget; null for a widget outside the form. */
    protected final PDTerminalField field;

    protected CPDFWidget(CPDFPage page, PDAnnotationWidget widget, PDTerminalField field) {
        super(page, widget);
        this.widget = widget;
        this.field = field;
    }

    /** The wrapper class that matches the field's kind. */
    public static CPDFWidget create(CPDFPage page, PDAnnotationWidget widget, PDTerminalField field) {
        if (field instanceof PDTextField) {
            return new CPDFTextWidget(page, widget, field);
        }
        if (field instanceof PDCheckBox) {
            return new CPDFCheckboxWidget(page, widget, field);
        }
        if (field instanceof PDRadioButton) {
            return new CPDFRadiobuttonWidget(page, widget, field);
        }
        if (field instanceof PDComboBox) {
            return new CPDFComboboxWidget(page, widget, field);
        }
        if (field instanceof PDListBox) {
            return new CPDFListboxWidget(page, widget, field);
        }
        if (field instanceof PDPushButton) {
            return new CPDFPushbuttonWidget(page, widget, field);
        }
        if (field instanceof PDSignatureField) {
            return new CPDFSignatureWidget(page, widget, field);
        }
        return new CPDFUnkownWidget(page, widget, field);
    }

    /** A new field of the kind in the document's AcroForm (made if missing); returns its widget. */
    public static PDAnnotationWidget newField(CPDFPage page, WidgetType type) {
        PDDocument document = page.getDocument().getPDDocument();
        PDAcroForm form = acroForm(document);
        PDTerminalField field;
        switch (type) {
            case Widget_TextField:
                field = new PDTextField(form);
                break;
            case Widget_CheckBox:
                field = new PDCheckBox(form);
                break;
            case Widget_RadioButton:
                field = new PDRadioButton(form);
                break;
            case Widget_ComboBox:
                field = new PDComboBox(form);
                break;
            case Widget_ListBox:
                field = new PDListBox(form);
                break;
            case Widget_PushButton:
                field = new PDPushButton(form);
                break;
            case Widget_SignatureFields:
                field = new PDSignatureField(form);
                break;
            default:
                return new PDAnnotationWidget();
        }
        field.setPartialName(type.name().substring(7) + NAMES.incrementAndGet());
        field.getCOSObject().setString(COSName.DA, "/Helvetica 12 Tf 0 g");
        formFields(form).add(field.getCOSObject());
        return field.getWidgets().get(0);
    }

    /** Puts the widget's field back into the form's /Fields (after undoing a delete). */
    public static void attachField(CPDFWidget widget) {
        if (widget.field != null && widget.field.getParent() == null) {
            COSArray fields = formFields(acroForm(widget.pdDocument()));
            if (fields.indexOfObject(widget.field.getCOSObject()) < 0) {
                fields.add(widget.field.getCOSObject());
            }
        }
    }

    /** Takes the widget's field out of the form's /Fields when the field is the widget itself. */
    public static void detachField(CPDFWidget widget) {
        if (widget.field != null && widget.field.getParent() == null
                && widget.field.getCOSObject() == widget.widget.getCOSObject()) {
            PDAcroForm form = widget.pdDocument().getDocumentCatalog().getAcroForm(null);
            if (form != null) {
                formFields(form).removeObject(widget.field.getCOSObject());
            }
        }
    }

    private static PDAcroForm acroForm(PDDocument document) {
        PDAcroForm form = document.getDocumentCatalog().getAcroForm(null);
        if (form == null) {
            form = new PDAcroForm(document);
            document.getDocumentCatalog().setAcroForm(form);
        }
        if (form.getDefaultResources() == null) {
            form.setDefaultResources(new PDResources());
        }
        fontResource(form, "Helvetica");
        return form;
    }

    private static COSArray formFields(PDAcroForm form) {
        COSArray fields = form.getCOSObject().getCOSArray(COSName.FIELDS);
        if (fields == null) {
            fields = new COSArray();
            form.getCOSObject().setItem(COSName.FIELDS, fields);
        }
        return fields;
    }

    /** The form's font resource of that name; a standard 14 font (else Helvetica) is added when missing. */
    static PDFont fontResource(PDAcroForm form, String name) {
        PDResources resources = form.getDefaultResources();
        COSName key = COSName.getPDFName(name);
        try {
            PDFont font = resources.getFont(key);
            if (font != null) {
                return font;
            }
        } catch (IOException e) {
            // replaced below
        }
        Standard14Fonts.FontName standard = Standard14Fonts.getMappedFontName(name);
        PDFont font = new PDType1Font(standard != null ? standard : Standard14Fonts.FontName.HELVETICA);
        resources.put(key, font);
        return font;
    }

    public WidgetType getWidgetType() {
        return WidgetType.Widget_Unknown;
    }

    @Override
    public boolean isReadOnly() {
        return super.isReadOnly() || field != null && field.isReadOnly();
    }

    public int getBorderColor() {
        return argb(mk().getCOSArray(COSName.BC));
    }

    public void setBorderColor(int color) {
        synchronized (lock()) {
            changing();
            mk().setItem(COSName.BC, pdColor(color).toCOSArray());
        }
    }

    public int getFillColor() {
        return argb(mk().getCOSArray(COSName.BG));
    }

    public void setFillColor(int color) {
        synchronized (lock()) {
            changing();
            mk().setItem(COSName.BG, pdColor(color).toCOSArray());
        }
    }

    public float getBorderWidth() {
        COSDictionary bs = dict.getCOSDictionary(COSName.BS);
        return bs == null ? 1 : bs.getFloat(COSName.W, 1);
    }

    public void setBorderWidth(float width) {
        synchronized (lock()) {
            changing();
            bs().setFloat(COSName.W, width);
        }
    }

    public void setBorderStyles(BorderStyle style) {
        synchronized (lock()) {
            changing();
            bs().setName(COSName.S, style.pdfName);
        }
    }

    public void setFieldName(String name) {
        synchronized (lock()) {
            changing();
            // Written as is: PDFBox's setPartialName refuses a period, which the library's default names hold.
            (field != null ? field.getCOSObject() : dict).setString(COSName.T, name);
        }
    }

    protected COSDictionary mk() {
        COSDictionary mk = dict.getCOSDictionary(COSName.MK);
        if (mk == null) {
            mk = new COSDictionary();
            dict.setItem(COSName.MK, mk);
        }
        return mk;
    }

    private COSDictionary bs() {
        COSDictionary bs = dict.getCOSDictionary(COSName.BS);
        if (bs == null) {
            bs = new COSDictionary();
            dict.setItem(COSName.BS, bs);
        }
        return bs;
    }

    /** Font, size and colour of the field's /DA (inherited from the form when missing). */
    protected CPDFTextAttribute getDa() {
        String da = field != null ? field.getCOSObject().getString(COSName.DA) : dict.getString(COSName.DA);
        if (da == null) {
            PDAcroForm form = pdDocument().getDocumentCatalog().getAcroForm(null);
            da = form == null ? null : form.getDefaultAppearance();
        }
        return AnnotAppearances.parseDa(da);
    }

    protected void setDa(CPDFTextAttribute attribute) {
        synchronized (lock()) {
            changing();
            fontResource(acroForm(pdDocument()), AnnotAppearances.fontResourceName(attribute.getFontName()));
            (field != null ? field.getCOSObject() : dict).setString(COSName.DA, AnnotAppearances.da(attribute));
        }
    }

    public void setFontName(String fontName) {
        CPDFTextAttribute da = getDa();
        da.setFontName(fontName);
        setDa(da);
    }

    public void setFontSize(float fontSize) {
        CPDFTextAttribute da = getDa();
        da.setFontSize(fontSize);
        setDa(da);
    }

    public void setFontColor(int color) {
        CPDFTextAttribute da = getDa();
        da.setColor(color);
        setDa(da);
    }

    /** The widget's box in its own space: (0, 0, width, height). */
    protected PDRectangle box() {
        RectF r = getRect();
        return new PDRectangle(r.width(), r.top - r.bottom);
    }

    /** Background and border of the widget (from /MK and /BS). */
    protected void drawFrame(PDAppearanceContentStream cs, PDRectangle box) throws IOException {
        COSDictionary mk = mk();
        if (mk.getCOSArray(COSName.BG) != null && mk.getCOSArray(COSName.BG).size() > 0) {
            cs.setNonStrokingColor(pdColor(getFillColor()));
            cs.addRect(0, 0, box.getWidth(), box.getHeight());
            cs.fill();
        }
        float width = getBorderWidth();
        if (mk.getCOSArray(COSName.BC) != null && mk.getCOSArray(COSName.BC).size() > 0 && width > 0) {
            cs.setStrokingColor(pdColor(getBorderColor()));
            cs.setLineWidth(width);
            cs.addRect(width / 2, width / 2, box.getWidth() - width, box.getHeight() - width);
            cs.stroke();
        }
    }

    /** A plain appearance: background, border and an optional caption in the /DA font. */
    protected boolean plainAp(String caption) {
        PDRectangle box = box();
        PDAppearanceStream stream = AnnotAppearances.newNormal(this, box);
        try (PDAppearanceContentStream cs = new PDAppearanceContentStream(stream)) {
            drawFrame(cs, box);
            if (caption != null && !caption.isEmpty()) {
                CPDFTextAttribute da = getDa();
                PDFont font = fontResource(acroForm(pdDocument()), AnnotAppearances.fontResourceName(da.getFontName()));
                float size = da.getFontSize() < 0.5f ? 12 : da.getFontSize();
                float width = font.getStringWidth(caption) / 1000 * size;
                cs.beginText();
                cs.setFont(font, size);
                cs.setNonStrokingColor(pdColor(da.getColor()));
                cs.newLineAtOffset((box.getWidth() - width) / 2, (box.getHeight() - size * 0.7f) / 2);
                cs.showText(caption);
                cs.endText();
            }
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean generateAp() {
        return plainAp(null);
    }

    // ---- check box and radio button state ----

    /** The widget's "on" appearance state name (Yes when it has none yet). */
    private COSName onState() {
        COSDictionary ap = dict.getCOSDictionary(COSName.AP);
        COSDictionary normal = ap == null ? null : ap.getCOSDictionary(COSName.N);
        if (normal != null) {
            for (COSName name : normal.keySet()) {
                if (!name.equals(COSName.Off)) {
                    return name;
                }
            }
        }
        return COSName.getPDFName("Yes");
    }

    protected boolean isOn() {
        COSName state = widget.getAppearanceState();
        return state != null && !state.equals(COSName.Off);
    }

    /** Sets the widget's state and the field's value; a checked radio button turns its siblings off. */
    protected void setOn(boolean on) {
        synchronized (lock()) {
            changing();
            COSName state = on ? onState() : COSName.Off;
            if (field != null && on) {
                for (PDAnnotationWidget sibling : field.getWidgets()) {
                    sibling.setAppearanceState(COSName.Off);
                }
            }
            widget.setAppearanceState(state);
            if (field != null) {
                field.getCOSObject().setItem(COSName.V, on || isOnAnySibling() ? currentOn() : COSName.Off);
            }
        }
    }

    private boolean isOnAnySibling() {
        for (PDAnnotationWidget sibling : field.getWidgets()) {
            COSName state = sibling.getAppearanceState();
            if (state != null && !state.equals(COSName.Off)) {
                return true;
            }
        }
        return false;
    }

    private COSName currentOn() {
        for (PDAnnotationWidget sibling : field.getWidgets()) {
            COSName state = sibling.getAppearanceState();
            if (state != null && !state.equals(COSName.Off)) {
                return state;
            }
        }
        return COSName.Off;
    }

    protected void setMark(CheckStyle style) {
        synchronized (lock()) {
            changing();
            mk().setString(COSName.CA, style.glyph);
        }
    }

    protected void setMarkColor(int color) {
        synchronized (lock()) {
            changing();
            (field != null ? field.getCOSObject() : dict).setString(COSName.DA, "/ZaDb 0 Tf "
                    + ((color >> 16) & 0xFF) / 255f + " " + ((color >> 8) & 0xFF) / 255f + " " + (color & 0xFF) / 255f + " rg");
        }
    }

    /** On and Off appearances: frame, and on "on" the /MK /CA ZapfDingbats mark in the /DA colour. */
    protected boolean buttonAp(String defaultGlyph) {
        COSName on = onState();
        PDRectangle box = box();
        COSName state = widget.getAppearanceState();
        PDAppearanceStream onStream = AnnotAppearances.newNormal(this, box);
        PDAppearanceStream offStream = new PDAppearanceStream(pdDocument());
        offStream.setBBox(box);
        offStream.setResources(new PDResources());
        COSDictionary normal = new COSDictionary();
        normal.setItem(on, onStream);
        normal.setItem(COSName.Off, offStream);
        dict.getCOSDictionary(COSName.AP).setItem(COSName.N, normal);
        widget.setAppearanceState(state == null ? COSName.Off : state);
        String glyph = mk().getString(COSName.CA);
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.ZAPF_DINGBATS);
        float size = Math.min(box.getWidth(), box.getHeight()) * 0.8f;
        try (PDAppearanceContentStream cs = new PDAppearanceContentStream(onStream)) {
            drawFrame(cs, box);
            String code = glyph == null || glyph.isEmpty() ? defaultGlyph : glyph;
            String mark = GlyphList.getZapfDingbats().toUnicode(ZapfDingbatsEncoding.INSTANCE.getName(code.charAt(0)));
            float width = font.getStringWidth(mark) / 1000 * size;
            cs.beginText();
            cs.setFont(font, size);
            cs.setNonStrokingColor(pdColor(getDa().getColor()));
            cs.newLineAtOffset((box.getWidth() - width) / 2, (box.getHeight() - size * 0.7f) / 2);
            cs.showText(mark);
            cs.endText();
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
        try (PDAppearanceContentStream cs = new PDAppearanceContentStream(offStream)) {
            drawFrame(cs, box);
        } catch (IOException e) {
            return false;
        }
        return true;
    }
}
