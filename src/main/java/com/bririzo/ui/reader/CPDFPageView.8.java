package com.bririzo.ui.reader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditImageArea;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.edit.CPDFEditPageDragHelper;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.widget.CPDFEditText;
import com.bririzo.ui.widget.selection.IEditSelectionHelper;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>This is a custom view for displaying and editing a single page within a document.
 * <p>It extends the {@link PageView} and provides additional functionality for handling text and image editing,
 * annotations and forms within the document page as well as PDF content editing.
 */
public class CPDFPageView extends PageView implements CPDFEditPage.EditUndoRedoCallback {

    public interface CropRectChangedCallback {
        void onCropRectChange(RectF newRect);
    }

    public interface CropStatusChangCallback {
        void onStartCrop();

        void onEndCrop();
    }

    /**
     * Default text area width.
     */
    private int defaultTextAreaWidth = 200;
    /**
     * Default font size.
     */
    private float defaultFontSize = 20;

    /**
     * Paint object for drawing the screenshot rectangle.
     */
    protected Paint bgPaint;
    /**
     * Paint object for drawing borders.
     */
    protected Paint borderPaint;
    /**
     * Paint object for drawing the dashed screenshot border.
     */
    protected Paint handlePaint;
    /**
     * Paint object for drawing the area outside the screenshot rectangle.
     */
    protected Paint paint;
    /**
     * Paint object for drawing display page rect border.
     */
    private Paint displayPageRectBorderPaint;
    /**
     * Paint object for drawing display page rect fill.
     */
    private Paint displayPageRectFillPaint;

    private IEditSelectionHelper editSelectionHelper;

    /**
     * Handler for handling messages.
     */
    private Handler messageHandler;

    private CPDFEditText editText;

    private volatile CopyOnWriteArrayList editAreas;


    /**
     * <p>Enum representing various select text and image function types associated with the CPDFPageView.
     */
    public enum SelectFuncType {
        /**
         * Function to highlight selected text.
         */
        HIGHLIGHT,
        /**
         * Function to apply strikeout effect to selected text.
         */
        STRIKEOUT,
        /**
         * Function to underline selected text.
         */
        UNDERLINE,
        /**
         * Function to apply a squiggly underline effect to selected text.
         */
        SQUIGGLY,

        REDACTION,
        /**
         * Function to copy selected text.
         */
        COPY,
        /**
         * Function to edit text image.
         */
        EDIT_TEXT_IMAGE,
        /**
         * Function to edit text.
         */
        EDIT_TEXT,

        /**
         * Function to edit image.
         */
        EDIT_IMAGE,
    }


    /**
     * <p>Enum representing various edit text area function types associated with the CPDFPageView.
     */
    public enum EditTextAreaFuncType {
        /**
         * Function to edit.
         */
        EDIT,
        /**
         * Function to delete.
         */
        DELETE,
        /**
         * Function to copy.
         */
        COPY,
        /**
         * Function to copy text.
         */
        COPY_TEXT,
        /**
         * Function to copy without style.
         */
        COPY_WITHOUT_STYLE,
        /**
         * Function to cut.
         */
        CUT
    }

    /**
     * <p>Enum representing various edit image area function types associated with the CPDFPageView.
     */
    public enum EditImageFuncType {
        /**
         * Function to delete.
         */
        DELETE,
        /**
         * Function to crop.
         */
        CROP,
        /**
         * Function to enter crop mode.
         */
        ENTER_CROP,
        /**
         * Function to exit crop mode.
         */
        EXIT_CROP,
        /**
         * Function to rotate.
         */
        ROTATE,
        /**
         * Function to flip.
         */
        FLIP,
        /**
         * Function to horizontal mirror.
         */
        HORIZENTAL_MIRROR,
        /**
         * Function to vertical mirror.
         */
        VERTICLE_MIRROR,
        /**
         * Function to replace.
         */
        REPLACE,
        /**
         * Function to unzip.
         */
        UNZIP,
        /**
         * Function to extract image.
         */
        EXTRACT_IMAGE,
        /**
         * Function to set transparency.
         */
        TRANCPARENCY,
        /**
         * Function to copy.
         */
        COPY,
        /**
         * Function to cut.
         */
        CUT,
    }

