/*
 * Abstract base for page layouts. Subclasses supply the page list, visibility, scale limits and
 * step, and each page's height, full rectangle and visible rectangle; this base only holds shared
 * spacing and zoom fields.
 */
package com.bririzo.ui.reader;

import android.graphics.RectF;

import java.util.List;

public abstract class PageLayout {
    protected float gap;
    protected float margin;
    protected int pageSpacing = 10;
    protected float zoomFactor = 1.0f;

    abstract void reset();

    abstract float getPageHeight(int pageNo);

    abstract PageLayout setVisible(boolean visible);

    abstract PageLayout setPageList(List pages);

    abstract float getMinScale();

    abstract float getScaleStep();

    abstract PageLayout setScale(float scale);

    abstract RectF getVisibleRect(int pageNo);

    abstract RectF getPageRect(int pageNo);

    public float getGap() {
        return gap;
    }
}
