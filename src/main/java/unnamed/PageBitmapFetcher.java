/*
 * A Glide DataFetcher that renders a bitmap described by a RenderCacheKey. loadData takes the page
 * from the key, clears the cancelled flag and calls renderBitmap, which allocates a patch-sized
 * RGB_565 bitmap and renders either the plain page or the edit page restricted to the key's edit
 * area. A finished bitmap goes to onDataReady, and any exception goes to onLoadFailed. cancel only
 * sets a volatile flag that is read after rendering, and cleanup drops the key.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.page.CPDFPage;

public class PageBitmapFetcher implements DataFetcher<Bitmap> {

    private RenderCacheKey renderParams;
    private volatile boolean cancelled;
    private CPDFPage page;

    public PageBitmapFetcher(@NonNull RenderCacheKey renderParams) {
        this.renderParams = renderParams;
    }

    // viewLeft is only passed on to the retry
    private Bitmap renderBitmap(int viewLeft,
                                int pageWidth,
                                int pageHeight,
                                int patchX,
                                int patchY,
                                int patchWidth,
                                int patchHeight,
                                int pageRotation,
                                boolean fitWidth,
                                boolean isDarkTheme,
                                int redirects) throws Exception {

        // The first call comes in with 0, and the recursive call with 1 throws here at once, so a
        // busy key or a failed render ends in this exception after one real attempt.
        if (redirects > 0) {
            throw new Exception("Too many (> 1) redirects!");
        }

        if(page == null) {
            throw new Exception("CPDFPage is null!");
        }

        // Zero or negative sizes are rejected before createBitmap, which does not accept them.
        if(patchWidth <= 0 || patchHeight <= 0) {
            throw new Exception("patchW or patchH is less than 0!");
        }

        Bitmap tempBitmap = Bitmap.createBitmap(patchWidth, patchHeight, Bitmap.Config.RGB_565);
        RectF size = page.getSize();
        if(size==null) {
            throw new Exception("size is null!");
        }
        // Scale from page units to pixels; pageWidth 1200 over a page size width of 600 gives 2.0.
        // The float divisor keeps the division fractional.
        float helpRatio = pageWidth / size.width();
        // While the key reports busy, nothing is rendered and control falls to the retry below,
        // which throws.
        if(!renderParams.isBusy()) {
            boolean renderSuccess;
            if (renderParams.getEditArea() == null) {
                renderSuccess = page.renderPage(tempBitmap, helpRatio, pageWidth, pageHeight, patchX, patchY, patchWidth, patchHeight, pageRotation, 255, 0, fitWidth, isDarkTheme);
            } else {
                CPDFEditPage editPage = page.getEditPage(false);
                // With no edit page available, the plain page render is used even though an edit
                // area was set.
                if (editPage == null) {
                    renderSuccess = page.renderPage(tempBitmap, helpRatio, pageWidth, pageHeight, patchX, patchY, patchWidth, patchHeight, pageRotation, 255, 0, fitWidth, isDarkTheme);
                } else {
                    // The edit area is passed as its native pointer in a one-element array.
                    renderSuccess = editPage.renderEditPage(tempBitmap, helpRatio, pageWidth, pageHeight, patchX, patchY, patchWidth, patchHeight, pageRotation, 255, 0, fitWidth, isDarkTheme, new long[]{
                                    renderParams.getEditArea().getPtr()
                            });
                }
            }
            if (renderSuccess) {
                if(tempBitmap!=null && !tempBitmap.isRecycled()) {
                    // A cancel that arrives during rendering makes this return null, which is
                    // still handed to onDataReady.
                    if(cancelled) {
                        tempBitmap = null;
                    }
                    return tempBitmap;
                }
            }
        }
        return renderBitmap(viewLeft, pageWidth, pageHeight, patchX, patchY, patchWidth, patchHeight, pageRotation, fitWidth, isDarkTheme,redirects + 1);
    }


    @Override
    public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Bitmap> callback) {
        // The page is read at load time, so a key without a page fails through the null check in
        // renderBitmap.
        page = renderParams.getPage();
        try {
            cancelled = false;
            // Rendering starts with redirects at 0, and every failure inside it is thrown and
            // caught below.
            callback.onDataReady(renderBitmap(
                    renderParams.getViewLeft(), renderParams.getViewTop(),
                    renderParams.getViewRight(), renderParams.getViewBottom(),
                    renderParams.getPageWidth(), renderParams.getPageHeight(),
                    renderParams.getZoomLevel(),renderParams.getPageIndex(),
                    renderParams.isFitWidth(), renderParams.isDarkMode(), 0));
        } catch (Exception e) {
            callback.onLoadFailed(e);
        }

    }

    @Override
    public void cleanup() {
        renderParams = null;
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
        // Rendering already in progress is not interrupted; the flag only discards its result
        // afterwards.
        cancelled = true;
    }
}
