// Stands in for the closed PDF engine's content-editing API: a plain Java model of the page's
// text, image and path areas, read from the page with Apache PDFBox.
package com.bririzo.core.edit;

import android.graphics.RectF;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.util.Matrix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A block of text: characters with styles, laid out in lines from the top-left of the frame and
 * wrapped at its width; '\n' ends a paragraph. Places are caret indices (before character i).
 */
public class CPDFEditTextArea extends CPDFEditArea {

    public enum Action {
        DO_BACK, DO_LEFT, DO_RIGHT, DO_UP, DO_DOWN
    }

    public enum PDFEditAlignType {
        PDFEditAlignLeft, PDFEditAlignMiddle, PDFEditAlignRight
    }

    public enum PDFEditTextRenderingMode {
        PDFEditModeFill, PDFEditModeFillStroke
    }

    /** Character style; never changed once a character holds it (changes copy it). */
    static final class Style {
        String fontName = "Helvetica";
        // the page's own font, used while it can draw the character
        PDFont font;
        float size = 12;
        int color;
        float alpha = 1;
        boolean bold;
        boolean italic;
        boolean underline;
        boolean strike;
        float strokeWidth;
        PDFEditAlignType align = PDFEditAlignType.PDFEditAlignLeft;

        Style copy() {
            Style s = new Style();
            s.fontName = fontName;
            s.font = font;
            s.size = size;
            s.color = color;
            s.alpha = alpha;
            s.bold = bold;
            s.italic = italic;
            s.underline = underline;
            s.strike = strike;
            s.strokeWidth = strokeWidth;
            s.align = align;
            return s;
        }

        boolean same(Style s) {
            return s == this || fontName.equals(s.fontName) && font == s.font && size == s.size && color == s.color
                    && alpha == s.alpha && bold == s.bold && italic == s.italic && underline == s.underline
                    && strike == s.strike && strokeWidth == s.strokeWidth;
        }
    }

    private static final class Ch {
        final char c;
        final Style s;

        Ch(char c, Style s) {
            this.c = c;
            this.s = s;
        }
    }

    /** One laid-out line: characters [start, end), caret places start..last. */
    private static final class Line {
        int start, end, last;
        float top, bottom, base, size;
    }

    private static final class Layout {
        float[] x;
        float[] w;
        int[] line;
        final List<Line> lines = new ArrayList<>();
        float bottom;
    }

    private interface StyleEdit {
        void edit(Style s);
    }

    private float left, top, width;
    // line height as a multiple of the line's largest font size
    private float gap = 1.2f;
    private List<Ch> chars = new ArrayList<>();
    // style of text typed into an empty area
    private Style typing;
    private Layout layout;

    /** A new area at the frame's top-left and width. */
    CPDFEditTextArea(CPDFEditPage page, RectF frame, Style style, String text) {
        super(page, null);
        RectF r = CPDFEditImageArea.rectF(CPDFEditImageArea.rect(frame));
        left = r.left;
        top = r.top;
        width = r.width();
        typing = style;
        insert(0, text);
    }

    private CPDFEditTextArea(CPDFEditPage page, Set<Integer> ops) {
        super(page, ops);
    }

