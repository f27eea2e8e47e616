/*
 * An EditText with no padding that lays itself out inside a RectF area set by the caller and draws
 * a rectangular border of that area's size over its text. Background, border and alignment setters
 * turn color, opacity and Layout.Alignment values into view properties, and setAlign depends on
 * the single-line flag recorded by setSingleLine.
 */
package com.bririzo.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

public class CPDFEditText extends AppCompatEditText {

    private boolean isSingleLine;
    private RectF area = new RectF();
    private Paint borderPaint;
    private final RectF rectF = new RectF();

    public CPDFEditText(Context context) {
        super(context);
        initView();
    }

    public CPDFEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CPDFEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        this.setPadding(0, 0, 0, 0);
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1f);
        // Without this, onDraw would be skipped and the border would never be drawn.
        setWillNotDraw(false);
    }

    public void setArea(RectF area){
        // Keeps the caller's RectF itself, so later changes to that object move or resize the view
        // at its next layout.
        this.area = area;
    }

    public RectF getArea(){
        return area;
    }

    public void setBgColor(int bgColor, int opacity) {
        if (opacity > 0) {
            // Masking keeps only the low byte of opacity as the alpha channel: opacity 128 with
            // 0xFF336699 gives 0x80336699, and 256 wraps to alpha 0.
            this.setBackgroundColor((255 << 24 & (opacity << 24)) | (bgColor & 0x00FFFFFF));
        } else {
            this.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void setBorderWidth(float border) {
        borderPaint.setStrokeWidth(border);
    }

    public void setBorderColor(int color) {
        if (Color.alpha(color) == 0) {
            borderPaint.setColor(Color.TRANSPARENT);
            return;
        }
        // Any color that is not fully transparent is forced opaque, so 0x80FF0000 becomes
        // 0xFFFF0000.
        borderPaint.setColor(color | 0xFF000000);
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        // Recorded because setAlign reads it, so call setSingleLine before setAlign for the
        // gravity to match.
        this.isSingleLine = singleLine;
    }

    public void setAlign(Layout.Alignment align) {
        switch (align) {
            case ALIGN_NORMAL:
                if (isSingleLine) {
                    setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                } else {
                    setGravity(Gravity.LEFT);
                }
                break;
            case ALIGN_OPPOSITE:
                if (isSingleLine) {
                    setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                } else {
                    setGravity(Gravity.RIGHT | Gravity.TOP);
                }
                break;
            case ALIGN_CENTER:
                if (isSingleLine) {
                    setGravity(Gravity.CENTER);
                } else {
                    setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                }
                break;
        }
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        // The given bounds are ignored: width is fixed to the area width, height is left
        // unconstrained, and the view is then placed at the area with edges rounded outward, e.g.
        // left 10.4 and right 50.6 give 10 and 51.
        this.measure(View.MeasureSpec.makeMeasureSpec((int) area.width(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec((int) area.height(), View.MeasureSpec.UNSPECIFIED));
        super.layout((int) Math.floor(area.left),
                (int) Math.floor(area.top),
                (int) Math.ceil(area.right),
                (int) Math.ceil(area.bottom));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Undoing the scroll offset keeps the border fixed to the visible box while the text
        // scrolls inside it.
        canvas.translate(getScrollX(), getScrollY());
        rectF.set(0, 0, area.width(), area.height());
        if (borderPaint.getStrokeWidth() > 0) {
            canvas.drawRect(rectF, borderPaint);
        }
        canvas.restore();
    }
}