    /**
     * <p>Enum representing various edit path area function types associated with the CPDFPageView.
     */
    public enum EditPathFuncType {
        /**
         * Function to delete.
         */
        DELETE,
    }


    /**
     * <p>Enum representing various edit text function types associated with the CPDFPageView.
     */
    public enum EditTextFuncType {
        /**
         * Select.
         */
        SELECT,
        /**
         * Select all.
         */
        SELECT_ALL,
        /**
         * Paste.
         */
        PASTE,
    }

    /**
     * <p>Enum representing various selected edit text function types associated with the CPDFPageView.
     */
    public enum EditTextSelectFuncType {
        /**
         * Copy.
         */
        COPY,
        /**
         * Cut.
         */
        CUT,
        /**
         * Delete.
         */
        DELETE,
        /**
         * Insert text range.
         */
        INSERT_TEXT_RANGE,
        /**
         * Attribute.
         */
        ATTR,
    }

    /**
     * <p>Enum representing various page rotate types associated with the CPDFPageView.
     */
    public enum PageRotateType {
        /**
         * Rotate 0° .
         */
        PAGE_ROTATE_0(0),
        /**
         * Rotate 90° .
         */
        PAGE_ROTATE_90(90),
        /**
         * Rotate 180° .
         */
        PAGE_ROTATE_180(180),
        /**
         * Rotate 270° .
         */
        PAGE_ROTATE_270(270);

        PageRotateType(int id) {
            this.id = id;
        }

        private int id;

        /**
         * Unknown angles, such as 45 or -90, map to PAGE_ROTATE_0.
         */
        public static PageRotateType toEnum(int id) {
            for (PageRotateType value : PageRotateType.values()) {
                if (value.id == id) {
                    return value;
                }
            }
            return PAGE_ROTATE_0;
        }

        public int toInt() {
            return this.id;
        }
    }


