/*
 * Decides what a touch at (x, y) hits on an editing rectangle and returns the result as an
 * EditDragMode. Candidates are tested in a fixed priority: the text cursor, then the four
 * edge-midpoint handles, then the four corners, then the rectangle body; the first match wins, and
 * NONE is returned otherwise. The method is static and keeps no state, and x, y, rect and
 * cursorRect must share one coordinate space.
 */
package com.bririzo.ui.edit;

import android.graphics.RectF;

public class CPDFEditPageDragHelper {


    /**
     * Possible touchNode results; TAP_CURSOR is only returned when showCursor is true, and NONE
     * means the point lies outside every hit area.
     */
    public enum EditDragMode {
        TAP_RECT,
        LEFT,
        TOP,
        RIGHT,
        BOTTOM,
        LEFT_TOP,
        RIGHT_TOP,
        LEFT_BOTTOM,
        RIGHT_BOTTOM,
        TAP_CURSOR,
        NONE
    }



    /**
     * 判断手指落在哪个区域（光标、四边中点、四角、矩形内部）
     *
     * @param handleSize 边界点大小
     */
    public static EditDragMode touchNode(float x,
                                         float y,
                                         RectF rect,
                                         float handleSize,
                                         int handleExpand,
                                         boolean showCursor,
                                         RectF cursorRect,
                                         int rotation,
                                         RectF pageRectF,
                                         float scale,
                                         boolean enable4BordersAroundMouse) {

        // The cursor wins over any handle or body area it overlaps; cursorRect is only
        // dereferenced here, so it may be null when showCursor is false but not otherwise.
        if(showCursor) {
            if (cursorRect.contains(x, y)) {
                return EditDragMode.TAP_CURSOR;
            }
        }


        // At 90 or 270 degrees the top and bottom midpoints are tried before left and right,
        // otherwise the reverse; the order only matters where boxes overlap, as on a rect smaller
        // than its handles. Each midpoint box is a square of side handleSize + 2 * handleExpand
        // centred on the edge midpoint: handleSize 20, handleExpand 10, top 100 and centerX 200
        // give (180, 80, 220, 120).
        if (rotation == 90 || rotation == 270) {
            //top
            RectF rectCorner = new RectF(rect.centerX() - handleSize / 2f - handleExpand,
                    rect.top - handleSize / 2f - handleExpand,
                    rect.centerX() + handleSize / 2f + handleExpand,
                    rect.top + handleSize / 2f + handleExpand);
            if (rectCorner.contains(x, y)) {
                return EditDragMode.TOP;
            }
            //bottom
            rectCorner = new RectF(rect.centerX() - handleSize / 2f - handleExpand,
                    rect.bottom - handleSize / 2f - handleExpand,
                    rect.centerX() + handleSize / 2f + handleExpand,
                    rect.bottom + handleSize / 2f + handleExpand);
            if (rectCorner.contains(x, y)) {
                return EditDragMode.BOTTOM;
            }
            //left
            rectCorner = new RectF(rect.left - handleSize / 2f - handleExpand,
                    rect.centerY() - handleSize / 2f - handleExpand,
                    rect.left + handleSize / 2f + handleExpand,
                    rect.centerY() + handleSize / 2f + handleExpand);
            if (rectCorner.contains(x, y)) {
                return EditDragMode.LEFT;
            }
            //right
            rectCorner = new RectF(rect.right - handleSize / 2f - handleExpand,
                    rect.centerY() - handleSize / 2f - handleExpand,
                    rect.right + handleSize / 2f + handleExpand,
                    rect.centerY() + handleSize / 2f + handleExpand);
            if (rectCorner.contains(x, y)) {
                return EditDragMode.RIGHT;
            }

        }else {
            //left
            RectF rectCorner = new RectF(rect.left - handleSize / 2f - handleExpand,
                    rect.centerY() - handleSize / 2f - handleExpand,
                    rect.left + handleSize / 2f + handleExpand,
                    rect.centerY() + handleSize / 2f + handleExpand);
            if (rectCorner.contains(x, y)) {
                return EditDragMode.LEFT;
            }
            //right
            rectCorner = new RectF(rect.right - handleSize / 2f - handleExpand,
                    rect.centerY() - handleSize / 2f - handleExpand,
                    rect.right + handleSize / 2f + handleExpand,
                    rect.centerY() + handleSize / 2f + handleExpand);
            if (rectCorner.contains(x, y)) {
                return EditDragMode.RIGHT;
            }
            //top
            rectCorner = new RectF(rect.centerX() - handleSize / 2f - handleExpand,
                    rect.top - handleSize / 2f - handleExpand,
                    rect.centerX() + handleSize / 2f + handleExpand,
                    rect.top + handleSize / 2f + handleExpand);
            if (rectCorner.contains(x, y)) {
                return EditDragMode.TOP;
            }
            //bottom
            rectCorner = new RectF(rect.centerX() - handleSize / 2f - handleExpand,
                    rect.bottom - handleSize / 2f - handleExpand,
                    rect.centerX() + handleSize / 2f + handleExpand,
                    rect.bottom + handleSize / 2f + handleExpand);
            if (rectCorner.contains(x, y)) {
                return EditDragMode.BOTTOM;
            }
        }
        float cornerSize = handleSize / 2f;

        float leftOffset;
        float topOffset;
        float rightOffset;
        float bottomOffset;
        // The offsets set how far a corner box reaches left, up, right and down from the corner
        // point; in this branch any of them can grow to six times cornerSize.
        if(!enable4BordersAroundMouse) {
            // 自适应大小
            boolean hitLeftHandle = false;
            boolean hitRightHandle = false;
            boolean hitTopHandle = false;
            boolean hitBottomHandle = false;
            // Without pageRectF every flag stays false, so all factors are 1 and the result
            // matches the enable4BordersAroundMouse branch.
            if (pageRectF != null) {
                int width = (int) (pageRectF.width() * scale);
                int height = (int) (pageRectF.height() * scale);
                // Page size is the page rect times scale, truncated to int; a rect side counts as
                // near a border when it lies within 50 of 0 or of that size.
                hitLeftHandle = rect.left < 50;
                hitTopHandle = rect.top < 50;
                hitRightHandle = rect.right > (width - 50);
                hitBottomHandle = rect.bottom > (height - 50);
            }
            boolean touchLeft = false;
            boolean touchTop = false;
            boolean touchRight = false;
            boolean touchBottom = false;
            if (pageRectF != null) {
                int width = (int) (pageRectF.width() * scale);
                int height = (int) (pageRectF.height() * scale);
                // The touch needs only to lie within 100 of the same border, a wider band than the
                // rect's 50.
                touchLeft = x < 100;
                touchTop = y < 100;
                touchRight = x > (width - 100);
                touchBottom = y > (height - 100);
            }
            // A factor becomes 6 only when both the rect side and the touch are near the same
            // border; otherwise it stays 1.
            float hitLeftHandleFactor = (hitLeftHandle && touchLeft) ? 6 : 1;
            float hitTopHandleFactor = (hitTopHandle && touchTop) ? 6 : 1;
            float hitRightHandleFactor = (hitRightHandle && touchRight) ? 6 : 1;
            float hitBottomHandleFactor = (hitBottomHandle && touchBottom) ? 6 : 1;

            // 矩形贴近页面边缘且手指靠近该边缘时，向内侧扩大角点的触摸区域
            leftOffset = cornerSize * hitRightHandleFactor;
            topOffset = cornerSize * hitBottomHandleFactor;
            rightOffset = cornerSize * hitLeftHandleFactor;
            bottomOffset = cornerSize * hitTopHandleFactor;
        }else{
            leftOffset = cornerSize;
            topOffset = cornerSize;
            rightOffset = cornerSize;
            bottomOffset = cornerSize;
        }

        //top
        RectF rectLeftTop = new RectF(rect.left - leftOffset - handleExpand,
                rect.top - topOffset - handleExpand,
                rect.left + rightOffset + handleExpand,
                rect.top + bottomOffset + handleExpand);
        // Corners are tried as left-top, right-top, left-bottom, right-bottom with the same four
        // offsets, so on a narrow rect overlapping boxes resolve to the earlier corner.
        if (rectLeftTop.contains(x, y)) {
            return EditDragMode.LEFT_TOP;
        }
        //top
        RectF rectRightTop = new RectF(rect.right - leftOffset - handleExpand,
                rect.top - topOffset - handleExpand,
                rect.right + rightOffset + handleExpand,
                rect.top + bottomOffset + handleExpand);
        if (rectRightTop.contains(x, y)) {
            return EditDragMode.RIGHT_TOP;
        }


        //Bottom
        RectF rectLeftBottom = new RectF(rect.left - leftOffset - handleExpand,
                rect.bottom - topOffset - handleExpand,
                rect.left + rightOffset + handleExpand,
                rect.bottom + bottomOffset + handleExpand);

        // For bottom corners topOffset still sets the upward reach, so the bottom factor stretches
        // these boxes up into the rect.
        if (rectLeftBottom.contains(x, y)) {
            return EditDragMode.LEFT_BOTTOM;
        }

        //Bottom
        RectF rectRightBottom = new RectF(rect.right - leftOffset - handleExpand,
                rect.bottom - topOffset - handleExpand,
                rect.right + rightOffset + handleExpand,
                rect.bottom + bottomOffset + handleExpand);

        if (rectRightBottom.contains(x, y)) {
            return EditDragMode.RIGHT_BOTTOM;
        }



        // The body is tested last, so touches on handle areas inside it resolve to the handle;
        // RectF.contains excludes the right and bottom edges and is false for an empty rect.
        if (rect.contains(x, y)) {
            return EditDragMode.TAP_RECT;
        }

        return EditDragMode.NONE;
    }

}