    /** A block found on the page: entries {char, op index, x, baseline y, Style}. */
    static CPDFEditTextArea fromPage(CPDFEditPage page, List<Object[]> block) {
        Set<Integer> ops = new HashSet<>();
        CPDFEditTextArea area = new CPDFEditTextArea(page, ops);
        // per original line: x and baseline of its first glyph, largest font size
        List<float[]> lines = new ArrayList<>();
        boolean lineStart = true;
        area.left = Float.MAX_VALUE;
        for (Object[] e : block) {
            char c = (Character) e[0];
            Style s = (Style) e[4];
            area.chars.add(new Ch(c, s));
            if ((Integer) e[1] >= 0) {
                ops.add((Integer) e[1]);
            }
            if (c == '\n') {
                lineStart = true;
                continue;
            }
            if (lineStart) {
                lines.add(new float[]{(Float) e[2], (Float) e[3], 0});
                lineStart = false;
            }
            float[] line = lines.get(lines.size() - 1);
            line[2] = Math.max(line[2], s.size);
            area.left = Math.min(area.left, (Float) e[2]);
        }
        // line height factor that puts each line on its original baseline, on average
        if (lines.size() > 1) {
            float sum = 0;
            for (int i = 1; i < lines.size(); i++) {
                float[] a = lines.get(i - 1);
                float[] b = lines.get(i);
                sum += (a[1] - b[1] - 0.2f * a[2]) / b[2] + 0.2f;
            }
            area.gap = Math.max(0.8f, Math.min(3f, sum / (lines.size() - 1)));
        }
        area.top = lines.get(0)[1] + lines.get(0)[2] * (area.gap - 0.2f);
        area.typing = ((Style) block.get(block.size() - 1)[4]).copy();
        // as wide as the lines reach, so that they stay as they are
        area.width = Float.MAX_VALUE;
        Layout layout = area.layout();
        float right = area.left;
        float[] used = new float[lines.size()];
        for (int i = 0; i < lines.size() && i < layout.lines.size(); i++) {
            Line line = layout.lines.get(i);
            used[i] = line.end > line.start ? layout.x[line.end - 1] + layout.w[line.end - 1] - area.left : 0;
            right = Math.max(right, lines.get(i)[0] + used[i]);
        }
        area.width = right - area.left + 0.01f;
        // lines set off from the left edge were centred or right-aligned
        for (int i = 0; i < lines.size() && i < layout.lines.size(); i++) {
            Line line = layout.lines.get(i);
            float x = lines.get(i)[0];
            PDFEditAlignType align = x - area.left < 2 ? null
                    : Math.abs(x + used[i] - right) < 2 ? PDFEditAlignType.PDFEditAlignRight
                    : Math.abs(x + used[i] / 2 - (area.left + right) / 2) < 2 ? PDFEditAlignType.PDFEditAlignMiddle : null;
            for (int k = line.start; align != null && k < line.end; k++) {
                area.chars.get(k).s.align = align;
            }
        }
        area.layout = null;
        return area;
    }

    // ---- geometry ----

    @Override
    public RectF getFrame(boolean refresh) {
        synchronized (page.lock()) {
            return new RectF(left, top, left + width, layout().bottom);
        }
    }

    /** Same as setFrame(frame, backup); called with the current frame when the area is tapped. */
    public void setFrame(RectF frame, boolean backup, boolean baseline) {
        setFrame(frame, backup);
    }

    /** Moves the area to the frame's top-left and wraps it to the frame's width. */
    @Override
    void moveTo(RectF frame) {
        RectF r = CPDFEditImageArea.rectF(CPDFEditImageArea.rect(frame));
        left = r.left;
        top = r.top;
        width = r.width();
        layout = null;
    }

    public CPDFEditCharItem selectCharItemAtPos(float x, float y) {
        synchronized (page.lock()) {
            Layout l = layout();
            Line line = l.lines.get(l.lines.size() - 1);
            for (Line candidate : l.lines) {
                if (y >= candidate.bottom) {
                    line = candidate;
                    break;
                }
            }
            return caret(nearest(l, line, x));
        }
    }

    public CPDFEditCharItem getBeginCharPlace() {
        synchronized (page.lock()) {
            return caret(0);
        }
    }

    public CPDFEditCharItem getEndCharPlace() {
        synchronized (page.lock()) {
            return caret(chars.size());
        }
    }

    public CPDFEditCharItem getEditCharItemFromPlace(CPDFEditCharPlace place) {
        synchronized (page.lock()) {
            return place == null ? null : caret(clamp(place.index));
        }
    }

    public CPDFEditSelection getSelectionForWordPos(float x, float y) {
        synchronized (page.lock()) {
            int n = chars.size();
            if (n == 0) {
                return null;
            }
            int k = selectCharItemAtPos(x, y).getPlace().index;
            if ((k == n || !word(k)) && k > 0 && word(k - 1)) {
                k--;
            }
            int b = k;
            int e = Math.min(k + 1, n);
            if (k < n && word(k)) {
                while (b > 0 && word(b - 1)) {
                    b--;
                }
                while (e < n && word(e)) {
                    e++;
                }
            } else if (k == n) {
                b = n - 1;
            }
            List<CPDFEditSelection> list = selections(b, e);
            return list.isEmpty() ? null : list.get(0);
        }
    }

