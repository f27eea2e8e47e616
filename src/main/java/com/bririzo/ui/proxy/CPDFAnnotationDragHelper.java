/*
 * Works out how a selected annotation's rectangle, or a line's end points, change while the user
 * drags it, in page units bounded by pageWidth/scale and pageHeight/scale. The touch tests at the
 * bottom turn a touch point into a DragMode. The translate and scale methods then take that mode
 * with a drag delta and change the caller's RectF and PointF objects in place, choosing by
 * annotation type which edges move. Most rectangle paths finish in
 * checkAndTranslateRectFWithRange, which refuses to shrink a box below a minimum size and clamps
 * the moved edges to the page.
 */
package com.bririzo.ui.proxy;

import android.graphics.PointF;
import android.graphics.RectF;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFWidget;

/**
 * Holds no state: every member is static, and results go back through the RectF and PointF
 * arguments the caller passes in.
 */
public class CPDFAnnotationDragHelper {

    /**
     * Names the handle a touch grabbed: corners for boxes, START_NODE and END_NODE for line end
     * points, the center nodes for free-text edges, and TAP_RECT for the body, which moves the
     * whole shape.
     */
    public enum DragMode{
        LEFT_TOP,
        RIGHT_TOP,
        LEFT_BOTTOM,
        RIGHT_BOTTOM,
        START_NODE,
        END_NODE,
        LEFT_CENTER_NODE,
        RIGHT_CENTER_NODE,
        TOP_CENTER_NODE,
        BOTTOM_CENTER_NODE,
        TAP_RECT
    }

    //translate annotation or stamp without a page range
    public static void translateAnnotation(CPDFAnnotation annotation, RectF curAnnotRect,
                                              DragMode dragMode,
                                              float dx, float dy, float scale){
        // Passes a page size of 0 by 0, so checkAndTranslateRectFWithRange skips page clamping;
        // its minimum-size check still applies.
        translateAnnotation(annotation,curAnnotRect,dragMode,dx,dy,scale,0,0);
    }

    // translate annotation of stamps
    public static RectF translateStampsAnnotation(CPDFAnnotation annotation, RectF curAnnotRect,
                                          DragMode dragMode,
                                          float dx, float dy, float scale,
                                          int pageWidth, int pageHeight, PointF[] cAnnotPointFS){
        // Returns null for a null or invalid annotation, so callers must handle a null result.
        if (annotation ==null || !annotation.isValid()){
            return null;
        }
        // The same dx and dy are used for opposite edges, so the stamp moves without resizing;
        // dragMode plays no part here.
        RectF rect = translateStampRectF(curAnnotRect, dx, dy, dx, dy, scale, pageWidth, pageHeight, cAnnotPointFS);
        return rect;
    }

