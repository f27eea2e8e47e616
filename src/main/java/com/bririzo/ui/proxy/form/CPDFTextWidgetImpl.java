/*
 * Renders an editable text form field on a page and lets the user move, resize and fill it. onInit
 * builds the paints once, and onAnnotAttrChange copies the widget's rect, colors, font and
 * rotation into fields that onDraw reads on every frame. A tap either focuses the field for frame
 * editing or opens an input box for filling, depending on the reader's focus type. While the field
 * is focused, onTouchEvent drags the on-screen area. On release, updateAnnotAttr queues a
 * background job that writes the rect back to the widget, rebuilds its appearance and calls
 * onAnnotAttrChange again.
 */
package com.bririzo.ui.proxy.form;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFTextAlignment;
import com.bririzo.core.annotation.CPDFTextAttribute;
import com.bririzo.core.annotation.form.CPDFTextWidget;
import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditManager;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.proxy.CPDFAnnotationDragHelper;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.utils.CPDFTextUtils;
import com.bririzo.ui.utils.CPDFWorker;

import java.util.regex.Pattern;

/**
 * Draws, moves and resizes a {@link CPDFTextWidget}.
 * {@link #onDraw(Context, Canvas, float)} draws text into the annotation Rects.
 * {@link #onSingleTapUp(float, float)} checks the tap action type and either
 * focuses the widget for editing or opens the input box for filling.
 */
public class CPDFTextWidgetImpl extends CPDFWidgetDefaultImpl {

    private CPDFTextWidget textWidget;

    private RectF drawRect = new RectF();

    private Paint linePaint;
    private Paint bgPaint;

    private float lineWidth;

    /**
     * Angle in degrees, from 0 to 359, by which onDraw rotates the text. It is volatile because
     * onAnnotAttrChange also runs inside the job queued by updateAnnotAttr, while onDraw reads the
     * value.
     */
    private volatile int drawRotation = 0;

    private TextPaint textPaint;
    private CPDFTextAlignment textAlignment;
    private String fontName;
    private float fontSize;
    private boolean isMultiline;
    private int fontColor;
    /**
     * Height in pixels of the last text layout built by onDraw, returned by getstaticLayoutHeight.
     * It stays 15 until the first draw.
     */
    private int staticLayoutHeight = 15;
    private String text;

    //
    // Annotation UI begin
    ///
    private Paint framePaint;
    private Paint nodePaint;
    private int frameColor = Color.parseColor("#48B7F7");
    private float RADIUS;
    private float frameLineWidth;
    //
    // Annotation UI end
    //


    private CPDFAnnotationDragHelper.DragMode dragMode = CPDFAnnotationDragHelper.DragMode.TAP_RECT;
    private float oldRawX, oldRawY;
    /**
     * Side length in view pixels of each corner handle square, and the margin added around the
     * focused rect for hit testing. onInit sets it to 20dp.
     */
    private float TOUCHBOUNDS;
    /**
     * The focused rect grown by TOUCHBOUNDS on every side, in view pixels. Only onDraw refreshes
     * it, and only while the field is focused; ACTION_DOWN uses it to decide whether a touch
     * starts a drag.
     */
    private RectF focusedAnnotationDrawArea = new RectF();
    private RectF focusedDrawRect = new RectF();
    /**
     * Corner handle squares lying just outside each corner of the focused rect. touchOnNode
     * compares a touch against them to pick the drag mode.
     */
    private RectF left_top_node = new RectF();
    private RectF right_top_node = new RectF();
    private RectF left_bottom_node = new RectF();
    private RectF right_bottom_node = new RectF();

    /**
     * Pending background job that commits the dragged rect. It is cancelled before a new drag or a
     * new commit, so only the latest commit runs.
     */
    private CPDFWorker.Job<Boolean> updateAnnotAttrTask;


    /**
     * Focuses the widget and shows its context menu when the tap lands inside area and
     * checkFocusable allows it. A tap outside clears focus. Returns the resulting focus state.
     */
    private boolean onSingleTapUpForEditMode(float x, float y) {
        if (area != null && area.contains(x, y)) {
            if (!checkFocusable()) {
                return false;
            }
            setFocused(true);
            showContextMenu(readerView, pageView, area);
        } else {
            setFocused(false);
        }
        return isFocused();
    }

