// Stands in for the closed PDF engine: the annotations of a page, which CPDFPage delegates to.
// Backed by Apache PDFBox (the page's /Annots array and the document's AcroForm).
package com.bririzo.core.annotation;

import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationCircle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationHighlight;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSound;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquiggly;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationStrikeout;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationUnderline;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationUnknown;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class PageAnnotations {
    /** Keys that tie an annotation to its page, field tree or replies: not part of its attributes. */
    static final Set<COSName> LINK_KEYS = Set.of(COSName.P, COSName.PARENT, COSName.KIDS, COSName.POPUP, COSName.IRT);

    private static final Map<String, CPDFAnnotation.Type> TYPES = new HashMap<>();
    private static final AtomicLong COUNTER = new AtomicLong();
    private static final Map<COSDictionary, Long> PTRS = new WeakHashMap<>();
    private static final Map<COSDictionary, WeakReference<CPDFAnnotation>> WRAPPERS = new WeakHashMap<>();

    static {
        TYPES.put("Text", CPDFAnnotation.Type.TEXT);
        TYPES.put("Link", CPDFAnnotation.Type.LINK);
        TYPES.put("FreeText", CPDFAnnotation.Type.FREETEXT);
        TYPES.put("Line", CPDFAnnotation.Type.LINE);
        TYPES.put("Square", CPDFAnnotation.Type.SQUARE);
        TYPES.put("Circle", CPDFAnnotation.Type.CIRCLE);
        TYPES.put("Highlight", CPDFAnnotation.Type.HIGHLIGHT);
        TYPES.put("Underline", CPDFAnnotation.Type.UNDERLINE);
        TYPES.put("Squiggly", CPDFAnnotation.Type.SQUIGGLY);
        TYPES.put("StrikeOut", CPDFAnnotation.Type.STRIKEOUT);
        TYPES.put("Stamp", CPDFAnnotation.Type.STAMP);
        TYPES.put("Ink", CPDFAnnotation.Type.INK);
        TYPES.put("Sound", CPDFAnnotation.Type.SOUND);
        TYPES.put("Movie", CPDFAnnotation.Type.MOVIE);
        TYPES.put("Widget", CPDFAnnotation.Type.WIDGET);
        TYPES.put("Redact", CPDFAnnotation.Type.REDACT);
    }

    private PageAnnotations() {
    }

    static long ptrOf(COSDictionary dict) {
        synchronized (PTRS) {
            return PTRS.computeIfAbsent(dict, d -> COUNTER.incrementAndGet());
        }
    }

    static CPDFAnnotation.Type typeOf(COSDictionary dict) {
        CPDFAnnotation.Type type = TYPES.get(dict.getNameAsString(COSName.SUBTYPE));
        return type == null ? CPDFAnnotation.Type.UNKNOWN : type;
    }

    public static List<CPDFAnnotation> getAnnotations(CPDFPage page) {
        return list(page, false, false);
    }

    public static List<CPDFAnnotation> getAnnotationsRecreate(CPDFPage page) {
        return list(page, true, false);
    }

    public static List<CPDFAnnotation> updateHighlightAnnotations(CPDFPage page) {
        return list(page, true, true);
    }

    public static int getAnnotCount(CPDFPage page) {
        synchronized (page.getDocument()) {
            COSArray annots = page.getPDPage().getCOSObject().getCOSArray(COSName.ANNOTS);
            return annots == null ? 0 : annots.size();
        }
    }

    /** A new, empty annotation of the type at the end of the page's /Annots; null for a type it cannot make. */
    public static CPDFAnnotation addAnnot(CPDFPage page, CPDFAnnotation.Type type) {
        PDAnnotation pd;
        switch (type) {
            case TEXT:
                pd = new PDAnnotationText();
                break;
            case LINK:
                pd = new PDAnnotationLink();
                break;
            case FREETEXT:
                pd = new PDAnnotationFreeText();
                break;
            case LINE:
                pd = new PDAnnotationLine();
                break;
            case SQUARE:
                pd = new PDAnnotationSquare();
                break;
            case CIRCLE:
                pd = new PDAnnotationCircle();
                break;
            case HIGHLIGHT:
                pd = new PDAnnotationHighlight();
                break;
            case UNDERLINE:
                pd = new PDAnnotationUnderline();
                break;
            case SQUIGGLY:
                pd = new PDAnnotationSquiggly();
                break;
            case STRIKEOUT:
                pd = new PDAnnotationStrikeout();
                break;
            case STAMP:
                pd = new PDAnnotationRubberStamp();
                break;
            case INK:
                pd = new PDAnnotationInk();
                break;
            case SOUND:
                pd = new PDAnnotationSound();
                break;
            case REDACT:
                COSDictionary redact = new COSDictionary();
                redact.setItem(COSName.TYPE, COSName.ANNOT);
                redact.setName(COSName.SUBTYPE, "Redact");
                pd = new PDAnnotationUnknown(redact);
                break;
            default:
                return null;
        }
        synchronized (page.getDocument()) {
            pd.setRectangle(new PDRectangle(0, 0, 0, 0));
            pd.setPrinted(true);
            return insert(page, pd.getCOSObject());
        }
    }

    /** Puts an existing annotation (back) into the page's /Annots; it is not added twice. */
    public static boolean addAnnot(CPDFPage page, CPDFAnnotation annotation) {
        synchronized (page.getDocument()) {
            attach(page, annotation);
            return true;
        }
    }

    public static CPDFWidget addFormWidget(CPDFPage page, CPDFWidget.WidgetType type) {
        synchronized (page.getDocument()) {
            PDAnnotationWidget widget = CPDFWidget.newField(page, type);
            if (widget == null) {
                return null;
            }
            widget.setRectangle(new PDRectangle(0, 0, 0, 0));
            widget.setPrinted(true);
            return (CPDFWidget) insert(page, widget.getCOSObject());
        }
    }

    public static boolean deleteAnnotation(CPDFPage page, CPDFAnnotation annotation) {
        synchronized (page.getDocument()) {
            if (indexOf(page, annotation.dict) < 0) {
                return false;
            }
            removeWithReplies(page, annotation);
            return true;
        }
    }

    private static CPDFAnnotation insert(CPDFPage page, COSDictionary dict) {
        dict.setItem(COSName.P, page.getPDPage());
        annots(page).add(dict);
        try {
            return wrap(page, dict, true, fields(page.getDocument().getPDDocument()));
        } catch (IOException e) {
            return null;
        }
    }

    private static List<CPDFAnnotation> list(CPDFPage page, boolean fresh, boolean highlightsOnly) {
        synchronized (page.getDocument()) {
            List<CPDFAnnotation> list = new ArrayList<>();
            COSArray annots = page.getPDPage().getCOSObject().getCOSArray(COSName.ANNOTS);
            if (annots == null) {
                return list;
            }
            Map<COSDictionary, PDTerminalField> fields = fields(page.getDocument().getPDDocument());
            for (int i = 0; i < annots.size(); i++) {
                COSBase item = annots.getObject(i);
                if (!(item instanceof COSDictionary)) {
                    continue;
                }
                CPDFAnnotation.Type type = typeOf((COSDictionary) item);
                if (type == CPDFAnnotation.Type.UNKNOWN
                        || highlightsOnly && type != CPDFAnnotation.Type.HIGHLIGHT) {
                    continue;
                }
                try {
                    list.add(wrap(page, (COSDictionary) item, fresh, fields));
                } catch (IOException e) {
                    // an annotation PDFBox cannot read is left out
                }
            }
            return list;
        }
    }

    /** The wrapper of an annotation dictionary: the cached one, or (fresh) a new one with the same pointer. */
    private static CPDFAnnotation wrap(CPDFPage page, COSDictionary dict, boolean fresh,
                                       Map<COSDictionary, PDTerminalField> fields) throws IOException {
        synchronized (WRAPPERS) {
            WeakReference<CPDFAnnotation> ref = WRAPPERS.get(dict);
            CPDFAnnotation cached = ref == null ? null : ref.get();
            if (cached != null && !fresh) {
                return cached;
            }
        }
        PDAnnotation pd = PDAnnotation.createAnnotation(dict);
        CPDFAnnotation annotation;
        switch (typeOf(dict)) {
            case TEXT:
                annotation = new CPDFTextAnnotation(page, pd);
                break;
            case LINK:
                annotation = new CPDFLinkAnnotation(page, pd);
                break;
            case FREETEXT:
                annotation = new CPDFFreetextAnnotation(page, pd);
                break;
            case LINE:
                annotation = new CPDFLineAnnotation(page, pd);
                break;
            case SQUARE:
                annotation = new CPDFSquareAnnotation(page, pd);
                break;
            case CIRCLE:
                annotation = new CPDFCircleAnnotation(page, pd);
                break;
            case HIGHLIGHT:
                annotation = new CPDFHighlightAnnotation(page, pd);
                break;
            case UNDERLINE:
                annotation = new CPDFUnderlineAnnotation(page, pd);
                break;
            case SQUIGGLY:
                annotation = new CPDFSquigglyAnnotation(page, pd);
                break;
            case STRIKEOUT:
                annotation = new CPDFStrikeoutAnnotation(page, pd);
                break;
            case STAMP:
                annotation = new CPDFStampAnnotation(page, pd);
                break;
            case INK:
                annotation = new CPDFInkAnnotation(page, pd);
                break;
            case SOUND:
                annotation = new CPDFSoundAnnotation(page, pd);
                break;
            case MOVIE:
                annotation = new CPDFMovieAnnotation(page, pd);
                break;
            case REDACT:
                annotation = new CPDFRedactAnnotation(page, pd);
                break;
            case WIDGET:
                annotation = CPDFWidget.create(page, (PDAnnotationWidget) pd, fields.get(dict));
                break;
            default:
                return null;
        }
        synchronized (WRAPPERS) {
            WRAPPERS.put(dict, new WeakReference<>(annotation));
        }
        return annotation;
    }

    /** The terminal field of each widget dictionary of the document's form. */
    private static Map<COSDictionary, PDTerminalField> fields(PDDocument document) {
        Map<COSDictionary, PDTerminalField> map = new IdentityHashMap<>();
        PDAcroForm form = document.getDocumentCatalog().getAcroForm(null);
        if (form != null) {
            for (PDField field : form.getFieldTree()) {
                if (field instanceof PDTerminalField) {
                    for (PDAnnotationWidget widget : ((PDTerminalField) field).getWidgets()) {
                        map.put(widget.getCOSObject(), (PDTerminalField) field);
                    }
                }
            }
        }
        return map;
    }

    private static COSArray annots(CPDFPage page) {
        COSDictionary pageDict = page.getPDPage().getCOSObject();
        COSArray annots = pageDict.getCOSArray(COSName.ANNOTS);
        if (annots == null) {
            annots = new COSArray();
            pageDict.setItem(COSName.ANNOTS, annots);
        }
        return annots;
    }

    static int indexOf(CPDFPage page, COSDictionary dict) {
        COSArray annots = page.getPDPage().getCOSObject().getCOSArray(COSName.ANNOTS);
        if (annots != null) {
            for (int i = 0; i < annots.size(); i++) {
                if (annots.getObject(i) == dict) {
                    return i;
                }
            }
        }
        return -1;
    }

    static void move(CPDFPage page, COSDictionary dict, int index) {
        int from = indexOf(page, dict);
        if (from < 0) {
            return;
        }
        COSArray annots = annots(page);
        annots.remove(from);
        annots.add(Math.max(0, Math.min(index, annots.size())), dict);
    }

    static void attach(CPDFPage page, CPDFAnnotation annotation) {
        if (indexOf(page, annotation.dict) < 0) {
            annots(page).add(annotation.dict);
        }
        if (annotation instanceof CPDFWidget) {
            CPDFWidget.attachField((CPDFWidget) annotation);
        }
    }

    /** Removes the annotation, its popup and the annotations that reply to it from the page. */
    static void removeWithReplies(CPDFPage page, CPDFAnnotation annotation) {
        COSDictionary dict = annotation.dict;
        COSArray annots = page.getPDPage().getCOSObject().getCOSArray(COSName.ANNOTS);
        if (annots == null) {
            return;
        }
        COSBase popup = dict.getDictionaryObject(COSName.POPUP);
        for (int i = annots.size() - 1; i >= 0; i--) {
            COSBase item = annots.getObject(i);
            if (item == dict || item == popup
                    || item instanceof COSDictionary && ((COSDictionary) item).getDictionaryObject(COSName.IRT) == dict) {
                annots.remove(i);
            }
        }
        if (annotation instanceof CPDFWidget) {
            CPDFWidget.detachField((CPDFWidget) annotation);
        }
    }
}
