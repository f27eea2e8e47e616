/*
 * Keeps and draws a text selection on one PDF page view, made either by a long press on a word or
 * by a free drag, and lets the user stretch it by dragging a head or tail handle. onAttach loads
 * the page object in a background job on the reader view, and every lookup returns early until
 * that job has set tpdfPage. Touch points arrive in page-view pixels. They are divided by the page
 * view's scale and converted into page space for the text queries, and the returned text
 * rectangles are converted back and multiplied by the scale for drawing. Two lists hold the state:
 * the text selections handed to ISelectCallback, and the view-space rectangles that onDraw paints
 * and that position the handles and the context menu.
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
import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditManager;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextPage;
import com.bririzo.core.page.CPDFTextRange;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.R;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFWorker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Handles text selection on a single page view.
 */
public class CPDFPageSelections implements ISelectionHelper {

    private static final String TAG = "TPageSelections";

    /**
     * Side length in view pixels of each square handle bitmap; onTouchEvent uses half of it (20,
     * by integer division) to offset the dragged point.
     */
    private static final int SELECTION_BAR_WIDTH = 40;

    private CPDFPageView pageView;

    private CPDFPage tpdfPage;

    /**
     * Pending job that loads tpdfPage, kept so that a later onAttach or onDetach can cancel a load
     * that has not finished yet.
     */
    private CPDFWorker.Job<Boolean> getTextTask;

    /**
     * Fills each selection rectangle; its color comes from the edit config or the translucent
     * default.
     */
    private Paint selectionPaint;

    private Paint bitmapPaint;

    /**
     * View-space rectangles where onDraw last placed the head and tail handles; cancelSelections
     * empties them, and onTouchEvent enlarges them into hit areas.
     */
    private RectF selectLeftRect = new RectF();
    private RectF selectRightRect = new RectF();

    /**
     * Hit area for the head handle: twice the drawn handle's width and height around the same
     * center, so a touch just outside the bitmap still grabs it.
     */
    private RectF selectLeftTouchRect = new RectF();

    private RectF selectRightTouchRect = new RectF();

    /**
     * Handle bitmaps, decoded once in the constructor and scaled into selectLeftRect and
     * selectRightRect when drawn.
     */
    private Bitmap selectLeftBitmap;

    private Bitmap selectRightBitmap;

    /*True while one of the select bars (head or tail) is being dragged*/
    private boolean isReadySelect = false;

    /**
     * Which end the current handle drag moves: true for the head, false for the tail; only read
     * while isReadySelect is set.
     */
    private boolean isTouchLeftSelectBar = false;

    /*Topmost selected rectangle, anchors the left select bar*/
    private RectF firstSelection = new RectF();

    /*Bottommost selected rectangle, anchors the right select bar*/
    private RectF lastSelection = new RectF();

    /**
     * Head anchor, in page-view pixels, passed to findSelections; lastPoint below is the tail
     * anchor.
     */
    private PointF firstPoint = new PointF();

    private PointF lastPoint = new PointF();

    private ISelectCallback selectCallback;

    private CPDFDocument pdfDocument;

    private boolean isAttached = false;

    /**
     * Set by onLongPress and cleared only by cancelSelections; while it is set, onTouchEvent keeps
     * handling touches even when no rectangles remain.
     */
    private boolean isLongpressProcess = false;

    /**
     * True from ACTION_DOWN to ACTION_UP or ACTION_CANCEL in onSelectTouchEvent; onTouchEvent
     * returns false during that time, so the handle path cannot move the anchors during a free
     * drag.
     */
    private boolean isSelectProcess = false;

    /**
     * Hidden while a free drag builds the selection; shown again when the drag ends and on each
     * long press.
     */
    private boolean isShowTouchBar = true;