    /**
     * performance annotation attributes initializations.
     *
     * @param pdfPage    {@link CPDFPage}
     * @param annotation {@link CPDFAnnotation}
     */
    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFAnnotation annotation) {
        super.onInit(readerView, pageView, pdfPage, annotation);
        textWidget = (CPDFTextWidget) annotation;
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setAntiAlias(true);
        textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);

        // Defaults for frame width, handle size and node radius, converted from dp. The edit
        // config below may replace the frame values.
        frameLineWidth = CPDFScreenUtils.dp2px(readerView.getContext(), 1);
        TOUCHBOUNDS = CPDFScreenUtils.dp2px(readerView.getContext(), 20);
        RADIUS = CPDFScreenUtils.dp2px(readerView.getContext(), 4);

        // The focus frame's color, width and dash pattern come from the edit manager's config when
        // one is available; otherwise the defaults above stay.
        CPDFEditManager editManager = ((CPDFReaderView) readerView).getEditManager();
        if(editManager != null) {
            CPDFEditConfig.Builder builder = editManager.getEditConfigBuilder();
            if(builder != null) {
                CPDFEditConfig config = builder.build();
                frameColor = config.getFocusBorderColor();
                frameLineWidth = config.getFocusBorderWidth();
                frameBorderDashArr = config.getFocusBorderDashArr();
            }
        }

        //annotation ui
        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        framePaint.setPathEffect(new DashPathEffect(frameBorderDashArr, 0));

        nodePaint = new Paint();
        nodePaint.setAntiAlias(true);
        nodePaint.setColor(frameColor);
        nodePaint.setStyle(Paint.Style.FILL);
    }


    /**
     * return current implementation {@link CPDFTextWidget}
     *
     * @return {@link #textWidget}
     */
    @Override
    public CPDFTextWidget onGetAnnotation() {
        return textWidget;
    }


    @Override
    public void onAnnotAttrChange() {
        if (readerView == null || pageView == null) {
            return;
        }

        // area is kept in unzoomed page-view pixels. The widget's PDF rect is converted using the
        // page's size at zoom 1 and the crop mode.
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        // An empty page size means the page has not been measured yet, so nothing is updated.
        if (pageSize.isEmpty()) {
            return;
        }
        area.set(pdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(),
                textWidget.getRect()));

        //line color to paint
        int lineColor = textWidget.getBorderColor();

        // A border color of 0 hides the border by making the paint fully transparent instead of
        // setting a color.
        if (lineColor != 0) {
            linePaint.setColor(lineColor);
        } else {
            linePaint.setAlpha(0);
        }

        //line width
        lineWidth = textWidget.getBorderWidth();
        linePaint.setStrokeWidth(lineWidth);

        //fill color to paint
        final int fillColor = textWidget.getFillColor();
        bgPaint.setAlpha(255);
        bgPaint.setColor(fillColor);

        final int rotaion = pdfPage.getRotation();
        int ap_rotation = 0;
        if (textWidget.hasAp()) {
            ap_rotation = textWidget.getApRotation();
        } else {
            ap_rotation = rotaion;
        }
        // Text rotation is the page rotation minus the appearance rotation, wrapped into 0 to 359.
        // With no appearance stream the two are equal, so the text is not rotated. For example,
        // page 90 and appearance 270 give 360 + 90 - 270 = 180.
        if (rotaion >= ap_rotation) {
            drawRotation = rotaion - ap_rotation;
        } else {
            drawRotation = 360 + rotaion - ap_rotation;
        }
        drawRotation = drawRotation % 360;

        //Text view
        textAlignment = textWidget.getTextAlignment();
        fontName = textWidget.getFontName();
        fontSize = textWidget.getFontSize();
        // Sizes below 0.5, such as 0, fall back to 12.
        if (fontSize < 0.5) {
            fontSize = 12;
        }
        isMultiline = textWidget.isMultiLine();
        fontColor = textWidget.getFontColor();
        text = textWidget.getText();

        // Font may not exist
        Typeface typeface;
        // The font name is mapped to a typeface; a name with no match leaves the default typeface.
        typeface = CPDFTextAttribute.FontNameHelper.getTypeface(readerView.getContext(), fontName);
        if (typeface == null) {
            typeface = Typeface.DEFAULT;
        }
        // A color whose alpha byte is 0 is made opaque, so 0x00FF0000 becomes 0xFFFF0000. Colors
        // with any nonzero alpha are kept as they are.
        if ((fontColor >> 24) == 0) {
            fontColor = 0xFF000000 | fontColor;
        }
        textPaint.setColor(fontColor);
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(fontSize);

    }


    /**
     * Annotation Rect:draw BG Color and stroke Color. draw text in rect, text
     * rotation by
     * {@link CPDFPage#getRotation()}
     *
     * @param context Current Context
     * @param canvas  Current Canvas
     * @param scale   Current Canvas scale
     */
    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        // Read-only fields skip this rendering and use the parent's drawing.
        if (pageView != null && textWidget.isReadOnly()) {
            super.onDraw(context, canvas, scale);
            return;
        }
        // draw annotation rect area
        TMathUtils.scaleRectF(area, drawRect, scale);
        // drawRect is first scaled to view pixels, and the frame and handles are drawn before the
        // canvas is scaled. This keeps them the same size on screen at any zoom.
        if(isFocused()) {
            focusedDrawRect.set(drawRect);
            focusedAnnotationDrawArea.set(focusedDrawRect.left - TOUCHBOUNDS,
                    focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.right + TOUCHBOUNDS,
                    focusedDrawRect.bottom + TOUCHBOUNDS);

            left_top_node.set(focusedDrawRect.left - TOUCHBOUNDS,
                    focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.left,
                    focusedDrawRect.top);

            right_top_node.set(focusedDrawRect.right,
                    focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.right + TOUCHBOUNDS,
                    focusedDrawRect.top);

            left_bottom_node.set(focusedDrawRect.left - TOUCHBOUNDS
                    , focusedDrawRect.bottom
                    , focusedDrawRect.left
                    , focusedDrawRect.bottom + TOUCHBOUNDS);

            right_bottom_node.set(focusedDrawRect.right
                    , focusedDrawRect.bottom
                    , focusedDrawRect.right + TOUCHBOUNDS
                    , focusedDrawRect.bottom + TOUCHBOUNDS);

            // The frame runs through the handle centers, which is the field rect grown by
            // TOUCHBOUNDS / 2. With a rect from 100 to 200 and TOUCHBOUNDS of 40, the top-left
            // handle spans 60 to 100 and the frame's left edge sits at 80.
            focusedDrawRect.set(left_top_node.centerX() ,
                    left_top_node.centerY(),
                    right_bottom_node.centerX(),
                    right_bottom_node.centerY()
                    );
            //inner frame
            canvas.drawRect(focusedDrawRect, framePaint);

            //node point
            canvas.drawCircle(left_top_node.centerX(), left_top_node.centerY(), RADIUS, nodePaint);
            canvas.drawCircle(right_top_node.centerX(), right_top_node.centerY(), RADIUS, nodePaint);
            canvas.drawCircle(left_bottom_node.centerX(), left_bottom_node.centerY(), RADIUS, nodePaint);
            canvas.drawCircle(right_bottom_node.centerX(), right_bottom_node.centerY(), RADIUS, nodePaint);


        }
        // From here the canvas is scaled and drawRect is reset to unzoomed coordinates.
        // Background, border and text are then laid out in the same units as fontSize and
        // lineWidth.
        canvas.save();
        canvas.scale(scale, scale);
        TMathUtils.scaleRectF(area, drawRect, 1);
        canvas.drawRect(drawRect, bgPaint);

        // When the reader has form highlighting enabled, it is painted over the fill color.
        if(null != readerView && ((CPDFReaderView)readerView).isFormFieldHighlight()) {
            onDrawBg(canvas, 1f);
        }

        if (linePaint.getStrokeWidth() > 0) {
            canvas.drawRect(drawRect, linePaint);
        }
        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
        // Alignments other than left, center and right keep ALIGN_NORMAL.
        switch (textAlignment) {
            case ALIGNMENT_LEFT:
                alignment = Layout.Alignment.ALIGN_NORMAL;
                break;
            case ALIGNMENT_CENTER:
                alignment = Layout.Alignment.ALIGN_CENTER;
                break;
            case ALIGNMENT_RIGHT:
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
                break;
            default:
                break;

        }
        int staticLayoutWidth = 0;
        // At 90 or 270 degrees the text runs along the rect's height, so the height becomes the
        // available line width.
        float textBoxWidth = (drawRotation == 90 || drawRotation == 270) ? drawRect.height() : drawRect.width();
        float longestLineWidth = 0;
        String lineEnding = "(\r\n|\r|\n|\n\r)";
        // The text is split on any line ending to find the widest line, measured with the current
        // paint.
        String[] arr = Pattern.compile(lineEnding).split(text);
        for (String line : arr) {
            float pwidth = textPaint.measureText(line);
            if (pwidth > longestLineWidth) {
                longestLineWidth = pwidth;
            }
        }
        // If every line fits, the layout width is the box width, so alignment applies. Otherwise
        // the width is unbounded and alignment is forced to left, so a line never wraps and the
        // overflow is clipped on the right.
        if (longestLineWidth <= textBoxWidth) {
            staticLayoutWidth = (int) textBoxWidth;
        } else {
            staticLayoutWidth = Integer.MAX_VALUE;
            alignment = Layout.Alignment.ALIGN_NORMAL;
        }

        // Multiline fields always wrap at the box width, overriding the choice above.
        if (isMultiline) {
            staticLayoutWidth = (int) textBoxWidth;
        }

        Layout staticLayout = CPDFTextUtils.getStaticLayout(text, textPaint,
                staticLayoutWidth, alignment,
                1,
                0, true);
        // With no layout there is nothing to draw; the restore balances the earlier save.
        if (staticLayout == null) {
            canvas.restore();
            return;
        }
        staticLayoutHeight = staticLayout.getHeight();

        // Clipping keeps overflowing text inside the field. The Region.Op overload is used only
        // below API 26.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canvas.clipRect(drawRect);
        } else {
            canvas.clipRect(drawRect, Region.Op.INTERSECT);
        }

        // Moves the origin to the corner where the rotated text starts: top-left for 0, top-right
        // for 90, bottom-right for 180 and bottom-left for 270; any other value uses case 0. Text
        // taller than the box starts at that edge. Otherwise a single line is centered across the
        // box and multiline text stays at the edge. For example, at 0 with a box from 10 to 50 and
        // a 20 pixel layout, the origin y is 30 - 10 = 20.
        switch (drawRotation) {
            default:
            case 0:
                if (staticLayoutHeight > drawRect.height()) {
                    //top
                    canvas.translate(drawRect.left, drawRect.top);
                } else {
                    //vertical center
                    canvas.translate(drawRect.left,
                            isMultiline ? drawRect.top : drawRect.centerY() - staticLayoutHeight / 2);
                }
                break;
            case 90:
                if (staticLayoutHeight > drawRect.width()) {
                    //top
                    canvas.translate(drawRect.right, drawRect.top);
                } else {
                    //vertical center
                    canvas.translate(isMultiline ? drawRect.right : drawRect.centerX() + staticLayoutHeight / 2,
                            drawRect.top);
                }
                break;
            case 180:
                if (staticLayoutHeight > drawRect.height()) {
                    //top
                    canvas.translate(drawRect.right, drawRect.bottom);
                } else {
                    //vertical center
                    canvas.translate(drawRect.right,
                            isMultiline ? drawRect.bottom : drawRect.centerY() + staticLayoutHeight / 2);
                }
                break;
            case 270:
                if (staticLayoutHeight > drawRect.width()) {
                    //top
                    canvas.translate(drawRect.left, drawRect.bottom);
                } else {
                    //vertical center
                    canvas.translate(isMultiline ? drawRect.left : drawRect.centerX() - staticLayoutHeight / 2,
                            drawRect.bottom);
                }
                break;
        }
        // Rotation is applied after the translation, so the text turns about the chosen corner,
        // clockwise on screen.
        canvas.rotate(drawRotation);
        staticLayout.draw(canvas);
        canvas.restore();

    }


    @Override
    public boolean onSingleTapUp(float pageX, float pageY) {
        if(pageView == null) {
            return false;
        }
        // Only taps inside the field on an editable widget are handled. In form edit mode, the
        // frame is focused only if canEditWidget allows it. In form fill mode, the input box
        // always opens and the tap is consumed.
        if (area != null && area.contains(pageX, pageY) && !textWidget.isReadOnly()) {
            CPDFReaderView.CheckFocusType checkFocusType = checkFocusType();
            if(checkFocusType == CPDFReaderView.CheckFocusType.FORM_EDIT) {
                //If in the case of editing
                if(textWidget != null && readerView != null && readerView instanceof CPDFReaderView
                        && canEditWidget()) {
                    return onSingleTapUpForEditMode(pageX, pageY);
                }
            } else if (checkFocusType == CPDFReaderView.CheckFocusType.FORM_FILL ) {//Filling mode
                onTextWidgetFocused();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pageView != null && textWidget.isReadOnly()) {
            return super.onTouchEvent(event);
        }

        // Raw pointer deltas are divided by the page's current zoom, so area, which is in unzoomed
        // units, moves by the matching amount.
        float scale = 1f;
        if(pageView != null) {
            scale = pageView.getScaleValue();
        }
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // A drag starts only inside the expanded focus area from the last focused draw,
                // and the handle hit, if any, sets the drag mode. Any pending commit is cancelled
                // so it cannot overwrite the new drag.
                if (focusedAnnotationDrawArea != null && focusedAnnotationDrawArea.contains(event.getX(), event.getY())) {
                    // touch on annotation
                    dragMode = CPDFAnnotationDragHelper.touchOnNode(event.getX(), event.getY(),
                            left_top_node,
                            right_top_node,
                            left_bottom_node,
                            right_bottom_node);
                    oldRawX = event.getRawX();
                    oldRawY = event.getRawY();
                    dismissContextMenu(readerView);
                    if(readerView != null) {
                        readerView.cancelJob(updateAnnotAttrTask);
                    }
                    return true;

                }
                break;
            case MotionEvent.ACTION_MOVE:
                // At zoom 2, a 30 pixel finger move shifts area by 15 units.
                float dx = (event.getRawX() - oldRawX) / scale;
                float dy = (event.getRawY() - oldRawY) / scale;
                if (textWidget != null) {
                    CPDFAnnotationDragHelper.translateAnnotation(textWidget, area, dragMode, dx, dy
                            , scale
                            , pageView.getWidth()
                            , pageView.getHeight());
                }
                oldRawX = event.getRawX();
                oldRawY = event.getRawY();
                if(pageView != null) {
                    pageView.invalidate();
                }
                return true;
            // Release commits the new rect in the background and shows the context menu again.
            case MotionEvent.ACTION_UP:
                updateAnnotAttr();
                showContextMenu(readerView, pageView, area);
                return true;
            default:
                return true;

        }
        // Reached only when ACTION_DOWN misses the focus area, which leaves the event unconsumed.
        return false;
    }

    @Override
    protected void updateAnnotAttr() {
        if(null != readerView) {
            // The previous job is cancelled so that only the most recent rect is committed.
            readerView.cancelJob(updateAnnotAttrTask);
            updateAnnotAttrTask = new CPDFWorker.Job<Boolean>() {
                @Override
                public Boolean doInBackground() {
                    if(readerView == null || pageView == null
                            || pdfPage == null || area == null || area.isEmpty()
                            || textWidget == null) {
                        return false;
                    }
                    RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                    if (pageSize.isEmpty()) {
                        return false;
                    }
                    // area is converted from unzoomed view pixels back to PDF page space, the
                    // reverse of the conversion in onAnnotAttrChange.
                    RectF rectF = pdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), area);
                    // When both the rect and the appearance update succeed, onAnnotAttrChange
                    // reloads the fields inside the job, so area and rotation match what the
                    // widget stored.
                    if(textWidget.setRect(rectF) && textWidget.updateAp()) {
                        onAnnotAttrChange();
                        return true;
                    }
                    return false;
                }
            };

            readerView.equeueJob(updateAnnotAttrTask);
        }
    }

    /**
     * Opens the page view's input box for this widget. Does nothing unless the page view is a
     * CPDFPageView.
     */
    public void onTextWidgetFocused() {
        if(pageView instanceof CPDFPageView) {
            ((CPDFPageView) pageView).createInputBox(this);
        }
    }

    /**
     * Layout height from the last onDraw, in unzoomed pixels.
     */
    public int getstaticLayoutHeight() {
        return staticLayoutHeight;
    }
}