    /**
     * Shifts the rect by the deltas, then computes one correction per axis that pushes it back
     * inside the page. Example: left 5, right 55, dx -10 gives temp left -5, so fixTranslateX is 5
     * and the rect ends at left 0, right 50.
     */
    private static RectF translateStampRectF(RectF rectF,
                                             float leftDelta, float topDelta,
                                             float rightDelta, float bottomDelta,
                                             float scale, int pageWidth, int pageHeight, PointF[] cAnnotPointFS){
        float tl = rectF.left;
        float tt = rectF.top;
        float tr = rectF.right;
        float tb = rectF.bottom;

        RectF tempRect = new RectF(tl + leftDelta, tt + topDelta, tr + rightDelta, tb + bottomDelta);
        float fixTranslateX = 0;
        float fixTranslateY = 0;

        if (tempRect.left < 0){
            fixTranslateX = -tempRect.left;
        }

        // Runs after the left check, so when a rect is wider than the page, the right-edge
        // correction replaces the left one.
        if (tempRect.right > pageWidth/scale){
            fixTranslateX = pageWidth/scale - tempRect.right;
        }

        if (tempRect.top < 0){
            fixTranslateY = -tempRect.top;
        }

        if (tempRect.bottom >= pageHeight/scale){
            fixTranslateY = pageHeight/scale - tempRect.bottom;
        }


        tempRect.left = tempRect.left + fixTranslateX;
        tempRect.right = tempRect.right + fixTranslateX;
        tempRect.top = tempRect.top + fixTranslateY;
        tempRect.bottom = tempRect.bottom + fixTranslateY;

        // Writes the corrected box back into the caller's rect.
        rectF.set(tempRect);

        // The array needs at least four points. Each point moves by the same corrected offset as
        // the box, using only the left and top deltas. In the example above each x moves by -10 +
        // 5 = -5.
        cAnnotPointFS[0].x = cAnnotPointFS[0].x + leftDelta + fixTranslateX;
        cAnnotPointFS[0].y = cAnnotPointFS[0].y + topDelta + fixTranslateY;

        cAnnotPointFS[1].x = cAnnotPointFS[1].x + leftDelta + fixTranslateX;
        cAnnotPointFS[1].y = cAnnotPointFS[1].y + topDelta + fixTranslateY;

        cAnnotPointFS[2].x = cAnnotPointFS[2].x + leftDelta + fixTranslateX;
        cAnnotPointFS[2].y = cAnnotPointFS[2].y + topDelta + fixTranslateY;

        cAnnotPointFS[3].x = cAnnotPointFS[3].x + leftDelta + fixTranslateX;
        cAnnotPointFS[3].y = cAnnotPointFS[3].y + topDelta + fixTranslateY;

        // Returns the offset that was actually applied to each edge, not a page-space box. In the
        // example its x fields are all -5.
        return new RectF(leftDelta + fixTranslateX, topDelta + fixTranslateY, rightDelta + fixTranslateX, bottomDelta + fixTranslateY);
    }

    /**
     * Resizes STAMP annotations only, from a corner handle, keeping the aspect ratio. The vertical
     * change comes from dx alone, so dy is ignored.
     */
    public static void scaleStampsAnnotation(CPDFAnnotation annotation, RectF curAnnotRect,
                                                   DragMode dragMode,
                                                   float dx, float dy, float scale,
                                                   int pageWidth, int pageHeight){
        if (annotation == null || !annotation.isValid()){
            return;
        }

        if (annotation.getType() != CPDFAnnotation.Type.STAMP){
            return;
        }

        // Example: a 100-wide, 50-tall stamp gives ratio 0.5. A LEFT_TOP drag with dx -20 gives
        // scaleValue -10, so left moves -20 and top moves -10, and the stamp grows to 120 by 60,
        // still 2:1.
        float ratio = curAnnotRect.height()/curAnnotRect.width();
        float scaleValue = dx * ratio;
        if (dragMode != null) {
            switch (dragMode) {
                case LEFT_TOP:
                    checkAndTranslateRectFWithRange(curAnnotRect, dx, scaleValue, 0, 0, scale, pageWidth, pageHeight, dragMode);
                    break;
                case RIGHT_TOP:
                    // Dragging the right edge outward (dx positive) raises the top by the same
                    // proportion, hence the negated scaleValue. With dx 20, right moves +20 and
                    // top moves -10.
                    checkAndTranslateRectFWithRange(curAnnotRect, 0, -scaleValue, dx, 0, scale, pageWidth, pageHeight, dragMode);
                    break;
                case LEFT_BOTTOM:
                    // Here dx is negative when the box grows leftward, so -scaleValue is positive
                    // and the bottom moves down.
                    checkAndTranslateRectFWithRange(curAnnotRect, dx, 0, 0, -scaleValue, scale, pageWidth, pageHeight, dragMode);
                    break;
                case RIGHT_BOTTOM:
                    checkAndTranslateRectFWithRange(curAnnotRect, 0, 0, dx, scaleValue, scale, pageWidth, pageHeight, dragMode);
                    break;
                // TAP_RECT and the line or center modes do nothing here. Moving a stamp is handled
                // by translateStampsAnnotation.
                default:
                    break;
            }
        }
    }

