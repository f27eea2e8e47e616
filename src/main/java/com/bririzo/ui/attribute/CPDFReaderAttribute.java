/*
 * Holds the reader-wide display resources, the search-highlight paints and the bookmark bitmap,
 * and owns the CPDFAnnotAttribute that carries the annotation styles. The constructor builds one
 * data fetcher from the context and hands it to the annotation attributes, so both work on the
 * same store. onload and onstore pass straight through to those attributes; onload also prepares
 * the bitmap and paints.
 */
package com.bririzo.ui.attribute;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bririzo.ui.R;

public class CPDFReaderAttribute extends CPDFAnnotAttrBase implements IAttributeCallback{

    private CPDFAnnotAttribute annotAttribute;

    public Paint searchtextNormalPaint = new Paint();
    public Paint searchtextfocusedPaint = new Paint();
    public Bitmap bookmarkImage;
    public Rect bookmarkImageRect;
    public final Object commonResInitLock = new Object();
    private int normalKeyWordColor = 0x77ffff00;
    private int focusedKeyWordColor = 0x77ff0000;
    private Context context;

    public CPDFReaderAttribute(Context context) {
        super("TReaderAttr");
        this.context = context;
        // Built before annotAttribute so the same fetcher can be passed to it at once.
        this.attributeDataFetcher = new CPDFAttributeDataFether(context);
        this.annotAttribute = new CPDFAnnotAttribute(context);
        this.annotAttribute.setAttributeDataFetcher(this.attributeDataFetcher);
    }

    /**
     * Passes the new fetcher down as well, so this object and annotAttribute never read from
     * different stores.
     */
    @Override
    public void setAttributeDataFetcher(IAttributeDataFether attributeDataFetcher) {
        super.setAttributeDataFetcher(attributeDataFetcher);
        this.annotAttribute.setAttributeDataFetcher(attributeDataFetcher);
    }

    public CPDFAnnotAttribute getAnnotAttribute() {
        return annotAttribute;
    }

    @Override
    public void onload() {
        this.annotAttribute.onload();
        // Decodes the image only when none is held or the one held was recycled, so repeated loads
        // reuse a live bitmap.
        if (bookmarkImage == null || bookmarkImage.isRecycled()) {
            bookmarkImage = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.view_pic_bookmark);
            if (bookmarkImage != null && !bookmarkImage.isRecycled()) {
                // The rect spans the whole bitmap, from (0,0) to its width and height, and is only
                // made when decoding gave a live bitmap.
                bookmarkImageRect = new Rect(0, 0, bookmarkImage.getWidth(), bookmarkImage.getHeight());
            }
        }
        // Both paints are set again on every load, with fill style, antialiasing and colors whose
        // alpha byte is 0x77, so highlights stay partly see-through.
        searchtextNormalPaint.setAntiAlias(true);
        searchtextNormalPaint.setStyle(Paint.Style.FILL);
        searchtextNormalPaint.setColor(normalKeyWordColor);
        searchtextfocusedPaint.setAntiAlias(true);
        searchtextfocusedPaint.setStyle(Paint.Style.FILL);
        searchtextfocusedPaint.setColor(focusedKeyWordColor);
    }

    /**
     * Only the annotation attributes are saved; the paints and the bitmap are rebuilt in onload
     * rather than stored.
     */
    @Override
    public void onstore() {
        this.annotAttribute.onstore();
    }
}
