/*
 * Tracks, draws and edits a text selection inside the focused edit text area of one page view. A
 * long press selects the word under the finger and opens a context menu. Dragging either drawn
 * handle, or running the separate drag-select gesture, turns two touch points into a new character
 * range. The selection is held twice: textSelections holds page-space pieces from the text area,
 * and selections holds the same pieces as view-space rectangles scaled by the page zoom, which
 * onDraw paints. The page object is loaded by a background job in onAttach, and the selection
 * methods return early until it arrives.
 */
package com.bririzo.ui.widget.selection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.edit.CPDFEditCharItem;
import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditManager;
import com.bririzo.core.edit.CPDFEditSelection;
import com.bririzo.core.edit.CPDFEditTextArea;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.edit.CPDFEditTextSelections;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.reader.ReaderInputController;
import com.bririzo.ui.utils.CPDFWorker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CPDFEditPageSelections implements IEditSelectionHelper {

    private CPDFDocument pdfDocument;
    private CPDFPage tpdfPage;
    private CPDFPageView pageView;

    /**
     * View-space rectangles rebuilt from textSelections at the current scale; onDraw paints them
     * and places the handles from them, and onTouchEvent takes drag endpoints from the first and
     * last entries.
     */
    private ArrayList<RectF> selections = new ArrayList<>();
    private Paint selectionPaint, bitmapPaint;
    /**
     * Handle rectangles written in onDraw and read on ACTION_DOWN to build the touch rectangles.
     * cancelSelections empties them, so the touch rectangles built from them are empty too and no
     * handle can be hit.
     */
    private RectF selectLeftRect = new RectF();
    private RectF selectRightRect = new RectF();
    private RectF selectLeftTouchRect = new RectF();
    private RectF selectRightTouchRect = new RectF();
    private Bitmap selectLeftBitmap;
    private Bitmap selectRightBitmap;
    /**
     * True while a handle drag is in progress; isTouchLeftSelectBar then decides which endpoint
     * the drag moves.
     */
    private boolean isReadySelect = false;
    private boolean isTouchLeftSelectBar = false;
    /**
     * Topmost and bottommost selection rectangles, found again on every draw to anchor the left
     * and right handles.
     */
    private RectF firstSelection = new RectF();
    private RectF lastSelection = new RectF();
    /**
     * Selection endpoints in page-view coordinates, passed to findSelections as the start and end
     * of the range.
     */
    private PointF firstPoint = new PointF();
    private PointF lastPoint = new PointF();
    /**
     * Side length in view pixels of each square handle.
     */
    private static final int SELECTION_BAR_WIDTH = 40;
    /**
     * Background job that loads tpdfPage; it is cancelled before it is replaced and again on
     * detach.
     */
    private CPDFWorker.Job<Boolean> getTextTask;
    private IEditSelectCallback selectCallback;
    private boolean isAttached = false;
    /**
     * Keeps onTouchEvent active after a long press even when no rectangles are left; only
     * cancelSelections resets it.
     */
    private boolean isLongpressProcess = false;
    /**
     * Set for the length of an onSelectTouchEvent gesture, so onTouchEvent ignores events while it
     * runs.
     */
    private boolean isSelectProcess = false;
    /**
     * Cleared during the drag-select gesture so no handles are drawn until the finger lifts.
     */
    private boolean isShowTouchBar = true;

    /**
     * Page-space selection pieces returned by the text area; getSelections hands out this list
     * itself.
     */
    private ArrayList<CPDFEditSelection> textSelections = new ArrayList<>();
    private CopyOnWriteArrayList<CPDFEditArea> editAreas;
    private CPDFEditArea currentFocusTextArea = null;
    /**
     * Character items at both ends of the last selection, kept so the no-argument updateSelections
     * can rebuild the rectangles at the current scale.
     */
    private CPDFEditCharItem lastStartItem = null;
    private CPDFEditCharItem lastEndItem = null;

    /**
     * The highlight starts as translucent black (alpha 0x33). It is replaced by the configured
     * select-text color only when the parent is a CPDFReaderView whose edit manager supplies a
     * config builder.
     */
    public CPDFEditPageSelections(Context context, CPDFPageView pageView) {
        this.pageView = pageView;
        selectionPaint = new Paint();
        selectionPaint.setAntiAlias(true);
        selectionPaint.setColor(0x33000000);
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        // Casts pageView to PageView, so the page view passed in must be one.
        ReaderView parentView = ((PageView) pageView).getParentView();
        CPDFEditConfig config = null;
        if (parentView != null && parentView instanceof CPDFReaderView) {
            CPDFEditManager editManager = ((CPDFReaderView) parentView).getEditManager();
            if (editManager != null) {
                CPDFEditConfig.Builder enableConfigBuilder = editManager.getEditConfigBuilder();
                if (enableConfigBuilder != null) {
                    config = enableConfigBuilder.build();
                }
            }
        }
        if (config != null) {
            selectionPaint.setColor(config.getSelectTextColor());
        }
    }

    /**
     * Returns the focused area only when the edit-area list has been set, the area is valid and it
     * is a text area. A null result makes every selection method below a no-op.
     */
    private CPDFEditTextArea getTextPage() {
        if (editAreas == null) {
            return null;
        }
        if (currentFocusTextArea == null || !currentFocusTextArea.isValid()) {
            return null;
        }
        if (!(currentFocusTextArea instanceof CPDFEditTextArea)) {
            return null;
        }
        return (CPDFEditTextArea) currentFocusTextArea;
    }

    /**
     * Turns page-view-local coordinates into parent coordinates by adding the page's left and top
     * offsets. The magnifier is shifted upward by ReaderInputController.bottomOffset.
     */
    private void updateMagnifier(float x, float y) {
        if (pageView == null) {
            return;
        }
        CPDFReaderView parentView = (CPDFReaderView) pageView.getParentView();
        if (parentView == null) {
            return;
        }
        float fx = x + pageView.getLeft();
        float fy = y + pageView.getTop();
        parentView.updateMagnifier(fx, fy, 0, -ReaderInputController.bottomOffset);
    }

    /**
     * Acts only when the parent is a CPDFReaderView with a context-menu listener; without a
     * listener nothing is cleared either. Cancelling clears the end items and the view rectangles,
     * but leaves textSelections alone.
     */
    private void dismissContentMenu(boolean cancelSelection) {
        if (pageView == null) {
            return;
        }
        ReaderView parentView = pageView.getParentView();
        if (parentView != null && parentView instanceof CPDFReaderView) {
            IContextMenuShowListener contextMenuShowListener = ((CPDFReaderView) parentView).getContextMenuShowListener();
            if (contextMenuShowListener == null) {
                return;
            }
            if (cancelSelection) {
                lastStartItem = null;
                lastEndItem = null;
                if (selections != null && !selections.isEmpty()) {
                    selections.clear();
                }
            }
            contextMenuShowListener.dismissContextMenu();
        }
    }

    /**
     * Does nothing for a missing or detached anchor. Otherwise it places the popup at the anchor's
     * screen position, 2 pixels lower.
     */
    private void showPopupwindow(PopupWindow popupWindow, View anchorView) {
        if (anchorView == null || !anchorView.isAttachedToWindow()) {
            return;
        }
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, location[0], location[1] + 2);
    }

    public void setPDFDocument(CPDFDocument pdfDocument) {
        this.pdfDocument = pdfDocument;
    }

    public void setEditArea(CopyOnWriteArrayList<CPDFEditArea> areaList) {
        this.editAreas = areaList;
    }

    /**
     * Paints every rectangle and picks the smallest top and the largest bottom; on a tie the
     * earlier rectangle is kept. For rectangles with tops 100 and 50, the second one becomes
     * firstSelection.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (selections != null && selections.size() > 0) {
            firstSelection.setEmpty();
            lastSelection.setEmpty();
            for (RectF rect : selections) {
                if (firstSelection.isEmpty()) {
                    firstSelection.set(rect);
                } else if (firstSelection.top > rect.top) {
                    firstSelection.set(rect);
                }

                if (lastSelection.isEmpty()) {
                    lastSelection.set(rect);
                } else if (lastSelection.bottom < rect.bottom) {
                    lastSelection.set(rect);
                }

                canvas.drawRect(rect, selectionPaint);
            }

            // The left handle is a 40-pixel square hanging below and to the left of the first
            // rectangle's bottom-left corner. The right handle hangs below and to the right of the
            // last rectangle's bottom-right corner.
            if (isShowTouchBar) {
                float leftX = firstSelection.left;
                float leftY = firstSelection.bottom;
                selectLeftRect.set(leftX - SELECTION_BAR_WIDTH, leftY, leftX, leftY + SELECTION_BAR_WIDTH);

                float rightX = lastSelection.right;
                float rightY = lastSelection.bottom;
                selectRightRect.set(rightX, rightY, rightX + SELECTION_BAR_WIDTH, rightY + SELECTION_BAR_WIDTH);

                // Bitmaps come from updateSelectDrawableRes and are drawn only while they are
                // loaded and not recycled.
                if (selectLeftBitmap != null && !selectLeftBitmap.isRecycled()) {
                    canvas.drawBitmap(selectLeftBitmap, null, selectLeftRect, bitmapPaint);
                }

                if (selectRightBitmap != null && !selectRightBitmap.isRecycled()) {
                    canvas.drawBitmap(selectRightBitmap, null, selectRightRect, bitmapPaint);
                }
            }
        }
    }

    public CPDFEditArea getCurrentFocusTextArea() {
        return currentFocusTextArea;
    }

    public void setCurrentFocusTextArea(CPDFEditArea currentFocusTextArea) {
        this.currentFocusTextArea = currentFocusTextArea;
    }

    /**
     * The incoming point is in zoomed view coordinates and is divided by the scale before page
     * conversion. At scale 2, a press at (300,400) becomes (150,200). Returns true only when a
     * word selection was made and shown.
     */
    @Override
    public boolean onLongPress(float pdfPX, float pdfPY) {
        if (pageView == null) {
            return false;
        }
        if (tpdfPage == null || !tpdfPage.isValid()) {
            return false;
        }
        CPDFEditTextArea textPage = getTextPage();
        if (textPage == null || !textPage.isValid()) {
            return false;
        }
        ReaderView parentView = ((PageView) pageView).getParentView();
        if (parentView == null) {
            return false;
        }
        isShowTouchBar = true;
        // Rectangles are cleared before the remaining checks, so a later early return leaves
        // nothing highlighted.
        selections.clear();
        float scaleFactor = (((PageView) pageView).getScaleValue());
        RectF pageNoZoomSize = parentView.getPageNoZoomSize(((PageView) pageView).getPageNum());
        if(pageNoZoomSize.isEmpty()) {
            return false;
        }
        ReaderView readerView = ((PageView) pageView).getParentView();
        if (readerView != null && readerView instanceof CPDFReaderView) {
            CPDFReaderView cpdfReaderView = (CPDFReaderView) readerView;
            PointF scaleFactorFirstPoint = new PointF(pdfPX / scaleFactor, pdfPY / scaleFactor);
            PointF pointF = tpdfPage.convertPointToPage(cpdfReaderView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(),
                    scaleFactorFirstPoint);

            CPDFEditSelection textWordAtPos = textPage.getSelectionForWordPos(pointF.x, pointF.y);
            if (textWordAtPos == null || textWordAtPos.getRectF() == null) {
                return false;
            }
            // Rejects word boxes that are under one unit wide or high.
            if (Math.abs(textWordAtPos.getRectF().width()) < 1 || Math.abs(textWordAtPos.getRectF().height()) < 1) {
                return false;
            }
            // The word box goes back through the same unzoomed page size and crop mode, then is
            // multiplied by the scale to reach view coordinates.
            RectF selectionViewRect = tpdfPage.convertRectFromPage(cpdfReaderView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(),
                    textWordAtPos.getRectF());
            TMathUtils.scaleRectF(selectionViewRect, selectionViewRect, scaleFactor);
            selections.add(selectionViewRect);
            textSelections.clear();
            textSelections.add(textWordAtPos);
            // Recording both end items lets updateSelections() redraw this word later at another
            // scale.
            lastStartItem = textPage.getEditCharItemFromPlace(textWordAtPos.getBeginPlace());
            lastEndItem = textPage.getEditCharItemFromPlace(textWordAtPos.getEndPlace());
            pageView.invalidate();

            showContextMenu();
            // Handle drags will hide the menu on start and show it again on end. Every method
            // returns false, so onTouchEvent never cancels the selection after a drag made through
            // this callback.
            setISelectCallback(new IEditSelectCallback() {
                @Override
                public boolean startSelect(CPDFPage page, List<CPDFEditSelection> selections) {
                    dismissContentMenu(false);
                    return false;
                }

                @Override
                public boolean selecting(CPDFPage page, List<CPDFEditSelection> selections) {
                    return false;
                }

                @Override
                public boolean endSelecting(CPDFPage page, List<CPDFEditSelection> selections) {
                    showContextMenu();
                    return false;
                }
            });
            isLongpressProcess = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Yields to the drag-select gesture while it runs.
        if (isSelectProcess) {
            return false;
        }
        // Handles touches only when a selection is drawn, a long press has happened, or a handle
        // drag is already armed.
        if ((selections != null && selections.size() > 0) || isLongpressProcess || isReadySelect) {
            if (pageView == null) {
                return false;
            }
            CPDFReaderView parentView = (CPDFReaderView) pageView.getParentView();
            if (parentView == null) {
                return false;
            }
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // Endpoints restart from list order rather than the sorted onDraw order: the left
                // edge of the first rectangle and the right edge of the last, both at vertical
                // centre.
                int size = selections.size();
                if (size > 0) {
                    RectF firstRect = selections.get(0);
                    firstPoint.set(firstRect.left, firstRect.centerY());
                    RectF lastRect = selections.get(size - 1);
                    lastPoint.set(lastRect.right, lastRect.centerY());
                }
                boolean isTouch = false;
                // Touch areas are twice the size of the drawn handles
                float selectLeftWidth = selectLeftRect.width();
                // A 40x40 handle at (60,100)-(100,140) has centre (80,120), which gives the touch
                // area (40,80)-(120,160).
                float selectLeftHeight = selectLeftRect.height();
                float selectLeftX = selectLeftRect.centerX();
                float selectLeftY = selectLeftRect.centerY();
                selectLeftTouchRect.set(selectLeftX - selectLeftWidth, selectLeftY - selectLeftHeight,
                        selectLeftX + selectLeftWidth, selectLeftY + selectLeftHeight);
                float selectRightWidth = selectRightRect.width();
                float selectRightHeight = selectRightRect.height();
                float selectRightX = selectRightRect.centerX();
                float selectRightY = selectRightRect.centerY();
                selectRightTouchRect.set(selectRightX - selectRightWidth, selectRightY - selectRightHeight,
                        selectRightX + selectRightWidth, selectRightY + selectRightHeight);
                // When both touch areas contain the point, the left handle wins.
                if (selectLeftTouchRect.contains(event.getX(), event.getY())) {
                    isReadySelect = true;
                    isTouchLeftSelectBar = true;
                    parentView.showMagnifierWindow();
                    isTouch = true;
                } else if (selectRightTouchRect.contains(event.getX(), event.getY())) {
                    isReadySelect = true;
                    isTouchLeftSelectBar = false;
                    parentView.showMagnifierWindow();
                    isTouch = true;
                } else {
                    isReadySelect = false;
                }
                if (selectCallback != null && isTouch) {
                    selectCallback.startSelect(tpdfPage, textSelections);
                }
                // ACTION_DOWN is consumed only on a handle hit. A miss returns false and keeps the
                // selection.
                return isReadySelect;
            } else if (isReadySelect && action == MotionEvent.ACTION_MOVE) {
                float x = event.getX();
                float y = event.getY();
                // The sampled point is moved 20 pixels up and 20 pixels toward the inside of the
                // selection from the finger: to the right for the left handle, to the left for the
                // right handle.
                if (isTouchLeftSelectBar) {
                    firstPoint.set(x + 20, y - 20);
                    updateMagnifier(x + 20, y - 20);
                } else {
                    lastPoint.set(x - 20, y - 20);
                    updateMagnifier(x - 20, y - 20);
                }
                // findSelections rebuilds both lists from the two endpoints.
                findSelections(firstPoint, lastPoint, true);
                if (selectCallback != null) {
                    selectCallback.selecting(tpdfPage, textSelections);
                }
                pageView.invalidate();
                return true;
            } else if (isReadySelect && (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
                // The selection stays after the drag unless the callback's endSelecting returns
                // true.
                parentView.dismissMagnifierWindow();
                if (selectCallback != null) {
                    if (selectCallback.endSelecting(tpdfPage, textSelections)) {
                        cancelSelections(false);
                    }
                }
                return true;
            }
            // Reached by any other event, such as a move that follows a missed ACTION_DOWN. It
            // clears only the view rectangles; textSelections and the end items remain.
            selections.clear();
            pageView.invalidate();
            return false;
        }
        return false;
    }

    @Override
    public void setISelectCallback(IEditSelectCallback callback) {
        this.selectCallback = callback;
    }

    /**
     * Runs a press-and-drag selection. ACTION_DOWN sets both points to the touch, so
     * findSelections returns without change because the points are less than one unit apart. MOVE
     * then extends the range from the fixed start.
     */
    @Override
    public boolean onSelectTouchEvent(MotionEvent event, IEditSelectCallback callback) {
        if (pageView == null) {
            return false;
        }
        CPDFReaderView parentView = (CPDFReaderView) pageView.getParentView();
        if (parentView == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isSelectProcess = true;
                // Handles stay hidden until the gesture ends.
                isShowTouchBar = false;
                firstPoint.set(event.getX(), event.getY());
                lastPoint.set(event.getX(), event.getY());
                findSelections(firstPoint, lastPoint, true);
                parentView.showMagnifierWindow();
                updateMagnifier(event.getX(), event.getY());
                pageView.invalidate();
                if (callback != null) {
                    callback.startSelect(tpdfPage, textSelections);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // The final recompute and endSelecting run only when a callback was given.
                // Returning false when no rectangles exist tells the caller that nothing is
                // selected.
                isSelectProcess = false;
                parentView.dismissMagnifierWindow();
                if (callback != null) {
                    findSelections(firstPoint, lastPoint, true);
                    if (callback.endSelecting(tpdfPage, textSelections)) {
                        cancelSelections(false);
                    }
                }
                isShowTouchBar = true;
                if (selections.isEmpty()) {
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                lastPoint.set(event.getX(), event.getY());
                findSelections(firstPoint, lastPoint, true);
                updateMagnifier(event.getX(), event.getY());
                if (callback != null) {
                    callback.selecting(tpdfPage, textSelections);
                }
                pageView.invalidate();
                break;
            // Unhandled actions return false; DOWN, MOVE, UP and CANCEL return true unless the
            // early exit above is taken.
            default:
                return false;
        }
        return true;
    }

    /**
     * With fromTouch the points are view coordinates, divided by the scale and then converted to
     * page space; at scale 2, (200,300) becomes (100,150). Without fromTouch they are taken as
     * page coordinates already. The character items found at each point go to updateSelections.
     */
    public void findSelections(PointF startPoint, PointF endPoint, boolean fromTouch) {
        if (pageView == null) {
            return;
        }
        if (tpdfPage == null || !tpdfPage.isValid()) {
            return;
        }
        if (startPoint == null || endPoint == null) {
            return;
        }
        CPDFEditTextArea textPage = getTextPage();
        if (textPage == null || !textPage.isValid()) {
            return;
        }
        ReaderView parentView = ((PageView) pageView).getParentView();
        if (parentView == null) {
            return;
        }
        float scaleFactor = (((PageView) pageView).getScaleValue());
        float invertScale = 1f / scaleFactor;
        PointF startPage = new PointF();
        PointF endPage = new PointF();
        RectF pageNoZoomSize = parentView.getPageNoZoomSize(((PageView) pageView).getPageNum());
        if (pageNoZoomSize.isEmpty()) {
            return;
        }
        if (fromTouch) {
            TMathUtils.scalePointF(startPoint, startPage, invertScale);
            TMathUtils.scalePointF(endPoint, endPage, invertScale);
            startPage = tpdfPage.convertPointToPage(parentView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), startPage);
            endPage = tpdfPage.convertPointToPage(parentView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), endPage);
        } else {
            startPage.set(startPoint);
            endPage.set(endPoint);
        }
        // Points less than one unit apart on both axes leave the current selection unchanged.
        if (Math.abs(startPage.x - endPage.x) < 1 && Math.abs(startPage.y - endPage.y) < 1) {
            return;
        }
        // If either lookup returns null, updateSelections returns early and the previous selection
        // stays.
        CPDFEditCharItem startChar = textPage.selectCharItemAtPos(startPage.x, startPage.y);
        CPDFEditCharItem endChar = textPage.selectCharItemAtPos(endPage.x, endPage.y);

        updateSelections(textPage, startChar, endChar);
    }

    /**
     * Rebuilds from the stored end items at the current scale; does nothing if they are missing.
     */
    @Override
    public void updateSelections() {
        updateSelections(getTextPage(), lastStartItem, lastEndItem);
    }

    public void updateSelections(CPDFEditTextArea textPage, CPDFEditCharItem startChar, CPDFEditCharItem endChar) {
        if (pageView == null) {
            return;
        }
        if (tpdfPage == null || !tpdfPage.isValid()) {
            return;
        }
        if (startChar == null || endChar == null) {
            return;
        }
        if (textPage == null || !textPage.isValid()) {
            return;
        }
        ReaderView parentView = ((PageView) pageView).getParentView();
        if (parentView == null) {
            return;
        }
        // textSelections is refilled before the page-size check below, so an empty page size
        // leaves new page selections beside old view rectangles.
        textSelections.clear();
        List<CPDFEditSelection> currentAreaSelections = textPage.getCurrentAreaSelections(startChar.getPlace(), endChar.getPlace());
        // Items are fetched again from their places so the stored ends come from the text area. A
        // null place stores null, and the no-argument updateSelections then does nothing.
        lastStartItem = startChar.getPlace() == null ? null : textPage.getEditCharItemFromPlace(startChar.getPlace());
        lastEndItem = endChar.getPlace() == null ? null : textPage.getEditCharItemFromPlace(endChar.getPlace());
        if (currentAreaSelections != null) {
            textSelections.addAll(currentAreaSelections);
        }
        float scaleFactor = (((PageView) pageView).getScaleValue());
        RectF pageNoZoomSize = parentView.getPageNoZoomSize(((PageView) pageView).getPageNum());
        if(pageNoZoomSize.isEmpty()) {
            return;
        }
        selections.clear();
        // Each page rectangle is converted at the unzoomed page size and then multiplied by the
        // current scale.
        for (CPDFEditSelection selection : textSelections) {
            RectF rectF = selection.getRectF();
            RectF selectionViewRect = tpdfPage.convertRectFromPage(parentView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(),
                    rectF);
            TMathUtils.scaleRectF(selectionViewRect, selectionViewRect, scaleFactor);
            selections.add(selectionViewRect);
        }
        if (pageView != null) {
            pageView.invalidate();
        }
    }

    /**
     * Marks the helper attached even without a document. Page loading runs as a job; cancelling
     * the previous job first means a new job starts for each attach. Until the job assigns
     * tpdfPage, the touch and selection methods return early.
     */
    @Override
    public void onAttach() {
        isAttached = true;
        if (pdfDocument == null) {
            return;
        }
        if (pageView != null) {
            ReaderView parentView = pageView.getParentView();
            if (parentView != null) {
                parentView.cancelJob(getTextTask);
                getTextTask = new CPDFWorker.Job<Boolean>() {
                    @Override
                    public Boolean doInBackground() {
                        tpdfPage = pdfDocument.pageAtIndex(((PageView) pageView).getPageNum());
                        return tpdfPage != null;
                    }
                };
                parentView.equeueJob(getTextTask);
            }
        }
    }

    /**
     * Cancels loading and drops the page and both selection lists. The end items and the callback
     * are kept.
     */
    @Override
    public void onDetach() {
        isAttached = false;
        if (pageView != null) {
            ReaderView parentView = pageView.getParentView();
            if (parentView != null) {
                parentView.cancelJob(getTextTask);
            }
        }
        tpdfPage = null;
        selections.clear();
        textSelections.clear();
    }

    @Override
    public boolean isAttached() {
        return isAttached;
    }

    /**
     * With false, everything is cleared: rectangles, page selections, the callback, the handle
     * rectangles and the end items. With true, the selection stays drawn and only the menu is
     * dismissed.
     */
    @Override
    public void cancelSelections(boolean isConvertToAnno) {
        isLongpressProcess = false;
        if (!isConvertToAnno) {
            if (selections != null && selections.size() > 0) {
                selections.clear();
                pageView.invalidate();
            }
            selectCallback = null;
            textSelections.clear();
            selectLeftRect.setEmpty();
            selectRightRect.setEmpty();
        }
        dismissContentMenu(!isConvertToAnno);
    }

    /**
     * Recycles the old handle bitmaps before decoding new ones. Decoding needs pageView; without
     * it both bitmaps stay null and onDraw skips the handles.
     */
    @Override
    public void updateSelectDrawableRes(int selectLeftBarId, int selectRightBarId) {
        if (selectLeftBitmap != null && !selectLeftBitmap.isRecycled()) {
            selectLeftBitmap.recycle();
            selectLeftBitmap = null;
        }
        if (selectRightBitmap != null && !selectRightBitmap.isRecycled()) {
            selectRightBitmap.recycle();
            selectRightBitmap = null;
        }
        if (pageView != null) {
            selectLeftBitmap = BitmapFactory.decodeResource(pageView.getResources(), selectLeftBarId);
            selectRightBitmap = BitmapFactory.decodeResource(pageView.getResources(), selectRightBarId);
        }
    }

    /**
     * Takes the given rectangles as view coordinates without scaling. It empties textSelections,
     * so the menu and callbacks then receive no page selections.
     */
    @Override
    public void setSelections(ArrayList<RectF> selections) {
        this.selections.clear();
        this.selections.addAll(selections);
        textSelections.clear();
    }

    /**
     * Returns the live list, which later selection changes modify.
     */
    @Override
    public List<CPDFEditSelection> getSelections() {
        return textSelections;
    }

    /**
     * The menu anchor is the union of all rectangles divided by the scale. For (10,10,50,20) and
     * (0,30,40,40) at scale 2, the union (0,10,50,40) becomes (0,5,25,20). Nothing is shown
     * without a listener, rectangles, a non-empty union or a valid text area.
     */
    public void showContextMenu() {
        if (pageView == null) {
            return;
        }
        ReaderView parentView = pageView.getParentView();
        if (parentView != null && parentView instanceof CPDFReaderView) {
            IContextMenuShowListener contextMenuShowListener = ((CPDFReaderView) parentView).getContextMenuShowListener();
            if (contextMenuShowListener == null) {
                return;
            }
            if (selections != null && selections.size() > 0) {
                RectF menuRectF = null;
                for (RectF rect : selections) {
                    if (menuRectF == null) {
                        menuRectF = new RectF(rect);
                    } else {
                        menuRectF.union(rect);
                    }
                }
                if (menuRectF != null && !menuRectF.isEmpty()) {
                    CPDFEditTextArea textPage = getTextPage();
                    if (textPage == null || !textPage.isValid()) {
                        return;
                    }
                    float scaleFactor = (((PageView) pageView).getScaleValue());
                    TMathUtils.scaleRectF(menuRectF, menuRectF, (1 / scaleFactor));
                    CPDFEditTextSelections cpdfEditSelections = new CPDFEditTextSelections(pageView, textPage, getSelections());
                    contextMenuShowListener.showContextMenu(pageView, IContextMenuShowListener.ContextMenuType.EditSelectText, menuRectF,
                            cpdfEditSelections);
                    // The page view enters edit-select mode only after the menu has been
                    // requested.
                    pageView.setEditSelectMode();
                }
            }
        }
    }
}
