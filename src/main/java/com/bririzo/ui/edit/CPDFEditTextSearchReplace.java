/*
 * Searches and replaces a keyword in the editable text areas of a PDF document, page by page.
 * findSelections runs a fresh find on every page through getSelectionsAtPage and stores each
 * page's matches in currentResultSparse, keyed by page index. currentPageIndex and
 * currentSelectionIndex act as a cursor into those results. searchForward and searchBackward move
 * the cursor across pages, and gotoCurrentPage scrolls the reader view to the match. replace edits
 * the match under the cursor, and updatePage then searches that page again and moves the cursor;
 * replaceAll edits every stored match and drops the results. The keyword and mode must be set
 * through setSearchConfig before any search, because findStart receives them unchanged.
 */
package com.bririzo.ui.edit;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.edit.CPDFEditCharRange;
import com.bririzo.core.edit.CPDFEditFindSelection;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.edit.CPDFEditTextArea;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.ReaderView;

import java.util.ArrayList;

public class CPDFEditTextSearchReplace {

    /**
     * Search modes are bit flags combined with OR: 0x1 turns on case-sensitive matching and 0x2
     * turns on whole-word matching. The two zero constants only name the absence of a bit, so
     * case-sensitive whole-word search is 0x3.
     */
    public static final int SearchModeCaseInsensitive = 0x0;
    public static final int SearchModeNoMatchWholeWord = 0x0;
    public static final int SearchModeCaseSensitive = 0x1;
    public static final int SearchModeMatchWholeWord = 0x2;

    protected CPDFDocument document;
    protected CPDFReaderView readerView;
    protected Context context;
    protected String keyword;
    /**
     * Passed unchanged to CPDFEditPage.findStart. setSearchConfig and the two flag setters keep it
     * in step with ignoreCase and matchWhole.
     */
    protected int searchMode = SearchModeCaseInsensitive;

    /**
     * Index into the match list of currentPageIndex; -1 means no match is selected.
     */
    private int currentSelectionIndex = -1;
    private int currentPageIndex = 0;
    /**
     * After findSelections, only pages with at least one match have an entry; the map is null
     * after replaceAll.
     */
    private SparseArray<ArrayList<CPDFEditFindSelection>> currentResultSparse = null;
    /**
     * Matches changed by the latest replace or replaceAll, keyed by page and exposed through
     * getAllReplaceSelections.
     */
    private SparseArray<ArrayList<CPDFEditFindSelection>> replaceSelectionSPArray = null;
    private boolean selectNextAfterReplace = true;
    /**
     * True when the match under the cursor counts as active. replace refuses to run while it is
     * false, and searchForward then returns the current match without advancing.
     */
    private boolean selectCurrent = false;

    private boolean ignoreCase = true;
    private boolean matchWhole = false;

    /**
     * gotoCurrentPage skips a new scroll when the computed offset is within maxOffset pixels of
     * lastOffset and the page is already shown, so the view does not jitter between nearby
     * matches.
     */
    private int maxOffset = 100;
    private int lastOffset = 0;

    public CPDFEditTextSearchReplace(Context context, CPDFReaderView readerView) {
        this.context = context;
        this.readerView = readerView;
    }

    /**
     * Without a reader view, gotoCurrentPage returns at once and findCurrentPageSelection always
     * returns null.
     */
    public CPDFEditTextSearchReplace(Context context, CPDFDocument document) {
        this.context = context;
        this.readerView = null;
        this.document = document;
    }

    /**
     * Empties the existing map in place instead of replacing it, so a map returned earlier by
     * getCurrentSearchResult shows the cleared state. The cursor goes back to page 0 with no match
     * selected.
     */
    private void reset() {
        if (currentResultSparse != null) {
            currentResultSparse.clear();
        } else {
            currentResultSparse = new SparseArray<>();
        }
        currentSelectionIndex = -1;
        currentPageIndex = 0;
    }

