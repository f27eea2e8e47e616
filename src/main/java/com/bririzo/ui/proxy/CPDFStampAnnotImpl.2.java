package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bririzo.core.utils.TMathUtils;

import unnamed.AnnotationCacheKey;

public class CPDFStampAnnotImpl extends CPDFAnnotDefaultImpl {

    private int rotateIconW = 40;
    int distance = 100;
    private float rCenterx = 0;
    private float rCentery = 0;
    private RectF rotateBitmapRect = new RectF();
    private boolean enableRotate = false;
    private float totalAddAngle = 0;
    RectF verticeNode0 = new RectF();
    RectF verticeNode1 = new RectF();
    RectF verticeNode2 = new RectF();
    RectF verticeNode3 = new RectF();
    boolean onDrawUpdateAp = true;
    boolean isScale = true;
    RectF lastApDestRect = null;
    Rect lastApperenceRect = null;
    Bitmap lastApperence = null;
    RectF lastlastApDestRect = null;
    RectF lastlasttmpApDestRect = new RectF();
    Bitmap rotateBitmap = null;

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {

        if (pdfPage == null || !pdfPage.isValid()) {
            return;
        }
        // set once a new appearance bitmap has been requested in this pass
        boolean apRequested = false;
        this.scale = scale;
        // The cached destination rect is reused only when no appearance update is pending, a
        // previous rect exists, and the view is not scaling. Otherwise it is recomputed from the
        // page-space area at the current scale.
        boolean apAvailabilable = !onDrawUpdateAp && lastApDestRect != null && !isScale;

        if (apAvailabilable) {
            apDestRect = new RectF(lastApDestRect);
        } else {
            // The rect from the previous pass is kept so the old appearance can still be drawn at
            // its old size while a new one is being loaded.
            lastlastApDestRect = new RectF(lastApDestRect);
            apDestRect.set(area.left * scale, area.top * scale, area.right * scale,
                    area.bottom * scale);
            lastApDestRect = new RectF(apDestRect);
        }

        // At 90 or 270 degrees the bitmap is drawn before the canvas is rotated, so its unrotated
        // size has width and height swapped. For example, a 200x100 destination becomes a 100x200
        // bitmap rect.
        if (rotation == 90 || rotation == 270) {
            tmpApDestRect.set(0, 0, apDestRect.height(), apDestRect.width());
            lastlasttmpApDestRect.set(0, 0, lastlastApDestRect.height(), lastlastApDestRect.width());
        } else {
            tmpApDestRect.set(0, 0, apDestRect.width(), apDestRect.height());
            lastlasttmpApDestRect.set(0, 0, lastlastApDestRect.width(), lastlastApDestRect.height());
        }
        RectF hqRect = pageView.getCurrentHqRect();
        // A new appearance is requested only when an update is flagged, no earlier bitmap rect is
        // known, or the view is scaling. Otherwise the last bitmap is redrawn.
        boolean useLastAp = onDrawUpdateAp || lastApperenceRect == null || isScale;
        if (useLastAp) {

            // A request is made when the annotation is dirty and attached, or when it is on screen
            // and the high-quality rect has changed since the last request.
            if ((isDirty && !isDetached)
                    || (pageView.containsInDisplay(apDestRect) && !lastApRect.equals(hqRect))) {

                // Width × height × 4 is the byte size of an ARGB bitmap. When this exceeds
                // maxDrawPixel, both sides are divided by sqrt(bytes / maxDrawPixel), which keeps
                // the aspect ratio. For example, 2000x1000 gives 8,000,000 bytes; with a budget of
                // 2,000,000 the ratio is 2, so the request becomes 1000x500.
                if (tmpApDestRect.width() * tmpApDestRect.height() * 4 > maxDrawPixel) {
                    float ratio = (float) Math.sqrt(
                            tmpApDestRect.width() * tmpApDestRect.height() * 4 / maxDrawPixel);
                    tmpGetApRect.set(tmpApDestRect.left, tmpApDestRect.top,
                            tmpApDestRect.left + tmpApDestRect.width() / ratio,
                            tmpApDestRect.top + tmpApDestRect.height() / ratio);
                } else {
                    tmpGetApRect.set(tmpApDestRect);
                }
                // The high-quality rect is recorded so that later passes with the same rect do not
                // repeat the request.
                lastApRect.set(hqRect);

                // An annotation that is off screen is requested at a size tied to its area rather
                // than the pixel-capped rect.
                if (!pageView.containsInDisplay(apDestRect)) {
                    RectF rect;
                    // From scale 10 upward, the size stays at 3x the page area so zooming in far
                    // does not grow the bitmap without limit.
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
                    AnnotationCacheKey key = new AnnotationCacheKey(context, pdfAnnotation, rect, appearanceType);
                    // Both memory and disk caching are off, so every request renders again. The
                    // key doubles as the signature, so different rects or appearance types are not
                    // merged.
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
                apRequested = true;
                // If no bitmap has ever arrived there is nothing to draw, and the selection frame
                // is skipped for this pass as well.
                if (apperence == null || apperence.isRecycled()) {
                    return;
                }
            }
        }

        // The annotation's own rotation drives where the rotation handle is placed. The page
        // rotation does not affect it.
        totalAddAngle = this.pdfAnnotation.getRotation();
        if (isFocused()) {
            if (verticesArr != null && verticesArr.length == 4) {

                focusVerticesArr[0].x = verticesArr[0].x * scale;
                focusVerticesArr[0].y = verticesArr[0].y * scale;
                focusVerticesArr[1].x = verticesArr[1].x * scale;
                focusVerticesArr[1].y = verticesArr[1].y * scale;
                focusVerticesArr[2].x = verticesArr[2].x * scale;
                focusVerticesArr[2].y = verticesArr[2].y * scale;
                focusVerticesArr[3].x = verticesArr[3].x * scale;
                focusVerticesArr[3].y = verticesArr[3].y * scale;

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
                // The node rects extend TOUCHBOUNDS outward from each corner, so their centres are
                // offset by half of TOUCHBOUNDS. This produces the frame that is drawn.
                focusedDrawRect.set(left_top_node.centerX(), left_top_node.centerY(),
                        right_bottom_node.centerX(), right_bottom_node.centerY());


                verticeNode0.set(focusVerticesArr[0].x - TOUCHBOUNDS,focusVerticesArr[0].y - TOUCHBOUNDS,
                        focusVerticesArr[0].x + TOUCHBOUNDS,focusVerticesArr[0].y + TOUCHBOUNDS);
                verticeNode1.set(focusVerticesArr[1].x - TOUCHBOUNDS,focusVerticesArr[1].y - TOUCHBOUNDS,
                        focusVerticesArr[1].x + TOUCHBOUNDS,focusVerticesArr[1].y + TOUCHBOUNDS);
                verticeNode2.set(focusVerticesArr[2].x - TOUCHBOUNDS,focusVerticesArr[2].y - TOUCHBOUNDS,
                        focusVerticesArr[2].x + TOUCHBOUNDS,focusVerticesArr[2].y + TOUCHBOUNDS);
                verticeNode3.set(focusVerticesArr[3].x - TOUCHBOUNDS,focusVerticesArr[3].y - TOUCHBOUNDS,
                        focusVerticesArr[3].x + TOUCHBOUNDS,focusVerticesArr[3].y + TOUCHBOUNDS);


                canvas.drawLine(focusVerticesArr[0].x, focusVerticesArr[0].y, focusVerticesArr[1].x, focusVerticesArr[1].y, framePaint);
                canvas.drawLine(focusVerticesArr[1].x, focusVerticesArr[1].y, focusVerticesArr[2].x, focusVerticesArr[2].y, framePaint);
                canvas.drawLine(focusVerticesArr[2].x, focusVerticesArr[2].y, focusVerticesArr[3].x, focusVerticesArr[3].y, framePaint);
                canvas.drawLine(focusVerticesArr[3].x, focusVerticesArr[3].y, focusVerticesArr[0].x, focusVerticesArr[0].y, framePaint);

                // draw the four corner anchor points
                canvas.drawCircle(focusVerticesArr[0].x, focusVerticesArr[0].y, RADIUS, nodePaint);
                canvas.drawCircle(focusVerticesArr[1].x, focusVerticesArr[1].y, RADIUS, nodePaint);
                canvas.drawCircle(focusVerticesArr[2].x, focusVerticesArr[2].y, RADIUS, nodePaint);
                canvas.drawCircle(focusVerticesArr[3].x, focusVerticesArr[3].y, RADIUS, nodePaint);
                // The angle is truncated to int first, then wrapped into 0..359. For example, -30
                // becomes 330.
                int rotate = (int) totalAddAngle % 360;
                if (rotate < 0) {
                    rotate += 360;
                }
                // This is the midpoint of the edge between vertices 0 and 3. The rotation handle
                // is placed perpendicular to that edge.
                float centerx = (focusVerticesArr[0].x + focusVerticesArr[3].x) / 2;
                float centery = (focusVerticesArr[0].y + focusVerticesArr[3].y) / 2;
                if (enableRotate) {
                    canvas.drawCircle(centerx, centery, RADIUS, nodePaint);
                }

                // place the rotation handle at a fixed distance from the middle of the left edge
                rCenterx = 0;
                rCentery = 0;
                // Exact multiples of 90 use fixed axis offsets, so the slope is never computed
                // where the edge is vertical or horizontal.
                if (rotate == 0) {
                    rCenterx = centerx;
                    rCentery = centery - distance;
                } else if (rotate > 0 && rotate < 90) {
                    // k is the slope perpendicular to edge 0–3. k2 and b2 are the absolute x and y
                    // parts of a unit vector with that slope. For example, k = 1 gives k2 ≈ b2 ≈
                    // 0.707, so with distance 100 the handle sits about 70.7 away on each axis.
                    float k = -1 / ((focusVerticesArr[3].y - focusVerticesArr[0].y) / (focusVerticesArr[3].x - focusVerticesArr[0].x));
                    float k2 = (float) Math.sqrt(1 / (k * k + 1));
                    float b2 = (float) Math.sqrt(1 - k2 * k2);
                    rCenterx = centerx - k2 * distance;
                    rCentery = centery - b2 * distance;
                } else if (rotate == 90) {
                    rCenterx = centerx - distance;
                    rCentery = centery;
                } else if (rotate > 90 && rotate < 180) {
                    float slope = (focusVerticesArr[3].y - focusVerticesArr[0].y) / (focusVerticesArr[3].x - focusVerticesArr[0].x);
                    float k;
                    if (rotate == 0) {
                        k = 99999;
                    } else {
                        k = -1 / slope;
                    }
                    float k2 = (float) Math.sqrt(1 / (k * k + 1));
                    float b2 = (float) Math.sqrt(1 - k2 * k2);
                    // The quadrant decides the signs of the two offsets, which keeps the handle on
                    // the same side of the stamp as it turns.
                    rCenterx = centerx - k2 * distance;
                    rCentery = centery + b2 * distance;
                } else if (rotate == 180) {
                    rCenterx = centerx;
                    rCentery = centery + distance;
                } else if (rotate > 180 && rotate < 270) {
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
                // The icon is a square of side 2 × rotateIconW centred on the handle. Its
                // coordinates are truncated to whole pixels.
                rotateBitmapRect.set((int) (rCenterx - rotateIconW), (int) (rCentery - rotateIconW),
                        (int) (rCenterx + rotateIconW), (int) (rCentery + rotateIconW));
                // The rect is still updated when rotation is disabled, so it always follows the
                // current handle position.
                if (enableRotate && rotateBitmap != null) {
                    canvas.drawLine(centerx, centery, rCenterx, rCentery, nodePaint);
                    canvas.drawBitmap(rotateBitmap, null, rotateBitmapRect, null);
                }
            } else {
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

        // The frame may already be drawn at this point, but without a live bitmap the content
        // itself is skipped.
        if (apperence == null || apperence.isRecycled()) {
            return;
        }

        // The canvas is moved to the corner of the destination that becomes the bitmap's top-left
        // after canvas.rotate(rotation). That corner is the top-right for 90, the bottom-right for
        // 180, and the bottom-left for 270.
        canvas.save();
        // While a request is in flight, the old destination is used so the previous bitmap stays
        // where it was drawn.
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

        canvas.rotate(rotation);

        // The previous bitmap is shown at its previous size until the new one arrives, which
        // avoids a blank frame.
        if (apRequested) {
            // keep showing the previous appearance until the requested one arrives
            if (lastApperence != null && !lastApperence.isRecycled()) {
                // lastlasttmpApDestRect holds the rotation-swapped size of the previous
                // destination, matching lastApperence.
                canvas.drawBitmap(lastApperence, lastApperenceRect, lastlasttmpApDestRect,
                        bitmapPaint);
            }
        } else {
            if (onDrawUpdateAp || lastApperenceRect == null || isScale) {

                if (apperence != null && !apperence.isRecycled()) {
                    apperenceRect.set(0, 0, apperence.getWidth(), apperence.getHeight());
                    drawBitmap(canvas, apperenceRect, tmpApDestRect, bitmapPaint);
                    // The bitmap and its source rect are remembered so later passes can redraw it
                    // without requesting again.
                    lastApperenceRect = new Rect(apperenceRect);
                    lastApperence = apperence;
                }
            } else {
                if (lastApperence != null && !lastApperence.isRecycled()) {
                    canvas.drawBitmap(lastApperence, lastApperenceRect, tmpApDestRect, bitmapPaint);
                }
            }
        }
        // This restores the canvas so the translate and rotate above do not affect anything drawn
        // afterward.
        canvas.restore();
    }

}
