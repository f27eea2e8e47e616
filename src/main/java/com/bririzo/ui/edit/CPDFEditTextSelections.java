/*
 * Applies and reads character formatting, such as font, alignment, colour, transparency, size,
 * italic, bold, underline, strikethrough and stroke width, over a list of selected ranges inside
 * one editable text area. Every formatting method first calls getSelectBeginAndEndPlace, which
 * collapses the selection list into one begin place and one end place by finding the topmost and
 * bottommost selection rectangles in page-view coordinates. The method then hands that pair, or
 * only the end place, to the CPDFEditTextArea. Nothing is cached, so each call resolves the places
 * again from the current scale and crop mode. When any input is missing or invalid, setters do
 * nothing and getters return a sentinel.
 */
package com.bririzo.ui.edit;

import android.graphics.RectF;
import android.text.TextUtils;

import com.bririzo.core.edit.CPDFEditCharPlace;
import com.bririzo.core.edit.CPDFEditSelection;
import com.bririzo.core.edit.CPDFEditTextArea;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.ReaderView;

import java.util.List;

public class CPDFEditTextSelections extends CPDFEditSelections {

    /**
     * Target of every read and write; it must report isValid() or all operations fall back to
     * their failure result.
     */
    CPDFEditTextArea editTextArea;

    /**
     * Supplies the page number, the current zoom scale and the parent ReaderView used to map
     * selection rectangles into view coordinates.
     */
    CPDFPageView pageView;

    /**
     * Selected ranges held by reference; null or empty means there is no selection, and every
     * method then returns its failure value.
     */
    List<CPDFEditSelection> list;

    public CPDFEditTextSelections(CPDFPageView pageView, CPDFEditTextArea editTextArea, List<CPDFEditSelection> list){
        this.editTextArea = editTextArea;
        this.pageView = pageView;
        this.list = list;
    }

    /**
     * Returns a two-element array whose first entry is the begin place of the highest selection
     * and whose second is the end place of the lowest, or null when any prerequisite is missing.
     * Because of this, one edit spans from the top of the first selected line to the end of the
     * last, whatever order the list is in.
     */
    private CPDFEditCharPlace[] getSelectBeginAndEndPlace() {
        if (list == null || list.isEmpty()) {
            return null;
        }

        if (editTextArea == null || !editTextArea.isValid()) {
            return null;
        }
        if (pageView == null) {
            return null;
        }
        ReaderView readerView = pageView.getParentView();
        if (readerView == null) {
            return null;
        }
        // Both the document and the page are looked up again on each call, so a page that has been
        // closed or invalidated stops the operation here.
        CPDFPage page = readerView.getPDFDocument().pageAtIndex(pageView.getPageNum());
        if (page == null || !page.isValid()) {
            return null;
        }
        int begin = 0;
        boolean firstFlagTop = true;
        int end = 0;
        boolean firstFlagBottom = true;
        RectF beginRect = new RectF();
        RectF endRect = new RectF();
        float scale = pageView.getScaleValue();
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        // Find the topmost selection (begin) and the bottommost selection (end) in view coordinates
        for (int i = 0; i < list.size(); ++i) {
            RectF areaRect = list.get(i).getRectF();
            // Selection rectangles are in page space; they are converted with the unzoomed page
            // size and crop mode and then multiplied by the view scale, so that top and bottom are
            // compared in one consistent coordinate system.
            RectF pageRect = page.convertRectFromPage(readerView.isCropMode(),
                    pageSize.width(), pageSize.height(), areaRect);
            TMathUtils.scaleRectF(pageRect, pageRect, scale);

            // The first rectangle seeds both begin and end with index 0; after that the flags are
            // false and only the comparison branches run.
            if (beginRect.isEmpty() && firstFlagTop) {
                beginRect.set(pageRect);
                firstFlagTop = false;
            } else {
                // The comparison is strict, so on ties the earlier index wins. For tops 40, 10,
                // 10, begin ends as 1.
                if (beginRect.top > pageRect.top) {
                    beginRect.set(pageRect);
                    begin = i;
                }
            }

            if (endRect.isEmpty() && firstFlagBottom) {
                endRect.set(pageRect);
                firstFlagBottom = false;
            } else {
                // A larger bottom is further down the view. For bottoms 20, 60, 60, end becomes 1
                // and stays 1.
                if (endRect.bottom < pageRect.bottom) {
                    endRect.set(pageRect);
                    end = i;
                }
            }
        }
        CPDFEditCharPlace place0 = list.get(begin).getBeginPlace();
        CPDFEditCharPlace place1 = list.get(end).getEndPlace();
        CPDFEditCharPlace[] places = new CPDFEditCharPlace[2];
        places[0] = place0;
        places[1] = place1;
        return places;
    }

