// Stands in for the closed PDF engine's content-editing API: a plain Java model of the page's
// text, image and path areas, read from the page with Apache PDFBox.
package com.bririzo.core.edit;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColorN;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColorSpace;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceCMYKColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceGrayColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceRGBColor;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The page's original content stream, the areas found in it, and the writing of the edited page:
 * the operators of changed or removed areas are blanked out of the original stream and the changed
 * and new areas are drawn after it from the model.
 */
final class PageContent {
    final PDDocument doc;
    final PDPage page;
    private final COSBase originalContents;
    private final List<Object> tokens;
    // text-showing operator index -> displacement (thousandths of text space) that keeps the
    // text position when the operator's glyphs are taken out
    private final Map<Integer, Float> advances = new HashMap<>();
    // characters each subset font holds, as far as the page shows them
    private final Map<PDFont, Set<Character>> seen = new IdentityHashMap<>();
    private final Map<Standard14Fonts.FontName, PDFont> standardFonts = new HashMap<>();
    private final Map<Float, PDExtendedGraphicsState> alphaStates = new HashMap<>();
    private final Map<PDFont, Map<Character, Float>> widths = new IdentityHashMap<>();
    private Set<List<COSName>> added = new HashSet<>();

    PageContent(PDDocument doc, PDPage page) throws IOException {
        this.doc = doc;
        this.page = page;
        originalContents = page.getCOSObject().getItem(COSName.CONTENTS);
        tokens = new PDFStreamParser(page).parse();
    }

    /** Finds the text blocks, images and painted paths of the page, in that order. */
    List<CPDFEditArea> scan(CPDFEditPage owner, int pageIndex) {
        List<CPDFEditArea> areas = new ArrayList<>();
        try {
            TextScan text = new TextScan();
            text.setStartPage(pageIndex + 1);
            text.setEndPage(pageIndex + 1);
            text.writeText(doc, new StringWriter());
            for (List<Object[]> block : text.blocks) {
                areas.add(CPDFEditTextArea.fromPage(owner, block));
            }
        } catch (IOException | RuntimeException ignored) {
            // a page whose text cannot be read has no text areas
        }
        try {
            GraphicsScan graphics = new GraphicsScan(owner, areas);
            graphics.processPage(page);
        } catch (IOException | RuntimeException ignored) {
            // keep what was found
        }
        return areas;
    }

