// Stands in for the closed PDF engine; backed by Apache PDFBox (through CPDFTextPage).
package com.bririzo.core.page;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds a keyword in a text page. Search mode bits: 1 = match case, 2 = whole word.
 */
public class CPDFTextSearcher {

    private String text;
    private List<Integer> charIndex;
    private String keyword;
    private int mode;
    private int position;

    public CPDFTextSearcher() {
    }

    public boolean findStart(CPDFTextPage page, String keyword, int startCharIndex, int searchMode) {
        if (page == null || keyword == null || keyword.isEmpty()) {
            return false;
        }
        // the page text, and for each of its chars the index of the page character it belongs to
        StringBuilder sb = new StringBuilder();
        charIndex = new ArrayList<>();
        position = 0;
        for (int i = 0; i < page.getCountChars(); i++) {
            String c = page.getChar(i);
            if (i < startCharIndex) {
                position += c.length();
            }
            sb.append(c);
            for (int k = 0; k < c.length(); k++) {
                charIndex.add(i);
            }
        }
        text = sb.toString();
        this.keyword = keyword;
        this.mode = searchMode;
        return true;
    }

    public CPDFTextRange findNext() {
        if (text == null) {
            return null;
        }
        boolean matchCase = (mode & 1) != 0;
        boolean wholeWord = (mode & 2) != 0;
        for (int i = position; i + keyword.length() <= text.length(); i++) {
            if (!text.regionMatches(!matchCase, i, keyword, 0, keyword.length())) {
                continue;
            }
            int end = i + keyword.length();
            if (wholeWord && (i > 0 && Character.isLetterOrDigit(text.charAt(i - 1))
                    || end < text.length() && Character.isLetterOrDigit(text.charAt(end)))) {
                continue;
            }
            position = end;
            int first = charIndex.get(i);
            return new CPDFTextRange(first, charIndex.get(end - 1) - first + 1);
        }
        position = text.length();
        return null;
    }

    public void findClose() {
        text = null;
        charIndex = null;
    }
}
