// Stands in for the closed PDF engine: one annotation of a page. Backed by Apache PDFBox (the
// annotation dictionary in the page's /Annots). Rects and points are in PDF page space (y up).
package com.bririzo.core.annotation;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.util.DateConverter;
import org.apache.pdfbox.util.Matrix;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class CPDFAnnotation {
    public enum Type {
        UNKNOWN, TEXT, LINK, FREETEXT, LINE, SQUARE, CIRCLE, HIGHLIGHT, UNDERLINE, SQUIGGLY, STRIKEOUT,
        STAMP, INK, SOUND, MOVIE, WIDGET, REDACT
    }

    public enum AppearanceType {
        Normal, Rollover
    }

    public enum BorderEffectIntensity {
        INTENSITY_ZERO(0), INTENSITY_ONE(1), INTENSITY_TWO(2);

        public final int id;

        BorderEffectIntensity(int id) {
            this.id = id;
        }

        public static BorderEffectIntensity toEnum(int id) {
            return id == 2 ? INTENSITY_TWO : id == 1 ? INTENSITY_ONE : INTENSITY_ZERO;
        }
    }

    public enum CPDFBorderEffectType {
        CPDFBorderEffectTypeSolid, CPDFBorderEffectTypeCloudy
    }

    static final COSName FILL_ALPHA = COSName.getPDFName("ca");

    protected final CPDFPage page;
    protected final PDAnnotation annot;
    protected final COSDictionary dict;
    private final long ptr;
    private OnAnnotationChangedListener listener;
    private boolean listening = true;
    private CPDFAnnotationUndoAttr oldAttr;
    private boolean closed;

    protected CPDFAnnotation(CPDFPage page, PDAnnotation annot) {
        this.page = page;
        this.annot = annot;
        this.dict = annot.getCOSObject();
        this.ptr = PageAnnotations.ptrOf(dict);
    }

    /** The lock that serialises PDFBox access to one document. */
    protected Object lock() {
        return page.getDocument();
    }

    /** Called before each attribute change: keeps the attributes as they were for the listener. */
    protected void changing() {
        if (listening && listener != null && oldAttr == null) {
            oldAttr = getAnnotationAttr();
        }
    }

    public boolean isValid() {
        return !closed;
    }

    public void close() {
        closed = true;
        listener = null;
    }

    public long getAnnotPtr() {
        return ptr;
    }

    public boolean equal(CPDFAnnotation annotation) {
        return annotation != null && annotation.ptr == ptr;
    }

    public boolean equal(long annotPtr) {
        return ptr == annotPtr;
    }

    public Type getType() {
        return PageAnnotations.typeOf(dict);
    }

    public boolean isHidden() {
        return annot.isHidden();
    }

    public boolean isReadOnly() {
        return annot.isReadOnly();
    }

    public RectF getRect() {
        PDRectangle r = annot.getRectangle();
        if (r == null) {
            return new RectF();
        }
        return new RectF(r.getLowerLeftX(), r.getUpperRightY(), r.getUpperRightX(), r.getLowerLeftY());
    }

    public boolean setRect(RectF rect) {
        synchronized (lock()) {
            changing();
            annot.setRectangle(toPDRectangle(rect));
            return true;
        }
    }

    public int getRotation() {
        return dict.getInt(COSName.ROTATE, 0);
    }

    public void setRotation(int rotation) {
        synchronized (lock()) {
            changing();
            dict.setInt(COSName.ROTATE, rotation);
        }
    }

    public RectF getSourceRect() {
        float[] v = floats(dict.getCOSArray(COSName.getPDFName("SourceRect")));
        return v.length == 4 ? new RectF(v[0], v[1], v[2], v[3]) : null;
    }

    public void setSourceRect(RectF rect) {
        synchronized (lock()) {
            changing();
            dict.setItem(COSName.getPDFName("SourceRect"), floatArray(rect.left, rect.top, rect.right, rect.bottom));
        }
    }

    /** The four corners: stored ones, else those of the rect (left-top, left-bottom, right-bottom, right-top). */
    public PointF[] getVertices() {
        float[] v = floats(dict.getCOSArray(COSName.VERTICES));
        if (v.length >= 8) {
            PointF[] points = new PointF[v.length / 2];
            for (int i = 0; i < points.length; i++) {
                points[i] = new PointF(v[2 * i], v[2 * i + 1]);
            }
            return points;
        }
        RectF r = getRect();
        return new PointF[]{new PointF(r.left, r.top), new PointF(r.left, r.bottom),
                new PointF(r.right, r.bottom), new PointF(r.right, r.top)};
    }

    public void setVertices(PointF[] vertices) {
        synchronized (lock()) {
            changing();
            float[] v = new float[vertices.length * 2];
            for (int i = 0; i < vertices.length; i++) {
                v[2 * i] = vertices[i].x;
                v[2 * i + 1] = vertices[i].y;
            }
            dict.setItem(COSName.VERTICES, floatArray(v));
        }
    }

    public void setCreationDate(Object date) {
        synchronized (lock()) {
            dict.setString(COSName.CREATION_DATE, pdfDate(date));
        }
    }

    public void setRecentlyModifyDate(Object date) {
        synchronized (lock()) {
            dict.setString(COSName.M, pdfDate(date));
        }
    }

    public boolean hasAp() {
        return annot.getNormalAppearanceStream() != null;
    }

    /** The rotation, in degrees, of the normal appearance stream's matrix. */
    public int getApRotation() {
        PDAppearanceStream stream = annot.getNormalAppearanceStream();
        if (stream == null) {
            return 0;
        }
        Matrix m = stream.getMatrix();
        int degrees = (int) Math.round(Math.toDegrees(Math.atan2(m.getShearY(), m.getScaleX())));
        return (degrees + 360) % 360;
    }

    /** Regenerates the appearance stream from the attributes; then reports a pending change. */
    public boolean updateAp() {
        boolean done;
        synchronized (lock()) {
            done = generateAp();
        }
        reportChange();
        return done;
    }

    /** Writes the appearance stream; kept as it is for types the stand-in does not draw. */
    protected boolean generateAp() {
        return true;
    }

    protected PDDocument pdDocument() {
        return page.getDocument().getPDDocument();
    }

    protected void reportChange() {
        if (listening && oldAttr != null) {
            CPDFAnnotationUndoAttr old = oldAttr;
            oldAttr = null;
            if (listener != null) {
                listener.onAnnotationChanged(ptr, old, page.getPageNum());
            }
        }
    }

    public boolean getAppearance(Bitmap bitmap) {
        return getAppearanceByPixel(bitmap, AppearanceType.Normal);
    }

    /** Renders the annotation's appearance alone, its rect filling the bitmap. */
    public boolean getAppearanceByPixel(Bitmap bitmap, AppearanceType appearanceType) {
        synchronized (lock()) {
            return AnnotAppearances.render(this, bitmap, appearanceType == AppearanceType.Rollover);
        }
    }

    public void setOnAnnotationChangedListener(OnAnnotationChangedListener listener) {
        this.listener = listener;
    }

    /** Stops reporting changes; with keepOldAttr the attributes as they are now are reported once listening resumes. */
    public void disableListenAttrChanged(boolean keepOldAttr) {
        listening = false;
        oldAttr = keepOldAttr && listener != null ? getAnnotationAttr() : null;
    }

    public void enableListenAttrChanged() {
        listening = true;
    }

    public CPDFAnnotationUndoAttr getAnnotationAttr() {
        synchronized (lock()) {
            return new CPDFAnnotationUndoAttr(getType(), copy(dict));
        }
    }

    public void applyAnnotationAttr(CPDFAnnotationUndoAttr attr) {
        synchronized (lock()) {
            for (COSName key : dict.keySet().toArray(new COSName[0])) {
                if (!PageAnnotations.LINK_KEYS.contains(key)) {
                    dict.removeItem(key);
                }
            }
            COSDictionary values = copy(attr.dict);
            for (Map.Entry<COSName, COSBase> e : values.entrySet()) {
                dict.setItem(e.getKey(), e.getValue());
            }
            oldAttr = null;
        }
    }

    public int getAnnotIndexFromNative() {
        synchronized (lock()) {
            return PageAnnotations.indexOf(page, dict);
        }
    }

    public void moveAnnotIndex(int index) {
        synchronized (lock()) {
            PageAnnotations.move(page, dict, index);
        }
    }

    /** Puts the annotation back into its page's /Annots; false once it has been closed. */
    public boolean addToPage() {
        if (closed) {
            return false;
        }
        synchronized (lock()) {
            PageAnnotations.attach(page, this);
            return true;
        }
    }

    public void removeFromPageIncludeReplyAnnot() {
        synchronized (lock()) {
            PageAnnotations.removeWithReplies(page, this);
        }
    }

    // ---- helpers shared by the subclasses ----

    protected static PDRectangle toPDRectangle(RectF r) {
        float x = Math.min(r.left, r.right);
        float y = Math.min(r.top, r.bottom);
        return new PDRectangle(x, y, Math.abs(r.right - r.left), Math.abs(r.top - r.bottom));
    }

    protected static PDColor pdColor(int color) {
        return new PDColor(new float[]{((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f,
                (color & 0xFF) / 255f}, PDDeviceRGB.INSTANCE);
    }

    /** Opaque ARGB of a PDF colour array; 0 for none. */
    protected static int argb(COSArray array) {
        float[] v = floats(array);
        float r, g, b;
        if (v.length == 1) {
            r = g = b = v[0];
        } else if (v.length == 3) {
            r = v[0];
            g = v[1];
            b = v[2];
        } else if (v.length == 4) {
            r = (1 - v[0]) * (1 - v[3]);
            g = (1 - v[1]) * (1 - v[3]);
            b = (1 - v[2]) * (1 - v[3]);
        } else {
            return 0;
        }
        return 0xFF000000 | Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255);
    }

    protected static COSArray floatArray(float... values) {
        COSArray array = new COSArray();
        array.setFloatArray(values);
        return array;
    }

    protected static float[] floats(COSArray array) {
        if (array == null) {
            return new float[0];
        }
        float[] v = new float[array.size()];
        for (int i = 0; i < v.length; i++) {
            COSBase item = array.getObject(i);
            v[i] = item instanceof COSNumber ? ((COSNumber) item).floatValue() : 0;
        }
        return v;
    }

    protected int getOpacity() {
        return Math.round(dict.getFloat(COSName.CA, 1f) * 255);
    }

    protected void setOpacity(int alpha) {
        synchronized (lock()) {
            changing();
            dict.setItem(COSName.CA, new COSFloat(alpha / 255f));
        }
    }

    protected int getColorValue(COSName key) {
        return argb(dict.getCOSArray(key));
    }

    protected void setColorValue(COSName key, int color) {
        synchronized (lock()) {
            changing();
            dict.setItem(key, pdColor(color).toCOSArray());
        }
    }

    protected int getFillOpacity() {
        if (dict.containsKey(FILL_ALPHA)) {
            return Math.round(dict.getFloat(FILL_ALPHA) * 255);
        }
        return dict.containsKey(COSName.IC) ? getOpacity() : 0;
    }

    protected void setFillOpacity(int alpha) {
        synchronized (lock()) {
            changing();
            dict.setItem(FILL_ALPHA, new COSFloat(alpha / 255f));
        }
    }

    protected CPDFBorderStyle getBorder() {
        CPDFBorderStyle style = new CPDFBorderStyle();
        COSDictionary bs = dict.getCOSDictionary(COSName.BS);
        if (bs != null) {
            style.setBorderWidth(bs.getFloat(COSName.W, 1));
            if ("D".equals(bs.getNameAsString(COSName.S))) {
                style.setStyle(CPDFBorderStyle.Style.Border_Dashed);
                float[] dash = floats(bs.getCOSArray(COSName.D));
                style.setDashArr(dash.length > 0 ? dash : new float[]{3});
            }
        } else {
            float[] border = floats(dict.getCOSArray(COSName.BORDER));
            if (border.length >= 3) {
                style.setBorderWidth(border[2]);
            }
        }
        return style;
    }

    protected void setBorder(CPDFBorderStyle style) {
        synchronized (lock()) {
            changing();
            COSDictionary bs = new COSDictionary();
            bs.setFloat(COSName.W, style.getBorderWidth());
            boolean dashed = style.getStyle() == CPDFBorderStyle.Style.Border_Dashed;
            bs.setName(COSName.S, dashed ? "D" : "S");
            if (dashed && style.getDashArr().length > 0) {
                bs.setItem(COSName.D, floatArray(style.getDashArr()));
            }
            dict.setItem(COSName.BS, bs);
        }
    }

    protected void setBorderWidthValue(float width) {
        CPDFBorderStyle style = getBorder();
        style.setBorderWidth(width);
        setBorder(style);
    }

    protected void setBorderEffect(CPDFBorderEffectType type, BorderEffectIntensity intensity) {
        synchronized (lock()) {
            changing();
            COSDictionary be = dict.getCOSDictionary(COSName.BE);
            if (be == null) {
                be = new COSDictionary();
                dict.setItem(COSName.BE, be);
            }
            if (type != null) {
                be.setName(COSName.S, type == CPDFBorderEffectType.CPDFBorderEffectTypeCloudy ? "C" : "S");
            }
            if (intensity != null) {
                be.setInt(COSName.I, intensity.id);
            }
        }
    }

    /**
     * Lets a PDFBox appearance handler write the appearance, with the fill opacity (kept under /ca)
     * set apart from the stroke opacity (/CA); no interior at fill opacity 0.
     */
    protected boolean handlerAp() {
        int fillAlpha = getFillOpacity();
        COSBase interior = dict.getItem(COSName.IC);
        if (fillAlpha == 0) {
            dict.removeItem(COSName.IC);
        }
        annot.setAppearance(null);
        annot.constructAppearances(pdDocument());
        if (interior != null) {
            dict.setItem(COSName.IC, interior);
        }
        PDAppearanceStream stream = annot.getNormalAppearanceStream();
        if (stream != null && interior != null && fillAlpha > 0) {
            try {
                AnnotAppearances.setFillAlpha(stream, fillAlpha / 255f);
            } catch (IOException e) {
                return false;
            }
        }
        return stream != null;
    }

    private static String pdfDate(Object date) {
        if (date instanceof Calendar) {
            return DateConverter.toString((Calendar) date);
        }
        if (date instanceof Date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) date);
            return DateConverter.toString(calendar);
        }
        return String.valueOf(date);
    }

    /** A copy of the attributes: direct dictionaries and arrays copied, indirect objects and streams shared. */
    static COSDictionary copy(COSDictionary source) {
        COSDictionary copy = new COSDictionary();
        for (Map.Entry<COSName, COSBase> e : source.entrySet()) {
            if (!PageAnnotations.LINK_KEYS.contains(e.getKey())) {
                copy.setItem(e.getKey(), copyValue(e.getValue()));
            }
        }
        return copy;
    }

    private static COSBase copyValue(COSBase value) {
        if (value instanceof COSArray) {
            COSArray copy = new COSArray();
            for (COSBase item : (COSArray) value) {
                copy.add(copyValue(item));
            }
            return copy;
        }
        if (value instanceof COSDictionary && !(value instanceof COSStream)) {
            COSDictionary copy = new COSDictionary();
            for (Map.Entry<COSName, COSBase> e : ((COSDictionary) value).entrySet()) {
                copy.setItem(e.getKey(), copyValue(e.getValue()));
            }
            return copy;
        }
        return value;
    }
}