    /**
     * Returns null when there is no document, the index is out of range, the page or its edit page
     * is invalid, or findStart fails. The find session is closed on failure and also after the
     * matches are read. The document is fetched lazily because the reader-view constructor does
     * not set it.
     */
    private synchronized ArrayList<CPDFEditFindSelection> getSelectionsAtPage(int pageIndex) {
        if (document == null && readerView != null) {
            document = readerView.getPDFDocument();
        }
        if (document == null) return null;
        if (pageIndex < 0 || pageIndex >= document.getPageCount()) return null;
        CPDFPage page = document.pageAtIndex(pageIndex);
        if (page == null || !page.isValid()) return null;
        CPDFEditPage editPage = page.getEditPage(false);
        if (editPage == null || !editPage.isValid()) return null;
        if (!editPage.findStart(keyword, searchMode, 0)) {
            editPage.findClose();
            return null;
        }
        ArrayList<CPDFEditFindSelection> selections = editPage.getFinSelections();
        editPage.findClose();
        return selections;
    }

    /**
     * Searches the page the reader view currently shows and returns the match at the given
     * position. It resets everything first, so any results stored by findSelections are lost.
     */
    private CPDFEditFindSelection findCurrentPageSelection(int selection) {
        reset();
        if (readerView == null) return null;
        if (selection < 0) return null;
        currentPageIndex = readerView.getPageNum();
        currentSelectionIndex = -1;
        ArrayList<CPDFEditFindSelection> selections = getSelectionsAtPage(currentPageIndex);

        if (selections != null && selection < selections.size()) {
            return selections.get(selection);
        }
        return null;
    }

    /**
     * Searches a page again after its text changed, then puts the cursor on a match that still
     * exists. If the page has no matches left, the cursor moves to the first later page with
     * results, then wraps to earlier pages; if none remain, all results are reset. If matches
     * remain but the cursor index is past the shorter list, the cursor moves the same way. For
     * example, if the cursor was at 2 and only 2 matches remain, it moves to the next page's first
     * match.
     */
    private synchronized SparseArray<ArrayList<CPDFEditFindSelection>> updatePage(int pageIndex) {
        if (currentResultSparse == null) {
            currentResultSparse = new SparseArray<>();
        }
        // The old entry is dropped first, so a page with no matches left stays absent. On the
        // early returns below, the entry stays removed while the cursor is left as it was.
        currentResultSparse.remove(pageIndex);
        if (document == null && readerView != null) {
            document = readerView.getPDFDocument();
        }
        if (document == null) return null;
        CPDFPage page = document.pageAtIndex(pageIndex);
        if (page == null || !page.isValid()) return null;
        CPDFEditPage editPage = page.getEditPage(false);
        if (editPage == null || !editPage.isValid()) return null;
        if (!editPage.findStart(keyword, searchMode, 0)) {
            editPage.findClose();
            return null;
        }
        ArrayList<CPDFEditFindSelection> selections = editPage.getFinSelections();
        if (selections == null || selections.size() <= 0) {
            boolean find = false;
            for (int i = pageIndex + 1; i < document.getPageCount(); i++) {
                ArrayList<CPDFEditFindSelection> selectionAtPage = currentResultSparse.get(i);
                if (selectionAtPage != null && selectionAtPage.size() > 0) {
                    currentPageIndex = i;
                    currentSelectionIndex = 0;
                    find = true;
                    if (selectNextAfterReplace) {
                        gotoCurrentPage();
                    }
                    break;
                }
            }
            if (!find) {
                // Called from replace, currentPageIndex still equals pageIndex here, so this wrap
                // stops just before the changed page.
                for (int i = 0; i < currentPageIndex; i++) {
                    ArrayList<CPDFEditFindSelection> selectionAtPage = currentResultSparse.get(i);
                    if (selectionAtPage != null && selectionAtPage.size() > 0) {
                        currentPageIndex = i;
                        currentSelectionIndex = 0;
                        if (selectNextAfterReplace) {
                            gotoCurrentPage();
                        }
                        find = true;
                        break;
                    }
                }
            }
            if (!find) {
                // No page has matches left, so the results and the cursor are cleared.
                reset();
            }
        } else {
            // The cursor keeps its index. If the replaced text no longer matches, the list is one
            // shorter, and that index now points at the match that followed the replaced one.
            currentResultSparse.put(pageIndex, selections);
            currentPageIndex = pageIndex;
            if (currentSelectionIndex >= selections.size()) {
                currentSelectionIndex = 0;
                boolean find = false;
                for (int i = currentPageIndex + 1; i < document.getPageCount(); i++) {
                    ArrayList<CPDFEditFindSelection> selectionAtPage = currentResultSparse.get(i);
                    if (selectionAtPage != null && selectionAtPage.size() > 0) {
                        currentPageIndex = i;
                        currentSelectionIndex = 0;
                        find = true;
                        if (selectNextAfterReplace) {
                            gotoCurrentPage();
                        }
                        break;
                    }
                }
                // Wrap around to the start only when no later page has results
                if (!find) {
                    // Unlike the branch for an empty page, this wrap includes the current page and
                    // does not scroll.
                    for (int i = 0; i <= currentPageIndex; i++) {
                        ArrayList<CPDFEditFindSelection> selectionAtPage = currentResultSparse.get(i);
                        if (selectionAtPage != null && selectionAtPage.size() > 0) {
                            currentPageIndex = i;
                            currentSelectionIndex = 0;
                            break;
                        }
                    }
                }
            }
        }
        editPage.findClose();
        return currentResultSparse;
    }

