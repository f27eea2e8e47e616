package com.bririzo.ui.proxy;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import com.bririzo.core.annotation.CPDFStampAnnotation;

public class CPDFStampAnnotImpl extends CPDFAnnotDefaultImpl {

    int distance = 100;

    private RectF rotateBitmapRect = new RectF();

    private boolean isRotating = false;

    /**
     * During rotation this holds the absolute angle in degrees taken from the finger position, not
     * a sum of steps.
     */
    private float totalAddAngle = 0;

    private boolean enableRotate = false;

    // 水印的4个顶点坐标，控制点以左上角为0rotate计算
    PointF[] ptArr = new PointF[4];

    RectF verticeNode0 = new RectF();

    RectF verticeNode1 = new RectF();

    RectF verticeNode2 = new RectF();

    RectF verticeNode3 = new RectF();

    PointF topCenter = new PointF();

    PointF center = new PointF();

    // offset accumulated while dragging, applied to the source rect on release
    RectF offSourceRect = new RectF(0, 0, 0, 0);

    /**
     * This is the smallest side length a corner drag may shrink the stamp to.
     */
    float minWH = 20;

    /**
     * This is the angle before the current rotate step, used to roll back when the rotated corners
     * fail checkVertices.
     */
    float oldRotation = 0;

    /**
     * This is the finger's distance to the corner opposite the one being dragged, as of the last
     * accepted event.
     */
    float lastDistance = 0;

    boolean onDrawUpdateAp = true;

    boolean isScale = true;

