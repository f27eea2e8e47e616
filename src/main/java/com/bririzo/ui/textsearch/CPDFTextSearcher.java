/*
 * Finds a keyword in a PDF document page by page, keeps one current match, and steps through
 * matches, optionally driving a reader view that scrolls and redraws. searchKeyword runs the core
 * searcher over a page's text and caches the resulting ranges per page. getSelections turns those
 * ranges into unzoomed view rectangles and caches those too, while getSelectedSelections returns
 * one combined box for the current match. searchBegin picks the starting page and match;
 * searchForward and searchBackward move through the cached ranges and wrap around the document.
 * Changing the keyword or any mode clears both caches, and the document comes either from the
 * constructor or lazily from the reader view.
 */
package com.bririzo.ui.textsearch;

import android.content.Context;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.View;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextPage;
import com.bririzo.core.page.CPDFTextRange;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.ui.reader.CPDFReaderView;

import java.util.ArrayList;

public class CPDFTextSearcher implements ITextSearcher {

    protected String keyword;
    /**
     * Read as bit flags: bit 0 set means match case and bit 1 set means whole word, and the
     * setters below keep this value in step with ignoreCase and matchWhole.
     */
    protected int searchMode = 0;//the search mode. value:0 :ignore uppercase and lowercase,1 :namely matching case,2: whole word ,3:match case and words
    protected CPDFReaderView readerView;
    protected CPDFDocument document;
    protected Context context;
    /**
     * Core searcher from the latest searchKeyword run, kept so cancelSearch can close it.
     */
    private com.bririzo.core.page.CPDFTextSearcher textSearcher;

    /**
     * Match that getSelectedSelections draws; set by searchBegin and by each forward or backward
     * step.
     */
    private CPDFTextRange currentTextRange;

    private int currentPageIndex;
    /**
     * Index of currentTextRange within the cached range list of currentPageIndex.
     */
    private int currentTextRangeIndex;

    private boolean ignoreCase;

    private boolean matchWhole;

    /**
     * Page index to its match ranges; a page has an entry only after searchKeyword (or
     * getSelections) has run on it, and stepping between matches relies on these entries.
     */
    private SparseArray<ArrayList<CPDFTextRange>> docTextRnages = new SparseArray<>();
    /**
     * Page index to the view rectangles built from the ranges above.
     */
    private SparseArray<ArrayList<RectF>> docTextRnageRects = new SparseArray<>();

    /**
     * The document is not set here; each method fetches it from the reader view on first need.
     */
    public CPDFTextSearcher(Context context, CPDFReaderView CPDFReaderView) {
        this.context = context;
        this.readerView = CPDFReaderView;
        this.ignoreCase = true;
        this.matchWhole = false;
    }

    /**
     * Without a reader view no rectangles can be computed, so getSelections caches an empty list
     * and getSelectedSelections returns an empty one.
     */
    public CPDFTextSearcher(Context context, CPDFDocument document) {
        this.context = context;
        this.readerView = null;
        this.document = document;
        this.ignoreCase = true;
        this.matchWhole = false;
    }

    /**
     * get selections for page
     */
    @Override
    public ArrayList<RectF> getSelections(int pageIndex) {
        // Rectangles are cached even when empty, but not while the page size is still empty, so
        // a later call can convert them once the page is laid out.
        ArrayList<RectF> selections = docTextRnageRects.get(pageIndex);
        if (selections != null) {
            return selections;
        }
        selections = new ArrayList<>();
        // The returned list can be null when no document is available.
        ArrayList<CPDFTextRange> rangs = docTextRnages.get(pageIndex);
        if (rangs == null) {
            //search the page
            rangs = searchKeyword(pageIndex);
            docTextRnages.put(pageIndex, rangs);
        }
        if (null != readerView) {
            if (document == null) {
                document = readerView.getPDFDocument();
            }
        }
        if (document == null) {
            return selections;
        }
        CPDFPage page = document.pageAtIndex(pageIndex);
        if (page == null || !page.isValid()) {
            return selections;
        }
        CPDFTextPage textPager = page.getTextPage();
        if (textPager == null || !textPager.isValid()) {
            return selections;
        }
        RectF pageImageSize = null;
        if (null != readerView) {
            pageImageSize = readerView.getPageNoZoomSize(pageIndex);
            if (!pageImageSize.isEmpty()) {
                for (CPDFTextRange range : rangs) {
                    CPDFTextSelection[] textSelections = textPager.getSelectionsByTextForRange(range);
                    if (textSelections == null) {
                        continue;
                    }
                    for (CPDFTextSelection selection : textSelections) {
                        RectF textRectf = selection.getRectF();
                        // Maps the page-space rectangle into the unzoomed page size reported by
                        // the view, taking crop mode into account.
                        selections.add(page.convertRectFromPage(readerView.isCropMode(),pageImageSize.width(), pageImageSize.height(), textRectf));
                    }
                }
            } else {
                return selections;
            }
        }
        // In the document-only case this caches an empty list, since the conversion block above is
        // skipped.
        docTextRnageRects.put(pageIndex, selections);

        return selections;
    }

