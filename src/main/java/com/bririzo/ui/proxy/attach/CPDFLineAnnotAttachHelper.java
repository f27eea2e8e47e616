/*
 * Lets the user draw a line annotation on a PDF page by dragging, and previews it while the finger
 * moves. onTouchEvent drives it: ACTION_DOWN reads colour, alpha, width and dash style from the
 * shared line attribute into the paints, ACTION_MOVE records a clamped end point and invalidates
 * the page view, and ACTION_UP builds the annotation in page coordinates. onDraw rotates the
 * canvas so the line runs along +x from start, then draws the line and its two end shapes with the
 * drawEndStyle_ helpers. The fields start, end, isDragging, drawLineWidth, the paints and the
 * single path are shared between these steps. onInit and setPDFPage must run before touches, or
 * every touch is refused.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFBorderStyle;
import com.bririzo.core.annotation.CPDFLineAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.attribute.CPDFLineAttr;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFLineAnnotAttachHelper extends CPDFBaseAnnotAttachHelper implements IAnnotAttachHelper{

    //放大镜开关，默认为打开
    public static boolean enableShowMagnifier = true;

    /// 箭头长度倍数
    private final int ArrowTimes = 5;
    /// 箭头 夹角 度数
    private final int ArrowDegree = 80;

    /**
     * Stays null until setPDFPage is called, and onTouchEvent refuses all events while it is null.
     */
    private CPDFPage tpdfPage;

    private CPDFReaderView readerView;
    private CPDFPageView pageView;
    private CPDFReaderAttribute readerAttribute;
    private CPDFLineAttr lineAttr;
    /**
     * Read on ACTION_DOWN and written unchanged to the annotation on ACTION_UP, so both steps use
     * the same style.
     */
    private CPDFBorderStyle borderStyle;

    /**
     * Stroke paint for the line body; it is the only paint that gets the dash effect.
     */
    private Paint linePaint = new Paint();
    /**
     * Outline paint for the end shapes, with the same colour and width as the line but never
     * dashed, so end shapes stay solid.
     */
    private Paint arrowPaint = new Paint();
    /**
     * Fill paint for closed end shapes; its alpha is set to 0 when no fill colour is set, so those
     * shapes then show only their outline.
     */
    private Paint endingFillPaint = new Paint();
    private PointF start = new PointF();
    private PointF end = new PointF();
    /**
     * True only after a move passes the 10 px threshold; onDraw draws nothing and ACTION_UP
     * creates nothing while it is false.
     */
    private boolean isDragging = false;
    /**
     * Reused by onDraw and by every end-shape helper, each of which resets it first, so its
     * contents are valid only within one drawing call.
     */
    private Path path = new Path();
    /**
     * Width in unzoomed page units; the default is replaced on each ACTION_DOWN and is used again
     * on ACTION_UP to pad the annotation rect.
     */
    private float lineWidth = 5f;
    /**
     * Width in screen pixels (lineWidth times the page scale), used for strokes and all end-shape
     * sizes.
     */
    private float drawLineWidth;
    private Matrix matrix = new Matrix();
    /**
     * Distances cut from each end of the previewed line so its stroke does not poke past a closed
     * arrow tip; checkDrawOffset recomputes them on every onDraw.
     */
    float lineOffset_head = 0;
    float lineOffset_tail = 0;
    float M_PI = (float)Math.PI;


    /**
     * Only LINETYPE_CLOSEDARROW gets an offset; every other type, including the reversed closed
     * arrow, leaves the line reaching the endpoint.
     */
    private void checkDrawOffset(CPDFLineAnnotation.LineType endingType,boolean isHead){
        float offset = 0;

        if (endingType == CPDFLineAnnotation.LineType.LINETYPE_CLOSEDARROW) {
            // The offset is the arrow's length along the axis plus half the stroke; with
            // drawLineWidth 2 it is 10 * 0.766 + 1, about 8.66 px.
            offset = (drawLineWidth * ArrowTimes) * (float)Math.cos(ArrowDegree * M_PI / 2.0f / 180) + drawLineWidth / 2;
        } else {
            offset = 0;
        }
        if (isHead) {
            lineOffset_head = offset;
        } else {
            lineOffset_tail = offset;
        }
    }

    /**
     * Coordinates are in the rotated frame set up by onDraw, where the line lies along +x, so each
     * helper only has to offset shapes along x and y.
     */
    private  void drawEnding(Canvas cgContext, CPDFLineAnnotation.LineType endingType,boolean isHead, float x, float y) {
        switch (endingType) {
            case LINETYPE_ARROW:
                drawEndStyle_OpenArrow(cgContext, isHead, x, y);
                break;
            case LINETYPE_CLOSEDARROW: //closedArrow
                drawEndStyle_ClosedArrow(cgContext, isHead, x, y);
                break;
            case LINETYPE_SQUARE:
                drawEndStyle_Square(cgContext, isHead, x, y);
                break;
            case LINETYPE_CIRCLE:
                drawEndStyle_Circle(cgContext, isHead, x, y);
                break;
            case LINETYPE_DIAMOND:
                drawEndStyle_Diamond(cgContext, isHead, x, y);
                break;
            case LINETYPE_BUTT://drawEndStyle_Butt
                drawEndStyle_Butt(cgContext, isHead, x, y);
                break;
            case LINETYPE_ROPENARROW:
                drawEndStyle_ROpenArrow(cgContext, isHead, x, y);
                break;
            case LINETYPE_RCLOSEDARROW:
                drawEndStyle_RClosedArrow(cgContext, isHead, x, y);
                break;
            case LINETYPE_SLASH:
                drawEndStyle_Slash(cgContext, isHead, x, y);
                break;

            // Any type not listed, such as no ending, draws nothing at that end.
            default:
                break;
        }
    }

    /// 开放式箭头
    /// @param context 画布
    /// @param isStartPoint 是否开始点
    /// @param x 坐标点
    /// @param y 坐标点
    private void drawEndStyle_OpenArrow(Canvas context, boolean isStartPoint, float x, float y) {
        // The tip sits on the endpoint and the two arms go back along the line. With drawLineWidth
        // 2 the arms end about 7.66 px along the axis and 6.43 px to either side.
        float tempWitdh = drawLineWidth * ArrowTimes;
        float arrowWidth = tempWitdh;

        // The angle is converted to radians after halving, giving 40 degrees.
        float cosDegree = (float)Math.cos(ArrowDegree * M_PI / 2.0f / 180);
        float cosX = arrowWidth * cosDegree;
        float sinY = arrowWidth * (float)Math.sin(ArrowDegree * M_PI / 2.0f / 180);
        float replayX = 0.0f,replayY = 0.0f;//first

        float sendX = x,sendY = y;//second
        float thirdX = 0.0f,thirdY = 0.0f;//third

        path.reset();
        // At the head the arms point toward +x, back along the line, so the arrow points outward;
        // at the tail they point toward -x.
        if (isStartPoint) {
            replayX = cosX + x;
            replayY = sinY + y;
            thirdX = cosX + x;
            thirdY = -sinY + y;

        } else {
            replayX = -cosX + x;
            replayY = sinY + y;
            thirdX = -cosX + x;
            thirdY = -sinY + y;
        }

        // The path runs from one arm through the tip to the other arm and stays open, giving a V.
        path.moveTo(replayX, replayY);
        path.lineTo(sendX, sendY);
        path.lineTo(thirdX, thirdY);

        context.drawPath(path, arrowPaint);
    }

    /// 封闭式箭头
    /// @param context 画布
    /// @param isStartPoint 是否开始点
    /// @param x 坐标点
    /// @param y 坐标点
    private  void drawEndStyle_ClosedArrow(Canvas context, boolean isStartPoint, float x, float y) {
        float tempWitdh = drawLineWidth * ArrowTimes;
        float arrowWidth = tempWitdh;

        float cosDegree = (float)Math.cos(ArrowDegree * M_PI / 2.0f / 180);
        float cosX = arrowWidth * cosDegree;
        float sinY = arrowWidth * (float)Math.sin(ArrowDegree * M_PI / 2.0f / 180);
        float replayX = 0.0f,replayY = 0.0f;//first

        float sendX = x,sendY = y;//second
        float thirdX = 0.0f,thirdY = 0.0f;//third

        path.reset();
        if (isStartPoint) {
            replayX = cosX + x;
            replayY = sinY + y;
            thirdX = cosX + x;
            thirdY = -sinY + y;

        } else {
            replayX = -cosX + x;
            replayY = sinY + y;
            thirdX = -cosX + x;
            thirdY = -sinY + y;
        }

        path.moveTo(replayX, replayY);
        path.lineTo(sendX, sendY);
        path.lineTo(thirdX, thirdY);

        // Closing adds the back edge, making a triangle that can be filled.
        path.close();

        // The outline is drawn first and the fill on top of it, so the fill covers the inner half
        // of the stroke.
        context.drawPath(path, arrowPaint);
        context.drawPath(path, endingFillPaint);
    }

    /// 闭合方框
    /// @param context 画布
    /// @param isStartPoint 是否开始点
    /// @param x 坐标点
    /// @param y 坐标点
    private  void drawEndStyle_Square(Canvas context, boolean isStartPoint, float x, float y) {
        float tempWitdh = drawLineWidth * ArrowTimes;
        float arrowWidth = tempWitdh;

        float rectCenterX = x;
        float rectCenterY = y;
        // The square has side arrowWidth and is centred on the endpoint; it is symmetric, so
        // isStartPoint makes no difference.
        float startX = rectCenterX - arrowWidth / 2.0f;
        float startY = rectCenterY - arrowWidth / 2.0f;
        float endX = rectCenterX + arrowWidth / 2.0f;
        float endY = rectCenterY + arrowWidth / 2.0f;

        // Outline first, then fill; the fill is invisible when no fill colour is set.
        context.drawRect(startX, startY, endX, endY, arrowPaint);

        context.drawRect(startX, startY, endX, endY, endingFillPaint);
    }

    /// 闭合圆形
    /// @param context 画布
    /// @param isStartPoint 是否开始点
    /// @param x 坐标点
    /// @param y 坐标点
    private  void drawEndStyle_Circle(Canvas context, boolean isStartPoint, float x, float y) {
        // The radius follows the stroke width only, not ArrowTimes: at a drawLineWidth of 2 it is
        // 3 px.
        float radius = drawLineWidth * 1.5f;

        context.drawCircle(x, y, radius, arrowPaint);

        context.drawCircle(x, y, radius, endingFillPaint);
    }

    /// 菱形
    /// @param context 画布
    /// @param isStartPoint 是否开始点
    /// @param x 坐标点
    /// @param y 坐标点
    private  void drawEndStyle_Diamond(Canvas context, boolean isStartPoint, float x, float y) {
        float tempWitdh = drawLineWidth * ArrowTimes;
        float arrowWidth = tempWitdh;

        float degree = 90f;
        // Half of 90 degrees is 45, where sin and cos are both about 0.707, so each half-diagonal
        // is arrowWidth * 0.707, about 7.07 px at a drawLineWidth of 2.
        float cosDegree = (float)Math.sin(degree * M_PI / 2.0f / 180);
        float cosX = arrowWidth * cosDegree;
        float sinY = arrowWidth * (float)Math.cos(degree * M_PI / 2.0f / 180);
        float replayX = 0,replayY = 0;

        path.reset();


        // The vertices go left, bottom, right, top around the endpoint, which is the diamond's
        // centre.
        replayX = x - sinY;
        replayY = y;
        path.moveTo(replayX, replayY);

        replayX = x;
        replayY = y + cosX;
        path.lineTo(replayX, replayY);

        replayX = x + sinY;
        replayY = y ;
        path.lineTo(replayX, replayY);

        replayX = x;
        replayY = y - cosX;
        path.lineTo(replayX, replayY);
        path.close();

        context.drawPath(path, arrowPaint);
        context.drawPath(path, endingFillPaint);
    }

    /// 开放式短划线
    /// @param context 画布
    /// @param isStartPoint 是否开始点
    /// @param x 坐标点
    /// @param y 坐标点
    private  void drawEndStyle_Butt(Canvas context, boolean isStartPoint, float x, float y) {
        float tempWitdh = drawLineWidth * ArrowTimes;
        float arrowWidth = tempWitdh;

        float replayX = 0,replayY = 0; //first
        float sendX = 0,sendY = 0; //second

        path.reset();
        // A segment of length arrowWidth, centred on the endpoint and perpendicular to the line.
        replayX = x;
        replayY = arrowWidth/2.0f + y;
        path.moveTo(replayX, replayY);

        sendX = x;
        sendY = y - arrowWidth/2.0f;
        path.lineTo(sendX, sendY);

        context.drawPath(path, arrowPaint);
    }

    /// 反转的开放式弯头
    /// @param context 画布
    /// @param isStartPoint 是否开始点
    /// @param x 坐标点
    /// @param y 坐标点
    private  void drawEndStyle_ROpenArrow(Canvas context, boolean isStartPoint, float x, float y) {
        float tempWitdh = drawLineWidth * ArrowTimes;
        float arrowWidth = tempWitdh;

        float cosDegree = (float)Math.cos(ArrowDegree * M_PI / 2.0f / 180);
        float cosX = arrowWidth * cosDegree;
        float sinY = arrowWidth * (float)Math.sin(ArrowDegree * M_PI / 2.0f / 180);
        float replayX = 0.0f,replayY = 0.0f;//first

        float sendX = x,sendY = y;//second
        float thirdX = 0.0f,thirdY = 0.0f;//third

        path.reset();
        // The arms are mirrored against the open arrow: at the head they go toward -x, outward
        // past the endpoint, so the V points back along the line.
        if (isStartPoint) {
            replayX = -cosX + x;
            replayY = sinY + y;
            thirdX = -cosX + x;
            thirdY = -sinY + y;

        } else {
            replayX = cosX + x;
            replayY = sinY + y;
            thirdX = cosX + x;
            thirdY = -sinY + y;
        }

        path.moveTo(replayX, replayY);
        path.lineTo(sendX, sendY);
        path.lineTo(thirdX, thirdY);

        context.drawPath(path, arrowPaint);
    }

    /// 反转的闭合箭头
    /// @param context 画布
    /// @param isStartPoint 是否开始点
    /// @param x 坐标点
    /// @param y 坐标点
    private  void drawEndStyle_RClosedArrow(Canvas context, boolean isStartPoint, float x, float y) {
        float tempWitdh = drawLineWidth * ArrowTimes;
        float arrowWidth = tempWitdh;

        float cosDegree = (float)Math.cos(ArrowDegree * M_PI / 2.0f / 180);
        float cosX = arrowWidth * cosDegree;
        float sinY = arrowWidth * (float)Math.sin(ArrowDegree * M_PI / 2.0f / 180);
        float replayX = 0.0f,replayY = 0.0f;//first

        float sendX = x,sendY = y;//second
        float thirdX = 0.0f,thirdY = 0.0f;//third

        path.reset();
        // The same mirrored arms as the reversed open arrow, closed into a triangle;
        // checkDrawOffset gives this type no offset, so the line runs to its tip.
        if (isStartPoint) {
            replayX = -cosX + x;
            replayY = sinY + y;
            thirdX = -cosX + x;
            thirdY = -sinY + y;

        } else {
            replayX = cosX + x;
            replayY = sinY + y;
            thirdX = cosX + x;
            thirdY = -sinY + y;
        }

        path.moveTo(replayX, replayY);
        path.lineTo(sendX, sendY);
        path.lineTo(thirdX, thirdY);

        path.close();


        // Outline first, then fill, as for the other closed shapes.
        context.drawPath(path, arrowPaint);
        context.drawPath(path, endingFillPaint);
    }

    /// 斜线
    /// @param context 画布
    /// @param isStartPoint 是否开始点
    /// @param x 坐标点
    /// @param y 坐标点
    private  void drawEndStyle_Slash(Canvas context, boolean isStartPoint, float x, float y) {
        float tempWitdh = drawLineWidth * ArrowTimes;
        float arrowWidth = tempWitdh;

        // This angle is used whole, not halved: cos 60 is 0.5 and sin 60 is about 0.866, so with
        // an arrowWidth of 10 the ends sit at (+5, +8.66) and (-5, -8.66) from the endpoint.
        float degree = 60f;
        float cosDegree = (float)Math.cos(degree * M_PI / 180);
        float cosX = arrowWidth * cosDegree;
        float sinY = arrowWidth * (float)Math.sin(degree * M_PI / 180);
        float replayX = 0.0f,replayY = 0.0f;//first

        float thirdX = 0.0f,thirdY = 0.0f;//second

        path.reset();
        // The slash has length 2 * arrowWidth and passes through the endpoint.
        replayX = cosX + x;
        replayY = sinY + y;
        thirdX = -cosX + x;
        thirdY = -sinY + y;

        path.moveTo(replayX, replayY);
        path.lineTo(thirdX, thirdY);

        context.drawPath(path, arrowPaint);
    }

    /**
     * Nothing is ready until onInit runs.
     */
    public CPDFLineAnnotAttachHelper() {
        super();
    }

    /**
     * Caches the views and the line attribute object; colours and widths are read from that object
     * again on each ACTION_DOWN, so later changes to it apply to the next stroke.
     */
    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        this.readerAttribute = readerView.getReaderAttribute();
        lineAttr = readerAttribute.getAnnotAttribute().getLineAttr();

        // The line and the end-shape outlines are strokes, while endingFillPaint fills closed
        // shapes; colours and widths are left to ACTION_DOWN.
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);

        arrowPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setAntiAlias(true);

        endingFillPaint.setStyle(Paint.Style.FILL);
        endingFillPaint.setAntiAlias(true);

        // Base setup runs after the paints are configured and the fields cached.
        baseInit(readerView, pageView);
    }

    /**
     * Must be called before any touch; until then onTouchEvent returns false.
     */
    @Override
    public void setPDFPage(CPDFPage pdfPage) {
        tpdfPage = pdfPage;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without the views or the page there is nothing to draw on or add to, so the event is not
        // consumed.
        if (readerView == null || pageView == null || tpdfPage == null) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The start is stored in zoomed view pixels and is not clamped, unlike the end
                // point.
                start.set(event.getX(), event.getY());
                lineWidth = lineAttr.getBorderWidth();

                //注意颜色设置
                linePaint.setColor(lineAttr.getBorderColor());
                // setAlpha runs after setColor because setColor also replaces the alpha with the
                // colour's own.
                linePaint.setAlpha(lineAttr.getBorderAlpha());
                arrowPaint.setColor(lineAttr.getBorderColor());
                arrowPaint.setAlpha(lineAttr.getBorderAlpha());
                // A fill colour of 0 means no fill, so the fill paint's alpha is set to 0 and
                // closed end shapes show only their outline.
                if(lineAttr.getFillColor() != 0){
                    endingFillPaint.setColor(lineAttr.getFillColor());
                    endingFillPaint.setAlpha(lineAttr.getFillAlpha());
                }else {
                    endingFillPaint.setAlpha(0);
                }

                // When a border style is set, its dash pattern and width override the attribute's
                // width. Style values other than solid and dashed leave whatever path effect the
                // paint already had.
                borderStyle = lineAttr.getBorderStyle();
                if(borderStyle != null){
                    switch (borderStyle.getStyle()){
                        case Border_Solid:
                            linePaint.setPathEffect(null);break;
                        case Border_Dashed:
                            float[] dashArr = borderStyle.getDashArr();
                            // DashPathEffect needs an even-length, non-empty array of on/off
                            // lengths; any other array falls back to a solid line.
                            if(dashArr.length > 0 && (dashArr.length % 2) == 0){
                                linePaint.setPathEffect(new DashPathEffect(dashArr, 0.0f));
                            }else {
                                linePaint.setPathEffect(null);
                            } break;
                    }
                    // The border style's width replaces the width read from lineAttr above.
                    lineWidth = borderStyle.getBorderWidth();
                }

                // Converts page units to screen pixels, e.g. a width of 2 at scale 1.5 is drawn 3
                // px wide.
                drawLineWidth = lineWidth * (((PageView)pageView).getScaleValue());
                //设置宽度时乘以缩放比例
                linePaint.setStrokeWidth(drawLineWidth);
                arrowPaint.setStrokeWidth(drawLineWidth);

                //显示放大镜
                if(CPDFLineAnnotAttachHelper.enableShowMagnifier){
                    updateMagnifier(event.getX(), event.getY());
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // Moves within 10 px of the start on both axes are ignored, so a tap never starts
                // a drag or creates an annotation.
                if (Math.abs(event.getX() - start.x) > 10 || Math.abs(event.getY() - start.y) > 10) {
                    float x = event.getX();
                    float y = event.getY();

                    // The end point is clamped to the page view, [0, width] by [0, height], so the
                    // line cannot end off the page.
                    if(x <= 0){
                        x = 0;
                    }
                    if(y <= 0){
                        y = 0;
                    }
                    if(y >= ((View) pageView).getHeight()){
                        y = ((View) pageView).getHeight();
                    }
                    if(x >= ((View) pageView).getWidth()){
                        x = ((View) pageView).getWidth();
                    }

                    // Setting isDragging and invalidating makes onDraw show the preview on the
                    // next frame.
                    end.set(x, y);
                    isDragging = true;
                    ((PageView) pageView).invalidate();

                    //显示放大镜
                    if(CPDFLineAnnotAttachHelper.enableShowMagnifier){
                        updateMagnifier(x, y);
                        showMagnifierWindow();
                    }

                }
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the finger without a real drag creates nothing and returns false.
                if (isDragging) {
                    isDragging = false;
                    // The page creates the annotation first; its properties are filled in only
                    // when it comes back valid.
                    CPDFLineAnnotation annot = (CPDFLineAnnotation) tpdfPage
                            .addAnnot(CPDFAnnotation.Type.LINE);
                    if (annot != null && annot.isValid()) {
                        annot.setBorderColor(lineAttr.getBorderColor());
                        annot.setBorderAlpha(lineAttr.getBorderAlpha());
                        annot.setFillColor(lineAttr.getFillColor());
                        annot.setFillAlpha(lineAttr.getFillAlpha());

                        //坐标点换算
                        PointF tempPoint = new PointF();
                        // Dividing by the scale gives unzoomed view coordinates, e.g. (300, 150)
                        // at scale 1.5 becomes (200, 100); each result is copied out because
                        // tempPoint is reused for the end point.
                        TMathUtils.scalePointF(start,tempPoint,
                                1 / ((PageView)pageView).getScaleValue());
                        PointF srtPoint =  new PointF();
                        srtPoint.set(tempPoint);

                        // The same conversion for the end point, reusing tempPoint after the start
                        // value has been copied out.
                        TMathUtils.scalePointF(end,tempPoint,
                                1 / ((PageView)pageView).getScaleValue());
                        PointF endPoint = new PointF();
                        endPoint.set(tempPoint);

                        // The bounding box is built from the min and max of each axis, so it works
                        // whichever direction the line was drawn.
                        RectF rect = new RectF();
                        if (srtPoint.x > endPoint.x) {
                            rect.left = endPoint.x;
                            rect.right = srtPoint.x;
                        } else {
                            rect.left = srtPoint.x;
                            rect.right = endPoint.x;
                        }
                        if (srtPoint.y > endPoint.y) {
                            rect.top = endPoint.y;
                            rect.bottom = srtPoint.y;
                        } else {
                            rect.top = srtPoint.y;
                            rect.bottom = endPoint.y;
                        }

                        //扩大 rect 范围
                        rect.left -= lineWidth * 2.0f;
                        // Every edge, including the left one, moves out by 2 * lineWidth to leave
                        // room for end shapes. With lineWidth 2, start (200, 100) and end (50,
                        // 40), the rect becomes (46, 36, 204, 104).
                        rect.top -= lineWidth * 2.0f;
                        rect.right += lineWidth * 2.0f;
                        rect.bottom += lineWidth * 2.0f;

                        // The unzoomed page size is needed for the conversion to page space; with
                        // an empty size the conversion cannot run, so the method returns false.
                        RectF pageSize = ((ReaderView) readerView).getPageNoZoomSize(((PageView)pageView).getPageNum());
                        if(pageSize.isEmpty()){
                            return false;
                        }

                        // The rect and both points go from unzoomed view coordinates to page
                        // coordinates, taking crop mode into account.
                        rect.set(tpdfPage.convertRectToPage(((ReaderView) readerView).isCropMode(),pageSize.width(),pageSize.height(), rect));
                        //转换坐标点
                        srtPoint.set(tpdfPage.convertPointToPage(((ReaderView) readerView).isCropMode(),pageSize.width(),pageSize.height(), srtPoint));
                        endPoint.set(tpdfPage.convertPointToPage(((ReaderView) readerView).isCropMode(),pageSize.width(),pageSize.height(), endPoint));

                        // updateAp is called only after the rect, points, line types and border
                        // style are all set, so it sees the final values.
                        annot.setRect(rect);
                        annot.setLinePoints(srtPoint, endPoint);
                        //设置首尾线样式
                        annot.setLineType(lineAttr.getHeadType(),
                                lineAttr.getTailType());

                        //设置边框样式
                        annot.setBorderStyle(borderStyle);
                        //更新ap
                        annot.updateAp();

                        // Registers the finished annotation with the page view.
                        pageView.addAnnotation(annot, true);

                        //隐藏放大镜
                        dismissMagnifierWindow();
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Drops the preview; invalidating makes onDraw run with isDragging false, which
                // erases it.
                isDragging = false;
                ((PageView) pageView).invalidate();
                //隐藏放大镜
                dismissMagnifierWindow();
                break;
            default:

                break;
        }

        // Every event that reaches this point is reported as consumed, including ACTION_DOWN and
        // moves under the threshold.
        return true;
    }

    /**
     * Draws only the live preview; an annotation that is already committed is shown by the page
     * view.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (!isDragging) {
            return;
        }

        // Length and the sin and cos of the line angle; isDragging is set only after a move of
        // more than 10 px, so the length is normally non-zero here.
        float length = (float) Math.sqrt(
                (end.x - start.x) * (end.x - start.x) + (end.y - start.y) * (end.y - start.y));
        //calculate sin， cosof line.
        final float sin = (end.y - start.y) / length, cos = (end.x - start.x) / length;
        // A rotation about start by the line angle. For start (0, 0) and end (30, 40), length is
        // 50, cos 0.6 and sin 0.8, so the point (50, 0) maps to (30, 40).
        matrix.setValues(new float[]{cos, -sin, -start.x * cos + start.y * sin + start.x,
                sin, cos, -start.x * sin - start.y * cos + start.y,
                0, 0, 1});
        // save and restore keep the rotation from affecting anything drawn later on this canvas.
        canvas.save();
        canvas.concat(matrix);

        //设置线头样式
        checkDrawOffset(lineAttr.getHeadType(),true);
        //设置线尾样式
        checkDrawOffset(lineAttr.getTailType(),false);

        // The line is drawn before drawEnding because the end-shape helpers reset the same path.
        path.reset();
        path.moveTo(start.x + lineOffset_head, start.y);
        path.lineTo(start.x + length - lineOffset_tail, start.y);
        canvas.drawPath(path, linePaint);
        // The head shape goes at start and the tail at start.x + length, which the matrix maps
        // onto the end point.
        drawEnding(canvas, lineAttr.getHeadType(), true, start.x, start.y);
        drawEnding(canvas, lineAttr.getTailType(), false, start.x + length, start.y);

        // Undoes the rotation applied by concat.
        canvas.restore();
    }

}