    /**
     * Returns false without editing when there is no selection or the font name is null or empty;
     * otherwise it returns the text area's own success flag.
     */
    public boolean setFontName(String fontName){
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return false;
        }
        if (TextUtils.isEmpty(fontName)) {
            return false;
        }
        return editTextArea.setFontFromNativeTrueTypeFont(places[0], places[1], fontName);
    }

    /**
     * Reads the font only at the end place. getFontNameByRange queries the whole begin-to-end span
     * instead.
     */
    public String getFontName(){
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return null;
        }
        return editTextArea.getFontName(places[1]);
    }

    public String getFontNameByRange() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return null;
        }
        return editTextArea.getFontNameByRange(places[0], places[1]);
    }

    /**
     * Unlike the other setters, this one resolves the places and applies the alignment while
     * holding CPDFPage.lockObj.
     */
    public void setAlign(CPDFEditTextArea.PDFEditAlignType alignType) {
        synchronized (CPDFPage.lockObj) {
            CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
            if (places == null || places.length != 2) {
                return;
            }
            editTextArea.setAligningSection(places[0], places[1], alignType);
        }
    }

    /**
     * The single-place getters here and below all read at places[1], the end of the lowest
     * selection.
     */
    public CPDFEditTextArea.PDFEditAlignType getAlign() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return null;
        }
        return editTextArea.getAlign(places[1]);
    }

    public CPDFEditTextArea.PDFEditAlignType getAlignByRange() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return null;
        }
        return editTextArea.getAlignByRange(places[0], places[1]);
    }

    public void setColor(int color) {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return;
        }
        editTextArea.setCharsFontColor(places[0], places[1], color);
    }

    /**
     * Returns -1 when no selection can be resolved; otherwise it returns the colour the text area
     * reports at the end place.
     */
    public int getColor() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return -1;
        }
        return editTextArea.getColor(places[1]);
    }

    public int getColorByRange() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return -1;
        }
        return editTextArea.getColorByRange(places[0], places[1]);
    }

    /**
     * Applies trans unchanged to every character from begin to end; no range check is made here.
     */
    public void setTransparancy(float trans) {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return;
        }
        editTextArea.setCharsTransparancy(places[0], places[1], trans);
    }

    /**
     * The float getters return -1 when the places cannot be resolved.
     */
    public float getTransparancy() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return -1;
        }
        return editTextArea.getTransparency(places[1]);
    }

    public float getTransparancyByRange() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return -1;
        }
        return editTextArea.getTransparancyByRange(places[0], places[1]);
    }

    public void setFontSize(float size) {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return;
        }
        editTextArea.setCharsFontSize(places[0], places[1], size);
    }

    public float getFontSize() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return -1;
        }
        return editTextArea.getFontSize(places[1]);
    }

    public float getFontSizeByRange() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return -1;
        }
        return editTextArea.getFontSizeByRange(places[0], places[1]);
    }

    /**
     * true adds italic over the range and false clears it; both branches use the same begin and
     * end places.
     */
    public void setItalic(boolean isItalic) {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return;
        }
        if (isItalic) {
            editTextArea.setCharsFontItalic(places[0], places[1]);
        } else {
            editTextArea.clearCharsFontItalic(places[0], places[1]);
        }

    }

    public void addUnderline() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return;
        }
        editTextArea.addUnderline(places[0], places[1]);
    }

    public void removeUnderline() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return;
        }
        editTextArea.removeUnderline(places[0], places[1]);
    }

    public void addStrikethrough() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return;
        }
        editTextArea.addStrikethrough(places[0], places[1]);
    }

    public void removeStrikethrough() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return;
        }
        editTextArea.removeStrikethrough(places[0], places[1]);
    }

    public boolean isItalic() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return false;
        }
        return editTextArea.isItalic(places[1]);
    }

    public boolean isItalicByRange() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return false;
        }
        return editTextArea.isItalicByRange(places[0], places[1]);
    }

    /**
     * Bold is expressed as a rendering mode: fill-and-stroke for bold and fill only for normal.
     * setRenderingMode resolves the places again, so the check here only makes an early return.
     */
    public void setBold(boolean isBold) {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return;
        }
        if (isBold) {
            setRenderingMode(CPDFEditTextArea.PDFEditTextRenderingMode.PDFEditModeFillStroke);
        } else {
            setRenderingMode(CPDFEditTextArea.PDFEditTextRenderingMode.PDFEditModeFill);
        }
    }

    /**
     * Reads bold at the end place; false covers both "not bold" and "no selection".
     */
    public boolean isBold() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return false;
        }
        return editTextArea.isBold(places[1]);
    }

    public boolean isBoldByRange() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return false;
        }
        return editTextArea.isBoldByRange(places[0], places[1]);
    }

    public void setRenderingMode(CPDFEditTextArea.PDFEditTextRenderingMode mode) {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return;
        }
        editTextArea.setCharsFontRederingMode(places[0], places[1], mode);
    }

    /**
     * Passes width to the text area unchanged over the resolved begin-to-end range.
     */
    public void setFontStrokeWidth(int width) {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return;
        }
        editTextArea.setCharsFontStrokeWidth(places[0], places[1], width);
    }

    /**
     * Fixed code returned to callers of the package-level hook on CPDFEditSelections; every
     * instance of this class reports the same value.
     */
    @Override
    int getEditType() {
        return 1;
    }
}