    /**
     * The full display height in pixels serves as the viewport height for scroll decisions.
     */
    private static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Converts the match frame from page coordinates to the unzoomed page size, scales it by the
     * reader scale of page 0, and adds the view's window y position. The result is the match
     * bottom on screen. If that bottom is below the screen, the view scrolls by a vertical offset;
     * otherwise the page is only shown, and lastOffset is reset.
     */
    private void gotoCurrentPage() {
        if (readerView == null) return;
        float scale = readerView.getPDFScale(0);
        int[] readerViewLocation = new int[2];
        View readerView = (View) this.readerView;
        readerView.getLocationInWindow(readerViewLocation);
        CPDFPage cpdfPage = this.readerView.getPDFDocument().pageAtIndex(currentPageIndex);
        ArrayList<CPDFEditFindSelection> selections = currentResultSparse.get(currentPageIndex);
        if (selections != null && currentSelectionIndex >= 0 && currentSelectionIndex < selections.size() && cpdfPage != null) {
            RectF rectByIndex = selections.get(currentSelectionIndex).getTextArea().getFrame(false);
            RectF sizeF = this.readerView.getPageNoZoomSize(cpdfPage.getPageNum());
            RectF rectPage = new RectF();
            rectPage.set(cpdfPage.convertRectFromPage(this.readerView.isCropMode(), sizeF.width(), sizeF.height(), rectByIndex));
            float bottom = readerViewLocation[1] + scale * rectPage.bottom;
            if (bottom >= getScreenHeight(context)) {
                int baseHeight = (int) bottom;
                // Example: with screen height 2000 and bottom 2600, 2600 % 2000 = 600, halved is
                // 300, so offset = 2600 - 300 - 1000 = 1300.
                int offset = baseHeight - (baseHeight % getScreenHeight(context)) / 2 - getScreenHeight(context) / 2;
                // The empty branch means the view was already scrolled close to this offset on
                // this page, so nothing is done.
                if (Math.abs(offset - lastOffset) <= maxOffset && this.readerView.getPageNum() == currentPageIndex) {
                } else {
                    lastOffset = offset;
                    Point point = new Point(0, offset);
                    this.readerView.setDisplayPageIndex(currentPageIndex, point);
                }
                return;
            }
            // The match is on screen, so the page is shown again only if an earlier offset scroll
            // happened or a different page is showing.
            if (lastOffset > 0 || this.readerView.getPageNum() != currentPageIndex) {
                this.readerView.setDisplayPageIndex(currentPageIndex);
            }
            lastOffset = 0;
            return;
        }
        // With no valid match or page, only the displayed page is changed when it differs.
        if (this.readerView.getPageNum() != currentPageIndex) {
            this.readerView.setDisplayPageIndex(currentPageIndex);
            lastOffset = 0;
        }
    }

    /**
     * Returns the live map, not a copy; it is null after replaceAll, and null or empty before the
     * first search.
     */
    public SparseArray<ArrayList<CPDFEditFindSelection>> getCurrentSearchResult() {
        return currentResultSparse;
    }

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    public int getCurrentSelectionIndex() {
        return currentSelectionIndex;
    }