    /**
     * This converts a page-space point to view coordinates using the unzoomed page size and then
     * the current zoom. For example, a converted point (50, 80) at scale 1.5 becomes (75, 120).
     */
    public PointF convertPointFromPage(float x, float y) {
        PointF point = new PointF();
        RectF pageNoZoomRectF = readerView.getPageNoZoomSize(pageView.getPageNum());
        point.set(pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRectF.width(), pageNoZoomRectF.height(), new PointF(x,y)));
        float scale = pageView.getScaleValue();
        float x1 = point.x * scale;
        float y1 = point.y * scale;
        return new PointF(x1, y1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float scale = 1f;
        if (pageView != null){
            scale = pageView.getScaleValue();
        }
        RectF pageNoZoomRectF = readerView.getPageNoZoomSize(pageView.getPageNum());
        RectF rectF = pdfAnnotation.getSourceRect();
        // A source rect that is missing or under 1 unit wide or tall is replaced by the annotation
        // rect, so the rotate and resize maths below always has a usable base rectangle.
        if(rectF == null || Math.abs(rectF.width()) < 1 || Math.abs(rectF.height()) < 1){
            pdfAnnotation.setSourceRect(pdfAnnotation.getRect());
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onDrawUpdateAp = true;
                isScale = false;
                // A touch inside the rotate handle, when rotation is enabled, starts a rotation.
                // Any other touch is tested against the frame for a move or a corner resize.
                if (!enableRotate || rotateBitmapRect == null || !rotateBitmapRect.contains(event.getX(), event.getY())) {
                    if (focusedAnnotationDrawArea != null && focusedAnnotationDrawArea.contains(event.getX(), event.getY())) {
                        // The node rects are passed in the order 0, 3, 1, 2.
                        dragMode = CPDFAnnotationDragHelper.touchOnNode(event.getX(), event.getY(), verticeNode0, verticeNode3, verticeNode1, verticeNode2);
                        oldRawX = event.getRawX();
                        oldRawY = event.getRawY();
                        switch (dragMode) {
                            case LEFT_TOP:
                                // The resize baseline is the finger's distance to the opposite
                                // corner of the focused frame. Later moves compare against it to
                                // tell growing from shrinking.
                                lastDistance = getDistance(new PointF(event.getX(), event.getY()), focusVerticesArr[2]);
                                break;
                            case LEFT_BOTTOM:
                                lastDistance = getDistance(new PointF(event.getX(), event.getY()), focusVerticesArr[3]);
                                break;
                            case RIGHT_TOP:
                                lastDistance = getDistance(new PointF(event.getX(), event.getY()), focusVerticesArr[1]);
                                break;
                            case RIGHT_BOTTOM:
                                lastDistance = getDistance(new PointF(event.getX(), event.getY()), focusVerticesArr[0]);
                                break;
                        }
                        if (dragMode == CPDFAnnotationDragHelper.DragMode.LEFT_TOP ||
                                dragMode == CPDFAnnotationDragHelper.DragMode.LEFT_BOTTOM ||
                                dragMode == CPDFAnnotationDragHelper.DragMode.RIGHT_TOP ||
                                dragMode == CPDFAnnotationDragHelper.DragMode.RIGHT_BOTTOM) {
                            // Attribute-change listening is turned off only for corner resizes,
                            // not for a plain move.
                            pdfAnnotation.disableListenAttrChanged(true);
                        }
                        dismissContextMenu(readerView);
                        if(readerView != null) {
                            // Any pending attribute update job is cancelled so it cannot apply old
                            // values during the new gesture.
                            readerView.cancelJob(updateAnnotAttrTask);
                        }
                        if((dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier)
                                || (dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                            updateMagnifier(event.getX(), event.getY());
                            showMagnifierWindow();
                        }
                        return true;
                    } else {
                        // A touch outside the frame is not consumed, so it can reach other
                        // handlers.
                        return false;
                    }
                } else {
                    isRotating = true;
                    oldRawX = event.getRawX();
                    oldRawY = event.getRawY();
                    // The rotation starts from the stamp's current rotation. Move events then
                    // replace it with the absolute finger angle.
                    totalAddAngle = (float) pdfAnnotation.getRotation();

                    RectF sourceRect = pdfAnnotation.getSourceRect();
                    topCenter.x = sourceRect.centerX();
                    topCenter.y = sourceRect.top;
                    topCenter = convertPointFromPage(topCenter.x,topCenter.y);

                    RectF rect = pdfAnnotation.getRect();
                    center.set((rect.centerX()), (rect.centerY()));
                    // The rect center is the pivot for the finger angle and must be in view
                    // coordinates like the touch points.
                    center = convertPointFromPage(center.x, center.y);
                    pdfAnnotation.disableListenAttrChanged(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                isScale = false;
                if (isRotating) {
                    // While rotating, onDrawUpdateAp is false. It goes back to true on up and on
                    // the next down.
                    onDrawUpdateAp = false;
                    oldRotation = totalAddAngle;
                    // The angle is measured around the screen-space pivot `center`, one branch per
                    // quadrant, with screen y growing downward. Examples with the touch 10 units
                    // off the center: up-left (dx=-10, dy=-10) gives 90-45=45; up-right gives -45;
                    // down-left gives 90+45=135; down-right gives 270-45=225.
                    if (event.getX() <= center.x && event.getY() <= center.y) {
                        // A touch straight above the center would divide by zero inside atan, so
                        // it is pinned to 0 here and to 180 in the lower half.
                        if (Math.abs(event.getX() - center.x) < 0.001) {
                            totalAddAngle = 0;
                        } else {
                            totalAddAngle = (float) (90 - Math.atan(Math.abs((event.getY() - center.y) / (event.getX() - center.x))) / Math.PI * 180);
                        }
                    } else if (event.getX() > center.x && event.getY() <= center.y) {
                        totalAddAngle = -(float) (90 - Math.atan(Math.abs((event.getY() - center.y) / (event.getX() - center.x))) / Math.PI * 180);
                    } else if (event.getX() <= center.x && event.getY() > center.y) {
                        if (Math.abs(event.getX() - center.x) < 0.001) {
                            totalAddAngle = 180;
                        } else {
                            totalAddAngle = (float) (90 + Math.atan(Math.abs((event.getY() - center.y) / (event.getX() - center.x))) / Math.PI * 180);
                        }
                    } else if (event.getX() > center.x && event.getY() > center.y) {
                        totalAddAngle = (float) (270 - Math.atan(Math.abs((event.getY() - center.y) / (event.getX() - center.x))) / Math.PI * 180);
                    }
                    RectF sourceRect = pdfAnnotation.getSourceRect();
                    PointF centerPoint = new PointF(sourceRect.centerX(), sourceRect.centerY());
                    PointF ptLefttop = new PointF(sourceRect.left, sourceRect.top);
                    PointF ptLeftBottom = new PointF(sourceRect.left, sourceRect.bottom);
                    PointF ptRightBottom = new PointF(sourceRect.right, sourceRect.bottom);
                    PointF ptRightTop = new PointF(sourceRect.right, sourceRect.top);

                    // The angle is cut to whole degrees before it is applied, so 44.9 rotates by
                    // 44. setCurrentRotation receives the same truncated value.
                    float addAngle = (int)totalAddAngle;
                    double rad = (float) (addAngle / 180.0 * Math.PI);
                    PointF rotateLefttop = new PointF();
                    // This is the standard 2D rotation of a corner about the source-rect center:
                    // x' = cos·dx − sin·dy + cx, y' = sin·dx + cos·dy + cy.
                    rotateLefttop.x = (float) (Math.cos(rad) * (ptLefttop.x - centerPoint.x) - Math.sin(rad) * (ptLefttop.y - centerPoint.y) + centerPoint.x);
                    rotateLefttop.y = (float) (Math.sin(rad) * (ptLefttop.x - centerPoint.x) + Math.cos(rad) * (ptLefttop.y - centerPoint.y) + centerPoint.y);

                    PointF rotateLeftBottom = new PointF();
                    rotateLeftBottom.x = (float) (Math.cos(rad) * (ptLeftBottom.x - centerPoint.x) - Math.sin(rad) * (ptLeftBottom.y - centerPoint.y) + centerPoint.x);
                    rotateLeftBottom.y = (float) (Math.sin(rad) * (ptLeftBottom.x - centerPoint.x) + Math.cos(rad) * (ptLeftBottom.y - centerPoint.y) + centerPoint.y);

                    PointF rotateRightBottom = new PointF();
                    rotateRightBottom.x = (float) (Math.cos(rad) * (ptRightBottom.x - centerPoint.x) - Math.sin(rad) * (ptRightBottom.y - centerPoint.y) + centerPoint.x);
                    rotateRightBottom.y = (float) (Math.sin(rad) * (ptRightBottom.x - centerPoint.x) + Math.cos(rad) * (ptRightBottom.y - centerPoint.y) + centerPoint.y);

                    PointF rotateRightTop = new PointF();
                    rotateRightTop.x = (float) (Math.cos(rad) * (ptRightTop.x - centerPoint.x) - Math.sin(rad) * (ptRightTop.y - centerPoint.y) + centerPoint.x);
                    rotateRightTop.y = (float) (Math.sin(rad) * (ptRightTop.x - centerPoint.x) + Math.cos(rad) * (ptRightTop.y - centerPoint.y) + centerPoint.y);

                    // The current vertices and ptArr are saved before being overwritten, so a
                    // failed checkVertices can put back both arrays and the previous angle.
                    saveVerticesArr();
                    savePtArr();
                    // The order in ptArr is left-top, left-bottom, right-bottom, right-top.
                    // verticesArr uses the same index order, and later code relies on index 0
                    // being opposite 2 and index 1 being opposite 3.
                    ptArr = new PointF[4];
                    ptArr[0] = rotateLefttop;
                    ptArr[1] = rotateLeftBottom;
                    ptArr[2] = rotateRightBottom;
                    ptArr[3] = rotateRightTop;
                    verticesArr[0].x = rotateLefttop.x;
                    verticesArr[0].y = rotateLefttop.y;
                    verticesArr[1].x = rotateLeftBottom.x;
                    verticesArr[1].y = rotateLeftBottom.y;
                    verticesArr[2].x = rotateRightBottom.x;
                    verticesArr[2].y = rotateRightBottom.y;
                    verticesArr[3].x = rotateRightTop.x;
                    verticesArr[3].y = rotateRightTop.y;
                    // The check runs on the freshly rotated page-space corners, before they are
                    // converted to view space. When it fails, the angle falls back to the one from
                    // the last accepted move.
                    if(!checkVertices()){
                        restoreVerticesArr();
                        restorePtArr();
                        totalAddAngle = oldRotation;
                        return true;
                    }
                    // Only after the check passes are the vertices turned into view coordinates
                    // for drawing.
                    verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRectF.width(), pageNoZoomRectF.height(), verticesArr[0]);
                    verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRectF.width(), pageNoZoomRectF.height(), verticesArr[1]);
                    verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRectF.width(), pageNoZoomRectF.height(), verticesArr[2]);
                    verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRectF.width(), pageNoZoomRectF.height(), verticesArr[3]);

                    setCurrentRotation((int) totalAddAngle);
                    setCurrentVerticesArr(ptArr);

                    RectF rotateRect = new RectF();
                    // The bounding box takes the largest y as top and the smallest as bottom. It
                    // is built in that order before convertRectFromPage turns it into the
                    // view-space `area`.
                    rotateRect.left = Math.min(Math.min(this.ptArr[0].x, this.ptArr[1].x), Math.min(this.ptArr[2].x, this.ptArr[3].x));
                    rotateRect.right = Math.max(Math.max(this.ptArr[0].x, this.ptArr[1].x), Math.max(this.ptArr[2].x, this.ptArr[3].x));
                    rotateRect.top = Math.max(Math.max(this.ptArr[0].y, this.ptArr[1].y), Math.max(this.ptArr[2].y, this.ptArr[3].y));
                    rotateRect.bottom = Math.min(Math.min(this.ptArr[0].y, this.ptArr[1].y), Math.min(this.ptArr[2].y, this.ptArr[3].y));
                    area = new RectF(rotateRect.left, rotateRect.top, rotateRect.right, rotateRect.bottom);
                    area = pdfPage.convertRectFromPage(readerView.isCropMode(), pageNoZoomRectF.width(), pageNoZoomRectF.height(), area);
                    setCurrentSourceRect(null);
                    updateAnnotRotateMoveAttr();
                } else {
                    // Raw screen deltas are divided by the zoom, so at scale 2 a 10-pixel move
                    // becomes 5 unzoomed units.
                    float deltaX = (event.getRawX() - oldRawX) / scale;
                    float deltaY = (event.getRawY() - oldRawY) / scale;
                    if (pdfAnnotation != null && pdfAnnotation.isValid() && canModify) {
                        if (dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT) {
                            RectF rectF1 = CPDFAnnotationDragHelper.translateStampsAnnotation(
                                    pdfAnnotation,
                                    area,
                                    dragMode,
                                    deltaX,
                                    deltaY,
                                    scale,
                                    pageView.getWidth(),
                                    pageView.getHeight(),
                                    verticesArr);
                            // A null result from the translate helper adds nothing, so the
                            // accumulated offset stays as it was.
                            if(rectF1 != null){
                                offSourceRect.left += rectF1.left;
                                offSourceRect.top += rectF1.top;
                                offSourceRect.right += rectF1.right;
                                offSourceRect.bottom += rectF1.bottom;
                            }
                        } else {
                            // The rotation is normalised into 0..359 so the branch tests below
                            // match. For example, -90 % 360 = -90, which becomes 270.
                            int rotation = (pdfAnnotation.getRotation()) %360;
                            if(rotation < 0){
                                rotation +=  360;
                            }
                            // 保存数据，后续查找落在范围内时回退使用
                            saveVerticesArr();
                            if (dragMode == CPDFAnnotationDragHelper.DragMode.LEFT_TOP) {
                                CPDFAnnotationDragHelper.isPointInRect(verticesArr[0], verticesArr[1], verticesArr[2], verticesArr[3],
                                        new PointF(verticesArr[0].x + event.getRawX() - oldRawX, verticesArr[0].y + event.getRawY() - oldRawY));
                                double d = Math.sqrt((event.getRawX() - oldRawX) * (event.getRawX() - oldRawX) + (event.getRawY() - oldRawY) * (event.getRawY() - oldRawY));
                                float dLastDistance = getDistance(new PointF(event.getX(), event.getY()), focusVerticesArr[2]);
                                boolean b = false;
                                // `b` is true when the finger moved closer to the opposite corner,
                                // meaning the stamp is shrinking. The minimum-size checks below
                                // apply only in that case.
                                if(dLastDistance < lastDistance){
                                    b = true;
                                }
                                // This is the change in finger-to-opposite-corner distance since
                                // the last event, in unzoomed units.
                                float distance = Math.abs(dLastDistance - lastDistance) / scale;
                                RectF sourceRect = pdfAnnotation.getSourceRect();
                                // v is width/height of the source rect, and v/√(v²+1) is the width
                                // share of the diagonal. For a 200×100 stamp, v=2 and the factor
                                // is 2/2.236≈0.894, so a 10-unit diagonal change gives
                                // deltaDistance≈8.94.
                                float v = Math.abs(sourceRect.width() / sourceRect.height());
                                double sqrt = Math.sqrt(v * v + 1);
                                float deltaDistance = (float) (distance * (v / sqrt));
                                // The baseline is updated on every move, so each event applies
                                // only its own increment.
                                lastDistance = dLastDistance;
                                float movedX = 0;
                                float movedY = 0;
                                // At 0, 90, 180 and 270 degrees the edges are axis-aligned, so
                                // edge coordinates are shifted directly. Any other angle goes
                                // through the line-intersection path below.
                                if (rotation % 90 == 0) {
                                    if (rotation == 0) {
                                        // movedX is half the step, and movedY scales it by the
                                        // current width/height ratio of the vertices so the aspect
                                        // ratio holds. With deltaDistance 8.94 and a 200×100 box,
                                        // movedX=4.47 and movedY=8.94.
                                        movedY = (float) (deltaDistance / 2 * Math.abs((verticesArr[3].x - verticesArr[0].x) / (verticesArr[1].y - verticesArr[0].y)));
                                        movedX = (float) (deltaDistance / 2);
                                        // When growing (!b) the dragged corner and its two
                                        // neighbouring edges move outward. When shrinking they
                                        // move inward by the same amounts.
                                        if(!b){
                                            verticesArr[0].x += -movedY;
                                            verticesArr[0].y += -movedX;
                                            verticesArr[1].x += -movedY;
                                            verticesArr[3].y += -movedX;
                                        }else {
                                            verticesArr[0].x += movedY;
                                            verticesArr[0].y += movedX;
                                            verticesArr[1].x += movedY;
                                            verticesArr[3].y += movedX;
                                        }
                                    } else if (rotation == 180) {
                                        movedY = (float) (deltaDistance / 2 * Math.abs((verticesArr[3].x - verticesArr[0].x) / (verticesArr[1].y - verticesArr[0].y)));
                                        movedX = (float) (deltaDistance / 2);
                                        if(!b) {
                                            verticesArr[0].x += movedY;
                                            verticesArr[0].y += movedX;
                                            verticesArr[1].x += movedY;
                                            verticesArr[3].y += movedX;
                                        }else {
                                            verticesArr[0].x += -movedY;
                                            verticesArr[0].y += -movedX;
                                            verticesArr[1].x += -movedY;
                                            verticesArr[3].y += -movedX;
                                        }
                                    } else if (rotation == 90) {
                                        movedY = (float) (deltaDistance / 2 * Math.abs((verticesArr[3].y - verticesArr[0].y) / (verticesArr[1].x - verticesArr[0].x)));
                                        movedX = (float) (deltaDistance / 2);
                                        if(!b) {
                                            verticesArr[0].x += -movedX;
                                            verticesArr[0].y += movedY;
                                            verticesArr[1].y += movedY;
                                            verticesArr[3].x += -movedX;
                                        }else {
                                            verticesArr[0].x += movedX;
                                            verticesArr[0].y += -movedY;
                                            verticesArr[1].y += -movedY;
                                            verticesArr[3].x += movedX;
                                        }
                                    } else if (rotation == 270) {
                                        movedY = (float) (deltaDistance / 2 * Math.abs((verticesArr[3].y - verticesArr[0].y) / (verticesArr[1].x - verticesArr[0].x)));
                                        movedX = (float) (deltaDistance / 2);
                                        if(!b) {
                                            verticesArr[0].x += movedX;
                                            verticesArr[0].y += -movedY;
                                            verticesArr[1].y += -movedY;
                                            verticesArr[3].x += movedX;
                                        }else {
                                            verticesArr[0].x += -movedX;
                                            verticesArr[0].y += movedY;
                                            verticesArr[1].y += movedY;
                                            verticesArr[3].x += -movedX;
                                        }
                                    }
                                    // When shrinking, the step is accepted only if each side would
                                    // stay at least minWH after one more step of the same size.
                                    // Growing skips the size test, but checkVertices must still
                                    // pass in both cases.
                                    if (((rotation == 0 && !(verticesArr[0].x + movedY + minWH > verticesArr[3].x) && !(verticesArr[0].y + movedX + minWH > verticesArr[1].y))
                                            || (rotation == 90 && !(verticesArr[0].x + movedX + minWH > verticesArr[1].x) && !(verticesArr[3].y + minWH > verticesArr[0].y - movedY))
                                            || (rotation == 180 && !(verticesArr[0].x - movedY - minWH < verticesArr[3].x) && !(verticesArr[0].y - movedX - minWH < verticesArr[1].y))
                                            || (rotation == 270 && !(verticesArr[0].x - movedX - minWH < verticesArr[1].x) && !(verticesArr[0].y + movedY + minWH > verticesArr[3].y))
                                            || !b) && checkVertices()) {
                                        updateScale(event);
                                    } else {
                                        // On rejection the saved vertices come back, and the raw
                                        // position is re-anchored so the next delta does not
                                        // include the refused movement.
                                        restoreVerticesArr();
                                        oldRawX = event.getRawX();
                                        oldRawY = event.getRawY();
                                        if (pageView != null) {
                                            pageView.invalidate();
                                        }
                                    }
                                    return true;
                                }else {
                                    // Angled path: the dragged corner slides along the diagonal
                                    // through its opposite corner. The two adjacent corners are
                                    // then found as intersections of perpendicular lines, which
                                    // keeps the shape a rectangle.
                                    float k;
                                    // The sign of deltaDistance is set per quadrant of the
                                    // rotation, and in some quadrants by which way the diagonal
                                    // leans, so that a positive x step along the diagonal grows or
                                    // shrinks the box as the finger intends.
                                    if (rotation > 0 && rotation < 90) {
                                        if(!b) {
                                            deltaDistance *= -1;
                                        }
                                    } else if (rotation > 270 && rotation < 360) {
                                        if (verticesArr[2].x < verticesArr[0].x) {
                                            deltaDistance *= -1;
                                        }
                                        if(!b) {
                                            deltaDistance *= -1;
                                        }
                                    } else if (rotation > 90 && rotation < 180) {
                                        if (verticesArr[0].x < verticesArr[2].x) {
                                            deltaDistance *= -1;
                                        }
                                        if(b) {
                                            deltaDistance *= -1;
                                        }
                                    } else if(b) {
                                        deltaDistance *= -1;
                                    }
                                    // k is the slope of the 0–2 diagonal. Because this path runs
                                    // only when the rotation is not a multiple of 90, the diagonal
                                    // is not vertical.
                                    k = (float) ((verticesArr[2].y - verticesArr[0].y) / (verticesArr[2].x - verticesArr[0].x));

                                    // The step along the diagonal is turned into an x offset d0,
                                    // and y follows from the slope, so the new corner stays on the
                                    // diagonal.
                                    float d0 = modifyDistance(k, (float) deltaDistance);
                                    float p0y = verticesArr[0].y + k * (verticesArr[0].x + d0 - verticesArr[0].x);
                                    float p0x = verticesArr[0].x + d0;
                                    verticesArr[0].y = p0y;
                                    verticesArr[0].x = p0x;
                                    // new k
                                    k = (float) ((verticesArr[2].y - verticesArr[1].y) / (verticesArr[2].x - verticesArr[1].x));
                                    // k1 is perpendicular to edge 1–2. The new vertex 1 is where
                                    // the line through the new vertex 0 with slope k1 meets the
                                    // line through the old vertex 1 with slope k.
                                    float k1 = -1 / k;
                                    float p1x = (float) ((p0y - verticesArr[1].y - k1 * p0x + k * verticesArr[1].x) / (k - k1));
                                    float p1y = p0y + k1 * (p1x - p0x);
                                    verticesArr[1].x = p1x;
                                    verticesArr[1].y = p1y;
                                    k = (float) ((verticesArr[3].y - verticesArr[2].y) / (verticesArr[3].x - verticesArr[2].x));
                                    k1 = -1 / k;
                                    // Vertex 3 is likewise the meeting point of the perpendicular
                                    // through the new vertex 0 and the 2–3 edge line.
                                    // verticesArr[0].y already equals p0y at this point.
                                    float px3 = (float) ((verticesArr[0].y - k1 * p0x - verticesArr[2].y + k * verticesArr[2].x) / (k - k1));
                                    float py3 = verticesArr[2].y + k * (px3 - verticesArr[2].x);
                                    verticesArr[3].x = px3;
                                    verticesArr[3].y = py3;
                                    float distance1 = getDistance(verticesArr[0], verticesArr[1]);
                                    float distance2 = getDistance(verticesArr[0], verticesArr[3]);
                                    // After the move, both sides touching the dragged corner must
                                    // be at least minWH long when shrinking, and checkVertices
                                    // must hold. Otherwise the previous vertices are restored.
                                    if (((!(distance1 < minWH) && !(distance2 < minWH)) || !b) && checkVertices()) {
                                        updateScale(event);
                                        return true;
                                    }
                                    restoreVerticesArr();
                                    oldRawX = event.getRawX();
                                    oldRawY =  event.getRawY();
                                    if(pageView != null) {
                                        pageView.invalidate();
                                    }
                                    return true;
                                }
                            }  else if(dragMode == CPDFAnnotationDragHelper.DragMode.LEFT_BOTTOM) {

                                // This mirrors the left-top case for vertex 1. The opposite corner
                                // is focusVerticesArr[3] and the diagonal runs 1–3.
                                CPDFAnnotationDragHelper.isPointInRect(verticesArr[0], verticesArr[1], verticesArr[2], verticesArr[3],
                                        new PointF(verticesArr[1].x + event.getRawX() - oldRawX, verticesArr[1].y + event.getRawY() - oldRawY));
                                double d = Math.sqrt((event.getRawX() - oldRawX) * (event.getRawX() - oldRawX) + (event.getRawY() - oldRawY) * (event.getRawY() - oldRawY));
                                float dLastDistance = getDistance(new PointF(event.getX(), event.getY()), focusVerticesArr[3]);
                                boolean b = false;
                                if(dLastDistance < lastDistance){
                                    b = true;
                                }
                                float distance = Math.abs(dLastDistance - lastDistance) / scale;
                                RectF sourceRect = pdfAnnotation.getSourceRect();
                                float v = Math.abs(sourceRect.width()/sourceRect.height());
                                double sqrt = Math.sqrt(v * v + 1);
                                float deltaDistance = (float) (distance * (v/sqrt));
                                lastDistance = dLastDistance;
                                float movedX = 0;
                                float movedY = 0;
                                if (rotation % 90 == 0) {
                                    if (rotation == 0) {
                                        movedY = (float) (deltaDistance / 2 * Math.abs((verticesArr[3].x - verticesArr[0].x) / (verticesArr[1].y - verticesArr[0].y)));
                                        movedX = (float) (deltaDistance / 2);
                                        if(!b) {
                                            verticesArr[1].x += -movedY;
                                            verticesArr[1].y += movedX;
                                            verticesArr[2].y += movedX;
                                            verticesArr[0].x += -movedY;
                                        }else {
                                            verticesArr[1].x += movedY;
                                            verticesArr[1].y += -movedX;
                                            verticesArr[2].y += -movedX;
                                            verticesArr[0].x += movedY;
                                        }
                                    } else if (rotation == 180) {
                                        movedY = (float) (deltaDistance / 2 * Math.abs((verticesArr[3].x - verticesArr[0].x) / (verticesArr[1].y - verticesArr[0].y)));
                                        movedX = (float) (deltaDistance / 2);
                                        if(!b) {
                                            verticesArr[1].x += movedY;
                                            verticesArr[1].y += -movedX;
                                            verticesArr[2].y += -movedX;
                                            verticesArr[0].x += movedY;
                                        }else {
                                            verticesArr[1].x += -movedY;
                                            verticesArr[1].y += movedX;
                                            verticesArr[2].y += movedX;
                                            verticesArr[0].x += -movedY;
                                        }
                                    } else if (rotation == 90) {
                                        movedY = (float) (deltaDistance / 2 * Math.abs(Math.abs((verticesArr[3].y - verticesArr[0].y) / (verticesArr[1].x - verticesArr[0].x))));
                                        movedX = (float) (deltaDistance / 2);
                                        if(!b) {
                                            verticesArr[1].x += movedX;
                                            verticesArr[1].y += movedY;
                                            verticesArr[2].x += movedX;
                                            verticesArr[0].y += movedY;
                                        }else {
                                            verticesArr[1].x += -movedX;
                                            verticesArr[1].y += -movedY;
                                            verticesArr[2].x += -movedX;
                                            verticesArr[0].y += -movedY;
                                        }
                                    } else if (rotation == 270) {
                                        movedY = (float) (deltaDistance / 2 * Math.abs(Math.abs((verticesArr[3].y - verticesArr[0].y) / (verticesArr[1].x - verticesArr[0].x))));
                                        movedX = (float) (deltaDistance / 2);
                                        if(!b) {
                                            verticesArr[1].x += -movedX;
                                            verticesArr[1].y += -movedY;
                                            verticesArr[2].x += -movedX;
                                            verticesArr[0].y += -movedY;
                                        }else {
                                            verticesArr[1].x += movedX;
                                            verticesArr[1].y += movedY;
                                            verticesArr[2].x += movedX;
                                            verticesArr[0].y += movedY;
                                        }
                                    }
                                    // These are the same minimum-size rules as for left-top, seen
                                    // from vertex 1: the gap to vertex 2 horizontally and to
                                    // vertex 0 vertically must keep minWH for the rotation.
                                    if (((rotation == 0 && !(verticesArr[1].x + movedY + minWH > verticesArr[2].x) && !(verticesArr[1].y - movedX - minWH < verticesArr[0].y))
                                            || (rotation == 90 && !(verticesArr[1].x - movedX - minWH < verticesArr[0].x) && !(verticesArr[1].y - movedY - minWH < verticesArr[2].y))
                                            || (rotation == 180 && !(verticesArr[1].x - movedY - minWH < verticesArr[2].x) && !(verticesArr[1].y + movedX + minWH > verticesArr[0].y))
                                            || (rotation == 270 && !(verticesArr[1].x + movedX + minWH > verticesArr[0].x) && !(verticesArr[1].y + movedY + minWH > verticesArr[2].y))
                                            || !b) && checkVertices()) {
                                        updateScale(event);
                                    } else {
                                        restoreVerticesArr();
                                        oldRawX = event.getRawX();
                                        oldRawY = event.getRawY();
                                        if(pageView != null) {
                                            pageView.invalidate();
                                        }
                                    }
                                    return true;
                                }else {
                                    float k;
                                    if (rotation > 0 && rotation < 90) {
                                        if(verticesArr[1].x > verticesArr[3].x){
                                            deltaDistance *= -1;
                                        }
                                        if(!b){
                                            deltaDistance *= -1;
                                        }
                                    } else if (rotation > 180 && rotation < 270) {
                                        if(verticesArr[1].x < verticesArr[3].x){
                                            deltaDistance *= -1;
                                        }
                                        if(b) {
                                            deltaDistance *= -1;
                                        }
                                    }else if (rotation > 270 && rotation < 360) {
                                        if(!b){
                                            deltaDistance *= -1;
                                        }
                                    }else if (b) {
                                        deltaDistance *= -1;
                                    }
                                    // This diagonal runs 1–3. Vertex 2 is then solved from edge
                                    // 2–3 and vertex 0 from edge 0–3.
                                    k = (float) ((verticesArr[3].y - verticesArr[1].y) / (verticesArr[3].x - verticesArr[1].x));

                                    float d0 = modifyDistance(k, (float) deltaDistance);
                                    float p1y = verticesArr[1].y + k * (verticesArr[1].x + d0 - verticesArr[1].x);
                                    float p1x = verticesArr[1].x + d0;
                                    verticesArr[1].y = p1y;
                                    verticesArr[1].x = p1x;

                                    // new k
                                    k = (float) ((verticesArr[3].y - verticesArr[2].y) / (verticesArr[3].x - verticesArr[2].x));
                                    float k1 = -1 / k;
                                    float p2x = (float) ((p1y - verticesArr[2].y - k1 * p1x + k * verticesArr[2].x) / (k - k1));
                                    float p2y = p1y + k1 * (p2x - p1x);
                                    verticesArr[2].x = p2x;
                                    verticesArr[2].y = p2y;
                                    k = (float) ((verticesArr[3].y - verticesArr[0].y) / (verticesArr[3].x - verticesArr[0].x));
                                    k1 = -1 / k;
                                    float px0 = (float) ((verticesArr[1].y - k1 * p1x - verticesArr[3].y + k * verticesArr[3].x) / (k - k1));
                                    float py0 = verticesArr[3].y + k * (px0 - verticesArr[3].x);
                                    verticesArr[0].x = px0;
                                    verticesArr[0].y = py0;

                                    float distance1 = getDistance(verticesArr[1], verticesArr[0]);
                                    float distance2 = getDistance(verticesArr[1], verticesArr[2]);
                                    if (((!(distance1 < minWH) && !(distance2 < minWH)) || !b) && checkVertices()) {
                                        updateScale(event);
                                        return true;
                                    }
                                    restoreVerticesArr();
                                    oldRawX = event.getRawX();
                                    oldRawY = event.getRawY();
                                    if(pageView != null) {
                                        pageView.invalidate();
                                    }
                                    return true;
                                }
                            }else if(dragMode == CPDFAnnotationDragHelper.DragMode.RIGHT_BOTTOM) {
                                // This mirrors the left-top case for vertex 2. The opposite corner
                                // is focusVerticesArr[0] and the diagonal runs 2–0.
                                CPDFAnnotationDragHelper.isPointInRect(verticesArr[0], verticesArr[1], verticesArr[2], verticesArr[3],
                                        new PointF(verticesArr[2].x + event.getRawX() - oldRawX, verticesArr[2].y + event.getRawY() - oldRawY));
                                double d = Math.sqrt((event.getRawX() - oldRawX) * (event.getRawX() - oldRawX) + (event.getRawY() - oldRawY) * (event.getRawY() - oldRawY));
                                float dLastDistance = getDistance(new PointF(event.getX(), event.getY()), focusVerticesArr[0]);
                                boolean b = false;
                                if(dLastDistance < lastDistance){
                                    b = true;
                                }
                                float distance = Math.abs(dLastDistance - lastDistance) / scale;
                                RectF sourceRect = pdfAnnotation.getSourceRect();
                                float v = Math.abs(sourceRect.width()/sourceRect.height());
                                double sqrt = Math.sqrt(v * v + 1);
                                float deltaDistance = (float) (distance * (v/sqrt));
                                lastDistance = dLastDistance;
                                float movedX = 0;
                                float movedY = 0;
                                if (rotation % 90 == 0) {
                                    if (rotation == 0) {
                                        movedY = (float) (deltaDistance / 2 * Math.abs((verticesArr[3].x - verticesArr[0].x) / (verticesArr[1].y - verticesArr[0].y)));
                                        movedX = (float) (deltaDistance / 2);
                                        if(!b) {
                                            verticesArr[2].x += movedY;
                                            verticesArr[2].y += movedX;
                                            verticesArr[3].x += movedY;
                                            verticesArr[1].y += movedX;
                                        }else {
                                            verticesArr[2].x += -movedY;
                                            verticesArr[2].y += -movedX;
                                            verticesArr[3].x += -movedY;
                                            verticesArr[1].y += -movedX;
                                        }
                                    } else if (rotation == 180) {
                                        movedY = (float) (deltaDistance / 2 * Math.abs((verticesArr[3].x - verticesArr[0].x) / (verticesArr[1].y - verticesArr[0].y)));
                                        movedX = (float) (deltaDistance / 2);
                                        if(!b) {
                                            verticesArr[2].x += -movedY;
                                            verticesArr[2].y += -movedX;
                                            verticesArr[3].x += -movedY;
                                            verticesArr[1].y += -movedX;
                                        }else {
                                            verticesArr[2].x += movedY;
                                            verticesArr[2].y += movedX;
                                            verticesArr[3].x += movedY;
                                            verticesArr[1].y += movedX;
                                        }
                                    } else if (rotation == 90) {
                                        movedY = (float) (deltaDistance / 2 * Math.abs(Math.abs((verticesArr[3].y - verticesArr[0].y) / (verticesArr[1].x - verticesArr[0].x))));
                                        movedX = (float) (deltaDistance / 2);
                                        if(!b) {
                                            verticesArr[2].x += movedX;
                                            verticesArr[2].y += -movedY;
                                            verticesArr[3].y += -movedY;
                                            verticesArr[1].x += movedX;
                                        }else {
                                            verticesArr[2].x += -movedX;
                                            verticesArr[2].y += movedY;
                                            verticesArr[3].y += movedY;
                                            verticesArr[1].x += -movedX;
                                        }
                                    } else if (rotation == 270) {
                                        movedY = (float) (deltaDistance / 2 * Math.abs(Math.abs((verticesArr[3].y - verticesArr[0].y) / (verticesArr[1].x - verticesArr[0].x))));
                                        movedX = (float) (deltaDistance / 2);
                                        if(!b) {
                                            verticesArr[2].x += -movedX;
                                            verticesArr[2].y += movedY;
                                            verticesArr[3].y += movedY;
                                            verticesArr[1].x += -movedX;
                                        }else {
                                            verticesArr[2].x += movedX;
                                            verticesArr[2].y += -movedY;
                                            verticesArr[3].y += -movedY;
                                            verticesArr[1].x += movedX;
                                        }
                                    }
                                    if (((rotation == 0 && !(verticesArr[2].x - movedY - minWH < verticesArr[1].x) && !(verticesArr[2].y - movedX - minWH < verticesArr[3].y))
                                            || (rotation == 90 && !(verticesArr[2].x - movedX - minWH < verticesArr[3].x) && !(verticesArr[2].y + movedY + minWH > verticesArr[1].y))
                                            || (rotation == 180 && !(verticesArr[2].x + movedY + minWH > verticesArr[1].x) && !(verticesArr[2].y + movedX + minWH > verticesArr[3].y))
                                            || (rotation == 270 && !(verticesArr[2].x + movedX + minWH > verticesArr[3].x) && !(verticesArr[2].y - movedY - minWH < verticesArr[1].y))
                                            || !b) && checkVertices()) {
                                        updateScale(event);
                                    } else {
                                        restoreVerticesArr();
                                        oldRawX = event.getRawX();
                                        oldRawY = event.getRawY();
                                        if(pageView != null) {
                                            pageView.invalidate();
                                        }
                                    }
                                    return true;
                                }else {
                                    float k;
                                    if (rotation > 0 && rotation < 90) {
                                        if(b){
                                            deltaDistance *= -1;
                                        }
                                    } else if (rotation > 90 && rotation < 180) {
                                        if(verticesArr[0].x < verticesArr[2].x){
                                            deltaDistance *= -1;
                                        }
                                        if(!b) {
                                            deltaDistance *= -1;
                                        }
                                    }else if (rotation > 180 && rotation < 270) {
                                        if(!b) {
                                            deltaDistance *= -1;
                                        }
                                    }else if (rotation > 270 && rotation < 360) {
                                        if(verticesArr[2].x > verticesArr[0].x){
                                            deltaDistance *= -1;
                                        }
                                        if(!b) {
                                            deltaDistance *= -1;
                                        }
                                    }else if(b) {
                                        deltaDistance *= -1;
                                    }
                                    // Vertex 2 slides along the 0–2 diagonal, then vertices 3 and
                                    // 1 are rebuilt as perpendicular intersections through the new
                                    // vertex 2.
                                    k = (float) ((verticesArr[0].y - verticesArr[2].y) / (verticesArr[0].x - verticesArr[2].x));

                                    float d0 = modifyDistance(k, (float) deltaDistance);
                                    float p2y = verticesArr[2].y + k * (verticesArr[2].x + d0 - verticesArr[2].x);
                                    float p2x = verticesArr[2].x + d0;
                                    verticesArr[2].y = p2y;
                                    verticesArr[2].x = p2x;

                                    // new k
                                    k = (float) ((verticesArr[0].y - verticesArr[3].y) / (verticesArr[0].x - verticesArr[3].x));
                                    float k1 = -1 / k;
                                    float p3x = (float) ((p2y - verticesArr[3].y - k1 * p2x + k * verticesArr[3].x) / (k - k1));
                                    float p3y = p2y + k1 * (p3x - p2x);
                                    verticesArr[3].x = p3x;
                                    verticesArr[3].y = p3y;
                                    k = (float) ((verticesArr[0].y - verticesArr[1].y) / (verticesArr[0].x - verticesArr[1].x));
                                    k1 = -1 / k;
                                    float px1 = (float) ((verticesArr[2].y - k1 * p2x - verticesArr[0].y + k * verticesArr[0].x) / (k - k1));
                                    float py1 = verticesArr[0].y + k * (px1 - verticesArr[0].x);
                                    verticesArr[1].x = px1;
                                    verticesArr[1].y = py1;

                                    float distance1 = getDistance(verticesArr[2], verticesArr[1]);
                                    float distance2 = getDistance(verticesArr[2], verticesArr[3]);
                                    if (((!(distance1 < minWH) && !(distance2 < minWH)) || !b) && checkVertices()) {
                                        updateScale(event);
                                        return true;
                                    }
                                    restoreVerticesArr();
                                    oldRawX = event.getRawX();
                                    oldRawY = event.getRawY();
                                    if(pageView != null) {
                                        pageView.invalidate();
                                    }
                                    return true;
                                }
                            }else if(dragMode == CPDFAnnotationDragHelper.DragMode.RIGHT_TOP) {
                                // This mirrors the left-top case for vertex 3. The opposite corner
                                // is focusVerticesArr[1] and the diagonal runs 3–1.
                                CPDFAnnotationDragHelper.isPointInRect(verticesArr[0], verticesArr[1], verticesArr[2], verticesArr[3],
                                        new PointF(verticesArr[3].x + event.getRawX() - oldRawX, verticesArr[3].y + event.getRawY() - oldRawY));
                                double d = Math.sqrt((event.getRawX() - oldRawX) * (event.getRawX() - oldRawX) + (event.getRawY() - oldRawY) * (event.getRawY() - oldRawY));
                                float dLastDistance = getDistance(new PointF(event.getX(), event.getY()), focusVerticesArr[1]);
                                boolean b = false;
                                if (dLastDistance < lastDistance) {
                                    b = true;
                                }
                                float distance = Math.abs(dLastDistance - lastDistance) / scale;
                                RectF sourceRect = pdfAnnotation.getSourceRect();
                                float v = Math.abs(sourceRect.width() / sourceRect.height());
                                double sqrt = Math.sqrt(v * v + 1);
                                float deltaDistance = (float) (distance * (v / sqrt));
                                lastDistance = dLastDistance;
                                float movedX = 0;
                                float movedY = 0;
                                if (rotation % 90 == 0) {
                                    if (rotation == 0) {
                                        movedY = (float) (deltaDistance / 2 * Math.abs((verticesArr[3].x - verticesArr[0].x) / (verticesArr[1].y - verticesArr[0].y)));
                                        movedX = (float) (deltaDistance / 2);
                                        // For this corner the sign convention is reversed: `b`
                                        // (moving closer) pulls vertex 3 and its edges inward.
                                        if(b) {
                                            verticesArr[3].x += -movedY;
                                            verticesArr[3].y += movedX;
                                            verticesArr[0].y += movedX;
                                            verticesArr[2].x += -movedY;
                                        }else {
                                            verticesArr[3].x += movedY;
                                            verticesArr[3].y += -movedX;
                                            verticesArr[0].y += -movedX;
                                            verticesArr[2].x += movedY;
                                        }
                                    } else if (rotation == 180) {
                                        movedY = (float) (deltaDistance / 2 * Math.abs((verticesArr[3].x - verticesArr[0].x) / (verticesArr[1].y - verticesArr[0].y)));
                                        movedX = (float) (deltaDistance / 2);
                                        if(b) {
                                            verticesArr[3].x += movedY;
                                            verticesArr[3].y += -movedX;
                                            verticesArr[0].y += -movedX;
                                            verticesArr[2].x += movedY;
                                        }else {
                                            verticesArr[3].x += -movedY;
                                            verticesArr[3].y += movedX;
                                            verticesArr[0].y += movedX;
                                            verticesArr[2].x += -movedY;
                                        }
                                    } else if (rotation == 90) {
                                        movedY = (float) (deltaDistance / 2 * Math.abs(Math.abs((verticesArr[3].y - verticesArr[0].y) / (verticesArr[1].x - verticesArr[0].x))));
                                        movedX = (float) (deltaDistance / 2);
                                        if(b) {
                                            verticesArr[3].x += movedX;
                                            verticesArr[3].y += movedY;
                                            verticesArr[0].x += movedX;
                                            verticesArr[2].y += movedY;
                                        }else {
                                            verticesArr[3].x += -movedX;
                                            verticesArr[3].y += -movedY;
                                            verticesArr[0].x += -movedX;
                                            verticesArr[2].y += -movedY;
                                        }
                                    } else if (rotation == 270) {
                                        movedY = (float) (deltaDistance / 2 * Math.abs(Math.abs((verticesArr[3].y - verticesArr[0].y) / (verticesArr[1].x - verticesArr[0].x))));
                                        movedX = (float) (deltaDistance / 2);
                                        if(b) {
                                            verticesArr[3].x += -movedX;
                                            verticesArr[3].y += -movedY;
                                            verticesArr[0].x += -movedX;
                                            verticesArr[2].y += -movedY;
                                        }else {
                                            verticesArr[3].x += movedX;
                                            verticesArr[3].y += movedY;
                                            verticesArr[0].x += movedX;
                                            verticesArr[2].y += movedY;
                                        }
                                    }
                                    if (((rotation == 0 && !(verticesArr[3].x - movedY - minWH < verticesArr[0].x) && !(verticesArr[3].y + movedX + minWH > verticesArr[2].y))
                                            || (rotation == 90 && !(verticesArr[3].x + movedX + minWH > verticesArr[2].x) && !(verticesArr[3].y + movedY + minWH > verticesArr[0].y))
                                            || (rotation == 180 && !(verticesArr[3].x + movedY + minWH > verticesArr[0].x) && !(verticesArr[3].y - movedX - minWH < verticesArr[2].y))
                                            || (rotation == 270 && !(verticesArr[3].x - movedX - minWH < verticesArr[2].x) && !(verticesArr[3].y - movedY - minWH < verticesArr[0].y))
                                            || !b) && checkVertices()) {
                                        updateScale(event);
                                    } else {
                                        restoreVerticesArr();
                                        oldRawX = event.getRawX();
                                        oldRawY = event.getRawY();
                                        if(pageView != null) {
                                            pageView.invalidate();
                                        }
                                    }
                                    return true;
                                }else {
                                    float k;
                                    if (rotation > 0 && rotation < 90) {
                                        if (verticesArr[1].x > verticesArr[3].x) {
                                            deltaDistance *= -1;
                                        }
                                        if (b) {
                                            deltaDistance *= -1;
                                        }
                                    } else if (rotation > 90 && rotation < 180) {
                                        if (!b) {
                                            deltaDistance *= -1;
                                        }
                                    } else if (rotation > 180 && rotation < 270) {
                                        if (verticesArr[1].x < verticesArr[3].x) {
                                            deltaDistance *= -1;
                                        }
                                        if (!b) {
                                            deltaDistance *= -1;
                                        }
                                    } else if (rotation > 270 && rotation < 360) {
                                        if (b) {
                                            deltaDistance *= -1;
                                        }
                                    } else if (b) {
                                        deltaDistance *= -1;
                                    }
                                    // Vertex 3 slides along the 1–3 diagonal, then vertices 0 and
                                    // 2 are rebuilt as perpendicular intersections through it.
                                    k = (float) ((verticesArr[1].y - verticesArr[3].y) / (verticesArr[1].x - verticesArr[3].x));

                                    float d0 = modifyDistance(k, (float) deltaDistance);
                                    float p3y = verticesArr[3].y + k * (verticesArr[3].x + d0 - verticesArr[3].x);
                                    float p3x = verticesArr[3].x + d0;
                                    verticesArr[3].y = p3y;
                                    verticesArr[3].x = p3x;

                                    // new k
                                    k = (float) ((verticesArr[1].y - verticesArr[0].y) / (verticesArr[1].x - verticesArr[0].x));
                                    float k1 = -1 / k;
                                    float p0x = (float) ((p3y - verticesArr[0].y - k1 * p3x + k * verticesArr[0].x) / (k - k1));
                                    float p0y = p3y + k1 * (p0x - p3x);
                                    verticesArr[0].x = p0x;
                                    verticesArr[0].y = p0y;
                                    k = (float) ((verticesArr[1].y - verticesArr[2].y) / (verticesArr[1].x - verticesArr[2].x));
                                    k1 = -1 / k;
                                    float px2 = (float) ((verticesArr[3].y - k1 * p3x - verticesArr[1].y + k * verticesArr[1].x) / (k - k1));
                                    float py2 = verticesArr[1].y + k * (px2 - verticesArr[1].x);
                                    verticesArr[2].x = px2;
                                    verticesArr[2].y = py2;

                                    float distance1 = getDistance(verticesArr[3], verticesArr[0]);
                                    float distance2 = getDistance(verticesArr[3], verticesArr[2]);
                                    if (((!(distance1 < minWH) && !(distance2 < minWH)) || !b) && checkVertices()) {
                                        updateScale(event);
                                        return true;
                                    }
                                    restoreVerticesArr();
                                    oldRawX = event.getRawX();
                                    oldRawY = event.getRawY();
                                    if(pageView != null) {
                                        pageView.invalidate();
                                    }
                                    return true;
                                }
                            }
                        }
                    }
                    // The raw position is stored so the next move measures its delta from this
                    // event.
                    oldRawX = event.getRawX();
                    oldRawY = event.getRawY();
                    if(pageView != null) {
                        pageView.invalidate();
                    }
                    if((dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier)
                            || (dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                        updateMagnifier(event.getX(), event.getY());
                    }
                }
            break;
            case MotionEvent.ACTION_UP:
                isScale = true;
                ((CPDFStampAnnotation)pdfAnnotation).setShouldUpdateAp(true);
                onDrawUpdateAp = true;
                if (isRotating) {
                    setCurrentRotation((int) totalAddAngle);
                    setCurrentVerticesArr(ptArr);

                    RectF rotateRect = new RectF();
                    rotateRect.left = Math.min(Math.min(this.ptArr[0].x, this.ptArr[1].x), Math.min(this.ptArr[2].x, this.ptArr[3].x));
                    rotateRect.right = Math.max(Math.max(this.ptArr[0].x, this.ptArr[1].x), Math.max(this.ptArr[2].x, this.ptArr[3].x));
                    rotateRect.top = Math.max(Math.max(this.ptArr[0].y, this.ptArr[1].y), Math.max(this.ptArr[2].y, this.ptArr[3].y));
                    rotateRect.bottom = Math.min(Math.min(this.ptArr[0].y, this.ptArr[1].y), Math.min(this.ptArr[2].y, this.ptArr[3].y));
                    // On release the last rotated corners decide the final area, which anchors the
                    // context menu.
                    area = new RectF(rotateRect.left, rotateRect.top, rotateRect.right, rotateRect.bottom);
                    area = pdfPage.convertRectFromPage(readerView.isCropMode(), pageNoZoomRectF.width(), pageNoZoomRectF.height(), area);
                    isRotating = false;
                    setCurrentSourceRect(null);

                    // Rotation mode is switched off after every gesture, so each rotation needs
                    // the handle re-enabled.
                    setEnableRotate(false);
                    updateAnnotRotateUpAttr();
                    showContextMenu(readerView, pageView, area);
                    dismissMagnifierWindow();
                } else {
                    setEnableRotate(false);
                    if (dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT) {
                        // The offset gathered while dragging is added in view space, and the
                        // result is converted back to page space as the new source rect.
                        RectF sourceRect = pdfAnnotation.getSourceRect();
                        if (sourceRect != null) {
                            RectF rect = pdfPage.convertRectFromPage(readerView.isCropMode(), pageNoZoomRectF.width(), pageNoZoomRectF.height(), sourceRect);
                            rect.left += offSourceRect.left;
                            rect.top += offSourceRect.top;
                            rect.right += offSourceRect.right;
                            rect.bottom += offSourceRect.bottom;
                            setCurrentSourceRect(pdfPage.convertRectToPage(readerView.isCropMode(), pageNoZoomRectF.width(), pageNoZoomRectF.height(), rect));
                            setCurrentVerticesArr(null);
                        }
                    } else  if (dragMode == CPDFAnnotationDragHelper.DragMode.LEFT_TOP ||
                            dragMode == CPDFAnnotationDragHelper.DragMode.LEFT_BOTTOM ||
                            dragMode == CPDFAnnotationDragHelper.DragMode.RIGHT_TOP ||
                            dragMode == CPDFAnnotationDragHelper.DragMode.RIGHT_BOTTOM) {
                        // for sourceRect
                        PointF point0 = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRectF.width(), pageNoZoomRectF.height(), verticesArr[0]);
                        PointF point1 = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRectF.width(), pageNoZoomRectF.height(), verticesArr[1]);
                        PointF point2 = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRectF.width(), pageNoZoomRectF.height(), verticesArr[2]);
                        PointF point3 = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRectF.width(), pageNoZoomRectF.height(), verticesArr[3]);
                        RectF rectFMinMax = new RectF();
                        rectFMinMax.left = Math.min(Math.min(point0.x, point1.x), Math.min(point2.x, point3.x));
                        rectFMinMax.right = Math.max(Math.max(point0.x, point1.x), Math.max(point2.x, point3.x));
                        rectFMinMax.top = Math.max(Math.max(point0.y, point1.y), Math.max(point2.y, point3.y));
                        rectFMinMax.bottom = Math.min(Math.min(point0.y, point1.y), Math.min(point2.y, point3.y));