    private boolean word(int k) {
        return Character.isLetterOrDigit(chars.get(k).c);
    }

    public List<CPDFEditSelection> getCurrentAreaSelections() {
        synchronized (page.lock()) {
            return selections(0, chars.size());
        }
    }

    public List<CPDFEditSelection> getCurrentAreaSelections(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        synchronized (page.lock()) {
            int[] r = range(begin, end);
            return r == null ? new ArrayList<>() : selections(r[0], r[1]);
        }
    }

    public boolean isEmptyArea() {
        synchronized (page.lock()) {
            return chars.isEmpty();
        }
    }

    // ---- text ----

    public CPDFEditCharItem insertText(CPDFEditCharPlace place, String text) {
        synchronized (page.lock()) {
            if (place == null || text == null || !isValid()) {
                return null;
            }
            int k = clamp(place.index);
            if (text.isEmpty()) {
                return caret(k);
            }
            page.change(this, null);
            k = insert(k, text);
            changed();
            return caret(k);
        }
    }

    public CPDFEditCharItem onAction(CPDFEditCharPlace place, Action action) {
        synchronized (page.lock()) {
            if (place == null || action == null || !isValid()) {
                return null;
            }
            int k = clamp(place.index);
            switch (action) {
                case DO_BACK:
                    if (k == 0) {
                        return caret(0);
                    }
                    page.change(this, null);
                    chars.remove(k - 1);
                    changed();
                    return caret(k - 1);
                case DO_LEFT:
                    return caret(Math.max(0, k - 1));
                case DO_RIGHT:
                    return caret(Math.min(chars.size(), k + 1));
                default:
                    Layout l = layout();
                    int line = l.line[k] + (action == Action.DO_UP ? -1 : 1);
                    if (line < 0 || line >= l.lines.size()) {
                        return caret(k);
                    }
                    return caret(nearest(l, l.lines.get(line), l.x[k]));
            }
        }
    }

    public CPDFEditCharItem deleteText(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        return insertTextRange(begin, end, "");
    }

    public CPDFEditCharItem insertTextRange(CPDFEditCharPlace begin, CPDFEditCharPlace end, String text) {
        synchronized (page.lock()) {
            int[] r = range(begin, end);
            if (r == null || text == null || !isValid()) {
                return null;
            }
            int k = replace(r, text);
            return caret(k);
        }
    }

    public String getText(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        synchronized (page.lock()) {
            int[] r = range(begin, end);
            return r == null ? null : text(r[0], r[1]);
        }
    }

    public String getAllText() {
        synchronized (page.lock()) {
            return text(0, chars.size());
        }
    }

    public CPDFEditCharRange replaceText(CPDFEditCharRange range, String text) {
        synchronized (page.lock()) {
            int[] r = range == null ? null : range(range.getBegin(), range.getEnd());
            if (r == null || text == null || !isValid()) {
                return null;
            }
            int k = replace(r, text);
            return new CPDFEditCharRange(new CPDFEditCharPlace(r[0]), new CPDFEditCharPlace(k));
        }
    }

    private int replace(int[] r, String text) {
        if (r[0] == r[1] && text.isEmpty()) {
            return r[0];
        }
        page.change(this, null);
        // the style of the replaced text goes on
        Style style = r[0] < r[1] ? chars.get(r[0]).s : null;
        chars.subList(r[0], r[1]).clear();
        int k = style == null ? insert(r[0], text) : insert(r[0], text, style);
        changed();
        return k;
    }

    // ---- attributes ----

    public boolean setFontFromNativeTrueTypeFont(CPDFEditCharPlace begin, CPDFEditCharPlace end, String fontName) {
        return fontName != null && apply(begin, end, s -> {
            s.fontName = fontName;
            s.font = null;
        });
    }

    public String getFontName(CPDFEditCharPlace place) {
        Style s = styleAt(place);
        return s == null ? null : s.fontName;
    }