    @Override
    public ArrayList<RectF> getSelectedSelections() {
        // Holds at most one rectangle, the bounds of the whole current match.
        ArrayList<RectF> selections = new ArrayList<>();
        if (null != readerView) {
            if (document == null) {
                document = readerView.getPDFDocument();
            }
        }
        if (document == null) {
            return selections;
        }
        CPDFPage page = document.pageAtIndex(currentPageIndex);
        if (page == null || !page.isValid()) {
            return selections;
        }
        CPDFTextPage textPager = page.getTextPage();
        if (textPager == null || !textPager.isValid()) {
            return selections;
        }
        RectF pageImageSize = null;
        if (null != readerView) {
            pageImageSize = readerView.getPageNoZoomSize(currentPageIndex);
            if (pageImageSize.isEmpty()) {
                return selections;
            }
            CPDFTextSelection[] textSelections = textPager.getSelectionsByTextForRange(currentTextRange);
            if (textSelections == null) {
                return selections;
            }
            // A match that wraps onto two lines yields two selections; union merges them into one
            // box covering both lines.
            RectF totalRectF = null;
            for (CPDFTextSelection selection : textSelections) {
                RectF textRectf = selection.getRectF();
                textRectf = page.convertRectFromPage(readerView.isCropMode(),pageImageSize.width(), pageImageSize.height(), textRectf);
                if (totalRectF == null) {
                    totalRectF = textRectf;
                } else {
                    totalRectF.union(textRectf);
                }
            }
            selections.add(totalRectF);
        }
        return selections;
    }

    @Override
    public int getCurrentPageIndex() {
        return currentPageIndex;
    }


    /**
     * setup search mode for keyword
     *
     * @param keyword    the keyword for searching
     * @param searchMode the mode for keyword,0: ignore uppercase and lowercase,1: namely matching case,2: whole word ,3:match case and words
     */
    @Override
    public void setSearchConfig(String keyword, int searchMode) {
        // Cached ranges and rectangles belong to the old keyword and mode, so both caches are
        // dropped.
        docTextRnages.clear();
        docTextRnageRects.clear();
        this.keyword = keyword;
        this.searchMode = searchMode;
        // For mode 3: 3&1 is 1, so ignoreCase is false; 3&2 is 2, so matchWhole is true. For mode
        // 2: ignoreCase true, matchWhole true.
        this.ignoreCase = (searchMode & 1) == 0;
        this.matchWhole = (searchMode & 2) == 2;
    }

