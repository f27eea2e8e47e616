/*
 * A transparent view that shows a bitmap scaled into a rectangle and clipped to a circle, drawn
 * over a soft black shadow disc. Callers push content through update, which stores the bitmap and
 * area, rebuilds the circular clip path and requests a redraw. onDraw draws nothing while no
 * bitmap is set or after it has been recycled.
 */
package com.bririzo.ui.widget.selection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class CPDFSelectionMagnifierView extends View {

    private Context context;
    private Bitmap bitmap;
    private Paint bitmapPaint;
    private Paint shadowPaint;
    private RectF showArea;
    private Path path = new Path();

    public CPDFSelectionMagnifierView(Context context) {
        super(context);
        initView(context);
    }

    public CPDFSelectionMagnifierView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CPDFSelectionMagnifierView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        // A software layer is used so that the shadow layer set on the fill paint in onDraw
        // renders on the circle shape as well as on text.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        bitmapPaint = new Paint();
        shadowPaint = new Paint();
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setAntiAlias(true);
        showArea = new RectF();
        // Without this, the view is not asked to draw and onDraw is never called.
        setWillNotDraw(false);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void update(Bitmap bitmap, RectF rect) {
        this.bitmap = bitmap;
        showArea.set(rect);
        path.reset();
        // The radius is half the width and the height is ignored, so a 100x60 rect gives a circle
        // of radius 50 around its center.
        path.addCircle(rect.centerX(), rect.centerY(), rect.width() / 2, Path.Direction.CW);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(bitmap == null || bitmap.isRecycled()) {
            return;
        }
        canvas.save();
        // The 10px blur spreads past the circle edge, which is what shows as a shadow around the
        // lens.
        shadowPaint.setShadowLayer(10, 0, 0, Color.BLACK);
        canvas.drawCircle(showArea.centerX(), showArea.centerY(), showArea.width() / 2, shadowPaint);
        canvas.restore();
        // The clip is applied after the shadow so the shadow outside the circle stays visible,
        // while the bitmap is cut to the circle.
        canvas.clipPath(path);
        // A null source rect scales the whole bitmap into showArea.
        canvas.drawBitmap(bitmap, null, showArea, bitmapPaint);
    }
}
