/*
 * Exercises keyword search and text selection on a CPDFReaderView hosted in an Activity under
 * Robolectric, using a two-page PDF built from PAGES in a temporary folder. Each test opens a
 * fresh reader, drives it through its ITextSearcher or through touch gestures, and lets queued
 * work run with settle() before checking state or a snapshot bitmap. onScreen and cornerPixel map
 * PDF page points and page-view rects to screen pixels, so gestures and pixel checks land on
 * chosen words. HostMenu records which context menus the reader asks for and supplies the COPY
 * button, and selectedText reads the selected words back from the page text.
 */
package com.bririzo.ui.textsearch;

import static com.bririzo.ui.ReaderTestSupport.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;

import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.ui.contextmenu.CPDFContextMenuShowHelper;
import com.bririzo.ui.contextmenu.IContextMenuShowListener.ContextMenuType;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Search and selection jobs of jobs.md §2, driven as a host app drives CPDFReaderView. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    /**
     * Each test gets a new folder for text.pdf, deleted afterwards, so tests never share a file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Lines of 24 pt Helvetica at PDF x 72, by page: each line is {baseline y, text}. */
    static final String[][][] PAGES = {
            {{"700", "alpha beta gamma"}, {"600", "Alpha delta"}},
            {{"700", "omega alpha alphabet"}, {"600", "omega"}},
    };

    /** The text PDF in a host Activity. */
    CPDFReaderView open() throws Exception {
        // The 24 and 72 match the font size and left edge that PAGES describes, which the
        // coordinates in s2 and s3 rely on; the empty callback adds no setup of its own.
        return openInActivity(makeTextPdf(new File(tmp.getRoot(), "text.pdf"), 24, 72, PAGES), view -> { });
    }

    /** Where the PDF point (x, y) of {@code page} shows in the reader view. */
    static PointF onScreen(CPDFReaderView readerView, int page, float x, float y) {
        CPDFPage pdfPage = readerView.getPDFDocument().pageAtIndex(page);
        // PDF space has y growing upward. For example (150, 708) on page 0 is 8 pt above the first
        // line's baseline of 700, inside the glyphs of "beta".
        return readerView.convertPointFromPage(pdfPage, x, y);
    }

    /** The pixel just inside the top left corner of {@code rect} (unzoomed page-view coords) of page {@code page}. */
    static int cornerPixel(CPDFReaderView readerView, Bitmap shown, int page, RectF rect) {
        // Child index is taken to equal the page index.
        CPDFPageView pageView = (CPDFPageView) readerView.getChild(page);
        float scale = pageView.getScaleValue();
        // Page-view coordinates are scaled, then offset by the page view's position; the +2 steps
        // inside the rect past edge blending. Example: left 10, rect.left 72, scale 1.5 gives x =
        // 10 + 108 + 2 = 120.
        return shown.getPixel((int) (pageView.getLeft() + rect.left * scale) + 2, (int) (pageView.getTop() + rect.top * scale) + 2);
    }

    /** The host's context menu: records the menus asked for; its SelectText menu is a COPY button. */
    static class HostMenu extends CPDFContextMenuShowHelper {
        /**
         * Kept in request order; tests check either the last entry or the whole list.
         */
        final List<ContextMenuType> shown = new ArrayList<>();
        final List<PointF> longPressPoints = new ArrayList<>();
        /**
         * Stays null until a SelectText menu has been built, so s2 may click it only after a
         * selection exists.
         */
        View copyButton;

        HostMenu(CPDFReaderView readerView) {
            super(readerView);
        }

        @Override
        public void showContextMenu(CPDFPageView pageView, ContextMenuType menuType, RectF displayRectF) {
            // Recorded before delegating, so the super call still shows the menu as usual.
            shown.add(menuType);
            super.showContextMenu(pageView, menuType, displayRectF);
        }

        @Override
        public View getSelectTextContentView(CPDFPageView pageView, LayoutInflater inflater) {
            copyButton = new View(context);
            // s2 expects this click to put the selected text on the clipboard and clear the
            // selections.
            copyButton.setOnClickListener(v -> pageView.operateSelections(CPDFPageView.SelectFuncType.COPY));
            return copyButton;
        }

        @Override
        public View getLongPressContentView(CPDFPageView pageView, PointF displayPoint, LayoutInflater inflater) {
            longPressPoints.add(displayPoint);
            return new View(context);
        }
    }

    /**
     * Joins the text of every selection on the page in the order getSelections returns them; an
     * empty string when nothing is selected.
     */
    static String selectedText(CPDFReaderView readerView, int page) {
        CPDFPageView pageView = (CPDFPageView) readerView.getChild(page);
        StringBuilder text = new StringBuilder();
        for (CPDFTextSelection selection : pageView.getSelectionHelper().getSelections()) {
            text.append(readerView.getPDFDocument().pageAtIndex(page).getTextPage().getText(selection.getTextRange()));
        }
        return text.toString();
    }

    @Test
    public void s1_keywordSearch() throws Exception {
        CPDFReaderView readerView = open();
        ITextSearcher searcher = readerView.getTextSearcher();
        // In mode 0 page 0 yields two matches ("alpha" and "Alpha") and page 1 yields two ("alpha"
        // and the start of "alphabet"), so this mode ignores case and does not require whole
        // words.
        searcher.setSearchConfig("alpha", 0);
        searcher.searchBegin(0, 0);
        settle();

        assertTrue(readerView.isSearchingKeyword());
        assertEquals(2, searcher.searchKeyword(0).size());
        assertEquals(2, searcher.searchKeyword(1).size());
        List<RectF> matches = searcher.getSelections(0);
        assertEquals(2, matches.size());
        Bitmap shown = snapshot(readerView);
        // The OR with 0x0f0f0f sets the low four bits of each colour channel, so small blending
        // differences pass. For example 0xfff88040 becomes 0xffff8f4f.
        assertEquals("current match red", 0xffff8f4f, cornerPixel(readerView, shown, 0, matches.get(0)) | 0x0f0f0f);
        assertEquals("other match yellow", 0xffffff8f, cornerPixel(readerView, shown, 0, matches.get(1)) | 0x0f0f0f);

        // Trace over the four matches: the search starts at page 0 match 0. Forward steps go to
        // page 0 match 1, then page 1 match 0, then page 1 match 1, then wrap to page 0. Backward
        // from there wraps to page 1.
        searcher.searchForward();
        assertEquals(0, searcher.getCurrentPageIndex());
        searcher.searchForward();
        assertEquals(1, searcher.getCurrentPageIndex());
        searcher.searchForward();
        searcher.searchForward();
        assertEquals("wraps to the start", 0, searcher.getCurrentPageIndex());
        searcher.searchBackward();
        settle();
        assertEquals("wraps to the end", 1, searcher.getCurrentPageIndex());
        // After settling, the reader has also scrolled to the page of the current match.
        assertEquals(1, readerView.getPageNum());

        searcher.cancelSearch();
        settle();
        // cancelSearch ends keyword mode altogether.
        assertFalse(readerView.isSearchingKeyword());
    }

    /** "Previous" from a later page's first match wraps to the last match when no earlier page has one. */
    @Test
    public void s1_previousWrapsFromLaterPage() throws Exception {
        CPDFReaderView readerView = open();
        ITextSearcher searcher = readerView.getTextSearcher();
        searcher.setSearchConfig("omega", 0);
        // "omega" occurs only on page 1, twice, so the search starts there at its first match.
        searcher.searchBegin(1, 0);
        settle();
        searcher.searchBackward();
        assertEquals(1, searcher.getCurrentPageIndex());
        // Page 0 has no match, so "previous" wraps to the last match, index 1 of page 1.
        assertEquals(searcher.getSelections(1).get(1), searcher.getSelectedSelections().get(0));
    }

    /** A mode change mid-search drops the cached matches; "previous" then stays on the page. */
    @Test
    public void s1_previousAfterModeChange() throws Exception {
        CPDFReaderView readerView = open();
        ITextSearcher searcher = readerView.getTextSearcher();
        searcher.setSearchConfig("alpha", 0);
        searcher.searchBegin(0, 0);
        settle();
        // This moves to page 0's second match, "Alpha".
        searcher.searchForward();
        searcher.setIgnoreCase(false);
        // With case now matched, page 0 has only "alpha", so stepping back stays on page 0.
        searcher.searchBackward();
        assertEquals(0, searcher.getCurrentPageIndex());
    }

    @Test
    public void s1_caseAndWholeWordModes() throws Exception {
        CPDFReaderView readerView = open();
        ITextSearcher searcher = readerView.getTextSearcher();
        searcher.setSearchConfig("alpha", 1);
        // Mode 1 matches case, so page 0 drops "Alpha" and keeps one match.
        assertEquals("match case", 1, searcher.searchKeyword(0).size());
        searcher.setSearchConfig("alpha", 2);
        // Mode 2 matches whole words, so page 1 drops the "alphabet" prefix.
        assertEquals("whole word", 1, searcher.searchKeyword(1).size());
        searcher.setMatchWholeWord(false);
        // setIgnoreCase(false) turns case matching on, so page 1 finds both lowercase hits again
        // while page 0 still finds one.
        searcher.setIgnoreCase(false);
        assertEquals(2, searcher.searchKeyword(1).size());
        assertEquals(1, searcher.searchKeyword(0).size());
    }

    @Test
    public void s2_selectAndCopy() throws Exception {
        CPDFReaderView readerView = open();
        HostMenu menu = new HostMenu(readerView);
        readerView.setContextMenuShowListener(menu);
        // "beta" starts at about x 72 + 24 * 2.9 on the first line
        PointF beta = onScreen(readerView, 0, 150, 708);
        // A long press on a word selects that word and asks for the SelectText menu.
        longPress(readerView, beta.x, beta.y);

        assertEquals("beta", selectedText(readerView, 0));
        assertEquals(ContextMenuType.SelectText, menu.shown.get(menu.shown.size() - 1));

        CPDFPageView pageView = pageView(readerView);
        // Page-view coordinates of the selected word; the drag below starts from its right handle.
        RectF word = pageView.getSelectionHelper().getSelectionsRect().get(0);
        // the right handle hangs 40 px square below the word's right end; the selection end sits 20 px up-left of the finger
        // "gamma" ends at about x 270.8; the handles are placed when the page is drawn
        PointF gammaEnd = onScreen(readerView, 0, 270, 708);
        int shaded = snapshot(readerView).getPixel(pageView.getLeft() + (int) word.right - 2, pageView.getTop() + (int) word.top + 1);
        // 0x030303 tolerates slight blending, applied to both sides alike.
        assertEquals("word shaded", 0xffcccccc | 0x030303, shaded | 0x030303);
        // Starting 20 px right of and below the word's bottom-right corner grabs the handle at its
        // centre. Ending 20 px down-right of gamma's end puts the selection end on "gamma".
        drag(readerView, pageView.getLeft() + word.right + 20, pageView.getTop() + word.bottom + 20, gammaEnd.x + 20, gammaEnd.y + 20, 8);

        assertEquals("beta gamma", selectedText(readerView, 0));
        assertEquals(ContextMenuType.SelectText, menu.shown.get(menu.shown.size() - 1));

        menu.copyButton.performClick();
        assertEquals("beta gamma", clipboardText());
        // Copying also clears the selection.
        assertTrue(pageView.getSelectionHelper().getSelections().isEmpty());
    }

    @Test
    public void s3_longPressOnEmptySpot() throws Exception {
        CPDFReaderView readerView = open();
        HostMenu menu = new HostMenu(readerView);
        readerView.setContextMenuShowListener(menu);
        // The page's text sits at baselines 700 and 600, so (300, 300) has no text under it.
        PointF blank = onScreen(readerView, 0, 300, 300);
        longPress(readerView, blank.x, blank.y);

        assertEquals(List.of(ContextMenuType.LongPress), menu.shown);
        CPDFPageView pageView = pageView(readerView);
        // The long-press point is reported in unzoomed page-view coordinates: screen minus
        // page-view origin, divided by the scale. Example: x 400, left 10, scale 2 gives 195.
        PointF expected = new PointF((blank.x - pageView.getLeft()) / pageView.getScaleValue(), (blank.y - pageView.getTop()) / pageView.getScaleValue());
        // One pixel of tolerance absorbs rounding in the conversions.
        assertEquals(expected.x, menu.longPressPoints.get(0).x, 1);
        assertEquals(expected.y, menu.longPressPoints.get(0).y, 1);
    }

    @Test
    public void s3_editLongPressOnEmptySpot() throws Exception {
        CPDFReaderView readerView = open();
        HostMenu menu = new HostMenu(readerView);
        readerView.setContextMenuShowListener(menu);
        readerView.setViewMode(CPDFReaderView.ViewMode.PDFEDIT);
        ((unnamed.ReaderEditManager) readerView.getEditManager()).enable();
        readerView.getEditManager().beginEdit(4);
        // The edit session is started and settled before the press, so the press is handled in
        // edit mode.
        settle();
        PointF blank = onScreen(readerView, 0, 300, 300);
        longPress(readerView, blank.x, blank.y);

        // The same blank press in edit mode asks only for EditLongPress, never LongPress.
        assertEquals(List.of(ContextMenuType.EditLongPress), menu.shown);
    }
}
