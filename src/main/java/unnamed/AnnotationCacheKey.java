package unnamed;

import android.content.Context;
import android.graphics.RectF;

import com.bririzo.core.annotation.CPDFAnnotation;

/**
 * Cache key for an annotation appearance; the annotation's hash code, appearance type and area identify it.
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
        // Context is not part of the key, so keys that differ only in it compare equal.
        // A null annotation gives the hash part "0".
        return  String.format("%d_%s_%s", annotation == null ? 0 : annotation.hashCode(), appearanceType, area.toShortString());
    }

}
