package unnamed;

import android.content.Context;
import android.graphics.RectF;

import com.bririzo.core.annotation.CPDFAnnotation;

/**
 * Cache key for an annotation appearance; only the annotation's hash code identifies it.
 */
public class AnnotationCacheKey extends AbstractCacheKey{
    private CPDFAnnotation annotation;
    private RectF area = new RectF();
    private Context context;
    private CPDFAnnotation.AppearanceType appearanceType = CPDFAnnotation.AppearanceType.Normal;


    public AnnotationCacheKey(Context context, CPDFAnnotation annotation, RectF area, CPDFAnnotation.AppearanceType appearanceType) {
        this.annotation = annotation;
        // The area is copied, so later changes to the caller's rect do not affect this key.
        this.area.set(area);
        this.context = context;
        this.appearanceType = appearanceType;
    }

    public CPDFAnnotation getAnnotation() {
        return annotation;
    }

    public RectF getArea() {
        return area;
    }

    public Context getContext() {
        return context;
    }

    public CPDFAnnotation.AppearanceType getAppearanceType() {
        return appearanceType;
    }

    @Override
    protected String getKeyString() {
        // Area, context and appearance type are not part of the key, so keys that differ only in
        // those compare equal. A null annotation gives the key "0".
        return  String.format("%d", annotation == null ? 0 : annotation.hashCode());
    }

}
