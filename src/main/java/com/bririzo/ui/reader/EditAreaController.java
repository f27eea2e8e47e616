/*
 * Drives on-page editing of PDF text, image and path areas in a reader view. It draws each area's
 * border, handles, crop mask and blinking cursor, turns touches into moves, resizes, crops and
 * cursor drags, and turns keyboard callbacks into text edits at the cursor. Tap handling writes
 * the shared selection fields selectedArea, currentPageView, cursorItem and editState, and
 * drawing, touch and keyboard code then read them. Drawing must come before dragging, because the
 * draw methods store in selectionRect the on-screen rectangle that handleTouch hit-tests. Areas
 * are matched by getPtr, and most actions first re-resolve the selection through the page view's
 * findEditArea.
 */
package com.bririzo.ui.reader;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.edit.CPDFEditCharItem;
import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditImageArea;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.edit.CPDFEditPathArea;
import com.bririzo.core.edit.CPDFEditSelection;
import com.bririzo.core.edit.CPDFEditTextArea;
import com.bririzo.core.edit.OnSelectEditAreaChangeListener;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.contextmenu.CPDFContextMenuShowHelper;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.edit.CPDFEditPageDragHelper;
import com.bririzo.ui.edit.CPDFEditPageRenderKeyboardInputListener;
import com.bririzo.ui.edit.CPDFEditTextSelections;
import com.bririzo.ui.utils.CPDFBitmapUtils;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.utils.CPDFTextUtils;
import com.bririzo.ui.widget.selection.CPDFEditPageSelections;
import com.bririzo.ui.widget.selection.IEditSelectionHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EditAreaController implements CPDFEditPageRenderKeyboardInputListener {

    /**
     * Stroke paint for areas that are not selected. Its width, colour and optional dash come from
     * applyConfig, so the paint must exist before applyConfig runs.
     */
    private Paint boardPaint;
    /**
     * Stroke for the selected area's border. It is also styled in applyConfig.
     */
    private Paint focusBorderPaint;
    private Paint maskPaint;
    /**
     * Border of the crop rectangle while an image is being cropped; drawn only by the crop branch
     * of drawImageArea.
     */
    private Paint cropBorderPaint;
    private Paint cropMaskPaint;
    /**
     * Paint for the text cursor line. drawCursor switches its alpha between 255 and 0 to make the
     * cursor blink.
     */
    private Paint cursorPaint;
    /**
     * Used to centre the cursor line and its handle: both are shifted right by half of this width,
     * which is 2 pixels with the default.
     */
    private float cursorWidth = 4f;
    /**
     * Posts message 1 to itself every cursorBlinkInterval milliseconds while blinkEnabled is true.
     * Clearing blinkEnabled and removing message 1 together stop the loop.
     */
    private Handler blinkHandler;
    private long cursorBlinkInterval = 500;
    /**
     * Extra pixels kept between the cursor and the edge of the usable screen when the cursor is
     * scrolled into view. applyConfig replaces it with the config value.
     */
    private int keyboardBottomMargin = 100;
    /**
     * Same numbers that getSelectedAreaType returns for text (1) and image (2) areas.
     */
    private final int textAreaType = 1;
    private final int imageAreaType= 2;

    private boolean cursorVisible = true;
    /**
     * Scratch rectangle shared by the draw and hit-test methods. Each call overwrites it, and
     * findAreaAt also reads whatever was stored in it last.
     */
    RectF tempRect = new RectF();

    /**
     * Screen height and navigation bar height in pixels. setCursorItem uses them for the lowest
     * visible y when the input controller reports no limit, and onConfigurationChanged refreshes
     * both.
     */
    private int screenHeight = 0;
    private int navigationBarHeight = 0;

    private Context context;
    private ReaderInputController scrollHelper;
    private ReaderView readerView;
    private boolean blinkEnabled = false;
    /**
     * View-space position of the cursor's low point on its page view. It is rewritten on every
     * cursor draw and every cursor move, and long-press selection and keyboard scrolling start
     * from it.
     */
    private final PointF lastTouchPoint = new PointF();
    /**
     * Character place where the text cursor sits. When it is null no cursor is drawn and keyboard
     * edits are ignored.
     */
    private volatile CPDFEditCharItem cursorItem;
    private CPDFPageView currentPageView = null;
    /**
     * Area the user has selected. Throughout this class it is compared with other areas by getPtr,
     * not by object reference.
     */
    private volatile CPDFEditArea selectedArea = null;
    // 10: nothing selected, 11: area selected, 12: text cursor, 13: text selection
    private int editState = 10;

    /**
     * Handle or region grabbed at ACTION_DOWN. It stays set for the whole gesture and goes back to
     * NONE on ACTION_UP and ACTION_CANCEL.
     */
    CPDFEditPageDragHelper.EditDragMode dragMode = CPDFEditPageDragHelper.EditDragMode.NONE;
    protected Paint touchNodePaint;
    private float touchNodeRadius;
    /**
     * downX and downY keep the raw screen position of the press, so ACTION_UP can tell whether the
     * finger moved. downRawX and downRawY move forward after each ACTION_MOVE, so each move
     * applies only the delta since the previous event.
     */
    private float downX, downY, downRawX, downRawY;
    /**
     * Zoomed view rectangle of the selected or cropping area, written while drawing. Touch hit
     * tests and findAreaAt read it, so it is only current after the page has been drawn.
     */
    private RectF selectionRect = new RectF();
    /**
     * Any message it receives clears magnifierShown. setMagnifierShown schedules message 2 so the
     * cursor handle hides after a timeout.
     */
    private Handler magnifierHandler;
    private boolean magnifierShown = false;
    private final int magnifierOffset = 40;
    /**
     * Bitmap for the cursor handle, decoded from the config's drawable. applyConfig recycles the
     * previous one before decoding a new one.
     */
    private Bitmap selectBitmap;
    /**
     * 40 by 40 pixel rectangle under the cursor where the handle bitmap is drawn. It is also the
     * touch target for dragging the cursor.
     */
    private final RectF magnifierRect = new RectF();
    /**
     * Handle returned by the edit page's copy or cut calls. 0 means no area is held, and
     * clearClipboard resets it to 0.
     */
    private long clipboardPtr = 0;
    private int clipboardWidth;
    private int clipboardHeight;
    /**
     * Tolerance used in drawImageArea when deciding whether two float zoom values are equal.
     */
    private final float scaleEpsilon = 0.0001f;
    /**
     * Image area being cropped. isCropping reports exactly whether this is non-null.
     */
    private CPDFEditImageArea cropImageArea = null;
    /**
     * Zoom at which cropRect's pixel values were computed. drawImageArea rescales cropRect
     * whenever the page zoom moves away from it.
     */
    private float cropScale = 1f;
    /**
     * Crop rectangle in zoomed view pixels at cropScale. startCrop seeds it, touch drags adjust it
     * and applyCrop converts it back to page space.
     */
    private RectF cropRect = new RectF();

    /**
     * Length in pixels of each arm of the L-shaped corner handles drawn on the crop rectangle.
     */
    private final int handleLength = 25;
    private final int handleThickness = 5;

    /**
     * Listeners told when the crop rectangle changes and when crop mode starts or ends. Either may
     * be null; every call site checks.
     */
    private CPDFPageView.CropRectChangedCallback cropRectChangedCallback = null;
    private CPDFPageView.CropStatusChangCallback cropStatusCallback = null;
    /**
     * Width over height of the image's clip rect, captured at ACTION_DOWN so a corner resize keeps
     * the proportions it started with. Defaults to 1.
     */
    private float cropAspectRatio = 1.0f;


    public EditAreaController(Context context, ReaderView readerView, CPDFEditConfig config) {
        this.context = context;
        // attach must run before applyConfig, which casts readerView to a ViewGroup and walks its
        // children. It must also run before any keyboard call, because those need scrollHelper.
        attach(readerView);
        // Initialize the default border paint of the edit areas
        boardPaint = new Paint();
        boardPaint.setStyle(Paint.Style.STROKE);
        boardPaint.setAntiAlias(true);
        // Initialize the border paint of the focused area
        focusBorderPaint = new Paint();
        focusBorderPaint.setStyle(Paint.Style.STROKE);
        focusBorderPaint.setAntiAlias(true);
        // Initialize the paint for the cropping area, which is applied when cropping an image
        cropBorderPaint = new Paint();
        cropBorderPaint.setStyle(Paint.Style.STROKE);
        cropBorderPaint.setAntiAlias(true);

        maskPaint = new Paint();
        maskPaint.setAlpha(100);

        cropMaskPaint = new Paint();
        // Semi-transparent grey fill laid over the parts of the image that lie outside the crop
        // rectangle.
        cropMaskPaint.setColor(Color.argb(125, 80, 80, 80));
        cropMaskPaint.setStyle(Paint.Style.FILL);

        cursorPaint = new Paint();
        cursorPaint.setAntiAlias(true);

        initBlinkHandler();
        initMagnifierHandler();
        // Read once here and refreshed in onConfigurationChanged.
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;

        touchNodePaint = new Paint();
        touchNodePaint.setAntiAlias(true);
        touchNodePaint.setStyle(Paint.Style.FILL);

        Configuration configuration = ((View) readerView).getResources().getConfiguration();
        // In landscape the navigation bar is not counted. The lower limit in setCursorItem is then
        // the screen height minus the input controller's value.
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            navigationBarHeight = CPDFScreenUtils.getNavigationBarHeight(((View) readerView).getContext());
        } else {
            navigationBarHeight = 0;
        }

        // Runs last because it sets colours, widths and dash effects on the paints created above.
        // A null config returns early and leaves those paints with Android's defaults.
        applyConfig(config);
    }


    /**
     * Creates the handler only once. The Handler(Callback) constructor binds it to the looper of
     * the calling thread, so blink messages run on the thread that built the controller.
     */
    private void initBlinkHandler() {
        if (blinkHandler == null) {
            // Blinker
            blinkHandler = new Handler(msg -> {
                // When blinking has been turned off, the message is consumed without being posted
                // again, which ends the loop. Each tick flips visibility and asks the current page
                // view to redraw, so drawCursor picks up the new alpha.
                if (blinkEnabled) {
                    cursorVisible = !cursorVisible;
                    blinkHandler.sendEmptyMessageDelayed(1, cursorBlinkInterval);
                    if (currentPageView != null) {
                        currentPageView.requestRedraw();
                    }
                }
                return true;
            });
        }
    }

    private void initMagnifierHandler() {
        if (magnifierHandler == null) {
            // Returns false after clearing the flag. No redraw is requested, so the handle
            // disappears on the page view's next draw.
            magnifierHandler = new Handler(msg -> {
                magnifierShown = false;
                return false;
            });
        }
    }

    /**
     * Stores the cursor and, when updateScroll is true, scrolls the reader so the cursor is on
     * screen. The horizontal and vertical offsets are worked out separately, and scrollToOffset is
     * called only when at least one of them is non-zero.
     */
    private void setCursorItem(CPDFEditCharItem item, boolean updateScroll) {
        cursorItem = item;
        // A null item only clears the cursor; no scrolling is attempted.
        if (item == null) {
            return;
        }
        if (!updateScroll) {
            return;
        }

        if (readerView == null) {
            return;
        }
        if (currentPageView == null) {
            return;
        }
        Context context = currentPageView.getContext();
        if (context == null) {
            return;
        }
        CPDFPageView cView = currentPageView;
        CPDFPage cPage = ((PageView) cView).page;
        if (cPage == null || !cPage.isValid()) {
            return;
        }
        int currentPageNumber = ((PageView) cView).getPageNum();
        PointF frameLow = new PointF();
        PointF frameHigh = new PointF();

        RectF mediaBox = readerView.getPageNoZoomSize(currentPageNumber);
        // Both cursor ends are converted from page space into the unzoomed page view, then scaled
        // by the page view's zoom to get view pixels.
        frameLow.set(cPage.convertPointFromPage(readerView.isCropMode(), mediaBox.width(),mediaBox.height(), item.getLowPoint()));
        frameHigh.set(cPage.convertPointFromPage(readerView.isCropMode(), mediaBox.width(),mediaBox.height(), item.getHighPoint()));

        TMathUtils.scalePointF(frameLow, frameLow,((PageView) cView).getScaleValue());
        TMathUtils.scalePointF(frameHigh, frameHigh,((PageView) cView).getScaleValue());

        float offsetX = 0;
        float offsetY = 0;

        // x offset: a cursor left of the page view origin scrolls left with 200 pixels to spare,
        // and one past the screen width scrolls right with 200 to spare. For example, a frame x of
        // -50 gives offsetX -250, and a frame x of 1180 on a 1080 pixel screen gives 300.
        float frameRelativelyX = ((View) cView).getLeft() + frameLow.x;
        // locs ends up holding the reader view's position on screen, because getLocationOnScreen
        // overwrites the window position written just before it. Only locs[1] is read below.
        int locs[] = new int[2];
        ((View)readerView).getLocationInWindow(locs);
        ((View)readerView).getLocationOnScreen(locs);
        Rect rect = new Rect();
        ((View)readerView).getLocalVisibleRect(rect);
        //handle x direction
        if (frameRelativelyX < 0) {
            offsetX = frameRelativelyX - 200;
        }
        float screenWidth = CPDFScreenUtils.getScreenWidth(context);
        if (frameRelativelyX > screenWidth) {
            offsetX = frameRelativelyX  - screenWidth + 200;
        }
        //handle y direction
        float absTop = readerView.getPageBoundsSafe(currentPageNumber).top + frameHigh.y;
        // absTop places the cursor's high point in the reader's page layout, using the page
        // bounds. readTop is the top of what is currently shown: the vertical scroll offset plus
        // pageMarginLeft.
        float readTop = readerView.getOffsetVertical() + readerView.pageMarginLeft;


        // frameRelativelyY measures the cursor's low point down the screen by adding the page
        // view's top, the reader's screen y and the cursor's y within the page view.
        float frameRelativelyY = ((View) cView).getTop() + locs[1] + frameLow.y;
        float extraMarginBottom = keyboardBottomMargin;


        float lastDirection;
        float scaleBottom;
        // The lower limit is the input controller's getLastMaxY when that is non-zero. Otherwise
        // it is screen height plus navigation bar minus getLastDirection. For example, 2000 plus
        // 100 minus 800 gives 1300, and a cursor at 1400 with a 100 pixel margin gives offsetY
        // 200.
        if ((scaleBottom = scrollHelper.getLastMaxY()) != 0) {
            lastDirection = scaleBottom;
        } else {
            lastDirection = (screenHeight + navigationBarHeight - scrollHelper.getLastDirection());
        }

        // A cursor above the visible top scrolls up by the gap plus the margin. The lower limit is
        // checked only when the cursor is not above the top.
        if (absTop < readTop) {
            offsetY = absTop - readTop - extraMarginBottom;
        } else if(frameRelativelyY > lastDirection){
            offsetY = frameRelativelyY - lastDirection + extraMarginBottom;
        }
        if (offsetX != 0 || offsetY != 0) {
            readerView.scrollToOffset(offsetX, offsetY);
        }
    }

    /**
     * Draws one text area's border after converting its frame through the page matrix and zoom
     * into view pixels. Selected areas get the focus border, and in the selected-area state also
     * four edge handles.
     */
    private void drawTextArea(CPDFPage page, Canvas canvas, float scaleValue, CPDFEditTextArea editTextArea, Matrix matrix) {
        if (page == null || !page.isValid()) {
            return;
        }
        if (editTextArea == null || !editTextArea.isValid()) {
            return;
        }
        // The result goes into the shared tempRect, so a later draw or hit test overwrites it.
        tempRect.set(page.convertRectFromPage(editTextArea.getFrame(false), matrix));
        tempRect.set(tempRect.left * scaleValue, tempRect.top * scaleValue, tempRect.right * scaleValue, tempRect.bottom * scaleValue);
        if (isSelectedArea(editTextArea)) {
            // Focused border
            canvas.drawRect(tempRect, focusBorderPaint);
            // selectionRect is refreshed only in state 11. In the cursor states it keeps the value
            // stored while the area was plainly selected.
            if (editState == 11) {
                selectionRect.set(tempRect);
                // Both branches place one handle at the midpoint of each edge. handleTouch passes
                // the page rotation to touchNode on its own.
                if (page.getRotation() == CPDFPageView.PageRotateType.PAGE_ROTATE_90.toInt() ||
                        page.getRotation() == CPDFPageView.PageRotateType.PAGE_ROTATE_270.toInt()) {
                    canvas.drawCircle(tempRect.centerX(), tempRect.top, touchNodeRadius, touchNodePaint);
                    canvas.drawCircle(tempRect.centerX(), tempRect.bottom, touchNodeRadius, touchNodePaint);
                    canvas.drawCircle(tempRect.left, tempRect.centerY(), touchNodeRadius, touchNodePaint);
                    canvas.drawCircle(tempRect.right, tempRect.centerY(), touchNodeRadius, touchNodePaint);
                } else {
                    canvas.drawCircle(tempRect.left, tempRect.centerY(), touchNodeRadius, touchNodePaint);
                    canvas.drawCircle(tempRect.right, tempRect.centerY(), touchNodeRadius, touchNodePaint);
                    canvas.drawCircle(tempRect.centerX(), tempRect.top, touchNodeRadius, touchNodePaint);
                    canvas.drawCircle(tempRect.centerX(), tempRect.bottom, touchNodeRadius, touchNodePaint);
                }
            }
        } else {
            // Default border
            canvas.drawRect(tempRect, boardPaint);
        }
    }

    /**
     * Draws one image area. In crop mode it draws the crop border, the dimming mask and the corner
     * handles; when the image is selected, the focus border and four corner dots; otherwise the
     * default border.
     */
    private void drawImageArea(CPDFPage page, Canvas canvas, float scaleValue, CPDFEditImageArea editImageArea, Matrix matrix) {
        if (page == null || !page.isValid()) {
            return;
        }
        if (editImageArea == null || !editImageArea.isValid()) {
            return;
        }

        // While a display frame is set, the display clip frame is drawn instead of the stored clip
        // rect. ACTION_UP clears both display frames, so the clip rect is used again once a
        // gesture ends.
        if (editImageArea.getDisplayFrame() == null) {
            tempRect.set(page.convertRectFromPage(editImageArea.getClipRect(), matrix));
        } else {
            tempRect.set(page.convertRectFromPage(editImageArea.getDisplayClipFrame(), matrix));
        }

        tempRect.set(tempRect.left * scaleValue, tempRect.top * scaleValue, tempRect.right * scaleValue, tempRect.bottom * scaleValue);
        if (isCroppingArea(editImageArea)) {
            selectionRect.set(tempRect);
            // If the zoom has changed since cropRect was computed, cropRect is divided by the old
            // zoom and multiplied by the new one. For example, with cropScale 2, scale 3 and left
            // 100, left becomes 50 and then 150, and cropScale becomes 3.
            if (Math.abs(cropScale - scaleValue) > scaleEpsilon) {
                cropRect.set(cropRect.left / cropScale, cropRect.top / cropScale,
                        cropRect.right / cropScale, cropRect.bottom / cropScale);
                cropRect.set(cropRect.left * scaleValue, cropRect.top * scaleValue,
                        cropRect.right * scaleValue, cropRect.bottom * scaleValue);
                cropScale = scaleValue;
            }
            canvas.drawRect(cropRect, cropBorderPaint);
            // Four strips cover the image outside the crop rectangle: above it, below it, then
            // left and right of it between its top and bottom. This way no part is dimmed twice.
            canvas.drawRect(new RectF(tempRect.left, tempRect.top, tempRect.right, cropRect.top), cropMaskPaint);
            canvas.drawRect(new RectF(tempRect.left, cropRect.bottom, tempRect.right, tempRect.bottom), cropMaskPaint);
            canvas.drawRect(new RectF(tempRect.left, cropRect.top, cropRect.left, cropRect.bottom), cropMaskPaint);
            canvas.drawRect(new RectF(cropRect.right, cropRect.top, tempRect.right, cropRect.bottom), cropMaskPaint);
            float cl = cropRect.left;
            float ct = cropRect.top;
            float cr = cropRect.right;
            float cb = cropRect.bottom;

            // Each corner handle is two bars about 10 pixels thick, one vertical and one
            // horizontal, reaching handleLength from the corner into the rectangle. These four
            // bars form the left corners.
            canvas.drawRect(new RectF(cl - 5, ct - 5, cl + 5, ct + handleLength), touchNodePaint);
            canvas.drawRect(new RectF(cl - 5, ct - 5, cl + handleLength, ct + 5), touchNodePaint);
            canvas.drawRect(new RectF(cl - 5, cb - handleLength, cl + 5, cb + 5), touchNodePaint);
            canvas.drawRect(new RectF(cl - 5, cb - 5, cl + handleLength, cb + 5), touchNodePaint);

            // The right corners mirror the left ones, with the horizontal bars reaching leftward
            // from the right edge.
            canvas.drawRect(new RectF(cr - 5, ct - 5, cr + 5, ct + handleLength), touchNodePaint);
            canvas.drawRect(new RectF(cr - handleLength, ct - 5, cr + 5, ct + 5), touchNodePaint);
            canvas.drawRect(new RectF(cr - 5, cb - handleLength - 5, cr + 5, cb), touchNodePaint);
            canvas.drawRect(new RectF(cr - handleLength, cb - 5 - 5, cr + 5, cb), touchNodePaint);
        } else if (isSelectedArea(editImageArea)) {
            // For a selected image, selectionRect is refreshed in every edit state, unlike text
            // and path areas.
            selectionRect.set(tempRect);
            // Focused border
            canvas.drawRect(tempRect, focusBorderPaint);
            // Draw edge controlPoint
            //Top left
            canvas.drawCircle(tempRect.left, tempRect.top, touchNodeRadius, touchNodePaint);
            // Top right
            canvas.drawCircle(tempRect.right, tempRect.top, touchNodeRadius, touchNodePaint);
            // Down left
            canvas.drawCircle(tempRect.left, tempRect.bottom, touchNodeRadius, touchNodePaint);
            // Down right
            canvas.drawCircle(tempRect.right, tempRect.bottom, touchNodeRadius, touchNodePaint);

        } else {
            // Default border
            canvas.drawRect(tempRect, boardPaint);
        }
    }

    /**
     * Path areas get a border only when selected. Unselected paths are not outlined, and no
     * handles are ever drawn for them.
     */
    private void drawPathArea(CPDFPage page, Canvas canvas, float scaleValue, CPDFEditPathArea editPathArea, Matrix matrix) {
        if (page == null || !page.isValid()) {
            return;
        }
        if (editPathArea == null || !editPathArea.isValid()) {
            return;
        }
        tempRect.set(page.convertRectFromPage(editPathArea.getFrame(false), matrix));
        tempRect.set(tempRect.left * scaleValue, tempRect.top * scaleValue, tempRect.right * scaleValue, tempRect.bottom * scaleValue);
        if (isSelectedArea(editPathArea)) {
            // Focused border
            canvas.drawRect(tempRect, focusBorderPaint);
            if (editState == 11) {
                selectionRect.set(tempRect);
            }
        }
    }

    /**
     * Returns to the nothing-selected state: drops the cursor, stops the blink loop and redraws
     * the current page view if there is one. selectedArea itself is not cleared here.
     */
    private void clearSelectionState() {
        cursorItem = null;
        blinkEnabled = false;
        blinkHandler.removeMessages(1);
        // With updateScroll false this only assigns null again and never scrolls.
        setCursorItem((CPDFEditCharItem) null, false);
        if (currentPageView == null) {
            editState = 10;
        } else {
            // Leaving the text cursor state asks the page view to remove empty areas before
            // editState is reset.
            if (editState == 12) {
                currentPageView.removeEmptyAreas();
            }
            editState = 10;
            ((PageView) currentPageView).invalidate();
        }
    }

    /**
     * Moves one edge of a text area with a single-axis drag. handleTouch sends LEFT and RIGHT here
     * only for pages at 0 or 180 degrees, and TOP and BOTTOM only at other rotations. The finger's
     * axis is therefore always mapped onto the area's left or right edge.
     */
    private void moveAreaByDrag(CPDFPageView parentView, CPDFEditArea editArea, float dx, float dy) {
        if (dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT) {
            // At 180 degrees the left handle feeds the third delta with -dx, and the right handle
            // feeds the first delta with -dx.
            if (((PageView) parentView).page.getRotation() == CPDFPageView.PageRotateType.PAGE_ROTATE_180.toInt()) {
                parentView.dragArea(editArea, 0, 0, -dx, 0, false,dragMode);
            } else {
                parentView.dragArea(editArea, dx, 0, 0, 0, false,dragMode);
            }
        } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT) {
            if (((PageView) parentView).page.getRotation() == CPDFPageView.PageRotateType.PAGE_ROTATE_180.toInt()) {
                parentView.dragArea(editArea, -dx, 0, 0, 0, false,dragMode);
            } else {
                parentView.dragArea(editArea, 0, 0, dx, 0, false,dragMode);
            }
        } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.TOP) {
            // On a turned page the top and bottom handles drive the LEFT and RIGHT modes from the
            // vertical finger movement. At 90 degrees dy is used as it is; at other rotations it
            // is negated.
            if (((PageView) parentView).page.getRotation() == CPDFPageView.PageRotateType.PAGE_ROTATE_90.toInt()) {
                parentView.dragArea(editArea, dy, 0, 0, 0, false,CPDFEditPageDragHelper.EditDragMode.LEFT);
            } else {
                parentView.dragArea(editArea, 0, 0, -dy, 0, false,CPDFEditPageDragHelper.EditDragMode.LEFT);
            }
        } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.BOTTOM) {
            if (((PageView) parentView).page.getRotation() == CPDFPageView.PageRotateType.PAGE_ROTATE_90.toInt()) {
                parentView.dragArea(editArea, 0, 0, dy, 0, false,CPDFEditPageDragHelper.EditDragMode.RIGHT);
            } else {
                parentView.dragArea(editArea, -dy, 0, 0, 0, false,CPDFEditPageDragHelper.EditDragMode.RIGHT);
            }
        }
    }

    /**
     * Translates a whole area: the screen delta is turned into the page's axes for each rotation,
     * and the same pair is passed for both corners. On an unrotated page, a drag of dx 10 and dy 5
     * becomes (10, -5, 10, -5).
     */
    private void moveAreaTapRect(CPDFPageView parentView, CPDFEditArea editArea, float dx, float dy) {
        CPDFPageView.PageRotateType rotation =
                CPDFPageView.PageRotateType.toEnum(((PageView) parentView).page.getRotation());
        // Mapping: 90 gives (dy, dx); 180 gives (-dx, dy); 270 gives (-dy, -dx); 0 and unknown
        // values give (dx, -dy).
        switch (rotation) {
            case PAGE_ROTATE_90:
                parentView.dragArea(editArea, dy, dx, dy, dx, false,CPDFEditPageDragHelper.EditDragMode.TAP_RECT);
                break;
            case PAGE_ROTATE_180:
                parentView.dragArea(editArea, -dx, dy, -dx, dy, false,CPDFEditPageDragHelper.EditDragMode.TAP_RECT);
                break;
            case PAGE_ROTATE_270:
                parentView.dragArea(editArea, -dy, -dx, -dy, -dx, false,CPDFEditPageDragHelper.EditDragMode.TAP_RECT);
                break;
            case PAGE_ROTATE_0:
            default:
                parentView.dragArea(editArea, dx, -dy, dx, -dy, false,CPDFEditPageDragHelper.EditDragMode.TAP_RECT);
                break;
        }
    }

    /**
     * Lets the page view adjust cropRect in place from the four edge deltas, with the image
     * rectangle selectionRect passed along. The same rectangle object is then reported to the
     * listener.
     */
    private void applyCropRect(CPDFPageView parentView,
                               RectF selectionRect,
                               RectF cropRect,
                               float dLx, float dTy, float dRx, float dBy,
                               CPDFEditPageDragHelper.EditDragMode dragMode) {
        parentView.adjustEditRect(selectionRect, cropRect, dLx, dTy, dRx, dBy, dragMode);
        if ((cropRectChangedCallback != null)) {
            cropRectChangedCallback.onCropRectChange(cropRect);
        }
    }


    /**
     * Resizes an image from a corner while keeping its aspect ratio. The drag length is split into
     * a width part and a height part in the ratio cropAspectRatio to 1, and the two parts add up
     * to the length. For example, dx 3 and dy 4 give length 5, and a ratio of 1.5 gives widthScale
     * 3 and heightScale 2.
     */
    private void resizeArea(CPDFPageView parentView, CPDFEditArea editArea, float dx, float dy) {
        if(parentView == null) {
            return;
        }
        // The length is never negative, so direction comes only from the sign tests below. A drag
        // whose dx and dy signs do not fit the grabbed corner's diagonal matches no branch and is
        // ignored.
        float distance = (float) Math.sqrt(dx*dx+dy*dy);
        float widthScale = cropAspectRatio*distance/(cropAspectRatio+1);
        float heightScale = distance/(cropAspectRatio+1);
        CPDFPageView.PageRotateType rotation =
                CPDFPageView.PageRotateType.toEnum(((PageView) parentView).page.getRotation());
        switch (rotation) {
            // At 90 degrees each screen corner drives a different corner of the area, so the mode
            // passed to dragArea is remapped; for example, a LEFT_TOP drag is applied as
            // LEFT_BOTTOM.
            case PAGE_ROTATE_90:
                if (dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT_TOP) {
                    if (dx >= 0 && dy >= 0) {
                        parentView.dragArea(editArea, widthScale, 0, 0, heightScale, false,CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM);
                    }
                    if (dx < 0 && dy < 0) {
                        parentView.dragArea(editArea, -widthScale, 0, 0, -heightScale, false,CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM);
                    }
                }
                else if(dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM){
                    if (dx >= 0 && dy <= 0) {
                        parentView.dragArea(editArea, 0,0,-widthScale,heightScale,false,CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM);
                    }
                    if (dx < 0 && dy >= 0) {
                        parentView.dragArea(editArea, 0,0,widthScale,-heightScale,false,CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM);
                    }
                }
                else if(dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP){
                    if(dx >= 0 && dy <= 0){
                        parentView.dragArea(editArea, -widthScale,heightScale,0,0,false,CPDFEditPageDragHelper.EditDragMode.LEFT_TOP);
                    }
                    if(dx < 0 && dy >= 0){
                        parentView.dragArea(editArea, widthScale,-heightScale,0,0,false,CPDFEditPageDragHelper.EditDragMode.LEFT_TOP);
                    }
                }
                else if(dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM){
                    if (dx >= 0 && dy >= 0) {
                        parentView.dragArea(editArea, 0,heightScale,widthScale,0,false,CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP);
                    }
                    if (dx < 0 && dy <= 0) {
                        parentView.dragArea(editArea, 0,-heightScale,-widthScale,0,false,CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP);
                    }
                }
                break;
            // At 180 degrees each corner is handled as its opposite, for example LEFT_TOP as
            // RIGHT_BOTTOM, with the deltas placed on that corner's positions.
            case PAGE_ROTATE_180:
                if(dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT_TOP){
                    if(dx >= 0 && dy >= 0){
                        parentView.dragArea(editArea, 0,0,-widthScale,heightScale,false,CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM);
                    }
                    if(dx < 0 && dy <= 0){
                        parentView.dragArea(editArea, 0,0,widthScale,-heightScale,false,CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM);
                    }
                }
                else if (dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM) {
                    if (dx >= 0 && dy <= 0) {
                        parentView.dragArea(editArea, 0,-heightScale,-widthScale,0,false,CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP);
                    }
                    if (dx < 0 && dy >= 0) {
                        parentView.dragArea(editArea, 0,heightScale,widthScale,0,false,CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP);
                    }
                }
                else if(dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP){
                    if(dx >= 0 && dy <= 0){
                        parentView.dragArea(editArea, -widthScale,0,0,-heightScale,false,CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM);
                    }
                    if(dx < 0 && dy >= 0){
                        parentView.dragArea(editArea, widthScale,0,0,heightScale,false,CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM);
                    }
                }
                else if(dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM){
                    if(dx >= 0 && dy >= 0){
                        parentView.dragArea(editArea, -widthScale,heightScale,0,0,false,CPDFEditPageDragHelper.EditDragMode.LEFT_TOP);
                    }
                    if(dx < 0 && dy <= 0){
                        parentView.dragArea(editArea, widthScale,-heightScale,0,0,false,CPDFEditPageDragHelper.EditDragMode.LEFT_TOP);
                    }
                }
                break;
            // At 270 degrees the remapping goes the other way: LEFT_TOP is applied as RIGHT_TOP,
            // and RIGHT_BOTTOM as LEFT_BOTTOM.
            case PAGE_ROTATE_270:
                if(dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT_TOP){
                    if(dx >= 0 && dy >= 0){
                        parentView.dragArea(editArea, 0,-heightScale,-widthScale,0,false,CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP);
                    }
                    if(dx < 0 && dy <= 0){
                        parentView.dragArea(editArea, 0,heightScale,widthScale,0,false,CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP);
                    }
                }
                else if(dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM){
                    if(dx >= 0 && dy <= 0){
                        parentView.dragArea(editArea, widthScale,-heightScale,0,0,false,CPDFEditPageDragHelper.EditDragMode.LEFT_TOP);
                    }
                    if(dx < 0 && dy >= 0){
                        parentView.dragArea(editArea, -widthScale,heightScale,0,0,false,CPDFEditPageDragHelper.EditDragMode.LEFT_TOP);
                    }
                }
                else if(dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP){
                    if(dx >= 0 && dy <= 0){
                        parentView.dragArea(editArea, 0,0,widthScale,-heightScale,false,CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM);
                    }
                    if(dx < 0 && dy >= 0){
                        parentView.dragArea(editArea, 0,0,-widthScale,heightScale,false,CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM);
                    }
                }
                else if(dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM){
                    if (dx >= 0 && dy >= 0) {
                        parentView.dragArea(editArea, -widthScale,0,0,-heightScale,false,CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM);
                    }
                    if (dx < 0 && dy <= 0) {
                        parentView.dragArea(editArea, widthScale,0,0,heightScale,false,CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM);
                    }
                }
                break;
            // Unrotated, each corner keeps its own mode. For example, a LEFT_TOP drag down and to
            // the right passes widthScale and -heightScale as the first two deltas.
            case PAGE_ROTATE_0:
            default:
                if(dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT_TOP){
                    if (dx >= 0 && dy >= 0) {
                        parentView.dragArea(editArea, widthScale,-heightScale,0,0,false,CPDFEditPageDragHelper.EditDragMode.LEFT_TOP);
                    }
                    if (dx < 0 && dy <= 0) {
                        parentView.dragArea(editArea, -widthScale,heightScale,0,0,false,CPDFEditPageDragHelper.EditDragMode.LEFT_TOP);
                    }
                }
                else if(dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM){
                    if (dx >= 0 && dy <= 0) {
                        parentView.dragArea(editArea, widthScale,0,0,heightScale,false,CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM);
                    }
                    if (dx < 0 && dy >= 0) {
                        parentView.dragArea(editArea, -widthScale,0,0,-heightScale,false,CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM);
                    }
                }
                else if(dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP){
                    if(dx >= 0 && dy <= 0){
                        parentView.dragArea(editArea, 0,heightScale,widthScale,0,false,CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP);
                    }
                    if(dx < 0 && dy >= 0){
                        parentView.dragArea(editArea, 0,-heightScale,-widthScale,0,false,CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP);
                    }
                }
                else if(dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM){
                    if(dx >= 0 && dy >= 0){
                        parentView.dragArea(editArea, 0,0,widthScale,-heightScale,false,CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM);
                    }
                    if(dx < 0 && dy <= 0){
                        parentView.dragArea(editArea, 0,0,-widthScale,heightScale,false,CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM);
                    }
                }
                break;
        }
    }

    /**
     * Uses the same rotation mapping as moveAreaTapRect, for moving a whole image when no crop is
     * running.
     */
    private void moveImageTapRect(CPDFPageView parentView, CPDFEditArea editArea, float dx, float dy) {

        CPDFPageView.PageRotateType rotation =
                CPDFPageView.PageRotateType.toEnum(((PageView) parentView).page.getRotation());
        switch (rotation) {
            case PAGE_ROTATE_90:
                parentView.dragArea(editArea, dy, dx, dy, dx, false,CPDFEditPageDragHelper.EditDragMode.TAP_RECT);
                break;
            case PAGE_ROTATE_180:
                parentView.dragArea(editArea, -dx, dy, -dx, dy, false,CPDFEditPageDragHelper.EditDragMode.TAP_RECT);
                break;
            case PAGE_ROTATE_270:
                parentView.dragArea(editArea, -dy, -dx, -dy, -dx, false,CPDFEditPageDragHelper.EditDragMode.TAP_RECT);
                break;
            case PAGE_ROTATE_0:
            default:
                parentView.dragArea(editArea, dx, -dy, dx, -dy, false,CPDFEditPageDragHelper.EditDragMode.TAP_RECT);
                break;
        }
    }

    private void clearClipboard() {
        clipboardPtr = 0;
    }

    private boolean hasClipboard() {
        return clipboardPtr != 0;
    }

    /**
     * Handles a tap that landed on editArea and moves editState forward. newCharItem is the
     * character under the finger for text areas, or null. Returns true once the view and area are
     * usable, including when the tap only detaches.
     */
    private boolean onAreaTapped(CPDFPageView view, CPDFEditCharItem newCharItem, CPDFEditArea editArea) {
        if (view == null) {
            return false;
        }
        if (editArea == null || !editArea.isValid()) {
            return false;
        }
        // A pointer comparison, as in isSelectedArea, decides whether the tap hit the area that is
        // already selected.
        boolean isSelectedArea = selectedArea != null && selectedArea.getPtr() == editArea.getPtr();
        int state = editState;
        // detach resets editState to 10, so the new selection and state are set only after it.
        if (state == 10) {
            detach();
            setSelectedArea(editArea);
            // Enter the selected state of this area
            setEditState(11);
            setCurrentPageView(view, true);
            ((PageView) view).invalidate();
            if(newCharItem != null){
                // A tap on a text character shows the area menu only when the page view reports no
                // touch position and no crop is running.
                if(view.getTouchPosition() == null && !isCropping()){
                    showContextMenu(IContextMenuShowListener.ContextMenuType.EditTextArea, editArea);
                }
            }
            else if(isCroppingArea(editArea)){
                showContextMenu(IContextMenuShowListener.ContextMenuType.CropImageArea, editArea);
            }
            else{
                if (editArea instanceof CPDFEditTextArea) {
                    showContextMenu(IContextMenuShowListener.ContextMenuType.EditTextArea, editArea);
                } else if(editArea instanceof CPDFEditPathArea){
                    showContextMenu(IContextMenuShowListener.ContextMenuType.EditPathArea, editArea);
                }
                else {
                    showContextMenu(IContextMenuShowListener.ContextMenuType.EditImageArea, editArea);
                }
            }
        } else if ((state == 11 || state == 12 || state == 13) && isSelectedArea) {
            // Tapping the selected area again places the text cursor
            setEditState(12);
            // Tapping the selected area again enters the cursor state. When getLastDirection is 0,
            // removeKeyboardView is called, which asks scrollHelper to show the keyboard.
            // setCurrentPageView with false starts the blink.
            if (scrollHelper.getLastDirection() == 0) {
                removeKeyboardView(this.readerView);
            }
            setSelectedArea(editArea);
            setCurrentPageView(view,false);
            setMagnifierShown(true);
            // hitTestArea stores the hit character in cursorItem before calling here. So when no
            // crop is running, a repeat tap on any character of the selected text area reaches
            // this test with equal items and opens the text menu.
            if(cursorItem != null && cursorItem.equals(newCharItem)){
                if(!isCropping()) {
                    showContextMenu(IContextMenuShowListener.ContextMenuType.EditText, editArea);
                }
            }
            setCursorItem(newCharItem,false);
        } else if (state == 11) {
            // In the selected state, a tap on another area moves the selection to it. Path areas
            // get the path menu; other areas get the text or image menu depending on whether a
            // character was hit.
            detach();
            // Another area was tapped, select it instead
            setEditState(11);
            setSelectedArea(editArea);
            setCurrentPageView(view, true);
            ((PageView) view).invalidate();
            if (!isCropping()) {
                IContextMenuShowListener.ContextMenuType menuType;
                if (editArea instanceof CPDFEditPathArea) {
                    menuType = IContextMenuShowListener.ContextMenuType.EditPathArea;
                    showContextMenu(menuType, editArea);
                } else {
                    menuType = newCharItem == null ? IContextMenuShowListener.ContextMenuType.EditImageArea
                            : IContextMenuShowListener.ContextMenuType.EditTextArea;
                    showContextMenu(menuType, editArea);
                }
            }
        } else if (state == 12) {
            // From the cursor state, a tap on another area drops the cursor and selects that area.
            // Path areas get no menu in this branch.
            detach();
            // Leave the text cursor and select the tapped area
            setSelectedArea(editArea);
            setEditState(11);
            setCurrentPageView(view, true);
            if (!isCropping()) {
                if (editArea instanceof CPDFEditImageArea) {
                    showContextMenu(IContextMenuShowListener.ContextMenuType.EditImageArea, editArea);
                } else if (editArea instanceof CPDFEditTextArea) {
                    showContextMenu(IContextMenuShowListener.ContextMenuType.EditTextArea, editArea);
                }
            }
        } else {
            // Any other case, such as state 13 with a different area, only detaches.
            detach();
        }
        return true;
    }

    /**
     * Send edit action event actions
     */
    private void performEditAction(int actionType, String editText) {
        if (currentPageView == null) {
            return;
        }
        performEditActionOn(actionType, editText, currentPageView);
    }

    /**
     * Applies one keyboard action at the cursor in the selected area, then moves the cursor to the
     * place the area returns. The resolved area is cast to CPDFEditTextArea, so it must be a text
     * area. Nothing happens without a cursor place.
     */
    private void performEditActionOn(int actionType, String editText, CPDFPageView pageView) {
        if (readerView == null) {
            return;
        }
        if (pageView == null || cursorItem == null || cursorItem.getPlace() == null) {
            return;
        }
        // Re-resolves the selection through the page view, so edits go to the area object the page
        // view currently holds.
        CPDFEditArea activeEditArea = pageView.findEditArea(selectedArea);
        if (activeEditArea == null || !activeEditArea.isValid()) {
            return;
        }
        CPDFEditTextArea editableTextArea = (CPDFEditTextArea) activeEditArea;
        CPDFEditCharItem targetCharItem = null;
        // Codes: 0 inserts editText, 1 deletes backward under the page lock, 2 inserts a line
        // break, 3 to 6 move left, right, up and down, and 7 deletes backward without a frame
        // refresh. Text-changing codes other than 7 refresh the area frame.
        switch (actionType) {
            case 0:
                targetCharItem = editableTextArea.insertText(cursorItem.getPlace(), editText);
                pageView.refreshAreaFrame(editableTextArea);
                break;

            case 1:
                // The backspace sent by onDelete runs under CPDFPage.lockObj together with its
                // frame refresh. Code 7, used by onTextInput, does neither.
                synchronized (CPDFPage.lockObj) {
                    targetCharItem = editableTextArea.onAction(cursorItem.getPlace(), CPDFEditTextArea.Action.DO_BACK);
                    pageView.refreshAreaFrame(editableTextArea);
                }
                break;


            case 2:
                targetCharItem = editableTextArea.insertText(cursorItem.getPlace(), "\n");
                pageView.refreshAreaFrame(editableTextArea);
                break;

            case 3:
                targetCharItem = editableTextArea.onAction(cursorItem.getPlace(),CPDFEditTextArea.Action.DO_LEFT);
                break;

            case 4:
                targetCharItem = editableTextArea.onAction(cursorItem.getPlace(),CPDFEditTextArea.Action.DO_RIGHT);
                break;

            case 5:
                targetCharItem = editableTextArea.onAction(cursorItem.getPlace(),CPDFEditTextArea.Action.DO_UP);
                break;

            case 6:
                targetCharItem = editableTextArea.onAction(cursorItem.getPlace(),CPDFEditTextArea.Action.DO_DOWN);
                break;

            case 7:
                targetCharItem = editableTextArea.onAction(cursorItem.getPlace(),CPDFEditTextArea.Action.DO_BACK);
                break;

            default:
                break;
        }
        // A null result, which also follows any unknown code, clears the cursor.
        moveCursorTo(targetCharItem);
    }

    /**
     * Switch to the specified cursor position
     */
    private void moveCursorTo(CPDFEditCharItem endCharPlace) {
        // Converts the new cursor's low point into zoomed view pixels for lastTouchPoint. newPoint
        // and defaultPoint are the same object.
        if (endCharPlace != null && currentPageView != null) {
            PointF defaultPoint = new PointF();
            PointF newPoint = defaultPoint;
            RectF mediaBox = readerView.getPageNoZoomSize(((PageView) currentPageView).getPageNum());
            defaultPoint.set(readerView.getPDFDocument().pageAtIndex(((PageView) currentPageView).getPageNum())
                    .convertPointFromPage(readerView.isCropMode(), mediaBox.width(), mediaBox.height(), endCharPlace.getLowPoint()));
            TMathUtils.scalePointF(defaultPoint, defaultPoint, ((PageView) currentPageView).getScaleValue());
            lastTouchPoint.set(newPoint);
            cursorItem = endCharPlace;
        }
        // Every move closes the context menu and hides the handle, then stores the cursor with
        // scrolling so it stays on screen. A null place clears the cursor.
        dismissContextMenu();
        setMagnifierShown(false);
        setCursorItem(endCharPlace, true);
    }

    /**
     * Moves the reader's magnifier to a point given in page-view coordinates by adding the page
     * view's left and top. Does nothing unless the reader is a CPDFReaderView.
     */
    private void updateMagnifier2(float touchX, float touchY) {
        if(this.readerView == null || !(this.readerView instanceof CPDFReaderView)) {
            return;
        }
        if (currentPageView == null) {
            return;
        }

        CPDFReaderView readerView = (CPDFReaderView)this.readerView;
        readerView.updateMagnifier(currentPageView.getLeft()+touchX, currentPageView.getTop()+touchY, 0,0);

    }

    /**
     * Changes the selection, and tells the reader's listener only when the type from
     * getSelectedAreaType changes. Going from text to text sends nothing, and text to image sends
     * 2. A path area and no selection are both 0, so moving between them is silent.
     */
    public void setSelectedArea(CPDFEditArea editArea) {
        int lastAreaType = getSelectedAreaType();
        selectedArea = editArea;
        if(readerView != null) {
            int type = getSelectedAreaType();
            OnSelectEditAreaChangeListener listener = readerView.getSelectEditAreaChangeListener();
            if(listener != null) {
                if (lastAreaType != type) {
                    listener.onSelectEditAreaChange(type);
                }
            }
        }
    }

    public CPDFEditArea getSelectedArea() {
        return selectedArea;
    }

    /**
     * Ensure that the currently selected area can be displayed within the visual range
     */
    public void scrollAreaIntoView(int margin) {
        // Only scrolls down; an area above the screen is left where it is.
        if(readerView == null) {
            return;
        }
        if(selectedArea == null) {
            return;
        }
        if(currentPageView == null) {
            return;
        }
        RectF frameRect = new RectF();
        RectF mediaBox = readerView.getPageNoZoomSize(currentPageView.getPageNum());
        if(selectedArea  instanceof CPDFEditTextArea) {
            frameRect.set(currentPageView.page.convertRectFromPage(readerView.isCropMode(), mediaBox.width(),
                    mediaBox.height(), ((CPDFEditTextArea) selectedArea).getFrame(true)));
        }
        else if(selectedArea instanceof CPDFEditPathArea) {
            frameRect.set(currentPageView.page.convertRectFromPage(readerView.isCropMode(), mediaBox.width(),
                    mediaBox.height(), ((CPDFEditPathArea) selectedArea).getFrame(true)));
        }
        else {
            frameRect.set(currentPageView.page.convertRectFromPage(readerView.isCropMode(), mediaBox.width(),
                    mediaBox.height(), ((CPDFEditImageArea) selectedArea).getFrame(true)));
        }
        frameRect.set(frameRect.left * currentPageView.getScaleValue(),
                frameRect.top * currentPageView.getScaleValue(),
                frameRect.right * currentPageView.getScaleValue(),
                frameRect.bottom * currentPageView.getScaleValue());
        TMathUtils.scaleRectF(frameRect, frameRect, 1.0f / currentPageView.getScaleValue());
        // The frame is multiplied by the reader's getPDFScale(0) and shifted by the page view's
        // window y to give its bottom in screen pixels.
        float scale = readerView.getPDFScale(0);
        int locs[] = new int[2];
        currentPageView.getLocationInWindow(locs);
        int screenFrameY = (int) (frameRect.bottom * scale + locs[1]);
        int screenHeight = CPDFScreenUtils.getScreenHeight(readerView.getContext()) - margin;
        // If that bottom is below the screen height minus the margin, the reader scrolls by the
        // excess. For example, a bottom at 1900 on a 2000 pixel screen with margin 300 scrolls by
        // 200.
        if(screenFrameY > screenHeight) {
            readerView.scrollToOffset(0, screenFrameY - screenHeight);
        }

    }

    public int getSelectedAreaType() {
        // Returns 0 for no selection and for path areas, 1 for text, 2 for images.
        if(selectedArea == null) {
            return 0;
        }
        if(selectedArea instanceof CPDFEditTextArea) {
            return 1;
        }
        else if(selectedArea instanceof CPDFEditImageArea) {
            return 2;
        }
        return 0;
    }

    void setEditState(int state) {
        this.editState = state;
    }

    int getEditState() {
        return editState;
    }

    /**
     * Records the page view that owns the selection. With detachFlag false the cursor blink
     * starts. The blinkEnabled check keeps a second call from starting a second message chain.
     */
    public void setCurrentPageView(CPDFPageView pageView, boolean detachFlag) {
        if (readerView == null) {
            return;
        }
        if (pageView == null) {
            return;
        }
        if (!detachFlag) {
            if (!this.blinkEnabled) {
                blinkHandler.sendEmptyMessageDelayed(1, cursorBlinkInterval);
            }
            this.blinkEnabled = true;
        }
        currentPageView = pageView;
    }

    public boolean isCropping() {
        return cropImageArea != null;
    }

    /**
     * Styles borders, cursor and handles from the config, and loads the cursor handle bitmap and
     * the selection drawables. A dash effect is set only when its array is given, so an earlier
     * effect stays otherwise.
     */
    public void applyConfig(CPDFEditConfig config) {
        if (config == null) {
            return;
        }
        boardPaint.setStrokeWidth(config.getDefaultBoardWidth());
        if (config.getDefaultBorderDashArr() != null) {
            boardPaint.setPathEffect(new DashPathEffect(config.getDefaultBorderDashArr(), 0.0f));
        }
        boardPaint.setColor(config.getDefaultBoardColor());
        focusBorderPaint.setColor(config.getFocusBorderColor());
        focusBorderPaint.setStrokeWidth(config.getFocusBorderWidth());
        if (config.getFocusBorderDashArr() != null) {
            focusBorderPaint.setPathEffect(new DashPathEffect(config.getFocusBorderDashArr(), 0.0f));
        }
        cropBorderPaint.setColor(config.getCropImageBorderColor());
        cropBorderPaint.setStrokeWidth(config.getCropImageBorderWidth());
        if (config.getImageCropBorderDashArr() != null) {
            cropBorderPaint.setPathEffect(new DashPathEffect(config.getImageCropBorderDashArr(), 0.0f));
        }
        cursorPaint.setStrokeWidth(config.getCursorWidth());
        cursorPaint.setColor(config.getCursorColor());
        touchNodeRadius = config.getTouchNodeRadius();
        touchNodePaint.setColor(config.getTouchNodeColor());

        // The previous handle bitmap is recycled before the new one is decoded.
        if (selectBitmap != null && !selectBitmap.isRecycled()) {
            selectBitmap.recycle();
            selectBitmap = null;
        }
        // Every child of the reader view is then cast to CPDFPageView and given the left and right
        // selection drawables, so the reader must contain only page views.
        selectBitmap = BitmapFactory.decodeResource(context.getResources(), config.getSelectDrawableRes());
        // Update all PageView selection handle drawables
        for (int i = 0; i < ((ViewGroup) readerView).getChildCount(); i++) {
            ((CPDFPageView) ((ViewGroup) readerView).getChildAt(i)).setSelectDrawables(
                    config.getSelectLeftDrawableRes(),
                    config.getSelectRightDrawableRes()
            );
        }


        keyboardBottomMargin = config.getWhenKeyboardShownMarginBottom();
    }

    /**
     * After a configuration change the keyboard is hidden through setKeyboardView, and the
     * navigation bar height is recomputed: it is counted only in portrait with a bar present. The
     * screen height is read again.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        scrollHelper.setNeedsReset(false);
        setKeyboardView(readerView);
        if (newConfig != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (CPDFScreenUtils.isHasNavigationBar(((View) readerView).getContext())) {
                    navigationBarHeight = CPDFScreenUtils.getNavigationBarHeight(((View) readerView).getContext());
                } else {
                    navigationBarHeight = 0;
                }
            } else {
                navigationBarHeight = 0;
            }
        }
        if (context != null) {
            screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        }
    }

    /**
     * True only when both areas exist, editArea is valid, and the two share the same pointer.
     */
    protected boolean isSelectedArea(CPDFEditArea editArea) {
        if (selectedArea == null) {
            return false;
        }
        if (editArea == null || !editArea.isValid()) {
            return false;
        }
        return selectedArea.getPtr() == editArea.getPtr();
    }

    /**
     * True only for a valid image area whose pointer matches the area being cropped.
     */
    protected  boolean isCroppingArea(CPDFEditArea editArea) {
        if(cropImageArea == null) {
            return false;
        }
        if(editArea == null || !editArea.isValid()) {
            return false;
        }
        if(!(editArea instanceof CPDFEditImageArea)) {
            return false;
        }
        return cropImageArea.getPtr() == editArea.getPtr();
    }



    /**
     * Draws every valid area of a page with the drawer for its type. Iterating a
     * CopyOnWriteArrayList walks a snapshot, so areas added or removed in the meantime do not
     * break the loop.
     */
    protected void drawEditAreas(CPDFPage page, Canvas canvas, CopyOnWriteArrayList editAreas, float scaleValue, Matrix matrix) {
        if (page == null || !page.isValid()) {
            return;
        }
        if (editAreas == null || editAreas.isEmpty()) {
            return;
        }
        for (Object item : editAreas) {
            CPDFEditArea editArea = (CPDFEditArea) item;
            if (editArea == null || !editArea.isValid()) {
                continue;
            }
            if (editArea instanceof CPDFEditTextArea) {
                drawTextArea(page, canvas, scaleValue, (CPDFEditTextArea) editArea, matrix);
            }
            if (editArea instanceof CPDFEditImageArea) {
                drawImageArea(page, canvas, scaleValue, (CPDFEditImageArea) editArea, matrix);
            }
            if (editArea instanceof CPDFEditPathArea) {
                drawPathArea(page, canvas, scaleValue, (CPDFEditPathArea) editArea, matrix);
            }
        }
    }

    CPDFEditArea findAreaAt(float x, float y) {
        // Outside the cursor and text-selection states this returns null whenever the shared
        // tempRect is non-empty, which is usual once any area has been drawn or hit-tested.
        // Otherwise a point inside selectionRect returns the selected area.
        if (editState != 12 && editState != 13 && tempRect != null && !tempRect.isEmpty()) {
            return null;
        }
        if (selectionRect != null && selectionRect.contains(x, y)) {
            return selectedArea;
        }
        return null;
    }

    void exitCursorMode() {
        // Only the cursor state moves to text selection: the cursor is dropped and blinking stops.
        // Other states are left unchanged.
        if(editState == 12) {
            setEditState(13);
            setCursorItem((CPDFEditCharItem) null,false);
            blinkHandler.removeMessages(1);
            blinkEnabled = false;
        }

    }

    /**
     * Draws the cursor line on the page view that holds the selected area, plus the handle bitmap
     * while magnifierShown is set.
     */
    void drawCursor(Canvas canvas, CPDFPageView pageView) {
        if (pageView == null) {
            return;
        }
        if(selectedArea == null) {
            return;
        }
        int pageNum = ((PageView) pageView).getPageNum();
        if(selectedArea.getPageNum() != pageNum) {
            return;
        }
        if(cursorPaint == null) {
            return;
        }
        if (cursorItem == null || cursorItem.getHighPoint() == null || cursorItem.getLowPoint() == null) {
            return;
        }
        // Blinking works through alpha, so the line is still drawn, and lastTouchPoint still
        // updated, while the cursor is invisible.
        if (cursorVisible) {
            cursorPaint.setAlpha(255);
        } else {
            cursorPaint.setAlpha(0);
        }
        PointF frameLow = new PointF();
        PointF frameHigh = new PointF();
        CPDFDocument pdfDocument = readerView.getPDFDocument();
        CPDFPage pdfPage = pdfDocument.pageAtIndex(pageNum);
        if (pdfPage == null || !pdfPage.isValid()) {
            return;
        }
        RectF mediaBox = readerView.getPageNoZoomSize(((PageView) pageView).getPageNum());
        frameLow.set(pdfPage.convertPointFromPage(readerView.isCropMode(), mediaBox.width(), mediaBox.height(), cursorItem.getLowPoint()));
        TMathUtils.scalePointF(frameLow, frameLow, ((PageView) pageView).getScaleValue());
        frameHigh.set(pdfPage.convertPointFromPage(readerView.isCropMode(), mediaBox.width(), mediaBox.height(), cursorItem.getHighPoint()));
        TMathUtils.scalePointF(frameHigh, frameHigh, ((PageView) pageView).getScaleValue());
        // lastTouchPoint follows the cursor on every draw, so long-press selection and keyboard
        // scrolling use the cursor rather than the last finger position.
        lastTouchPoint.set(frameLow);
        // For example, a low point of (100, 200) with width 4 gives a line at x 102 and a handle
        // rectangle from (82, 200) to (122, 240).
        canvas.drawLine(frameLow.x + cursorWidth / 2, frameLow.y, frameHigh.x + cursorWidth / 2, frameHigh.y, cursorPaint);
        if (magnifierShown) {
            // Cursor handle, centred horizontally below the cursor
            magnifierRect.set(frameLow.x + cursorWidth / 2 - 20,
                    frameLow.y,  frameLow.x + cursorWidth / 2 + 20,
                    frameLow.y + 40);
            if (selectBitmap == null) {
                return;
            }
            canvas.drawBitmap(selectBitmap,null, magnifierRect, null);
        }
    }

    /**
     * Handles a touch on a page view during editing and returns true when it consumed the event. A
     * press picks a handle with touchNode. Each move drags the area, the crop rectangle or the
     * cursor by the change since the previous event. Release reopens the context menu and finishes
     * the drag.
     */
    boolean handleTouch(CPDFPageView pageView, MotionEvent e) {
        CPDFEditArea lastSelectedArea = selectedArea;
        // While a text cursor is shown, a press is taken only if it hits the cursor handle. It
        // then calls showMagnifierWindow, cancels the handle's hide timer and starts a TAP_CURSOR
        // drag. Any other press returns false and is left to the reader.
        if (e.getAction() == MotionEvent.ACTION_DOWN && lastSelectedArea != null && editState == 12) {
            // While a text cursor is shown, only its handle can be dragged
            CPDFEditPageDragHelper.EditDragMode touchNode = CPDFEditPageDragHelper.touchNode(e.getX(), e.getY(),
                    selectionRect, touchNodeRadius * ((PageView) pageView).getScaleValue(),
                    20, magnifierShown,
                    magnifierRect, ((PageView) pageView).page.getRotation(), null,1.0f,readerView.isCropMode());
            if (touchNode != CPDFEditPageDragHelper.EditDragMode.TAP_CURSOR) {
                return false;
            }
            if (readerView != null) {
                ((CPDFReaderView)readerView).showMagnifierWindow();
            }
            magnifierHandler.removeMessages(2);
            magnifierShown = true;
            dragMode = touchNode;
            return true;
        }
        int pageNum = ((PageView) pageView).getPageNum();
        int lastPageNum = currentPageView == null ? -1 : currentPageView.getPageNum();
        // Only a selected area on the current page or a dragged cursor handles the touch
        if (!((lastPageNum == pageNum && editState == 11)
                || dragMode == CPDFEditPageDragHelper.EditDragMode.TAP_CURSOR)) {
            // Past this point only two cases are handled: the plainly selected state on the same
            // page, or a running cursor drag. Everything else returns false.
            return false;
        }
        // Resolves the selection on this page view. If the selection lives on another page,
        // nothing is handled.
        CPDFEditArea editArea = pageView.findEditArea(lastSelectedArea);
        if (editArea == null || !editArea.isValid()) {
            return false;
        }
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                CPDFDocument document = readerView.getPDFDocument();
                if (document == null) {
                    return true;
                }

                CPDFPage pdfPage = document.pageAtIndex(((PageView) pageView).getPageNum());
                RectF mediaBox = readerView.getPageNoZoomSize(pdfPage.getPageNum());
                float touchX = e.getX();
                float touchY = e.getY();
                // The press is tested against cropRect while cropping and against selectionRect
                // otherwise, with a hit radius of twice the node radius times the zoom and a
                // tolerance of 10.
                dragMode = CPDFEditPageDragHelper.touchNode(touchX, touchY,
                        (isCropping() ? cropRect : selectionRect),
                        touchNodeRadius * 2 * ((PageView) pageView).getScaleValue(), 10, magnifierShown,
                        magnifierRect, ((PageView) pageView).page.getRotation(), mediaBox, ((PageView) pageView).getScaleValue(), readerView.isCropMode());
                // Any hit closes the context menu and records the press position. NONE returns
                // false so the reader can scroll.
                if (dragMode != CPDFEditPageDragHelper.EditDragMode.NONE) {
                    dismissContextMenu();
                    downRawX = e.getRawX();
                    downX = e.getRawX();
                    downRawY = e.getRawY();
                    downY = e.getRawY();
                    if(editArea instanceof CPDFEditImageArea){
                        CPDFEditImageArea imageArea = (CPDFEditImageArea) editArea;
                        RectF clipRect = imageArea.getClipRect();
                        // Read from the clip rect at press time, so resizeArea keeps this ratio
                        // for the whole gesture; a 300 by 200 clip rect gives 1.5. Math.abs keeps
                        // the ratio positive when the height comes out negative.
                        cropAspectRatio = Math.abs(clipRect.width()/clipRect.height());
                    }
                    return true;
                }
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (dragMode != CPDFEditPageDragHelper.EditDragMode.NONE) {
                    // setEditAreaMoving is set to false while a drag runs. It is set back to true
                    // on release, and on moves with no active drag.
                    if (readerView != null) {
                        ((CPDFReaderView)readerView).setEditAreaMoving(false);
                    }
                    // Deltas are converted from screen pixels into unzoomed units; for example, 30
                    // pixels at zoom 1.5 gives 20.
                    float dx = (e.getRawX() - downRawX) / ((PageView) pageView).getScaleValue();
                    float dy = (e.getRawY() - downRawY) / ((PageView) pageView).getScaleValue();
                    if (editArea instanceof CPDFEditTextArea) {
                        // Edit box update location
                        if (dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT ||
                                dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT ||
                                dragMode == CPDFEditPageDragHelper.EditDragMode.TOP ||
                                dragMode == CPDFEditPageDragHelper.EditDragMode.BOTTOM) {
                            int rotation = ((PageView) pageView).page.getRotation();
                            // A drag across the text direction moves the whole area by the
                            // vertical finger movement only. That means top or bottom on an
                            // upright page, or left or right on a turned one. Other edge drags
                            // move that edge through moveAreaByDrag.
                            if ((rotation == 0 || rotation == 180) &&
                                    (dragMode == CPDFEditPageDragHelper.EditDragMode.TOP || dragMode == CPDFEditPageDragHelper.EditDragMode.BOTTOM)) {
                                // Vertical edge on an upright page: move vertically only
                                moveAreaTapRect(pageView,editArea,0,dy);
                            } else if ((rotation == 90 || rotation == 270) &&
                                    (dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT || dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT)) {
                                // Side edge on a rotated page: move vertically only
                                moveAreaTapRect(pageView,editArea,0,dy);
                            } else {
                                moveAreaByDrag(pageView, editArea,dx,dy);
                            }
                        } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.TAP_RECT) {
                            moveAreaTapRect(pageView, editArea,dx,dy);
                        }
                        else if(dragMode == CPDFEditPageDragHelper.EditDragMode.TAP_CURSOR && readerView != null){
                            // Switch cursor to position
                            PointF newPoint = new PointF();
                            RectF mediaBox = readerView.getPageNoZoomSize(((PageView) pageView).getPageNum());
                            CPDFPage pdfPage = readerView.getPDFDocument().pageAtIndex(((PageView) pageView).getPageNum());
                            // The character is looked up 40 pixels above the finger, converted by
                            // the zoom into page space. The magnifier is placed 20 pixels above
                            // the finger.
                            float offset = 40f;
                            // In this state, it means that the cursor state has been entered
                            TMathUtils.scalePointF(new PointF(e.getX(),e.getY()-offset),newPoint,1.0f/((PageView) pageView).getScaleValue());
                            PointF pagePIontPointF = pdfPage.convertPointToPage(readerView.isCropMode(), mediaBox.width(), mediaBox.height(), newPoint);
                            CPDFEditCharItem editCharItem = ((CPDFEditTextArea)editArea).selectCharItemAtPos(pagePIontPointF.x, pagePIontPointF.y);
                            // A point that misses every character keeps the old cursor.
                            if(editCharItem != null){
                                setCursorItem(editCharItem,false);
                            }
                            pageView.requestRedraw();
                            updateMagnifier2(e.getX(), e.getY()-20);
                        }
                    }
                    if (editArea instanceof CPDFEditImageArea) {
                        // Crop handle deltas are multiplied back by the zoom because cropRect is
                        // kept in zoomed pixels. The y deltas are negated as for dragArea, and
                        // TAP_RECT moves all four edges together.
                        if(isCropping()){
                            if(dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT_TOP){
                                applyCropRect(pageView, selectionRect, cropRect, dx*pageView.getScaleValue(), -dy*pageView.getScaleValue(),0,0,CPDFEditPageDragHelper.EditDragMode.LEFT_TOP);

                            }
                            else if(dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM){
                                applyCropRect(pageView, selectionRect, cropRect, dx*((PageView) pageView).getScaleValue(), 0, 0, -dy*((PageView) pageView).getScaleValue(),CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM);
                            }
                            else if(dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP){
                                applyCropRect(pageView, selectionRect,cropRect,0,-dy*pageView.getScaleValue(), dx*pageView.getScaleValue(),0,CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP);

                            }
                            else if(dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM){
                                applyCropRect(pageView, selectionRect,cropRect,0,0,dx*pageView.getScaleValue(),-dy*pageView.getScaleValue(),CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM);

                            }
                            else if(dragMode == CPDFEditPageDragHelper.EditDragMode.TAP_RECT){
                                applyCropRect(pageView, selectionRect, cropRect, dx * pageView.getScaleValue(), -dy * pageView.getScaleValue(),
                                        dx * pageView.getScaleValue(), -dy * pageView.getScaleValue(),CPDFEditPageDragHelper.EditDragMode.TAP_RECT);

                            }
                        }else{
                            // Outside crop mode, image corners resize with fixed proportions and
                            // the interior moves the image. Image edges have no branch.
                            if(dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT_TOP ||
                                    dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM ||
                                    dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP||
                                    dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM){
                                resizeArea(pageView,editArea,dx,dy);
                            }
                            else if(dragMode == CPDFEditPageDragHelper.EditDragMode.TAP_RECT){
                                moveImageTapRect(pageView,editArea,dx,dy);
                            }
                        }
                    }
                    // Path areas can only be moved, not resized.
                    if (editArea instanceof CPDFEditPathArea) {
                        if (dragMode == CPDFEditPageDragHelper.EditDragMode.TAP_RECT) {
                            moveAreaTapRect(pageView,editArea,dx,dy);
                        }
                    }
                    // The baseline moves forward after each applied move, so every ACTION_MOVE
                    // applies only its own increment.
                    downRawX = e.getRawX();
                    downRawY = e.getRawY();
                    return true;
                }
                // Without an active drag, the move is not consumed.
                if (readerView != null) {
                    ((CPDFReaderView)readerView).setEditAreaMoving(true);
                }
                return false;
            }
            case MotionEvent.ACTION_UP: {
                if (readerView != null) {
                    ((CPDFReaderView)readerView).setEditAreaMoving(true);
                }
                // Ending a cursor drag calls dismissMagnifierWindow and keeps the handle visible
                // for another 3 seconds. No dragArea call is made.
                if(dragMode == CPDFEditPageDragHelper.EditDragMode.TAP_CURSOR){
                    if (readerView != null) {
                        ((CPDFReaderView)readerView).dismissMagnifierWindow();
                    }
                    setMagnifierShown(true);
                }
                else{
                    if (editArea instanceof CPDFEditTextArea) {
                        CPDFEditTextArea textArea = (CPDFEditTextArea) editArea;
                        showContextMenu(IContextMenuShowListener.ContextMenuType.EditTextArea, textArea);
                    }
                    if (editArea instanceof CPDFEditImageArea) {
                        CPDFEditImageArea imgArea = (CPDFEditImageArea) editArea;
                        if(isCropping()){
                            showContextMenu(IContextMenuShowListener.ContextMenuType.CropImageArea, imgArea);
                        }
                        else{
                            showContextMenu(IContextMenuShowListener.ContextMenuType.EditImageArea, imgArea);
                        }
                        // Clearing the display frames sends drawImageArea back to the stored clip
                        // rect.
                        imgArea.setDisplayFrame(null);
                        imgArea.setDisplayClipFrame(null);

                    }
                    if (editArea instanceof CPDFEditPathArea) {
                        CPDFEditPathArea pathArea = (CPDFEditPathArea) editArea;
                        showContextMenu(IContextMenuShowListener.ContextMenuType.EditPathArea, pathArea);
                    }
                    // Commit the drag only if the finger has moved
                    if (e.getRawX() != downX || e.getRawY() != downY) {
                        // The per-move calls pass false; this closing call passes zero deltas and
                        // true, and is skipped when the release point equals the press point.
                        pageView.dragArea(editArea, 0, 0, 0, 0, true, dragMode);
                    }
                    // Selecting the same area again notifies the listener only if its type differs
                    // from the previous selection.
                    setSelectedArea(editArea);
                }
                dragMode = CPDFEditPageDragHelper.EditDragMode.NONE;
                return false;
            }
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture only drops the drag mode: no menu is shown and no closing
                // dragArea call is made.
                dragMode = CPDFEditPageDragHelper.EditDragMode.NONE;
                return true;
            default:
                return true;
        }
    }

    /**
     * Copies the selected text area into a handle from the edit page, puts its text on the system
     * clipboard, and records its frame size. If the edit page returns 0, the system clipboard is
     * left untouched.
     */
    void copyTextToClipboard(CPDFPageView view, CPDFEditPage editPage) {
        if (readerView == null) {
            return;
        }
        if (view == null) {
            return;
        }
        if (editPage == null || !editPage.isValid()) {
            return;
        }
        CPDFEditArea editArea = view.findEditArea(selectedArea);
        if (editArea == null || !editArea.isValid()) {
            return;
        }
        if (!(editArea instanceof CPDFEditTextArea)) {
            return;
        }
        CPDFEditTextArea editTextArea = (CPDFEditTextArea) editArea;
        clipboardPtr = editPage.copyTextArea(editTextArea);
        if (!hasClipboard()) {
            return;
        }
        CPDFTextUtils.setClipData(((View) view).getContext(), null, editTextArea.getAllText());
        RectF rectF = editTextArea.getFrame(false);
        if (rectF == null) {
            return;
        }
        // Frame sizes are truncated to whole units; for example, 120.7 becomes 120.
        clipboardWidth = (int) rectF.width();
        clipboardHeight = (int) rectF.height();
        // Sets state 10 directly rather than through detach, so selectedArea, the cursor and the
        // blink are left as they were.
        editState = 10;
        ((PageView) view).invalidate();
    }

    /**
     * Puts only the area's text on the system clipboard and drops any held area handle, so
     * getClipboardPtr returns 0 afterwards.
     */
    void copyAllText(CPDFPageView view, CPDFEditPage editPage) {
        if (readerView == null) {
            return;
        }
        if (view == null) {
            return;
        }
        if (editPage == null || !editPage.isValid()) {
            return;
        }
        CPDFEditArea editArea = view.findEditArea(selectedArea);
        if (editArea == null || !editArea.isValid()) {
            return;
        }
        if (!(editArea instanceof CPDFEditTextArea)) {
            return;
        }
        CPDFEditTextArea editTextArea = (CPDFEditTextArea) editArea;
        clearClipboard();
        CPDFTextUtils.setClipData(((View) view).getContext(), null, editTextArea.getAllText());
        editState = 10;
        ((PageView) view).invalidate();
    }

    /**
     * Works like copyAllText but also records the frame size; it does not invalidate the page
     * view.
     */
    void copyTextWithFrameSize(CPDFPageView view, CPDFEditPage editPage) {
        if (readerView == null) {
            return;
        }
        if (view == null) {
            return;
        }
        if (editPage == null || !editPage.isValid()) {
            return;
        }
        CPDFEditArea editArea = view.findEditArea(selectedArea);
        if (editArea == null || !editArea.isValid()) {
            return;
        }
        if (!(editArea instanceof CPDFEditTextArea)) {
            return;
        }
        clearClipboard();
        CPDFEditTextArea editTextArea = (CPDFEditTextArea) editArea;
        String allText = editTextArea.getAllText();
        CPDFTextUtils.setClipData(((View) view).getContext(), null, allText);
        RectF textAreaRectF = editTextArea.getFrame(false);
        clipboardWidth = (int) textAreaRectF.width();
        clipboardHeight = (int) textAreaRectF.height();
        editState = 10;
    }

    /**
     * Cuts the selected text area through the edit page, which returns the clipboard handle.
     * Otherwise it follows copyTextToClipboard.
     */
    void cutTextArea(CPDFPageView view, CPDFEditPage editPage) {
        if (readerView == null) {
            return;
        }
        if (view == null) {
            return;
        }
        if (editPage == null || !editPage.isValid()) {
            return;
        }
        CPDFEditArea editArea = view.findEditArea(selectedArea);
        if (editArea == null || !editArea.isValid()) {
            return;
        }
        if (!(editArea instanceof CPDFEditTextArea)) {
            return;
        }
        CPDFEditTextArea editTextArea = (CPDFEditTextArea) editArea;
        clipboardPtr = editPage.cutTextArea(editTextArea);
        if (!hasClipboard()) {
            return;
        }
        CPDFTextUtils.setClipData(((View) view).getContext(), null, editTextArea.getAllText());
        RectF textAreaRectF = editTextArea.getFrame(false);
        if (textAreaRectF == null) {
            return;
        }
        clipboardWidth = (int) textAreaRectF.width();
        clipboardHeight = (int) textAreaRectF.height();
        editState = 10;
        ((PageView) view).invalidate();
    }

    /**
     * Places the text cursor in the selected text area at page coordinates x, y, or at the end of
     * its text when both are -1. When getLastDirection is positive, the keyboard is hidden first
     * and the work waits 400 ms; otherwise it is posted with no delay.
     */
    void selectCharAt(CPDFPageView parentView, float x, float y) {
        if (readerView == null) {
            return;
        }
        if (parentView == null) {
            return;
        }
        int volatileDelay = 0;
        if (scrollHelper.getLastDirection() > 0) {
            setKeyboardView(readerView);
            volatileDelay = 400;
        }
        ((View) readerView).postDelayed(() -> {
            // The selection is resolved when the posted task runs, so the cursor goes into
            // whatever is selected at that moment.
            CPDFEditArea selectEditArea = parentView.findEditArea(selectedArea);
            if (selectEditArea == null || !selectEditArea.isValid()) {
                return;
            }
            if (!(selectEditArea instanceof CPDFEditTextArea)) {
                return;
            }
            CPDFEditTextArea editTextArea = (CPDFEditTextArea) selectEditArea;
            setEditState(12);

            CPDFEditCharItem endCharPlace;
            if (x == -1 && y == -1) {
                endCharPlace = editTextArea.getEndCharPlace();
            } else {
                endCharPlace = editTextArea.selectCharItemAtPos(x, y);
            }
            if (endCharPlace == null) {
                return;
            }
            // The cursor is stored with scrolling, blinking starts and the menu closes.
            // lastTouchPoint moves to the cursor, and removeKeyboardView then asks scrollHelper to
            // show the keyboard.
            setCursorItem(endCharPlace, true);
            setCurrentPageView(parentView, false);
            dismissContextMenu();
            PointF defaultPoint = new PointF();
            PointF newPoint = defaultPoint;
            RectF mediaBox = readerView.getPageNoZoomSize(((PageView) parentView).getPageNum());
            defaultPoint.set(readerView.getPDFDocument().pageAtIndex(((PageView) parentView).getPageNum())
                    .convertPointFromPage(readerView.isCropMode(), mediaBox.width(), mediaBox.height(), endCharPlace.getLowPoint()));
            TMathUtils.scalePointF(defaultPoint, defaultPoint, ((PageView) parentView).getScaleValue());
            lastTouchPoint.set(newPoint);
            removeKeyboardView(readerView);
        }, volatileDelay);
    }

    float getCropAspectRatio(){
        return cropAspectRatio;
    }

    void pasteFromClipboard() {
        if (readerView == null) {
            return;
        }
        // Pastes clipboard text at the cursor through action 0. Without a cursor,
        // performEditActionOn ignores the call.
        if (selectedArea == null && cursorItem == null) {
            return;
        }
        String clipData = CPDFTextUtils.getClipData(((View) readerView).getContext());
        performEditAction(0, clipData);
    }

    /**
     * Starts a text selection in the selected text area, either over all its text or from a long
     * press at lastTouchPoint. It then shows the selection menu and moves from the cursor state to
     * state 13.
     */
    void showSelectionMenu(CPDFPageView view, IEditSelectionHelper selectionHelper, boolean isSelectAll) {
        if (selectionHelper == null) {
            return;
        }
        if (readerView == null) {
            return;
        }
        if (view == null) {
            return;
        }
        // Re-resolves the selection and stores it through setSelectedArea, so a null result also
        // clears the selection.
        setSelectedArea(view.findEditArea(selectedArea));
        if (selectedArea == null || !selectedArea.isValid()) {
            return;
        }
        if (!(selectedArea instanceof CPDFEditTextArea)) {
            return;
        }
        CPDFEditTextArea editTextArea = (CPDFEditTextArea) selectedArea;
        if (!(selectionHelper instanceof CPDFEditPageSelections)) {
            return;
        }
        CPDFEditPageSelections pageSelections = (CPDFEditPageSelections) selectionHelper;
        pageSelections.setCurrentFocusTextArea(editTextArea);
        if (isSelectAll) {
            CPDFEditCharItem beginCharPlace = editTextArea.getBeginCharPlace();
            CPDFEditCharItem endCharPlace = editTextArea.getEndCharPlace();
            // An area whose first and last places are equal has no text to select. The menu is
            // closed and nothing else happens.
            if (beginCharPlace == null || endCharPlace == null || beginCharPlace.equals(endCharPlace)) {
                dismissContextMenu();
                return;
            }
            pageSelections.updateSelections(editTextArea, beginCharPlace, endCharPlace);
        } else {
            PointF currentTouchPointF = lastTouchPoint;
            if(!pageSelections.onLongPress(currentTouchPointF.x, currentTouchPointF.y)) {
                dismissContextMenu();
                return;
            }
        }
        dismissContextMenu();
        pageSelections.showContextMenu();
        exitCursorMode();
    }

    /**
     * Applies delete, cut, copy or paste-over to the current text selection. The start is the
     * selection whose converted rectangle sits highest on screen, and the end is the one that
     * reaches lowest. For line rectangles with tops 10, 30 and 50, that gives indices 0 and 2.
     */
    void applyTextSelectAction(CPDFPageView view, IEditSelectionHelper selectionHelper, CPDFPageView.EditTextSelectFuncType funcType) {
        if (selectionHelper == null) {
            return;
        }
        if (readerView == null) {
            return;
        }
        if (view == null) {
            return;
        }
        CPDFEditArea editArea = view.findEditArea(selectedArea);
        if (editArea == null || !editArea.isValid()) {
            return;
        }
        if (!(editArea instanceof CPDFEditTextArea)) {
            return;
        }
        CPDFEditTextArea editTextArea = (CPDFEditTextArea) editArea;
        List<CPDFEditSelection> selections = selectionHelper.getSelections();
        if (selections == null || selections.isEmpty()) {
            return;
        }
        RectF startFrame = new RectF();
        RectF endFrame = new RectF();
        CPDFDocument document = readerView.getPDFDocument();
        if (document == null) {
            return;
        }
        CPDFPage page = document.pageAtIndex(((PageView) view).getPageNum());
        float scale = ((PageView) view).getScaleValue();
        RectF mediaBox = readerView.getPageNoZoomSize(((PageView) view).getPageNum());
        int selectStart = 0, selectEnd = 0;
        for (int i = 0; i < selections.size(); i++) {
            RectF rectF = selections.get(i).getRectF();
            rectF = page.convertRectFromPage(readerView.isCropMode(), mediaBox.width(), mediaBox.height(), rectF);
            TMathUtils.scaleRectF(rectF, rectF, scale);
            // The first rectangle seeds both frames with index 0. Later rectangles replace them
            // only when strictly higher or lower, so ties keep the earlier index.
            if (startFrame.isEmpty()) {
                startFrame.set(rectF);
            } else if (startFrame.top > rectF.top) {
                startFrame.set(rectF);
                selectStart = i;
            }
            if (endFrame.isEmpty()) {
                endFrame.set(rectF);
            } else if (endFrame.bottom < rectF.bottom) {
                endFrame.set(rectF);
                selectEnd = i;
            }
        }
        CPDFEditSelection start = selections.get(selectStart);
        CPDFEditSelection end = selections.get(selectEnd);
        if (start == null || end == null) {
            return;
        }
        // Delete and cut remove the range and put the cursor at the returned place. Cut first
        // copies the text to the system clipboard and drops any held area handle and its size.
        if (funcType == CPDFPageView.EditTextSelectFuncType.DELETE || funcType == CPDFPageView.EditTextSelectFuncType.CUT) {
            if (funcType == CPDFPageView.EditTextSelectFuncType.CUT) {
                String text = editTextArea.getText(start.getBeginPlace(), end.getEndPlace());
                if (!TextUtils.isEmpty(text)) {
                    CPDFTextUtils.setClipData(((View) view).getContext(), null, text);
                    clearClipboard();
                    clipboardWidth = clipboardHeight = 0;
                }
            }
            // If deleteText returns null, nothing after it runs: the selection stays and the state
            // is unchanged.
            CPDFEditCharItem currenctItem = editTextArea.deleteText(start.getBeginPlace(), end.getEndPlace());
            if (currenctItem == null) {
                return;
            }
            view.refreshAreaFrame(editTextArea);
            setCursorItem(currenctItem, true);
            cursorItem = currenctItem;
            setCurrentPageView(view, false);
            selectionHelper.cancelSelections(false);
            setEditState(12);
        } else if (funcType == CPDFPageView.EditTextSelectFuncType.COPY) {
            String text = editTextArea.getText(start.getBeginPlace(), end.getEndPlace());
            if (!TextUtils.isEmpty(text)) {
                CPDFTextUtils.setClipData(((View) view).getContext(), null, text);
                clearClipboard();
                clipboardWidth = clipboardHeight = 0;
            }
            // Copy leaves the text in place and puts the cursor at the right end and vertical
            // middle of the end selection's rectangle, as returned by getRectF.
            cursorItem = editTextArea.selectCharItemAtPos(selections.get(selectEnd).getRectF().right, selections.get(selectEnd).getRectF().centerY());
            if (cursorItem != null) {
                setCursorItem(cursorItem, true);
            }
            setEditState(12);
            setCurrentPageView(view, false);
            selectionHelper.cancelSelections(false);
        } else if (funcType == CPDFPageView.EditTextSelectFuncType.INSERT_TEXT_RANGE) {
            // Paste-over replaces the range with clipboard text, then continues the same way as
            // delete.
            String clipData = CPDFTextUtils.getClipData(((View) view).getContext());
            CPDFEditCharItem insertText = editTextArea.insertTextRange(start.getBeginPlace(), end.getEndPlace(), clipData);
            view.refreshAreaFrame(editTextArea);
            setCursorItem(insertText, true);
            cursorItem = insertText;
            setCurrentPageView(view, false);
            selectionHelper.cancelSelections(false);
            setEditState(12);
        }
    }


    /**
     * Set callback for crop rectangle area change
     */
    public void setCropRectChangedCallback(CPDFPageView.CropRectChangedCallback callback) {
        this.cropRectChangedCallback = callback;
    }

    /**
     * Set callback for cropping status changes
     */
    public void setCropStatusCallback(CPDFPageView.CropStatusChangCallback callback) {
        this.cropStatusCallback = callback;
    }

    /**
     * Enter image cropping mode
     */
    protected boolean startCrop(CPDFPageView pageView, CPDFPage page, float scale) {
        // Enters crop mode for the selected area, which is cast to an image area. cropRect starts
        // as the clip rect converted to view space and multiplied by the given zoom, and that zoom
        // is stored in cropScale for later rescaling.
        if(pageView == null) {
            return  false;
        }
        if (readerView == null) {
            return false;
        }
        if (page == null || !page.isValid()) {
            return false;
        }
        if (selectedArea == null) {
            return false;
        }

        cropScale = scale;
        cropImageArea = (CPDFEditImageArea) selectedArea;
        RectF mediaBox = readerView.getPageNoZoomSize(page.getPageNum());
        cropRect.set(page.convertRectFromPage(readerView.isCropMode(), mediaBox.width(), mediaBox.height(), ((CPDFEditImageArea) selectedArea).getClipRect()));
        cropRect.set(cropRect.left * scale, cropRect.top * scale, cropRect.right * scale, cropRect.bottom * scale);

        if(cropStatusCallback != null) {
            cropStatusCallback.onStartCrop();
        }

        return true;
    }

    /**
     * End image cropping mode
     */
    public boolean endCrop() {
        // Always returns true, and notifies the listener even when no crop was running.
        cropImageArea = null;
        cropScale = 1f;
        if(cropStatusCallback != null) {
            cropStatusCallback.onEndCrop();
        }
        return true;
    }

    /**
     * Applying cropping operations
     */
    void applyCrop(CPDFPageView pageView) {
        // Turns cropRect back into page space and cuts the selected image to it. It divides by the
        // zoom (200 at zoom 2 becomes 100), then converts from view to page coordinates.
        // drawImageArea keeps cropScale equal to the zoom on each draw, so the division matches.
        if(readerView == null) {
            return;
        }
        if(pageView == null) {
            return;
        }
        CPDFEditArea editArea = pageView.findEditArea(selectedArea);
        if(editArea == null || !editArea.isValid()) {
            return;
        }
        if(!(editArea instanceof CPDFEditImageArea)) {
            return;
        }
        CPDFEditImageArea imgArea = (CPDFEditImageArea) editArea;
        RectF clipRect = new RectF();
        RectF mediaBox = readerView.getPageNoZoomSize(pageView.page.getPageNum());
        clipRect.set(cropRect.left / pageView.getScaleValue(), cropRect.top / pageView.getScaleValue(),
                cropRect.right / pageView.getScaleValue(), cropRect.bottom / pageView.getScaleValue());
        clipRect.set(pageView.page.convertRectToPage(readerView.isCropMode(), mediaBox.width(), mediaBox.height(), clipRect));
        imgArea.cutWithRect(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);
        // Leaves crop mode through the page view and refreshes the frame, then returns to state 10
        // without detaching.
        pageView.exitImageAreaCrop();
        pageView.refreshAreaFrame(imgArea);
        setEditState(10);
    }

    /**
     * Rotate the image area by the given degrees
     */
    void rotateImageArea(CPDFPageView pageView, float degree) {
        // Rotates the selected image by the given degrees and refreshes its frame. It then points
        // selectedArea at the page view's area object with the same pointer. The direct assignment
        // bypasses setSelectedArea, so no listener is notified.
        if(readerView == null) {
            return;
        }
        if(pageView == null) {
            return;
        }
        CPDFEditArea editArea = pageView.findEditArea(selectedArea);
        if(editArea == null || !editArea.isValid()) {
            return;
        }
        if(!(editArea instanceof CPDFEditImageArea)) {
            return;
        }
        CPDFEditImageArea imgArea = (CPDFEditImageArea) editArea;
        imgArea.rotate(degree);
        pageView.refreshAreaFrame(imgArea);
        CopyOnWriteArrayList imgAreas = pageView.getEditAreas();
        if (imgAreas == null) {
            return;
        }
        for (Object item : imgAreas) {
            CPDFEditArea area = (CPDFEditArea) item;
            if (area == null) {
                continue;
            }
            if(area.getPtr() != imgArea.getPtr()) {
                continue;
            }
            selectedArea = area;
        }

    }

    /**
     * Flip image
     */
    void mirrorImageArea(CPDFPageView pageView, int flipMode) {
        // flipMode 0 mirrors horizontally; any other value mirrors vertically.
        if(readerView == null) {
            return;
        }
        if(pageView == null) {
            return;
        }
        CPDFEditArea editArea = pageView.findEditArea(selectedArea);
        if(editArea == null || !editArea.isValid()) {
            return;
        }
        if(!(editArea instanceof CPDFEditImageArea)) {
            return;
        }
        CPDFEditImageArea imgArea = (CPDFEditImageArea) editArea;
        if(flipMode == 0) {
            imgArea.horizontalMirror();
        }
        else {
            imgArea.verticleMirror();
        }
        pageView.refreshAreaFrame(imgArea);
    }

    /**
     * Save the image area
     */
    boolean saveImageArea(CPDFPageView pageView, String path) {
        // An empty or null path saves to the gallery; any other path writes a PNG there. Returns
        // the save result.
        if(readerView == null) {
            return false;
        }
        if(pageView == null) {
            return false;
        }
        CPDFEditArea editArea = pageView.findEditArea(selectedArea);
        if(editArea == null || !editArea.isValid()) {
            return false;
        }
        if(!(editArea instanceof CPDFEditImageArea)) {
            return false;
        }
        CPDFEditImageArea imgArea = (CPDFEditImageArea) editArea;
        if(TextUtils.isEmpty(path)) {
            return CPDFBitmapUtils.saveImageToGallery2(context, imgArea.getImage());
        }
        else {
            return CPDFBitmapUtils.saveBitmap(imgArea.getImage(), path, Bitmap.CompressFormat.PNG);
        }
    }

    /**
     * set image transparency
     */
    void setImageTransparency(CPDFPageView pageView, float alpha) {
        // Sets the image's transparency; no redraw is requested here.
        if(readerView == null) {
            return;
        }
        if(pageView == null) {
            return;
        }
        CPDFEditArea editArea = pageView.findEditArea(selectedArea);
        if(editArea == null || !editArea.isValid()) {
            return;
        }
        if(!(editArea instanceof CPDFEditImageArea)) {
            return;
        }
        CPDFEditImageArea imgArea = (CPDFEditImageArea) editArea;
        imgArea.setTransparency(alpha);
    }

    /**
     * Delete area
     */
    void deleteArea(CPDFPageView pageView, CPDFEditPage page) {
        // Removes the selected area from the edit page with the overload for its type, then closes
        // the menu and detaches. Detaching returns to state 10 but leaves selectedArea set.
        if(readerView == null) {
            return;
        }
        if(pageView == null) {
            return;
        }
        if(page == null || !page.isValid()) {
            return;
        }
        CPDFEditArea editArea = pageView.findEditArea(selectedArea);
        if(editArea == null || !editArea.isValid()) {
            return;
        }
        if(editArea instanceof CPDFEditTextArea) {
            page.removeArea((CPDFEditTextArea) editArea);
        }
        else if(editArea instanceof CPDFEditImageArea) {
            page.removeArea((CPDFEditImageArea) editArea);
        }
        else if(editArea instanceof CPDFEditPathArea) {
            page.removeArea((CPDFEditPathArea) editArea);
        }
        dismissContextMenu();
        detach();


    }

    /**
     * Replace the image area
     */
    boolean replaceImageWithUri(CPDFPageView pageView, CPDFEditPage page, Uri uri) {
        // Replaces the selected image with one read from uri, fitted into the old clip rect. A
        // failed decode returns false. On success the selection is cleared and detached, and the
        // result says whether the page returned a new area.
        if(uri == null) {
            return false;
        }
        if(readerView == null) {
            return false;
        }
        if(pageView == null) {
            return false;
        }
        if(page == null || !page.isValid()) {
            return false;
        }
        CPDFEditArea editArea = pageView.findEditArea(selectedArea);
        if(editArea == null || !editArea.isValid()) {
            return false;
        }
        if(!(editArea instanceof CPDFEditImageArea)) {
            return false;
        }
        CPDFEditImageArea imgArea = (CPDFEditImageArea) editArea;
        ContentResolver contentResolver = ((View)readerView).getContext().getContentResolver();
        if(contentResolver == null) {
            return false;
        }
        Bitmap bitmap = null;
        try {
            // Any exception while opening or decoding leaves bitmap null, so it is handled as a
            // failed decode.
            bitmap = BitmapFactory.decodeStream(contentResolver.openInputStream(uri));
        }
        catch (Exception e) {}
        if(bitmap == null) {
            return false;
        }
        RectF rect = imgArea.getClipRect();
        // Adjust image size
        float aspectRatio = bitmap.getWidth()*1.0f/bitmap.getHeight();
        // The new size keeps the bitmap's proportions: full clip width first, and full clip height
        // instead if that would be too tall. For a 200 by 100 rect and a 400 by 400 bitmap, the
        // height 200 exceeds 100, so the result is 100 by 100.
        float width = rect.width();
        float height = width/aspectRatio;
        if(height > Math.abs(rect.height())) {
            height = Math.abs(rect.height());
            width = height*aspectRatio;
        }
        // rect is the object returned by getClipRect, edited in place. Its bottom lies below its
        // top because page y grows upward.
        rect.right = rect.left + width;
        rect.bottom = rect.top - height;
        RectF pageRect = pageView.parentView.getPageNoZoomSize(pageView.getPageNum());
        if(tempRect.left + width > pageRect.width()) {
            tempRect.left = pageRect.width() - width;
        }
        if(tempRect.top - height < 0f) {
            tempRect.top = height;
        }

        CPDFEditImageArea newImgArea = page.replaceEditImageAreaWithBitmap(imgArea, rect, bitmap);
        setSelectedArea(null);
        dismissContextMenu();
        detach();
        return newImgArea != null;
    }

    boolean replaceImageWithPath(CPDFPageView pageView, CPDFEditPage page, String path) {
        if(TextUtils.isEmpty(path)) {
            return false;
        }
        if(readerView == null) {
            return false;
        }
        if(pageView == null) {
            return false;
        }
        if(page == null || !page.isValid()) {
            return false;
        }
        CPDFEditArea editArea = pageView.findEditArea(selectedArea);
        if(editArea == null || !editArea.isValid()) {
            return false;
        }
        if(!(editArea instanceof CPDFEditImageArea)) {
            return false;
        }
        CPDFEditImageArea imgArea = (CPDFEditImageArea) editArea;
        // Fits the image the same way as replaceImageWithUri, but reads only the image bounds from
        // the file and hands the path itself to the page.
        RectF rect = imgArea.getClipRect();
        // Read only the image bounds to get its aspect ratio
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        float aspectRatio = options.outWidth*1.0f/options.outHeight;
        float width = rect.width();
        float height = width/aspectRatio;
        if(height > Math.abs(rect.height())) {
            height = Math.abs(rect.height());
            width = height*aspectRatio;
        }
        rect.right = rect.left + width;
        rect.bottom = rect.top - height;
        RectF pageRect = pageView.parentView.getPageNoZoomSize(pageView.getPageNum());
        if(tempRect.left + width > pageRect.width()) {
            tempRect.left = pageRect.width() - width;
        }
        if(tempRect.top - height < 0f) {
            tempRect.top = height;
        }

        CPDFEditImageArea newImgArea = page.replaceEditImageAreaWithBitmap(imgArea, rect, path, null);
        setSelectedArea(null);
        dismissContextMenu();
        detach();
        return newImgArea != null;
    }

    /**
     * Copy image area
     */
    void copyImageArea(CPDFPageView pageView, CPDFEditPage page) {
        // Copies the selected image into a held handle and records its frame size. The system
        // clipboard gets an empty string, and unlike cut, the edit state is kept.
        if(readerView == null) {
            return;
        }
        if(pageView == null) {
            return;
        }
        if(page == null || !page.isValid()) {
            return;
        }
        CPDFEditArea editArea = pageView.findEditArea(selectedArea);
        if(editArea == null || !editArea.isValid()) {
            return;
        }
        if(!(editArea instanceof CPDFEditImageArea)) {
            return;
        }
        CPDFEditImageArea imgArea = (CPDFEditImageArea) editArea;
        clipboardPtr = page.copyImageArea(imgArea);
        if(!hasClipboard()) {
            return;
        }
        CPDFTextUtils.setClipData(((View)pageView).getContext(), null, "");
        RectF textAreaRectF = imgArea.getFrame(false);
        if(textAreaRectF == null) {
            return;
        }
        clipboardWidth = (int) textAreaRectF.width();
        clipboardHeight = (int) textAreaRectF.height();
        pageView.invalidate();
    }
    /**
     * Cut image area
     */
    void cutImageArea(CPDFPageView pageView, CPDFEditPage page) {
        // Cuts the selected image the same way copy works, then returns to state 10.
        if(readerView == null) {
            return;
        }
        if(pageView == null) {
            return;
        }
        if(page == null || !page.isValid()) {
            return;
        }
        CPDFEditArea editArea = pageView.findEditArea(selectedArea);
        if(editArea == null || !editArea.isValid()) {
            return;
        }
        if(!(editArea instanceof CPDFEditImageArea)) {
            return;
        }
        CPDFEditImageArea imgArea = (CPDFEditImageArea) editArea;
        clipboardPtr = page.cutImageArea(imgArea);
        if(!hasClipboard()) {
            return;
        }
        CPDFTextUtils.setClipData(((View)pageView).getContext(), null, "");
        RectF textAreaRectF = imgArea.getFrame(false);
        if(textAreaRectF == null) {
            return;
        }
        clipboardWidth = (int) textAreaRectF.width();
        clipboardHeight = (int) textAreaRectF.height();
        editState = 10;
        pageView.invalidate();
    }

    /**
     * Showing starts a fresh 3 second timer that hides the handle. Hiding clears the flag at once
     * and leaves any pending timer in place.
     */
    void setMagnifierShown(boolean shown) {
        magnifierShown = shown;
        if (shown) {
            long timeout = 3000;
            magnifierHandler.removeMessages(2);
            magnifierHandler.sendEmptyMessageDelayed(2, timeout);
        }
    }

    /**
     * Held area handle and its truncated frame size; 0 means nothing is held.
     */
    long getClipboardPtr() {
        return clipboardPtr;
    }
    int getClipboardWidth() {
        return clipboardWidth;
    }
    int getClipboardHeight() {
        return clipboardHeight;
    }

    /**
     * Tests whether a touch at zoomed view x, y lies inside editArea; if it does, runs
     * onAreaTapped and returns its result. The point is divided by the zoom and compared with the
     * area in unzoomed view space: text and path areas use their frame, images their clip rect.
     */
    boolean hitTestArea(CPDFPageView pageView, CPDFEditArea editArea, float x, float y) {
        if(readerView == null) {
            return false;
        }
        if (editArea == null || !editArea.isValid()) {
            return false;
        }
        CPDFDocument document = readerView.getPDFDocument();
        if (document == null) {
            return false;
        }
        if (pageView == null) {
            return false;
        }
        CPDFPage pdfPage = document.pageAtIndex(((PageView) pageView).getPageNum());
        float scaleValue = ((PageView) pageView).getScaleValue();
        RectF mediaBox = readerView.getPageNoZoomSize(((PageView) pageView).getPageNum());
        if (mediaBox.isEmpty()) {
            return false;
        }
        PointF touchPoit = new PointF(x,y);
        TMathUtils.scalePointF(touchPoit,touchPoit,1f/scaleValue);
        if (editArea instanceof CPDFEditTextArea) {
            CPDFEditTextArea textArea = (CPDFEditTextArea) editArea;
            tempRect.set(pdfPage.convertRectFromPage(readerView.isCropMode(), mediaBox.width(), mediaBox.height(), textArea.getFrame(false)));
            if (tempRect.contains(x / scaleValue, y / scaleValue)) {
                PointF pagePIontPointF = pdfPage.convertPointToPage(readerView.isCropMode(), mediaBox.width(), mediaBox.height(), touchPoit);
                // For text areas, the character under the touch becomes cursorItem before the tap
                // is handled. While cropping, null is passed as the hit character.
                cursorItem = textArea.selectCharItemAtPos(pagePIontPointF.x, pagePIontPointF.y);
                return onAreaTapped(pageView, isCropping() ? null : cursorItem, editArea);
            }
            return false;
        }
        if (editArea instanceof CPDFEditImageArea) {
            CPDFEditImageArea imageArea = (CPDFEditImageArea) editArea;
            tempRect.set(pdfPage.convertRectFromPage(readerView.isCropMode(), mediaBox.width(), mediaBox.height(), imageArea.getClipRect()));
            if (tempRect.contains(x / scaleValue, y / scaleValue)) {
                return onAreaTapped(pageView, null, editArea);
            }
            return false;
        }

        if (editArea instanceof CPDFEditPathArea) {
            CPDFEditPathArea pathArea = (CPDFEditPathArea) editArea;
            tempRect.set(pdfPage.convertRectFromPage(readerView.isCropMode(), mediaBox.width(), mediaBox.height(), pathArea.getFrame(false)));
            if (tempRect.contains(x / scaleValue, y / scaleValue)) {
                return onAreaTapped(pageView, null, editArea);
            }
            return false;
        }
        return false;
    }

    /**
     * Selects editArea without a tap. From state 10 it only selects; from 11 or 12 it also shows
     * the text area menu whatever the area type; in other states it only detaches.
     */
    void selectAreaForEdit(CPDFPageView view, CPDFEditArea editArea) {
        if(readerView == null) {
            return;
        }
        if(view == null) {
            return;
        }
        if(editArea == null || !editArea.isValid()) {
            return;
        }
        if (editState == 10) {
            detach();

            setSelectedArea(editArea);
            // Enter the selected state of this area
            setEditState(11);
            setCurrentPageView(view, true);
            ((PageView) view).invalidate();
        } else if (editState == 11) {
            detach();
            setEditState(11);
            setSelectedArea(editArea);
            setCurrentPageView(view, true);
            ((PageView) view).invalidate();
            showContextMenu(IContextMenuShowListener.ContextMenuType.EditTextArea, editArea);
        } else if (editState == 12) {
            detach();
            setSelectedArea(editArea);
            setEditState(11);
            setCurrentPageView(view, true);
            showContextMenu(IContextMenuShowListener.ContextMenuType.EditTextArea, editArea);

        } else {
            detach();
        }
    }

    /**
     * Hit-tests the areas in list order and stops at the first hit, whose tap hitTestArea has
     * already handled. If nothing is hit, the selection is cleared, the controller detaches and
     * any crop ends.
     */
    boolean selectAreaAt(float x, float y, CPDFPageView pageView, CopyOnWriteArrayList editAreas) {
        if(readerView == null) {
            return false;
        }
        if(pageView == null) {
            return false;
        }
        if (editAreas == null || editAreas.isEmpty()) {
            return false;
        }
        for (int i = 0; i < editAreas.size(); i++) {
            CPDFEditArea editArea = (CPDFEditArea) editAreas.get(i);
            if (!hitTestArea(pageView, editArea, x, y)) {
                continue;
            }
            if (editArea != null && editArea instanceof CPDFEditTextArea) {
                CPDFEditTextArea imgArea = (CPDFEditTextArea) editArea;
                imgArea.setFrame(imgArea.getFrame(false), true, false);
            }
            if (editArea != null && editArea instanceof CPDFEditPathArea) {
                CPDFEditPathArea imgArea = (CPDFEditPathArea) editArea;
                imgArea.setFrame(imgArea.getFrame(false), true);
            }
            setSelectedArea(editArea);
            // Selecting any area other than the image being cropped ends the crop.
            if(!isCroppingArea(editArea)) {
                endCrop();
            }
            return true;
        }
        setSelectedArea(null);
        detach();
        if(isCropping()) {
            endCrop();
        }
        return false;
    }

    /**
     * Forces the selected state on editArea. For a text area with selections, it passes them to
     * the reader's context menu helper, after casting the listener to CPDFContextMenuShowHelper.
     */
    public void showEditMenu(CPDFPageView pageView, CPDFEditArea editArea) {
        if(pageView == null) {
            return;
        }
        detach();
        setEditState(11);
        setSelectedArea(editArea);
        setCurrentPageView(pageView, true);
        ((PageView) pageView).invalidate();
        if(editArea != null && editArea instanceof CPDFEditTextArea) {
            CPDFEditTextArea textArea = (CPDFEditTextArea) editArea;
            List<CPDFEditSelection> currentAreaSelections = textArea.getCurrentAreaSelections();
            if(currentAreaSelections != null) {
                CPDFEditTextSelections selections = new CPDFEditTextSelections(currentPageView, textArea, currentAreaSelections);
                CPDFContextMenuShowHelper helper =
                        (CPDFContextMenuShowHelper) ((CPDFReaderView) readerView).getContextMenuShowListener();
                if(helper != null) {
                    helper.setEditSelection(selections);
                }
            }
        }

    }

    /**
     * Drops the page view first, so the later detach does not redraw it. It then clears the
     * selection, cursor, clipboard handle and crop, and hides the keyboard.
     */
    public void release() {
        this.currentPageView = null;
        setSelectedArea(null);
        detach();
        clearClipboard();
        endCrop();
        if(this.readerView != null) {
            setKeyboardView(this.readerView);
        }
    }

    /**
     * Detach from selected status
     */
    public void detach() {
        // Hides the keyboard through setKeyboardView before resetting the state.
        if (this.readerView != null) {
            setKeyboardView(this.readerView);
        }
        clearSelectionState();
    }

    /**
     * Binds this controller to the reader view.
     */
    public void attach(ReaderView readerView) {
        // Registers this controller for keyboard input and builds a fresh ReaderInputController on
        // every call, replacing any earlier one.
        this.readerView = readerView;
        readerView.setRenderKeyboardInputListener(this);
        scrollHelper = new ReaderInputController(readerView);
    }



    /**
     * Composing text is not applied here; onTextInput handles it through its composing argument.
     */
    @Override
    public void onComposingText(CharSequence composedText) {

    }

    /**
     * Applies an input-method commit by comparing it with the text still being composed. The
     * longest common prefix is kept, the rest of the composing text is deleted with code 7, and
     * the rest of the commit is inserted with code 0. For composing helo and commit hello,
     * sameIndex is 2, one character is deleted and lo is inserted.
     */
    @Override
    public void onTextInput(CharSequence commitText, CharSequence composingText) {
        if(commitText == null) {
            return;
        }
        // With a text selection active, the selection is deleted first so the typed text replaces
        // it.
        if(editState == 13) {
            if(currentPageView != null)  {
                currentPageView.operateEditTextSelect(CPDFPageView.EditTextSelectFuncType.DELETE);
            }
        }
        int sameIndex = -1;
        if(composingText != null) {
            for(int i = 0; i < composingText.length() && i < commitText.length(); i++) {
                if(composingText.charAt(i) != commitText.charAt(i)) {
                    break;
                }
                sameIndex = i;
            }
        }
        // With no common prefix, including null or empty composing text, every composing character
        // is deleted and the whole commit is inserted.
        if(sameIndex >= 0) {
            int deleteCount = composingText.length() - sameIndex - 1;
            for(int i = 0; i < deleteCount; i++) {
                performEditAction(7, "");
            }
            if(sameIndex < commitText.length() - 1) {
                performEditAction(0, commitText.subSequence(sameIndex + 1, commitText.length()).toString());
            }
        }
        else {
            if(composingText != null) {
                for(int i = 0 ; i < composingText.length(); i++) {
                    performEditAction(7, "");
                }
            }
            performEditAction(0, commitText.toString());
        }
    }

    /**
     * Backspace deletes the selection in state 13; otherwise it sends code 1.
     */
    @Override
    public void onDelete() {
        if(editState == 13) {
            if(currentPageView == null) {
                return;
            }
            currentPageView.operateEditTextSelect(CPDFPageView.EditTextSelectFuncType.DELETE);
        }
        else {
            performEditAction(1, null);
        }
    }

    /**
     * Keys map to action codes: line break 2, up 5, down 6, left 3, right 4.
     */
    @Override
    public void onSection() {
        performEditAction(2, null);
    }

    @Override
    public void onUp() {
        performEditAction(5, null);
    }

    @Override
    public void onDown() {
        performEditAction(6, null);
    }

    @Override
    public void onLeft() {
        performEditAction(3, null);
    }

    @Override
    public void onRight() {
        performEditAction(4, null);
    }


    /**
     * Gives the input controller the cursor point, page view and margin before asking it to scroll
     * to the given position.
     */
    public void updateKeyboardScroll(int relativeX, int relativeY) {
        if (scrollHelper != null) {
            scrollHelper.setTouchPoint(lastTouchPoint);
            scrollHelper.setPageView(currentPageView);
            scrollHelper.setMargin(keyboardBottomMargin);
            scrollHelper.scrollToPosition(relativeX, relativeY);
        }
    }

    /**
     * setKeyboardView calls scrollHelper.hideKeyboard and removeKeyboardView calls showKeyboard.
     * Both do nothing while scrollHelper is null.
     */
    public void setKeyboardView(View view) {
        if (scrollHelper != null) {
            scrollHelper.hideKeyboard(view);
        }
    }

    public void removeKeyboardView(View view) {
        if (scrollHelper != null) {
            scrollHelper.showKeyboard(view);
        }
    }


    /**
     * Shows the reader's context menu for an area 100 ms later, posted on the page view's message
     * queue. Fields such as currentPageView are read when the task runs, not when it is posted.
     */
    void showContextMenu(IContextMenuShowListener.ContextMenuType contentType, CPDFEditArea editArea) {
        if(readerView == null) {
            return;
        }
        if(!(readerView instanceof CPDFReaderView)) {
            return;
        }
        if(editArea == null || !editArea.isValid()) {
            return;
        }
        CPDFReaderView readerView = (CPDFReaderView)this.readerView;
        if(currentPageView == null) {
            return;
        }
        currentPageView.postDelayed(()->{
            IContextMenuShowListener listener = readerView.getContextMenuShowListener();
            if(listener == null) {
                return;
            }
            if(editArea instanceof CPDFEditTextArea) {
                CPDFEditTextArea editTextArea = (CPDFEditTextArea)editArea;
                RectF frame = new RectF();
                RectF mediaBox = this.readerView.getPageNoZoomSize(((PageView) currentPageView).getPageNum());
                if(((PageView) currentPageView).page == null) {
                    return;
                }
                frame.set(((PageView) currentPageView).page.convertRectFromPage(this.readerView.isCropMode(), mediaBox.width(), mediaBox.height(), editTextArea.getFrame(false)));
                frame.set(frame.left * ((PageView) currentPageView).getScaleValue(), frame.top * ((PageView) currentPageView).getScaleValue(),
                        frame.right * ((PageView) currentPageView).getScaleValue(), frame.bottom * ((PageView) currentPageView).getScaleValue());
                TMathUtils.scaleRectF(frame, frame, 1.0f / ((PageView) currentPageView).getScaleValue());
                CPDFEditTextSelections textSelections = null;
                // Only the EditTextArea menu type carries the area's selections.
                if(contentType == IContextMenuShowListener.ContextMenuType.EditTextArea) {
                    List<CPDFEditSelection> images = editTextArea.getCurrentAreaSelections();
                    if(images != null) {
                        textSelections = new CPDFEditTextSelections(currentPageView, editTextArea, images);
                    }
                }
                listener.showContextMenu(currentPageView, contentType, frame, textSelections);
            }
            if(editArea instanceof CPDFEditImageArea) {
                CPDFEditImageArea editImageArea = (CPDFEditImageArea)editArea;
                RectF frame = new RectF();
                RectF mediaBox = this.readerView.getPageNoZoomSize(((PageView) currentPageView).getPageNum());
                // Images use their clip rect, and fall back to the frame when the clip rect is
                // null.
                RectF rect = editImageArea.getClipRect();
                if(rect == null) {
                    rect = editImageArea.getFrame(false);
                }
                frame.set(((PageView) currentPageView).page.convertRectFromPage(this.readerView.isCropMode(), mediaBox.width(), mediaBox.height(),
                        rect));
                frame.set(frame.left * ((PageView) currentPageView).getScaleValue(), frame.top * ((PageView) currentPageView).getScaleValue(),
                        frame.right * ((PageView) currentPageView).getScaleValue(), frame.bottom * ((PageView) currentPageView).getScaleValue());
                TMathUtils.scaleRectF(frame, frame, 1.0f / ((PageView) currentPageView).getScaleValue());
                listener.showContextMenu(currentPageView, contentType, frame, null);
            }

            if(editArea instanceof CPDFEditPathArea) {
                CPDFEditPathArea editPathArea = (CPDFEditPathArea)editArea;
                RectF frame = new RectF();
                RectF mediaBox = this.readerView.getPageNoZoomSize(((PageView) currentPageView).getPageNum());
                if(((PageView) currentPageView).page == null) {
                    return;
                }
                frame.set(((PageView) currentPageView).page.convertRectFromPage(this.readerView.isCropMode(), mediaBox.width(), mediaBox.height(), editPathArea.getFrame(false)));
                frame.set(frame.left * ((PageView) currentPageView).getScaleValue(), frame.top * ((PageView) currentPageView).getScaleValue(),
                        frame.right * ((PageView) currentPageView).getScaleValue(), frame.bottom * ((PageView) currentPageView).getScaleValue());
                TMathUtils.scaleRectF(frame, frame, 1.0f / ((PageView) currentPageView).getScaleValue());
                listener.showContextMenu(currentPageView, contentType, frame, null);
            }
        },100);
    }

    /**
     * Shows the search-and-replace menu 100 ms later, over the union of the given page rectangles
     * converted to view space.
     */
    void showSearchMenu(List<RectF> rectFS) {
        if(readerView == null) {
            return;
        }
        if(!(readerView instanceof CPDFReaderView)) {
            return;
        }
        CPDFReaderView readerView = (CPDFReaderView)this.readerView;
        if(currentPageView == null) {
            return;
        }
        currentPageView.postDelayed(()->{
            RectF searchRect = new RectF();
            RectF mediaBox = this.readerView.getPageNoZoomSize(((PageView) currentPageView).getPageNum());
            if(((PageView) currentPageView).page == null) {
                return;
            }
            IContextMenuShowListener listener = readerView.getContextMenuShowListener();
            if(listener == null) {
                return;
            }
            // searchRect starts empty, and RectF.union copies the other rectangle into an empty
            // one, so the result bounds every match. An empty list leaves it empty.
            for(RectF item : rectFS) {
                RectF frame = ((PageView) currentPageView).page.convertRectFromPage(this.readerView.isCropMode(), mediaBox.width(),
                        mediaBox.height(), item);
                if(searchRect == null) {
                    searchRect = frame;
                }
                else {
                    searchRect.union(frame);
                }
            }
            searchRect.set(searchRect.left * ((PageView) currentPageView).getScaleValue(), searchRect.top * ((PageView) currentPageView).getScaleValue(),
                    searchRect.right * ((PageView) currentPageView).getScaleValue(), searchRect.bottom * ((PageView) currentPageView).getScaleValue());
            TMathUtils.scaleRectF(searchRect, searchRect, 1.0f / ((PageView) currentPageView).getScaleValue());
            listener.showContextMenu(currentPageView, IContextMenuShowListener.ContextMenuType.SearchReplace, searchRect, null);
        }, 100);
    }

    /**
     * Closes the reader's context menu when a listener is set.
     */
    public void dismissContextMenu() {
        if(readerView == null) {
            return;
        }
        if(!(readerView instanceof CPDFReaderView)) {
            return;
        }
        CPDFReaderView readerView = (CPDFReaderView)this.readerView;
        IContextMenuShowListener listener = readerView.getContextMenuShowListener();
        if(listener == null) {
            return;
        }
        listener.dismissContextMenu();
    }



}