    public String getFontNameByRange(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        Style s = firstStyle(begin, end);
        return s == null ? null : s.fontName;
    }

    /** Aligns the paragraphs that the range touches. */
    public boolean setAligningSection(CPDFEditCharPlace begin, CPDFEditCharPlace end, PDFEditAlignType align) {
        synchronized (page.lock()) {
            int[] r = range(begin, end);
            if (r == null || align == null) {
                return false;
            }
            int b = r[0];
            while (b > 0 && chars.get(b - 1).c != '\n') {
                b--;
            }
            int e = r[1];
            while (e < chars.size() && chars.get(e).c != '\n') {
                e++;
            }
            return apply(new int[]{b, Math.min(e + 1, chars.size())}, s -> s.align = align);
        }
    }

    public PDFEditAlignType getAlign(CPDFEditCharPlace place) {
        synchronized (page.lock()) {
            return place == null ? null : paragraphAlign(clamp(place.index));
        }
    }

    public PDFEditAlignType getAlignByRange(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        synchronized (page.lock()) {
            int[] r = range(begin, end);
            return r == null ? null : paragraphAlign(r[0]);
        }
    }

    public boolean setCharsFontColor(CPDFEditCharPlace begin, CPDFEditCharPlace end, int color) {
        return apply(begin, end, s -> s.color = color & 0xFFFFFF);
    }

    public int getColor(CPDFEditCharPlace place) {
        Style s = styleAt(place);
        return s == null ? -1 : 0xFF000000 | s.color;
    }

    public int getColorByRange(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        Style s = firstStyle(begin, end);
        return s == null ? -1 : 0xFF000000 | s.color;
    }

    /** Opacity from 0 to 1 (larger values are taken as 0 to 255). */
    public boolean setCharsTransparancy(CPDFEditCharPlace begin, CPDFEditCharPlace end, float alpha) {
        float a = Math.max(0, Math.min(1, alpha > 1 ? alpha / 255f : alpha));
        return apply(begin, end, s -> s.alpha = a);
    }

    public float getTransparency(CPDFEditCharPlace place) {
        Style s = styleAt(place);
        return s == null ? -1 : s.alpha;
    }

    public float getTransparancyByRange(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        Style s = firstStyle(begin, end);
        return s == null ? -1 : s.alpha;
    }

    public boolean setCharsFontSize(CPDFEditCharPlace begin, CPDFEditCharPlace end, float size) {
        return size > 0 && apply(begin, end, s -> s.size = size);
    }

    public float getFontSize(CPDFEditCharPlace place) {
        Style s = styleAt(place);
        return s == null ? -1 : s.size;
    }

    public float getFontSizeByRange(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        Style s = firstStyle(begin, end);
        return s == null ? -1 : s.size;
    }

    public boolean setCharsFontItalic(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        return apply(begin, end, s -> s.italic = true);
    }

    public boolean clearCharsFontItalic(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        return apply(begin, end, s -> s.italic = false);
    }

    public boolean isItalic(CPDFEditCharPlace place) {
        Style s = styleAt(place);
        return s != null && s.italic;
    }

    public boolean isItalicByRange(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        return all(begin, end, s -> s.italic);
    }

    /** Fill-and-stroke draws the text bold. */
    public boolean setCharsFontRederingMode(CPDFEditCharPlace begin, CPDFEditCharPlace end, PDFEditTextRenderingMode mode) {
        return mode != null && apply(begin, end, s -> s.bold = mode == PDFEditTextRenderingMode.PDFEditModeFillStroke);
    }

    public boolean isBold(CPDFEditCharPlace place) {
        Style s = styleAt(place);
        return s != null && s.bold;
    }

    public boolean isBoldByRange(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        return all(begin, end, s -> s.bold);
    }

    public boolean addUnderline(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        return apply(begin, end, s -> s.underline = true);
    }

    public boolean removeUnderline(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        return apply(begin, end, s -> s.underline = false);
    }

    public boolean addStrikethrough(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        return apply(begin, end, s -> s.strike = true);
    }

    public boolean removeStrikethrough(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        return apply(begin, end, s -> s.strike = false);
    }