    /** Rewrites the page content: the original with the given operators blanked, then the drawn areas. */
    void write(Set<Integer> erased, List<CPDFEditArea> drawn) throws IOException {
        // the resources the last write added are added again as needed
        PDResources resources = page.getResources();
        for (List<COSName> name : added) {
            COSDictionary dict = resources == null ? null : resources.getCOSObject().getCOSDictionary(name.get(0));
            if (dict != null) {
                dict.removeItem(name.get(1));
            }
        }
        added = new HashSet<>();
        Set<List<COSName>> before = resourceNames();
        if (erased.isEmpty() && drawn.isEmpty()) {
            page.getCOSObject().setItem(COSName.CONTENTS, originalContents);
            return;
        }
        List<Object> out = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        int index = -1;
        for (Object token : tokens) {
            if (!(token instanceof Operator)) {
                args.add(token);
                continue;
            }
            Operator op = (Operator) token;
            index++;
            if (!erased.contains(index)) {
                out.addAll(args);
                out.add(op);
            } else {
                blank(op.getName(), args, advances.get(index), out);
            }
            args.clear();
        }
        out.addAll(args);
        PDStream stream = new PDStream(doc);
        try (OutputStream os = stream.createOutputStream(COSName.FLATE_DECODE)) {
            new ContentStreamWriter(os).writeTokens(out);
        }
        page.setContents(stream);
        if (!drawn.isEmpty()) {
            try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                for (CPDFEditArea area : drawn) {
                    area.draw(this, cs);
                }
            }
        }
        added = resourceNames();
        added.removeAll(before);
    }

    /** Resource entries, as kind/name pairs, of the page's fonts, images and graphics states. */
    private Set<List<COSName>> resourceNames() {
        Set<List<COSName>> names = new HashSet<>();
        PDResources resources = page.getResources();
        for (COSName kind : new COSName[]{COSName.FONT, COSName.XOBJECT, COSName.EXT_G_STATE}) {
            COSDictionary dict = resources == null ? null : resources.getCOSObject().getCOSDictionary(kind);
            if (dict != null) {
                for (COSName name : dict.keySet()) {
                    names.add(Arrays.asList(kind, name));
                }
            }
        }
        return names;
    }

    private static void blank(String name, List<Object> args, Float advance, List<Object> out) {
        switch (name) {
            case "Tj":
            case "TJ":
            case "'":
            case "\"":
                if ("\"".equals(name) && args.size() == 3) {
                    out.add(args.get(0));
                    out.add(Operator.getOperator("Tw"));
                    out.add(args.get(1));
                    out.add(Operator.getOperator("Tc"));
                }
                if (!"Tj".equals(name) && !"TJ".equals(name)) {
                    out.add(Operator.getOperator("T*"));
                }
                COSArray shift = new COSArray();
                shift.add(new COSFloat(advance == null ? 0 : advance));
                out.add(shift);
                out.add(Operator.getOperator("TJ"));
                break;
            case "Do":
            case "BI":
                break;
            default:
                // a path-painting operator: end the path without painting it (a clip stays)
                out.add(Operator.getOperator("n"));
        }
    }

    // ---- fonts and graphics states for drawing the model ----

    /** The font that draws c in this style: the page's own font when it can, else a standard one. */
    PDFont font(CPDFEditTextArea.Style style, char c) {
        PDFont font = style.font;
        if (font != null && canEncode(font, c)) {
            Set<Character> chars = seen.get(font);
            if (chars == null || chars.contains(c)) {
                return font;
            }
        }
        Standard14Fonts.FontName name = standardName(style.fontName);
        PDFont standard = standardFonts.get(name);
        if (standard == null) {
            standard = new PDType1Font(name);
            standardFonts.put(name, standard);
        }
        return standard;
    }

    /** The character that font draws for c ('?' when it has none). */
    static char drawable(PDFont font, char c) {
        return canEncode(font, c) ? c : '?';
    }

    float width(CPDFEditTextArea.Style style, char c) {
        PDFont font = font(style, c);
        Map<Character, Float> map = widths.get(font);
        if (map == null) {
            map = new HashMap<>();
            widths.put(font, map);
        }
        Float w = map.get(c);
        if (w == null) {
            try {
                w = font.getStringWidth(String.valueOf(drawable(font, c))) / 1000f;
            } catch (IOException | RuntimeException e) {
                w = 0.5f;
            }
            map.put(c, w);
        }
        return w * style.size;
    }

    PDExtendedGraphicsState alpha(float strokeAlpha, float fillAlpha) {
        Float key = strokeAlpha * 1000 + fillAlpha;
        PDExtendedGraphicsState state = alphaStates.get(key);
        if (state == null) {
            state = new PDExtendedGraphicsState();
            state.setStrokingAlphaConstant(strokeAlpha);
            state.setNonStrokingAlphaConstant(fillAlpha);
            alphaStates.put(key, state);
        }
        return state;
    }

    private static boolean canEncode(PDFont font, char c) {
        try {
            font.encode(String.valueOf(c));
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    static String baseName(PDFont font) {
        String name = font.getName();
        return name == null ? "Helvetica" : name.replaceFirst("^[A-Z]{6}\\+", "");
    }

    private static Standard14Fonts.FontName standardName(String fontName) {
        String n = fontName == null ? "" : fontName.toLowerCase(Locale.ROOT);
        boolean bold = n.contains("bold");
        boolean italic = n.contains("italic") || n.contains("oblique");
        if (n.contains("times") || n.contains("serif") && !n.contains("sans")) {
            return bold ? (italic ? Standard14Fonts.FontName.TIMES_BOLD_ITALIC : Standard14Fonts.FontName.TIMES_BOLD)
                    : (italic ? Standard14Fonts.FontName.TIMES_ITALIC : Standard14Fonts.FontName.TIMES_ROMAN);
        }
        if (n.contains("courier") || n.contains("mono")) {
            return bold ? (italic ? Standard14Fonts.FontName.COURIER_BOLD_OBLIQUE : Standard14Fonts.FontName.COURIER_BOLD)
                    : (italic ? Standard14Fonts.FontName.COURIER_OBLIQUE : Standard14Fonts.FontName.COURIER);
        }
        return bold ? (italic ? Standard14Fonts.FontName.HELVETICA_BOLD_OBLIQUE : Standard14Fonts.FontName.HELVETICA_BOLD)
                : (italic ? Standard14Fonts.FontName.HELVETICA_OBLIQUE : Standard14Fonts.FontName.HELVETICA);
    }

    // ---- scanning ----

    /**
     * Text blocks as PDFTextStripper groups them into paragraphs. Each block is a list of
     * {char, op index, x, baseline y, CPDFEditTextArea.Style}; lines end with '\n' entries.
     */
    private final class TextScan extends PDFTextStripper {
        final List<List<Object[]>> blocks = new ArrayList<>();
        private final Map<TextPosition, Object[]> glyphs = new IdentityHashMap<>();
        private List<Object[]> block;
        private Object[] pending;
        private int op = -1;
        private int depth;

        TextScan() throws IOException {
            setSortByPosition(false);
            setSuppressDuplicateOverlappingText(false);
            setShouldSeparateByBeads(false);
            addOperator(new SetNonStrokingColorSpace(this));
            addOperator(new SetNonStrokingColor(this));
            addOperator(new SetNonStrokingColorN(this));
            addOperator(new SetNonStrokingDeviceGrayColor(this));
            addOperator(new SetNonStrokingDeviceRGBColor(this));
            addOperator(new SetNonStrokingDeviceCMYKColor(this));
        }

        @Override
        protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
            String name = operator.getName();
            boolean show = depth == 0 && ("Tj".equals(name) || "TJ".equals(name) || "'".equals(name) || "\"".equals(name));
            if (depth == 0) {
                op++;
            }
            Matrix before = show && getTextMatrix() != null ? getTextMatrix().clone() : null;
            depth++;
            try {
                super.processOperator(operator, operands);
            } finally {
                depth--;
            }
            if (before != null && getTextMatrix() != null) {
                Matrix start = "Tj".equals(name) || "TJ".equals(name) ? before : getTextLineMatrix();
                Matrix after = getTextMatrix();
                float a = start.getValue(0, 0);
                float b = start.getValue(0, 1);
                float tx = Math.abs(a) >= Math.abs(b) ? (after.getTranslateX() - start.getTranslateX()) / a
                        : (after.getTranslateY() - start.getTranslateY()) / b;
                float k = getGraphicsState().getTextState().getFontSize()
                        * getGraphicsState().getTextState().getHorizontalScaling() / 100f;
                advances.put(op, k == 0 || Float.isNaN(tx) ? 0 : -tx * 1000 / k);
            }
        }

        @Override
        protected void showGlyph(Matrix trm, PDFont font, int code, Vector displacement) throws IOException {
            CPDFEditTextArea.Style style = new CPDFEditTextArea.Style();
            style.font = font;
            style.fontName = baseName(font);
            style.size = (float) Math.hypot(trm.getValue(1, 0), trm.getValue(1, 1));
            try {
                style.color = getGraphicsState().getNonStrokingColor().toRGB();
            } catch (IOException | RuntimeException e) {
                style.color = 0;
            }
            style.alpha = (float) getGraphicsState().getNonStrokeAlphaConstant();
            style.bold = getGraphicsState().getTextState().getRenderingMode() == RenderingMode.FILL_STROKE;
            pending = new Object[]{null, op, trm.getTranslateX(), trm.getTranslateY(), style};
            try {
                super.showGlyph(trm, font, code, displacement);
            } finally {
                pending = null;
            }
        }

        @Override
        protected void processTextPosition(TextPosition text) {
            if (pending != null) {
                glyphs.put(text, pending);
            }
            super.processTextPosition(text);
        }

        @Override
        public void showForm(PDFormXObject form) {
            // only the page's own content stream is edited
        }

        @Override
        public void showTransparencyGroup(PDTransparencyGroup form) {
        }

        @Override
        protected void writeParagraphStart() {
            block = new ArrayList<>();
        }

        @Override
        protected void writeParagraphEnd() {
            while (block != null && !block.isEmpty() && (char) block.get(block.size() - 1)[0] == '\n') {
                block.remove(block.size() - 1);
            }
            if (block != null && !block.isEmpty()) {
                blocks.add(block);
            }
            block = null;
        }

        @Override
        protected void writeString(String string, List<TextPosition> positions) {
            for (TextPosition position : positions) {
                Object[] glyph = glyphs.get(position);
                if (glyph == null || block == null) {
                    continue;
                }
                CPDFEditTextArea.Style style = (CPDFEditTextArea.Style) glyph[4];
                Set<Character> chars = seen.get(style.font);
                if (chars == null && style.font.getName() != null && style.font.getName().matches("^[A-Z]{6}\\+.*")) {
                    chars = new HashSet<>();
                    seen.put(style.font, chars);
                }
                String unicode = position.getUnicode();
                for (char c : unicode == null ? new char[0] : unicode.toCharArray()) {
                    if (chars != null) {
                        chars.add(c);
                    }
                    block.add(new Object[]{c, glyph[1], glyph[2], glyph[3], style});
                }
            }
        }

        @Override
        protected void writeWordSeparator() {
            addSeparator(' ');
        }

        @Override
        protected void writeLineSeparator() {
            addSeparator('\n');
        }

        private void addSeparator(char c) {
            if (block != null && !block.isEmpty()) {
                Object[] last = block.get(block.size() - 1);
                block.add(new Object[]{c, -1, last[2], last[3], last[4]});
            }
        }
    }

    /** Images and painted paths, each tied to the index of the operator that draws it. */
    private static final class GraphicsScan extends PDFGraphicsStreamEngine {
        private final CPDFEditPage owner;
        private final List<CPDFEditArea> areas;
        private GeneralPath path = new GeneralPath();
        private Integer clipRule;
        private int op = -1;
        private int depth;

        GraphicsScan(CPDFEditPage owner, List<CPDFEditArea> areas) {
            super(owner.content.page);
            this.owner = owner;
            this.areas = areas;
        }

        @Override
        protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
            if (depth == 0) {
                op++;
            }
            depth++;
            try {
                super.processOperator(operator, operands);
            } finally {
                depth--;
            }
        }

        @Override
        public void showForm(PDFormXObject form) {
        }

        @Override
        public void showTransparencyGroup(PDTransparencyGroup form) {
        }

        @Override
        protected void showType3Glyph(Matrix trm, PDType3Font font, int code, Vector displacement) {
            // glyph drawings are text, not paths or images of the page
        }

        @Override
        public void drawImage(PDImage image) {
            AffineTransform m = getGraphicsState().getCurrentTransformationMatrix().createAffineTransform();
            Rectangle2D frame = m.createTransformedShape(new Rectangle2D.Float(0, 0, 1, 1)).getBounds2D();
            Rectangle2D clip = frame.createIntersection(getGraphicsState().getCurrentClippingPath().getBounds2D());
            if (clip.isEmpty()) {
                clip = frame;
            }
            areas.add(new CPDFEditImageArea(owner, image, m, clip, (float) getGraphicsState().getNonStrokeAlphaConstant(), op));
        }

        @Override
        public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) {
            path.moveTo((float) p0.getX(), (float) p0.getY());
            path.lineTo((float) p1.getX(), (float) p1.getY());
            path.lineTo((float) p2.getX(), (float) p2.getY());
            path.lineTo((float) p3.getX(), (float) p3.getY());
            path.closePath();
        }

        @Override
        public void clip(int windingRule) {
            clipRule = windingRule;
        }

        @Override
        public void moveTo(float x, float y) {
            path.moveTo(x, y);
        }

        @Override
        public void lineTo(float x, float y) {
            path.lineTo(x, y);
        }

        @Override
        public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
            path.curveTo(x1, y1, x2, y2, x3, y3);
        }

        @Override
        public Point2D getCurrentPoint() {
            return path.getCurrentPoint();
        }

        @Override
        public void closePath() {
            path.closePath();
        }

        @Override
        public void endPath() {
            done();
        }

        @Override
        public void strokePath() {
            paint(CPDFEditPathArea.STROKE, GeneralPath.WIND_NON_ZERO);
        }

        @Override
        public void fillPath(int windingRule) {
            paint(CPDFEditPathArea.FILL, windingRule);
        }

        @Override
        public void fillAndStrokePath(int windingRule) {
            paint(CPDFEditPathArea.FILL | CPDFEditPathArea.STROKE, windingRule);
        }

        @Override
        public void shadingFill(COSName shadingName) {
        }

        private void paint(int kind, int windingRule) {
            try {
                int stroke = getGraphicsState().getStrokingColor().toRGB();
                int fill = getGraphicsState().getNonStrokingColor().toRGB();
                Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
                float width = getGraphicsState().getLineWidth() * (float) Math.sqrt(Math.abs(
                        ctm.getScaleX() * ctm.getScaleY() - ctm.getShearX() * ctm.getShearY()));
                path.setWindingRule(windingRule);
                areas.add(new CPDFEditPathArea(owner, (GeneralPath) path.clone(), kind, stroke, fill, width,
                        (float) getGraphicsState().getAlphaConstant(), (float) getGraphicsState().getNonStrokeAlphaConstant(), op));
            } catch (IOException | RuntimeException ignored) {
                // pattern colours and the like are not modelled; the path stays as it is
            }
            done();
        }

        private void done() {
            if (clipRule != null) {
                path.setWindingRule(clipRule);
                getGraphicsState().intersectClippingPath(path);
                clipRule = null;
            }
            path = new GeneralPath();
        }
    }
}
