package com.bririzo.ui.reader;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.MessageQueue;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditImageArea;
import com.bririzo.core.edit.CPDFEditManager;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.edit.CPDFEditTextArea;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.proxy.CPDFAnnotationImplBuilder;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.proxy.attach.IAnnotAttachHelper;
import com.bririzo.ui.utils.CPDFTextUtils;
import com.bririzo.ui.utils.CPDFWorker;
import com.bririzo.ui.widget.CPDFEditText;
import com.bririzo.ui.widget.selection.IEditSelectionHelper;
import com.bririzo.ui.widget.selection.ISelectionHelper;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class CPDFPageView extends PageView implements CPDFEditPage.EditUndoRedoCallback {

    private static volatile long idCounter = 0;
    private static volatile int instanceCounter = 0;
    private AtomicBoolean annotationsLoaded = new AtomicBoolean(false);
    private AtomicBoolean editMode2 = new AtomicBoolean(false);
    private volatile CopyOnWriteArrayList annotImpls;
    private volatile CopyOnWriteArrayList editAreas;
    private CPDFAnnotationImplBuilder annotImplBuilder;

    private CPDFBaseAnnotImpl focusedAnnot;
    private IAnnotAttachHelper annotAttachHelper;
    private CPDFEditText editText;
    private InputMethodManager inputMethodManager;
    private TextWatcher textWatcher;
    private TextPaint textPaint;
    private Paint editBorderPaint = new Paint();

    private ISelectionHelper selectionHelper;
    private IEditSelectionHelper editSelectionHelper;
    boolean dirtyFlag = false;
    private RectF bookmarkRect = new RectF();
    private float bookmarkWidthRatio = 0.05f;
    private float bookmarkMargin = 10;

    private RectF dragRect = new RectF();
    private CPDFWorker.Job annotationJob;
    private CPDFWorker.Job editJob;
    private CPDFWorker.Job refreshJob;

    private CPDFReaderAttribute readerAttribute = null;

    public enum PageRotateType {
        PAGE_ROTATE_0(0), PAGE_ROTATE_90(90), PAGE_ROTATE_180(180), PAGE_ROTATE_270(270);

        private int id;

        PageRotateType(int id) {
            this.id = id;
        }

        /**
         * Unknown angles map to PAGE_ROTATE_0 instead of failing, so callers always get a value.
         */
        public static PageRotateType toEnum(int id) {
            for (PageRotateType data : values()) {
                if (data.id == id) {
                    return data;
                }
            }
            return PAGE_ROTATE_0;
        }

        public int toInt() {
            return id;
        }
    }

    public enum EditTextAreaFuncType {
        EDIT, DELETE, COPY, COPY_TEXT, COPY_WITHOUT_STYLE, CUT
    }

    protected boolean hasFocusedAnnot = false;

    private int defaultTextAreaWidth = 200;
    private int defaultTextAreaHeight = 40;
    private String defaultFontName = "Arial";
    private float defaultFontSize = 20f;
    private int defaultTextColor = 0xFF000000;
    private PointF pendingEditPoint = null;

    @Override
    void setParentView(ReaderView parentView) {
        super.setParentView(parentView);
        // Without a parent view the border paint keeps its prior state.
        if (null == parentView) return;
        if (null == editBorderPaint) {
            editBorderPaint = new Paint();
        }
        editBorderPaint.setAntiAlias(true);
        editBorderPaint.setStyle(Paint.Style.FILL);
        // This colour stays in effect when the reader has no edit manager, builder or config.
        // Otherwise the config's replace colour overrides it.
        editBorderPaint.setColor(0x400000FF);
        if (parentView instanceof CPDFReaderView) {
            CPDFReaderView readerView = (CPDFReaderView) parentView;
            readerAttribute = readerView.getReaderAttribute();
            CPDFEditManager editManager = readerView.getEditManager();
            if (null == editManager) return;
            CPDFEditConfig.Builder editConfigBuilder = editManager.getEditConfigBuilder();
            if (null == editConfigBuilder) return;
            CPDFEditConfig editConfig = editConfigBuilder.build();
            if (null == editConfig) return;
            editBorderPaint.setColor(editConfig.getReplaceColor());
            // The screenshot and page-rect paints are set up only when a full edit config is
            // available.
            initScreenshotPaints(editConfig);
            initDisplayPageRectPaints(editConfig);
        }
    }

    void updateSelectionDrawable(int leftRes, int rightRes) {
        if (editSelectionHelper != null) {
            editSelectionHelper.updateSelectDrawableRes(leftRes, rightRes);
        }
    }

    /**
     * Stores the point as given, and may be null. getTouchPosition returns this same object.
     */
    public void setTouchPosition(PointF pendingEditPoint) {
        this.pendingEditPoint = pendingEditPoint;
    }

    public PointF getTouchPosition() {
        return pendingEditPoint;
    }

    private final int fixedWidth;
    private final int fixedHeight;
    private final long messageDelayMs;
    private boolean flag;
    protected RectF areaRect;
    protected RectF areaDrawRect;
    protected RectF areaTempRect;
    protected PointF downPoint;
    protected PointF movePoint;
    protected Paint areaFramePaint;
    protected Paint areaFillPaint;
    protected Paint areaHandlePaint;
    protected Paint areaLinePaint;
    final int touchSlop;
    int touchArea;
    float downX;
    float downY;
    float dragDistance;
    private boolean dragging;
    private int dragState;
    private Paint maskPaint;
    private Paint maskBorderPaint;
    private Handler mainHandler;
    private MessageQueue.IdleHandler idleHandler;
    private Runnable refreshRunnable;
    boolean pendingRefresh;

    public boolean isHaveRefreshHQ() {
        return flag;
    }

    /**
     * This flag is only ever set here, never cleared.
     */
    public void setHaveRefreshHQ() {
        this.flag = true;
    }

    /**
     * These defaults apply to areas created later by the short addEditTextArea overload and by
     * unstyled pastes.
     */
    public void setAddTextAreaSize(int width, int height) {
        this.defaultTextAreaWidth = width;
        this.defaultTextAreaHeight = height;
    }

    public void setAddTextAreaFontSize(float size) {
        this.defaultFontSize = size;
    }

    public void setAddTextAreaFontName(String fontName) {
        this.defaultFontName = fontName;
    }

    public void setAddTextAreaColor(int color) {
        this.defaultTextColor = color;
    }

    /**
     * Returns null when no edit area controller is available.
     */
    public CPDFEditArea getCurrentEditArea() {
        EditAreaController helper = getEditPageHelper();
        if (null == helper) {
            return null;
        }
        return helper.getSelectedArea();
    }

    public void addEditTextArea(PointF point) {
        if (null == point) return;
        if (null == parentView) return;
        if (!loadCurrentPage()) return;
        CPDFReaderView readerView = getReaderView();
        if (null == readerView) return;
        // No new areas for documents of load type 2
        if (readerView.getLoadType() == 2) {
            return;
        }
        RectF pageNoZoomSize = parentView.getPageNoZoomSize(this.getPageNum());
        if (pageNoZoomSize.isEmpty()) return;
        int pageWidth = (int) pageNoZoomSize.width();
        // At 90 or 270 degrees the horizontal page extent is the unrotated height.
        if (page.getRotation() == PageRotateType.PAGE_ROTATE_90.toInt() ||
                page.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()) {
            pageWidth = (int) pageNoZoomSize.height();
        }
        RectF viewRect = new RectF(point.x, point.y, point.x, point.y);
        RectF pageRect = page.convertRectToPage(parentView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), viewRect);
        // The new box is pushed left so it ends at the page's right edge, and pushed down so its
        // bottom is not below zero. Its position comes only from the touch point and
        // defaultTextAreaWidth/Height.
        if (pageRect.left + defaultTextAreaWidth > pageWidth) {
            pageRect.left = pageWidth - defaultTextAreaWidth;
        }
        if (pageRect.top - defaultTextAreaHeight < 0) {
            pageRect.top = defaultTextAreaHeight;
        }
        RectF rectF = new RectF(pageRect.left, pageRect.top, pageRect.left + defaultTextAreaWidth, pageRect.top - defaultTextAreaHeight);
        CPDFEditPage editPage = page.getEditPage(false);
        if (null == editPage) return;
        if (!editPage.isValid()) return;
        // After creation the area is selected and put straight into text editing.
        CPDFEditTextArea newTextArea = editPage.createNewTextArea(rectF, defaultFontName, defaultFontSize, defaultTextColor, 255, false, false, CPDFEditTextArea.PDFEditAlignType.PDFEditAlignLeft);
        EditAreaController helper = getEditPageHelper();
        if (null == helper) return;
        helper.selectAreaForEdit(this, newTextArea);
        operateEditTextArea(EditTextAreaFuncType.EDIT);
    }

    public void addEditTextArea(PointF point, String text, float fontSize, int textColor, int alpha, boolean bold, boolean italic, CPDFEditTextArea.PDFEditAlignType alignType) {
        if (null == point) return;
        if (null == parentView) return;
        if (!loadCurrentPage()) return;
        CPDFReaderView readerView = getReaderView();
        if (null == readerView) return;
        if (readerView.getLoadType() == 2) {
            return;
        }
        RectF pageNoZoomSize = parentView.getPageNoZoomSize(this.getPageNum());
        if (pageNoZoomSize.isEmpty()) return;
        int pageWidth = (int) pageNoZoomSize.width();
        if (page.getRotation() == PageRotateType.PAGE_ROTATE_90.toInt() ||
                page.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()) {
            pageWidth = (int) pageNoZoomSize.height();
        }
        RectF viewRect = new RectF(point.x, point.y, point.x, point.y);
        RectF pageRect = page.convertRectToPage(parentView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), viewRect);
        if (pageRect.left + defaultTextAreaWidth > pageWidth) {
            pageRect.left = pageWidth - defaultTextAreaWidth;
        }
        if (pageRect.top - defaultTextAreaHeight < 0) {
            pageRect.top = defaultTextAreaHeight;
        }
        RectF rectF = new RectF(pageRect.left, pageRect.top, pageRect.left + defaultTextAreaWidth, pageRect.top - defaultTextAreaHeight);
        CPDFEditPage editPage = page.getEditPage(false);
        if (null == editPage) return;
        if (!editPage.isValid()) return;
        CPDFEditTextArea newTextArea = editPage.createNewTextArea(rectF, text, fontSize, textColor, alpha, bold, italic, alignType);
        EditAreaController helper = getEditPageHelper();
        if (null == helper) return;
        helper.selectAreaForEdit(this, newTextArea);
        operateEditTextArea(EditTextAreaFuncType.EDIT);
    }

    public CPDFEditTextArea pastTextAreaNoStyle(PointF point, int width, int height, String text) {
        if (null == point) return null;
        if (null == parentView) return null;
        if (!loadCurrentPage()) return null;
        CPDFReaderView readerView = getReaderView();
        if (null == readerView) return null;
        if (readerView.getLoadType() == 2) {
            return null;
        }
        RectF pageNoZoomSize = parentView.getPageNoZoomSize(this.getPageNum());
        if (pageNoZoomSize.isEmpty()) return null;
        int pageWidth = (int) pageNoZoomSize.width();
        if (page.getRotation() == PageRotateType.PAGE_ROTATE_90.toInt() ||
                page.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()) {
            pageWidth = (int) pageNoZoomSize.height();
        }
        RectF viewRect = new RectF(point.x, point.y, point.x, point.y);
        RectF pageRect = page.convertRectToPage(parentView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), viewRect);
        // The height is used as an absolute value, so a negative height gives the same box as a
        // positive one.
        if (pageRect.left + width > pageWidth) {
            pageRect.left = pageWidth - width;
        }
        if (pageRect.top - Math.abs(height) < 0) {
            pageRect.top = Math.abs(height);
        }
        RectF rectF = new RectF(pageRect.left, pageRect.top, pageRect.left + width, pageRect.top - Math.abs(height));
        CPDFEditPage editPage = page.getEditPage(false);
        if (null == editPage) return null;
        if (!editPage.isValid()) return null;
        // This only creates the area with the default font, size and colour. Selecting it or
        // showing a menu is left to the caller.
        CPDFEditTextArea newTextArea = editPage.PastTextAreaNoStyle(text, rectF, defaultFontName, defaultFontSize, defaultTextColor);
        return newTextArea;
    }

    public boolean addEditImageArea(PointF point, Uri imgUri) {
        if (null == parentView) return false;
        if (!loadCurrentPage()) return false;
        RectF pageNoZoomSize = parentView.getPageNoZoomSize(this.getPageNum());
        if (pageNoZoomSize.isEmpty()) return false;
        if (null == point) return false;
        ContentResolver cr = ((View) parentView).getContext().getContentResolver();
        if (null == cr) return false;
        Bitmap bitmap = null;
        try {
            // Any failure opening or decoding the Uri is treated like an undecodable image, and
            // the method returns false.
            bitmap = BitmapFactory.decodeStream(cr.openInputStream(imgUri));
        } catch (Exception e) {
        }
        if (null == bitmap) return false;
        int areaWidth = 200;
        int areaHeight = 200;
        RectF viewRect = new RectF(point.x, point.y, point.x, point.y);
        RectF pageRect = page.convertRectToPage(parentView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), viewRect);
        float aspect = bitmap.getWidth() * 1.0f / bitmap.getHeight();
        // Page rectangles here have top above bottom, so an area spans from top down to top minus
        // its height. The base box is 200 by 200 and its shorter side stays 200. A 400x800 image
        // has aspect 0.5 and becomes 200x400. An 800x400 image has aspect 2 and becomes 400x200.
        if (aspect < 1) {
            areaHeight = (int) (areaWidth / aspect);
        } else {
            areaWidth = (int) (areaHeight * aspect);
        }
        int pageWidth = (int) pageNoZoomSize.width();
        int pageHeight = (int) pageNoZoomSize.height();
        // At 90 or 270 degrees the unrotated page size has width and height swapped relative to
        // the page space, so the limits are swapped before clamping.
        if (page.getRotation() == PageRotateType.PAGE_ROTATE_90.toInt() ||
                page.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()) {
            pageWidth = (int) pageNoZoomSize.height();
            pageHeight = (int) pageNoZoomSize.width();
        }
        // If the scaled area is too wide for the page, it is shrunk to the page width with its
        // aspect kept and placed at the left edge. If it is instead too tall, it is shrunk to the
        // page height and placed at the top. Otherwise it keeps its size and is only shifted so it
        // stays inside the page.
        if (areaWidth > pageWidth) {
            areaHeight = (int) (pageWidth / aspect);
            pageRect.left = 0;
            if (pageRect.top - areaHeight < 0) pageRect.top = areaHeight;
            areaWidth = pageWidth;
        } else if (areaHeight > pageHeight) {
            areaWidth = (int) (pageHeight * aspect);
            pageRect.top = pageHeight;
            if (pageRect.left + areaWidth > pageWidth) pageRect.left = pageWidth - areaWidth;
            areaHeight = pageHeight;
        } else {
            if (pageRect.left + areaWidth > pageWidth) pageRect.left = pageWidth - areaWidth;
            if (pageRect.top - areaHeight < 0) pageRect.top = areaHeight;
        }
        CPDFEditPage editPage = page.getEditPage(false);
        if (null == editPage) return false;
        if (!editPage.isValid()) return false;
        CPDFEditImageArea newImageArea = editPage.createNewImageArea(new RectF(pageRect.left, pageRect.top, pageRect.left + areaWidth, pageRect.top - areaHeight), bitmap);
        // The method returns true only when the edit page produced a valid image area.
        if (null == newImageArea || !newImageArea.isValid()) return false;
        return true;
    }

    public boolean addEditImageArea(PointF point, String fileAbsPath) {
        if (null == parentView) return false;
        if (!loadCurrentPage()) return false;
        RectF pageNoZoomSize = parentView.getPageNoZoomSize(this.getPageNum());
        if (pageNoZoomSize.isEmpty()) return false;
        if (null == point) return false;
        int areaWidth = 200;
        int areaHeight = 200;
        RectF viewRect = new RectF(point.x, point.y, point.x, point.y);
        RectF pageRect = page.convertRectToPage(parentView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), viewRect);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileAbsPath, options);
        // With inJustDecodeBounds only the image dimensions are read, so the aspect comes from the
        // file header without decoding pixels.
        float aspect = options.outWidth * 1.0f / options.outHeight;
        if (aspect < 1) {
            areaHeight = (int) (areaWidth / aspect);
        } else {
            areaWidth = (int) (areaHeight * aspect);
        }
        int pageWidth = (int) pageNoZoomSize.width();
        int pageHeight = (int) pageNoZoomSize.height();
        if (page.getRotation() == PageRotateType.PAGE_ROTATE_90.toInt() ||
                page.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()) {
            pageWidth = (int) pageNoZoomSize.height();
            pageHeight = (int) pageNoZoomSize.width();
        }
        if (areaWidth > pageWidth) {
            areaHeight = (int) (pageWidth / aspect);
            pageRect.left = 0;
            if (pageRect.top - areaHeight < 0) pageRect.top = areaHeight;
            areaWidth = pageWidth;
        } else if (areaHeight > pageHeight) {
            areaWidth = (int) (pageHeight * aspect);
            pageRect.top = pageHeight;
            if (pageRect.left + areaWidth > pageWidth) pageRect.left = pageWidth - areaWidth;
            areaHeight = pageHeight;
        } else {
            if (pageRect.left + areaWidth > pageWidth) pageRect.left = pageWidth - areaWidth;
            if (pageRect.top - areaHeight < 0) pageRect.top = areaHeight;
        }
        CPDFEditPage editPage = page.getEditPage(false);
        if (null == editPage) return false;
        if (!editPage.isValid()) return false;
        CPDFEditImageArea newImageArea = editPage.createNewImageArea(new RectF(pageRect.left, pageRect.top, pageRect.left + areaWidth, pageRect.top - areaHeight), fileAbsPath, null);
        if (null == newImageArea || !newImageArea.isValid()) return false;
        // Rotate the new area according to the image's EXIF orientation
        try {
            ExifInterface exif = new ExifInterface(fileAbsPath);
            String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            switch (Integer.parseInt(orientation)) {
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    newImageArea.rotate(180.0f);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    newImageArea.rotate(270.0f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    newImageArea.rotate(90.0f);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public void pasteEditTextArea(PointF point, int width, int height) {
        if (null == parentView) return;
        if (null == point) return;
        if (!loadCurrentPage()) return;
        CPDFEditPage editPage = page.getEditPage(false);
        if (null == editPage) return;
        if (!editPage.isValid()) return;
        EditAreaController helper = getEditPageHelper();
        if (null == helper) return;
        long nativePtr = helper.getClipboardPtr();
        RectF pageNoZoomSize = parentView.getPageNoZoomSize(this.getPageNum());
        if (pageNoZoomSize.isEmpty()) return;
        RectF viewRect = new RectF(point.x, point.y, point.x, point.y);
        RectF pageRect = page.convertRectToPage(parentView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), viewRect);
        // Clamping here uses the unrotated page width, unlike the add paths, which swap it for
        // rotated pages.
        if (pageRect.left + width > pageNoZoomSize.width()) {
            pageRect.left = pageNoZoomSize.width() - width;
        }
        if (pageRect.top - Math.abs(height) < 0) {
            pageRect.top = Math.abs(height);
        }
        String clipText = CPDFTextUtils.getClipData(getContext());
        // Plain clipboard text is used when the edit clipboard holds no valid text area. Otherwise
        // a styled paste is done only when getAreaInfoType() returns 1, and any other type leaves
        // the page unchanged.
        if (!TextUtils.isEmpty(clipText) && !isEditTextAreaInClipboardValid()) {
            CPDFEditTextArea newTextArea = pastTextAreaNoStyle(point, width, height, clipText);
            if (null != newTextArea) {
                helper.setSelectedArea(newTextArea);
            }
        } else {
            int copyType = getAreaInfoType();
            if (copyType != 1) return;
            // The clamped page point is turned back into view space by flipping y against the page
            // height, then converted with convertRectFromPage. This gives pasteTextArea the
            // position in the form it takes.
            RectF viewRect2 = new RectF(pageRect.left, pageNoZoomSize.height() - pageRect.top,
                    pageRect.left, pageNoZoomSize.height() - pageRect.top);
            RectF pageRect2 = page.convertRectFromPage(parentView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), viewRect2);
            CPDFEditTextArea newTextArea = editPage.pasteTextArea(nativePtr, pageRect2);
            if (null != newTextArea) {
                helper.setSelectedArea(newTextArea);
            }
        }
    }

    public void pasteEditTextArea(PointF point, int width, int height, boolean hasFocus) {
        if (null == parentView) return;
        if (null == point) return;
        if (!loadCurrentPage()) return;
        CPDFEditPage editPage = page.getEditPage(false);
        if (null == editPage) return;
        if (!editPage.isValid()) return;
        EditAreaController helper = getEditPageHelper();
        if (null == helper) return;
        long nativePtr = helper.getClipboardPtr();
        RectF pageNoZoomSize = parentView.getPageNoZoomSize(this.getPageNum());
        if (pageNoZoomSize.isEmpty()) return;
        RectF viewRect = new RectF(point.x, point.y, point.x, point.y);
        RectF pageRect = page.convertRectToPage(parentView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), viewRect);
        if (pageRect.left + width > pageNoZoomSize.width()) {
            pageRect.left = pageNoZoomSize.width() - width;
        }
        if (pageRect.top - Math.abs(height) < 0) {
            pageRect.top = Math.abs(height);
        }
        CPDFEditTextArea newTextArea;
        String clipText = CPDFTextUtils.getClipData(getContext());
        // Unlike the other overload, this falls back to an unstyled paste of the clipboard text
        // whenever a styled paste is not possible. It shows the edit menu on the result instead of
        // only selecting it.
        if (!TextUtils.isEmpty(clipText) && !isEditTextAreaInClipboardValid()) {
            newTextArea = pastTextAreaNoStyle(point, width, height, clipText);
        } else if (hasFocus && getAreaInfoType() == 1) {
            RectF viewRect2 = new RectF(pageRect.left, pageNoZoomSize.height() - pageRect.top,
                    pageRect.left, pageNoZoomSize.height() - pageRect.top);
            RectF pageRect2 = page.convertRectFromPage(parentView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), viewRect2);
            newTextArea = editPage.pasteTextArea(nativePtr, pageRect2);
        } else {
            newTextArea = pastTextAreaNoStyle(point, width, height, clipText);
        }
        if (null != newTextArea) {
            helper.showEditMenu(this, newTextArea);
        }
    }

}
