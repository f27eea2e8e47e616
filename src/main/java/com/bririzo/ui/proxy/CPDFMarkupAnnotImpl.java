/*
 * Base for text markup annotations. It maps the annotation's rect and quads from PDF page space
 * into unscaled page-view coordinates and sets up the fill paint. It decides whether a tap hits
 * the marked text, and on a hit it shows the context menu and gives the scaled quads to the page's
 * selection helper. onAnnotAttrChange must run before taps are tested, because it fills area,
 * quadRects and rotation, which onSingleTapUp reads. Nothing is drawn in this class; paint and
 * framePaint are only configured.
 */
package com.bririzo.ui.proxy;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.bririzo.core.annotation.CPDFHighlightAnnotation;
import com.bririzo.core.annotation.CPDFMarkupAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextPage;
import com.bririzo.core.utils.ColorUtils;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.widget.selection.ISelectionHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class CPDFMarkupAnnotImpl extends CPDFAnnotImpl<CPDFMarkupAnnotation> implements ISelectionHelper.ISelectCallback {

    protected Paint paint = new Paint();

    /**
     * Annotation rect in unscaled page-view coordinates, the same space as quadRects; taps are
     * tested against it and the context menu is anchored to it.
     */
    protected RectF area = new RectF();

    /**
     * ACTION_DOWN inside this region dismisses the menu and keeps the gesture; it starts empty,
     * and an empty RectF contains no point.
     */
    protected RectF focusedAnnotationDrawArea = new RectF();

    protected CPDFMarkupAnnotation annotation;

    /**
     * One rect per marked text run; null until an annotation with quads is loaded.
     */
    protected RectF[] quadRects;

    protected CPDFTextPage textPage;

    /**
     * Chooses the axis for the tap test: quads are ordered by top and bottom at 0 and 180 degrees,
     * and by left and right otherwise.
     */
    protected int rotation;

    /**
     * The line color or fill color (depending on the specific annotation type) of the annotation in AARRGGBB format.
     */
    protected int lineColor;

    protected Paint framePaint;

    protected int frameColor = Color.parseColor("#48B7F7");

    /**
     * Stroke width in pixels, converted from 1dp in onInit.
     */
    protected float  frameLineWidth;

    private ISelectionHelper selectionHelper;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFMarkupAnnotation annot) {
        super.onInit(readerView, pageView, pdfPage, annot);
        this.textPage = pdfPage.getTextPage();
        this.annotation = annot;
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        frameLineWidth = CPDFScreenUtils.dp2px(((View) readerView).getContext(), 1);
        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        // Dashes of 10 px drawn and 8 px skipped.
        framePaint.setPathEffect(new DashPathEffect(new float[]{10,8}, 0));
    }

    @Override
    public CPDFMarkupAnnotation onGetAnnotation() {
        return annotation;
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        // Focus is cleared first, so any tap that misses leaves the annotation unfocused.
        setFocused(false);
        if (area != null && area.contains(x, y)) {
            if (!checkFocusable()) {
                return false;
            }
            if (quadRects != null && quadRects.length > 0) {
                // Without a page no rotation is known, so the tap must fall inside one quad.
                if(pdfPage == null){
                    for(RectF rect : quadRects){
                        if(rect.contains(x,y)){
                            setFocused(true);
                            break;
                        }
                    }
                }else{
                    // firstRect and lastRect become copies of the first and last runs along the
                    // reading axis; on a tie the earlier quad is kept.
                    RectF firstRect = null;
                    RectF lastRect = null;
                    for (RectF quadRectF : quadRects) {
                        if(rotation !=0 && rotation!=180){
                            if(firstRect == null) {
                                firstRect = new RectF(quadRectF);
                            }else if(firstRect.left > quadRectF.left){
                                firstRect.set(quadRectF);
                            }
                            if(lastRect == null) {
                                lastRect = new RectF(quadRectF);
                            }else if(lastRect.right < quadRectF.right){
                                lastRect.set(quadRectF);
                            }
                        }else {
                            if(firstRect == null) {
                                firstRect = new RectF(quadRectF);
                            }else if(firstRect.top > quadRectF.top){
                                firstRect.set(quadRectF);
                            }
                            if(lastRect == null) {
                                lastRect = new RectF(quadRectF);
                            }else if(lastRect.bottom < quadRectF.bottom){
                                lastRect.set(quadRectF);
                            }
                        }
                    }
                    // Anything between the first and last runs, across the full span of area,
                    // counts as a hit, while the first and last runs count only inside their own
                    // quads. Example: quads (50,10,200,20), (0,20,200,30) and (0,30,80,40) in area
                    // (0,10,200,40) give a band of (0,20,200,30). A tap at (20,15) or (150,35)
                    // misses, and one at (150,25) hits. With a single run the band is empty, so
                    // only that quad counts.
                    RectF hitRectF = new RectF();
                    if(rotation !=0 && rotation!=180){
                        hitRectF.set(firstRect.right,area.top,lastRect.left,area.bottom);
                    }else {
                        hitRectF.set(area.left,firstRect.bottom,area.right,lastRect.top);
                    }
                    if (hitRectF.contains(x, y) || firstRect.contains(x,y) || lastRect.contains(x,y)) {
                        setFocused(true);
                    }
                }
            }
        }

        if (isFocused()) {
            showContextMenu(readerView, pageView, area);

            // The menu is already shown, so it stays visible even when the page has no selection
            // helper.
            if (pageView != null && pageView instanceof CPDFPageView) {
                selectionHelper = ((CPDFPageView) pageView).getSelectionHelper();
                if (selectionHelper == null) {
                    return isFocused();
                }
                // Quads are scaled by the current page scale into the zoomed coordinates the
                // selection helper receives.
                float scale = pageView.getScaleValue();
                selectionHelper.setISelectCallback(this);
                if (quadRects != null) {
                    ArrayList<RectF> rectFS = new ArrayList<>(quadRects.length);
                    for (RectF quadRect : quadRects) {
                        RectF child = new RectF();
                        TMathUtils.scaleRectF(quadRect, child, scale);
                        rectFS.add(child);
                    }
                    selectionHelper.setSelections(rectFS);
                }
            }
        }
        return isFocused();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Any down outside the region returns false, so the gesture can go to other
                // handlers.
                if (focusedAnnotationDrawArea != null && focusedAnnotationDrawArea.contains(event.getX(), event.getY())) {
                    dismissContextMenu(readerView);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
                showContextMenu(readerView, pageView, area);
                break;
            default:
        }
        // Moves and other actions are always consumed.
        return true;
    }

    /**
     * When the annotation properties change, it is called
     */
    @Override
    public void onAnnotAttrChange() {
        // Without view or page nothing can be mapped, so the cached geometry stays unchanged.
        if(readerView == null || pageView == null || pdfPage == null){
            return;
        }
        // Page size at zoom 1; when it is empty, area and quads keep their old values.
        RectF pageBitmapRectF = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageBitmapRectF.isEmpty()) {
            return;
        }
        area.set(pdfPage.convertRectFromPage(readerView.isCropMode(),pageBitmapRectF.width(), pageBitmapRectF.height(), annotation.getRect()));

        lineColor = annotation.getColor();
        RectF[] pageQuads = annotation.getQuadRects();
        // An annotation with no quads keeps the previous quadRects, which may be null.
        if (pageQuads != null && pageQuads.length > 0) {
            quadRects = new RectF[pageQuads.length];
            for (int i = 0; i < quadRects.length; i++) {
                quadRects[i] = pdfPage.convertRectFromPage(readerView.isCropMode(),pageBitmapRectF.width(), pageBitmapRectF.height(), pageQuads[i]);
            }
        }

        // setColor also sets alpha, so the annotation alpha is applied after it; a color of 0
        // keeps the old color and only zeroes the alpha.
        if (lineColor != 0) {
            paint.setColor(lineColor);
            paint.setAlpha(annotation.getAlpha());
        } else {
            paint.setAlpha(0);
        }
        rotation = pdfPage.getRotation();

        // The color, combined with the annotation alpha, is composited over opaque white to make
        // an opaque tint. MULTIPLY blending then darkens what lies beneath by that tint instead of
        // covering it. Other markups use the default source-over blending.
        if(annotation instanceof CPDFHighlightAnnotation){
            int originColor = ColorUtils.argbToRGB(lineColor, annotation.getAlpha());
            paint.setColor(androidx.core.graphics.ColorUtils.compositeColors(originColor, Color.WHITE));
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        } else {
            paint.setXfermode(null);
        }
    }

}