                        area = new RectF(rectFMinMax.left, rectFMinMax.top, rectFMinMax.right, rectFMinMax.bottom);
                        area = pdfPage.convertRectFromPage(readerView.isCropMode(), pageNoZoomRectF.width(), pageNoZoomRectF.height(), area);
                        // This is the negated rotation in radians. Turning the two diagonal
                        // corners back by it around their midpoint gives the unrotated source
                        // rect.
                        float sin = (float) (-pdfAnnotation.getRotation()/180.0 * Math.PI);
                        RectF rect = new RectF();
                        // The pivot is the midpoint of the 0–2 diagonal, which is the center of
                        // the rectangle.
                        PointF pointFCenter = new PointF((float)(point0.x + point2.x)/2, (float)(point0.y + point2.y)/2);
                        rect.left =  (float)((point0.x - pointFCenter.x) * Math.cos(sin) - (point0.y - pointFCenter.y) * Math.sin(sin) + pointFCenter.x);
                        rect.top =  (float)((point0.x - pointFCenter.x) * Math.sin(sin) + (point0.y - pointFCenter.y) * Math.cos(sin) + pointFCenter.y);
                        rect.right = (float)((point2.x - pointFCenter.x) * Math.cos(sin) - (point2.y - pointFCenter.y) * Math.sin(sin) + pointFCenter.x);
                        rect.bottom = (float)((point2.x - pointFCenter.x) * Math.sin(sin) + (point2.y - pointFCenter.y) * Math.cos(sin) + pointFCenter.y);

                        setCurrentSourceRect(rect);
                        setCurrentVerticesArr(null);
                        // The drag offset is cleared so the next gesture starts from zero.
                        offSourceRect.set(0, 0, 0, 0);

                        updateAnnotScaleUpAttr();
                        showContextMenu(readerView, pageView, area);
                        dismissMagnifierWindow();
                        // Resize ends here with its own attribute update, so the generic
                        // updateAnnotAttr below runs only for taps and moves.
                        return true;
                    }
                    offSourceRect.set(0, 0, 0, 0);
                    updateAnnotAttr();
                    showContextMenu(readerView, pageView, area);
                    dismissMagnifierWindow();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                dismissMagnifierWindow();
                break;
        }
        // All handled actions, including cancel, report the event as consumed.
        return true;
    }
}
