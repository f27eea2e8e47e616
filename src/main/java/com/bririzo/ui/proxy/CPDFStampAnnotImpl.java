/*
 * Edits and draws a PDF stamp annotation on a page view. It shows the stamp's appearance bitmap, a
 * frame through four vertices, corner handles and an optional rotation handle, and it turns touch
 * gestures into moves, corner scales and rotations. Vertex positions are kept in verticesArr in
 * unzoomed view space. onDraw scales them for drawing, and the pdfPage convert calls map them to
 * page space whenever the annotation is written. A gesture starts at ACTION_DOWN, which picks
 * rotate mode or a drag mode. ACTION_MOVE then updates vertices, area and the source rect and
 * pushes them to the annotation, and ACTION_UP commits the result, partly through a job queued on
 * the reader view. Appearance bitmaps are requested through Glide with this object as the target,
 * and the previous bitmap stays on screen until a new one arrives.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFStampAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFWorker;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import unnamed.AnnotationCacheKey;

/**
 * Implementation for PDF Stamp Annotation.
 *
 * Extends the CPDFAnnotDefaultImpl class with specific behavior for stamp annotations,
 * such as scaling by its vertices and optional rotation.
 */
public class CPDFStampAnnotImpl extends CPDFAnnotDefaultImpl {

    /**
     * Half the side of the rotation icon box, in canvas pixels. The box spans rCenterx ± 40 and
     * rCentery ± 40, so the icon is drawn 80 by 80 and ACTION_DOWN hit-tests that same 80 by 80
     * square.
     */
    private int rotateIconW = 40;
    /**
     * Distance in canvas pixels from the midpoint of vertices 0 and 3 to the rotation handle. At
     * an annotation rotation of 0 the handle is drawn 100 pixels straight above that midpoint.
     */
    int distance = 100;
    /**
     * Centre of the rotation handle in canvas pixels. It is recomputed on each focused draw with
     * four vertices, and rotateBitmapRect is built around it.
     */
    private float rCenterx = 0;
    private float rCentery = 0;
    /**
     * Square around the rotation handle. It is rebuilt in onDraw and read on ACTION_DOWN, so the
     * hit test uses the handle position from the last focused draw that set it.
     */
    private RectF rotateBitmapRect = new RectF();
    /**
     * True from an ACTION_DOWN on the rotation icon until ACTION_UP or ACTION_CANCEL. While it is
     * set, ACTION_MOVE rotates the stamp instead of dragging or scaling it.
     */
    private boolean isRotating = false;
    /**
     * The rotation handle and its icon are drawn and hit-tested only while this is true.
     * setEnableRotate turns it on, and every branch of ACTION_UP turns it off again.
     */
    private boolean enableRotate = false;
    /**
     * Angle in degrees. onInit and each onDraw pass reload it from the annotation's rotation. A
     * rotating ACTION_MOVE overwrites it with the finger's angle around the annotation centre, and
     * setCurrentRotation then passes it on as the pending rotation.
     */
    private float totalAddAngle = 0;
    // 水印的4个顶点坐标，控制点以左上角为0rotate计算
    PointF[] ptArr = new PointF[4];
    /**
     * Touch squares of 2 × TOUCHBOUNDS centred on each scaled vertex. They are rebuilt in onDraw
     * and given to the drag helper on ACTION_DOWN to tell which corner was hit. Node 0 belongs to
     * vertex 0, node 1 to vertex 1 and so on, but they are passed to touchOnNode in the order 0,
     * 3, 1, 2.
     */
    RectF verticeNode0 = new RectF();
    RectF verticeNode1 = new RectF();
    RectF verticeNode2 = new RectF();
    RectF verticeNode3 = new RectF();
    /**
     * Reference points for rotation, set on ACTION_DOWN. topCenter comes from the middle of the
     * source rect's top edge and center from the annotation rect's centre. convertPointFromPage
     * maps both to zoomed view coordinates, so they compare directly with MotionEvent x and y.
     */
    PointF topCenter = new PointF();
    PointF center = new PointF();
    // offset accumulated while dragging, applied to the source rect on release
    RectF offSourceRect = new RectF(0, 0, 0, 0);
    /**
     * Smallest side length, in unzoomed view units, that a shrinking corner drag may leave.
     * Growing drags are not held to it.
     */
    float minWH = 20;
    /**
     * Snapshots for undoing a rejected move. saveVerticesArr and savePtArr copy into these before
     * the vertices change, and the restore methods put them back when the new position fails the
     * size or page-bounds checks.
     */
    PointF[] oldVerticesArr = new PointF[4];
    PointF[] oldPtArr = new PointF[4];
    /**
     * Angle before the current rotating move. It is put back into totalAddAngle when the rotated
     * corners would fall outside the page.
     */
    float oldRotation = 0;
    /**
     * Finger distance from the corner opposite the dragged one. It is set on ACTION_DOWN and
     * updated on each corner-drag move. A smaller new distance means the finger moved toward that
     * corner, so the stamp shrinks; a larger one means it grows.
     */
    float lastDistance = 0;
    /**
     * Only a rotating ACTION_MOVE clears this flag, and ACTION_DOWN and ACTION_UP set it again.
     * While it is false and isScale is false, onDraw reuses lastApDestRect and the cached bitmap
     * instead of requesting a new appearance for each angle step.
     */
    boolean onDrawUpdateAp = true;
    /**
     * True after ACTION_UP and false during a gesture. Together with onDrawUpdateAp it decides in
     * onDraw whether a new appearance may be requested.
     */
    boolean isScale = true;
    /**
     * Caches for drawing while a new appearance is pending. lastApDestRect is the destination rect
     * of the latest pass and lastlastApDestRect the one before it. lastApperence and
     * lastApperenceRect are the last bitmap actually drawn and its source bounds.
     */
    RectF lastApDestRect = null;
    Rect lastApperenceRect = null;
    Bitmap lastApperence = null;
    RectF lastlastApDestRect = null;
    /**
     * Size of lastlastApDestRect placed at the origin, with width and height swapped for page
     * rotations of 90 and 270. It is the destination for the previous bitmap while a request is in
     * flight.
     */
    RectF lastlasttmpApDestRect = new RectF();
    /**
     * Icon for the rotation handle. setEnableRotate decodes it on first need, and onDraw draws it
     * only while rotation is enabled.
     */
    Bitmap rotateBitmap = null;

    /**
     * Copies the coordinates by value, because moves change verticesArr[i].x and .y in place. A
     * snapshot holding the same PointF objects would change along with them and could not undo
     * anything.
     */
    private void saveVerticesArr() {
        for (int i = 0; i < 4; i++) {
            oldVerticesArr[i] = new PointF();
            oldVerticesArr[i].x = verticesArr[i].x;
            oldVerticesArr[i].y = verticesArr[i].y;
        }
    }

    /**
     * Writes the saved coordinates back into the existing PointF objects instead of replacing the
     * entries, so the array keeps the same point objects it held before the rejected move.
     */
    private void restoreVerticesArr() {
        for (int i = 0; i < 4; i++) {
            verticesArr[i].x = oldVerticesArr[i].x;
            verticesArr[i].y = oldVerticesArr[i].y;
        }
    }

    /**
     * A slot that is still null is saved as null.
     */
    private void savePtArr() {
        // Each point is copied into a new PointF, so later edits to entries of ptArr do not reach
        // the snapshot.
        for (int i = 0; i < 4; i++) {
            oldPtArr[i] = this.ptArr[i] != null ? new PointF() : null;
            if(this.ptArr[i] != null){
                oldPtArr[i].x = this.ptArr[i].x;
                oldPtArr[i].y = this.ptArr[i].y;
            }
        }
    }

    /**
     * A slot that was saved as null is restored as null.
     */
    private void restorePtArr() {
        // Puts the snapshot objects themselves into ptArr. After a restore, ptArr and oldPtArr
        // share the same points until the next savePtArr makes fresh copies.
        for (int i = 0; i < 4; i++) {
            this.ptArr[i] = oldPtArr[i];
        }
    }

    /**
     * Plain Euclidean distance. For example, (0,0) and (3,4) give 5.
     */
    private float getDistance(PointF point1, PointF point2) {
        return (float) Math.sqrt((point1.x - point2.x) * (point1.x - point2.x) +
                (point1.y - point2.y) * (point1.y - point2.y));
    }

    /**
     * Limits the x step along a steep line. When |slope| is above 10, the step is divided by
     * |slope|, so the matching y step, slope × step, keeps the size of the original step. With
     * slope 20 and step 5 the x step becomes 0.25 and the y step is still 5. With slope 4 the step
     * is returned unchanged.
     */
    private float modifyDistance(float scale, float distance) {
        if (Math.abs(scale) > 10) {
            distance = distance / Math.abs(scale);
        }
        return distance;
    }

