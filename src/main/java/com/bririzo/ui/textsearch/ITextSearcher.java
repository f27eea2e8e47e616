package com.bririzo.ui.textsearch;

import android.graphics.RectF;

import com.bririzo.core.page.CPDFTextRange;

import java.util.ArrayList;

/**
 * Keyword search over a PDF: per-page matches, highlight rectangles and a current match stepped
 * forward or back with wrap-around.
 */
public interface ITextSearcher {
    /**
     * get selections for page
     */
    ArrayList<RectF> getSelections(int pageIndex);

    /**
     * Returns the highlight for the current match only, as opposed to every match on a page.
     */
    ArrayList<RectF> getSelectedSelections();

    /**
     * setup search mode for keyword
     *
     * @param keyword    the keyword for searching
     * @param searchMode the mode for keyword,0: ignore uppercase and lowercase,1: namely matching case,2: whole word ,3:match case and words
     */
    void setSearchConfig(String keyword, int searchMode);

    /**
     * Changing case or whole-word matching through these setters updates the mode for later page
     * searches.
     */
    void setIgnoreCase(boolean ignoreCase);

    void setMatchWholeWord(boolean matchWhole);

    boolean isIgnoreCase();

    boolean isMatchWholeWord();

    /**
     * search begin
     *
     * @param startPageIndex        the page index to search.
     * @param startTextRangeIndex the search result index to show.
     */
    void searchBegin(int startPageIndex, int startTextRangeIndex);

    /**
     * The page holding the current match, as moved by searchBegin, searchForward and
     * searchBackward.
     */
    int getCurrentPageIndex();

    /**
     * search the keyword of the page
     */
    ArrayList<CPDFTextRange> searchKeyword(int pageIndex);

    /**
     * search next,if don't search next equal happened, this function will search from begin
     */
    void searchForward();

    /**
     * search previous,if there is no earlier match on the first page, this function will search from end
     */
    void searchBackward();

    /**
     * cancel search
     */
    void cancelSearch();
}
