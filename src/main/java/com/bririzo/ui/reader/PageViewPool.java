/*
 * Pools page views for the reader so a page can reuse a released view instead of creating one.
 * recyclePageView releases a view's document and keeps the view in a two-entry map keyed by its
 * page number. When the map is full, the lowest-keyed entry moves into an overflow list.
 * obtainPageView takes from the map first, then from the end of the list, and creates a new view
 * only when both are empty.
 */
package com.bririzo.ui.reader;

import android.util.SparseArray;

import java.util.ArrayList;

/**
 * PdfView的PageView缓存池
 */
public class PageViewPool {

    private ReaderView readerView;
    public SparseArray cachedViews = new SparseArray(2);
    public ArrayList recycledViews = new ArrayList();


    public PageViewPool(ReaderView readerView) {
        this.readerView = readerView;
    }

    public PageView obtainPageView(int page) {

        //优先从缓存中获取，若无则重建
        if (cachedViews != null && cachedViews.size() > 0) {
            // SparseArray keeps entries ordered by key, so index 0 is the lowest page number held,
            // whichever page is requested.
            PageView pageView = (PageView) cachedViews.valueAt(0);
            if (pageView != null) {
                cachedViews.removeAt(0);
                pageView.setPageNum(page);
                return pageView;
            }
        }

        if (recycledViews != null && recycledViews.size() > 0) {
            PageView pageView = (PageView) recycledViews.remove(recycledViews.size() - 1);
            if (pageView != null) {
                pageView.setPageNum(page);
                return pageView;
            }
        }

        PageView pageView = new CPDFPageView(readerView.getContext());
        pageView.setPageNum(page);
        return pageView;
    }

    public void recyclePageView(PageView pageView) {
        pageView.releaseDocument();
        // 若当前缓存池，还可以缓存，则直接作为缓存
        if (cachedViews != null) {
            if (cachedViews.size() < 2) {
                cachedViews.put(pageView.getPageNum(), pageView);
            } else {
                recycledViews.add((PageView) cachedViews.valueAt(0));
                cachedViews.removeAt(0);
                cachedViews.put(pageView.getPageNum(), pageView);
            }
        }
    }

    public void clear(){
        recycledViews.clear();
        cachedViews.clear();
    }


}
