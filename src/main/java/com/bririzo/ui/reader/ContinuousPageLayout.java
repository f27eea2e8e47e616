/*
 * Lays out a reader's pages on one continuous scrolling surface. reset turns the source page
 * rectangles given to setPageList into laid-out rectangles in content coordinates. Vertical modes
 * stack them top to bottom, one per row, or two per row in double-page mode with an optional lone
 * cover row; other modes run them left to right. Content smaller than the view is then centered.
 * Each reset reads the view size and the margin, gap, shadow and layoutDirty values from the
 * ReaderView. setScale, setPageList and setVisible only store values, so reset must run after them
 * before the getters see the change.
 */
package com.bririzo.ui.reader;

import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The page layout when sliding continuously.
 */
public class ContinuousPageLayout extends PageLayout {

    /**
     * Source of the mode flags and margin values that reset reads; reset also casts it to View to
     * get the view size, so it must be a View.
     */
    private ReaderView readerView;
    /**
     * Total extent of the laid-out pages, rebuilt on each reset and reported through getScaleStep.
     */
    private float contentWidth;
    /**
     * Total vertical extent of the laid-out pages, rebuilt on each reset and reported through
     * getMinScale.
     */
    private float contentHeight;

    /**
     * One laid-out RectF per page, in page order and in content coordinates; replaced by a new
     * list on every reset that gets past its empty check.
     */
    private ArrayList layoutRects;
    /**
     * Unscaled source RectF for each page, as passed to setPageList; reset only reads it.
     */
    private List pageRects;

    /**
     * Chooses between the margin- and shadow-aware branches of reset and the plain branches below
     * them.
     */
    private boolean layoutEnabled = false;
    /**
     * Running maxima of source page widths and heights, zeroed at the start of each reset. In
     * double-page modes the left and right widths size the two columns separately.
     */
    private float maxLeftWidth = 0.0F;
    private float maxRightWidth = 0.0F;
    private float maxLeftHeight = 0.0F;
    private float maxRightHeight = 0.0F;
    private float maxWidth = 0.0F;
    private float maxHeight = 0.0F;

    /**
     * Stores the view only; no layout exists until setPageList and reset have run.
     */
    public ContinuousPageLayout(ReaderView readerView) {
        this.readerView = readerView;
    }

    /**
     * Multiplies all four edges, so the rectangle's position is scaled about the origin along with
     * its size. A new RectF is returned, so later offsets never move the source rectangle.
     */
    private RectF scaleRect(RectF src, float scale) {
        return new RectF(src.left * scale, src.top * scale, src.right * scale, src.bottom * scale);
    }

    /**
     * Returns a fresh copy of the source page scaled by zoomFactor, or an empty RectF when the
     * index is past the end of the list.
     */
    private RectF getScaledPageRect(int index) {
        if (pageRects == null || pageRects.size() == 0 || pageRects.size() <= index) {
            return new RectF();
        }
        RectF pageRect = (RectF) this.pageRects.get(index);
        return this.scaleRect(pageRect, this.zoomFactor);
    }

    @Override
    public PageLayout setScale(float scale) {
        // Only stored; layoutRects keeps its old geometry until the next reset.
        this.zoomFactor = scale;
        return this;
    }

    @Override
    float getPageHeight(int targetPage) {
        // Any missing list or out-of-range index yields 1, the neutral ratio.
        if (pageRects == null || layoutRects == null || pageRects.size() == 0 || layoutRects.size() == 0 || pageRects.size() <= targetPage || layoutRects.size() <= targetPage) {
            return 1;
        }
        RectF rect = (RectF) pageRects.get(targetPage);
        RectF bounds = (RectF) layoutRects.get(targetPage);

        if (rect == null || rect.isEmpty() || bounds == null || bounds.isEmpty()) {
            return 1;
        }
        // Ratio of laid-out width to source width, so a 600-wide page laid out 1080 wide gives
        // 1.8.
        return bounds.width() / rect.width();
    }

