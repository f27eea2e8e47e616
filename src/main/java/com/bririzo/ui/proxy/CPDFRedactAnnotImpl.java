/*
 * Redaction annotation proxy built on the default implementation, with a red focus frame and a
 * 10dp touch margin. Resize nodes and modification are allowed only for redactions without quads.
 * As focus changes, the appearance switches between Normal and Rollover, and each switch reloads
 * the attributes and redraws the page.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFRedactAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFScreenUtils;

public class CPDFRedactAnnotImpl extends CPDFAnnotDefaultImpl {
    private CPDFRedactAnnotation redactAnnotation;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFAnnotation annotation) {
        super.onInit(readerView, pageView, pdfPage, annotation);
        // Throws ClassCastException for any other annotation type.
        redactAnnotation = (CPDFRedactAnnotation) annotation;
        super.needDrawNode = false;
        super.framePaint.setColor(Color.RED);
        // readerView must be a View; the 10dp touch margin is converted to pixels.
        super.TOUCHBOUNDS = CPDFScreenUtils.dp2px(((View) readerView).getContext(), 10);
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        // Checked on every draw, so a redaction that gains or loses quads changes mode on the next
        // frame. Redactions with quads get no nodes and cannot be modified; those without get
        // both.
        if (redactAnnotation != null) {
            if (redactAnnotation.getQuadRects() != null) {
                super.needDrawNode = false;
                super.canModify = false;
            } else {
                super.needDrawNode = true;
                super.canModify = true;
            }
        }
        super.onDraw(context, canvas, scale);
    }

    @Override
    public void setFocused(boolean focused) {
        // Work happens only on a real transition, so repeated calls with the same value neither
        // reload nor invalidate; pageView must be set when a transition occurs.
        if (focused && super.appearanceType == CPDFAnnotation.AppearanceType.Normal) {
            super.appearanceType = CPDFAnnotation.AppearanceType.Rollover;
            onAnnotAttrChange();
            pageView.invalidate();
        } else if (!focused && super.appearanceType == CPDFAnnotation.AppearanceType.Rollover) {
            super.appearanceType = CPDFAnnotation.AppearanceType.Normal;
            onAnnotAttrChange();
            pageView.invalidate();
        }
        // The base focus state is updated after the appearance switch.
        super.setFocused(focused);
    }

    @Override
    public CPDFAnnotation onGetAnnotation() {
        return redactAnnotation;
    }
}
