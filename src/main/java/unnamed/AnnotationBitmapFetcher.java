/*
 * Renders one annotation's appearance into a bitmap for Glide. The constructor receives the cache
 * key, and loadData sizes the bitmap from the key's area and hands it to renderAnnotation. The
 * result, or any exception, goes to Glide's callback. The volatile cancelled flag is cleared by
 * loadData and may be set by cancel from another thread while rendering runs.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFSignatureWidget;

public class AnnotationBitmapFetcher implements DataFetcher<Bitmap> {

    private volatile boolean cancelled;

    private AnnotationCacheKey model;

    public AnnotationBitmapFetcher(AnnotationCacheKey model) {
        this.model = model;
    }

    /**
     * Takes a bitmap from Glide's pool, has the annotation draw into it and recurses on failure;
     * with the limit at 1, the first retry already throws, so a failed render ends in
     * onLoadFailed.
     */
    private Bitmap renderAnnotation(Context context, int width, int height, int redirect) throws Exception {
        if (redirect >= 1) {
            throw new Exception("Too many (> " + 1 + ") redirects!");
        }
        if (context == null) {
            throw new Exception("Context is null!");
        }
        if (!(width > 0 && height > 0)) {
            throw new Exception("width and height must be > 0");
        }
        Bitmap bitmap;
        CPDFAnnotation annotation = model.getAnnotation();
        bitmap = Glide.get(context).getBitmapPool().get(width, height, Bitmap.Config.ARGB_4444);
        boolean success = false;
        if (annotation != null && annotation.isValid()) {
            // Signature widgets draw without the key's appearance type.
            if (annotation instanceof CPDFSignatureWidget) {
                success = annotation.getAppearance(bitmap);
            } else {
                success = annotation.getAppearanceByPixel(bitmap, model.getAppearanceType());
            }
        }
        if (!success || bitmap == null || bitmap.isRecycled()) {
            return renderAnnotation(context, width, height, redirect + 1);
        }
        // A cancelled load returns null, which loadData still passes to onDataReady.
        if (cancelled) {
            return null;
        }
        return bitmap;

    }

    @Override
    public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Bitmap> callback) {
        try {
            cancelled = false;
            RectF area = model.getArea();
            // The cast truncates, so an area 0.9 wide gives 0 and the size check throws; abs turns
            // an inverted rectangle, left 100 and right 40, into width 60.
            int width = (int) area.width();
            int height = (int) area.height();
            Context context = model.getContext();

            Bitmap bitmap = renderAnnotation(context, Math.abs(width), Math.abs(height), 0);
            callback.onDataReady(bitmap);
        } catch (Exception e) {
            callback.onLoadFailed(e);
        }
    }

    @Override
    public void cleanup() {
        this.model = null;
    }

    @NonNull
    @Override
    public Class<Bitmap> getDataClass() {
        return Bitmap.class;
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        return DataSource.REMOTE;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