    @Override
    public RectF getPageRect(int pageIndex) {
        // The list element itself is returned, not a copy, so changing it moves the page in the
        // layout until the next reset.
        if (layoutRects == null || layoutRects.size() == 0 || layoutRects.size() <= pageIndex || pageIndex < 0) {
            return new RectF();
        }
        return (RectF) layoutRects.get(pageIndex);
    }

    @Override
    RectF getVisibleRect(int pageIndex) {
        // Gives the source rectangle rather than the laid-out one; out-of-range indices past the
        // end get an empty RectF.
        if (pageRects == null || pageRects.size() == 0 || pageRects.size() <= pageIndex) {
            return new RectF();
        }
        return (RectF) pageRects.get(pageIndex);
    }

    @Override
    public float getScaleStep() {
        // Returns the content extent computed by the last reset.
        return contentWidth;
    }

    @Override
    public float getMinScale() {
        // Returns the content extent computed by the last reset.
        return contentHeight;
    }

    @Override
    public PageLayout setPageList(List pageList) {
        // The list is kept by reference, so it is read again by each later reset.
        this.pageRects = pageList;
        return this;
    }

    @Override
    public PageLayout setVisible(boolean visible) {
        // Takes effect at the next reset, which picks its branch set from this flag.
        this.layoutEnabled = visible;
        return this;
    }