    /** Stroke width of fill-and-stroke (bold) text, in points. */
    public boolean setCharsFontStrokeWidth(CPDFEditCharPlace begin, CPDFEditCharPlace end, float width) {
        return apply(begin, end, s -> s.strokeWidth = width);
    }

    private boolean apply(CPDFEditCharPlace begin, CPDFEditCharPlace end, StyleEdit edit) {
        synchronized (page.lock()) {
            int[] r = range(begin, end);
            return r != null && apply(r, edit);
        }
    }

    private boolean apply(int[] r, StyleEdit edit) {
        if (!isValid()) {
            return false;
        }
        page.change(this, null);
        for (int k = r[0]; k < r[1]; k++) {
            Style s = chars.get(k).s.copy();
            edit.edit(s);
            chars.set(k, new Ch(chars.get(k).c, s));
        }
        if (r[1] == chars.size()) {
            typing = typing.copy();
            edit.edit(typing);
        }
        changed();
        return true;
    }

    /** The style of the last character before the place that is not a line end. */
    private Style styleAt(CPDFEditCharPlace place) {
        synchronized (page.lock()) {
            if (place == null) {
                return null;
            }
            int k = clamp(place.index);
            for (int j = k - 1; j >= 0; j--) {
                if (chars.get(j).c != '\n') {
                    return chars.get(j).s;
                }
            }
            return styleFor(k);
        }
    }

    private Style firstStyle(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        synchronized (page.lock()) {
            int[] r = range(begin, end);
            if (r == null) {
                return null;
            }
            for (int k = r[0]; k < r[1]; k++) {
                if (chars.get(k).c != '\n') {
                    return chars.get(k).s;
                }
            }
            return styleFor(r[0]);
        }
    }

    private interface StyleTest {
        boolean test(Style s);
    }

    private boolean all(CPDFEditCharPlace begin, CPDFEditCharPlace end, StyleTest test) {
        synchronized (page.lock()) {
            int[] r = range(begin, end);
            if (r == null) {
                return false;
            }
            boolean any = false;
            for (int k = r[0]; k < r[1]; k++) {
                if (chars.get(k).c != '\n') {
                    if (!test.test(chars.get(k).s)) {
                        return false;
                    }
                    any = true;
                }
            }
            return any || test.test(styleFor(r[0]));
        }
    }

    // ---- find ----

    void find(String keyword, boolean matchCase, boolean wholeWord, List<CPDFEditFindSelection> out) {
        String text = getAllText();
        String key = keyword;
        if (!matchCase) {
            text = text.toLowerCase(Locale.ROOT);
            key = key.toLowerCase(Locale.ROOT);
        }
        for (int i = text.indexOf(key); i >= 0; ) {
            int e = i + key.length();
            if (wholeWord && (i > 0 && Character.isLetterOrDigit(text.charAt(i - 1))
                    || e < text.length() && Character.isLetterOrDigit(text.charAt(e)))) {
                i = text.indexOf(key, i + 1);
                continue;
            }
            List<RectF> rects = new ArrayList<>();
            for (CPDFEditSelection selection : selections(i, e)) {
                rects.add(selection.getRectF());
            }
            out.add(new CPDFEditFindSelection(this, new CPDFEditCharRange(new CPDFEditCharPlace(i), new CPDFEditCharPlace(e)), rects));
            i = text.indexOf(key, e);
        }
    }

    // ---- model ----

    private int clamp(int k) {
        return Math.max(0, Math.min(chars.size(), k));
    }

    /** The sorted, clamped indices of two places; null when one is missing. */
    private int[] range(CPDFEditCharPlace a, CPDFEditCharPlace b) {
        if (a == null || b == null) {
            return null;
        }
        int x = clamp(a.index);
        int y = clamp(b.index);
        return new int[]{Math.min(x, y), Math.max(x, y)};
    }

    private String text(int b, int e) {
        StringBuilder sb = new StringBuilder();
        for (int k = b; k < e; k++) {
            sb.append(chars.get(k).c);
        }
        return sb.toString();
    }

