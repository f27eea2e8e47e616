/*
 * Builds a PDF with one page per image through CPDFDocument. The path-based overloads turn the
 * output and image paths into file Uris with getFromPath, recreating the output as an empty file
 * and requiring every image to exist. They then hand off to the Uri-based overloads. Those open
 * the output for read-write, convert each image to JPEG with PicUtils.ImgToJPG, insert one page
 * per image and save. Missing paths give false, while any later failure escapes as the original
 * exception through sneakyThrow; defaults are A4 pages and ScaleAspectFit.
 */
package com.bririzo.ui.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.PicUtils;

import java.io.File;
import java.io.IOException;

public class CPDFDocumentUtils {

    @Nullable
    private static Uri getFromPath(String path, boolean newCreate) {
        File file = new File(path);
        if (!file.exists()){
            if (!newCreate) {
                return null;
            }
            File parent = file.getParentFile();
            if (!parent.exists()){
                parent.mkdirs();
            }
            try {
                // If the parent directories could not be made, createNewFile throws IOException,
                // and the method returns null.
                file.createNewFile();
            } catch (IOException e) {
                return null;
            }
        } else {
            if (newCreate) {
                file.delete();
                file = new File(path);
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    return null;
                }
            }
        }

        DocumentFile uri = DocumentFile.fromFile(file);
        return uri.getUri();
    }

    /**
     * 创建PDF 把plane中的Image
     *
     * @param context 上下文
     * @param newFileFullPath 创建的pdf文件路径
     * @param picFullPaths   picture 文件路径
     */
    public static boolean createDocumentByImages(@NonNull Context context, @NonNull String newFileFullPath, @NonNull String[] picFullPaths, CPDFPage.PageSize pageSize) {
        return createDocumentByImages(context, newFileFullPath, picFullPaths, pageSize.w, pageSize.h);
    }

    /**
     * 创建PDF 把plane中的Image
     *
     * @param context 上下文
     * @param newFileFullPath 创建的pdf文件路径
     * @param picFullPaths   picture 文件路径
     */
    public static boolean createDocumentByImages(@NonNull Context context, @NonNull String newFileFullPath, @NonNull String[] picFullPaths, CPDFPage.PageSize pageSize, CPDFDocument.PDFDocumentImageMode imageMode) {
        return createDocumentByImages(context, newFileFullPath, picFullPaths, pageSize.w, pageSize.h, imageMode, false);
    }

    /**
     * 创建PDF 把plane中的Image
     *
     * @param context         上下文
     * @param newFileFullPath 创建的pdf文件路径
     * @param picFullPaths    图片路径
     */
    public static boolean createDocumentByImages(@NonNull Context context, @NonNull String newFileFullPath, @NonNull String[] picFullPaths) {
        return createDocumentByImages(context, newFileFullPath, picFullPaths, CPDFPage.PageSize.A4.w,CPDFPage.PageSize.A4.h);
    }

    /**
     * 创建PDF 把plane中的Image
     *
     * @param context        上下文
     * @param newFileFullPath 创建的pdf文件路径
     * @param picFullPaths    图片路径
     * @param page_width      pdf单页宽度
     * @param page_height     pdf单页高度
     */
    public static boolean createDocumentByImages(@NonNull Context context,@NonNull String newFileFullPath, @NonNull String[] picFullPaths, int page_width,int page_height) {
        return createDocumentByImages(context, newFileFullPath, picFullPaths, page_width, page_height, CPDFDocument.PDFDocumentImageMode.PDFDocumentImageModeScaleAspectFit, false);
    }

    /**
     * 创建PDF 把plane中的Image
     *
     * @param context         上下文
     * @param newFileFullPath 创建的pdf文件路径
     * @param picFullPaths    图片路径
     * @param page_size       pdf页面大小
     */
    public static boolean createDocumentByFitImages(@NonNull Context context, @NonNull String newFileFullPath, @NonNull String[] picFullPaths,CPDFPage.PageSize page_size) {
        // Passes no image mode, because the fit path picks a mode for each image from its size.
        return createDocumentByImages(context, newFileFullPath, picFullPaths, page_size.w, page_size.h,null,true);
    }

    /**
     * The output file is truncated before the image paths are checked, so a false return for a
     * missing image still leaves an empty file at newFileFullPath. With fitSize set, imageMode is
     * ignored; each image's pixel size, read by CPDFBitmapUtils.getBitmapRect, decides its mode.
     */
    public static boolean createDocumentByImages(@NonNull Context context, @NonNull String newFileFullPath, @NonNull String[] picFullPaths, int page_width,int page_height, @Nullable CPDFDocument.PDFDocumentImageMode imageMode, boolean fitSize) {
        Uri fileUri = getFromPath(newFileFullPath, true);
        if (fileUri == null) {
            return false;
        }
        Uri[] imgeUris = new Uri[picFullPaths.length];
        for (int i = 0; i < imgeUris.length; i++) {
            Uri imageUri = getFromPath(picFullPaths[i], false);
            if (imageUri == null) {
                return false;
            }
            imgeUris[i] = imageUri;
        }
        if (fitSize) {
            Point[] rcImages = new Point[picFullPaths.length];
            for(int  i = 0; i < rcImages.length; i++) {
                rcImages[i] = CPDFBitmapUtils.getBitmapRect(picFullPaths[i]);
            }
            return createDocumentByFitImages(context, fileUri, imgeUris, rcImages,page_width, page_height);
        }
        return createDocumentByImages(context, fileUri, imgeUris, page_width, page_height,imageMode);
    }


    /**
     * 创建PDF 把plane中的Image
     *
     * @param context         上下文
     * @param newFileUri 创建的pdf文件路径
     * @param imagePathUris   图片路径
     */
    public static boolean createDocumentByImages(@NonNull Context context, @NonNull Uri newFileUri, @NonNull Uri[] imagePathUris,  CPDFPage.PageSize page_size) {
        return createDocumentByImages(context, newFileUri, imagePathUris, page_size.w, page_size.h);
    }

    /**
     * 创建PDF 把plane中的Image
     *
     * @param context         上下文
     * @param newFileUri 创建的pdf文件路径
     * @param imagePathUris   图片路径
     */
    public static boolean createDocumentByImages(@NonNull Context context,@NonNull Uri newFileUri, @NonNull Uri[] imagePathUris,  CPDFPage.PageSize page_size, CPDFDocument.PDFDocumentImageMode imageMode) {
        return createDocumentByImages(context, newFileUri, imagePathUris, page_size.w, page_size.h, imageMode);
    }

    /**
     * 创建PDF 把plane中的Image
     *
     * @param context        上下文
     * @param newFileUri 创建的pdf文件路径
     * @param picUris    图片URI path
     */
    public static boolean createDocumentByImages(@NonNull Context context, @NonNull Uri newFileUri, @NonNull Uri[] picUris) {
        return createDocumentByImages(context, newFileUri, picUris, CPDFPage.PageSize.A4.w,CPDFPage.PageSize.A4.h);
    }

    /**
     * 创建PDF 把plane中的Image
     *
     * @param context        上下文
     * @param newFileUri 创建的pdf文件路径
     * @param imagePathUris    图片URI path
     * @param page_width      pdf单页宽度
     * @param page_height     pdf单页高度
     */
    public static boolean createDocumentByImages(Context context, Uri newFileUri, Uri[] imagePathUris, int page_width, int page_height) {
        return createDocumentByImages(context, newFileUri, imagePathUris, page_width, page_height, CPDFDocument.PDFDocumentImageMode.PDFDocumentImageModeScaleAspectFit);
    }

    /**
     * 创建PDF 把plane中的Image
     *
     * @param context        上下文
     * @param newFileUri 创建的pdf文件路径
     * @param imagePathUris    图片URI path
     * @param page_width      pdf单页宽度
     * @param page_height     pdf单页高度
     * @param imageMode       插入图片模式,@see CPDFDocument.PDFDocumentImageMode
     */

    public static boolean createDocumentByImages(@NonNull Context context,@NonNull Uri newFileUri, @NonNull Uri[] imagePathUris, int page_width, int page_height, CPDFDocument.PDFDocumentImageMode imageMode) {
        // Opens the output with mode "rw" and takes its raw descriptor with detachFd. After that,
        // the ParcelFileDescriptor no longer owns the int; here it goes to document.save.
        try {
            ContentResolver cr = context.getContentResolver();
            ParcelFileDescriptor fdp = cr.openFileDescriptor(newFileUri,"rw");
            int documentFd = fdp.detachFd();
            if (documentFd > 0) {
                CPDFDocument document = CPDFDocument.createDocument(context);
                // Page i gets image i, so page order follows the array. The first image that can't
                // be converted or opened ends the whole call with an exception; earlier pages are
                // already inserted, but nothing is saved.
                for (int i = 0; i < imagePathUris.length; i++) {
                    Uri jpegUri = PicUtils.ImgToJPG(context, imagePathUris[i]);
                    if (jpegUri == null) {
                        throw new Exception("tmpUri is null");
                    }
                    ParcelFileDescriptor fdpImage = cr.openFileDescriptor(jpegUri,"r");
                    int fd = fdpImage.detachFd();
                    if (fd <= 0) {
                        throw new Exception("fd is invalid");
                    }
                    document.insertPageWithImage(i, page_width, page_height, fd, imageMode);
                }

                // The incremental save writes onto documentFd. A false result becomes an exception
                // rather than a false return, so this overload either returns true or throws.
                if (document.save(documentFd, CPDFDocument.PDFDocumentSaveType.PDFDocumentSaveIncremental)) {
                    return true;
                }else {
                    throw new Exception("document save faild");
                }
            }else {
                throw  new Exception("documentFd is invalid");
            }
        } catch (Throwable throwable) {
            // Checked exceptions, such as FileNotFoundException from openFileDescriptor, reach the
            // caller unchanged even though no throws clause is declared.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Same flow as the Uri-based createDocumentByImages, except that rcImages[i], the pixel size
     * of image i, picks the mode for each page. rcImages needs at least as many entries as
     * imagePathUris.
     */
    public static boolean createDocumentByFitImages(@NonNull Context context,@NonNull  Uri newFileUri, @NonNull Uri[] imagePathUris, Point[] rcImages, int page_width, int page_height) {
        try {
            ContentResolver cr = context.getContentResolver();
            ParcelFileDescriptor fdp = cr.openFileDescriptor(newFileUri,"rw");
            int documentFd = fdp.detachFd();
            if (documentFd > 0) {
                CPDFDocument document = CPDFDocument.createDocument(context);
                for (int i = 0; i < imagePathUris.length; i++) {
                    Uri jpegUri = PicUtils.ImgToJPG(context, imagePathUris[i]);
                    if (jpegUri == null) {
                        throw new Exception("tmpUri is null");
                    }
                    ParcelFileDescriptor fdpImage = cr.openFileDescriptor(jpegUri,"r");
                    int fd = fdpImage.detachFd();
                    if (fd <= 0) {
                        throw new Exception("fd is invalid");
                    }
                    Point rcImage = rcImages[i];
                    // An image larger than the page in either dimension is scaled to fit;
                    // otherwise it is centered. Example with a 600x800 page: a 700x500 image
                    // exceeds the width and is scaled, while a 500x700 image is centered.
                    if (rcImage.x > page_width || rcImage.y > page_height) {
                        document.insertPageWithImage(i, page_width, page_height, fd, CPDFDocument.PDFDocumentImageMode.PDFDocumentImageModeScaleAspectFit);
                    } else {
                        document.insertPageWithImage(i, page_width, page_height, fd, CPDFDocument.PDFDocumentImageMode.PDFDocumentImageModeCenter);
                    }

                }

                if (document.save(documentFd, CPDFDocument.PDFDocumentSaveType.PDFDocumentSaveIncremental)) {
                    return true;
                }else {
                    throw new Exception("document save faild");
                }
            }else {
                throw  new Exception("documentFd is invalid");
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is erased at run time, so the throwable is thrown as is. The
        // RuntimeException return type lets callers write throw sneakyThrow(...), so the compiler
        // sees that branch end.
        throw (T) throwable;
    }
}