    @Override
    public void setIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
        // Rebuilds the mode bits and, like setSearchConfig, clears the caches.
        docTextRnages.clear();
        docTextRnageRects.clear();
        // Example: ignoreCase false and matchWhole true give 1|2 = 3.
        this.searchMode = (this.ignoreCase ? 0 : 1)
                | (this.matchWhole ? 2 : 0);
    }

    @Override
    public void setMatchWholeWord(boolean matchWhole) {
        this.matchWhole = matchWhole;
        // Same cache clearing and mode rebuild as setIgnoreCase, so a cached result never mixes
        // two modes.
        docTextRnages.clear();
        docTextRnageRects.clear();
        this.searchMode = (this.ignoreCase ? 0 : 1)
                | (this.matchWhole ? 2 : 0);
    }

    @Override
    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    @Override
    public boolean isMatchWholeWord() {
        return matchWhole;
    }


    @Override
    public void searchBegin(int pageIndex, int textRangeIndex) {
        // The page is recorded even when it has no matches, so later steps start from it.
        this.currentPageIndex = pageIndex;
        if (null != readerView) {
            readerView.setDisplayPageIndex(pageIndex);
        }
        // Also caches this page's ranges, which searchForward and searchBackward need before they
        // can move.
        ArrayList<CPDFTextRange> rangs = searchKeyword(pageIndex);
        // With no matches the previous current match and index stay unchanged.
        if (rangs.size() == 0) {
            if (readerView != null) {
                readerView.setSearchingKeyword(false);
            }
            return;
        }
        // An out-of-range index, such as -1 or a value equal to the list size, leaves the current
        // match unchanged and only clears the searching flag.
        if (textRangeIndex >= 0 && rangs.size() > textRangeIndex) {
            this.currentTextRangeIndex = textRangeIndex;
            this.currentTextRange = rangs.get(this.currentTextRangeIndex);
            if (readerView != null) {
                readerView.setSearchingKeyword(true);
            }
        } else {
            if (readerView != null) {
                readerView.setSearchingKeyword(false);
            }
        }
    }

    @Override
    public ArrayList<CPDFTextRange> searchKeyword(int pageIndex) {
        ArrayList<CPDFTextRange> rangs = docTextRnages.get(pageIndex);
        if (rangs != null) {
            return rangs;
        }
        if (null != readerView) {
            if (document == null) {
                document = readerView.getPDFDocument();
            }
        }
        // Returns null here, not an empty list; callers in this class check for null.
        if (document == null) {
            return rangs;
        }
        rangs = new ArrayList<>();
        CPDFPage page = document.pageAtIndex(pageIndex);
        // Invalid pages give an empty list that is not cached, so a later call tries the page
        // again.
        if (page == null || !page.isValid()) {
            return rangs;
        }
        CPDFTextPage textPager = page.getTextPage();
        if (textPager == null || !textPager.isValid()) {
            return rangs;
        }
        // A fresh core searcher is made for each page search.
        textSearcher = new com.bririzo.core.page.CPDFTextSearcher();
        // Starts at text position 0 with the current keyword and mode bits; if the search cannot
        // start, the searcher is closed and an empty, uncached list comes back.
        if (!textSearcher.findStart(textPager, keyword, 0, searchMode)) {
            textSearcher.findClose();
            return rangs;
        }
        CPDFTextRange findNext;
        // Collects every match on the page until findNext returns null.
        while ((findNext = textSearcher.findNext()) != null) {
            rangs.add(findNext);
        }
        textSearcher.findClose();
        docTextRnages.put(pageIndex, rangs);

        return rangs;

    }

    /**
     * search next,if don't search next equal happened, this function will search from begin
     */
    @Override
    public void searchForward() {
        // Example: on the last of three matches (index 2), nextIndex is 3, which leads to the next
        // page with matches.
        int nextIndex = currentTextRangeIndex + 1;
        ArrayList<CPDFTextRange> rangs = docTextRnages.get(currentPageIndex);
        // Nothing happens until the current page has been searched, normally by searchBegin.
        if (rangs == null) {
            return;
        }
        if (null != readerView) {
            if (document == null) {
                document = readerView.getPDFDocument();
            }
        }
        if (document == null) {
            return;
        }
        // Past the last match on this page; if no page in the document has a match, the current
        // state is left as is.
        if (nextIndex >= rangs.size()) {
            //next page
            if (currentPageIndex + 1 >= document.getPageCount()) {
                //the end of document ,search from begin
                for (int i = 0; i < document.getPageCount(); i++) {
                    int pageIndex = i;
                    rangs = searchKeyword(pageIndex);
                    if (rangs == null || rangs.size() == 0) {
                        continue;
                    }
                    //find pageIndex has result,show current search and break
                    currentPageIndex = pageIndex;
                    // Moves to the first match of the first page, counting from page 0, that has
                    // any.
                    currentTextRangeIndex = 0;
                    currentTextRange = rangs.get(currentTextRangeIndex);
                    if (null != readerView) {
                        readerView.setDisplayPageIndex(currentPageIndex);
                        // Redraws the new page and the page before it.
                        readerView.invalidateChild(currentPageIndex - 1);
                        readerView.invalidateChild(currentPageIndex);
                    }
                    break;
                }
            } else {
                boolean found = false;
                // Searches each later page in turn, caching results. Example: from page 2 of 5,
                // page 3 has no match and page 4 has two, so the search moves to page 4, index 0.
                for (int i = currentPageIndex + 1; i < document.getPageCount(); i++) {
                    int pageIndex = i;
                    rangs = searchKeyword(pageIndex);
                    if (rangs == null || rangs.size() == 0) {
                        continue;
                    }
                    //find pageIndex has results,show current search and break
                    found = true;
                    currentPageIndex = pageIndex;
                    currentTextRangeIndex = 0;
                    // Always true here, since empty lists were skipped above.
                    if (rangs.size() > currentTextRangeIndex) {
                        currentTextRange = rangs.get(currentTextRangeIndex);
                        if (null != readerView) {
                            readerView.setDisplayPageIndex(currentPageIndex);
                            readerView.invalidateChild(currentPageIndex - 1);
                            readerView.invalidateChild(currentPageIndex);
                        }
                    }
                    break;
                }
                if (!found) {
                    //no result after the current page, search from begin
                    for (int i = 0; i < document.getPageCount(); i++) {
                        int pageIndex = i;
                        rangs = searchKeyword(pageIndex);
                        if (rangs == null || rangs.size() == 0) {
                            continue;
                        }
                        currentPageIndex = pageIndex;
                        currentTextRangeIndex = 0;
                        if (rangs.size() > currentTextRangeIndex) {
                            currentTextRange = rangs.get(currentTextRangeIndex);
                            if (null != readerView) {
                                readerView.setDisplayPageIndex(currentPageIndex);
                                readerView.invalidateChild(currentPageIndex - 1);
                                readerView.invalidateChild(currentPageIndex);
                            }
                        }
                        break;
                    }
                }
            }

        } else {
            //current page
            currentTextRangeIndex = nextIndex;
            // Guards the index against the list size before reading the range.
            if (rangs.size() > currentTextRangeIndex) {
                currentTextRange = rangs.get(currentTextRangeIndex);
                if (null != readerView) {
                    // Scrolls only when the page is off screen, so the view does not jump while
                    // the user steps within a visible page.
                    if (!readerView.isPageInScreen(currentPageIndex)) {
                        readerView.setDisplayPageIndex(currentPageIndex);
                    }
                    readerView.invalidateChild(currentPageIndex);
                }
            }
        }
    }

    /**
     * search previous,if there is no earlier match in the document, this function will search from end
     */
    @Override
    public void searchBackward() {
        // With no cached ranges for the current page, a step within that page does nothing, as
        // in searchForward.
        int nextIndex = currentTextRangeIndex - 1;
        ArrayList<CPDFTextRange> rangs = docTextRnages.get(currentPageIndex);
        // Before the first match on this page: move to the last match on the previous page with
        // any, wrapping to the last page when no earlier page has one.
        if (nextIndex < 0) {
            if (null != readerView) {
                if (document == null) {
                    document = readerView.getPDFDocument();
                }
            }
            if (document == null) {
                return;
            }
            //previous page
            boolean found = false;
            // Searches earlier pages from nearest to farthest, caching each; the first page with
            // matches supplies its last match.
            for (int i = currentPageIndex - 1; i >= 0; i--) {
                int pageIndex = i;
                rangs = searchKeyword(pageIndex);
                if (rangs == null || rangs.size() == 0) {
                    continue;
                }
                //find pageIndex has result,show current search and break
                found = true;
                currentPageIndex = pageIndex;
                // Last match on that page, e.g. index 3 when it has four matches.
                currentTextRangeIndex = rangs.size() - 1;
                if (rangs.size() > currentTextRangeIndex) {
                    currentTextRange = rangs.get(currentTextRangeIndex);
                    if (null != readerView) {
                        readerView.setDisplayPageIndex(currentPageIndex);
                        // Redraws the new page and the page after it.
                        readerView.invalidateChild(currentPageIndex + 1);
                        readerView.invalidateChild(currentPageIndex);
                    }
                }
                break;
            }
            if (!found) {
                //the beginning of document ,search from end
                for (int i = document.getPageCount() - 1; i >= 0; i--) {
                    int pageIndex = i;
                    rangs = searchKeyword(pageIndex);
                    if (rangs == null || rangs.size() == 0) {
                        continue;
                    }
                    //find pageIndex has result,show current search and break
                    currentPageIndex = pageIndex;
                    currentTextRangeIndex = rangs.size() - 1;
                    if (rangs.size() > currentTextRangeIndex) {
                        currentTextRange = rangs.get(currentTextRangeIndex);
                        if (null != readerView) {
                            // Changes the shown page only when it differs from the view's current
                            // page number.
                            if (currentPageIndex != readerView.getPageNum()) {
                                readerView.setDisplayPageIndex(currentPageIndex);
                            }
                            readerView.invalidateChild(currentPageIndex + 1);
                            readerView.invalidateChild(currentPageIndex);
                        }
                    }
                    break;
                }
            }

        } else {
            //current page
            if (rangs == null) {
                // Without cached ranges for the current page the step is ignored.
                return;
            }
            // Example: from index 2 this moves to index 1 on the same page.
            currentTextRangeIndex = nextIndex;
            if (rangs.size() > currentTextRangeIndex) {
                currentTextRange = rangs.get(currentTextRangeIndex);
                if (null != readerView) {
                    if (!readerView.isPageInScreen(currentPageIndex)) {
                        readerView.setDisplayPageIndex(currentPageIndex);
                    }
                    readerView.invalidateChild(currentPageIndex);
                }
            }
        }
    }

    @Override
    public void cancelSearch() {
        // Closes the searcher kept from the latest page search.
        if (textSearcher != null) {
            textSearcher.findClose();
        }
        // Clearing the caches makes searchForward and searchBackward do nothing until a page is
        // searched again; the current page and index are kept.
        docTextRnages.clear();
        docTextRnageRects.clear();
        if (readerView != null) {
            readerView.setSearchingKeyword(false);
            ((View) readerView).invalidate();
        }
    }

}
