/*
 * Creates one stamp annotation at the point where the finger presses on the bound page. The stamp
 * can be a standard, text, image or digital stamp, as chosen in the reader's stamp attribute.
 * onInit and setPDFPage must run first, because onTouchEvent does nothing while the reader view,
 * page view or page is null. Each touch first recomputes the shared defaultWidth from the current
 * view sizes and zoom, and the chosen branch then sizes its rectangle from it. Each branch builds
 * the rectangle in unzoomed view coordinates and converts it to page space before storing it.
 * onTouchEvent returns false on every path, including after a stamp is placed.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFStampAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.attribute.CPDFStampAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

import java.io.File;

public class CPDFStampAnnotAttachHelper implements IAnnotAttachHelper {

    protected CPDFReaderView readerView;
    protected CPDFPageView pageView;
    protected CPDFPage tpdfPage;
    protected CPDFReaderAttribute readerAttribute;

    /**
     * Base stamp width in unzoomed view units. It stays 100 until a touch arrives while both views
     * have positive sizes; after that it keeps the last computed value between calls.
     */
    private float defaultWidth = 100f;

    /**
     * Caches the views and the reader attribute, whose annotation attribute supplies the stamp
     * settings later. readerView must be non-null here, because getReaderAttribute is called on
     * it.
     */
    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        this.readerAttribute = readerView.getReaderAttribute();
    }

    @Override
    public void setPDFPage(CPDFPage tpdfPage) {
        this.tpdfPage = tpdfPage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (readerView == null || pageView == null || tpdfPage == null) {
            return false;
        }

        // Takes a quarter of the shorter of the two views' sides and divides it by the zoom, so a
        // new stamp covers about the same share of the screen at any zoom. The min is an int, so
        // the division by 4 truncates. Example: reader 1083 wide, page view 2000x2800 at scale 2
        // gives 1083/4 = 270, then 270/2 = 135.
        if (readerView.getWidth() > 0 && readerView.getHeight() > 0 && pageView.getWidth() > 0 && pageView.getHeight() > 0) {
            // A portrait page view compares widths; a landscape or square one compares heights.
            if (pageView.getWidth() < pageView.getHeight()) {
                defaultWidth = Math.min(readerView.getWidth(), pageView.getWidth()) / 4 / pageView.getScaleValue();
            } else {
                defaultWidth = Math.min(readerView.getHeight(), pageView.getHeight()) / 4 / pageView.getScaleValue();
            }
        }

        // Only the initial press places a stamp; move and up events just refresh defaultWidth.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            CPDFStampAttr stampAttr = readerAttribute.getAnnotAttribute().getStampAttr();
            // An image file that cannot be read adds no stamp, so no empty annotation is left behind.
            if (stampAttr.getStampType() == CPDFStampAnnotation.StampType.IMAGE_STAMP) {
                File file = new File(stampAttr.getImagePath());
                if (!file.exists() || !file.canRead()) {
                    return false;
                }
            }
            // The annotation is added to the page before its type and geometry are known;
            // everything below fills it in.
            CPDFStampAnnotation cpdfStampAnnotation = (CPDFStampAnnotation) tpdfPage.addAnnot(CPDFAnnotation.Type.STAMP);
            if (cpdfStampAnnotation != null && cpdfStampAnnotation.isValid()) {
                // Paired with enableListenAttrChanged at the end, so all setters in between run
                // before listening is turned back on.
                cpdfStampAnnotation.disableListenAttrChanged(false);
                // Dividing by the zoom puts the touch in unzoomed view coordinates, the space
                // getPageNoZoomSize describes. Example: a touch at 400 at scale 2 becomes 200.
                float x = e.getX() / pageView.getScaleValue();
                float y = e.getY() / pageView.getScaleValue();
                int pageRotation = tpdfPage.getRotation();
                switch (stampAttr.getStampType()) {
                    case STANDARD_STAMP:
                        // Page size in unzoomed view units; an empty size leaves nothing to
                        // convert against, so no geometry is set.
                        RectF standardStampPageZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                        if (standardStampPageZoomSize.isEmpty()) {
                            return false;
                        }
                        cpdfStampAnnotation.setStandardStamp(stampAttr.getStandardStamp());
                        // After setStandardStamp, the annotation's rect is converted to view space
                        // only so its width-to-height ratio can shape the rectangles below.
                        RectF stampRect = cpdfStampAnnotation.getRect();

                        stampRect.set(tpdfPage.convertRectFromPage(readerView.isCropMode(), standardStampPageZoomSize.width(), standardStampPageZoomSize.height(), stampRect));

                        float finalWidth = defaultWidth;
                        //标注类
                        CPDFStampAnnotation.StandardStamp standardStamp = stampAttr.getStandardStamp();
                        // These five marks are drawn at a quarter of the normal width. Example:
                        // defaultWidth 135 gives 33.75.
                        if (standardStamp == CPDFStampAnnotation.StandardStamp.ACCEPTED
                                || standardStamp == CPDFStampAnnotation.StandardStamp.REJECTED
                                || standardStamp == CPDFStampAnnotation.StandardStamp.PRIVATEACCEPTED
                                || standardStamp == CPDFStampAnnotation.StandardStamp.PRIVATEREJECTED
                                || standardStamp == CPDFStampAnnotation.StandardStamp.PRIVATERADIOMARK) {
                            finalWidth = defaultWidth / 4;
                        }
                        // In this branch the rectangle always grows right and down from the touch
                        // point. At 90 and 270 the height is fixed at finalWidth and the width
                        // follows the ratio; at 0 and 180 the width is fixed. Example: a 200x50
                        // natural rect at rotation 0 with finalWidth 135 gives 135 x 33.75. Any
                        // other rotation value keeps the converted natural rect unchanged.
                        if (cpdfStampAnnotation.isAllowCorrectAnnotationAp()) {
                            switch (pageRotation) {
                                case 90:
                                    stampRect.set(x, y, x + finalWidth * Math.abs(stampRect.width() / stampRect.height()), y + finalWidth);
                                    break;
                                case 180:
                                    stampRect.set(x, y, x + finalWidth, y + finalWidth * Math.abs(stampRect.height() / stampRect.width()));
                                    break;
                                case 270:
                                    stampRect.set(x, y, x + finalWidth * Math.abs(stampRect.width() / stampRect.height()), y + finalWidth);
                                    break;
                                case 0:
                                    stampRect.set(x, y, x + finalWidth, y + finalWidth * Math.abs(stampRect.height() / stampRect.width()));
                                    break;
                            }
                        } else {
                            // Here the touch point is a different corner for each rotation:
                            // top-left at 0, top-right at 90, bottom-right at 180 and bottom-left
                            // at 270. The fixed side is chosen as in the branch above.
                            switch (pageRotation) {
                                case 90:
                                    stampRect.set(x - finalWidth * Math.abs(stampRect.width() / stampRect.height()), y, x, y + finalWidth);
                                    break;
                                case 180:
                                    stampRect.set(x - finalWidth, y - finalWidth * Math.abs(stampRect.height() / stampRect.width()), x, y);
                                    break;
                                case 270:
                                    stampRect.set(x, y - finalWidth, x + finalWidth * Math.abs(stampRect.width() / stampRect.height()), y);
                                    break;
                                case 0:
                                    stampRect.set(x, y, x + finalWidth, y + finalWidth * Math.abs(stampRect.height() / stampRect.width()));
                                    break;
                            }
                        }

                        // Converts back to page space with the same crop mode and page size used
                        // for the forward conversion.
                        stampRect.set(tpdfPage.convertRectToPage(readerView.isCropMode(), standardStampPageZoomSize.width(), standardStampPageZoomSize.height(), stampRect));

                        // The page rotation is stored on the stamp, and the same page-space rect
                        // becomes both its rect and its source rect before the appearance is
                        // regenerated.
                        cpdfStampAnnotation.setRotation(pageRotation);
                        cpdfStampAnnotation.setRect(stampRect);
                        cpdfStampAnnotation.setSourceRect(stampRect);
                        cpdfStampAnnotation.updateAp();
                        break;
                    case TEXT_STAMP:
                        RectF textStampPageZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                        if (textStampPageZoomSize.isEmpty()) {
                            return false;
                        }
                        // Same sizing as the standard stamp, but always at the full defaultWidth
                        // and with the text stamp content from the attribute.
                        cpdfStampAnnotation.setTextStamp(stampAttr.getTextStamp());
                        RectF textRect = cpdfStampAnnotation.getRect();
                        textRect.set(tpdfPage.convertRectFromPage(readerView.isCropMode(), textStampPageZoomSize.width(), textStampPageZoomSize.height(), textRect));
                        if (cpdfStampAnnotation.isAllowCorrectAnnotationAp()) {
                            switch (pageRotation) {
                                case 90:
                                    textRect.set(x, y, x + defaultWidth * Math.abs(textRect.width() / textRect.height()), y + defaultWidth);
                                    break;
                                case 180:
                                    textRect.set(x, y, x + defaultWidth, y + defaultWidth * Math.abs(textRect.height() / textRect.width()));
                                    break;
                                case 270:
                                    textRect.set(x, y, x + defaultWidth * Math.abs(textRect.width() / textRect.height()), y + defaultWidth);
                                    break;
                                case 0:
                                    textRect.set(x, y, x + defaultWidth, y + defaultWidth * Math.abs(textRect.height() / textRect.width()));
                                    break;
                            }
                        } else {
                            switch (pageRotation) {
                                case 90:
                                    textRect.set(x - defaultWidth * Math.abs(textRect.width() / textRect.height()), y, x, y + defaultWidth);
                                    break;
                                case 180:
                                    textRect.set(x - defaultWidth, y - defaultWidth * Math.abs(textRect.height() / textRect.width()), x, y);
                                    break;
                                case 270:
                                    textRect.set(x, y - defaultWidth, x + defaultWidth * Math.abs(textRect.width() / textRect.height()), y);
                                    break;
                                case 0:
                                    textRect.set(x, y, x + defaultWidth, y + defaultWidth * Math.abs(textRect.height() / textRect.width()));
                                    break;
                            }
                        }

                        textRect.set(tpdfPage.convertRectToPage(readerView.isCropMode(), textStampPageZoomSize.width(), textStampPageZoomSize.height(), textRect));
                        cpdfStampAnnotation.setRotation(pageRotation);
                        cpdfStampAnnotation.setRect(textRect);
                        cpdfStampAnnotation.setSourceRect(textRect);
                        cpdfStampAnnotation.updateAp();
                        break;
                    case IMAGE_STAMP:
                        String imagePath = stampAttr.getImagePath();
                        BitmapFactory.Options imageOptions = new BitmapFactory.Options();
                        // With inJustDecodeBounds, decodeFile only fills outWidth and outHeight
                        // and returns null, so the file is not fully loaded yet.
                        imageOptions.inJustDecodeBounds = true;
                        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, imageOptions);
                        int orientation = 0;
                        try {
                            ExifInterface exifInterface = new ExifInterface(imagePath);
                            // Only the three plain rotations turn the image. All other values,
                            // including missing ones, are treated as 0.
                            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                        } catch (Exception exception) {
                            // unreadable EXIF data: treat the image as unrotated
                        }
                        int spinAngle;
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                spinAngle = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                spinAngle = 90;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                spinAngle = 270;
                                break;
                            default:
                                spinAngle = 0;
                                break;
                        }
                        RectF imageRect;
                        // A 90 or 270 turn swaps the image's sides, so the height uses
                        // width/height instead of height/width. Example: a 4000x3000 photo at
                        // width 135 is 180 tall when turned, 101.25 tall when not.
                        if (spinAngle != 0 && spinAngle != 180) {
                            imageRect = new RectF(x, y, x + defaultWidth, y + defaultWidth * imageOptions.outWidth / imageOptions.outHeight);
                        } else {
                            imageRect = new RectF(x, y, x + defaultWidth, y + defaultWidth * imageOptions.outHeight / imageOptions.outWidth);
                        }
                        // Unlike the standard and text branches, the rectangle comes straight from
                        // the image size and needs no convertRectFromPage step.
                        RectF imagePageZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                        if (imagePageZoomSize.isEmpty()) {
                            return false;
                        }
                        imageRect.set(tpdfPage.convertRectToPage(readerView.isCropMode(), imagePageZoomSize.width(), imagePageZoomSize.height(), imageRect));
                        cpdfStampAnnotation.setRotation(pageRotation);
                        cpdfStampAnnotation.setRect(imageRect);
                        cpdfStampAnnotation.setSourceRect(imageRect);
                        // The match is case-sensitive, so only names ending in lowercase ".png"
                        // are decoded here and given as a bitmap; every other path goes to
                        // setImageStamp as a file.
                        if (imagePath.endsWith(".png")) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inMutable = true;
                            // A full, mutable decode, replacing the null result of the bounds-only
                            // decode above.
                            bitmap = BitmapFactory.decodeFile(imagePath, options);
                            if (spinAngle == 0) {
                                cpdfStampAnnotation.updateApWithBitmap(bitmap);
                            } else {
                                int width = bitmap.getWidth();
                                int height = bitmap.getHeight();
                                Matrix matrix = new Matrix();
                                matrix.setRotate(spinAngle);
                                // Rotating through the matrix yields a new bitmap whose sides are
                                // swapped for 90 and 270, matching the rectangle computed above.
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
                                cpdfStampAnnotation.updateApWithBitmap(bitmap);
                            }
                        } else {
                            cpdfStampAnnotation.setImageStamp(imagePath);
                            cpdfStampAnnotation.updateAp();
                        }
                        break;
                    case DIGITAL_STAMP:
                        CPDFStampAnnotation.DigitalStamp digitalStamp = stampAttr.getDigitalStamp();
                        if (digitalStamp == null) {
                            return false;
                        }
                        RectF digitalStampPageZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                        if (digitalStampPageZoomSize.isEmpty()) {
                            return false;
                        }
                        // Starts as a defaultWidth square at the touch point; the ratio used below
                        // is read from this square after convertRectFromPage.
                        RectF digitalRect = new RectF(x, y, x + defaultWidth, y + defaultWidth);
                        digitalRect.set(tpdfPage.convertRectFromPage(readerView.isCropMode(), digitalStampPageZoomSize.width(), digitalStampPageZoomSize.height(), digitalRect));
                        if (cpdfStampAnnotation.isAllowCorrectAnnotationAp()) {
                            switch (pageRotation) {
                                case 90:
                                    digitalRect.set(x, y, x + defaultWidth * Math.abs(digitalRect.width() / digitalRect.height()), y + defaultWidth);
                                    break;
                                case 180:
                                    digitalRect.set(x, y, x + defaultWidth, y + defaultWidth * Math.abs(digitalRect.height() / digitalRect.width()));
                                    break;
                                case 270:
                                    digitalRect.set(x, y, x + defaultWidth * Math.abs(digitalRect.width() / digitalRect.height()), y + defaultWidth);
                                    break;
                                case 0:
                                    digitalRect.set(x, y, x + defaultWidth, y + defaultWidth * Math.abs(digitalRect.height() / digitalRect.width()));
                                    break;
                            }
                        } else {
                            // Corner anchoring per rotation works the same as in the standard
                            // stamp's else branch.
                            switch (pageRotation) {
                                case 90:
                                    digitalRect.set(x - defaultWidth * Math.abs(digitalRect.width() / digitalRect.height()), y, x, y + defaultWidth);
                                    break;
                                case 180:
                                    digitalRect.set(x - defaultWidth, y - defaultWidth * Math.abs(digitalRect.height() / digitalRect.width()), x, y);
                                    break;
                                case 270:
                                    digitalRect.set(x, y - defaultWidth, x + defaultWidth * Math.abs(digitalRect.width() / digitalRect.height()), y);
                                    break;
                                case 0:
                                    digitalRect.set(x, y, x + defaultWidth, y + defaultWidth * Math.abs(digitalRect.height() / digitalRect.width()));
                                    break;
                            }
                        }

                        digitalRect.set(tpdfPage.convertRectToPage(readerView.isCropMode(), digitalStampPageZoomSize.width(), digitalStampPageZoomSize.height(), digitalRect));
                        // Unlike the other stamp types, no rotation or source rect is set here,
                        // only the digital stamp content and the rect.
                        cpdfStampAnnotation.setDigitalStamp(digitalStamp);
                        cpdfStampAnnotation.setRect(digitalRect);
                        cpdfStampAnnotation.updateAp();
                        break;
                    default:
                        return false;
                }

                // Once a stamp is placed, the reader returns to browse mode and the focused type
                // is cleared.
                readerView.setTouchMode(CPDFReaderView.TouchMode.BROWSE);
                readerView.setCurrentFocusedType(CPDFAnnotation.Type.UNKNOWN);
                if (stampAttr.isSignature()) {
                    cpdfStampAnnotation.setStampSignature(true);
                } else {
                    cpdfStampAnnotation.setStampSignature(false);
                }
                // The returned handler is ignored; attribute-change listening is switched back on
                // only after the page view owns the annotation.
                pageView.addAnnotation(cpdfStampAnnotation, true);
                cpdfStampAnnotation.enableListenAttrChanged();
            }
        }
        return false;
    }

    /**
     * Draws nothing: no preview is shown before a stamp is placed.
     */
    @Override
    public void onDraw(Canvas canvas) {

    }
}