    /** The style that text typed at k takes: that of the character before it on its line. */
    private Style styleFor(int k) {
        int n = chars.size();
        if (k > 0 && (chars.get(k - 1).c != '\n' || k == n)) {
            return chars.get(k - 1).s;
        }
        return k < n ? chars.get(k).s : typing;
    }

    private int insert(int k, String text) {
        return insert(k, text, styleFor(k));
    }

    private int insert(int k, String text, Style style) {
        for (char c : text.replace("\r\n", "\n").replace('\r', '\n').toCharArray()) {
            chars.add(k++, new Ch(c, style));
        }
        layout = null;
        return k;
    }

    private void changed() {
        dirty = true;
        layout = null;
        page.commit();
    }

    private PDFEditAlignType paragraphAlign(int k) {
        while (k > 0 && chars.get(k - 1).c != '\n') {
            k--;
        }
        return k < chars.size() ? chars.get(k).s.align : typing.align;
    }

    private CPDFEditCharItem caret(int k) {
        Layout l = layout();
        Line line = l.lines.get(l.line[k]);
        return new CPDFEditCharItem(new CPDFEditCharPlace(k), l.x[k], line.base - 0.2f * line.size, line.base + 0.8f * line.size);
    }

    private static int nearest(Layout l, Line line, float x) {
        int best = line.start;
        for (int k = line.start; k <= line.last; k++) {
            if (Math.abs(l.x[k] - x) < Math.abs(l.x[best] - x)) {
                best = k;
            }
        }
        return best;
    }

    private List<CPDFEditSelection> selections(int b, int e) {
        Layout l = layout();
        List<CPDFEditSelection> list = new ArrayList<>();
        for (Line line : l.lines) {
            int s = Math.max(b, line.start);
            int t = Math.min(e, line.end);
            if (s < t) {
                RectF rect = new RectF(l.x[s], line.top, l.x[t - 1] + l.w[t - 1], line.bottom);
                list.add(new CPDFEditSelection(rect, new CPDFEditCharPlace(s), new CPDFEditCharPlace(t)));
            }
        }
        return list;
    }

    private Layout layout() {
        if (layout != null) {
            return layout;
        }
        int n = chars.size();
        Layout l = new Layout();
        l.x = new float[n + 1];
        l.w = new float[n];
        l.line = new int[n + 1];
        for (int k = 0; k < n; k++) {
            Ch ch = chars.get(k);
            l.w[k] = ch.c == '\n' ? 0 : page.content.width(ch.s, ch.c);
        }
        float y = top;
        int ps = 0;
        while (true) {
            int pe = ps;
            while (pe < n && chars.get(pe).c != '\n') {
                pe++;
            }
            int s = ps;
            do {
                float x = 0;
                int j = s;
                int wrap = -1;
                while (j < pe && (x + l.w[j] <= width || j == s)) {
                    x += l.w[j];
                    if (chars.get(j++).c == ' ') {
                        wrap = j;
                    }
                }
                int e = j < pe && wrap > s ? wrap : j;
                boolean last = e >= pe;
                y = addLine(l, s, last && pe < n ? pe + 1 : e, last ? pe : e - 1, y, ps);
                s = e;
            } while (s < pe);
            if (pe >= n) {
                break;
            }
            ps = pe + 1;
        }
        l.bottom = y;
        layout = l;
        return l;
    }

    private float addLine(Layout l, int start, int end, int last, float top, int paragraph) {
        Line line = new Line();
        line.start = start;
        line.end = end;
        line.last = last;
        for (int k = start; k < end; k++) {
            line.size = Math.max(line.size, chars.get(k).s.size);
        }
        if (line.size == 0) {
            line.size = start > 0 ? chars.get(start - 1).s.size : typing.size;
        }
        line.top = top;
        line.bottom = top - line.size * gap;
        line.base = top - line.size * (gap - 0.2f);
        float used = 0;
        for (int k = start; k < end; k++) {
            used += l.w[k];
        }
        for (int k = end - 1; k >= start && chars.get(k).c == ' '; k--) {
            used -= l.w[k];
        }
        PDFEditAlignType align = paragraph < chars.size() ? chars.get(paragraph).s.align : typing.align;
        float x = left;
        if (width != Float.MAX_VALUE && align == PDFEditAlignType.PDFEditAlignMiddle) {
            x += (width - used) / 2;
        } else if (width != Float.MAX_VALUE && align == PDFEditAlignType.PDFEditAlignRight) {
            x += width - used;
        }
        int index = l.lines.size();
        for (int k = start; k < end; k++) {
            l.x[k] = x;
            l.line[k] = index;
            x += l.w[k];
        }
        l.x[end] = x;
        l.line[end] = index;
        l.lines.add(line);
        return line.bottom;
    }

