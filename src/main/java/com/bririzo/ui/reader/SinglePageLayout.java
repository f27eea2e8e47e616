/*
 * Lays out a document's pages for the reader: from unscaled page sizes and a zoom it computes
 * where each page sits in content pixels and how large the whole content is. The reader's
 * vertical, double-page and cover-page flags pick one of six arrangements: one column, one row, or
 * side-by-side pairs in a column or a row, with or without a lone first page. setPageList and
 * setScale only store their inputs. reset reads them along with the reader's size, page margins,
 * shadow and dirty flags to rebuild pageRects and the content size, so it must run after any of
 * these change and before getPageRect or the size getters are read.
 */
package com.bririzo.ui.reader;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class SinglePageLayout extends PageLayout {

    private ReaderView readerView;
    private float contentWidth;
    private float contentHeight;
    /**
     * Unscaled page sizes in page order, taken by reference from setPageList; this class only
     * reads them.
     */
    private List pageSizes;
    /**
     * Laid-out page rectangles in content pixels, index i for page i; rebuilt by each reset that
     * has pages.
     */
    private ArrayList pageRects;
    private boolean fitWidth = false;
    private float spanWidth = 0;
    private float spanHeight = 0;

    /**
     * Widest side-by-side pair, as the sum of both unscaled widths; a lone last page counts with a
     * partner of width 0.
     */
    private float pairMaxWidth = 0;

    /**
     * Tallest single page found in any pair, unscaled.
     */
    private float pairMaxHeight = 0;

    /**
     * Largest unscaled width and largest unscaled height over all pages, taken separately, so they
     * may come from different pages; used only by the non-double branches.
     */
    private float maxPageWidth = 0f;
    private float maxPageHeight = 0f;

    public SinglePageLayout(ReaderView readerView) {
        this.readerView = readerView;
    }

    /**
     * Only stores the zoom; page rectangles change at the next reset, which reads zoomFactor
     * through getScaledPageRect and the width formulas.
     */
    @Override
    public PageLayout setScale(float scale) {
        zoomFactor = scale;
        return this;
    }

    /**
     * Returns the page's laid-out width divided by its unscaled width, which is the effective
     * scale of that page; for example, a 600-wide page laid out 1200 wide gives 2. Falls back to 1
     * for an index that is not laid out or an empty rect.
     */
    @Override
    float getPageHeight(int pageNum) {
        if (pageSizes == null || pageRects == null || pageSizes.size() == 0 || pageRects.size() == 0 || pageSizes.size() <= pageNum || pageRects.size() <= pageNum) {
            return 1;
        }
        RectF pageSize = (RectF) pageSizes.get(pageNum);
        RectF pageRect = (RectF) pageRects.get(pageNum);
        if (pageSize == null || pageSize.isEmpty() || pageRect == null || pageRect.isEmpty()) {
            return 1;
        }
        return pageRect.width() / pageSize.width();

    }

    /**
     * Hands back the stored rect itself, so changing it alters the layout; an index past the
     * laid-out pages gets a new empty rect.
     */
    @Override
    public RectF getPageRect(int page) {
        if (pageRects == null || pageRects.size() == 0 || pageRects.size() <= page) {
            return new RectF();
        }
        return (RectF) pageRects.get(page);
    }

    /**
     * Returns the unscaled page size from setPageList, not the laid-out rect, or an empty rect
     * when the index is out of range.
     */
    @Override
    RectF getVisibleRect(int pageNum) {
        if (pageSizes == null || pageSizes.size() == 0 || pageSizes.size() <= pageNum) {
            return new RectF();
        }
        return (RectF) pageSizes.get(pageNum);
    }

    /**
     * Returns the total content width computed by the last reset.
     */
    @Override
    public float getScaleStep() {
        return contentWidth;
    }

    /**
     * Returns the total content height from the last reset, including the trailing pageGap.
     */
    @Override
    public float getMinScale() {
        return contentHeight;
    }

    @Override
    public PageLayout setPageList(List pageList) {
        this.pageSizes = pageList;
        return this;
    }

    @Override
    public PageLayout setVisible(boolean isFitPage) {
        this.fitWidth = isFitPage;
        return this;
    }

    /**
     * Rebuilds pageRects, contentWidth and contentHeight from scratch for the current mode flags.
     * With no page list it returns early, leaving the earlier layout untouched.
     */
    @Override
    public void reset() {

        if (pageSizes == null || pageSizes.size() == 0) {
            return;
        }
        // All running maxima are zeroed first because each branch only raises them with Math.max.
        spanWidth = 0;
        spanHeight = 0;
        pairMaxWidth = 0;
        pairMaxHeight = 0;
        maxPageWidth = 0;
        maxPageHeight = 0;

        // The six branches below cover every combination of these three flags, so exactly one of
        // them runs per reset.
        boolean isVerticalMode = readerView.isVerticalMode();
        boolean isCoverPageMode = readerView.isCoverPageMode();
        boolean isDoublePageMode = readerView.isDoublePageMode();
        int pageCount = pageSizes.size();
        pageRects = new ArrayList(pageCount);
        // gap and margin hold the view's width and height in pixels here; every fit test below
        // compares against them.
        gap = readerView.getWidth();
        margin = readerView.getHeight();

        contentWidth = 0;
        contentHeight = 0;

        // Pixels per unscaled page unit at zoom 1, picked by comparing aspect ratios so the
        // largest page, or pair, fits the view in its tighter direction.
        float scaleHeight;
        if (!isDoublePageMode && isVerticalMode) {
//            Verticalmodel
            if (readerView.pageMarginRight + readerView.pageMarginBottom >= gap) {
                readerView.pageMarginRight = 0;
                readerView.pageMarginBottom = 0;
            }

            for (int i = 0; i < pageCount; i++) {
                RectF pageSize = (RectF) pageSizes.get(i);
                maxPageWidth = Math.max(maxPageWidth, pageSize.width());
                maxPageHeight = Math.max(maxPageHeight, pageSize.height());
            }
            // Common page width in shadow mode: the zoomed view width less both insets, e.g. 1080
            // × 1 − (20 + 20) = 1040.
            float pWidth = gap * zoomFactor - (readerView.pageMarginRight + readerView.pageMarginBottom);
            if (readerView.layoutDirty) {
                //Recalculate the proportions
                if (maxPageWidth / maxPageHeight > gap / margin) {
                    scaleHeight = gap / maxPageWidth;
                } else {
                    scaleHeight = margin / maxPageHeight;
                }

                // With shadows the content is never narrower than the view, nor narrower than the
                // zoomed view.
                if (readerView.showShadow) {
                    contentWidth = Math.max(maxPageWidth * scaleHeight * zoomFactor, Math.max(gap, gap * zoomFactor));
                } else {
                    // w is at most the view width less the insets, so contentWidth comes out as
                    // exactly that inset width times zoomFactor.
                    float w = maxPageWidth * scaleHeight <= gap - (readerView.pageMarginRight + readerView.pageMarginBottom) ? maxPageWidth * scaleHeight : gap - (readerView.pageMarginRight + readerView.pageMarginBottom);
                    contentWidth = Math.max(w, gap - (readerView.pageMarginRight + readerView.pageMarginBottom)) * zoomFactor;

                }
                for (int i = 0; i < pageCount; i++) {

                    // Each page is rescaled so its width equals pWidth or contentWidth; all pages
                    // end up equally wide, and their heights follow their own aspect ratios.
                    RectF pageSizeScale = getScaledPageRect(i);
                    float horizontalScale = 0F;
                    if (readerView.showShadow) {
                        horizontalScale = pWidth / pageSizeScale.width();
                    } else {
                        horizontalScale = contentWidth / pageSizeScale.width();
                    }
                    RectF pageRect = scaleRect(pageSizeScale, horizontalScale);
                    float widthAdd = 0;
                    if (readerView.showShadow) {
                        widthAdd = contentWidth - pageRect.width();
                    } else {
                        widthAdd = Math.max(gap, contentWidth) - pageRect.width();
                    }
                    // x starts as the horizontal space left beside the page within the content.
                    float x = (readerView.showShadow ? contentWidth : Math.max(gap, contentWidth)) - pageRect.width();
                    // With only pageMarginRight set, x is capped at it. With only pageMarginBottom
                    // set, the page ends that far from the content's right edge. With both set, x
                    // equals pageMarginRight. With neither, the page is centered, e.g. (1080 −
                    // 1000) / 2 = 40.
                    if (readerView.pageMarginRight > 0 && readerView.pageMarginBottom == 0) {
                        x = readerView.pageMarginRight > x ? x : readerView.pageMarginRight;
                    } else if (readerView.pageMarginRight == 0 && readerView.pageMarginBottom > 0) {
                        x = (readerView.showShadow ? contentWidth : Math.max(gap, contentWidth)) - readerView.pageMarginBottom - pageRect.width();
                    } else if (readerView.pageMarginRight > 0 && readerView.pageMarginBottom > 0) {
                        x = readerView.pageMarginRight;
                    } else {
                        x = x / 2;
                    }

                    float y_Val = (margin - pageRect.height()) / 2f;

                    // Pages taller than the view less the spacing stack with pageSpacing between
                    // them, with none before the first and the trailing spacing removed after the
                    // last. Shorter pages each get a full view-height slot and sit centered in it:
                    // a 1800-high page in a 1920 view with spacing 40 gives y_Val 60, which is not
                    // below 20, so the page starts 60 into its slot.
                    if (y_Val < pageSpacing / 2) {
                        if (i == 0) {
                            pageRect.offset(x, contentHeight);
                        } else {
                            pageRect.offset(x, contentHeight + pageSpacing);
                        }
                        contentHeight += pageRect.height() + pageSpacing;
                        if (i == pageCount - 1) {
                            contentHeight -= pageSpacing;
                        }

                    } else {
                        pageRect.offset(x, contentHeight + ((margin - pageRect.height()) / 2f));
                        contentHeight += margin;
                    }

                    // The list holds exactly i entries at this point, so this appends.
                    pageRects.add(i, pageRect);

                }
            } else {
                // Without a forced recompute, the fit uses the view width less the insets when
                // shadows are off, so pages sit inside the insets.
                if (maxPageWidth / maxPageHeight > gap / margin) {
                    if (readerView.showShadow) {
                        scaleHeight = gap / maxPageWidth;
                    } else {
                        scaleHeight = (gap - (readerView.pageMarginRight + readerView.pageMarginBottom)) / maxPageWidth;
                    }

                } else {
                    // When shadows are off and the view is taller than the inset width, the
                    // tallest page's height is mapped onto the inset width rather than onto the
                    // view height.
                    if (!readerView.showShadow && margin > (gap - (readerView.pageMarginRight + readerView.pageMarginBottom))) {
                        scaleHeight = (gap - (readerView.pageMarginRight + readerView.pageMarginBottom)) / maxPageHeight;
                    } else {
                        scaleHeight = margin / maxPageHeight;
                    }

                }

                // Without shadows the content is exactly as wide as the widest scaled page.
                if (readerView.showShadow) {
                    contentWidth = Math.max(maxPageWidth * scaleHeight * zoomFactor, gap);
                } else {
                    contentWidth = maxPageWidth * scaleHeight * zoomFactor;
                }
                for (int i = 0; i < pageCount; i++) {

                    RectF pageSizeScale = getScaledPageRect(i);

                    // In shadow mode the scale is recomputed per page so each page's width becomes
                    // pWidth, as in the other branch.
                    if(readerView.showShadow){
                        scaleHeight =pWidth / pageSizeScale.width();
                    }


                    RectF pageRect = scaleRect(pageSizeScale, scaleHeight);

                    float widthAdd = (readerView.showShadow ? contentWidth : Math.max(gap, contentWidth)) - pageRect.width();
                    float x;

                    if (readerView.showShadow) {
                        widthAdd = contentWidth - pageRect.width();
                    } else {
                        widthAdd = Math.max(gap, contentWidth) - pageRect.width();
                    }

                    // x is the free space beside the page; the margin rules below then position it
                    // as in the other branch.
                    x = widthAdd;

                    widthAdd = pageRect.width();

                    if (readerView.pageMarginRight > 0 && readerView.pageMarginBottom == 0) {
                        x = readerView.pageMarginRight > x ? x : readerView.pageMarginRight;
                    } else if (readerView.pageMarginRight == 0 && readerView.pageMarginBottom > 0) {
                        x = (readerView.showShadow ? contentWidth : Math.max(gap, contentWidth)) - readerView.pageMarginBottom - pageRect.width();
                    } else if (readerView.pageMarginRight > 0 && readerView.pageMarginBottom > 0) {
                        x = readerView.pageMarginRight;
                    } else {
                        x = x / 2;
                    }

                    // Same stacking rule as above: tall pages stack with spacing, and short pages
                    // get centered view-height slots.
                    float y_Val = (margin - pageRect.height()) / 2f;

                    if (y_Val < pageSpacing / 2) {
                        if (i == 0) {
                            pageRect.offset(x, contentHeight);
                        } else {
                            pageRect.offset(x, contentHeight + pageSpacing);
                        }
                        contentHeight += pageRect.height() + pageSpacing;
                        if (i == pageCount - 1) {
                            contentHeight -= pageSpacing;
                        }

                    } else {
                        pageRect.offset(x, contentHeight + ((margin - pageRect.height()) / 2f));
                        contentHeight += margin;
                    }

                    pageRects.add(i, pageRect);

                }
            }

        } else if (!isDoublePageMode && !isVerticalMode) {
//            Single page

            for (int i = 0; i < pageCount; i++) {
                // Horizontal single-page mode: pages lie in one row that scrolls sideways; first
                // find the largest width and height over all pages.
                RectF pageSize = (RectF) pageSizes.get(i);
                maxPageWidth = Math.max(maxPageWidth, pageSize.width());
                maxPageHeight = Math.max(maxPageHeight, pageSize.height());
            }
            if (maxPageWidth / maxPageHeight > gap / margin) {
                scaleHeight = gap / maxPageWidth;
            } else {
                scaleHeight = margin / maxPageHeight;
            }
            // Content is at least one view high.
            contentHeight = Math.max(maxPageHeight * zoomFactor * scaleHeight, margin);
            if (readerView.layoutDirty) {

                // scaleHeight now holds a target width in pixels, so every page is scaled to the
                // zoomed view width. This first pass grows contentHeight to the tallest page at
                // that width: a 600×900 page in a 1080-wide view at zoom 1 needs 900 × 1080 / 600
                // = 1620.
                scaleHeight = gap * zoomFactor;
                for (int i = 0; i < pageCount; i++) {
                    RectF pageRect = getScaledPageRect(i);
                    if (pageRect.width() > 0) {
                        contentHeight = Math.max(contentHeight, pageRect.height() * scaleHeight / pageRect.width());
                    }
                }
                for (int i = 0; i < pageCount; i++) {
                    RectF pageRect = getScaledPageRect(i);

                    float horizontalScale = scaleHeight / pageRect.width();
                    pageRect = scaleRect(pageRect, horizontalScale);
                    // widthAdd is half the slack within one view-wide slot, and y_Val centers the
                    // page in contentHeight but never closer than pageMarginLeft to the top.
                    float widthAdd = (gap - pageRect.width()) / 2f;
                    float y_Val = (contentHeight - pageRect.height()) / 2f;

                    if (y_Val < readerView.pageMarginLeft) {
                        y_Val = readerView.pageMarginLeft;
                    }

                    // At zoom 1 widthAdd is 0 here, so with a positive pageSpacing pages sit edge
                    // to edge with pageSpacing between them; pages narrower than the view by at
                    // least a spacing get a view-wide slot and are centered in it.
                    if (widthAdd < pageSpacing / 2) {

                        if (i == 0) {
                            pageRect.offset(contentWidth, y_Val);
                        } else {
                            pageRect.offset(contentWidth + pageSpacing, y_Val);
                        }
                        contentWidth += pageRect.width() + pageSpacing;
                        if (i == pageCount - 1) {
                            contentWidth -= pageSpacing;
                        }

                    } else {
                        pageRect.offset(contentWidth + widthAdd, y_Val);
                        contentWidth += gap;
                    }

                    pageRects.add(i, pageRect);

                }
            } else {
                // Otherwise pages keep the aspect-fit scale, so heights vary and narrow pages are
                // centered in view-wide slots.
                for (int i = 0; i < pageCount; i++) {

                    RectF pageRect = getScaledPageRect(i);
                    pageRect = scaleRect(pageRect, scaleHeight);
                    float widthAdd = (gap - pageRect.width()) / 2f;
                    float y_Val = (contentHeight - pageRect.height()) / 2f;
                    if (y_Val < readerView.pageMarginLeft) {
                        y_Val = readerView.pageMarginLeft;
                    }

                    if (widthAdd < pageSpacing / 2) {

                        if (i == 0) {
                            pageRect.offset(contentWidth, y_Val);
                        } else {
                            pageRect.offset(contentWidth + pageSpacing, y_Val);
                        }
                        contentWidth += pageRect.width() + pageSpacing;
                        if (i == pageCount - 1) {
                            contentWidth -= pageSpacing;
                        }

                    } else {
                        pageRect.offset(contentWidth + widthAdd, y_Val);
                        contentWidth += gap;
                    }

                    pageRects.add(i, pageRect);
                }
            }

            // contentHeight began at no less than the view height and only grew, so this test
            // holds and both margins are always added.
            if (contentHeight >= margin || maxPageHeight >= contentHeight) {
                contentHeight += readerView.pageMarginLeft + readerView.pageMarginTop;
            }

        } else if (isDoublePageMode && isVerticalMode && !isCoverPageMode) {
//          Double mode + vertical sliding
            for (int i = 0; i < pageCount; i += 2) {
                // Double pages, vertical: pairs are (0,1), (2,3) and so on; with an odd count the
                // last page pairs with an empty rect of width 0.
                RectF leftPageSize = (RectF) pageSizes.get(i);

                RectF rightPageSize = new RectF();
                if (i + 1 < pageCount) {
                    RectF rightSize = (RectF) pageSizes.get(i + 1);
                    rightPageSize.set(rightSize);
                }

                pairMaxWidth = Math.max(pairMaxWidth, leftPageSize.width() + rightPageSize.width());
                pairMaxHeight = Math.max(pairMaxHeight, Math.max(leftPageSize.height(), rightPageSize.height()));
            }

            // Fits either the widest pair plus one spacing to the view width or the tallest page
            // to the view height, whichever is tighter.
            if ((pairMaxWidth + pageSpacing) / pairMaxHeight > gap / margin) {
                scaleHeight = gap / (pairMaxWidth + pageSpacing);
            } else {
                scaleHeight = margin / pairMaxHeight;
            }

            contentWidth = Math.max(pairMaxWidth * zoomFactor * scaleHeight, gap);

            for (int i = 0; i < pageCount; i += 2) {
                RectF leftPageRect = getScaledPageRect(i);
                leftPageRect = scaleRect(leftPageRect, scaleHeight);

                // The right rect stays empty when i+1 is past the end, so its width and height
                // count as 0 in the sums below.
                RectF rightPageRect = new RectF();

                if (i + 1 < pageCount) {
                    RectF pageSizeScale = getScaledPageRect(i + 1);
                    rightPageRect.set(scaleRect(pageSizeScale, scaleHeight));
                }

                // Centers the pair across the content, e.g. (1080 − 500 − 20 − 500) / 2 = 30.
                float widthAdd = (contentWidth - leftPageRect.width() - pageSpacing - rightPageRect.width()) / 2f;

                // A pair row shorter than the view less the spacing takes a full view-height row,
                // with each page centered in it. Taller rows stack at their own height: rows after
                // the first start half a spacing lower, each row adds its height plus that half,
                // and the last row gives the half back.
                if (Math.max(leftPageRect.height(), rightPageRect.height()) + pageSpacing < margin) {
                    leftPageRect.offset(widthAdd, contentHeight + (margin - leftPageRect.height()) / 2);
                    if (i + 1 < pageCount) {
                        rightPageRect.offset(leftPageRect.right + pageSpacing, contentHeight + (margin - rightPageRect.height()) / 2);
                    }
                    contentHeight += margin;
                } else {
                    if (i == 0) {
                        leftPageRect.offset(widthAdd, contentHeight + (Math.max(leftPageRect.height(), rightPageRect.height()) - leftPageRect.height()) / 2f);
                    } else {
                        leftPageRect.offset(widthAdd, contentHeight + pageSpacing / 2 + (Math.max(leftPageRect.height(), rightPageRect.height()) - leftPageRect.height()) / 2f);
                    }

                    if (i + 1 < pageCount) {
                        if (i == 0) {
                            rightPageRect.offset(leftPageRect.right + pageSpacing, contentHeight + (Math.max(leftPageRect.height(), rightPageRect.height()) - rightPageRect.height()) / 2f);
                        } else {
                            rightPageRect.offset(leftPageRect.right + pageSpacing, contentHeight + pageSpacing / 2 + (Math.max(leftPageRect.height(), rightPageRect.height()) - rightPageRect.height()) / 2f);
                        }
                    }
                    contentHeight += Math.max(leftPageRect.height(), rightPageRect.height()) + pageSpacing / 2;
                    if (i + 2 >= pageCount) {
                        contentHeight -= pageSpacing / 2;
                    }

                }

                // The right rect is empty, and so skipped, when the pair has no second page.
                pageRects.add(i, leftPageRect);
                if (!rightPageRect.isEmpty()) {
                    pageRects.add(i + 1, rightPageRect);
                }
            }

        } else if (isDoublePageMode && isVerticalMode && isCoverPageMode) {
//          Double mode + vertical sliding + coverPageMode

            pairMaxWidth = ((RectF) pageSizes.get(0)).width();
            // Cover mode: page 0 alone forms the first row and seeds both maxima; pairs then run
            // (1,2), (3,4) and so on. reset's early return guarantees that page 0 exists.
            pairMaxHeight = ((RectF) pageSizes.get(0)).height();

            for (int i = 1; i < pageCount; i += 2) {
                RectF leftPageSize = (RectF) pageSizes.get(i);

                RectF rightPageSize = new RectF();
                if (i + 1 < pageCount) {
                    RectF rightSize = (RectF) pageSizes.get(i + 1);
                    rightPageSize.set(rightSize);
                }

                pairMaxWidth = Math.max(pairMaxWidth, leftPageSize.width() + rightPageSize.width());
                pairMaxHeight = Math.max(pairMaxHeight, Math.max(leftPageSize.height(), rightPageSize.height()));
            }

            if ((pairMaxWidth + pageSpacing) / pairMaxHeight > gap / margin) {
                scaleHeight = gap / (pairMaxWidth + pageSpacing);
            } else {
                scaleHeight = margin / pairMaxHeight;
            }

            contentWidth = Math.max(pairMaxWidth * zoomFactor * scaleHeight, gap);

            RectF coverPageRect = getScaledPageRect(0);
            coverPageRect = scaleRect(coverPageRect, scaleHeight);

            float widthAdd = (contentWidth - coverPageRect.width()) / 2f;
            float coverXOffset, coverYOffset;
            // The cover takes a view-height row, centered in it, when it is shorter than the view
            // less half a spacing. Otherwise it takes a row of its own height plus half a spacing.
            // Either choice sets the starting contentHeight.
            if (coverPageRect.height() + pageSpacing / 2 < margin) {
                coverYOffset = (margin - coverPageRect.height()) / 2f;
                contentHeight = margin;
            } else {
                coverYOffset = 0;
                contentHeight = coverPageRect.height() + pageSpacing / 2;
            }
            coverXOffset = widthAdd;
            coverPageRect.offset(coverXOffset, coverYOffset);
            pageRects.add(0, coverPageRect);

            for (int i = 1; i < pageCount; i += 2) {
                RectF leftPageRect = getScaledPageRect(i);
                leftPageRect = scaleRect(leftPageRect, scaleHeight);

                RectF rightPageRect = new RectF();

                if (i + 1 < pageCount) {
                    RectF pageSizeScale = getScaledPageRect(i + 1);
                    rightPageRect.set(scaleRect(pageSizeScale, scaleHeight));
                }

                widthAdd = (contentWidth - leftPageRect.width() - pageSpacing - rightPageRect.width()) / 2f;

                if (Math.max(leftPageRect.height(), rightPageRect.height()) + pageSpacing < margin) {
                    leftPageRect.offset(widthAdd, contentHeight + (margin - leftPageRect.height()) / 2);
                    if (i + 1 < pageCount) {
                        rightPageRect.offset(leftPageRect.right + pageSpacing, contentHeight + (margin - rightPageRect.height()) / 2);
                    }
                    contentHeight += margin;
                } else {
                    // Because the cover row comes first, every pair row here starts half a spacing
                    // lower, the first pair included.
                    leftPageRect.offset(widthAdd, contentHeight + pageSpacing / 2 + (Math.max(leftPageRect.height(), rightPageRect.height()) - leftPageRect.height()) / 2f);
                    if (i + 1 < pageCount) {
                        rightPageRect.offset(leftPageRect.right + pageSpacing, contentHeight + pageSpacing / 2 + (Math.max(leftPageRect.height(), rightPageRect.height()) - rightPageRect.height()) / 2f);
                    }
                    contentHeight += Math.max(leftPageRect.height(), rightPageRect.height()) + pageSpacing / 2;
                    if (i + 2 >= pageCount) {
                        contentHeight -= pageSpacing / 2;
                    }

                }

                pageRects.add(i, leftPageRect);
                if (!rightPageRect.isEmpty()) {
                    pageRects.add(i + 1, rightPageRect);
                }
            }

        } else if (isDoublePageMode && !isVerticalMode && !isCoverPageMode) {
//          Double mode + Horizontal sliding
            for (int i = 0; i < pageCount; i += 2) {
                // Double pages, horizontal: same pairing as the vertical mode, but pairs lie in a
                // row and the content grows sideways.
                RectF leftPageSize = (RectF) pageSizes.get(i);
                RectF rightPageSize = new RectF();
                if (i + 1 < pageCount) {
                    RectF rightSize = (RectF) pageSizes.get(i + 1);
                    rightPageSize.set(rightSize);
                }
                pairMaxWidth = Math.max(pairMaxWidth, leftPageSize.width() + rightPageSize.width());
                pairMaxHeight = Math.max(pairMaxHeight, Math.max(leftPageSize.height(), rightPageSize.height()));

            }

            if ((pairMaxWidth + pageSpacing) / pairMaxHeight > gap / margin) {
                scaleHeight = gap / (pairMaxWidth + pageSpacing);
            } else {
                scaleHeight = margin / pairMaxHeight;
            }

            // Content is at least one view high.
            contentHeight = Math.max(pairMaxHeight * zoomFactor * scaleHeight, margin);
            for (int i = 0; i < pageCount; i += 2) {
                RectF leftPageRect = getScaledPageRect(i);
                leftPageRect = scaleRect(leftPageRect, scaleHeight);

                RectF rightPageRect = new RectF();

                if (i + 1 < pageCount) {
                    RectF pageSizeScale = getScaledPageRect(i + 1);
                    rightPageRect.set(scaleRect(pageSizeScale, scaleHeight));
                }

                // Each page is centered vertically in contentHeight on its own, but kept at least
                // pageMarginLeft from the top.
                float heightAdd = (contentHeight - leftPageRect.height()) / 2f;

                if (heightAdd < readerView.pageMarginLeft) {
                    heightAdd = readerView.pageMarginLeft;
                }

                // A pair that fits with its spacing inside the view gets a view-wide slot and is
                // centered in it. A wider pair is laid out sequentially: after the first pair it
                // starts half a spacing in, contentWidth grows by both widths plus two spacings,
                // and the last pair gives back half a spacing. For example, 600 + 600 + 20 ≥ 1080
                // takes the sequential path.
                if (leftPageRect.width() + rightPageRect.width() + pageSpacing < gap) {
                    float widthAdd = (gap - leftPageRect.width() - pageSpacing - rightPageRect.width()) / 2f;
                    leftPageRect.offset(contentWidth + widthAdd, heightAdd);
                    contentWidth += gap;
                } else {
                    if (i == 0) {
                        leftPageRect.offset(contentWidth, heightAdd);
                    } else {
                        leftPageRect.offset(contentWidth + pageSpacing / 2, heightAdd);
                    }
                    contentWidth += leftPageRect.width() + rightPageRect.width() + pageSpacing * 2;
                    if (i + 2 >= pageCount) {
                        contentWidth -= pageSpacing / 2;
                    }
                }


                if (i + 1 < pageCount) {
                    heightAdd = (contentHeight - rightPageRect.height()) / 2f;
                    if (heightAdd < readerView.pageMarginLeft) {
                        heightAdd = readerView.pageMarginLeft;
                    }
                    // The right page follows the left one after pageSpacing, whichever path placed
                    // the left page.
                    rightPageRect.offset(leftPageRect.right + pageSpacing, heightAdd);
                }

                pageRects.add(i, leftPageRect);
                if (!rightPageRect.isEmpty()) {
                    pageRects.add(i + 1, rightPageRect);
                }
            }

            // contentHeight is at least the view height here, so both margins are always added.
            if (contentHeight >= margin || pairMaxHeight >= contentHeight) {
                contentHeight += readerView.pageMarginLeft + readerView.pageMarginTop;
            }
        } else if (isDoublePageMode && !isVerticalMode && isCoverPageMode) {
//          Double mode + Horizontal sliding + coverPageMode

            pairMaxWidth = ((RectF) pageSizes.get(0)).width();
            // Cover mode, sideways: page 0 alone takes the first slot and seeds the maxima; pairs
            // then run (1,2), (3,4) and so on.
            pairMaxHeight = ((RectF) pageSizes.get(0)).height();

            for (int i = 1; i < pageCount; i += 2) {
                RectF leftPageSize = (RectF) pageSizes.get(i);
                RectF rightPageSize = new RectF();
                if (i + 1 < pageCount) {
                    RectF rightSize = (RectF) pageSizes.get(i + 1);
                    rightPageSize.set(rightSize);
                }
                pairMaxWidth = Math.max(pairMaxWidth, leftPageSize.width() + rightPageSize.width());
                pairMaxHeight = Math.max(pairMaxHeight, Math.max(leftPageSize.height(), rightPageSize.height()));

            }

            if ((pairMaxWidth + pageSpacing) / pairMaxHeight > gap / margin) {
                scaleHeight = gap / (pairMaxWidth + pageSpacing);
            } else {
                scaleHeight = margin / pairMaxHeight;
            }

            contentHeight = Math.max(pairMaxHeight * zoomFactor * scaleHeight, margin);

            RectF coverPageRect = getScaledPageRect(0);
            coverPageRect = scaleRect(coverPageRect, scaleHeight);

            // The cover is centered vertically like the pairs and kept at least pageMarginLeft
            // from the top.
            float heightAdd = (contentHeight - coverPageRect.height()) / 2f;
            float coverXOffset, coverYOffset;
            if (heightAdd < readerView.pageMarginLeft) {
                heightAdd = readerView.pageMarginLeft;
            }

            // The cover gets a view-wide slot and is centered in it when it fits with a spacing.
            // Otherwise it starts at 0 and its slot is its width plus half a spacing. Either
            // choice seeds contentWidth.
            if (coverPageRect.width() + pageSpacing < gap) {
                float widthAdd = (gap - coverPageRect.width()) / 2f;
                coverXOffset = widthAdd;
                contentWidth = gap;
            } else {
                coverXOffset = 0;
                contentWidth = coverPageRect.width() + pageSpacing / 2;
            }
            coverYOffset = heightAdd;
            coverPageRect.offset(coverXOffset, coverYOffset);
            pageRects.add(0, coverPageRect);

            for (int i = 1; i < pageCount; i += 2) {
                RectF leftPageRect = getScaledPageRect(i);
                leftPageRect = scaleRect(leftPageRect, scaleHeight);

                RectF rightPageRect = new RectF();

                if (i + 1 < pageCount) {
                    RectF pageSizeScale = getScaledPageRect(i + 1);
                    rightPageRect.set(scaleRect(pageSizeScale, scaleHeight));
                }

                heightAdd = (contentHeight - leftPageRect.height()) / 2f;

                if (heightAdd < readerView.pageMarginLeft) {
                    heightAdd = readerView.pageMarginLeft;
                }

                if (leftPageRect.width() + rightPageRect.width() + pageSpacing < gap) {
                    float widthAdd = (gap - leftPageRect.width() - pageSpacing - rightPageRect.width()) / 2f;
                    leftPageRect.offset(contentWidth + widthAdd, heightAdd);
                    contentWidth += gap;
                } else {
                    // After the cover, every sequential pair starts half a spacing in, the first
                    // pair included.
                    leftPageRect.offset(contentWidth + pageSpacing / 2, heightAdd);
                    contentWidth += leftPageRect.width() + rightPageRect.width() + pageSpacing * 2;
                    if (i + 2 >= pageCount) {
                        contentWidth -= pageSpacing / 2;
                    }
                }


                if (i + 1 < pageCount) {
                    heightAdd = (contentHeight - rightPageRect.height()) / 2f;
                    if (heightAdd < readerView.pageMarginLeft) {
                        heightAdd = readerView.pageMarginLeft;
                    }
                    rightPageRect.offset(leftPageRect.right + pageSpacing, heightAdd);
                }

                pageRects.add(i, leftPageRect);
                if (!rightPageRect.isEmpty()) {
                    pageRects.add(i + 1, rightPageRect);
                }
            }

            // As above, contentHeight is at least the view height, so the margins are always
            // added.
            if (contentHeight >= margin || pairMaxHeight >= contentHeight) {
                contentHeight += readerView.pageMarginLeft + readerView.pageMarginTop;
            }


        }

        // Every mode ends with pageGap added below the content, so getMinScale includes it.
        contentHeight = contentHeight + readerView.pageGap;

    }

    /**
     * Returns a zoomed copy of a page's unscaled size, or an empty rect for an index outside the
     * list.
     */
    private RectF getScaledPageRect(int page) {
        if (pageSizes == null || pageSizes.size() == 0 || pageSizes.size() <= page) {
            return new RectF();
        }
        return scaleRect((RectF) (pageSizes.get(page)), zoomFactor);
    }

    /**
     * Returns a new rect with all four edges multiplied, so a nonzero origin moves as well as the
     * size changing; the input rect is left as is.
     */
    private RectF scaleRect(RectF rect, float scale) {
        return new RectF(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale);
    }

}
