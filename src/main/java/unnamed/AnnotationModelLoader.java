/*
 * Plugs RenderCacheKey models into Glide so that each key is turned into a Bitmap by a
 * PageBitmapFetcher. The Factory builds a new loader, and handles accepts every key.
 */
package unnamed;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class AnnotationModelLoader implements ModelLoader<RenderCacheKey, Bitmap> {

    @Nullable
    @Override
    public LoadData<Bitmap> buildLoadData(@NonNull RenderCacheKey renderCacheKey, int i, int i1,
                                   @NonNull Options options) {
        // Requested width, height and options are not used here; the fetcher gets only the key.
        DataFetcher<Bitmap> data = new PageBitmapFetcher(renderCacheKey);
        // The key itself is the source key, so Glide's cache matches entries by the key's equals
        // and hashCode.
        return new LoadData<Bitmap>(renderCacheKey, data);
    }

    @Override
    public boolean handles(@NonNull RenderCacheKey renderCacheKey) {
        return true;
    }

    public static class Factory implements ModelLoaderFactory<RenderCacheKey, Bitmap>{

        @NonNull
        @Override
        public ModelLoader<RenderCacheKey, Bitmap> build(
                @NonNull MultiModelLoaderFactory multiFactory) {
            // Each build returns a new instance, which holds no state; teardown has nothing to
            // release.
            return new AnnotationModelLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