    /**
     * Keeps an image's clip rectangle inside the page (or inside the crop box in crop mode) by
     * adjusting the four edge deltas before applying them. When one edge would cross a boundary,
     * the opposite edge is shifted by the same correction, so the area slides back without
     * changing size. Both newFrame and newClipFrame are moved by identical deltas and written back
     * in place. Null inputs, or an invalid area, make this a no-op.
     */
    private void clampImageAreaFrame(CPDFEditImageArea editImageArea, RectF newFrame, RectF newClipFrame, float dLeft,
                                     float dTop, float dRight, float dBottom, boolean updateFrame) {
        if (editImageArea == null || !editImageArea.isValid())
            return;

        if (newFrame == null || newClipFrame == null)
            return;

        RectF pageRect = parentView.getPageNoZoomSize(pageNum);
        int pageW = (int) pageRect.width();
        int pageH = (int) pageRect.height();
        // For pages rotated 90 or 270 degrees the displayed size is transposed, so width and
        // height are swapped to get the page's own extent.
        if (page.getRotation() == CPDFPageView.PageRotateType.PAGE_ROTATE_90.toInt()
                || page.getRotation() == CPDFPageView.PageRotateType.PAGE_ROTATE_270.toInt()) {
            pageW = (int) pageRect.height();
            pageH = (int) pageRect.width();
        }

        if (!((CPDFReaderView) getReaderView()).isCropMode()) {
            RectF pageBounds = page.getBounds();
            float pageLeft = pageBounds.left;
            // pageTop here is the lower edge of the page in page coordinates, found by subtracting
            // the height from the top bound.
            float pageTop = pageBounds.top - pageH;
            // Both horizontal edges overflow at once: the deltas are reset so the clip spans from
            // x=0 to pageW. This branch ignores pageLeft, so it matches the bounds only when
            // pageLeft is 0.
            if (newClipFrame.left + dLeft < pageLeft && newClipFrame.right + dRight > pageW + pageLeft) {
                dLeft = -newClipFrame.left;
                dRight = pageW - newClipFrame.right;
            } else if (newClipFrame.left + dLeft < pageLeft) {
                // Left overflow only. For example, with pageLeft 0, clip left 10 and dLeft -30,
                // clampedLeft is -10. dRight gains 20, so the width stays the same.
                float clampedLeft = pageLeft - newClipFrame.left;
                dRight += clampedLeft - dLeft;
                dLeft = clampedLeft;
            } else if (newClipFrame.right + dRight > pageW + pageLeft) {
                float clampedRight = pageW + pageLeft - newClipFrame.right;
                dLeft += clampedRight - dRight;
                dRight = clampedRight;
            }

            // Vertical axis in page space, where top is greater than bottom. The allowed band is
            // pageTop to pageTop + pageH, and pageTop + pageH equals pageBounds.top.
            if (newClipFrame.top + dTop > pageH + pageTop && newClipFrame.bottom + dBottom < pageTop) {
                dTop = pageH + pageTop - newClipFrame.top;
                dBottom = -newClipFrame.bottom;
            } else if (newClipFrame.top + dTop > pageH + pageTop) {
                float clampedTop = pageH + pageTop - newClipFrame.top;
                dBottom += clampedTop - dTop;
                dTop = clampedTop;
            } else if (newClipFrame.bottom + dBottom < pageTop) {
                float clampedBottom = pageTop - newClipFrame.bottom;
                dTop += clampedBottom - dBottom;
                dBottom = clampedBottom;
            }

            newFrame.set(newFrame.left + dLeft, newFrame.top + dTop, newFrame.right + dRight,
                    newFrame.bottom + dBottom);
            editImageArea.setDisplayFrame(newFrame);

            newClipFrame.set(newClipFrame.left + dLeft, newClipFrame.top + dTop, newClipFrame.right + dRight,
                    newClipFrame.bottom + dBottom);
            editImageArea.setDisplayClipFrame(newClipFrame);

            // setFrame runs after both display rectangles are updated, so the area's stored frame
            // matches what is drawn. updateFrame is passed through unchanged.
            editImageArea.setFrame(newFrame, updateFrame);
            invalidate();

        } else {
            RectF crop = page.getCropBounds();
            // Top and bottom are swapped here, so displayClipRect.top holds crop.bottom. pageTop
            // below is therefore derived from crop.bottom.
            RectF displayClipRect = new RectF(crop.left, crop.bottom, crop.right, crop.top);

            float pageLeft = displayClipRect.left;
            float pageTop = displayClipRect.top - pageH;
            if (newClipFrame.left + dLeft < pageLeft && newClipFrame.right + dRight > pageW + pageLeft) {
                dLeft = -newClipFrame.left;
                dRight = pageW - newClipFrame.right;
            } else if (newClipFrame.left + dLeft < pageLeft) {
                float clampedLeft = pageLeft - newClipFrame.left;
                dRight += clampedLeft - dLeft;
                dLeft = clampedLeft;
            } else if (newClipFrame.right + dRight > pageW + pageLeft) {
                float clampedRight = pageW + pageLeft - newClipFrame.right;
                dLeft += clampedRight - dRight;
                dRight = clampedRight;
            }

            if (newClipFrame.top + dTop > pageH + pageTop && newClipFrame.bottom + dBottom < pageTop) {
                dTop = pageH + pageTop - newClipFrame.top;
                dBottom = -newClipFrame.bottom;
            } else if (newClipFrame.top + dTop > page.getBounds().top - crop.top) {
                float clampedTop = page.getBounds().top - crop.top - newClipFrame.top;
                dBottom += clampedTop - dTop;
                dTop = clampedTop;
            } else if (newClipFrame.bottom + dBottom < page.getBounds().top - crop.bottom) {
                float clampedBottom = page.getBounds().top - crop.bottom - newClipFrame.bottom;
                dTop += clampedBottom - dBottom;
                dBottom = clampedBottom;
            }

            newFrame.set(newFrame.left + dLeft, newFrame.top + dTop, newFrame.right + dRight,
                    newFrame.bottom + dBottom);
            editImageArea.setDisplayFrame(newFrame);

            newClipFrame.set(newClipFrame.left + dLeft, newClipFrame.top + dTop, newClipFrame.right + dRight,
                    newClipFrame.bottom + dBottom);
            editImageArea.setDisplayClipFrame(newClipFrame);

            editImageArea.setFrame(newFrame, updateFrame);
            invalidate();

        }
    }

