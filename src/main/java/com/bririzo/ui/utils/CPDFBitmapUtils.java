/*
 * Turns drawables, views and image files into bitmaps and back into files or gallery entries, and
 * edits bitmaps in place. The compose, crop and capture methods draw onto a bitmap the caller
 * passes in, through a Canvas. cropBitmap(Bitmap, Rect) and createBitmapFitRect return new bitmaps
 * and recycle their input. convertPng2Jpg chains decodeFile, saveBitmap and convertRGB2Gray on one
 * mutable bitmap, so the order of those calls matters. No static state is kept; each method works
 * only on its arguments.
 */
package com.bririzo.ui.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CPDFBitmapUtils {

    /**
     * Rasterizes the drawable at its intrinsic size into a new ARGB_8888 bitmap, so the drawable
     * needs a positive intrinsic width and height or createBitmap throws.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);

        // Below API 21 the drawable is wrapped and mutated, so drawing through the compat wrapper
        // does not change state shared with other instances of the same resource.
        if (Build.VERSION.SDK_INT < 21) {
            drawable = DrawableCompat.wrap(drawable).mutate();
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Draws each source bitmap onto desBitmap with its top-left corner at the Point of the same
     * index. Arrays of unequal or zero length make the call a no-op. Null or recycled sources are
     * skipped one at a time, so later sources are still drawn.
     */
    public static void composeBitmap(Bitmap desBitmap, Bitmap[] srcBitmaps, Point[] rcSrcBitmaps) {
        if (desBitmap == null || desBitmap.isRecycled()
                || srcBitmaps == null || rcSrcBitmaps == null
                || srcBitmaps.length == 0 || rcSrcBitmaps.length == 0
                || srcBitmaps.length != rcSrcBitmaps.length){
            return;
        }

        Canvas canvas = new Canvas(desBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        for (int i=0; i<srcBitmaps.length; i++) {

            Bitmap srcBitmap = srcBitmaps[i];
            Point p = rcSrcBitmaps[i];
            if (srcBitmap == null || srcBitmap.isRecycled()) {
                continue;
            }
            canvas.drawBitmap(srcBitmap, p.x, p.y, paint);
        }
        canvas.save();
        canvas.restore();
    }

    public static void composeBitmap(Bitmap desBitmap, Bitmap srcBitmap, Point startPoint) {
        if (desBitmap == null || desBitmap.isRecycled()
                || srcBitmap == null || srcBitmap.isRecycled()
                || startPoint == null){
            return;
        }

        Canvas canvas = new Canvas(desBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawBitmap(srcBitmap, startPoint.x, startPoint.y, paint);
        canvas.save();
        canvas.restore();
    }

    /**
     * The bitmap must be mutable, since the Canvas draws into it. Filling it with white first
     * means transparent parts of the view come out white rather than clear.
     */
    public static void getViewDrawingCache(View view, Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
    }

    public static Bitmap loadBitmapFromView(View v){
        if(v == null){
            return null;
        }
        Bitmap screenshot = null;
        // ARGB_4444 stores 16 bits per pixel, half of ARGB_8888, at the cost of colour depth. A
        // view that is not laid out yet has width or height 0, and createBitmap then throws.
        screenshot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(screenshot);
        v.draw(c);
        return screenshot;
    }

    /**
     * Same capture, but the background colour is painted first, so transparent areas of the view
     * take that colour.
     */
    public static Bitmap loadBitmapFromView(View view, int backgroundcolor) {
        if (view == null) return null;
        Bitmap screenshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(screenshot);
        c.drawColor(backgroundcolor);
        view.draw(c);
        return screenshot;
    }


    /**
     * Copies the part of src covered by srcViewRect into des, with srcViewRect's origin mapped to
     * des at (0,0). Example: with a 50x50 src and srcViewRect (-10,-5,90,95), the intersection is
     * (0,0,50,50) and desLeft, desTop become 10 and 5. So src lands 10 px right and 5 px down in
     * des, and the rest of des stays white.
     */
    public static void cropBitmap(Bitmap src, Bitmap des, Rect srcViewRect) {
        if (src == null || srcViewRect == null) {
            return;
        }
        if(srcViewRect.left >= srcViewRect.right
                || srcViewRect.top >= srcViewRect.bottom){
            return;
        }
        if (des == null) {
            return;
        }

        if (des.isRecycled()) {
            des = Bitmap.createBitmap(srcViewRect.width(), srcViewRect.height(), Bitmap.Config.ARGB_8888);
        }

        // des is whitened before the off-page check below, so a rect lying fully left of or above
        // src leaves des plain white.
        des.eraseColor(Color.WHITE);

        if(srcViewRect.right <= 0 || srcViewRect.bottom <= 0){
            return;
        }
        int srcRegionWidth = src.getWidth();
        int srcRegionHeight = src.getHeight();
        Rect drawSrcRgn = new Rect(0, 0, srcRegionWidth, srcRegionHeight);
        drawSrcRgn.intersect(srcViewRect);
        if(drawSrcRgn.isEmpty()){
            return;
        }
        // pixels holds the intersection row by row, with a stride equal to its width; the
        // setPixels call must use the same stride.
        int[] pixels = new int[drawSrcRgn.width() * drawSrcRgn.height()];

        src.getPixels(pixels, 0, drawSrcRgn.width(), drawSrcRgn.left, drawSrcRgn.top,
                drawSrcRgn.width(), drawSrcRgn.height());
        int desLeft = Math.abs(Math.min(srcViewRect.left, 0));
        int desTop = Math.abs(Math.min(srcViewRect.top, 0));
        // setPixels rejects a region that does not fit inside des; that IllegalArgumentException
        // is caught, so the call still returns normally.
        try {
            des.setPixels(pixels, 0, drawSrcRgn.width(), desLeft, desTop,
                    drawSrcRgn.width(), drawSrcRgn.height());
        }catch (IllegalArgumentException e){

        }

    }

    /**
     * Clamps rect to the bitmap and returns that region, or null when the rect is empty or starts
     * beyond the right or bottom edge. Example: a 100x80 bitmap with rect (-20,10,150,50) gives
     * cropLeft 0, cropTop 10, width 100 and height 40.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, Rect rect) {
        if (bitmap == null) return null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (rect.width() <= 0 || rect.height() <= 0 || rect.left >= w || rect.top >= h) {
            return null;
        }

        int cropLeft = Math.max(0, rect.left);
        int cropTop = Math.max(0, rect.top);
        int cropWidth = Math.min(w, rect.right) - cropLeft;
        int cropHeight = Math.min(h, rect.bottom) - cropTop;
        // Bitmap.createBitmap may return the same instance when the region covers the whole bitmap
        // unscaled, which is why the identity check below is needed.
        Bitmap ret = Bitmap.createBitmap(bitmap, cropLeft, cropTop, cropWidth, cropHeight, null, false);
        // The input bitmap is recycled here unless it is itself returned, so callers must not use
        // it after this call.
        if (ret != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return ret;
    }

    //拉伸图片以刚好填充布局
    public static Bitmap createBitmapFitRect(Context context, int id, float layout_width, float layout_height){
        //获取应用程序中的Resources
        Resources res=context.getResources();
        //加载指定路径src下的图片
        Bitmap source= BitmapFactory.decodeResource(res,id);
        //原来图片的高度
        int getheight=source.getHeight();
        //原来图片的宽度
        int getwidth =source.getWidth();
        // Picks the scale so the whole image fits inside the layout with its aspect ratio kept:
        // the larger of the two size ratios decides which side is matched. Example: for a 200x100
        // image and a 100x100 layout, 100/100=1 is not greater than 200/100=2, so
        // scale=100/200=0.5 and the result is 100x50. An int divided by a float gives float
        // division here.
        float scale;
        if(getheight/layout_height>getwidth/layout_width){
            scale= layout_height/getheight;
        }else{
            scale = layout_width /getwidth;
        }
        Matrix m = new Matrix();
        m.preScale(scale,scale);
        Bitmap bmp=Bitmap.createBitmap(source,0,0,getwidth,getheight,m,true);
        // The decoded source is released once a separate scaled copy exists.
        if (bmp != source) {
            source.recycle();
        }
        return bmp;
    }

    /**
     * 将PNG 图片文件转成 JPG图片
     * @param pngPath PNG文件路径
     * @return String[] = {"srcJpgPath", "maskJpgPath"}
     */
    public static String[] convertPng2Jpg(Context context, String pngPath) {
        if(TextUtils.isEmpty(pngPath)) {
            return null;
        }
        File file = new File(pngPath);
        if (!file.exists() || !file.canRead()) {
            return null;
        }

        Bitmap transparentBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inMutable is required because convertRGB2Gray later writes pixels back with setPixels,
        // which throws on an immutable bitmap.
        options.inMutable = true;
        transparentBitmap = BitmapFactory.decodeFile(pngPath, options);

        if (transparentBitmap == null) return null;

        String srcJpgPath = context.getCacheDir() + File.separator + "png2jpgtmp_src.jpg";
        String maskJpgPath = context.getCacheDir() + File.separator + "png2jpgtmp_mask.jpg";

        Bitmap srcBitmap = transparentBitmap;
        // The source JPEG must be written before convertRGB2Gray runs, because mask is the same
        // bitmap object and the conversion overwrites its pixels. JPEG stores no alpha channel.
        saveBitmap(srcBitmap, srcJpgPath);

        Bitmap mask = transparentBitmap;
        convertRGB2Gray(mask);
        saveBitmap(mask, maskJpgPath);

        return new String[]{srcJpgPath, maskJpgPath};
    }

    /**
     * Draws the bitmap into an ALPHA_8 bitmap, which keeps only the alpha channel of each pixel.
     */
    private static Bitmap convertRGB2Alpha_8(Bitmap colourfulBitmap) {
        Bitmap alphaBitmap = Bitmap.createBitmap(colourfulBitmap.getWidth(),
                colourfulBitmap.getHeight(),
                Bitmap.Config.ALPHA_8);

        Canvas canvas = new Canvas(alphaBitmap);
        canvas.drawBitmap(colourfulBitmap, 0 , 0, null);
        return alphaBitmap;
    }

    /**
     * Fills a new ARGB_8888 bitmap with black and draws the input over it. Transparent areas
     * therefore come out black, and the result is opaque.
     */
    private static Bitmap convertTransparent2White(Bitmap transparentBitmap) {
        Bitmap whiteBg = Bitmap.createBitmap(transparentBitmap.getWidth(),
                transparentBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(whiteBg);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(transparentBitmap, 0 , 0, null);

        return whiteBg;
    }

    /**
     * 图片灰度化处理
     */
    public static void convertRGB2Gray(Bitmap anySrcBitmap){
        int bitmapWidth = anySrcBitmap.getWidth();
        int bitmapHeight = anySrcBitmap.getHeight();
        int[] pixel = new int[bitmapWidth * bitmapHeight];
        anySrcBitmap.getPixels(pixel, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
        for (int i = 0; i < pixel.length; ++i) {
            int color = pixel[i];
            // >>> shifts in zeros, so alpha stays within 0..255 even though the set top bit makes
            // the int negative.
            int alpha = (color & 0xFF000000) >>> 24;

            pixel[i] = 0xFF000000 + (alpha << 16) + (alpha << 8) + alpha;
        }

        anySrcBitmap.setPixels(pixel, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
    }

    /**
     * JPEG shortcut that drops the boolean result.
     */
    public static void saveBitmap(Bitmap b, String strFileName) {
        saveBitmap(b, strFileName, Bitmap.CompressFormat.JPEG);
    }
    /**
     * Replaces any existing file and writes the bitmap at quality 100. Returns true only when
     * compress and flush finish without throwing.
     */
    public static boolean saveBitmap(Bitmap b, String strFileName, Bitmap.CompressFormat format) {
        FileOutputStream fos = null;
        boolean saved = false;
        try {
            File dir = new File(strFileName);
            if (dir.exists()) {
                dir.delete();
            }
            // A path with no parent directory gives a null parent. The resulting
            // NullPointerException falls into the Throwable catch, and the method returns false.
            File parent = dir.getParentFile();
            if (!parent.exists() && !parent.mkdirs()) {
                return false;
            }
            else if (!dir.createNewFile()) {
                return false;
            }
            fos = new FileOutputStream(dir);
            b.compress(format, 100, fos);
            fos.flush();
            saved = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // any other failure is reported as an unsuccessful save
        } finally {
            try {
                if (null != fos) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                // ignored, result already decided
            }
        }
        return saved;
    }

    /**
     * Returns the BitmapDrawable's own bitmap, or on API 21 and above renders a vector drawable at
     * its intrinsic size. Other drawable types throw IllegalArgumentException on API 21 and above.
     * Below API 21, a non-bitmap drawable yields null.
     */
    public static Bitmap getBitmapFromDrawable(Context context, int drawableId) {
        Bitmap bitmap = null;
        //获取drawable
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (drawable instanceof BitmapDrawable) {
            // This is the drawable's own bitmap, not a copy, so recycling or editing it affects
            // the drawable too.
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (drawable instanceof VectorDrawable || drawable instanceof VectorDrawableCompat) {
                drawable = DrawableCompat.wrap(drawable).mutate();
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            } else {
                throw new IllegalArgumentException("unsupported drawable type");
            }
        }

        return bitmap;
    }

    /**
     * 获取图片信息
     */
    public static Point getBitmapRect(String inputPath) {
        // Reads only the header, so no pixel memory is allocated. Returns (width, height) in
        // pixels, or (-1, -1) when the file can't be decoded.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Do not laod image, just get information
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(inputPath, options);
        //图片的高度
        int imgHeight = options.outHeight;
        //图片的宽度
        int imgWidth = options.outWidth;
        return new Point(imgWidth, imgHeight);
    }

    /**
     * Inserts a new PNG entry into the shared image collection through MediaStore and writes the
     * bitmap into it. Returns compress's result, or false on null arguments or any failure.
     */
    public static boolean saveImageToGallery2(Context context, Bitmap bitmap) {
        if (context == null) {
            return false;
        }
        if (bitmap == null) {
            return false;
        }
        // 首先保存图片
        long Time = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String dateString = format.format(new Date(Time));
        String appName = "extract";
        // Names follow extract_<yyyyMMdd-HHmmss>.png, so two saves within the same second get the
        // same display name.
        String fileName = String.format("%s_%s.png", appName, dateString);

        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // MediaStore date columns are in seconds, hence the millisecond clock is divided by 1000.
        contentValues.put(MediaStore.Images.Media.DATE_ADDED, Time / 1000);
        contentValues.put(MediaStore.Images.Media.DATE_MODIFIED, Time / 1000);
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        OutputStream outputStream;
        try {
            outputStream = resolver.openOutputStream(uri);
            boolean result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            return result;
        }catch (IOException e) {
            Log.e(appName, "Extract image fail: uri is null.");
            // On API 30 and above, the row inserted above is removed, so a failed write leaves no
            // empty gallery entry.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                resolver.delete(uri,null);
            }
        }catch (Throwable e) {
            return false;
        }

        return false;
    }

}