    // ---- undo, drawing, copying ----

    @Override
    Object save() {
        return new Object[]{left, top, width, new ArrayList<>(chars), typing, dirty};
    }

    @Override
    @SuppressWarnings("unchecked")
    void restore(Object state) {
        Object[] s = (Object[]) state;
        left = (Float) s[0];
        top = (Float) s[1];
        width = (Float) s[2];
        chars = new ArrayList<>((List<Ch>) s[3]);
        typing = (Style) s[4];
        dirty = (Boolean) s[5];
        layout = null;
    }

    @Override
    void draw(PageContent content, PDPageContentStream cs) throws IOException {
        Layout l = layout();
        int n = chars.size();
        int k = 0;
        while (k < n) {
            Ch first = chars.get(k);
            if (first.c == '\n') {
                k++;
                continue;
            }
            PDFont font = content.font(first.s, first.c);
            StringBuilder run = new StringBuilder();
            int j = k;
            while (j < n && chars.get(j).c != '\n' && l.line[j] == l.line[k] && chars.get(j).s.same(first.s)
                    && content.font(chars.get(j).s, chars.get(j).c) == font) {
                run.append(PageContent.drawable(font, chars.get(j).c));
                j++;
            }
            drawRun(content, cs, font, first.s, run.toString(), l.x[k], l.lines.get(l.line[k]).base, l.x[j - 1] + l.w[j - 1] - l.x[k]);
            k = j;
        }
    }

    private static void drawRun(PageContent content, PDPageContentStream cs, PDFont font, Style s, String text,
                                float x, float base, float w) throws IOException {
        float r = ((s.color >> 16) & 255) / 255f;
        float g = ((s.color >> 8) & 255) / 255f;
        float b = (s.color & 255) / 255f;
        cs.saveGraphicsState();
        if (s.alpha < 1) {
            cs.setGraphicsStateParameters(content.alpha(s.alpha, s.alpha));
        }
        cs.setNonStrokingColor(r, g, b);
        if (s.bold) {
            cs.setStrokingColor(r, g, b);
            cs.setLineWidth(s.strokeWidth > 0 ? s.strokeWidth : s.size / 30f);
        }
        cs.beginText();
        cs.setFont(font, s.size);
        if (s.bold) {
            cs.setRenderingMode(RenderingMode.FILL_STROKE);
        }
        cs.setTextMatrix(new Matrix(1, 0, s.italic ? 0.2f : 0, 1, x, base));
        cs.showText(text);
        cs.endText();
        if (s.underline) {
            cs.addRect(x, base - s.size * 0.15f, w, s.size * 0.06f);
            cs.fill();
        }
        if (s.strike) {
            cs.addRect(x, base + s.size * 0.25f, w, s.size * 0.06f);
            cs.fill();
        }
        cs.restoreGraphicsState();
    }

    @Override
    CPDFEditArea copyTo(CPDFEditPage target, float x, float y) {
        boolean sameDoc = target.content.doc == page.content.doc;
        CPDFEditTextArea area = new CPDFEditTextArea(target, (Set<Integer>) null);
        area.left = x;
        area.top = y;
        area.width = width;
        area.gap = gap;
        for (Ch ch : chars) {
            area.chars.add(sameDoc || ch.s.font == null ? ch : new Ch(ch.c, withoutFont(ch.s)));
        }
        area.typing = sameDoc ? typing : withoutFont(typing);
        return area;
    }

    private static Style withoutFont(Style s) {
        Style copy = s.copy();
        copy.font = null;
        return copy;
    }
}