    /**
     * Applies a drag to an image area. A tap-rect drag moves the whole area with clamping. Any
     * other mode resizes through adjustEditRect. When no display frame is set yet, the stored
     * frame and clip rect are used instead.
     */
    private void dragEditImageArea(CPDFEditImageArea imageArea, float offsetX, float offsetY, float maxOffsetX,
                                   float maxOffsetY, boolean updateFrame, CPDFEditPageDragHelper.EditDragMode mode) {
        if (imageArea == null || !imageArea.isValid())
            return;
        RectF displayFrame = imageArea.getDisplayFrame();
        RectF displayClipFrame = imageArea.getDisplayClipFrame();
        // The fallback is taken only when displayFrame is null, so a null displayClipFrame next to
        // a non-null frame ends in the return below.
        if (displayFrame == null) {
            displayFrame = imageArea.getFrame(false);
            displayClipFrame = imageArea.getClipRect();
        }

        if (displayFrame == null || displayClipFrame == null)
            return;

        if (CPDFEditPageDragHelper.EditDragMode.TAP_RECT != mode) {
            adjustEditRect(displayFrame, displayClipFrame, offsetX, offsetY, maxOffsetX, maxOffsetY, mode);
        } else {
            clampImageAreaFrame(imageArea, displayFrame, displayClipFrame, offsetX, offsetY, maxOffsetX, maxOffsetY,
                    updateFrame);
        }

    }

