/*
 * Glide model loader for annotation cache keys: the nested factory builds a loader, and
 * buildLoadData pairs each key, which also serves as the load's cache key, with a new
 * AnnotationBitmapFetcher.
 */
package unnamed;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class AnnotationModelLoader2 implements ModelLoader<AnnotationCacheKey, Bitmap> {

    public static class AnnotationModelLoaderFactory implements ModelLoaderFactory<AnnotationCacheKey, Bitmap> {

        @NonNull
        @Override
        public ModelLoader<AnnotationCacheKey, Bitmap> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new AnnotationModelLoader2();
        }


        /**
         * The factory holds no state, so there is nothing to release.
         */
        @Override
        public void teardown() {

        }
    }

    @Override
    public boolean handles(@NonNull AnnotationCacheKey model) {
        return true;
    }

    @Nullable
    @Override
    public LoadData<Bitmap> buildLoadData(@NonNull AnnotationCacheKey model, int width, int height, @NonNull Options options) {
        // Glide's width, height and options are ignored; the fetcher sizes the bitmap from the
        // key's area.
        AnnotationBitmapFetcher fetcher = new AnnotationBitmapFetcher(model);
        LoadData<Bitmap> data = new LoadData<>(model, fetcher);
        return data;
    }

}