    /**
     * Takes the highlight color and the handle drawables from the reader's edit config when the
     * parent is a CPDFReaderView that has an edit manager and a builder; otherwise it uses a
     * translucent black and the default icons.
     */
    public CPDFPageSelections(Context context, CPDFPageView pageView) {
        this.pageView = pageView;
        selectionPaint = new Paint();
        selectionPaint.setAntiAlias(true);
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        CPDFEditConfig TEditConfig = null;
        ReaderView pdfReaderView = pageView.getParentView();
        if (null != pdfReaderView && pdfReaderView instanceof CPDFReaderView) {
            CPDFEditManager TEditManager = ((CPDFReaderView) pdfReaderView).getEditManager();
            if (null != TEditManager) {
                CPDFEditConfig.Builder builder = TEditManager.getEditConfigBuilder();
                if (null != builder) {
                    TEditConfig = builder.build();
                }
            }
        }
        if (null == TEditConfig) {
            // ARGB value: black with alpha 0x33, so the text shows through the highlight.
            selectionPaint.setColor(0x33000000);
            selectLeftBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_select_left);
            selectRightBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_select_right);
        } else {
            selectionPaint.setColor(TEditConfig.getSelectTextColor());
            int leftRes = TEditConfig.getSelectLeftDrawableRes();
            int rightRes = TEditConfig.getSelectRightDrawableRes();
            // A drawable id of 0 in the config means none was set, so the matching default icon is
            // used instead.
            if (0 == leftRes) {
                leftRes = R.drawable.ic_select_left;
            }
            if (0 == rightRes) {
                rightRes = R.drawable.ic_select_right;
            }
            selectLeftBitmap = BitmapFactory.decodeResource(context.getResources(), leftRes);
            selectRightBitmap = BitmapFactory.decodeResource(context.getResources(), rightRes);
        }
    }

    /**
     * Returns null until the onAttach job has assigned tpdfPage, and again after onDetach.
     */
    private CPDFTextPage getTextPage() {
        if (tpdfPage == null) {
            return null;
        }
        return tpdfPage.getTextPage();
    }

    /**
     * Maps a view point to page space by dividing it by the zoom scale and then calling
     * convertPointToPage with the unzoomed page size and crop mode; it then asks for the word at
     * that spot. For example, with scale 2 a touch at (300, 100) becomes (150, 50) before
     * conversion. An empty array is turned into null, so callers test only one case.
     */
    private CPDFTextSelection[] getTextSelection(float x, float y) {
        if (tpdfPage == null) {
            return null;
        }
        if (pageView == null) {
            return null;
        }

        if (getTextPage() == null) {
            return null;
        }

        CPDFReaderView cpdfReaderView = (CPDFReaderView) pageView.getParentView();
        if (null == cpdfReaderView) {
            return null;
        }
        float scale = pageView.getScaleValue();
        RectF pageSize = cpdfReaderView.getPageNoZoomSize(pageView.getPageNum());
        // An empty unzoomed size means the page layout is not known yet, so there is nothing to
        // convert against.
        if (pageSize.isEmpty()) {
            return null;
        }
        PointF t = tpdfPage.convertPointToPage(cpdfReaderView.isCropMode(), pageSize.width(), pageSize.height(), new PointF(x / scale, y / scale));
        CPDFTextSelection[] wordSelections = getTextPage().getSelectionForWordPos(t);
        if (wordSelections == null || wordSelections.length == 0) {
            return null;
        }
        return wordSelections;
    }

    /**
     * Calculate the rectangle of the selected text
     */
    private RectF convertRectFromTextSelection(CPDFTextSelection textSelection) {
        if (tpdfPage == null) {
            return null;
        }
        if (pageView == null) {
            return null;
        }

        if (getTextPage() == null) {
            return null;
        }

        CPDFReaderView cpdfReaderView = (CPDFReaderView) pageView.getParentView();
        if (null == cpdfReaderView) {
            return null;
        }
        float scale = pageView.getScaleValue();
        RectF pageSize = cpdfReaderView.getPageNoZoomSize(pageView.getPageNum());
        if (pageSize.isEmpty()) {
            return null;
        }
        RectF rect = tpdfPage.convertRectFromPage(cpdfReaderView.isCropMode(), pageSize.width(), pageSize.height(), textSelection.getRectF());
        TMathUtils.scaleRectF(rect, rect, scale);
        return rect;
    }

    /**
     * Calculate the rectangle of the selected text
     */
    private RectF convertRectFromTextSelection(List<CPDFTextSelection> selections) {
        if (selections == null || selections.isEmpty()) {
            return null;
        }

        CPDFTextSelection firstSelection = selections.get(0);
        if (firstSelection == null || !firstSelection.isValid()) {
            return null;
        }
        RectF rectF = convertRectFromTextSelection(firstSelection);
        return rectF;
    }

    /**
     * Installs the default callback: it hides the menu when a handle drag starts and reopens it at
     * the selection when the drag ends. Every method returns false, so endSelecting never leads to
     * cancelSelections and the selection stays.
     */
    private void setISelectionCallback() {
        setISelectCallback(new ISelectCallback() {
            @Override
            public boolean startSelect(CPDFPage pdPage, List<CPDFTextSelection> selection) {
                dismissContentMenu();
                return false;
            }

            @Override
            public boolean selecting(CPDFPage pdPage, List<CPDFTextSelection> selection) {
                return false;
            }

            @Override
            public boolean endSelecting(CPDFPage pdPage, List<CPDFTextSelection> selection) {
                RectF rectF = convertRectFromTextSelection(selection);
                showEditMenu(rectF);
                return false;
            }
        });
    }

    /**
     * A null rectangle, from a failed conversion, shows nothing; otherwise the menu is requested
     * at the rectangle's center.
     */
    private void showEditMenu(RectF rectF) {
        if (null == rectF) {
            return;
        }
        PointF mid = new PointF((rectF.left + rectF.right) / 2, (rectF.top + rectF.bottom) / 2);
        showContextMenu(mid.x, mid.y);
    }

    /**
     * Adds the page view's left and top offsets, so the magnifier receives coordinates in the
     * reader view rather than in the page view.
     */
    private void updateMagnifier(float x, float y) {
        if (null == pageView) {
            return;
        }
        CPDFReaderView cpdfReaderView = (CPDFReaderView) pageView.getParentView();
        if (null == cpdfReaderView) {
            return;
        }
        float newX = x + pageView.getLeft();
        float newY = y + pageView.getTop();
        cpdfReaderView.updateMagnifier(newX, newY);
    }

    /**
     * The menu is positioned by the union of all selection rectangles; x and y are only stored as
     * the touch position. The union is divided by the scale back to unzoomed size before it is
     * passed to the listener. Nothing happens when there is no listener, no rectangle, or the
     * union is empty.
     */
    private void showContextMenu(float x, float y) {
        if (null == pageView) {
            return;
        }
        ReaderView readerView = pageView.getParentView();
        if (null != readerView && readerView instanceof CPDFReaderView) {
            IContextMenuShowListener contextMenuShowListener = ((CPDFReaderView) readerView).getContextMenuShowListener();
            if (null == contextMenuShowListener) {
                return;
            }

            if (null != selections && selections.size() > 0) {
                RectF unionRectF = null;
                for (RectF rectF : selections) {
                    if (null == unionRectF) {
                        unionRectF = new RectF(rectF);
                    } else {
                        unionRectF.union(rectF);
                    }
                }
                if (unionRectF == null || unionRectF.isEmpty()) {
                    return;
                }
                pageView.setTouchPosition(new PointF(x, y));
                TMathUtils.scaleRectF(unionRectF, unionRectF, 1f / pageView.getScaleValue());
                contextMenuShowListener.showContextMenu(pageView, IContextMenuShowListener.ContextMenuType.SelectText, unionRectF);
            }
        }
    }

    private void dismissContentMenu() {
        if (null == pageView) {
            return;
        }
        ReaderView readerView = pageView.getParentView();
        if (null != readerView && readerView instanceof CPDFReaderView) {
            IContextMenuShowListener contextMenuShowListener = ((CPDFReaderView) readerView).getContextMenuShowListener();
            if (null == contextMenuShowListener) {
                return;
            }
            contextMenuShowListener.dismissContextMenu();
        }
    }

    /**
     * Shows the popup at the anchor's screen position, 2 pixels below its top, and only when the
     * anchor is attached to a window.
     */
    private void showPopupwindow(PopupWindow popupWindow, View anchor) {
        if (anchor != null && anchor.isAttachedToWindow()) {
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], location[1] + 2);
        }
    }

    public void setPDFDocument(CPDFDocument pdfDocument) {
        this.pdfDocument = pdfDocument;
    }

    /**
     * A single pass paints every rectangle and tracks the one with the smallest top as
     * firstSelection and the one with the largest bottom as lastSelection; on a tie the earlier
     * rectangle is kept. The handle rectangles stored here are the ones onTouchEvent hit-tests, so
     * touches are matched against the last drawn frame.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (null == selections || selections.size() <= 0) {
            return;
        }
        firstSelection.setEmpty();
        lastSelection.setEmpty();
        for (RectF rectF : selections) {
            if (firstSelection.isEmpty()) {
                firstSelection.set(rectF);
            } else if (firstSelection.top > rectF.top) {
                firstSelection.set(rectF);
            }
            if (lastSelection.isEmpty()) {
                lastSelection.set(rectF);
            } else if (lastSelection.bottom < rectF.bottom) {
                lastSelection.set(rectF);
            }
            canvas.drawRect(rectF, selectionPaint);
        }
        if (isShowTouchBar) {
            // The head handle hangs below and to the left of the top rectangle: with left 100 and
            // bottom 200 it occupies (60, 200, 100, 240). The tail handle hangs below and to the
            // right of the bottom rectangle.
            selectLeftRect.set(firstSelection.left - SELECTION_BAR_WIDTH, firstSelection.bottom, firstSelection.left, firstSelection.bottom + SELECTION_BAR_WIDTH);
            selectRightRect.set(lastSelection.right, lastSelection.bottom, lastSelection.right + SELECTION_BAR_WIDTH, lastSelection.bottom + SELECTION_BAR_WIDTH);
            canvas.drawBitmap(selectLeftBitmap, null, selectLeftRect, bitmapPaint);
            canvas.drawBitmap(selectRightBitmap, null, selectRightRect, bitmapPaint);
        }
    }

    /**
     * Rectangles in page-view pixels at the current scale, drawn as they are by onDraw;
     * textSelections holds the text objects that are passed to callbacks.
     */
    private ArrayList<RectF> selections = new ArrayList<>();

    private ArrayList<CPDFTextSelection> textSelections = new ArrayList<>();

    /**
     * Long press event
     */
    @Override
    public boolean onLongPress(float x, float y) {
        CPDFTextSelection[] wordSelections = getTextSelection(x, y);
        if (wordSelections == null || wordSelections.length == 0) {
            return false;
        } else {
            isShowTouchBar = true;
            isLongpressProcess = true;
            setISelectionCallback();
            textSelections.clear();
            selections.clear();
            for (int i = 0; i < wordSelections.length; i++) {
                RectF rectF = convertRectFromTextSelection(wordSelections[i]);
                if (null == rectF) {
                    continue;
                }
                textSelections.add(wordSelections[i]);
                selections.add(rectF);
            }

            if (null != pageView) {
                pageView.invalidate();
            }

            if (selections.size() > 0) {
                showEditMenu(selections.get(0));
            }
            return true;
        }
    }

    /**
     * Handles dragging a handle of an existing selection. Touches are ignored during a free drag,
     * and also when nothing is drawn, no long press is active and no handle is being dragged.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isSelectProcess) {
            return false;
        }
        if (null == selections || selections.size() <= 0) {
            if (!isLongpressProcess) {
                if (!isReadySelect) {
                    return false;
                }
            }
        }
        if (null == pageView) {
            return false;
        }
        CPDFReaderView readerView = (CPDFReaderView) pageView.getParentView();
        if (null == readerView) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Resets the anchors to the current selection's ends: the left edge of the first
                // rectangle and the right edge of the last one, both at vertical center. Dragging
                // one handle then leaves the other end fixed. First and last here follow list
                // order, not position.
                if (selections.size() > 0) {
                    this.firstPoint.set(selections.get(0).left, selections.get(0).centerY());
                    this.lastPoint.set(selections.get(selections.size() - 1).right, selections.get(selections.size() - 1).centerY());
                }

                boolean readySelect = false;
                // Built from the handle rectangles that onDraw left behind. After cancelSelections
                // these are empty, so the hit areas are empty and contain no point.
                float width = selectLeftRect.width();
                float height = selectLeftRect.height();
                float centerX = selectLeftRect.centerX();
                float centerY = selectLeftRect.centerY();
                selectLeftTouchRect.set(centerX - width, centerY - height, centerX + width, centerY + height);

                width = selectRightRect.width();
                height = selectRightRect.height();
                centerX = selectRightRect.centerX();
                centerY = selectRightRect.centerY();
                selectRightTouchRect.set(centerX - width, centerY - height, centerX + width, centerY + height);

                // The head is tested first, so where the two hit areas overlap the head wins.
                if (selectLeftTouchRect.contains(event.getX(), event.getY())) {
                    isReadySelect = true;
                    readySelect = true;
                    isTouchLeftSelectBar = true;
                    readerView.showMagnifierWindow();
                } else if (selectRightTouchRect.contains(event.getX(), event.getY())) {
                    isReadySelect = true;
                    readySelect = true;
                    isTouchLeftSelectBar = false;
                    readerView.showMagnifierWindow();
                } else {
                    isReadySelect = false;
                }
                // startSelect is called only when a handle was grabbed, and its return value is
                // ignored. Returning false for a touch away from the handles lets the event go
                // elsewhere.
                if (selectCallback != null && readySelect) {
                    selectCallback.startSelect(tpdfPage, textSelections);
                }
                return isReadySelect;
            }
            case MotionEvent.ACTION_MOVE: {
                if (isReadySelect) {
                    float x = event.getX();
                    float y = event.getY();
                    if (isTouchLeftSelectBar) {
                        // The anchor is offset from the finger by half a handle, toward the text
                        // corner the handle hangs from, so it tracks the text rather than the
                        // bitmap under the fingertip. A head drag at (200, 300) sets firstPoint to
                        // (220, 280); a tail drag would give (180, 280).
                        this.firstPoint.set(x + SELECTION_BAR_WIDTH / 2, y - SELECTION_BAR_WIDTH / 2);
                        updateMagnifier(x + SELECTION_BAR_WIDTH / 2, y - SELECTION_BAR_WIDTH / 2);
                    } else {
                        this.lastPoint.set(x - SELECTION_BAR_WIDTH / 2, y - SELECTION_BAR_WIDTH / 2);
                        updateMagnifier(x - SELECTION_BAR_WIDTH / 2, y - SELECTION_BAR_WIDTH / 2);
                    }
                    findSelections(firstPoint, lastPoint);
                    if (null != selectCallback) {
                        selectCallback.selecting(tpdfPage, textSelections);
                    }
                    this.pageView.invalidate();
                } else {
                    // A move without a grabbed handle drops the drawn rectangles but keeps
                    // textSelections.
                    this.selections.clear();
                    this.pageView.invalidate();
                    return false;
                }
            }
            return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Hides the magnifier and asks the callback; a true return clears the whole
                // selection.
                if (isReadySelect) {
                    readerView.dismissMagnifierWindow();
                    if (null != selectCallback) {
                        if (selectCallback.endSelecting(tpdfPage, textSelections)) {
                            cancelSelections();
                        }
                    }
                } else {
                    this.selections.clear();
                    this.pageView.invalidate();
                    return false;
                }
            }
            return true;
            // Any other action, such as a second pointer, clears the drawn rectangles.
            default: {
                this.selections.clear();
                this.pageView.invalidate();
            }
        }
        return false;
    }

    @Override
    public void setISelectCallback(ISelectCallback selectCallback) {
        this.selectCallback = selectCallback;
    }

    /**
     * Free-drag selection: the down point fixes firstPoint, and each move sets lastPoint and
     * reruns findSelections. The callback passed in is used only here; the stored selectCallback
     * is not changed. Handles stay hidden until the finger lifts.
     */
    @Override
    public boolean onSelectTouchEvent(MotionEvent event, ISelectCallback selectCallback) {
        if (null == pageView) {
            return false;
        }
        CPDFReaderView readerView = (CPDFReaderView) pageView.getParentView();
        if (null == readerView) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                isSelectProcess = true;
                isShowTouchBar = false;
                this.firstPoint.set(event.getX(), event.getY());
                this.lastPoint.set(event.getX(), event.getY());
                // Both anchors start at the same point, so findSelections clears the rectangles
                // and the text, and the drag begins with nothing selected.
                findSelections(firstPoint, lastPoint);
                readerView.showMagnifierWindow();
                updateMagnifier(event.getX(), event.getY());
                this.pageView.invalidate();
                if (null != selectCallback) {
                    selectCallback.startSelect(tpdfPage, textSelections);
                }
            }
            return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isSelectProcess = false;
                readerView.dismissMagnifierWindow();

                if (null != selectCallback) {
                    // Recomputes from the final anchors before endSelecting, so the callback sees
                    // the range that matches the last drawing; this is skipped when no callback is
                    // passed.
                    findSelections(firstPoint, lastPoint);
                    if (selectCallback.endSelecting(tpdfPage, textSelections)) {
                        cancelSelections();
                    }
                }
                isShowTouchBar = true;

                // Returns false when the drag selected nothing, for example after a plain tap.
                if (selections.isEmpty()) {
                    return false;
                }

                return true;

            case MotionEvent.ACTION_MOVE: {
                this.lastPoint.set(event.getX(), event.getY());
                findSelections(firstPoint, lastPoint);
                updateMagnifier(event.getX(), event.getY());
                if (null != selectCallback) {
                    selectCallback.selecting(tpdfPage, textSelections);
                }
                this.pageView.invalidate();
            }
            return true;
            default:
                return false;
        }
    }

    /**
     * Rebuilds both lists from two view points. It scales them by the inverse zoom, converts them
     * to page space, asks for a character range and then one selection per line, and maps each
     * line's rectangle back to view pixels. Which point is passed first depends on their y values:
     * end first when start.y is less than end.y, otherwise start first.
     */
    public void findSelections(PointF firstPoint, PointF lastPoint) {
        if (null == firstPoint || null == lastPoint) {
            return;
        }
        if (null == tpdfPage || null == pageView) {
            return;
        }
        if (getTextPage() == null) {
            return;
        }
        ReaderView readerView = pageView.getParentView();
        if (null == readerView) {
            return;
        }

        // The clear runs before the page-size check, so an empty page size leaves no rectangles
        // while the previous textSelections stay.
        selections.clear();
        float scale = pageView.getScaleValue();
        float invert = 1f / scale;
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageSize.isEmpty()) {
            return;
        }

        PointF startPoint = new PointF();
        PointF endPoint = new PointF();
        TMathUtils.scalePointF(firstPoint, startPoint, invert);
        TMathUtils.scalePointF(lastPoint, endPoint, invert);

        startPoint = tpdfPage.convertPointToPage(((CPDFReaderView)  readerView).isCropMode(), pageSize.width(), pageSize.height(), startPoint);
        endPoint = tpdfPage.convertPointToPage(((CPDFReaderView)  readerView).isCropMode(), pageSize.width(), pageSize.height(), endPoint);
        // The distance is measured in page coordinates after conversion, so the 1-unit threshold
        // does not depend on the zoom. The earlier selections.clear() has already run, so a tap
        // with no real drag leaves an empty rectangle list, and textSelections is emptied as
        // well.
        if (Math.abs(startPoint.x - endPoint.x) < 1 && Math.abs(startPoint.y - endPoint.y) < 1) {
            //When the points are less than 1 unit apart, no new selection is generated
            textSelections.clear();
            return;
        }
        CPDFTextRange textRange = null;
        if (startPoint.y < endPoint.y) {
            textRange = getTextPage().getCharsRangeAtPos(endPoint, startPoint, 10, 10);
        } else {
            textRange = getTextPage().getCharsRangeAtPos(startPoint, endPoint, 10, 10);
        }
        CPDFTextSelection[] selections = getTextPage().getSelectionsByLineForRange(textRange);

        // The text list is replaced only after the query; a null result leaves both lists empty.
        textSelections.clear();
        if (null != selections) {
            textSelections.addAll(Arrays.asList(selections));
        }

        for (CPDFTextSelection textSelection : textSelections) {
            CPDFTextSelection selection = textSelection;
            if (null == selection) {
                continue;
            }
            RectF rectF = selection.getRectF();
            // Same page-to-view mapping as convertRectFromTextSelection, done inline for each
            // line.
            rectF = tpdfPage.convertRectFromPage(((CPDFReaderView)  readerView).isCropMode(), pageSize.width(), pageSize.height(), rectF);
            TMathUtils.scaleRectF(rectF, rectF, scale);
            this.selections.add(rectF);
        }
        if (null != pageView) {
            pageView.invalidate();
        }
    }

    /**
     * Marks the page as attached even if the load cannot start. Any pending load is cancelled
     * before a new one is queued, so only the latest job assigns tpdfPage. setPDFDocument must
     * come first, or no page is loaded and every lookup stays empty.
     */
    @Override
    public void onAttach() {
        isAttached = true;
        if (null == pdfDocument) {
            return;
        }
        if (null == pageView) {
            return;
        }
        ReaderView readerView = pageView.getParentView();
        if (null == readerView) {
            return;
        }
        readerView.cancelJob(getTextTask);
        getTextTask = new CPDFWorker.Job<Boolean>() {
            @Override
            public Boolean doInBackground() {

                tpdfPage = pdfDocument.pageAtIndex(pageView.getPageNum());
                return tpdfPage != null;
            }
        };
        readerView.equeueJob(getTextTask);
    }

    /**
     * Cancels a pending load and drops the page and both lists, so a later onAttach starts with no
     * selection. The handle rectangles and the callback are left as they are.
     */
    @Override
    public void onDetach() {
        isAttached = false;
        if (null != pageView) {
            ReaderView pdfReaderView = pageView.getParentView();
            if (null != pdfReaderView) {
                pdfReaderView.cancelJob(getTextTask);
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
     * Ends long-press mode, drops the rectangles and the text, removes the callback, empties the
     * handle rectangles so onTouchEvent finds no handle, and hides the menu. A redraw is requested
     * only when rectangles existed.
     */
    @Override
    public void cancelSelections() {
        isLongpressProcess = false;
        if (null != selections && selections.size() > 0) {
            selections.clear();
            pageView.invalidate();
        }

        selectCallback = null;
        textSelections.clear();
        selectLeftRect.setEmpty();
        selectRightRect.setEmpty();

        dismissContentMenu();
    }

    /**
     * The given rectangles are drawn as they are, so they must be in page-view pixels at the
     * current scale. The text list is emptied, so callbacks then receive an empty list.
     */
    @Override
    public void setSelections(ArrayList<RectF> selections) {
        this.selections.clear();
        this.selections.addAll(selections);
        this.textSelections.clear();
    }

    /**
     * Returns the live internal list, which later calls clear and refill in place; getSelections
     * below does the same with the text list.
     */
    @Override
    public List<RectF> getSelectionsRect() {
        return selections;
    }

    @Override
    public List<CPDFTextSelection> getSelections() {
        return textSelections;
    }

}