    /**
     * Returns true when touches should scroll or browse instead of editing. Each view mode has its
     * own rule, and PDFEDIT counts as browsing in every touch mode except EDIT.
     */
    private boolean isBrowseTouchMode() {
        CPDFReaderView readerView = getReaderView();
        if (readerView == null)
            return false;
        CPDFReaderView.ViewMode viewMode = readerView.getViewMode();
        if (viewMode == CPDFReaderView.ViewMode.VIEW && readerView.autoFit)
            return true;
        if (viewMode == CPDFReaderView.ViewMode.ANNOT && readerView.getTouchMode() == CPDFReaderView.TouchMode.BROWSE) {
            return true;
        }
        if (viewMode == CPDFReaderView.ViewMode.ALL && readerView.getTouchMode() == CPDFReaderView.TouchMode.BROWSE) {
            return true;
        }
        if (viewMode == CPDFReaderView.ViewMode.PDFEDIT && readerView.getTouchMode() != CPDFReaderView.TouchMode.EDIT) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only in ADD_ANNOT touch mode with a concrete tool selected. ANNOT mode needs a
     * non-widget annotation type, FORM mode needs a known widget type, and ALL mode accepts either
     * one.
     */
    private boolean isAnnotFocusedInAddMode() {
        CPDFReaderView readerView = (CPDFReaderView) parentView;
        if (readerView == null)
            return false;

        if (readerView.getTouchMode() != CPDFReaderView.TouchMode.ADD_ANNOT) {
            return false;
        }

        CPDFReaderView.ViewMode viewMode = readerView.getViewMode();
        CPDFAnnotation.Type annotType = readerView.getCurrentFocusedType();
        CPDFWidget.WidgetType formType = readerView.getCurrentFocusedFormType();
        if (viewMode == CPDFReaderView.ViewMode.ANNOT) {
            return !(annotType == CPDFAnnotation.Type.UNKNOWN || annotType == CPDFAnnotation.Type.WIDGET);
        } else if (viewMode == CPDFReaderView.ViewMode.FORM) {
            return annotType == CPDFAnnotation.Type.WIDGET && formType != CPDFWidget.WidgetType.Widget_Unknown;
        } else if (viewMode == CPDFReaderView.ViewMode.ALL) {
            if (!(annotType == CPDFAnnotation.Type.UNKNOWN || annotType == CPDFAnnotation.Type.WIDGET)) {
                return true;
            }
            if (annotType == CPDFAnnotation.Type.WIDGET && formType != CPDFWidget.WidgetType.Widget_Unknown) {
                return true;
            }
        }

        return false;
    }

    /**
     * Style, alpha and stroke are set on bgPaint twice. The later FILL style and the alpha taken
     * from the configured color are the ones that take effect.
     */
    private void initScreenshotPaints(CPDFEditConfig editConfig) {
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setAntiAlias(true);
        bgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        bgPaint.setColor(editConfig.getScreenshotRectColor());
        bgPaint.setStrokeWidth(5);

        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setAlpha(Color.alpha(editConfig.getScreenshotRectColor()));
        borderPaint.setColor(editConfig.getScreenshotBorderColor());
        borderPaint.setAlpha(255);
        handlePaint.setColor(editConfig.getScreenshotBorderColor());
        handlePaint.setStrokeWidth(5);
        // The dash array comes from the config. The phase is 0, so each dash pattern starts at the
        // beginning of a segment.
        handlePaint.setPathEffect(new DashPathEffect(editConfig.getScreenshotBorderDashArr(), 0));
        paint.setColor(editConfig.getScreenshotOutsideColor());
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Initializes the paint objects for display page regions.
     *
     * @param editConfig The CPDFEditConfig containing the configuration for display page regions.
     */
    private void initDisplayPageRectPaints(CPDFEditConfig editConfig) {
        displayPageRectBorderPaint.setStyle(Paint.Style.STROKE);
        displayPageRectBorderPaint.setAntiAlias(true);
        displayPageRectBorderPaint.setColor(editConfig.getDisplayPageRectBorderColor());
        displayPageRectBorderPaint.setStrokeWidth(editConfig.getDisplayPageRectBorderWidth());
        displayPageRectBorderPaint.setAlpha(editConfig.getDisplayPageRectBorderAlpha());

        displayPageRectFillPaint.setColor(editConfig.getDisplayPageRectFillColor());
        displayPageRectFillPaint.setStyle(Paint.Style.FILL);
        displayPageRectFillPaint.setAlpha(editConfig.getDisplayPageRectFillAlpha());
    }

    /**
     * Draws display page rectangles on the canvas if the feature is enabled.
     *
     * @param canvas The canvas on which to draw.
     */
    private void drawDisplayPageRect(Canvas canvas) {
        if (this.getReaderView() == null || !this.getReaderView().getShowDisplayPageRect()) {
            return;
        }
        // Display page rects are stored in unscaled page units and are multiplied by the reader's
        // current scale before drawing.
        List<RectF> displayPageRects = this.getReaderView().getDisplayPageRects(pageNum);
        if (displayPageRects == null || displayPageRects.isEmpty()) {
            return;
        }
        float scaledFactor = this.getReaderView().getScale();
        for (RectF rectF : displayPageRects) {
            RectF displayRect = new RectF(rectF.left * scaledFactor,
                    rectF.top * scaledFactor,
                    rectF.right * scaledFactor,
                    rectF.bottom * scaledFactor);
            // Fill is drawn before the border so the border stroke stays visible on top.
            canvas.drawRect(displayRect, displayPageRectFillPaint);
            canvas.drawRect(displayRect, displayPageRectBorderPaint);
        }
    }

    /**
     * Clears the screenshot rectangles from other pages in the parent view.
     * This method is used to remove screenshot rectangles from pages other than the current page.
     */
    private void clearOtherPageScreenShotRects() {
        // Keeps at most one screenshot rectangle visible by clearing it on every other loaded page
        // child.
        if (parentView == null) {
            return;
        }
        CPDFReaderView readerView = (CPDFReaderView) parentView;
        for (int i = 0; i < readerView.getChildCount(); i++) {
            CPDFPageView view = (CPDFPageView) readerView.getChild(i);
            if (view != null) {
                if (view.getPageNum() != this.getPageNum()) {
                    view.clearScreenShotRect();
                }
            }
        }
    }

    /**
     * Displays the long press menu at the specified x and y coordinates.
     *
     * @param x The x-coordinate value.
     * @param y The y-coordinate value.
     */
    private void showLongPressMenu(float x, float y) {
        // Loads the page lazily when it is not cached, and gives up if the document has no page at
        // pageNum.
        if (page == null) {
            page = document.pageAtIndex(pageNum);
            if (page == null) {
                return;
            }
        }
        if (parentView == null || page == null) {
            return;
        }
        IContextMenuShowListener listener = ((CPDFReaderView) parentView).getContextMenuShowListener();
        RectF clickRect = new RectF(x, y, x, y);
        // Converts the touch point from zoomed view pixels to unzoomed units by dividing by
        // scaleValue. For example, a tap at x 300 with a scale of 1.5 gives x 200.
        TMathUtils.scaleRectF(clickRect, clickRect, 1.0f / scaleValue);
        if (listener != null) {
            listener.showContextMenu(this, IContextMenuShowListener.ContextMenuType.LongPress, clickRect);
        }
    }

    /**
     * Same as showLongPressMenu but uses the EditLongPress menu type.
     */
    private void showEditLongPressMenu(float x, float y) {
        if (page == null) {
            page = document.pageAtIndex(pageNum);
            if (page == null) {
                return;
            }
        }
        if (parentView == null || page == null) {
            return;
        }
        IContextMenuShowListener listener = ((CPDFReaderView) parentView).getContextMenuShowListener();
        RectF clickRect = new RectF(x, y, x, y);
        TMathUtils.scaleRectF(clickRect, clickRect, 1.0f / scaleValue);
        if (listener != null) {
            listener.showContextMenu(this, IContextMenuShowListener.ContextMenuType.EditLongPress, clickRect);
        }
    }

    /**
     * Displays the context menu associated with a specific annotation.
     *
     * @param annotImpl The {@link CPDFBaseAnnotImpl} object representing the annotation.
     * @param type      The {@link IContextMenuShowListener.ContextMenuType} for the context menu.
     */
    private void showAnnotContextMenu(CPDFBaseAnnotImpl annotImpl, IContextMenuShowListener.ContextMenuType type) {
        if (page == null) {
            page = document.pageAtIndex(pageNum);
            if (page == null) {
                return;
            }
        }
        if (parentView != null && page != null && annotImpl != null) {
            IContextMenuShowListener listener = ((CPDFReaderView) parentView).getContextMenuShowListener();
            if (listener != null) {
                CPDFAnnotation annotation = annotImpl.onGetAnnotation();
                if (annotation == null) {
                    return;
                }
                RectF pageSize = parentView.getPageNoZoomSize(getPageNum());
                // An empty page size means the page is not laid out yet, so the menu is skipped
                // instead of being placed at a bad position.
                if (pageSize.isEmpty()) {
                    return;
                }
                // The annotation rect is converted from page coordinates into unzoomed view
                // coordinates, and crop mode is taken into account.
                RectF clickRect = page.convertRectFromPage(parentView.isCropMode(), pageSize.width(),
                        pageSize.height(), annotation.getRect());
                listener.showContextMenu(this, annotImpl, clickRect, type);
            }
        }
    }

    /**
     * Displays the create context menu for the given annotation.
     *
     * @param annotImpl The {@link CPDFBaseAnnotImpl} object representing the annotation.
     */
    private void showCreateAnnotMenu(CPDFBaseAnnotImpl annotImpl) {
        showAnnotContextMenu(annotImpl, IContextMenuShowListener.ContextMenuType.Create);
    }

    /**
     * Sizes the inline editor to the tapped area. Very narrow areas, below half the text size, may
     * grow up to the view's right edge. The frame is then widened or heightened to at least the
     * measured text, with a minimum width of 10 when it is nearly zero.
     */
    private void layoutEditText(RectF showRect) {
        if (editText != null) {
            if (showRect.width() < editText.getTextSize() / 2.0f) {
                editText.setMaxWidth((int) (getWidth() - showRect.left));
            } else {
                editText.setMaxWidth((int) showRect.width());
            }
            // Measuring with UNSPECIFIED lets the text report its natural size within the max
            // width set above.
            editText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            RectF editFrame = new RectF(showRect);
            if (Math.abs(editFrame.width()) < editText.getMeasuredWidth()) {
                editFrame.right = showRect.left + editText.getMeasuredWidth();
            }
            if (Math.abs(editFrame.height()) < editText.getMeasuredHeight()) {
                editFrame.bottom = showRect.top + editText.getMeasuredHeight();
            }
            if (Math.abs(editFrame.width()) < 1.f) {
                editFrame.right = editFrame.left + 10;
            }
            editText.setArea(editFrame);
            editText.requestLayout();
        }
    }

    /**
     * Sends message 0 to the target page's handler. Any pending message 0 is removed first, so
     * bursts of requests collapse into one refresh. With delay set, the refresh waits 10 ms.
     */
    private void postPageRefreshMessage(final int pageNum, boolean delay) {
        CPDFReaderView readerView = getReaderView();
        if (readerView == null) {
            return;
        }
        // The message goes to the page view at pageNum, which may be a different view from this
        // one.
        CPDFPageView parent = (CPDFPageView) readerView.getChild(pageNum);
        if (parent == null) {
            return;
        }
        parent.messageHandler.removeMessages(0);
        Message message = parent.messageHandler.obtainMessage(0, pageNum);
        if (delay) {
            parent.messageHandler.sendMessageDelayed(message, 10L);
        } else {
            parent.messageHandler.sendMessage(message);
        }
    }

    /**
     * Reloads the edit areas of page pageNum and refreshes its selections. refreshEditTask is
     * removed before it is posted, so it is queued at most once.
     */
    private void refreshChildEditPage(int pageNum) {
        refreshAnnotImpls();
        CPDFReaderView readerView = getReaderView();
        if (readerView == null) {
            return;
        }
        CPDFPageView child = (CPDFPageView) readerView.getChild(pageNum);
        if (child == null) {
            return;
        }
        child.loadEditAreas(false);
        if (child.editSelectionHelper != null) {
            child.editSelectionHelper.updateSelections();
        }
        child.invalidate();
        child.removeCallbacks(child.refreshEditTask);
        child.post(child.refreshEditTask);
    }

    /**
     * Rebuilds editAreas from the edit page and keeps the existing list instance when there is
     * one. Text, image and path areas are added in that order, filtered by the reader's load-type
     * bits.
     */
    private void loadEditAreas(boolean disableOcrText) {
        if (!loadCurrentPage()) {
            return;
        }
        CPDFReaderView readerView = getReaderView();
        if (readerView == null) {
            return;
        }
        CPDFEditPage editPage = page.getEditPage(disableOcrText);
        if (editPage == null || !editPage.isValid()) {
            return;
        }

        // The list is cleared in place instead of being replaced. CopyOnWriteArrayList lets
        // readers that are iterating keep their own snapshot.
        if (editAreas == null) {
            editAreas = new CopyOnWriteArrayList<>();
        } else {
            editAreas.clear();
        }

        // Load type bit flags: 1 text areas, 2 image areas, 4 path areas.
        int loadType = readerView.getLoadType();
        if ((loadType & 1) != 0) {
            List editTextAreas = editPage.getEditTextAreas();
            if (editTextAreas != null && !editTextAreas.isEmpty()) {
                editAreas.addAll(editTextAreas);
            }
        }

        if ((loadType & 2) != 0) {
            List editImageAreas = editPage.getEditImageAreas();
            if (editImageAreas != null && !editImageAreas.isEmpty()) {
                editAreas.addAll(editImageAreas);
            }
        }

        if ((loadType & 4) != 0) {
            List editPathAreas = editPage.getEditPathAreas();
            if (editPathAreas != null && !editPathAreas.isEmpty()) {
                editAreas.addAll(editPathAreas);
            }
        }
    }


    /**
     * Get the reader view.
     *
     * @return The reader view.
     */
    private CPDFReaderView getReaderView() {
        // Returns null when the parent is missing or is not a CPDFReaderView. Callers check for
        // null before using it.
        ReaderView parentView = getParentView();
        if (!(parentView instanceof CPDFReaderView)) {
            return null;
        }
        return (CPDFReaderView) parentView;
    }


}