    @Override
    public void reset() {
        // With no pages the method returns before touching anything, so layoutRects and the
        // content size keep whatever the previous reset produced.
        if (pageRects == null || pageRects.size() == 0) {
            return;
        }

        // Maxima must start from zero because every branch grows them with Math.max.
        maxLeftWidth = 0;
        maxRightWidth = 0;
        maxLeftHeight = 0;
        maxRightHeight = 0;
        maxWidth = 0;
        maxHeight = 0;

        boolean dualPageVertical = readerView.isVerticalMode();
        boolean showCover = readerView.isCoverPageMode();
        boolean dualPageStatus = readerView.isDoublePageMode();

        int pageCount = this.pageRects.size();
        // Each branch appends with add(i, ...) at exactly the current size, so list indices match
        // page indices.
        layoutRects = new ArrayList(pageCount);

        // The view width goes into gap and the view height into margin; both are read fresh so the
        // layout follows size changes.
        gap = ((View) readerView).getWidth();
        margin = ((View) readerView).getHeight();

        // Content size is accumulated from zero as pages are placed; vertical branches then
        // restart contentHeight at pageMarginLeft, which becomes the top offset of the first row.
        contentWidth = 0.0F;
        contentHeight = 0.0F;

        if (layoutEnabled) {
            // Horizontal margins that leave no room for the page are dropped
            if (readerView.pageMarginRight + readerView.pageMarginBottom >= gap) {
                readerView.pageMarginRight = 0;
                readerView.pageMarginBottom = 0;
            }
            // Single page, vertical scrolling, margin-aware.
            if (!dualPageStatus && dualPageVertical) {
                contentHeight = readerView.pageMarginLeft;
                // Zoomed view width without the horizontal margins
                float marginlessWidth = this.gap * this.zoomFactor - (readerView.pageMarginRight + readerView.pageMarginBottom);
                // With layoutDirty every page is scaled to the same target width; otherwise one
                // scale taken from the widest page is shared, so narrower pages stay narrower.
                if (readerView.layoutDirty) {
                    if (readerView.showShadow) {
                        this.contentWidth = this.gap * this.zoomFactor;
                    } else {
                        this.contentWidth = (this.gap - (readerView.pageMarginRight + readerView.pageMarginBottom)) * this.zoomFactor;
                    }
                    for (int i = 0; i < pageCount; i++) {
                        RectF page = this.getScaledPageRect(i);
                        // With a shadow, pages get the margin-reduced width inside a content area
                        // that still spans the full zoomed view width.
                        float targetWidth = readerView.showShadow ? marginlessWidth : this.contentWidth;
                        RectF scaledRect = this.scaleRect(page, targetWidth / page.width());

                        // Free horizontal room beside the page. Without a shadow the view width is
                        // used when it is wider than the content, so small zooms still center
                        // within the view.
                        float availableWidth = (readerView.showShadow ? this.contentWidth : Math.max(this.gap, this.contentWidth)) - scaledRect.width();
                        float offsetID;
                        // Right margin only: page starts at that margin, capped at the free room
                        // (room 100, margin 40 gives x 40). Bottom margin only: page is pushed
                        // right, leaving that margin at the far edge. Both: starts at the right
                        // margin. Neither: centered.
                        if (readerView.pageMarginRight > 0 && readerView.pageMarginBottom == 0) {
                            offsetID = (float) readerView.pageMarginRight > availableWidth ? availableWidth : (float) readerView.pageMarginRight;
                        } else if (readerView.pageMarginRight == 0 && readerView.pageMarginBottom > 0) {
                            offsetID = (readerView.showShadow ? this.contentWidth : Math.max(this.gap, this.contentWidth)) - (float) readerView.pageMarginBottom - scaledRect.width();
                        } else if (readerView.pageMarginRight > 0 && readerView.pageMarginBottom > 0) {
                            offsetID = (float) readerView.pageMarginRight;
                        } else {
                            offsetID = availableWidth / 2.0F;
                        }

                        // Pages are stacked downward, each starting where the previous one ended
                        // plus pageSpacing.
                        scaledRect.offset(offsetID, this.contentHeight);
                        this.contentHeight += scaledRect.height() + (float) this.pageSpacing;
                        this.layoutRects.add(i, scaledRect);
                    }
                } else {
                    for (int i = 0; i < pageCount; i++) {
                        RectF page = (RectF) this.pageRects.get(i);
                        this.maxWidth = Math.max(this.maxWidth, page.width());
                    }
                    float pageWidth = this.gap;
                    float pageHeight = this.maxWidth;
                    // Scale that brings the widest page to the view width minus the horizontal
                    // margins, unless a shadow is shown. Example: view 1080, margins 40 and 40,
                    // widest page 500 gives 1000 / 500 = 2.
                    float verticalScale = (pageWidth - (float) (readerView.showShadow ? 0 : readerView.pageMarginRight + readerView.pageMarginBottom)) / pageHeight;
                    if (readerView.showShadow) {
                        // With a shadow the content is never narrower than the view.
                        this.contentWidth = Math.max(pageHeight * verticalScale * this.zoomFactor, pageWidth);
                    } else {
                        this.contentWidth = pageHeight * verticalScale * this.zoomFactor;
                    }
                    for (int i = 0; i < pageCount; i++) {
                        RectF rect = this.getScaledPageRect(i);
                        float newScale = verticalScale;
                        if (readerView.showShadow) {
                            // With a shadow each page is scaled on its own to the margin-reduced
                            // width, overriding the shared scale.
                            newScale = marginlessWidth / rect.width();
                        }
                        RectF scaledRect = this.scaleRect(rect, newScale);

                        float availableWidth = (readerView.showShadow ? this.contentWidth : Math.max(this.gap, this.contentWidth)) - scaledRect.width();
                        float offsetID;
                        if (readerView.pageMarginRight > 0 && readerView.pageMarginBottom == 0) {
                            offsetID = (float) readerView.pageMarginRight > availableWidth ? availableWidth : (float) readerView.pageMarginRight;
                        } else if (readerView.pageMarginRight == 0 && readerView.pageMarginBottom > 0) {
                            offsetID = (readerView.showShadow ? this.contentWidth : Math.max(this.gap, this.contentWidth)) - (float) readerView.pageMarginBottom - scaledRect.width();
                        } else if (readerView.pageMarginRight > 0 && readerView.pageMarginBottom > 0) {
                            offsetID = (float) readerView.pageMarginRight;
                        } else {
                            offsetID = availableWidth / 2.0F;
                        }

                        scaledRect.offset(offsetID, this.contentHeight);
                        this.contentHeight += scaledRect.height() + (float) this.pageSpacing;
                        this.layoutRects.add(i, scaledRect);
                    }
                }
                // The spacing added after the last page is removed, then pageGap is appended once
                // as trailing space.
                this.contentHeight -= (float) this.pageSpacing;
                this.contentHeight += (float) this.readerView.pageGap;
                // Content shorter than the view is shifted down by half the leftover height. The
                // leftover here also excludes pageMarginLeft, which contentHeight already began
                // with.
                if (this.contentHeight < this.margin) {
                    float spaceHeight = this.margin - (float) this.readerView.pageMarginLeft - this.contentHeight;
                    float translationHeight = spaceHeight / 2.0F;

                    for (RectF rectX : (ArrayList<RectF>) this.layoutRects) {
                        rectX.offset(0.0F, translationHeight);
                    }
                } else {
                    // The top margin is added only when the pages were not centered.
                    this.contentHeight += (float) readerView.pageMarginTop;
                }
            } else if (!dualPageStatus && !dualPageVertical || dualPageStatus && !dualPageVertical && !showCover
                    || dualPageStatus && !dualPageVertical && showCover) {
                // These three cases together cover every mode that is not vertical, so the
                // double-page and cover flags make no difference here.
                for (int i = 0; i < pageCount; i++) {
                    RectF rect = (RectF) this.pageRects.get(i);
                    this.maxWidth = Math.max(this.maxWidth, rect.width());
                    this.maxHeight = Math.max(this.maxHeight, rect.height());
                }
                float pageWidth = this.gap;
                float realPageHeight = this.margin;
                float scale;
                // Fits by the tighter side. Widest 600 and tallest 800 on a 1080 x 1920 view: 0.75
                // > 0.5625, so the width limits and scale is 1080 / 600 = 1.8.
                if (this.maxWidth / this.maxHeight > pageWidth / realPageHeight) {
                    scale = pageWidth / this.maxWidth;
                } else {
                    scale = realPageHeight / this.maxHeight;
                }
                // The content is never shorter than the view.
                this.contentHeight = Math.max(this.maxHeight * this.zoomFactor * scale, realPageHeight);
                for (int i = 0; i < pageCount; i++) {
                    RectF matrixRect = this.scaleRect(this.getScaledPageRect(i), scale);
                    // Pages are centered vertically, but never placed higher than pageMarginLeft.
                    float offsetValue = (Math.max(this.margin, this.contentHeight) - matrixRect.height()) / 2.0F;
                    if (offsetValue > (float) readerView.pageMarginLeft) {
                        matrixRect.offset(this.contentWidth, offsetValue);
                    } else {
                        matrixRect.offset(this.contentWidth, (float) readerView.pageMarginLeft);
                    }
                    // Pages run left to right, each placed at the running width and followed by
                    // pageSpacing.
                    this.contentWidth += matrixRect.width() + (float) this.pageSpacing;
                    layoutRects.add(i, matrixRect);
                }
                this.contentWidth -= (float) this.pageSpacing;
                this.contentHeight += (float) this.readerView.pageGap;
                // A row narrower than the view is shifted right by half the leftover width so it
                // sits centered.
                if (this.contentWidth < this.gap) {
                    float spaceWidth = this.gap - this.contentWidth;
                    float translationWidth = spaceWidth / 2.0F;

                    for (RectF rect : (ArrayList<RectF>) this.layoutRects) {
                        rect.offset(translationWidth, 0.0F);
                    }
                }

                // Both margins are added to the height when the content fills the view, or when
                // the tallest source page is at least as tall as the content.
                if (this.contentHeight >= this.margin || this.maxHeight >= this.contentHeight) {
                    this.contentHeight += readerView.pageMarginLeft + readerView.pageMarginTop;
                }
            } else if (dualPageStatus && dualPageVertical && !showCover) {
                contentHeight = readerView.pageMarginLeft;
                // Pages pair up as (0,1), (2,3) and so on; column widths are the widest left and
                // widest right pages, and an odd last page has no right partner.
                for (int i = 0; i < pageCount; i += 2) {
                    RectF leftRect = (RectF) this.pageRects.get(i);
                    this.maxLeftWidth = Math.max(this.maxLeftWidth, leftRect.width());
                    int j = i + 1;
                    if (j < pageCount) {
                        RectF rightRect = (RectF) this.pageRects.get(j);
                        this.maxRightWidth = Math.max(this.maxRightWidth, rightRect.width());
                    }
                }

                // Scale that makes both columns plus one spacing equal the view width. View 1080,
                // spacing 20, columns 500 and 500: 1060 / 1000 = 1.06, content 1080 at zoom 1.
                float scaleToFit = (this.gap - (float) this.pageSpacing) / (this.maxLeftWidth + this.maxRightWidth);
                this.contentWidth = (this.maxLeftWidth + this.maxRightWidth) * scaleToFit * this.zoomFactor + (float) this.pageSpacing;
                // The seam between the columns; left pages end here (right-aligned) and right
                // pages start one spacing later. In the example: left ends at 530, right starts at
                // 550.
                float pageSpacingOffset = this.maxLeftWidth * scaleToFit * this.zoomFactor;
                // Positive only when zoomed out below the view width; then both columns are
                // shifted by half the spare width.
                float centerHorizontalOffset = (Math.max(this.gap, this.contentWidth) - this.contentWidth) / 2.0F;

                for (int i = 0; i < pageCount; i += 2) {
                    RectF leftScaledRect = this.getScaledPageRect(i);
                    leftScaledRect = this.scaleRect(leftScaledRect, scaleToFit);
                    leftScaledRect.offset(pageSpacingOffset - leftScaledRect.width() + centerHorizontalOffset, contentHeight);
                    layoutRects.add(i, leftScaledRect);
                    // Stays empty, with height 0, when the last page has no partner, so the row
                    // height then comes from the left page alone.
                    RectF rightScaledRect = new RectF();
                    int n = i + 1;
                    if (n < pageCount) {
                        rightScaledRect.set(this.scaleRect(this.getScaledPageRect(n), scaleToFit));
                        rightScaledRect.offset(pageSpacingOffset + (float) this.pageSpacing + centerHorizontalOffset, contentHeight);
                        layoutRects.add(n, rightScaledRect);
                    }
                    // Each row is as tall as its taller page.
                    contentHeight += Math.max(leftScaledRect.height(), rightScaledRect.height()) + (float) this.pageSpacing;
                }
                contentHeight -= (float) this.pageSpacing;
                contentHeight += (float) this.readerView.pageGap;
                // Short content is centered vertically by shifting every page down by half the
                // leftover height.
                if (contentHeight < this.margin) {
                    float spaceHeight = this.margin - contentHeight;
                    float translationHeight = spaceHeight / 2.0F;
                    for (RectF rect : (ArrayList<RectF>) this.layoutRects) {
                        rect.offset(0.0F, translationHeight);
                    }
                }
                this.contentHeight += (float) readerView.pageMarginTop;
            } else if (dualPageStatus && dualPageVertical && showCover) {
                // The cover page sits alone, centered, above the page pairs
                this.maxLeftWidth = ((RectF) this.pageRects.get(0)).width();

                // Pairs start at page 1: (1,2), (3,4) and so on, since page 0 is the cover.
                for (int i = 1; i < pageCount; i += 2) {
                    RectF leftRect = (RectF) this.pageRects.get(i);
                    this.maxLeftWidth = Math.max(this.maxLeftWidth, leftRect.width());
                    int j = i + 1;
                    if (j < pageCount) {
                        RectF rightRect = (RectF) this.pageRects.get(j);
                        this.maxRightWidth = Math.max(this.maxRightWidth, rightRect.width());
                    }
                }

                float scaleToFit = (this.gap - (float) this.pageSpacing) / (this.maxLeftWidth + this.maxRightWidth);
                this.contentWidth = (this.maxLeftWidth + this.maxRightWidth) * scaleToFit * this.zoomFactor + (float) this.pageSpacing;
                float pageSpacingOffset = this.maxLeftWidth * scaleToFit * this.zoomFactor;
                float centerHorizontalOffset = (Math.max(this.gap, this.contentWidth) - this.contentWidth) / 2.0F;
                RectF rect = this.getScaledPageRect(0);
                rect = this.scaleRect(rect, scaleToFit);
                // Centered across the full content width rather than in a column, and placed at
                // the top margin.
                rect.offset((contentWidth - rect.width()) / 2.0F + centerHorizontalOffset, (float) readerView.pageMarginLeft);
                this.layoutRects.add(0, rect);
                // The first pair row starts below the cover, one spacing lower.
                contentHeight = rect.height() + (float) this.pageSpacing + (float) readerView.pageMarginLeft;

                for (int i = 1; i < pageCount; i += 2) {
                    RectF leftScaledRect = this.getScaledPageRect(i);
                    leftScaledRect = this.scaleRect(leftScaledRect, scaleToFit);
                    leftScaledRect.offset(pageSpacingOffset - leftScaledRect.width() + centerHorizontalOffset, contentHeight);
                    layoutRects.add(i, leftScaledRect);
                    RectF rightScaledRect = new RectF();
                    int n = i + 1;
                    if (n < pageCount) {
                        rightScaledRect.set(this.scaleRect(this.getScaledPageRect(n), scaleToFit));
                        rightScaledRect.offset(pageSpacingOffset + (float) this.pageSpacing + centerHorizontalOffset, contentHeight);
                        layoutRects.add(n, rightScaledRect);
                    }
                    contentHeight += Math.max(leftScaledRect.height(), rightScaledRect.height()) + (float) this.pageSpacing;
                }
                // Trailing spacing is removed; this cover branch adds no pageGap before the
                // centering check.
                contentHeight -= (float) this.pageSpacing;
                if (contentHeight < this.margin) {
                    float spaceHeight = this.margin - contentHeight;
                    float translationHeight = spaceHeight / 2.0F;

                    for (RectF rectX : (ArrayList<RectF>) this.layoutRects) {
                        rectX.offset(0.0F, translationHeight);
                    }
                }
                this.contentHeight += (float) readerView.pageMarginTop;
            }
        } else if (!dualPageStatus && dualPageVertical) {
            contentHeight = readerView.pageMarginLeft;
            if (readerView.layoutDirty) {
                // With layoutDirty each page is scaled to the zoomed view width, so every page
                // ends up exactly that wide.
                this.contentWidth = this.gap * this.zoomFactor;
                for (int i = 0; i < pageCount; i++) {
                    RectF page = this.getScaledPageRect(i);
                    RectF matrixRect = this.scaleRect(page, this.contentWidth / page.width());
                    // Leftover width is zero when zoom is at least 1, so pages sit at x 0; below 1
                    // they are centered in the view.
                    float verticalScale = Math.max(this.gap, this.contentWidth) - matrixRect.width();
                    float offsetID = verticalScale / 2.0F;
                    matrixRect.offset(offsetID, this.contentHeight);
                    this.contentHeight += matrixRect.height() + (float) this.pageSpacing;
                    this.layoutRects.add(i, matrixRect);
                }
            } else {
                for (int i = 0; i < pageCount; i++) {
                    RectF rect = (RectF) this.pageRects.get(i);
                    this.maxWidth = Math.max(this.maxWidth, rect.width());
                    this.maxHeight = Math.max(this.maxHeight, rect.height());
                }

                float pageWidth = this.gap;
                float pageHeight = this.maxWidth;
                // Scale that brings the widest page to the view width, so contentWidth equals the
                // view width times zoom. View 1080, widest 600: scale 1.8, so a 500-wide page
                // becomes 900 wide and is centered.
                float verticalScale = pageWidth / pageHeight;
                this.contentWidth = pageHeight * verticalScale * this.zoomFactor;
                for (int i = 0; i < pageCount; i++) {
                    RectF rect = this.getScaledPageRect(i);
                    RectF matrixRect = this.scaleRect(rect, verticalScale);
                    float before = Math.max(this.gap, this.contentWidth);
                    float width = matrixRect.width();
                    float pageMatrix = before - width;

                    matrixRect.offset(pageMatrix / 2.0F, this.contentHeight);
                    this.layoutRects.add(i, matrixRect);
                    contentHeight += matrixRect.height() + (float) this.pageSpacing;
                }
            }
            // Trailing spacing is swapped for pageGap, as in the margin-aware branch.
            contentHeight -= (float) pageSpacing;
            contentHeight += (float) this.readerView.pageGap;
            if (contentHeight < this.margin) {
                float spaceHeight = this.margin - contentHeight;
                float translationHeight = spaceHeight / 2.0F;
                for (RectF rect : (ArrayList<RectF>) this.layoutRects) {
                    rect.offset(0.0F, translationHeight);
                }
            }
            this.contentHeight += (float) readerView.pageMarginTop;
        } else if (!dualPageStatus && !dualPageVertical || dualPageStatus && !dualPageVertical && !showCover
                || dualPageStatus && !dualPageVertical && showCover) {
            // Only heights matter here: pages are sized so the tallest matches the view height,
            // whatever their widths.
            for (int i = 0; i < pageCount; i++) {
                RectF rect = (RectF) this.pageRects.get(i);
                this.maxHeight = Math.max(this.maxHeight, rect.height());
            }
            float realPageHeight = this.margin;
            // View 1920 and tallest page 800 give a scale of 2.4, applied on top of zoomFactor.
            float scale = realPageHeight / this.maxHeight;
            // Content height tracks the zoomed view height rather than the placed pages.
            this.contentHeight = realPageHeight * this.zoomFactor;
            for (int i = 0; i < pageCount; i++) {
                RectF pageRect = this.getScaledPageRect(i);
                RectF matrixRect = this.scaleRect(pageRect, scale);
                // Centered vertically within the taller of the view and the content, but not above
                // pageMarginLeft.
                float offsetValue = (Math.max(this.margin, this.contentHeight) - matrixRect.height()) / 2.0F;
                if (offsetValue > (float) readerView.pageMarginLeft) {
                    matrixRect.offset(this.contentWidth, offsetValue);
                } else {
                    matrixRect.offset(this.contentWidth, (float) readerView.pageMarginLeft);
                }

                layoutRects.add(i, matrixRect);
                this.contentWidth = this.contentWidth + matrixRect.width() + (float) this.pageSpacing;
            }
            this.contentWidth -= (float) this.pageSpacing;
            this.contentHeight += (float) this.readerView.pageGap;
            // A short strip of pages is centered horizontally in the view.
            if (this.contentWidth < this.gap) {
                float spaceWidth = this.gap - this.contentWidth;
                float translationWidth = spaceWidth / 2.0F;

                for (RectF rect : (ArrayList<RectF>) this.layoutRects) {
                    rect.offset(translationWidth, 0.0F);
                }
            }

            // Top and side margins are added under the same condition as the margin-aware
            // horizontal branch.
            if (this.contentHeight >= this.margin || this.maxHeight >= this.contentHeight) {
                this.contentHeight += readerView.pageMarginLeft + readerView.pageMarginTop;
            }
        } else if (dualPageStatus && dualPageVertical && !showCover) {
            contentHeight = readerView.pageMarginLeft;
            // Same pairing as the margin-aware double-page branch: (0,1), (2,3), with each column
            // sized by its widest page.
            for (int i = 0; i < pageCount; i += 2) {
                RectF leftRect = (RectF) this.pageRects.get(i);
                this.maxLeftWidth = Math.max(this.maxLeftWidth, leftRect.width());
                int j = i + 1;
                if (j < pageCount) {
                    RectF rightRect = (RectF) this.pageRects.get(j);
                    this.maxRightWidth = Math.max(this.maxRightWidth, rightRect.width());
                }
            }

            // Scale that makes both columns and one spacing fill the view width; zoom then scales
            // the result.
            float scaleToFit = (this.gap - (float) this.pageSpacing) / (this.maxLeftWidth + this.maxRightWidth);
            this.contentWidth = (this.maxLeftWidth + this.maxRightWidth) * scaleToFit * this.zoomFactor + (float) this.pageSpacing;
            float pageSpacingOffset = this.maxLeftWidth * scaleToFit * this.zoomFactor;
            float centerHorizontalOffset = (Math.max(this.gap, this.contentWidth) - this.contentWidth) / 2.0F;

            for (int i = 0; i < pageCount; i += 2) {
                RectF leftScaledRect = this.getScaledPageRect(i);
                leftScaledRect = this.scaleRect(leftScaledRect, scaleToFit);
                leftScaledRect.offset(pageSpacingOffset - leftScaledRect.width() + centerHorizontalOffset, contentHeight);
                layoutRects.add(i, leftScaledRect);
                RectF rightScaledRect = new RectF();
                int n = i + 1;
                if (n < pageCount) {
                    rightScaledRect.set(this.scaleRect(this.getScaledPageRect(n), scaleToFit));
                    rightScaledRect.offset(pageSpacingOffset + (float) this.pageSpacing + centerHorizontalOffset, contentHeight);
                    layoutRects.add(n, rightScaledRect);
                }
                // Row height is the taller page of the pair; a missing right page counts as height
                // 0.
                contentHeight += Math.max(leftScaledRect.height(), rightScaledRect.height()) + (float) this.pageSpacing;
            }
            contentHeight -= (float) this.pageSpacing;
            contentHeight += (float) this.readerView.pageGap;
            if (contentHeight < this.margin) {
                float spaceHeight = this.margin - contentHeight;
                float translationHeight = spaceHeight / 2.0F;
                for (RectF rect : (ArrayList<RectF>) this.layoutRects) {
                    rect.offset(0.0F, translationHeight);
                }
            }
            this.contentHeight += (float) readerView.pageMarginTop;
        } else if (dualPageStatus && dualPageVertical && showCover) {
            // The cover page sits alone, centered, above the page pairs
            this.maxLeftWidth = ((RectF) this.pageRects.get(0)).width();

            for (int i = 1; i < pageCount; i += 2) {
                RectF leftRect = (RectF) this.pageRects.get(i);
                this.maxLeftWidth = Math.max(this.maxLeftWidth, leftRect.width());
                int j = i + 1;
                if (j < pageCount) {
                    RectF rightRect = (RectF) this.pageRects.get(j);
                    this.maxRightWidth = Math.max(this.maxRightWidth, rightRect.width());
                }
            }

            float scaleToFit = (this.gap - (float) this.pageSpacing) / (this.maxLeftWidth + this.maxRightWidth);
            this.contentWidth = (this.maxLeftWidth + this.maxRightWidth) * scaleToFit * this.zoomFactor + (float) this.pageSpacing;
            float pageSpacingOffset = this.maxLeftWidth * scaleToFit * this.zoomFactor;
            float centerHorizontalOffset = (Math.max(this.gap, this.contentWidth) - this.contentWidth) / 2.0F;
            RectF rect = this.getScaledPageRect(0);
            rect = this.scaleRect(rect, scaleToFit);
            // The cover is centered across both columns and starts at pageMarginLeft.
            rect.offset((contentWidth - rect.width()) / 2.0F + centerHorizontalOffset, (float) readerView.pageMarginLeft);
            this.layoutRects.add(0, rect);
            // The first pair row begins one spacing below the cover.
            contentHeight = rect.height() + (float) this.pageSpacing + (float) readerView.pageMarginLeft;

            for (int i = 1; i < pageCount; i += 2) {
                RectF leftScaledRect = this.getScaledPageRect(i);
                leftScaledRect = this.scaleRect(leftScaledRect, scaleToFit);
                leftScaledRect.offset(pageSpacingOffset - leftScaledRect.width() + centerHorizontalOffset, contentHeight);
                layoutRects.add(i, leftScaledRect);
                RectF rightScaledRect = new RectF();
                int n = i + 1;
                if (n < pageCount) {
                    rightScaledRect.set(this.scaleRect(this.getScaledPageRect(n), scaleToFit));
                    rightScaledRect.offset(pageSpacingOffset + (float) this.pageSpacing + centerHorizontalOffset, contentHeight);
                    layoutRects.add(n, rightScaledRect);
                }
                contentHeight += Math.max(leftScaledRect.height(), rightScaledRect.height()) + (float) this.pageSpacing;
            }
            contentHeight -= (float) this.pageSpacing;
            // Short content is shifted down by half the leftover height so it sits centered
            // vertically.
            if (contentHeight < this.margin) {
                float spaceHeight = this.margin - contentHeight;
                float translationHeight = spaceHeight / 2.0F;

                for (RectF rectX : (ArrayList<RectF>) this.layoutRects) {
                    rectX.offset(0.0F, translationHeight);
                }
            }
            this.contentHeight += (float) readerView.pageMarginTop;
        }
    }
}