    /**
     * Returns false as soon as one vertex lies left of or above 0, or beyond the unzoomed page
     * width or height, both taken as absolute values. Scale moves call it on the edited view-space
     * vertices. The rotating move calls it on the rotated points before they are converted from
     * page space.
     */
    private boolean checkVertices() {
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        for (int i = 0; i < verticesArr.length; i++) {
            if (verticesArr[i].x < 0 || verticesArr[i].y < 0 ||
                    verticesArr[i].x > Math.abs(pageSize.width()) || verticesArr[i].y > Math.abs(pageSize.height())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Commits an accepted corner-scale move. The four view-space vertices are converted to page
     * space, and their bounding box becomes the new area, with top as the larger y and bottom as
     * the smaller. Vertices 0 and 2 are rotated back by the annotation's rotation to give the
     * unrotated source rect. Passing null as the current vertices makes updateAnnotScaleMoveAttr
     * build them from verticesArr. Resetting the raw anchors makes the next move measure from this
     * event.
     */
    private void updateScale(MotionEvent event) {
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        PointF upperLeft = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesArr[0]);
        PointF upperRight = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesArr[1]);
        PointF bottomRight = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesArr[2]);
        PointF bottomLeft = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesArr[3]);
        RectF rectF = new RectF();
        rectF.left = Math.min(Math.min(upperLeft.x, upperRight.x), Math.min(bottomRight.x, bottomLeft.x));
        rectF.right = Math.max(Math.max(upperLeft.x, upperRight.x), Math.max(bottomRight.x, bottomLeft.x));
        rectF.top = Math.max(Math.max(upperLeft.y, upperRight.y), Math.max(bottomRight.y, bottomLeft.y));
        rectF.bottom = Math.min(Math.min(upperLeft.y, upperRight.y), Math.min(bottomRight.y, bottomLeft.y));
        area = new RectF(rectF.left, rectF.top, rectF.right, rectF.bottom);
        area = pdfPage.convertRectFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), area);
        // Minus the rotation in radians. For a rotation of 30 the angle is −π/6, which turns the
        // corners back by the stamp's rotation.
        float angle = (float) (-pdfAnnotation.getRotation() / 180.0 * Math.PI);
        RectF sourceRect = new RectF();
        // The pivot is the midpoint of opposite corners 0 and 2, which is the rectangle's centre
        // at any rotation, so turning both corners around it gives axis-aligned corners. Example
        // at 90°: corners (0,0) and (50,100) around pivot (25,50) come back as (−25,75) and
        // (75,25), a rect 100 wide and 50 tall.
        PointF pivotPoint = new PointF((float) ((upperLeft.x + bottomRight.x) / 2.0), (float) ((upperLeft.y + bottomRight.y) / 2.0));
        sourceRect.left = (float) ((upperLeft.x - pivotPoint.x) * Math.cos(angle) - (upperLeft.y - pivotPoint.y) * Math.sin(angle) + pivotPoint.x);
        sourceRect.top = (float) ((upperLeft.x - pivotPoint.x) * Math.sin(angle) + (upperLeft.y - pivotPoint.y) * Math.cos(angle) + pivotPoint.y);
        sourceRect.right = (float) ((bottomRight.x - pivotPoint.x) * Math.cos(angle) - (bottomRight.y - pivotPoint.y) * Math.sin(angle) + pivotPoint.x);
        sourceRect.bottom = (float) ((bottomRight.x - pivotPoint.x) * Math.sin(angle) + (bottomRight.y - pivotPoint.y) * Math.cos(angle) + pivotPoint.y);
        setCurrentSourceRect(sourceRect);
        setCurrentVerticesArr(null);
        updateAnnotScaleMoveAttr();
        oldRawX = event.getRawX();
        oldRawY = event.getRawY();
        // Zeroing the drag offset means a later body-drag release starts with no pending offset.
        offSourceRect.set(0, 0, 0, 0);
    }

    /**
     * Decodes the icon only when rotation is being enabled, an icon resource id is set, and no
     * usable bitmap is held, so repeated calls reuse the same bitmap. Disabling rotation keeps the
     * decoded bitmap.
     */
    public void setEnableRotate(boolean enableRotate) {
        this.enableRotate = enableRotate;
        if (enableRotate && rotateImageId != 0 && (rotateBitmap == null || rotateBitmap.isRecycled())) {
            rotateBitmap = BitmapFactory.decodeResource(((View) pageView).getContext().getResources(), rotateImageId);
        }
    }

    /**
     * Draws one pass at the current zoom scale. It picks the destination rect for the appearance
     * and requests a new appearance when the annotation is dirty or the visible high-quality rect
     * has changed. When focused, it draws the frame, the corner nodes and the rotation handle, and
     * then the bitmap under the page rotation. While a request is pending the previous bitmap is
     * drawn at its previous destination. Without any bitmap the stamp itself is skipped.
     */
    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {

        // Nothing is drawn for a missing or invalid page.
        if (pdfPage == null || !pdfPage.isValid()) {
            return;
        }
        // set once a new appearance bitmap has been requested in this pass
        boolean apRequested = false;
        this.scale = scale;
        // True only during a rotating move, that is with onDrawUpdateAp and isScale both false,
        // once a destination exists. The stamp then keeps its last on-screen rect while the frame
        // turns, instead of being refitted to the changing bounding box on each pass.
        boolean apAvailabilable = !onDrawUpdateAp && lastApDestRect != null && !isScale;

        if (apAvailabilable) {
            apDestRect = new RectF(lastApDestRect);
        } else {
            // Before lastApDestRect is replaced, its value moves to lastlastApDestRect, where the
            // previous bitmap was laid out. If this pass makes a new request, the stale bitmap is
            // drawn there. Example: at scale 2, area (10,10,60,40) gives a new destination of
            // (20,20,120,80).
            lastlastApDestRect = new RectF(lastApDestRect);
            apDestRect.set(area.left * scale, area.top * scale, area.right * scale,
                    area.bottom * scale);
            lastApDestRect = new RectF(apDestRect);
        }

        // On a page rotated 90 or 270 the bitmap is drawn under a canvas rotation, so its own
        // width and height are the destination's height and width. A 100 × 40 destination needs a
        // 40 × 100 bitmap.
        if (rotation == 90 || rotation == 270) {
            tmpApDestRect.set(0, 0, apDestRect.height(), apDestRect.width());
            lastlasttmpApDestRect.set(0, 0, lastlastApDestRect.height(), lastlastApDestRect.width());
        } else {
            tmpApDestRect.set(0, 0, apDestRect.width(), apDestRect.height());
            lastlasttmpApDestRect.set(0, 0, lastlastApDestRect.width(), lastlastApDestRect.height());
        }
        RectF hqRect = pageView.getCurrentHqRect();
        // True outside a rotating move, before any bitmap has been drawn, or after release. Only
        // then may a new appearance be requested; during a rotating move the cached bitmap is
        // reused.
        boolean useLastAp = onDrawUpdateAp || lastApperenceRect == null || isScale;
        if (useLastAp) {

            // A request is made when the annotation was marked dirty while attached, or when its
            // destination is on the display and the page's high-quality rect differs from the one
            // recorded at the last request. Recording hqRect in lastApRect stops the same view
            // from requesting again.
            if ((isDirty && !isDetached)
                    || (pageView.containsInDisplay(apDestRect) && !lastApRect.equals(hqRect))) {

                // Compares width × height × 4 against maxDrawPixel. When it is over, both sides
                // are divided by the square root of the excess, which keeps the aspect ratio.
                // Example: a 2000 × 1000 destination gives 8,000,000, so against a cap of
                // 2,000,000 the ratio is 2 and a 1000 × 500 bitmap is requested. The bitmap is
                // later stretched to the full destination.
                if (tmpApDestRect.width() * tmpApDestRect.height() * 4 > maxDrawPixel) {
                    float ratio = (float) Math.sqrt(
                            tmpApDestRect.width() * tmpApDestRect.height() * 4 / maxDrawPixel);
                    tmpGetApRect.set(tmpApDestRect.left, tmpApDestRect.top,
                            tmpApDestRect.left + tmpApDestRect.width() / ratio,
                            tmpApDestRect.top + tmpApDestRect.height() / ratio);
                } else {
                    tmpGetApRect.set(tmpApDestRect);
                }
                lastApRect.set(hqRect);

                // A stamp outside the display is rendered at its area times the zoom. Once zoom
                // reaches 10 it is rendered at three times the area instead, which limits the
                // bitmap size when zoomed far in. Example: a 50 × 20 area at zoom 12 gives 150 ×
                // 60.
                if (!pageView.containsInDisplay(apDestRect)) {
                    RectF rect;
                    if (scale < 10) {
                        if (rotation == 90 || rotation == 270) {
                            rect = new RectF(0, 0, area.height() * scale, area.width() * scale);
                        } else {
                            rect = new RectF(0, 0, area.width() * scale, area.height() * scale);
                        }
                    } else {
                        if (rotation == 90 || rotation == 270) {
                            rect = new RectF(0, 0, area.height() * 3, area.width() * 3);
                        } else {
                            rect = new RectF(0, 0, area.width() * 3, area.height() * 3);
                        }
                    }
                    // The cache key serves as both Glide's load model and its signature, and
                    // memory and disk caching are off. Each request therefore renders this
                    // annotation again at the given size and appearance type, and Glide delivers
                    // the result to this object as the target.
                    AnnotationCacheKey key = new AnnotationCacheKey(context, pdfAnnotation, rect, appearanceType);
                    Glide.with(context).asBitmap()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .signature(key)
                            .priority(Priority.HIGH)
                            .load(key)
                            .into(CPDFStampAnnotImpl.this);
                } else {
                    AnnotationCacheKey key = new AnnotationCacheKey(context, pdfAnnotation, tmpGetApRect, appearanceType);
                    Glide.with(context).asBitmap()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .signature(key)
                            .priority(Priority.HIGH)
                            .load(key)
                            .into(CPDFStampAnnotImpl.this);
                }
                // Marks the request, so the drawing below uses the previous bitmap and rect. If no
                // bitmap has arrived yet there is nothing to show, and the pass ends before the
                // focus frame is drawn.
                apRequested = true;
                if (apperence == null || apperence.isRecycled()) {
                    return;
                }
            }
        }

        // Reloaded from the annotation on every pass, so the handle placement below follows the
        // stored rotation, including one just written by a rotating move.
        totalAddAngle = this.pdfAnnotation.getRotation();
        if (isFocused()) {
            // A focused stamp with four vertices gets a frame through those vertices, which can be
            // rotated. The else branch falls back to an axis-aligned frame around area.
            if (verticesArr != null && verticesArr.length == 4) {

                // Vertices are stored at unzoomed scale, and multiplying by scale gives canvas
                // positions. For example, vertex (30,40) at zoom 2 is drawn at (60,80).
                focusVerticesArr[0].x = verticesArr[0].x * scale;
                focusVerticesArr[0].y = verticesArr[0].y * scale;
                focusVerticesArr[1].x = verticesArr[1].x * scale;
                focusVerticesArr[1].y = verticesArr[1].y * scale;
                focusVerticesArr[2].x = verticesArr[2].x * scale;
                focusVerticesArr[2].y = verticesArr[2].y * scale;
                focusVerticesArr[3].x = verticesArr[3].x * scale;
                focusVerticesArr[3].y = verticesArr[3].y * scale;

                TMathUtils.scaleRectF(this.area, this.focusedDrawRect, scale);

                // The touch area and the four corner nodes reach TOUCHBOUNDS outside the scaled
                // area. focusedDrawRect is then reset to the node centres, which lie half a
                // TOUCHBOUNDS outside the area on each side. ACTION_DOWN ignores taps outside
                // focusedAnnotationDrawArea.
                focusedAnnotationDrawArea.set(focusedDrawRect.left - TOUCHBOUNDS,
                        focusedDrawRect.top - TOUCHBOUNDS,
                        focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.bottom + TOUCHBOUNDS);
                left_top_node.set(focusedDrawRect.left - TOUCHBOUNDS,
                        focusedDrawRect.top - TOUCHBOUNDS, focusedDrawRect.left,
                        focusedDrawRect.top);
                right_top_node.set(focusedDrawRect.right, focusedDrawRect.top - TOUCHBOUNDS,
                        focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.top);
                left_bottom_node.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.bottom,
                        focusedDrawRect.left, focusedDrawRect.bottom + TOUCHBOUNDS);
                right_bottom_node.set(focusedDrawRect.right, focusedDrawRect.bottom,
                        focusedDrawRect.right + TOUCHBOUNDS,
                        focusedDrawRect.bottom + TOUCHBOUNDS);
                focusedDrawRect.set(left_top_node.centerX(), left_top_node.centerY(),
                        right_bottom_node.centerX(), right_bottom_node.centerY());


                // Each vertex node is a 2 × TOUCHBOUNDS square centred on a scaled vertex.
                // ACTION_DOWN tests against these squares, not against the axis-aligned corner
                // nodes above.
                verticeNode0.set(focusVerticesArr[0].x - TOUCHBOUNDS,focusVerticesArr[0].y - TOUCHBOUNDS,
                        focusVerticesArr[0].x + TOUCHBOUNDS,focusVerticesArr[0].y + TOUCHBOUNDS);
                verticeNode1.set(focusVerticesArr[1].x - TOUCHBOUNDS,focusVerticesArr[1].y - TOUCHBOUNDS,
                        focusVerticesArr[1].x + TOUCHBOUNDS,focusVerticesArr[1].y + TOUCHBOUNDS);
                verticeNode2.set(focusVerticesArr[2].x - TOUCHBOUNDS,focusVerticesArr[2].y - TOUCHBOUNDS,
                        focusVerticesArr[2].x + TOUCHBOUNDS,focusVerticesArr[2].y + TOUCHBOUNDS);
                verticeNode3.set(focusVerticesArr[3].x - TOUCHBOUNDS,focusVerticesArr[3].y - TOUCHBOUNDS,
                        focusVerticesArr[3].x + TOUCHBOUNDS,focusVerticesArr[3].y + TOUCHBOUNDS);


                // The frame edges follow the vertex order 0-1-2-3-0, so the outline matches the
                // stamp at any rotation.
                canvas.drawLine(focusVerticesArr[0].x, focusVerticesArr[0].y, focusVerticesArr[1].x, focusVerticesArr[1].y, framePaint);
                canvas.drawLine(focusVerticesArr[1].x, focusVerticesArr[1].y, focusVerticesArr[2].x, focusVerticesArr[2].y, framePaint);
                canvas.drawLine(focusVerticesArr[2].x, focusVerticesArr[2].y, focusVerticesArr[3].x, focusVerticesArr[3].y, framePaint);
                canvas.drawLine(focusVerticesArr[3].x, focusVerticesArr[3].y, focusVerticesArr[0].x, focusVerticesArr[0].y, framePaint);

                // draw the four corner anchor points
                canvas.drawCircle(focusVerticesArr[0].x, focusVerticesArr[0].y, RADIUS, nodePaint);
                canvas.drawCircle(focusVerticesArr[1].x, focusVerticesArr[1].y, RADIUS, nodePaint);
                canvas.drawCircle(focusVerticesArr[2].x, focusVerticesArr[2].y, RADIUS, nodePaint);
                canvas.drawCircle(focusVerticesArr[3].x, focusVerticesArr[3].y, RADIUS, nodePaint);
                // Normalises the angle to 0..359. The int cast drops the fraction first, so −30.5
                // becomes −30 and then 330.
                int rotate = (int) totalAddAngle % 360;
                if (rotate < 0) {
                    rotate += 360;
                }
                // The handle hangs off the midpoint of vertices 0 and 3. When vertices are built
                // from a rect as left-top, left-bottom, right-bottom, right-top, that midpoint is
                // the middle of the top edge before rotation. The extra node drawn there marks the
                // base of the handle line.
                float centerx = (focusVerticesArr[0].x + focusVerticesArr[3].x) / 2;
                float centery = (focusVerticesArr[0].y + focusVerticesArr[3].y) / 2;
                if (enableRotate) {
                    canvas.drawCircle(centerx, centery, RADIUS, nodePaint);
                }

                // place the rotation handle at a fixed distance from the middle of the left edge
                rCenterx = 0;
                rCentery = 0;
                // At exact multiples of 90 the handle lies straight along an axis, distance away:
                // up at 0, left at 90, down at 180 and right at 270.
                if (rotate == 0) {
                    rCenterx = centerx;
                    rCentery = centery - distance;
                } else if (rotate > 0 && rotate < 90) {
                    // For oblique angles, k is the slope perpendicular to edge 0–3. k2 and b2 are
                    // the absolute x and y parts of a unit vector along that perpendicular, and
                    // the quadrant fixes their signs. Example: for an edge slope of 1, k is −1 and
                    // k2 and b2 are both about 0.707, so with distance 100 the handle sits about
                    // 70.7 left and 70.7 up from the midpoint.
                    float k = -1 / ((focusVerticesArr[3].y - focusVerticesArr[0].y) / (focusVerticesArr[3].x - focusVerticesArr[0].x));
                    float k2 = (float) Math.sqrt(1 / (k * k + 1));
                    float b2 = (float) Math.sqrt(1 - k2 * k2);
                    rCenterx = centerx - k2 * distance;
                    rCentery = centery - b2 * distance;
                } else if (rotate == 90) {
                    rCenterx = centerx - distance;
                    rCentery = centery;
                } else if (rotate > 90 && rotate < 180) {
                    // Between 90 and 180 the handle goes left and down from the midpoint, along
                    // the perpendicular to edge 0–3.
                    float slope = (focusVerticesArr[3].y - focusVerticesArr[0].y) / (focusVerticesArr[3].x - focusVerticesArr[0].x);
                    float k;
                    if (rotate == 0) {
                        k = 99999;
                    } else {
                        k = -1 / slope;
                    }
                    float k2 = (float) Math.sqrt(1 / (k * k + 1));
                    float b2 = (float) Math.sqrt(1 - k2 * k2);
                    rCenterx = centerx - k2 * distance;
                    rCentery = centery + b2 * distance;
                } else if (rotate == 180) {
                    rCenterx = centerx;
                    rCentery = centery + distance;
                } else if (rotate > 180 && rotate < 270) {
                    // Between 180 and 270 the handle goes right and down, along the same
                    // perpendicular.
                    float slope = (focusVerticesArr[3].y - focusVerticesArr[0].y) / (focusVerticesArr[3].x - focusVerticesArr[0].x);
                    float k;
                    if (rotate == 0) {
                        k = 99999;
                    } else {
                        k = -1 / slope;
                    }
                    float k2 = (float) Math.sqrt(1 / (k * k + 1));
                    float b2 = (float) Math.sqrt(1 - k2 * k2);
                    rCenterx = centerx + k2 * distance;
                    rCentery = centery + b2 * distance;
                } else if (rotate == 270) {
                    rCenterx = centerx + distance;
                    rCentery = centery;
                } else if (rotate > 270 && rotate < 360) {
                    // Between 270 and 360 the handle goes right and up from the midpoint.
                    float slope = (focusVerticesArr[3].y - focusVerticesArr[0].y) / (focusVerticesArr[3].x - focusVerticesArr[0].x);
                    float k;
                    if (rotate == 0) {
                        k = 99999;
                    } else {
                        k = -1 / slope;
                    }
                    float k2 = (float) Math.sqrt(1 / (k * k + 1));
                    float b2 = (float) Math.sqrt(1 - k2 * k2);
                    rCenterx = centerx + k2 * distance;
                    rCentery = centery - b2 * distance;

                }
                // The icon box is snapped to whole pixels. It is updated even when rotation is
                // disabled, but ACTION_DOWN checks enableRotate before testing it.
                rotateBitmapRect.set((int) (rCenterx - rotateIconW), (int) (rCentery - rotateIconW),
                        (int) (rCenterx + rotateIconW), (int) (rCentery + rotateIconW));
                if (enableRotate && rotateBitmap != null) {
                    canvas.drawLine(centerx, centery, rCenterx, rCentery, nodePaint);
                    canvas.drawBitmap(rotateBitmap, null, rotateBitmapRect, null);
                }
            } else {
                // Without four vertices the frame is the scaled area itself, drawn axis-aligned.
                // Corner circles are added when needDrawNode is set.
                TMathUtils.scaleRectF(this.area, this.focusedDrawRect, scale);

                focusedAnnotationDrawArea.set(focusedDrawRect.left - TOUCHBOUNDS,
                        focusedDrawRect.top - TOUCHBOUNDS,
                        focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.bottom + TOUCHBOUNDS);
                left_top_node.set(focusedDrawRect.left - TOUCHBOUNDS,
                        focusedDrawRect.top - TOUCHBOUNDS, focusedDrawRect.left,
                        focusedDrawRect.top);
                right_top_node.set(focusedDrawRect.right, focusedDrawRect.top - TOUCHBOUNDS,
                        focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.top);
                left_bottom_node.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.bottom,
                        focusedDrawRect.left, focusedDrawRect.bottom + TOUCHBOUNDS);
                right_bottom_node.set(focusedDrawRect.right, focusedDrawRect.bottom,
                        focusedDrawRect.right + TOUCHBOUNDS,
                        focusedDrawRect.bottom + TOUCHBOUNDS);
                focusedDrawRect.set(left_top_node.centerX(), left_top_node.centerY(),
                        right_bottom_node.centerX(), right_bottom_node.centerY());
                canvas.drawRect(focusedDrawRect, framePaint);
                if (needDrawNode) {
                    canvas.drawCircle(left_top_node.centerX(), left_top_node.centerY(), RADIUS,
                            nodePaint);
                    canvas.drawCircle(right_top_node.centerX(), right_top_node.centerY(), RADIUS,
                            nodePaint);
                    canvas.drawCircle(left_bottom_node.centerX(), left_bottom_node.centerY(), RADIUS,
                            nodePaint);
                    canvas.drawCircle(right_bottom_node.centerX(), right_bottom_node.centerY(),
                            RADIUS, nodePaint);
                }
            }
        }

        // A request may have been made above without any bitmap having arrived yet. In that case
        // the frame is already drawn, but the stamp is not.
        if (apperence == null || apperence.isRecycled()) {
            return;
        }

        canvas.save();
        // The canvas moves to the corner of the destination that becomes the bitmap's origin after
        // turning by the page rotation: top-left for 0, top-right for 90, bottom-right for 180 and
        // bottom-left for 270. While a request is pending, the previous destination is used, so
        // the stale bitmap stays where it was.
        if (apRequested) {
            if (rotation != 90) {
                if (rotation == 180) {
                    canvas.translate(lastlastApDestRect.right, lastlastApDestRect.bottom);
                } else {
                    if (rotation == 270) {
                        canvas.translate(lastlastApDestRect.left, lastlastApDestRect.bottom);
                    } else {
                        canvas.translate(lastlastApDestRect.left, lastlastApDestRect.top);
                    }
                }
            } else {
                canvas.translate(lastlastApDestRect.right, lastlastApDestRect.top);
            }
        } else {
            if (rotation != 90) {
                if (rotation == 180) {
                    canvas.translate(apDestRect.right, apDestRect.bottom);
                } else {
                    if (rotation == 270) {
                        canvas.translate(apDestRect.left, apDestRect.bottom);
                    } else {
                        canvas.translate(apDestRect.left, apDestRect.top);
                    }
                }
            } else {
                canvas.translate(apDestRect.right, apDestRect.top);
            }
        }

        // Rotates around the translated origin. On a 90° page, for example, the bitmap's x axis
        // runs downward from the top-right corner of the destination.
        canvas.rotate(rotation);

        if (apRequested) {
            // keep showing the previous appearance until the requested one arrives
            if (lastApperence != null && !lastApperence.isRecycled()) {
                canvas.drawBitmap(lastApperence, lastApperenceRect, lastlasttmpApDestRect,
                        bitmapPaint);
            }
        } else {
            // Outside a rotating move the current appearance is drawn and remembered as
            // lastApperence. During a rotating move the remembered bitmap is stretched into the
            // current destination instead.
            if (onDrawUpdateAp || lastApperenceRect == null || isScale) {

                if (apperence != null && !apperence.isRecycled()) {
                    // The source rect covers the whole bitmap, so a bitmap that was capped smaller
                    // than its destination is scaled up to fill it.
                    apperenceRect.set(0, 0, apperence.getWidth(), apperence.getHeight());
                    drawBitmap(canvas, apperenceRect, tmpApDestRect, bitmapPaint);
                    lastApperenceRect = new Rect(apperenceRect);
                    lastApperence = apperence;
                }
            } else {
                if (lastApperence != null && !lastApperence.isRecycled()) {
                    canvas.drawBitmap(lastApperence, lastApperenceRect, tmpApDestRect, bitmapPaint);
                }
            }
        }
        // Restores the translation and rotation, so later drawing on this canvas is unaffected.
        canvas.restore();
    }

    /**
     * Maps a page-space point to zoomed view coordinates. It converts at the unzoomed page size,
     * then multiplies by the page's current scale. Example: at scale 1.5, a point that lands at
     * (100,200) unzoomed is returned as (150,300), which can be compared directly with MotionEvent
     * x and y.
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

    /**
     * Handles the whole edit gesture and returns true to keep receiving it. The one exception is
     * an ACTION_DOWN that misses both the rotation icon and the focused area, which returns false.
     * readerView, pageView and pdfAnnotation are used here without checks, so they must be set
     * before touches arrive.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The default of 1 matters only when pageView is missing; drag deltas below are divided by
        // this value.
        float scale = 1f;
        if (pageView != null){
            scale = pageView.getScaleValue();
        }
        RectF pageNoZoomRectF = readerView.getPageNoZoomSize(pageView.getPageNum());
        RectF rectF = pdfAnnotation.getSourceRect();
        // A source rect under 1 unit wide or tall is treated as missing and replaced by the
        // annotation rect. The corner-scale math below divides the source rect's width by its
        // height.
        if(rectF == null || Math.abs(rectF.width()) < 1 || Math.abs(rectF.height()) < 1){
            pdfAnnotation.setSourceRect(pdfAnnotation.getRect());
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture allows onDraw to request appearances again and marks that no
                // release has happened yet.
                onDrawUpdateAp = true;
                isScale = false;
                // The rotation icon takes priority over the frame. The touch is tested against the
                // focused area only when rotation is off or the touch misses the icon.
                if (!enableRotate || rotateBitmapRect == null || !rotateBitmapRect.contains(event.getX(), event.getY())) {
                    if (focusedAnnotationDrawArea != null && focusedAnnotationDrawArea.contains(event.getX(), event.getY())) {
                        // The helper uses the touch position and the four vertex squares to decide
                        // whether a corner or the body was hit. The resulting mode selects the
                        // branch that ACTION_MOVE takes.
                        dragMode = CPDFAnnotationDragHelper.touchOnNode(event.getX(), event.getY(), verticeNode0, verticeNode3, verticeNode1, verticeNode2);
                        oldRawX = event.getRawX();
                        oldRawY = event.getRawY();
                        // The distance is measured to the opposite corner: vertex 2 for LEFT_TOP,
                        // 3 for LEFT_BOTTOM, 1 for RIGHT_TOP and 0 for RIGHT_BOTTOM. This matches
                        // the vertex order left-top, left-bottom, right-bottom, right-top.
                        switch (dragMode) {
                            case LEFT_TOP:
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
                        // Corner drags switch off attribute-change callbacks for the gesture. The
                        // updateAnnotScaleUpAttr job or ACTION_CANCEL switches them back on.
                        if (dragMode == CPDFAnnotationDragHelper.DragMode.LEFT_TOP ||
                                dragMode == CPDFAnnotationDragHelper.DragMode.LEFT_BOTTOM ||
                                dragMode == CPDFAnnotationDragHelper.DragMode.RIGHT_TOP ||
                                dragMode == CPDFAnnotationDragHelper.DragMode.RIGHT_BOTTOM) {
                            pdfAnnotation.disableListenAttrChanged(true);
                        }
                        // A queued attribute-write job is cancelled, so an older write does not
                        // run while this gesture changes the geometry.
                        dismissContextMenu(readerView);
                        if(readerView != null) {
                            readerView.cancelJob(updateAnnotAttrTask);
                        }
                        // The magnifier is shown for corner drags when enableZoomShowMagnifier is
                        // set, and for body drags when enableDragShowMagnifier is set.
                        if((dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier)
                                || (dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                            updateMagnifier(event.getX(), event.getY());
                            showMagnifierWindow();
                        }
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // Rotation mode records the raw anchors and the starting angle, and takes the
                    // pivot from the centre of the annotation rect in zoomed view space.
                    isRotating = true;
                    oldRawX = event.getRawX();
                    oldRawY = event.getRawY();
                    totalAddAngle = (float) pdfAnnotation.getRotation();

                    RectF sourceRect = pdfAnnotation.getSourceRect();
                    topCenter.x = sourceRect.centerX();
                    topCenter.y = sourceRect.top;
                    topCenter = convertPointFromPage(topCenter.x,topCenter.y);

                    RectF rect = pdfAnnotation.getRect();
                    center.set((rect.centerX()), (rect.centerY()));
                    center = convertPointFromPage(center.x, center.y);
                    // Listening is suspended for the rotation. updateAnnotRotateUpAttr,
                    // ACTION_CANCEL, or a release with no accepted rotation switches it back on.
                    pdfAnnotation.disableListenAttrChanged(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                isScale = false;
                // Rotating moves turn off onDrawUpdateAp, so onDraw keeps the cached bitmap and
                // destination instead of requesting a new appearance for every step.
                if (isRotating) {
                    onDrawUpdateAp = false;
                    oldRotation = totalAddAngle;
                    // Finger angle around center, counted counter-clockwise from straight up, with
                    // screen y growing downward. Straight up gives 0, left 90, down 180, and right
                    // gives −90 from the upper branch or 270 from the lower one. Example: a touch
                    // 50 left and 50 up gives 90 − 45 = 45. A finger on the vertical line through
                    // center takes the fixed 0 or 180, which avoids dividing by zero.
                    if (event.getX() <= center.x && event.getY() <= center.y) {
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
                    // The unrotated page-space source rect is turned about its own centre by the
                    // whole-degree angle. This gives the four new corners in the order left-top,
                    // left-bottom, right-bottom, right-top.
                    RectF sourceRect = pdfAnnotation.getSourceRect();
                    PointF centerPoint = new PointF(sourceRect.centerX(), sourceRect.centerY());
                    PointF ptLefttop = new PointF(sourceRect.left, sourceRect.top);
                    PointF ptLeftBottom = new PointF(sourceRect.left, sourceRect.bottom);
                    PointF ptRightBottom = new PointF(sourceRect.right, sourceRect.bottom);
                    PointF ptRightTop = new PointF(sourceRect.right, sourceRect.top);

                    // The fraction is dropped before converting to radians, so the stored rotation
                    // and the corners both use whole degrees: 37.8 becomes 37.
                    float addAngle = (int)totalAddAngle;
                    double rad = (float) (addAngle / 180.0 * Math.PI);
                    PointF rotateLefttop = new PointF();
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

                    // Vertices and ptArr are snapshotted before they are overwritten, so a
                    // rotation that would push a corner off the page can be undone.
                    saveVerticesArr();
                    savePtArr();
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
                    // A rejected step restores the snapshot and the previous angle and consumes
                    // the event. The stamp stays at its last valid angle.
                    if(!checkVertices()){
                        restoreVerticesArr();
                        restorePtArr();
                        totalAddAngle = oldRotation;
                        return true;
                    }
                    // The accepted corners are converted to unzoomed view space for drawing. ptArr
                    // keeps the page-space copies that are written to the annotation.
                    verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRectF.width(), pageNoZoomRectF.height(), verticesArr[0]);
                    verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRectF.width(), pageNoZoomRectF.height(), verticesArr[1]);
                    verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRectF.width(), pageNoZoomRectF.height(), verticesArr[2]);
                    verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRectF.width(), pageNoZoomRectF.height(), verticesArr[3]);

                    // The new angle and page-space corners are stored as pending values, and their
                    // bounding box becomes area in view space. Passing null as the source rect
                    // makes the later updateAnnotScaleUpAttr or updateAnnotAttr job leave the
                    // annotation's source rect unchanged.
                    setCurrentRotation((int) totalAddAngle);
                    setCurrentVerticesArr(ptArr);

                    RectF rotateRect = new RectF();
                    rotateRect.left = Math.min(Math.min(this.ptArr[0].x, this.ptArr[1].x), Math.min(this.ptArr[2].x, this.ptArr[3].x));
                    rotateRect.right = Math.max(Math.max(this.ptArr[0].x, this.ptArr[1].x), Math.max(this.ptArr[2].x, this.ptArr[3].x));
                    rotateRect.top = Math.max(Math.max(this.ptArr[0].y, this.ptArr[1].y), Math.max(this.ptArr[2].y, this.ptArr[3].y));
                    rotateRect.bottom = Math.min(Math.min(this.ptArr[0].y, this.ptArr[1].y), Math.min(this.ptArr[2].y, this.ptArr[3].y));
                    area = new RectF(rotateRect.left, rotateRect.top, rotateRect.right, rotateRect.bottom);
                    area = pdfPage.convertRectFromPage(readerView.isCropMode(), pageNoZoomRectF.width(), pageNoZoomRectF.height(), area);
                    setCurrentSourceRect(null);
                    // Writes rotation, vertices and rect to the annotation right away, so the
                    // frame follows the finger.
                    updateAnnotRotateMoveAttr();
                } else {
                    // Raw screen deltas divided by scale give unzoomed units. For example, a
                    // 30-pixel drag at zoom 3 is 10 units.
                    float deltaX = (event.getRawX() - oldRawX) / scale;
                    float deltaY = (event.getRawY() - oldRawY) / scale;
                    if (pdfAnnotation != null && pdfAnnotation.isValid() && canModify) {
                        // Body drag: the helper returns how far each edge moved. The offsets add
                        // up in offSourceRect until release, when they are applied to the source
                        // rect.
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
                            if(rectF1 != null){
                                offSourceRect.left += rectF1.left;
                                offSourceRect.top += rectF1.top;
                                offSourceRect.right += rectF1.right;
                                offSourceRect.bottom += rectF1.bottom;
                            }
                        } else {
                            // The annotation rotation is normalised to 0..359, so −90 becomes 270.
                            // It chooses between the axis-aligned and the oblique scale math.
                            int rotation = (pdfAnnotation.getRotation()) %360;
                            if(rotation < 0){
                                rotation +=  360;
                            }
                            // 保存数据，后续查找落在范围内时回退使用
                            saveVerticesArr();
                            // LEFT_TOP: vertex 0 is dragged and vertex 2, the opposite corner,
                            // stays fixed.
                            if (dragMode == CPDFAnnotationDragHelper.DragMode.LEFT_TOP) {
                                CPDFAnnotationDragHelper.isPointInRect(verticesArr[0], verticesArr[1], verticesArr[2], verticesArr[3],
                                        new PointF(verticesArr[0].x + event.getRawX() - oldRawX, verticesArr[0].y + event.getRawY() - oldRawY));
                                double d = Math.sqrt((event.getRawX() - oldRawX) * (event.getRawX() - oldRawX) + (event.getRawY() - oldRawY) * (event.getRawY() - oldRawY));
                                // b is true when the finger got closer to vertex 2, meaning a
                                // shrink. The change in that distance, divided by scale, is how
                                // far the diagonal changes.
                                float dLastDistance = getDistance(new PointF(event.getX(), event.getY()), focusVerticesArr[2]);
                                boolean b = false;
                                if(dLastDistance < lastDistance){
                                    b = true;
                                }
                                float distance = Math.abs(dLastDistance - lastDistance) / scale;
                                RectF sourceRect = pdfAnnotation.getSourceRect();
                                // v is the stamp's aspect ratio from the source rect, and v / √(v²
                                // + 1) is the x share of its diagonal, which turns the diagonal
                                // change into an x change. Example: for 200 × 100, v is 2 and the
                                // share is about 0.894, so a 10-unit diagonal change gives
                                // deltaDistance ≈ 8.94.
                                float v = Math.abs(sourceRect.width() / sourceRect.height());
                                double sqrt = Math.sqrt(v * v + 1);
                                float deltaDistance = (float) (distance * (v / sqrt));
                                lastDistance = dLastDistance;
                                float movedX = 0;
                                float movedY = 0;
                                // Axis-aligned case. movedX is half the step, and movedY is movedX
                                // times the on-screen width-to-height ratio from the vertices,
                                // which keeps the aspect. At rotation 0, growth (!b) moves vertex
                                // 0 left by movedY and up by movedX, moves vertex 1's x and vertex
                                // 3's y with it, and leaves vertex 2 fixed. Example: deltaDistance
                                // 8.94 on a 2:1 stamp moves it 8.94 left and 4.47 up.
                                if (rotation % 90 == 0) {
                                    if (rotation == 0) {
                                        movedY = deltaDistance / 2 * Math.abs((verticesArr[3].x - verticesArr[0].x) / (verticesArr[1].y - verticesArr[0].y));
                                        movedX = deltaDistance / 2;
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
                                        movedY = deltaDistance / 2 * Math.abs((verticesArr[3].x - verticesArr[0].x) / (verticesArr[1].y - verticesArr[0].y));
                                        movedX = deltaDistance / 2;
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
                                        movedY = deltaDistance / 2 * Math.abs((verticesArr[3].y - verticesArr[0].y) / (verticesArr[1].x - verticesArr[0].x));
                                        movedX = deltaDistance / 2;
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
                                        movedY = deltaDistance / 2 * Math.abs((verticesArr[3].y - verticesArr[0].y) / (verticesArr[1].x - verticesArr[0].x));
                                        movedX = deltaDistance / 2;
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
                                    // A step is accepted when it grows the stamp, or when after a
                                    // shrink the sides still have room for minWH plus one more
                                    // step, and all vertices stay on the page. Example at rotation
                                    // 0: vertex 0 at x 100 after the step, movedY 8.94 and vertex
                                    // 3 at x 125 give 100 + 8.94 + 20 > 125, so the step is
                                    // rejected.
                                    if (((rotation == 0 && !(verticesArr[0].x + movedY + minWH > verticesArr[3].x) && !(verticesArr[0].y + movedX + minWH > verticesArr[1].y))
                                            || (rotation == 90 && !(verticesArr[0].x + movedX + minWH > verticesArr[1].x) && !(verticesArr[3].y + minWH > verticesArr[0].y - movedY))
                                            || (rotation == 180 && !(verticesArr[0].x - movedY - minWH < verticesArr[3].x) && !(verticesArr[0].y - movedX - minWH < verticesArr[1].y))
                                            || (rotation == 270 && !(verticesArr[0].x - movedX - minWH < verticesArr[1].x) && !(verticesArr[0].y + movedY + minWH > verticesArr[3].y))
                                            || !b) && checkVertices()) {
                                        updateScale(event);
                                    } else {
                                        // A rejected step restores the snapshot but still moves
                                        // the raw anchors to this event, so the next move is
                                        // measured from here and the refused distance is not
                                        // carried over.
                                        restoreVerticesArr();
                                        oldRawX = event.getRawX();
                                        oldRawY = event.getRawY();
                                        if (pageView != null) {
                                            pageView.invalidate();
                                        }
                                    }
                                    return true;
                                }else {
                                    float k;
                                    // Oblique case: the corner slides along the diagonal to the
                                    // fixed opposite corner. The sign of deltaDistance comes from
                                    // b, and in some quadrants also from which side of the fixed
                                    // corner the dragged one lies. It sets the direction of the x
                                    // step along the diagonal.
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
                                    // k is the slope of the diagonal from vertex 0 to vertex 2.
                                    // Vertex 0 moves d0 in x and k × d0 in y, so it stays on that
                                    // line. Example: with k = 0.5 and d0 = 4, vertex 0 moves by
                                    // (4, 2).
                                    k = (verticesArr[2].y - verticesArr[0].y) / (verticesArr[2].x - verticesArr[0].x);

                                    float d0 = modifyDistance(k, deltaDistance);
                                    float p0y = verticesArr[0].y + k * (verticesArr[0].x + d0 - verticesArr[0].x);
                                    float p0x = verticesArr[0].x + d0;
                                    verticesArr[0].y = p0y;
                                    verticesArr[0].x = p0x;
                                    // new k
                                    k = (verticesArr[2].y - verticesArr[1].y) / (verticesArr[2].x - verticesArr[1].x);
                                    // Vertex 1 is placed where the line of edge 1–2 (slope k,
                                    // through vertex 2) meets the perpendicular (slope k1 = −1/k)
                                    // dropped from the new vertex 0. The formula solves v1.y + k(x
                                    // − v1.x) = p0y + k1(x − p0x) for x.
                                    float k1 = -1 / k;
                                    float p1x = (p0y - verticesArr[1].y - k1 * p0x + k * verticesArr[1].x) / (k - k1);
                                    float p1y = p0y + k1 * (p1x - p0x);
                                    verticesArr[1].x = p1x;
                                    verticesArr[1].y = p1y;
                                    // Vertex 3 is found the same way on the line of edge 3–2
                                    // through vertex 2. Both new neighbours are perpendicular feet
                                    // from the new vertex 0, so the four points form a rectangle
                                    // with vertex 2 unmoved.
                                    k = (verticesArr[3].y - verticesArr[2].y) / (verticesArr[3].x - verticesArr[2].x);
                                    k1 = -1 / k;
                                    float px3 = (verticesArr[0].y - k1 * p0x - verticesArr[2].y + k * verticesArr[2].x) / (k - k1);
                                    float py3 = verticesArr[2].y + k * (px3 - verticesArr[2].x);
                                    verticesArr[3].x = px3;
                                    verticesArr[3].y = py3;
                                    // When shrinking, both sides meeting at vertex 0 must stay at
                                    // least minWH long. Growing steps only need to stay on the
                                    // page.
                                    float distance1 = getDistance(verticesArr[0], verticesArr[1]);
                                    float distance2 = getDistance(verticesArr[0], verticesArr[3]);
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

                                // LEFT_BOTTOM: vertex 1 is dragged and vertex 3 stays fixed. The
                                // measurements mirror the LEFT_TOP branch, with the finger
                                // distance taken to vertex 3.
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
                                    // At rotation 0, growth moves vertex 1 left by movedY and down
                                    // by movedX; vertex 0 follows in x and vertex 2 in y.
                                    // Shrinking moves them the opposite way.
                                    if (rotation == 0) {
                                        movedY = deltaDistance / 2 * Math.abs((verticesArr[3].x - verticesArr[0].x) / (verticesArr[1].y - verticesArr[0].y));
                                        movedX = deltaDistance / 2;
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
                                        movedY = deltaDistance / 2 * Math.abs((verticesArr[3].x - verticesArr[0].x) / (verticesArr[1].y - verticesArr[0].y));
                                        movedX = deltaDistance / 2;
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
                                        movedY = deltaDistance / 2 * Math.abs(Math.abs((verticesArr[3].y - verticesArr[0].y) / (verticesArr[1].x - verticesArr[0].x)));
                                        movedX = deltaDistance / 2;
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
                                        movedY = deltaDistance / 2 * Math.abs(Math.abs((verticesArr[3].y - verticesArr[0].y) / (verticesArr[1].x - verticesArr[0].x)));
                                        movedX = deltaDistance / 2;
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
                                    // Same acceptance rule as LEFT_TOP. At rotation 0 it is
                                    // measured from vertex 1 across to vertex 2 and up to vertex
                                    // 0.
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
                                    // Oblique LEFT_BOTTOM: the sign of the x step comes from b. In
                                    // the 0..90 and 180..270 quadrants it also depends on whether
                                    // vertex 1 lies right or left of vertex 3.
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
                                    // Vertex 1 slides along the diagonal toward or away from
                                    // vertex 3. Vertices 2 and 0 are then dropped perpendicularly
                                    // onto the lines of edges 3–2 and 3–0, which keeps the shape
                                    // rectangular around the fixed vertex 3.
                                    k = (verticesArr[3].y - verticesArr[1].y) / (verticesArr[3].x - verticesArr[1].x);

                                    float d0 = modifyDistance(k, deltaDistance);
                                    float p1y = verticesArr[1].y + k * (verticesArr[1].x + d0 - verticesArr[1].x);
                                    float p1x = verticesArr[1].x + d0;
                                    verticesArr[1].y = p1y;
                                    verticesArr[1].x = p1x;

                                    // new k
                                    k = (verticesArr[3].y - verticesArr[2].y) / (verticesArr[3].x - verticesArr[2].x);
                                    float k1 = -1 / k;
                                    float p2x = (p1y - verticesArr[2].y - k1 * p1x + k * verticesArr[2].x) / (k - k1);
                                    float p2y = p1y + k1 * (p2x - p1x);
                                    verticesArr[2].x = p2x;
                                    verticesArr[2].y = p2y;
                                    k = (verticesArr[3].y - verticesArr[0].y) / (verticesArr[3].x - verticesArr[0].x);
                                    k1 = -1 / k;
                                    float px0 = (verticesArr[1].y - k1 * p1x - verticesArr[3].y + k * verticesArr[3].x) / (k - k1);
                                    float py0 = verticesArr[3].y + k * (px0 - verticesArr[3].x);
                                    verticesArr[0].x = px0;
                                    verticesArr[0].y = py0;

                                    // When shrinking, both sides from vertex 1 to its neighbours
                                    // must stay at least minWH long.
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
                                // RIGHT_BOTTOM: vertex 2 moves with vertex 0 fixed, and the finger
                                // distance is taken to vertex 0.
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
                                    // At rotation 0, growth moves vertex 2 right by movedY and
                                    // down by movedX; vertex 3 follows in x and vertex 1 in y.
                                    if (rotation == 0) {
                                        movedY = deltaDistance / 2 * Math.abs((verticesArr[3].x - verticesArr[0].x) / (verticesArr[1].y - verticesArr[0].y));
                                        movedX = deltaDistance / 2;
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
                                        movedY = deltaDistance / 2 * Math.abs((verticesArr[3].x - verticesArr[0].x) / (verticesArr[1].y - verticesArr[0].y));
                                        movedX = deltaDistance / 2;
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
                                        movedY = deltaDistance / 2 * Math.abs(Math.abs((verticesArr[3].y - verticesArr[0].y) / (verticesArr[1].x - verticesArr[0].x)));
                                        movedX = deltaDistance / 2;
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
                                        movedY = deltaDistance / 2 * Math.abs(Math.abs((verticesArr[3].y - verticesArr[0].y) / (verticesArr[1].x - verticesArr[0].x)));
                                        movedX = deltaDistance / 2;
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
                                    // At rotation 0, a shrink is refused when vertex 2, pulled
                                    // back one more step plus minWH, would cross vertex 1 in x or
                                    // vertex 3 in y.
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
                                    // Oblique RIGHT_BOTTOM: in 0..90 and 180..270 only b sets the
                                    // sign. In 90..180 and 270..360, the side of vertex 2 relative
                                    // to vertex 0 can also flip it.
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
                                    // Vertex 2 moves along its diagonal to vertex 0, then vertices
                                    // 3 and 1 are recomputed on the edge lines through vertex 0.
                                    // Example: d0 = −3 on a diagonal of slope 2 moves vertex 2 by
                                    // (−3, −6).
                                    k = (verticesArr[0].y - verticesArr[2].y) / (verticesArr[0].x - verticesArr[2].x);

                                    float d0 = modifyDistance(k, deltaDistance);
                                    float p2y = verticesArr[2].y + k * (verticesArr[2].x + d0 - verticesArr[2].x);
                                    float p2x = verticesArr[2].x + d0;
                                    verticesArr[2].y = p2y;
                                    verticesArr[2].x = p2x;

                                    // new k
                                    k = (verticesArr[0].y - verticesArr[3].y) / (verticesArr[0].x - verticesArr[3].x);
                                    float k1 = -1 / k;
                                    float p3x = (p2y - verticesArr[3].y - k1 * p2x + k * verticesArr[3].x) / (k - k1);
                                    float p3y = p2y + k1 * (p3x - p2x);
                                    verticesArr[3].x = p3x;
                                    verticesArr[3].y = p3y;
                                    k = (verticesArr[0].y - verticesArr[1].y) / (verticesArr[0].x - verticesArr[1].x);
                                    k1 = -1 / k;
                                    float px1 = (verticesArr[2].y - k1 * p2x - verticesArr[0].y + k * verticesArr[0].x) / (k - k1);
                                    float py1 = verticesArr[0].y + k * (px1 - verticesArr[0].x);
                                    verticesArr[1].x = px1;
                                    verticesArr[1].y = py1;

                                    // Both sides meeting at vertex 2 are checked against minWH.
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
                                // RIGHT_TOP: vertex 3 moves with vertex 1 fixed. The inner if
                                // statements test b rather than !b, so their first branch is the
                                // shrinking one.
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
                                    // At rotation 0, a shrink moves vertex 3 left by movedY and
                                    // down by movedX; vertex 2 follows in x and vertex 0 in y.
                                    if (rotation == 0) {
                                        movedY = deltaDistance / 2 * Math.abs((verticesArr[3].x - verticesArr[0].x) / (verticesArr[1].y - verticesArr[0].y));
                                        movedX = deltaDistance / 2;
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
                                        movedY = deltaDistance / 2 * Math.abs((verticesArr[3].x - verticesArr[0].x) / (verticesArr[1].y - verticesArr[0].y));
                                        movedX = deltaDistance / 2;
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
                                        movedY = deltaDistance / 2 * Math.abs(Math.abs((verticesArr[3].y - verticesArr[0].y) / (verticesArr[1].x - verticesArr[0].x)));
                                        movedX = deltaDistance / 2;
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
                                        movedY = deltaDistance / 2 * Math.abs(Math.abs((verticesArr[3].y - verticesArr[0].y) / (verticesArr[1].x - verticesArr[0].x)));
                                        movedX = deltaDistance / 2;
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
                                    // Same acceptance rule as the other corners. At rotation 0 it
                                    // is measured from vertex 3 to vertex 0 in x and to vertex 2
                                    // in y.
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
                                    // Oblique RIGHT_TOP: in the 0..90 and 180..270 quadrants the
                                    // sign also depends on where vertex 1 sits relative to vertex
                                    // 3.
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
                                    // Vertex 3 slides along the diagonal to vertex 1. Vertices 0
                                    // and 2 are then recomputed as perpendicular feet on the edge
                                    // lines through the fixed vertex 1.
                                    k = (verticesArr[1].y - verticesArr[3].y) / (verticesArr[1].x - verticesArr[3].x);

                                    float d0 = modifyDistance(k, deltaDistance);
                                    float p3y = verticesArr[3].y + k * (verticesArr[3].x + d0 - verticesArr[3].x);
                                    float p3x = verticesArr[3].x + d0;
                                    verticesArr[3].y = p3y;
                                    verticesArr[3].x = p3x;

                                    // new k
                                    k = (verticesArr[1].y - verticesArr[0].y) / (verticesArr[1].x - verticesArr[0].x);
                                    float k1 = -1 / k;
                                    float p0x = (p3y - verticesArr[0].y - k1 * p3x + k * verticesArr[0].x) / (k - k1);
                                    float p0y = p3y + k1 * (p0x - p3x);
                                    verticesArr[0].x = p0x;
                                    verticesArr[0].y = p0y;
                                    k = (verticesArr[1].y - verticesArr[2].y) / (verticesArr[1].x - verticesArr[2].x);
                                    k1 = -1 / k;
                                    float px2 = (verticesArr[3].y - k1 * p3x - verticesArr[1].y + k * verticesArr[1].x) / (k - k1);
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
                    // Body drags, drags on a stamp that cannot be modified, and any other drag
                    // mode end up here. The raw anchors move to this event, the view redraws, and
                    // the magnifier follows the finger.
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
                // Release marks the appearance for regeneration and lets onDraw request it again.
                isScale = true;
                ((CPDFStampAnnotation)pdfAnnotation).setShouldUpdateAp(true);
                onDrawUpdateAp = true;
                // ptArr[0] stays null until some rotating move has been accepted. A first press on
                // the handle that never rotated therefore just ends the gesture and restores
                // listening.
                if (isRotating && ptArr[0] == null) {
                    isRotating = false;
                    pdfAnnotation.enableListenAttrChanged();
                    setEnableRotate(false);
                    showContextMenu(readerView, pageView, area);
                    dismissMagnifierWindow();
                } else if (isRotating) {
                    // Commits the last accepted rotation with the same pending values and bounding
                    // box as the move. updateAnnotRotateUpAttr then writes them with listening
                    // back on and rebuilds the appearance.
                    setCurrentRotation((int) totalAddAngle);
                    setCurrentVerticesArr(ptArr);

                    RectF rotateRect = new RectF();
                    rotateRect.left = Math.min(Math.min(this.ptArr[0].x, this.ptArr[1].x), Math.min(this.ptArr[2].x, this.ptArr[3].x));
                    rotateRect.right = Math.max(Math.max(this.ptArr[0].x, this.ptArr[1].x), Math.max(this.ptArr[2].x, this.ptArr[3].x));
                    rotateRect.top = Math.max(Math.max(this.ptArr[0].y, this.ptArr[1].y), Math.max(this.ptArr[2].y, this.ptArr[3].y));
                    rotateRect.bottom = Math.min(Math.min(this.ptArr[0].y, this.ptArr[1].y), Math.min(this.ptArr[2].y, this.ptArr[3].y));
                    area = new RectF(rotateRect.left, rotateRect.top, rotateRect.right, rotateRect.bottom);
                    area = pdfPage.convertRectFromPage(readerView.isCropMode(), pageNoZoomRectF.width(), pageNoZoomRectF.height(), area);
                    isRotating = false;
                    setCurrentSourceRect(null);

                    setEnableRotate(false);
                    updateAnnotRotateUpAttr();
                    showContextMenu(readerView, pageView, area);
                    dismissMagnifierWindow();
                } else {
                    setEnableRotate(false);
                    // Body-drag release: the page-space source rect is converted to view space,
                    // the summed offsets are added edge by edge, and the result goes back to page
                    // space as the pending source rect. Example: left 50 with an offset left of 12
                    // ends at left 62. The code then continues to updateAnnotAttr.
                    if (dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT) {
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
                        // A corner release rebuilds area and the unrotated source rect from the
                        // final vertices, as updateScale does, and hands the write to the queued
                        // job. Returning early skips the body-drag commit below.
                        RectF rectFMinMax = new RectF();
                        rectFMinMax.left = Math.min(Math.min(point0.x, point1.x), Math.min(point2.x, point3.x));
                        rectFMinMax.right = Math.max(Math.max(point0.x, point1.x), Math.max(point2.x, point3.x));
                        rectFMinMax.top = Math.max(Math.max(point0.y, point1.y), Math.max(point2.y, point3.y));
                        rectFMinMax.bottom = Math.min(Math.min(point0.y, point1.y), Math.min(point2.y, point3.y));

                        area = new RectF(rectFMinMax.left, rectFMinMax.top, rectFMinMax.right, rectFMinMax.bottom);
                        area = pdfPage.convertRectFromPage(readerView.isCropMode(), pageNoZoomRectF.width(), pageNoZoomRectF.height(), area);
                        // The angle held in sin is minus the rotation in radians, as in
                        // updateScale.
                        float sin = (float) (-pdfAnnotation.getRotation()/180.0 * Math.PI);
                        RectF rect = new RectF();
                        PointF pointFCenter = new PointF((point0.x + point2.x)/2, (point0.y + point2.y)/2);
                        rect.left =  (float)((point0.x - pointFCenter.x) * Math.cos(sin) - (point0.y - pointFCenter.y) * Math.sin(sin) + pointFCenter.x);
                        rect.top =  (float)((point0.x - pointFCenter.x) * Math.sin(sin) + (point0.y - pointFCenter.y) * Math.cos(sin) + pointFCenter.y);
                        rect.right = (float)((point2.x - pointFCenter.x) * Math.cos(sin) - (point2.y - pointFCenter.y) * Math.sin(sin) + pointFCenter.x);
                        rect.bottom = (float)((point2.x - pointFCenter.x) * Math.sin(sin) + (point2.y - pointFCenter.y) * Math.cos(sin) + pointFCenter.y);

                        setCurrentSourceRect(rect);
                        setCurrentVerticesArr(null);
                        offSourceRect.set(0, 0, 0, 0);

                        updateAnnotScaleUpAttr();
                        showContextMenu(readerView, pageView, area);
                        dismissMagnifierWindow();
                        return true;
                    }
                    // Body drags and releases without a corner drag clear the offset and queue
                    // updateAnnotAttr, which also applies any pending source rect.
                    offSourceRect.set(0, 0, 0, 0);
                    updateAnnotAttr();
                    showContextMenu(readerView, pageView, area);
                    dismissMagnifierWindow();
                }
                break;
            // A cancelled gesture only ends rotation, restores attribute listening and hides the
            // magnifier. Geometry already written during moves is kept.
            case MotionEvent.ACTION_CANCEL:
                isRotating = false;
                pdfAnnotation.enableListenAttrChanged();
                dismissMagnifierWindow();
                break;
        }
        return true;
    }

    /**
     * Sets up vertex state when the annotation is attached. focusVerticesArr gets its own PointF
     * objects because onDraw writes into them. Vertices come from the annotation in page space. If
     * there are four of them, no usable source rect exists and the stamp is rotated, vertices 0
     * and 2 are turned back around the rect centre to recover the source rect. Missing vertices
     * are built from the rect as left-top, left-bottom, right-bottom, right-top.
     */
    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFAnnotation pdfAnnotation) {
        super.onInit(readerView, pageView, pdfPage, pdfAnnotation);
        for (int i = 0; i < focusVerticesArr.length; i++) {
            focusVerticesArr[i] = new PointF();
        }
        totalAddAngle = pdfAnnotation.getRotation();

        if (pdfAnnotation instanceof CPDFStampAnnotation) {
            verticesArr = pdfAnnotation.getVertices();
            
            RectF sourceRectF = pdfAnnotation.getSourceRect();
            if (verticesArr != null && verticesArr.length == 4 && (sourceRectF == null || Math.abs(sourceRectF.width()) < 1f || Math.abs(sourceRectF.height()) < 1f)) {
                if (totalAddAngle != 0) {
                    RectF annotationRect = pdfAnnotation.getRect();
                    // Minus the stored rotation in radians. Example at 90°: a vertex offset (10,
                    // 0) from the centre comes back at offset (0, −10).
                    float rad = (float)(-totalAddAngle / 180.0 * Math.PI);
                    //The coordinates of the origin point
                    PointF O = new PointF(annotationRect.centerX(), annotationRect.centerY());
                    PointF A = new PointF();
                    PointF C = new PointF();

                    //Vertices 0 and 2 rotated back to their position at 0 angle
                    A.x = (float)((verticesArr[0].x - O.x)*Math.cos(rad) - (verticesArr[0].y - O.y)*Math.sin(rad) + O.x);
                    A.y = (float)((verticesArr[0].x - O.x)*Math.sin(rad) + (verticesArr[0].y - O.y)*Math.cos(rad) + O.y);
                    C.x = (float)((verticesArr[2].x - O.x)*Math.cos(rad) - (verticesArr[2].y - O.y)*Math.sin(rad) + O.x);
                    C.y = (float)((verticesArr[2].x - O.x)*Math.sin(rad) + (verticesArr[2].y - O.y)*Math.cos(rad) + O.y);

                    pdfAnnotation.setSourceRect(new RectF(A.x, A.y, C.x, C.y));
                }
            }

            // This replaces a vertex array of the wrong length as well as a missing one.
            if (verticesArr == null || verticesArr.length != 4) {
                verticesArr = new PointF[4];
                RectF annotRect = pdfAnnotation.getRect();
                verticesArr[0] = new PointF(annotRect.left, annotRect.top);
                verticesArr[1] = new PointF(annotRect.left, annotRect.bottom);
                verticesArr[2] = new PointF(annotRect.right, annotRect.bottom);
                verticesArr[3] = new PointF(annotRect.right, annotRect.top);
            }
        }

    }

    /**
     * Reloads area and view-space vertices from the annotation after it changes, and marks it
     * dirty so onDraw requests a new appearance. It also refreshes the page rotation that onDraw
     * uses to orient the bitmap. Without a reader view it only marks the annotation dirty.
     */
    @Override
    public void onAnnotAttrChange() {
        isDirty = true;
        if (readerView == null) {
            return;
        }
        RectF pageBoundsF = readerView.getPageNoZoomSize(pageView.getPageNum());
        area.set(pdfPage.convertRectFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), pdfAnnotation.getRect()));

        if (pdfAnnotation instanceof CPDFStampAnnotation) {
            PointF[] modelVertices = pdfAnnotation.getVertices();
            verticesArr = modelVertices; 
            if (modelVertices == null || modelVertices.length != 4) {
                verticesArr = new PointF[4];
                RectF annotRect = pdfAnnotation.getRect();
                verticesArr[0] = new PointF(annotRect.left, annotRect.top);
                verticesArr[1] = new PointF(annotRect.left, annotRect.bottom);
                verticesArr[2] = new PointF(annotRect.right, annotRect.bottom);
                verticesArr[3] = new PointF(annotRect.right, annotRect.top);
            }
            // The references are copied first because the code below overwrites entries of
            // verticesArr while reading others at shifted indexes. At a page rotation of 90, view
            // vertex i comes from page vertex i + 1 (mod 4); at 180 from i + 2, and at 270 from i
            // + 3.
            if (verticesArr != null && verticesArr.length == 4) {
                PointF[] verticesTemp = new PointF[4];
                for (int i = 0; i < 4; i++) {
                    verticesTemp[i] = verticesArr[i];
                }
                if (pdfPage.getRotation() == 90) {
                    verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[1]);
                    verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[2]);
                    verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[3]);
                    verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[0]);
                } else if (pdfPage.getRotation() == 180) {
                    verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[2]);
                    verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[3]);
                    verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[0]);
                    verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[1]);
                } else if (pdfPage.getRotation() == 270) {
                    verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[3]);
                    verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[0]);
                    verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[1]);
                    verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[2]);
                } else {
                    verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[0]);
                    verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[1]);
                    verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[2]);
                    verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[3]);
                }
            }
        }

        // Page rotation is kept here for onDraw, which uses it to choose the canvas origin and
        // rotation for the bitmap.
        rotation = pdfPage.getRotation();
    }


    /**
     * Writes a rotating move to the annotation. The view area becomes the page rect, and the
     * pending rotation and the page-space corners in ptArr are set before the rect. When setRect
     * reports success, the stored vertices are read back into view space in plain index order,
     * unlike the scale paths, and the view redraws. The appearance is only flagged here; updateAp
     * is not called.
     */
    protected void updateAnnotRotateMoveAttr() {
        // A missing piece or an empty area makes the call return without writing anything.
        if (readerView == null || pageView == null || pdfPage == null || !pdfPage.isValid() ||
                area == null || area.isEmpty() || pdfAnnotation == null || !pdfAnnotation.isValid()) {
            return;
        }
        RectF pageBoundsF = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageBoundsF.isEmpty()) {
            return;
        }

        RectF newRect = pdfPage.convertRectToPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), area);
        if (pdfAnnotation instanceof CPDFStampAnnotation) {
            ((CPDFStampAnnotation) pdfAnnotation).setShouldUpdateAp(true);
        }

        pdfAnnotation.setRotation(currentRotation);
        pdfAnnotation.setVertices(ptArr);

        if (((CPDFStampAnnotation)pdfAnnotation).setRect(newRect, false)) {
            isDirty = true;

            verticesArr = pdfAnnotation.getVertices();
            PointF[] verticesTemp = new PointF[4];
            for (int i = 0; i < 4; i++) {
                verticesTemp[i] = verticesArr[i];
            }

            verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[0]);
            verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[1]);
            verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[2]);
            verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[3]);

            if (pdfAnnotation instanceof CPDFStampAnnotation) {
                ((CPDFStampAnnotation) pdfAnnotation).setShouldUpdateAp(true);
            }
            pageView.invalidate();
        }
    }

    /**
     * Release version of updateAnnotRotateMoveAttr. Listening is switched back on before setRect,
     * and rotation and vertices are set only after setRect succeeds. The vertices are then read
     * back into view space, and updateAp rebuilds the appearance before the redraw. If setRect
     * fails, listening is on again but the rotation is not written.
     */
    protected void updateAnnotRotateUpAttr() {
        if (readerView == null || pageView == null || pdfPage == null || !pdfPage.isValid() ||
                area == null || area.isEmpty() || pdfAnnotation == null || !pdfAnnotation.isValid()) {
            return;
        }
        RectF pageBoundsF = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageBoundsF.isEmpty()) {
            return;
        }

        RectF newRect = pdfPage.convertRectToPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), area);
        if (pdfAnnotation instanceof CPDFStampAnnotation) {
            ((CPDFStampAnnotation) pdfAnnotation).setShouldUpdateAp(true);
        }

        pdfAnnotation.enableListenAttrChanged();
        if (((CPDFStampAnnotation)pdfAnnotation).setRect(newRect, false)) {
            pdfAnnotation.setRotation(currentRotation);
            pdfAnnotation.setVertices(ptArr);

            isDirty = true;
            verticesArr = pdfAnnotation.getVertices();
            PointF[] verticesTemp = new PointF[4];
            for (int i = 0; i < 4; i++) {
                verticesTemp[i] = verticesArr[i];
            }

            verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[0]);
            verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[1]);
            verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[2]);
            verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageBoundsF.width(), pageBoundsF.height(), verticesTemp[3]);

            if (pdfAnnotation instanceof CPDFStampAnnotation) {
                ((CPDFStampAnnotation) pdfAnnotation).setShouldUpdateAp(true);
            }
            pdfAnnotation.updateAp();
            pageView.invalidate();
        }
    }

    /**
     * Writes a corner-scale move on the calling thread. It sets the page rect from area and
     * applies any pending source rect. A copy of the view vertices is converted to page space with
     * the reverse index shift for page rotation and stored, then read back into view space with
     * the forward shift. The two shifts cancel, so verticesArr ends in the order it started.
     */
    protected void updateAnnotScaleMoveAttr() {
        // Without a reader view only a redraw is requested.
        if (readerView == null) {
            pageView.invalidate();
            return;
        }
        if (readerView == null || pageView == null || pdfPage == null || !pdfPage.isValid() || area == null
                || area.isEmpty() || pdfAnnotation == null || !pdfAnnotation.isValid()) {
            return;
        }
        RectF pageNoZoomRect = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageNoZoomRect.isEmpty()) {
            return;
        }
        RectF pageRect = pdfPage.convertRectToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), area);
        if(pdfAnnotation instanceof CPDFStampAnnotation){
        	((CPDFStampAnnotation)pdfAnnotation).setShouldUpdateAp(true);
        }
        boolean res = ((CPDFStampAnnotation)pdfAnnotation).setRect(pageRect, false);
        if (res) {
            // The view vertices are copied into new points before the write, because verticesArr
            // is replaced by the annotation's own vertices further down.
            PointF[] currentVertices = new PointF[4];
            for (int i = 0; i < 4; i++) {
                PointF verticeTemp = verticesArr[i];
            	currentVertices[i] = new PointF(verticeTemp.x, verticeTemp.y);
            }
            if (currentSourceRect != null) {
                pdfAnnotation.setSourceRect(currentSourceRect);
            }
            PointF verticesNew[] = new PointF[4];
            if(currentVertices[0] !=null && currentVertices[1] !=null && currentVertices[2] !=null && currentVertices[3] !=null) {
                // At a page rotation of 90, page vertex 0 comes from view vertex 3, 1 from 0, 2
                // from 1 and 3 from 2. At 180 the shift is two, and at 270 it is one in the other
                // direction.
                if (pdfPage.getRotation() == 90) {
                    // 0,1,2,3-->3,0,1,2  
                    verticesNew[0] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[3]);
                    verticesNew[1] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[0]);
                    verticesNew[2] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[1]);
                    verticesNew[3] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[2]);
                } else if (pdfPage.getRotation() == 180) {
                    verticesNew[0] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[2]);
                    verticesNew[1] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[3]);
                    verticesNew[2] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[0]);
                    verticesNew[3] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[1]);
                } else if (pdfPage.getRotation() == 270) {
                    verticesNew[0] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[1]);
                    verticesNew[1] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[2]);
                    verticesNew[2] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[3]);
                    verticesNew[3] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[0]);
                } else {
                    verticesNew[0] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[0]);
                    verticesNew[1] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[1]);
                    verticesNew[2] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[2]);
                    verticesNew[3] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), currentVertices[3]);
                }
                pdfAnnotation.setVertices(verticesNew);
            }
            // Reading back what the annotation stored keeps the on-screen frame in step with the
            // saved geometry.
            verticesArr = pdfAnnotation.getVertices();
            PointF pageVertices[] = new PointF[4];
            for (int i = 0; i < 4; i++) {
                PointF pointF = verticesArr[i];
                pageVertices[i] = pointF;
            }
            if (pdfPage.getRotation() == 90) {
                verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[1]);
                verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[2]);
                verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[3]);
                verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[0]);
            } else if (pdfPage.getRotation() == 180) {
                verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[2]);
                verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[3]);
                verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[0]);
                verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[1]);
            } else if (pdfPage.getRotation() == 270) {
                verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[3]);
                verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[0]);
                verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[1]);
                verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[2]);
            } else {
                verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[0]);
                verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[1]);
                verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[2]);
                verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomRect.width(), pageNoZoomRect.height(), pageVertices[3]);
            }
            if(pdfAnnotation instanceof CPDFStampAnnotation){
            	((CPDFStampAnnotation)pdfAnnotation).setShouldUpdateAp(true);
            }
        }
        // Redraws even when setRect fails, so the frame is repainted as it stands.
        pageView.invalidate();
    }

    /**
     * Commits a corner-scale release as a job on the reader view's queue. Any queued attribute job
     * is cancelled first, so only the latest release is written. doInBackground does the write,
     * and onPostExecute redraws when it returns true.
     */
    protected void updateAnnotScaleUpAttr() {
        if (readerView != null) {
            readerView.cancelJob(updateAnnotAttrTask);
            updateAnnotAttrTask = new CPDFWorker.Job<Boolean>() {

                // Returns false without writing when any piece is missing or the page size is
                // empty. Otherwise it switches attribute listening back on and sets the rect, and
                // it rebuilds the vertices only when both setRect and updateAp succeed.
                @Override
                public Boolean doInBackground() {
                    if (readerView == null || pageView == null || pdfPage == null || !pdfPage.isValid() || area == null || area.isEmpty() || pdfAnnotation == null || !pdfAnnotation.isValid()) {
                        return false;
                    }
                    RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                    if (pageSize.isEmpty()) {
                        return false;
                    }
                    RectF rectF = pdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), area);
                    if (pdfAnnotation instanceof CPDFStampAnnotation) {
                        ((CPDFStampAnnotation) pdfAnnotation).setShouldUpdateAp(true);
                    }
                    pdfAnnotation.enableListenAttrChanged();
                    boolean success = ((CPDFStampAnnotation) pdfAnnotation).setRect(rectF, false);
                    if (success && pdfAnnotation.updateAp()) {
                        // The view vertices are copied before onAnnotAttrChange, which reloads
                        // verticesArr from the annotation and would replace the dragged positions.
                        PointF[] oldPoints = new PointF[4];
                        for (int i = 0; i < 4; i++) {
                            PointF pointF = verticesArr[i];
                            oldPoints[i] = new PointF(pointF.x, pointF.y);
                        }
                        onAnnotAttrChange();

                        if (currentSourceRect != null) {
                            pdfAnnotation.setSourceRect(currentSourceRect);
                        }

                        // Vertices pending from a rotation take priority, together with their
                        // angle, and are then cleared. Otherwise the copied view vertices go back
                        // to page space with the reverse rotation shift.
                        if (currentVerticesArr != null) {
                            pdfAnnotation.setRotation(currentRotation);
                            pdfAnnotation.setVertices(currentVerticesArr);
                            currentVerticesArr = null;
                        }else {
                            // Map the view-space vertices back to page space, reordering them by page rotation
                            PointF[] newVerticesArr = new PointF[4];
                            if (oldPoints[0]!= null && oldPoints[1]!= null && oldPoints[2]!= null && oldPoints[3]!= null) {
                                if (pdfPage.getRotation() == 90) {
                                    newVerticesArr[0] = pdfPage.convertPointToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), oldPoints[3]);
                                    newVerticesArr[1] = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), oldPoints[0]);
                                    newVerticesArr[2] = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), oldPoints[1]);
                                    newVerticesArr[3] = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), oldPoints[2]);
                                } else if (pdfPage.getRotation() == 180) {
                                    newVerticesArr[0] = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), oldPoints[2]);
                                    newVerticesArr[1] = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), oldPoints[3]);
                                    newVerticesArr[2] = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), oldPoints[0]);
                                    newVerticesArr[3] = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), oldPoints[1]);
                                } else if (pdfPage.getRotation() == 270) {
                                    newVerticesArr[0] = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), oldPoints[1]);
                                    newVerticesArr[1] = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), oldPoints[2]);
                                    newVerticesArr[2] = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), oldPoints[3]);
                                    newVerticesArr[3] = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), oldPoints[0]);
                                } else {
                                    newVerticesArr[0] = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), oldPoints[0]);
                                    newVerticesArr[1] = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), oldPoints[1]);
                                    newVerticesArr[2] = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), oldPoints[2]);
                                    newVerticesArr[3] = pdfPage.convertPointToPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), oldPoints[3]);
                                }
                                pdfAnnotation.setVertices(newVerticesArr);
                            }

                        }
                        // The vertices are reloaded and forward-shifted into view space as
                        // onAnnotAttrChange does. The appearance is then rebuilt once more, so it
                        // reflects the final vertices.
                        verticesArr = pdfAnnotation.getVertices();

                        // Convert the stored page-space vertices into view space, undoing the rotation reordering
                        PointF[] verticesTemp = new PointF[4];
                        for (int i = 0; i < 4; i++) {
                            verticesTemp[i] = verticesArr[i];
                        }
                        if (pdfPage.getRotation() == 90) {
                            verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[1]);
                            verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[2]);
                            verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[3]);
                            verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[0]);
                        } else if (pdfPage.getRotation() == 180) {
                            verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[2]);
                            verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[3]);
                            verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[0]);
                            verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[1]);
                        } else if (pdfPage.getRotation() == 270) {
                            verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[3]);
                            verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[0]);
                            verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[1]);
                            verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[2]);
                        } else {
                            verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[0]);
                            verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[1]);
                            verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[2]);
                            verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(),pageSize.width(), pageSize.height(), verticesTemp[3]);
                        }

                        if (pdfAnnotation instanceof CPDFStampAnnotation) {
                            ((CPDFStampAnnotation) pdfAnnotation).setShouldUpdateAp(true);
                        }
                        pdfAnnotation.updateAp();
                        return true;

                    }
                    return false;
                }

                // Redraws only after a successful write and only while a page view is still set.
                @Override
                public void onPostExecute(Boolean result) {
                    if (result && pageView != null) {
                        pageView.invalidate();
                    }
                }


            };
            // The field holds the latest queued job, which the next call or a corner ACTION_DOWN
            // cancels.
            readerView.equeueJob(updateAnnotAttrTask);
        }
    }

    /**
     * Commits a body drag or other release through the same job slot as updateAnnotScaleUpAttr,
     * cancelling any queued job. It passes true as the second argument of setRect and does not
     * switch attribute listening back on. The vertex rebuild after a successful updateAp is the
     * same.
     */
    @Override
    protected void updateAnnotAttr() {
        if (readerView != null) {
            readerView.cancelJob(updateAnnotAttrTask);
            updateAnnotAttrTask = new CPDFWorker.Job<Boolean>() {

                @Override
                public Boolean doInBackground() {
                    if (readerView != null && pageView != null
                            && pdfPage != null && pdfPage.isValid()
                            && area != null && !area.isEmpty()
                            && pdfAnnotation != null
                            && pdfAnnotation.isValid()) {

                        RectF pageNoZoomSize = readerView
                                .getPageNoZoomSize(pageView.getPageNum());
                        if (pageNoZoomSize.isEmpty()) {
                            return false;
                        } else {
                            RectF newRect = pdfPage.convertRectToPage(
                                    readerView.isCropMode(),
                                    pageNoZoomSize.width(),
                                    pageNoZoomSize.height(), area);
                            if (pdfAnnotation instanceof CPDFStampAnnotation) {
                                ((CPDFStampAnnotation) pdfAnnotation).setShouldUpdateAp(true);
                            }
                            boolean success = ((CPDFStampAnnotation) pdfAnnotation).setRect(newRect, true);
                            if (success && pdfAnnotation.updateAp()) {
                                // Snapshot of the view vertices taken before onAnnotAttrChange
                                // reloads them. This local shadows the field of the same name and
                                // is unrelated to the rollback snapshots.
                                PointF[] oldVerticesArr = new PointF[4];
                                for (int i = 0; i < oldVerticesArr.length; i++) {
                                    oldVerticesArr[i] = new PointF(verticesArr[i].x, verticesArr[i].y);
                                }
                                onAnnotAttrChange();
                                if (currentSourceRect != null) {
                                    pdfAnnotation.setSourceRect(currentSourceRect);
                                }
                                // A pending rotation's vertices and angle take priority and are
                                // consumed. Otherwise the snapshot goes back to page space with
                                // the reverse rotation shift.
                                if (currentVerticesArr != null) {
                                    pdfAnnotation.setRotation(currentRotation);
                                    pdfAnnotation.setVertices(currentVerticesArr);
                                    currentVerticesArr = null;
                                } else {
                                    PointF[] newPoints = new PointF[4];
                                    if (oldVerticesArr[0] != null
                                            && oldVerticesArr[1] != null
                                            && oldVerticesArr[2] != null
                                            && oldVerticesArr[3] != null) {
                                        if (pdfPage.getRotation() == 90) {
                                            newPoints[0] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[3]);
                                            newPoints[1] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[0]);
                                            newPoints[2] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[1]);
                                            newPoints[3] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[2]);
                                        } else if (pdfPage.getRotation() == 180) {
                                            newPoints[0] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[2]);
                                            newPoints[1] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[3]);
                                            newPoints[2] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[0]);
                                            newPoints[3] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[1]);
                                        } else if (pdfPage.getRotation() == 270) {

                                            newPoints[0] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[1]);
                                            newPoints[1] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[2]);
                                            newPoints[2] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[3]);
                                            newPoints[3] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[0]);

                                        } else {
                                            newPoints[0] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[0]);
                                            newPoints[1] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[1]);
                                            newPoints[2] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[2]);
                                            newPoints[3] = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldVerticesArr[3]);
                                        }
                                        pdfAnnotation.setVertices(newPoints);
                                    }
                                }
                                // The forward shift back into view space leaves verticesArr as
                                // onAnnotAttrChange would produce it.
                                verticesArr = pdfAnnotation.getVertices();
                                PointF[] oldPoints = new PointF[4];
                                for (int i = 0; i < oldPoints.length; i++) {
                                    oldPoints[i] = verticesArr[i];
                                }

                                if (pdfPage.getRotation() == 90) {
                                    verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[1]);
                                    verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[2]);
                                    verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[3]);
                                    verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[0]);
                                } else if (pdfPage.getRotation() == 180) {
                                    verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[2]);
                                    verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[3]);
                                    verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[0]);
                                    verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[1]);
                                } else if (pdfPage.getRotation() == 270) {

                                    verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[3]);
                                    verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[0]);
                                    verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[1]);
                                    verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[2]);

                                } else {
                                    verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[0]);
                                    verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[1]);
                                    verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[2]);
                                    verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), oldPoints[3]);
                                }
                                if (pdfAnnotation instanceof CPDFStampAnnotation) {
                                    ((CPDFStampAnnotation) pdfAnnotation).setShouldUpdateAp(true);
                                }
                                pdfAnnotation.updateAp();
                                return true;
                            } else {
                                return false;
                            }
                        }
                    }
                    return false;
                }

                // Redraws only when the write succeeded and a page view is still set.
                @Override
                public void onPostExecute(Boolean result) {
                    if (result && pageView != null) {
                        pageView.invalidate();
                    }
                }
            };
            readerView.equeueJob(updateAnnotAttrTask);
        }
    }

}