    /**
     * Moves the cursor only to a match that exists in the stored results, then scrolls to it;
     * selectCurrent is left unchanged.
     */
    public boolean setCurrentSelection(int pageIndex, int selectionIndex) {
        if (pageIndex < 0 || selectionIndex < 0) return false;
        if (currentResultSparse == null) return false;
        ArrayList<CPDFEditFindSelection> selections = currentResultSparse.get(pageIndex);
        if (selections != null && selections.size() > selectionIndex) {
            currentPageIndex = pageIndex;
            currentSelectionIndex = selectionIndex;
            gotoCurrentPage();
            return true;
        }

        return false;
    }

    /**
     * Controls whether updatePage scrolls to the match that follows a replacement, and whether
     * replace leaves selectCurrent true.
     */
    public void selectNextAfterReplace(boolean select) {
        this.selectNextAfterReplace = select;
    }

    public SparseArray<ArrayList<CPDFEditFindSelection>> getAllReplaceSelections() {
        return replaceSelectionSPArray;
    }

    public boolean isSelectCurrent() {
        return selectCurrent;
    }

    /**
     * Searches every page from scratch and puts the cursor on the first match of the first page
     * with results. With no matches, the map comes back empty but not null, and the cursor stays
     * at page 0 with index -1; null is returned only when there is no document. selectCurrent is
     * set, so replace can act on that first match at once, and searchForward advances past it.
     */
    public synchronized SparseArray<ArrayList<CPDFEditFindSelection>> findSelections() {
        reset();
        selectCurrent = true;
        if (document == null && readerView != null) {
            document = readerView.getPDFDocument();
        }
        if (document == null) return null;
        boolean find = false;
        for (int i = 0; i < document.getPageCount(); i++) {
            ArrayList<CPDFEditFindSelection> selections = getSelectionsAtPage(i);
            if (selections != null && selections.size() > 0) {
                currentResultSparse.put(i, selections);
                find = true;
            }
        }
        if (find) {
            currentSelectionIndex = 0;
            for (int i = 0; i < document.getPageCount(); i++) {
                ArrayList<CPDFEditFindSelection> selectionAtPage = currentResultSparse.get(i);
                // Only pages with matches have entries, so the first non-null entry is the first
                // page with results.
                if (selectionAtPage != null) {
                    currentPageIndex = i;
                    break;
                }
            }
        }
        return currentResultSparse;
    }

    /**
     * Moves to the next match on the page, then to the first match of the next page with results,
     * then wraps from page 0 up to and including the current page. For example, on a single page
     * with 3 matches and the cursor at 2, it returns match 0. Each move scrolls the reader view.
     */
    public CPDFEditFindSelection searchForward() {
        if (currentResultSparse == null) return null;
        if (document == null && readerView != null) {
            document = readerView.getPDFDocument();
        }
        if (document == null) return null;
        // After replace with selectNextAfterReplace off, the match the cursor landed on is
        // returned first instead of being skipped.
        if (!selectCurrent) {
            ArrayList<CPDFEditFindSelection> selections = currentResultSparse.get(currentPageIndex);
            if (selections != null && currentSelectionIndex >= 0 && currentSelectionIndex < selections.size()) {
                selectCurrent = true;
                return currentResultSparse.get(currentPageIndex).get(currentSelectionIndex);
            } else {
                return null;
            }
        }
        // A negative page cursor falls back to the first page that has results.
        if (currentPageIndex < 0) {
            for (int i = 0; i < document.getPageCount(); i++) {
                ArrayList<CPDFEditFindSelection> selections = currentResultSparse.get(i);
                if (selections == null || selections.size() <= 0) {
                    continue;
                }
                currentPageIndex = i;
                currentSelectionIndex = 0;
                break;
            }
            // If no page had results, the cursor stays negative and null is returned.
            if (currentPageIndex >= 0) {
                gotoCurrentPage();
                return currentResultSparse.get(currentPageIndex).get(currentSelectionIndex);
            } else {
                return null;
            }
        }
        ArrayList<CPDFEditFindSelection> selections = currentResultSparse.get(currentPageIndex);
        if (selections == null) return null;
        if (selections.size() == 0) return null;
        if (currentSelectionIndex < selections.size() - 1) {
            currentSelectionIndex++;
            gotoCurrentPage();
            return selections.get(currentSelectionIndex);
        } else {
            for (int i = currentPageIndex + 1; i < document.getPageCount(); i++) {
                ArrayList<CPDFEditFindSelection> selectionAtPage = currentResultSparse.get(i);
                if (selectionAtPage == null || selectionAtPage.size() <= 0) {
                    continue;
                }
                currentPageIndex = i;
                currentSelectionIndex = 0;
                gotoCurrentPage();
                return selectionAtPage.get(currentSelectionIndex);
            }
            for (int i = 0; i <= currentPageIndex; i++) {
                ArrayList<CPDFEditFindSelection> selectionAtPage = currentResultSparse.get(i);
                if (selectionAtPage == null || selectionAtPage.size() <= 0) {
                    continue;
                }
                currentPageIndex = i;
                currentSelectionIndex = 0;
                gotoCurrentPage();
                return selectionAtPage.get(currentSelectionIndex);
            }
        }
        return null;
    }

