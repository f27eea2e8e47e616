// Stands in for the closed PDF engine; backed by Apache PDFBox.
package com.bririzo.core.page;

import android.graphics.PointF;
import android.graphics.RectF;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The text layer of a page: its characters in reading order (PDFBox's text extraction), each with
 * its box in PDF space (top > bottom) and its line. Word and line breaks are characters without a box.
 */
public class CPDFTextPage {

    private final CPDFPage page;
    private final List<String> chars = new ArrayList<>();
    private final List<RectF> boxes = new ArrayList<>();
    private final List<Integer> lines = new ArrayList<>();

    CPDFTextPage(CPDFPage page) {
        this.page = page;
        synchronized (page.getDocument()) {
            PDDocument document = page.getDocument().getPDDocument();
            PDRectangle crop = page.getPDPage().getCropBox();
            try {
                PDFTextStripper stripper = new PDFTextStripper() {
                    int line;

                    @Override
                    protected void writeString(String text, List<TextPosition> positions) {
                        for (TextPosition tp : positions) {
                            // PDFBox gives the glyph matrix relative to the crop box's lower left corner
                            Matrix m = tp.getTextMatrix();
                            float x = m.getTranslateX() + crop.getLowerLeftX();
                            float y = m.getTranslateY() + crop.getLowerLeftY();
                            float size = m.getScalingFactorY();
                            PDFontDescriptor fd = tp.getFont().getFontDescriptor();
                            float ascent = fd != null && fd.getAscent() > 0 ? fd.getAscent() / 1000 : 0.8f;
                            float descent = fd != null && fd.getDescent() < 0 ? fd.getDescent() / 1000 : -0.2f;
                            add(tp.getUnicode(), new RectF(x, y + ascent * size, x + tp.getWidthDirAdj(), y + descent * size), line);
                        }
                    }

                    @Override
                    protected void writeWordSeparator() {
                        add(" ", null, line);
                    }

                    @Override
                    protected void writeLineSeparator() {
                        add("\n", null, line++);
                    }
                };
                stripper.setSortByPosition(true);
                stripper.setStartPage(page.getPageNum() + 1);
                stripper.setEndPage(page.getPageNum() + 1);
                stripper.getText(document);
            } catch (IOException | RuntimeException e) {
                chars.clear();
                boxes.clear();
                lines.clear();
            }
        }
    }

    private void add(String c, RectF box, int line) {
        chars.add(c);
        boxes.add(box);
        lines.add(line);
    }

    String getChar(int index) {
        return chars.get(index);
    }

    public boolean isValid() {
        return page.isValid();
    }

    public String getText(CPDFTextRange range) {
        if (range == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = range.start; i < range.start + range.count && i < chars.size(); i++) {
            sb.append(chars.get(i));
        }
        return sb.toString();
    }

    public int getCountChars() {
        return chars.size();
    }

    /** The word (letters and digits) under the PDF point, or the character alone if it is none. */
    public CPDFTextSelection[] getSelectionForWordPos(PointF point) {
        int hit = charAt(point, 0, 0);
        if (hit < 0) {
            return null;
        }
        int start = hit;
        int end = hit;
        if (isWordChar(hit)) {
            while (start > 0 && isWordChar(start - 1) && lines.get(start - 1).equals(lines.get(hit))) {
                start--;
            }
            while (end < chars.size() - 1 && isWordChar(end + 1) && lines.get(end + 1).equals(lines.get(hit))) {
                end++;
            }
        }
        return getSelectionsByLineForRange(new CPDFTextRange(start, end - start + 1));
    }

    private boolean isWordChar(int index) {
        String c = chars.get(index);
        return boxes.get(index) != null && !c.isEmpty() && Character.isLetterOrDigit(c.codePointAt(0));
    }

    /**
     * The characters between the caret positions at from and to, each within the tolerance of a character
     * (on its left half the caret is before it, on its right half after it); null if none is or none lies between.
     */
    public CPDFTextRange getCharsRangeAtPos(PointF from, PointF to, float tolX, float tolY) {
        int a = caretAt(from, tolX, tolY);
        int b = caretAt(to, tolX, tolY);
        if (a < 0 || b < 0 || a == b) {
            return null;
        }
        return new CPDFTextRange(Math.min(a, b), Math.abs(b - a));
    }

    private int caretAt(PointF p, float tolX, float tolY) {
        int hit = charAt(p, tolX, tolY);
        return hit < 0 || p.x < boxes.get(hit).centerX() ? hit : hit + 1;
    }

    // the character whose box, grown by the tolerance, holds the point and lies nearest to it; -1 if none
    private int charAt(PointF p, float tolX, float tolY) {
        int best = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < boxes.size(); i++) {
            RectF r = boxes.get(i);
            if (r == null) {
                continue;
            }
            float dx = Math.max(0, Math.max(r.left - p.x, p.x - r.right));
            float dy = Math.max(0, Math.max(r.bottom - p.y, p.y - r.top));
            if (dx <= tolX && dy <= tolY && dx + dy < bestDistance) {
                best = i;
                bestDistance = dx + dy;
            }
        }
        return best;
    }

    /** One selection per line that the range touches. */
    public CPDFTextSelection[] getSelectionsByLineForRange(CPDFTextRange range) {
        if (range == null) {
            return null;
        }
        List<CPDFTextSelection> result = new ArrayList<>();
        RectF rect = null;
        int lineStart = range.start;
        int end = Math.min(range.start + range.count, chars.size());
        for (int i = range.start; i < end; i++) {
            RectF box = boxes.get(i);
            if (box != null) {
                if (rect == null) {
                    rect = new RectF(box);
                } else {
                    rect.set(Math.min(rect.left, box.left), Math.max(rect.top, box.top), Math.max(rect.right, box.right), Math.min(rect.bottom, box.bottom));
                }
            }
            if (i == end - 1 || !lines.get(i + 1).equals(lines.get(i))) {
                if (rect != null) {
                    result.add(new CPDFTextSelection(rect, new CPDFTextRange(lineStart, i - lineStart + 1)));
                }
                rect = null;
                lineStart = i + 1;
            }
        }
        return result.toArray(new CPDFTextSelection[0]);
    }

    public CPDFTextSelection[] getSelectionsByTextForRange(CPDFTextRange range) {
        return getSelectionsByLineForRange(range);
    }
}
