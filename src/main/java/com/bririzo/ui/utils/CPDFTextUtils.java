package com.bririzo.ui.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.bririzo.core.annotation.CPDFTextAttribute;

public class CPDFTextUtils {

    /**
     * Calculates the rectangle that encompasses the specified text when rendered
     * within a view. This method takes into account the font and its size.
     *
     * @param view The view in which the text will be rendered. Used to obtain the width
     *             and the context.
     * @param fontName The name of the font to use. If null or empty, Helvetica is used.
     * @param fontSize The size of the font in pixels. If less than or equal to zero,
     *                 the method returns an empty rectangle.
     * @param area The starting point of the text area. The rectangle will extend horizontally
     *             based on the text width and the width of the view.
     * @param text The text content to be measured.
     * @return RectF representing the bounding box of the text. Returns an empty rectangle
     *         if the view is null, font size is invalid, the provided area is null, or the
     *         text is empty.
     */
    public static RectF measureTextArea(View view, String fontName, float fontSize, PointF area, String text) {
        // Any missing input yields an empty RectF at the origin, not a rect at the area point.
        if (view == null || fontSize <= 0 || area == null || TextUtils.isEmpty(text)) {
            return new RectF();
        }
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(fontSize);
        // A null or empty font name falls back to Helvetica; the Context overload below has no
        // such fallback.
        if (TextUtils.isEmpty(fontName)) {
            textPaint.setTypeface(CPDFTextAttribute.FontNameHelper.getTypeface(view.getContext(), "Helvetica"));

        } else {
            textPaint.setTypeface(CPDFTextAttribute.FontNameHelper.getTypeface(view.getContext(), fontName));
        }

        // Lines wrap at the space left right of area.x. For example, a view width of 500 and
        // area.x of 120 give a wrap width of 380. When area.x reaches the view width, the width is
        // not positive and the layout is null.
        StaticLayout staticLayout = getStaticLayout(text,
                textPaint,
                (int) (view.getWidth() - area.x),
                Layout.Alignment.ALIGN_NORMAL,
                1.0f,
                0.0f,
                true);

        if (staticLayout == null) {
            return new RectF();
        }

        // The layout's own width is the wrap limit, not the text width, so the widest line gives
        // the right edge.
        float max = 0;
        for (int i = 0; i < staticLayout.getLineCount(); i++) {
            max = Math.max(max, staticLayout.getLineWidth(i));
        }
        // The height covers all wrapped lines, including font padding from includepad.
        return new RectF(area.x, area.y, area.x + max, area.y + staticLayout.getHeight());
    }

    /**
     * Calculates the rectangle that encompasses the specified text when laid out
     * with the given width. This method takes into account the font and its size.
     *
     * @param context   The context.
     * @param fontName  The name of the font to use.
     * @param fontSize  The size of the font in pixels. If less than or equal to zero,
     *                  the method returns an empty rectangle.
     * @param text      The text content to be measured.
     * @param charWidth The maximum layout width of the text.
     * @param areaPoint The starting point of the text area. The rectangle will extend horizontally
     *                  based on the text width.
     * @return RectF representing the bounding box of the text. Returns an empty rectangle
     * if the context is null, font size is invalid, the text is empty, the provided
     * point is null, or the width is not positive.
     */
    public static RectF measureTextArea(
            Context context,
            String fontName,
            float fontSize,
            String text,
            int charWidth,
            PointF areaPoint) {
        // charWidth is the wrap width in pixels, not a character count.
        if (context == null || fontSize <= 0 || TextUtils.isEmpty(text) || areaPoint == null || charWidth <= 0) {
            return new RectF();
        }
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(fontSize);
        // fontName is passed through unchanged, even when null or empty.
        textPaint.setTypeface(CPDFTextAttribute.FontNameHelper.getTypeface(context, fontName));

        StaticLayout staticLayout = getStaticLayout(text,
                textPaint,
                charWidth,
                Layout.Alignment.ALIGN_NORMAL,
                1.0f,
                0.0f,
                true);

        if (staticLayout == null) {
            return new RectF();
        }

        float max = 0;
        for (int i = 0; i < staticLayout.getLineCount(); i++) {
            max = Math.max(max, staticLayout.getLineWidth(i));
        }
        return new RectF(areaPoint.x, areaPoint.y, areaPoint.x + max, areaPoint.y + staticLayout.getHeight());
    }

    public static StaticLayout getStaticLayout(CharSequence source,
                                               TextPaint paint,
                                               int width,
                                               Layout.Alignment align,
                                               float spacingmult,
                                               float spacingadd,
                                               boolean includepad) {
        // Returns null rather than throwing, so callers must check for null.
        if (source == null || paint == null || width <= 0 || align == null) {
            return null;
        }
        StaticLayout staticLayout;
        // On API 23 and later the layout is built with StaticLayout.Builder; the constructor is
        // used only below that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder builder = StaticLayout.Builder.obtain(source, 0, source.length(), paint, width)
                    .setAlignment(align);
            staticLayout = builder.build();
        } else {
            staticLayout = new StaticLayout(source, paint, width, align, spacingmult, spacingadd, includepad);
        }
        return staticLayout;
    }

    public static RectF getSingleLineTextNormalBounds(TextPaint textPaint, String text) {
        if (textPaint == null || TextUtils.isEmpty(text)) {
            return new RectF();
        }
        RectF rectF = new RectF(0, 0, 0, 0);
        // The width is the advance width, which can differ from the inked glyph extent.
        rectF.right = textPaint.measureText(text);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // The height spans the font's full top-to-bottom metrics, so it is the same for any text
        // at this size and typeface.
        rectF.bottom = fontMetrics.bottom - fontMetrics.top;
        return rectF;
    }

    public static Rect getTextSmallestBounds(TextPaint textPaint, String text) {
        if (textPaint == null || TextUtils.isEmpty(text)) {
            return new Rect();
        }
        Rect rect = new Rect();
        // These are tight ink bounds relative to the baseline, so top is usually negative and the
        // origin is not at 0,0.
        textPaint.getTextBounds(text, 0, text.length(), rect);
        return rect;
    }

    public static void setClipData(Context context, String label, String text) {
        if (context == null) {
            return;
        }
        if (label == null) {
            // A null label gets a default, but a null text is stored as given.
            label = "BririZo";
        }
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    public static String getClipData(Context context) {
        if (context == null) {
            return "";
        }
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = clipboardManager.getPrimaryClip();
        if (clipData == null) {
            return "";
        }
        // Only the first clip item is read.
        ClipData.Item item = clipData.getItemAt(0);
        // Returns an empty string for non-text clips, such as a URI-only item.
        if (item.getText() == null) {
            return "";
        }
        return item.getText().toString();
    }
}