    /**
     * Moves to the previous match on the page, or else to the last match of the nearest earlier
     * page with results. From page 0 it scans down from the page count, and SparseArray yields
     * null for missing keys. From a later page there is no wrap, so null is returned when no
     * earlier page has results.
     */
    public CPDFEditFindSelection searchBackward() {
        if (currentResultSparse == null) return null;
        if (currentPageIndex < 0) return null;
        ArrayList<CPDFEditFindSelection> selections = currentResultSparse.get(currentPageIndex);
        if (selections == null) return null;
        if (selections.size() == 0) return null;
        if (currentSelectionIndex - 1 >= 0 && currentSelectionIndex - 1 < selections.size()) {
            currentSelectionIndex--;
            selectCurrent = true;
            gotoCurrentPage();
            return selections.get(currentSelectionIndex);
        } else {
            if (currentPageIndex >= 1) {
                for (int i = currentPageIndex - 1; i >= 0; i--) {
                    ArrayList<CPDFEditFindSelection> selectionAtPage = currentResultSparse.get(i);
                    if (selectionAtPage != null && selectionAtPage.size() > 0) {
                        currentPageIndex = i;
                        currentSelectionIndex = selectionAtPage.size() - 1;
                        gotoCurrentPage();
                        selectCurrent = true;
                        return selectionAtPage.get(currentSelectionIndex);
                    }
                }
            } else {
                for (int i = document.getPageCount(); i >= currentPageIndex; i--) {
                    ArrayList<CPDFEditFindSelection> selectionAtPage = currentResultSparse.get(i);
                    if (selectionAtPage != null && selectionAtPage.size() > 0) {
                        currentPageIndex = i;
                        currentSelectionIndex = selectionAtPage.size() - 1;
                        gotoCurrentPage();
                        selectCurrent = true;
                        return selectionAtPage.get(currentSelectionIndex);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Acts only on the match under the cursor. The new range is stored on the selection, and
     * replaceSelectionSPArray is rebuilt to hold just this one match. A text area left empty is
     * removed from its page. Returns false and changes nothing when there is no active match.
     */
    public boolean replace(String replaceText) {
        if (!selectCurrent) return false;
        if (currentResultSparse == null) return false;
        if (currentPageIndex < 0) return false;
        if (currentSelectionIndex < 0) return false;
        ArrayList<CPDFEditFindSelection> selections = currentResultSparse.get(currentPageIndex);
        if (selections == null) return false;
        if (selections.size() == 0) return false;
        if (currentSelectionIndex >= selections.size()) return false;
        CPDFEditFindSelection selection = selections.get(currentSelectionIndex);
        if (selection == null) return false;
        CPDFEditTextArea editTextArea = selection.getTextArea();
        if (editTextArea == null) return false;
        if (selection.getCharRange() == null) return false;
        // Unlike replaceAll, the match is recorded even if the returned range is null.
        CPDFEditCharRange charReplaceRange = editTextArea.replaceText(selection.getCharRange(), replaceText);
        selection.setCharReplaceRange(charReplaceRange);
        if (replaceSelectionSPArray == null) {
            replaceSelectionSPArray = new SparseArray<>();
        }
        replaceSelectionSPArray.clear();
        ArrayList<CPDFEditFindSelection> popList = new ArrayList<>();
        popList.add(selection);
        replaceSelectionSPArray.put(currentPageIndex, popList);
        // The page is needed only when the text area becomes empty.
        CPDFPage page = document.pageAtIndex(currentPageIndex);
        if (TextUtils.isEmpty(editTextArea.getAllText())) {
            CPDFEditPage editPage = page.getEditPage(false);
            if (editPage != null && editPage.isValid()) {
                editPage.removeArea(editTextArea);
            }
        }
        // Copying selectNextAfterReplace means that when it is off, the next searchForward returns
        // the match the cursor lands on.
        if (selectNextAfterReplace) {
            selectCurrent = true;
        } else {
            selectCurrent = false;
        }
        // Searches the changed page again and moves the cursor past the replaced text.
        updatePage(currentPageIndex);
        return true;
    }

    /**
     * Works back to front over pages and matches, so edits ahead of a match never change the
     * stored ranges of matches not yet replaced. Only matches whose replacement returns a range
     * are recorded. The map is not cleared first, so entries from an earlier replace stay on pages
     * this call leaves untouched.
     */
    public boolean replaceAll(String replaceText) {
        if (currentResultSparse == null) return false;
        if (document == null && readerView != null) {
            document = readerView.getPDFDocument();
        }
        if (document == null) return false;
        if (replaceSelectionSPArray == null) {
            replaceSelectionSPArray = new SparseArray<>();
        }
        for (int pageIndex = document.getPageCount() - 1; pageIndex >= 0; pageIndex--) {
            ArrayList<CPDFEditFindSelection> selections = currentResultSparse.get(pageIndex);
            if (selections == null) continue;
            ArrayList<CPDFEditFindSelection> replaceSelections = new ArrayList<>();
            CPDFPage page = document.pageAtIndex(pageIndex);
            for (int selIndex = selections.size() - 1; selIndex >= 0; selIndex--) {
                CPDFEditFindSelection selection = selections.get(selIndex);
                if (selection == null) continue;
                CPDFEditTextArea editTextArea = selection.getTextArea();
                if (editTextArea == null) continue;
                CPDFEditCharRange charReplaceRange = editTextArea.replaceText(selection.getCharRange(), replaceText);
                if (charReplaceRange != null) {
                    selection.setCharReplaceRange(charReplaceRange);
                    replaceSelections.add(selection);
                }
                if (TextUtils.isEmpty(editTextArea.getAllText())) {
                    CPDFEditPage editPage = page.getEditPage(false);
                    if (editPage != null && editPage.isValid()) {
                        editPage.removeArea(editTextArea);
                    }
                }

            }
            if (replaceSelections.size() > 0) {
                replaceSelectionSPArray.put(pageIndex, replaceSelections);
            }
        }
        // The results are dropped entirely, so searching and replace return null or false until
        // findSelections runs again.
        currentResultSparse = null;
        currentPageIndex = -1;
        currentSelectionIndex = -1;
        return true;
    }

    /**
     * Derives the flags from the mode: 0x3 gives ignoreCase false and matchWhole true, and 0x1
     * gives ignoreCase false and matchWhole false. The stored results are not searched again.
     */
    public void setSearchConfig(String keyword, int searchMode) {
        this.keyword = keyword;
        this.searchMode = searchMode;
        int unignoreCaseMode = searchMode & CPDFEditTextSearchReplace.SearchModeMatchWholeWord;
        ignoreCase = (searchMode & CPDFEditTextSearchReplace.SearchModeCaseSensitive) == CPDFEditTextSearchReplace.SearchModeCaseInsensitive;
        matchWhole = unignoreCaseMode == CPDFEditTextSearchReplace.SearchModeMatchWholeWord;
    }

    /**
     * The mode is rebuilt from both flags, so the other flag's bit is kept.
     */
    public void setIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
        this.searchMode = (ignoreCase ? 0 : SearchModeCaseSensitive) | (matchWhole ? SearchModeMatchWholeWord : 0);
    }

    /**
     * Like setIgnoreCase, this only changes the mode; findSelections must run again for it to take
     * effect.
     */
    public void setMatchWholeWord(boolean matchWhole) {
        this.matchWhole = matchWhole;
        this.searchMode = (ignoreCase ? 0 : SearchModeCaseSensitive) | (matchWhole ? SearchModeMatchWholeWord : 0);
    }

    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    public boolean isMatchWholeWord() {
        return matchWhole;
    }

    /**
     * Clears the results and the cursor and forgets recorded replacements; the keyword, mode and
     * flags are kept.
     */
    public void clear() {
        reset();
        replaceSelectionSPArray = null;
    }
}