    /**
     * Chooses by annotation type which edges a drag moves, then changes curAnnotRect in place.
     * Types not listed, and modes a type doesn't handle, leave the rect untouched.
     */
    public static void translateAnnotation(CPDFAnnotation annotation, RectF curAnnotRect,
                                  DragMode dragMode,
                                  float dx, float dy, float scale,
                                            int pageWidth, int pageHeight) {
        if (annotation ==null || !annotation.isValid()){
            return;
        }

        CPDFAnnotation.Type type = annotation.getType();
        // The smallest free-text width or height allowed, in page units and not divided by scale.
        int centerNodeMinWidth = 20;
        switch (type){
            case FREETEXT:
                // dragMode must be non-null in this switch and in the ones below, because
                // switching on a null enum throws NullPointerException; only the INK/STAMP branch
                // checks for null.
                switch (dragMode){
                    case LEFT_CENTER_NODE:
                        // Example: left 50, right 100, dx 40 gives 100 - 90 = 10, which is at most
                        // 20, so left is set to 80 and the box stays 20 wide.
                        if (curAnnotRect.right - (curAnnotRect.left + dx) > centerNodeMinWidth) {
                            curAnnotRect.left += dx;
                        }else {
                            curAnnotRect.left = curAnnotRect.right - centerNodeMinWidth;
                        }
                        break;
                    case RIGHT_CENTER_NODE:
                        if ((curAnnotRect.right + dx) - curAnnotRect.left > centerNodeMinWidth) {
                            curAnnotRect.right += dx;
                        }else {
                            curAnnotRect.right = curAnnotRect.left + centerNodeMinWidth;
                        }
                        break;
                    case TOP_CENTER_NODE:
                        // The top and bottom checks reuse the same minimum as the width checks, as
                        // a minimum height.
                        if (curAnnotRect.bottom - (curAnnotRect.top + dy) > centerNodeMinWidth) {
                            curAnnotRect.top += dy;
                        }else {
                            curAnnotRect.top = curAnnotRect.bottom - centerNodeMinWidth;
                        }
                        break;
                    case BOTTOM_CENTER_NODE:
                        if ((curAnnotRect.bottom + dy)  - curAnnotRect.top > centerNodeMinWidth) {
                            curAnnotRect.bottom += dy;
                        }else {
                            curAnnotRect.bottom = curAnnotRect.top + centerNodeMinWidth;
                        }
                        break;
                    case TAP_RECT:
                        // Moves the whole box. The range check resets the opposite edge at the
                        // page border, so the box slides rather than squashes.
                        checkAndTranslateRectFWithRange(curAnnotRect, dx, dy, dx, dy, scale,pageWidth,pageHeight,dragMode);
                        break;
                    default:
                        break;
                }
                break;
            case INK :
            case STAMP:
                // INK shares the stamp's ratio-locked corner resize, the same arithmetic as
                // scaleStampsAnnotation, and also supports moving the whole box.
                float ratio = curAnnotRect.height()/curAnnotRect.width();
                float scaleValue = dx * ratio;
                if (dragMode != null) {
                    switch (dragMode) {
                        case LEFT_TOP:
                            checkAndTranslateRectFWithRange(curAnnotRect, dx, scaleValue, 0, 0, scale, pageWidth, pageHeight, dragMode);
                            break;
                        case RIGHT_TOP:
                            checkAndTranslateRectFWithRange(curAnnotRect, 0, -scaleValue, dx, 0, scale, pageWidth, pageHeight, dragMode);
                            break;
                        case LEFT_BOTTOM:
                            checkAndTranslateRectFWithRange(curAnnotRect, dx, 0, 0, -scaleValue, scale, pageWidth, pageHeight, dragMode);
                            break;
                        case RIGHT_BOTTOM:
                            checkAndTranslateRectFWithRange(curAnnotRect, 0, 0, dx, scaleValue, scale, pageWidth, pageHeight, dragMode);
                            break;
                        case TAP_RECT:
                            checkAndTranslateRectFWithRange(curAnnotRect, dx, dy, dx, dy, scale,pageWidth,pageHeight,dragMode);
                            break;
                        default:
                            break;
                    }
                }

                break;
            case SQUARE:
            case CIRCLE:
            case LINK:
            case TEXT:
            case SOUND:
            case REDACT:
                // These types resize freely: each corner moves its own two edges by dx and dy, so
                // the aspect ratio can change.
                switch (dragMode){
                    case TAP_RECT:
                        checkAndTranslateRectFWithRange(curAnnotRect, dx, dy, dx, dy, scale,pageWidth,pageHeight,dragMode);
                        break;
                    case LEFT_TOP:
                        checkAndTranslateRectFWithRange(curAnnotRect, dx, dy, 0, 0, scale,pageWidth,pageHeight,dragMode);
                        break;
                    case RIGHT_TOP:
                        checkAndTranslateRectFWithRange(curAnnotRect, 0, dy, dx, 0, scale,pageWidth,pageHeight,dragMode);
                        break;
                    case LEFT_BOTTOM:
                        checkAndTranslateRectFWithRange(curAnnotRect, dx, 0, 0, dy, scale,pageWidth,pageHeight,dragMode);
                        break;
                    case RIGHT_BOTTOM:
                        checkAndTranslateRectFWithRange(curAnnotRect, 0, 0, dx, dy, scale,pageWidth,pageHeight,dragMode);
                        break;
                    default:
                        break;
                }
                break;

            case WIDGET:
                // Widgets are changed only when the object really is a CPDFWidget of one of the
                // listed types; any other widget type keeps its rect.
                if (annotation instanceof CPDFWidget){
                    CPDFWidget widget = (CPDFWidget) annotation;
                    switch (widget.getWidgetType()){
                        case Widget_SignatureFields:
                        case Widget_PushButton:
                        case Widget_ComboBox:
                        case Widget_ListBox:
                        case Widget_TextField:
                        case Widget_CheckBox:
                        case Widget_RadioButton:
                            switch (dragMode){
                                case TAP_RECT:
                                    checkAndTranslateRectFWithRange(curAnnotRect, dx, dy, dx, dy, scale,pageWidth,pageHeight,dragMode);
                                    break;
                                case LEFT_TOP:
                                    checkAndTranslateRectFWithRange(curAnnotRect, dx, dy, 0, 0, scale,pageWidth,pageHeight,dragMode);
                                    break;
                                case RIGHT_TOP:
                                    checkAndTranslateRectFWithRange(curAnnotRect, 0, dy, dx, 0, scale,pageWidth,pageHeight,dragMode);
                                    break;
                                case LEFT_BOTTOM:
                                    checkAndTranslateRectFWithRange(curAnnotRect, dx, 0, 0, dy, scale,pageWidth,pageHeight,dragMode);
                                    break;
                                case RIGHT_BOTTOM:
                                    checkAndTranslateRectFWithRange(curAnnotRect, 0, 0, dx, dy, scale,pageWidth,pageHeight,dragMode);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:

                break;
        }
    }

    // cross product of (p2 - p1) and (p - p1)
    public static float GetCross(PointF p1, PointF p2, PointF p)
    {
        return (p2.x - p1.x) * (p.y - p1.y)
                - (p.x - p1.x) * (p2.y - p1.y);
    }

    /**
     * A, B, C, D must be the corners in order around the shape. Each product is non-negative when
     * p lies between a pair of opposite edge lines, and points on an edge count as inside. For
     * example, with the square (0,0),(10,0),(10,10),(0,10) and p at (5,5), all four crosses are
     * 50, so the result is true. Because only signs are compared, rotated rectangles work too.
     */
    public static boolean isPointInRect(PointF A, PointF B, PointF C, PointF D, PointF p)
    {
        return GetCross(A, B, p) * GetCross(C, D, p) >= 0 && GetCross(B, C, p)
                * GetCross(D, A, p) >= 0;
    }

    /**
     * Handles LINE annotations only. It moves the end points in place by mode, then rebuilds
     * curAnnotRect as their bounding box. Note that dx and dy come after the page size in this
     * signature.
     */
    public static void translateLineAnnotation(CPDFAnnotation annotation, RectF curAnnotRect,
                        PointF startPointF, PointF endPointF,
                        DragMode dragMode,
                        float scale, int pageWidth, int pageHeight, float dx, float dy){
        if (annotation ==null || !annotation.isValid()){
            return;
        }

        if (annotation.getType() != CPDFAnnotation.Type.LINE){
            return;
        }

        switch (dragMode){
            case TAP_RECT:
                // Both points move together. Each check pins the point that left the page to the
                // edge and shifts the other point by the same amount, keeping the line's length
                // and direction. Example: start x -3 and end x 40 become start x 0 and end x 43.
                startPointF.offset(dx,dy);
                endPointF.offset(dx,dy);

                if (startPointF.x <=0){
                    endPointF.offset(-startPointF.x,0);
                    startPointF.x = 0;
                }
                if (startPointF.x >= pageWidth/scale){
                    endPointF.offset(-(startPointF.x - pageWidth/scale),0);
                    startPointF.x = pageWidth/scale;
                }
                if (startPointF.y <=0){
                    endPointF.offset(0,-startPointF.y);
                    startPointF.y = 0;
                }
                if (startPointF.y >= pageHeight/scale){
                    endPointF.offset(0,-(startPointF.y - pageHeight/scale));
                    startPointF.y = pageHeight/scale;
                }
                if (endPointF.x <=0){
                    startPointF.offset(-endPointF.x,0);
                    endPointF.x = 0;
                }
                if (endPointF.x >= pageWidth/scale){
                    startPointF.offset(-(endPointF.x - pageWidth/scale),0);
                    endPointF.x = pageWidth/scale;
                }
                if (endPointF.y <=0){
                    startPointF.offset(0,-endPointF.y);
                    endPointF.y = 0;
                }
                if (endPointF.y >= pageHeight/scale){
                    startPointF.offset(0,-(endPointF.y - pageHeight/scale));
                    endPointF.y = pageHeight/scale;
                }
                break;
            case START_NODE:
                // Only the start point moves, and each coordinate is clamped to the page on its
                // own; the end point stays put.
                startPointF.offset(dx,dy);
                if (startPointF.x <=0){
                    startPointF.x = 0;
                }
                if (startPointF.x >= pageWidth/scale){
                    startPointF.x = pageWidth/scale;
                }
                if (startPointF.y <=0){
                    startPointF.y = 0;
                }
                if (startPointF.y >= pageHeight/scale){
                    startPointF.y = pageHeight/scale;
                }
                break;
            case END_NODE:
                // Mirror of START_NODE for the end point.
                endPointF.offset(dx,dy);
                if (endPointF.x <=0){
                    endPointF.x = 0;
                }
                if (endPointF.x >= pageWidth/scale){
                    endPointF.x = pageWidth/scale;
                }
                if (endPointF.y <=0){
                    endPointF.y = 0;
                }
                if (endPointF.y >= pageHeight/scale){
                    endPointF.y = pageHeight/scale;
                }
                break;
            default:
                break;
        }


        // Begins with an empty rect at the start point and extends it to the end point, so the
        // order of the two points doesn't matter. Start (10,40) and end (30,5) give left 10, top
        // 5, right 30, bottom 40.
        curAnnotRect.set(startPointF.x,startPointF.y,startPointF.x,startPointF.y);
        curAnnotRect.union(endPointF.x,endPointF.y);

    }

    /**
     * Applies a separate delta to each edge on a copy, refuses a move that makes the box too
     * small, clamps the edges that the mode moves to the page, and only then writes the result
     * back.
     */
    private static void checkAndTranslateRectFWithRange(RectF curAnnotRect,
                                                 float leftDelta, float topDelta,
                                                 float rightDelta, float bottomDelta,
                                                 float scale, int pageWidth, int pageHeight, DragMode dragMode){
        RectF tempRect = new RectF(curAnnotRect.left + leftDelta, curAnnotRect.top + topDelta, curAnnotRect.right + rightDelta, curAnnotRect.bottom + bottomDelta);
        // The minimum size is 10/scale page units, for example 5 at scale 2. A too-small result is
        // refused only when the move shrinks the box, meaning rightDelta - leftDelta or
        // bottomDelta - topDelta is negative, so a tiny box can still grow and TAP_RECT is never
        // refused. Example at scale 1: width 12 with LEFT_TOP dx 5 gives width 7 and difference
        // -5, so the rect is left unchanged.
        if (tempRect.width() <= 10/scale || tempRect.height() <= 10/scale){
            if (rightDelta - leftDelta < 0 || bottomDelta - topDelta < 0){
                return;
            }
        }

        // A non-positive page size turns clamping off entirely, as the six-argument
        // translateAnnotation relies on.
        if (pageWidth >0 && pageHeight >0) {
            // Only edges the mode actually moves are pinned. For TAP_RECT the opposite edge is
            // reset from the old width. For example, width 50 with temp left -4 ends at left 0,
            // right 50.
            if (tempRect.left <= 0 && (dragMode == DragMode.TAP_RECT || dragMode == DragMode.LEFT_TOP || dragMode == DragMode.LEFT_BOTTOM)) {
                tempRect.left = 0;
                if (dragMode == DragMode.TAP_RECT){
                    tempRect.right = tempRect.left + curAnnotRect.width();
                }
            }
            if (tempRect.top <= 0 && (dragMode == DragMode.TAP_RECT || dragMode == DragMode.LEFT_TOP || dragMode == DragMode.RIGHT_TOP)) {
                tempRect.top = 0;
                if (dragMode == DragMode.TAP_RECT){
                    tempRect.bottom = tempRect.top + curAnnotRect.height();
                }
            }
            if (tempRect.right >= pageWidth / scale && (dragMode == DragMode.TAP_RECT || dragMode == DragMode.RIGHT_TOP || dragMode == DragMode.RIGHT_BOTTOM)) {
                tempRect.right = pageWidth / scale;
                if (dragMode == DragMode.TAP_RECT){
                    tempRect.left = tempRect.right - curAnnotRect.width();
                }
            }
            if (tempRect.bottom >= pageHeight / scale && (dragMode == DragMode.TAP_RECT || dragMode == DragMode.LEFT_BOTTOM || dragMode == DragMode.RIGHT_BOTTOM)) {
                tempRect.bottom = pageHeight / scale;
                if (dragMode == DragMode.TAP_RECT){
                    tempRect.top = tempRect.bottom - curAnnotRect.height();
                }
            }
        }
        // curAnnotRect is changed only here, after every check has passed.
        curAnnotRect.set(tempRect);
    }

    /**
     * Tests the corner handles in a fixed order, so when handles overlap on a small box the first
     * match wins. Any other point, even one outside the annotation, counts as TAP_RECT.
     */
    public static DragMode touchOnNode(float x, float y,
                                                 RectF leftTopRectF,
                                                 RectF rightTopRectF,
                                                 RectF leftBottomRectF,
                                                 RectF rightBottomRectF){
        if (leftTopRectF.contains(x,y)){
            return DragMode.LEFT_TOP;
        }else if (rightTopRectF.contains(x,y)){
            return DragMode.RIGHT_TOP;
        }else if (leftBottomRectF.contains(x,y)){
            return DragMode.LEFT_BOTTOM;
        }else if (rightBottomRectF.contains(x,y)){
            return DragMode.RIGHT_BOTTOM;
        }
        return DragMode.TAP_RECT;
    }

    /**
     * The start handle is tested first, so on a short line where both handles overlap, the start
     * point is the one dragged.
     */
    public static DragMode touchLineOnNode(float x, float y, RectF startPointF, RectF endPointF){
        if (startPointF.contains(x,y)){
            return DragMode.START_NODE;
        }else if (endPointF.contains(x,y)){
            return DragMode.END_NODE;
        }
        return DragMode.TAP_RECT;
    }

    /**
     * Tests left, right, top and bottom in that order; a touch outside all four moves the whole
     * free-text box.
     */
    public static DragMode touchFreetextOnNode(float x, float y,
                                               RectF leftCenterRectF,
                                               RectF rightCenterRectF,
                                               RectF topCenterRectF,
                                               RectF bottomCenterRectF){
        if (leftCenterRectF.contains(x,y)){
            return DragMode.LEFT_CENTER_NODE;
        }else if (rightCenterRectF.contains(x,y)){
            return DragMode.RIGHT_CENTER_NODE;
        }else if (topCenterRectF.contains(x,y)){
            return DragMode.TOP_CENTER_NODE;
        }else if (bottomCenterRectF.contains(x,y)){
            return DragMode.BOTTOM_CENTER_NODE;
        }
        return DragMode.TAP_RECT;
    }


}
