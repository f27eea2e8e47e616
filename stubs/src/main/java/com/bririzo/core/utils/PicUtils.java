// Stands in for the closed PDF engine; plain Java and Android (PDFBox does nothing here).
package com.bririzo.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PicUtils {

    /** Re-encodes the image as a JPEG in the cache directory; its file Uri, or null on failure. */
    public static Uri ImgToJPG(Context context, Uri image) {
        try (InputStream in = context.getContentResolver().openInputStream(image)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                return null;
            }
            File file = File.createTempFile("img", ".jpg", context.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    return null;
                }
            }
            return Uri.fromFile(file);
        } catch (Exception e) {
            return null;
        }
    }
}
