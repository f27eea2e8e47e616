/*
 * Shows a loaded document as a scrollable, zoomable strip of page child views, adding only the
 * pages near the viewport and recycling the rest. setPDFDocument or a reload queues a worker job
 * that reads every page size into pageSizes; on success it sets documentLoaded and needLayout and
 * requests layout. onLayout then feeds those sizes to the active PageLayout, works out which pages
 * intersect the viewport given offsetHorizontal and offsetVertical, and reuses, recycles or
 * creates PageView children to match. The active PageScrollMode moves the offsets through
 * setScrollOffset and reports drag, fling and jump events back here, where they become page
 * refreshes and callback notifications. Pinch and programmatic zoom change scale and shift the
 * offsets so the focus point stays put, and key and IME input in edit mode is passed on to a
 * render keyboard listener.
 */
package com.bririzo.ui.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.Registry;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.edit.KeyboardInputListener;
import com.bririzo.core.edit.OnSelectEditAreaChangeListener;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.edit.CPDFEditPageRenderKeyboardInputListener;
import com.bririzo.ui.utils.CPDFWorker;
import com.bririzo.ui.widget.CustomScaleGesture;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AnnotationCacheKey;
import unnamed.AnnotationModelLoader;
import unnamed.AnnotationModelLoader2;
import unnamed.RenderCacheKey;

/**
 * The most basic core view class for displaying a PDF file.
 */
public class ReaderView extends ViewGroup implements
        CustomScaleGesture.OnScaleGestureListener,
        GestureDetector.OnGestureListener,
        PageScrollMode.ScrollListener, KeyboardInputListener,
        View.OnKeyListener {

    /**
     * Layout flags. Each setter sets needLayout and requests layout, so the next onLayout rebuilds
     * the page positions with the new arrangement.
     */
    private boolean verticalMode = true;
    private boolean continueMode = true;
    private boolean doublePageMode = true;
    private boolean coverPageMode = true;

    /**
     * One size per page in page-index order, filled by the load job and handed to the active
     * layout in relayoutPages. It is a synchronized list because the job writes it while the UI
     * may read it.
     */
    private List<RectF> pageSizes;
    private SparseArray<PageView> pageCache;
    private int pageCount = 0;

    /**
     * Viewport size in pixels, recorded in onMeasure. It builds the viewport rectangle in onLayout
     * and bounds the offset clamps in the scale code.
     */
    private int viewWidth, viewHeight;
    /**
     * Stays false from the moment a load job is queued until that job's onPostExecute stores its
     * result. While it is false, onLayout and relayoutPages do nothing, so no child is built from
     * a half-filled size list.
     */
    private boolean documentLoaded = false;
    private CPDFWorker.Job loadJob;
    /**
     * Set to true before an older job is cleared so a running size loop stops at its next page.
     * The new job sets it back to false when its own work starts.
     */
    private boolean loadCancelled = false;
    protected CPDFDocument pdfDocument;
    /**
     * Forces onLayout to rerun relayoutPages, drop every child and scroll back to currentPage.
     * onLayout clears it afterwards.
     */
    private boolean needLayout = false;
    /**
     * Follows the device orientation and is passed to the layout as its visible flag on every
     * relayout.
     */
    private boolean portrait = true;

    /**
     * pageLayout always points at continuousLayout or singleLayout, chosen by continueMode.
     * setContinueMode switches it together with scrollController so the two never disagree.
     */
    private PageLayout pageLayout;
    private ContinuousPageLayout continuousLayout;
    private SinglePageLayout singleLayout;

    /**
     * Cleared while a scale is applied and set again on every finger down. While it is false,
     * onTouchEvent does not pass touches to the scroll controller.
     */
    protected boolean updateOnScroll = true;
    private PageScrollMode scrollController;
    private ContinuousScrollMode continuousScrollMode;
    private SingleScrollHelper singleScrollMode;

    private CustomScaleGesture scaleGesture;
    private GestureDetector gestureDetector;

    /**
     * jumpPageIndex is -1 when no jump is pending. setDisplayPageIndex sets it, and a new touch
     * down clears it so the posted jump reports currentPage instead.
     */
    private int currentPage = 0;
    private int jumpPageIndex = -1;
    /**
     * Top-left corner of the viewport in layout coordinates. Children are placed at their layout
     * rectangle minus these offsets.
     */
    private float offsetHorizontal = 0f;
    private float offsetVertical = 0f;

    /**
     * scale is kept within minScale and 50. minScale is 0.5 or 1.0, depending on
     * setMinScaleEnable.
     */
    private float scale = 1.0f;
    private float minScale = 0.5f;

    /**
     * Set by onScaleEnd so that the next layout posts one high-quality refresh for every page.
     */
    private boolean relayoutPending = false;
    /**
     * The pinch focus in view pixels, recorded in onScaleBegin. In single-page mode the ratio
     * fields hold where that focus falls inside the current spread, from 0 to 1 across it.
     */
    private float focusX;
    private float focusY;
    private float focusRatioX;
    private float focusRatioY;

    private PageViewPool pageViewPool;
    private boolean configChanged = false;
    protected boolean interceptTouchEnabled = false;
    /**
     * Maps a page number to whether a child for it was already laid out in this pass. Pages still
     * false at the end of the pass get a new view.
     */
    private SparseBooleanArray visiblePages = new SparseBooleanArray();
    private RectF layoutRect = new RectF();
    private int readBackgroundColor = Color.WHITE;
    /**
     * Every registered listener is notified of scroll, jump and current-page changes. Being a set,
     * it ignores repeat registrations of the same listener.
     */
    protected ArraySet<IReaderViewCallback> readerViewCallbacks = new ArraySet<>();
    protected IDocumentStatusCallback documentStatusCallback;
    private boolean cropMode;
    protected boolean pageLoadPending = false;
    /**
     * A list reused across layouts. Children to drop are collected here first so that the child
     * list is not changed while it is being iterated.
     */
    private ArrayList<PageView> viewsToRemove = new ArrayList<>();
    private boolean longPressed = false;
    protected boolean layoutDirty = false;
    protected boolean rotationPending = false;
    protected int pageMarginLeft = 0;
    protected int pageMarginTop = 0;
    protected int pageMarginRight = 0;
    protected int pageMarginBottom = 0;
    protected boolean showShadow = false;
    protected int pageGap = 0;
    protected boolean autoFit = true;
    private final RectF viewportRect = new RectF();
    CPDFWorker worker;
    private PointF addImagePoint;
    private int addImagePage;
    protected CPDFReaderView.TouchMode touchMode = CPDFReaderView.TouchMode.BROWSE;
    protected CPDFReaderView.ViewMode viewMode = CPDFReaderView.ViewMode.VIEW;
    OnSelectEditAreaChangeListener selectEditAreaChangeListener = null;
    /**
     * Page numbers whose next refresh is forced to redraw at high quality. Set by
     * reloadPages(List) and shortened by removeHQApListIndex.
     */
    List<Integer> forceUpdatePages = null;
    protected boolean canScale = true;
    protected boolean editAreaMoving = false;
    /**
     * True for 200 ms after a finger lifts. Only then may onLayout leave in place a page change in
     * single-page mode.
     */
    private boolean touchReleased = false;

    /**
     * Re-posts every child's high-quality refresh task. Each task is removed before it is posted,
     * so at most one stays queued per page.
     */
    private Runnable refreshHqPagesTask = () -> {
        for (int i = 0; i < getChildCount(); i++) {
            PageView pageView = (PageView) getChildAt(i);
            pageView.removeCallbacks(pageView.refreshHqAPTask);
            pageView.post(pageView.refreshHqAPTask);
        }
    };
    /**
     * Per-page highlight rectangles in unscaled units, together with the flag that says whether
     * page views should draw them.
     */
    private Map<Integer, List<RectF>> displayPageRects = new HashMap<>();
    private boolean showDisplayPageRect = true;
    /**
     * Posted 500 ms after a drag, fling or idle event ends. scrollingTask removes it first, so
     * motion that starts again within that time does not report onEndScroll.
     */
    private Runnable endScrollTask = () -> {

        for (IReaderViewCallback onPdfViewListener : readerViewCallbacks) {
            onPdfViewListener.onEndScroll();
        }
    };
    private Runnable scrollingTask = () -> {

        removeCallbacks(endScrollTask);
        for (IReaderViewCallback onPdfViewListener : readerViewCallbacks) {
            onPdfViewListener.onScrolling();
        }
    };
    /**
     * Created here and again in onAttachedToWindow if it was cleared, because onDetachedFromWindow
     * closes it and sets it to null.
     */
    InputConnection inputConnection = new ReaderInputController.KeyboardInputConnection(this, true, this);
    CPDFEditPageRenderKeyboardInputListener renderKeyboardInputListener;

    /**
     * All three constructors end in initView, so a view inflated from XML gets the same helpers as
     * one built in code.
     */
    public ReaderView(Context context) {
        super(context);
        initView(context);
    }

    public ReaderView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ReaderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }


    /**
     * Both scroll modes report to this view as their listener. The starting controller and layout
     * are picked from continueMode, which defaults to true. setWillNotDraw(false) lets this
     * ViewGroup run its own draw pass, which a ViewGroup skips by default.
     */
    private void initView(Context context) {
        pageViewPool = new PageViewPool(this);
        continuousScrollMode = new ContinuousScrollMode(this);
        singleScrollMode = new SingleScrollHelper(this);
        continuousScrollMode.setScrollListener(this);
        singleScrollMode.setScrollListener(this);
        scrollController = continueMode ? continuousScrollMode : singleScrollMode;
        continuousLayout = new ContinuousPageLayout(this);
        singleLayout = new SinglePageLayout(this);
        pageLayout = continueMode ? continuousLayout : singleLayout;
        scaleGesture = new CustomScaleGesture(context, this);
        gestureDetector = new GestureDetector(context, this);
        setOnKeyListener(this);
        worker = new CPDFWorker();
        setWillNotDraw(false);
        setBackground(null);
    }

    /**
     * Starts a fresh load of page sizes. The onLoading callback fires at once, and onLoadComplete
     * or onLoadFailed fires later.
     */
    private void loadPages() {
        if (documentStatusCallback != null) {
            documentStatusCallback.onLoading();
        }
        // The flag is raised before the old job is cleared so that an old size loop still running
        // exits at its next page instead of writing into the new lists.
        loadCancelled = true;
        cancelJob(loadJob);
        loadJob = new CPDFWorker.Job<Boolean>() {
            @Override
            public void onPreExecute() {
                // Glide requires clearMemory on the main thread and clearDiskCache off it, which
                // is why the memory clear sits here and the disk clear sits in doInBackground.
                super.onPreExecute();
                clearMemoryCache();
            }

            @Override
            public Boolean doInBackground() {
                loadCancelled = false;
                clearImageCaches();

                if (pdfDocument == null) {
                    if (documentStatusCallback != null) {
                        post(documentStatusCallback::onLoadFailed);
                    }
                    return false;
                }
                // pageCount is written before the size loop runs, so it can be ahead of pageSizes
                // while the job is still running.
                pageCount = pdfDocument.getPageCount();
                pageSizes = Collections.synchronizedList(new ArrayList<>(pageCount));
                pageCache = new SparseArray<>(pageCount);
                pdfDocument.releaseAllPages();
                for (int i = 0; i < pageCount; i++) {
                    if (loadCancelled) {
                        return false;
                    }
                    RectF size;
                    CPDFPage page = pdfDocument.pageAtIndex(i);
                    if (page != null) {
                        // In crop mode the crop box is moved to the origin, keeping only its size.
                        // For example, a crop box of (30,40,530,740) becomes (0,0,500,700).
                        if (cropMode) {
                            size = new RectF(page.getCropBounds());
                            size.offset(-size.left, -size.top);
                        } else {
                            size = page.getSize();
                        }
                        // A page that exists but reports no size ends the whole load as failed.
                        if (size == null) {
                            if (documentStatusCallback != null) {
                                post(documentStatusCallback::onLoadFailed);
                            }
                            return false;
                        }
                    } else {
                        // If the page object cannot be opened, the document's own size for that
                        // index is used instead. If there is none, an empty rectangle is used,
                        // which the clamp below turns into 20 by 20.
                        size = pdfDocument.getPageSize(i);
                        if (size == null) {
                            size = new RectF();
                        }
                    }
                    synchronized (pageSizes) {
                        // Any side shorter than 0.1 is forced to a span of 20, so every page gets
                        // a usable extent. For example, (0,0,0,0) becomes (0,0,20,20).
                        if (Math.abs(size.width()) < 0.1) {
                            size.left = 0;
                            size.right = 20;
                        }
                        if (Math.abs(size.height()) < 0.1) {
                            size.top = 0;
                            size.bottom = 20;
                        }
                        // i rises by one each pass, so add(i, …) always appends and the list stays
                        // in page order.
                        pageSizes.add(i, size);
                    }
                }
                return true;
            }

            @Override
            public void onPostExecute(Boolean result) {
                // On failure nothing is laid out, and documentLoaded stays false until another
                // load succeeds.
                documentLoaded = result;
                if (documentLoaded) {
                    needLayout = true;
                    requestLayout();
                    invalidate();
                    if (documentStatusCallback != null) {
                        documentStatusCallback.onLoadComplete();
                    }
                }
            }
        };
        equeueJob(loadJob);
        // Set after the job is queued, so the view reports not loaded until the job's
        // onPostExecute runs.
        documentLoaded = false;
    }

    /**
     * Runs on the next UI message. Each child is marked for a forced high-quality update only when
     * its page is in forceUpdatePages. Its fling-end task is removed and posted again so that
     * repeated calls collapse into one.
     */
    private void refreshPagesAfterScroll() {
        post(() -> {
            for (int i = 0; i < getChildCount(); i++) {
                PageView pageView = (PageView) getChildAt(i);
                if (forceUpdatePages != null && forceUpdatePages.contains(pageView.getPageNum())) {
                    pageView.setForceUpdateHQAp(true);
                } else {
                    pageView.setForceUpdateHQAp(false);
                }
                pageView.removeCallbacks(pageView.refreshFlinEndTask);
                pageView.post(pageView.refreshFlinEndTask);
            }
        });

    }

    /**
     * true queues each child's high-quality refresh and sets its force flag from forceUpdatePages;
     * false queues only the normal refresh. Both are posted, so they run after the current layout
     * finishes.
     */
    private void refreshAllPages(boolean refreshHQImage) {
        if (refreshHQImage) {
            post(() -> {
                for (int i = 0; i < getChildCount(); i++) {
                    PageView pageView = (PageView) getChildAt(i);
                    if (forceUpdatePages != null && forceUpdatePages.contains(pageView.getPageNum())) {
                        pageView.setForceUpdateHQAp(true);
                    } else {
                        pageView.setForceUpdateHQAp(false);
                    }
                    pageView.removeCallbacks(pageView.refreshHqAPTask);
                    pageView.post(pageView.refreshHqAPTask);
                }
            });
        } else {
            post(() -> {
                for (int i = 0; i < getChildCount(); i++) {
                    PageView pageView = (PageView) getChildAt(i);
                    if (pageView == null) {
                        continue;
                    }
                    pageView.removeCallbacks(pageView.refershNormalApTask);
                    pageView.post(pageView.refershNormalApTask);
                }
            });
        }
    }

    /**
     * Every attached child reloads its high-quality bitmap. The scale paths call this before the
     * zoom changes.
     */
    private void resetPageViews() {
        for (int i = 0; i < getChildCount(); i++) {
            PageView pageView = (PageView) getChildAt(i);
            if (pageView != null) {
                pageView.reloadHqAp();
            }
        }
    }

    /**
     * Children are always deleted, because true is passed on recursion. The top path is deleted
     * only when isDelete is set, and a directory only once it is empty. Any exception is printed
     * and ignored.
     */
    private void deleteRecursively(String path, boolean isDelete) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        try {
            File file = new File(path);
            if (file.isDirectory()) {
                for (File child : file.listFiles()) {
                    deleteRecursively(child.getAbsolutePath(), true);
                }
            }
            if (isDelete) {
                if (!file.isDirectory()) {
                    file.delete();
                } else {
                    if (file.listFiles().length == 0) {
                        file.delete();
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    /**
     * The view is added without asking for another layout pass, since this runs inside onLayout.
     * It is then measured to exactly the page size, cut to whole pixels. For example, 612.7 by
     * 792.4 measures as 612 by 792.
     */
    private void addPageViewForLayout(PageView view, RectF size) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        addViewInLayout(view, 0, params, true);
        view.measure(View.MeasureSpec.EXACTLY | (int) size.width(), View.MeasureSpec.EXACTLY | (int) size.height());
    }

    /**
     * index is a page number, not a child position. The child showing that page is found, returned
     * to the pool, and then removed.
     */
    private void removePageView(int index) {
        View view = getChild(index);
        if (view != null) {
            pageViewPool.recyclePageView((PageView) view);
            removeViewInLayout(view);
        }
    }

    /**
     * The current page stays current while its rectangle crosses the viewport's centre line, or
     * while its leading edge sits exactly at the offset. Otherwise pageIndex takes over only if it
     * crosses that line. Example: viewHeight 1000 and offsetVertical 2500 give a centre line at
     * 3000. A current page spanning 1800 to 2900 misses it, and a page spanning 2920 to 4020 hits
     * it, so that page becomes current and the listeners receive onMoveToChild.
     */
    private void updateCurrentPage(int pageIndex) {

        if (pageLayout == null) {
            return;
        }
        boolean containsOld = false;
        RectF current = pageLayout.getPageRect(currentPage);
        if (verticalMode) {
            containsOld = (current.top < offsetVertical + viewHeight / 2 && current.bottom > offsetVertical + viewHeight / 2) || current.top == offsetVertical;
        } else {
            containsOld = (current.left < offsetHorizontal + viewWidth / 2 && current.right > offsetHorizontal + viewWidth / 2) || current.left == offsetHorizontal;
        }
        int tpage = currentPage;
        if (!containsOld) {
            RectF next = pageLayout.getPageRect(pageIndex);
            boolean containsNew = false;
            if (verticalMode) {
                containsNew = next.top < offsetVertical + viewHeight / 2 && next.bottom > offsetVertical + viewHeight / 2;
                if (containsNew) {
                    tpage = pageIndex;
                }
            } else {
                containsNew = next.left < offsetHorizontal + viewWidth / 2 && next.right > offsetHorizontal + viewWidth / 2;
                if (containsNew) {
                    tpage = pageIndex;
                }
            }
        }
        if (tpage != currentPage) {
            currentPage = tpage;
            for (IReaderViewCallback onPdfViewListener : readerViewCallbacks) {
                if (onPdfViewListener != null) {
                    onPdfViewListener.onMoveToChild(currentPage);
                }
            }
        }
    }

    public void setEditAreaMoving(boolean editAreaMoving) {
        this.editAreaMoving = editAreaMoving;
    }

    /**
     * Does nothing once worker is null. The same holds for cancelJob.
     */
    public void equeueJob(CPDFWorker.Job job) {
        if (worker != null) {
            worker.enqueue(job);
        }
    }

    public void cancelJob(CPDFWorker.Job job) {
        if (worker != null) {
            worker.clear(job);
        }
    }

    public void setSelectEditAreaChangeListener(OnSelectEditAreaChangeListener listener) {
        selectEditAreaChangeListener = listener;
    }

    public OnSelectEditAreaChangeListener getSelectEditAreaChangeListener() {
        return selectEditAreaChangeListener;
    }

    /**
     * Changing the colour updates every child's background and queues both of its refreshes.
     */
    public void setReadBackgroundColor(int readBackgroundColor) {
        this.readBackgroundColor = readBackgroundColor;
        invalidateChildrenAp();
    }

    /**
     * A null listener is ignored.
     */
    public void setReaderViewCallback(IReaderViewCallback onPdfViewListener) {
        if (onPdfViewListener != null) {
            readerViewCallbacks.add(onPdfViewListener);
        }
    }

    public void setDocumentStatusCallback(IDocumentStatusCallback documentStatusCallback) {
        this.documentStatusCallback = documentStatusCallback;
    }

    public int getReadBackgroundColor() {
        return readBackgroundColor;
    }

    public void setDisplayPageIndex(int pageIndex) {
        setDisplayPageIndex(pageIndex, true);
    }

    public void setDisplayPageIndex(int pageIndex, boolean recordLastJump) {
        setDisplayPageIndex(pageIndex, recordLastJump, (Point) null);
    }

    public void setDisplayPageIndex(int pageIndex, Point point) {
        setDisplayPageIndex(pageIndex, true, point);
    }

    /**
     * Indexes outside 0 to pageCount-1 are ignored, and before a load finishes pageCount is 0, so
     * every jump is dropped. lastPage is read before the post so the recorded jump is the page
     * shown before it. Any running scroll stops at once, while the move itself runs on the next UI
     * message.
     */
    public void setDisplayPageIndex(int pageIndex, boolean recordLastJump, Point point) {
        if (pageIndex + 1 > pageCount || pageIndex < 0) {
            return;
        }

        int lastPage = currentPage;
        if (scrollController != null) {
            scrollController.stopScroll();
        }
        jumpPageIndex = pageIndex;
        post(() -> {
            currentPage = pageIndex;
            if (scrollController != null) {
                scrollController.scrollToPageWithOffset(pageIndex, point);
            }
            if (readerViewCallbacks != null) {
                if (recordLastJump) {
                    for (IReaderViewCallback readerViewCallback : readerViewCallbacks) {
                        if (readerViewCallback != null) {
                            readerViewCallback.onRecordLastJumpPageNum(lastPage);
                        }
                    }
                }
                for (IReaderViewCallback onPdfViewListener : readerViewCallbacks) {
                    if (onPdfViewListener != null) {
                        // If a touch down cleared jumpPageIndex before this ran, the page reached
                        // by scrolling is reported instead.
                        onPdfViewListener.onMoveToChild(jumpPageIndex >= 0 ? jumpPageIndex : currentPage);
                    }
                }
            }
        });
    }

    /**
     * Same as the Point overload, but it scrolls to the position given by x and y through
     * scrollToPageAt. reloadPages2 uses it to restore where the user was.
     */
    public void setDisplayPageIndex(int pageIndex, boolean recordLastJump, float x, float y) {
        if (pageIndex + 1 > pageCount || pageIndex < 0) {
            return;
        }

        int lastPage = currentPage;
        if (scrollController != null) {
            scrollController.stopScroll();
        }
        jumpPageIndex = pageIndex;
        post(() -> {
            currentPage = pageIndex;
            if (scrollController != null) {
                scrollController.scrollToPageAt(pageIndex, x, y);
            }
            if (readerViewCallbacks != null) {
                if (recordLastJump) {
                    for (IReaderViewCallback readerViewCallback : readerViewCallbacks) {
                        if (readerViewCallback != null) {
                            readerViewCallback.onRecordLastJumpPageNum(lastPage);
                        }
                    }
                }
                for (IReaderViewCallback onPdfViewListener : readerViewCallbacks) {
                    if (onPdfViewListener != null) {
                        onPdfViewListener.onMoveToChild(jumpPageIndex >= 0 ? jumpPageIndex : currentPage);
                    }
                }
            }
        });
    }

    /**
     * The given map is copied in. A null or empty map clears every highlight and turns drawing
     * off.
     */
    public void setDisplayPageRectangles(Map<Integer, List<RectF>> displayPageRects) {
        if (displayPageRects != null && !displayPageRects.isEmpty()) {
            this.displayPageRects.clear();
            this.displayPageRects.putAll(displayPageRects);
            setShowDisplayPageRect(true);
        } else {
            this.displayPageRects.clear();
            setShowDisplayPageRect(false);
        }
    }

    protected List<RectF> getDisplayPageRects(int pageIndex) {
        return displayPageRects.get(pageIndex);
    }

    /**
     * With no rectangles stored, every child is redrawn so that old highlights disappear.
     * Otherwise only the children showing a page in the map are redrawn.
     */
    public void setShowDisplayPageRect(boolean showDisplayPageRect) {
        this.showDisplayPageRect = showDisplayPageRect;
        if (displayPageRects.isEmpty()) {
            invalidateAllChildren();
        } else {
            for (Map.Entry<Integer, List<RectF>> entry : displayPageRects.entrySet()) {
                PageView pageView = (CPDFPageView) getChild(entry.getKey());
                if (pageView != null) {
                    pageView.invalidate();
                }
            }
        }

    }

    public boolean getShowDisplayPageRect() {
        return showDisplayPageRect;
    }

    /**
     * Area coordinates are divided by the current scale so they are stored unscaled. At scale 2,
     * (100,200,300,400) becomes (50,100,150,200). Rectangles kept for any other page are dropped.
     * The view then jumps to the page and records the previous page.
     */
    public void setDisplayPageIndex(int pageIndex, RectF... areas) {
        displayPageRects.clear();
        List<RectF> list = new ArrayList<>();
        for (RectF area : areas) {
            list.add(new RectF(area.left / getScale(), area.top / getScale(), area.right / getScale(), area.bottom / getScale()));
        }
        displayPageRects.put(pageIndex, list);
        setDisplayPageIndex(pageIndex, true);
    }

    public void setCanScale(boolean canScale) {
        this.canScale = canScale;
    }

    /**
     * Compares the child's bounds with this view's bounds, edges included. It returns false when
     * no child currently shows the page.
     */
    public boolean isPageInScreen(int pageIndex) {
        for (int i = 0; i < getChildCount(); i++) {
            PageView pageView = (PageView) getChildAt(i);
            if (pageView == null) {
                continue;
            }

            if (pageIndex == pageView.getPageNum()) {
                if (pageView.getTop() <= getHeight() && pageView.getBottom() >= 0 && pageView.getLeft() <= getWidth() && pageView.getRight() >= 0) {
                    return true;
                } else {
                    return false;
                }
            }

        }
        return false;
    }

    /**
     * Stops at the first null child as well as at the match. The same holds for invalidateChildAp.
     */
    public void invalidateChild(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            PageView pageView = (PageView) getChildAt(i);
            if (pageView == null) {
                break;
            }

            if (index == pageView.getPageNum()) {
                pageView.invalidate();
                break;
            }
        }
    }

    public void invalidateAllChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view != null) {
                view.invalidate();
            }
        }
    }

    /**
     * Queues both the normal and the high-quality refresh for the one child showing the page. Each
     * task is removed first so it is queued only once.
     */
    public void invalidateChildAp(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            PageView pageView = (PageView) getChildAt(i);
            if (pageView == null) {
                break;
            }

            if (index == pageView.getPageNum()) {
                pageView.removeCallbacks(pageView.refershNormalApTask);
                pageView.post(pageView.refershNormalApTask);
                pageView.removeCallbacks(pageView.refreshHqAPTask);
                pageView.post(pageView.refreshHqAPTask);
                break;
            }

        }
    }

    /**
     * The background colour is updated before the refreshes are queued, so the redrawn page uses
     * the current readBackgroundColor.
     */
    public void invalidateChildrenAp() {
        for (int i = 0; i < getChildCount(); i++) {
            PageView pageView = (PageView) getChildAt(i);
            if (pageView != null) {
                pageView.updateBackgroundColor();
                pageView.removeCallbacks(pageView.refershNormalApTask);
                pageView.post(pageView.refershNormalApTask);
                pageView.removeCallbacks(pageView.refreshHqAPTask);
                pageView.post(pageView.refreshHqAPTask);
            }
        }
    }

    /**
     * Returns the layout's getPageHeight value, which is the same value obtainPageView and
     * onLayout pass to each child as its scale value. It returns 1 when there is no layout.
     */
    public float getPDFScale(int pageNum) {
        if (pageLayout == null) {
            return 1.0f;
        }
        return pageLayout.getPageHeight(pageNum);
    }

    public float getScale() {
        return scale;
    }

    /**
     * getScaleStep and getMinScale are the extents that setScale and onScale use as the content
     * size when they clamp the offsets.
     */
    public float getContentWidth() {
        return pageLayout == null ? 0f : pageLayout.getScaleStep();
    }

    public float getContentHeight() {
        return pageLayout == null ? 0f : pageLayout.getMinScale();
    }

    public int getPageCount() {
        return pageCount;
    }

    public boolean isVerticalMode() {
        return verticalMode;
    }

    public void setVerticalMode(boolean verticalMode) {
        this.verticalMode = verticalMode;
        needLayout = true;
        requestLayout();
        invalidate();
    }

    public boolean isContinueMode() {
        return continueMode;
    }

    /**
     * Switches the scroll controller and the layout together and rebuilds on the next layout. The
     * offsets are not reset here; onLayout rebuilds and scrolls back to currentPage.
     */
    public void setContinueMode(boolean continueMode) {
        this.continueMode = continueMode;
        scrollController = continueMode ? continuousScrollMode : singleScrollMode;
        pageLayout = continueMode ? continuousLayout : singleLayout;
        needLayout = true;
        requestLayout();
        invalidate();
    }

    public boolean isDoublePageMode() {
        return doublePageMode;
    }

    public void setDoublePageMode(boolean doublePageMode) {
        this.doublePageMode = doublePageMode;
        needLayout = true;
        requestLayout();
        invalidate();
    }

    public boolean isCoverPageMode() {
        return coverPageMode;
    }

    public void setCoverPageMode(boolean coverPageMode) {
        this.coverPageMode = coverPageMode;
        needLayout = true;
        requestLayout();
        invalidate();
    }

    /**
     * Always starts a load. With a null document the job posts onLoadFailed.
     */
    public void setPDFDocument(CPDFDocument document) {
        this.pdfDocument = document;
        loadPages();
    }

    public CPDFDocument getPDFDocument() {
        return pdfDocument;
    }

    public boolean isCropMode() {
        return cropMode;
    }

    /**
     * A reload happens only when the value actually changes, since page sizes switch between crop
     * bounds and full size.
     */
    public void setCropMode(boolean cropMode) {
        boolean changed = cropMode != this.cropMode;
        this.cropMode = cropMode;
        if (changed) {
            reloadPages();
        }
    }

    public int getPageNum() {
        return currentPage;
    }

    /**
     * Reads the page rectangle in layout coordinates, that is, before the scroll offsets are taken
     * away. Without a layout it returns an empty rectangle.
     */
    RectF getPageBounds(int pageNum) {
        if (pageLayout == null) {
            return new RectF();
        }
        return pageLayout.getPageRect(pageNum);
    }

    /**
     * Keeps only the page's width and height, with the rectangle moved to the origin.
     */
    public RectF getPageSize(int pageNum) {
        if (pageLayout == null) {
            return new RectF();
        }
        RectF bounds = pageLayout.getPageRect(pageNum);
        return new RectF(0, 0, bounds.width(), bounds.height());
    }

    protected RectF getPageBoundsSafe(int pageNum) {
        if (pageLayout == null) {
            return new RectF();
        }
        RectF rect = pageLayout.getPageRect(pageNum);
        return rect;
    }

    /**
     * Returns a new rectangle built from the layout's visible rectangle for the page.
     */
    public RectF getPageNoZoomSize(int pageNum) {
        if (pageLayout == null) {
            return new RectF();
        }
        return new RectF(pageLayout.getVisibleRect(pageNum));
    }

    public void reloadPages() {
        loadPages();
    }

    /**
     * The list is kept as forceUpdatePages, so after the load those pages' high-quality refreshes
     * run with their force flag set.
     */
    public void reloadPages(List<Integer> pageNums) {
        forceUpdatePages = pageNums;
        loadPages();
    }

    /**
     * Reloads like loadPages, but first records the offsets and current page, then jumps back to
     * that position once the new sizes are laid out.
     */
    public void reloadPages2() {
        float x = getOffsetHorizontal();
        float y = getOffsetVertical();
        int pageIndex = getPageNum();
        if (documentStatusCallback != null) {
            documentStatusCallback.onLoading();
        }
        loadCancelled = true;
        cancelJob(loadJob);
        loadJob = new CPDFWorker.Job<Boolean>() {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                clearMemoryCache();
            }

            @Override
            public Boolean doInBackground() {
                loadCancelled = false;
                clearImageCaches();

                if (pdfDocument == null) {
                    if (documentStatusCallback != null) {
                        post(documentStatusCallback::onLoadFailed);
                    }
                    return false;
                }
                pageCount = pdfDocument.getPageCount();
                pageSizes = Collections.synchronizedList(new ArrayList<>(pageCount));
                pageCache = new SparseArray<>(pageCount);
                pdfDocument.releaseAllPages();
                for (int i = 0; i < pageCount; i++) {
                    if (loadCancelled) {
                        return false;
                    }
                    RectF size;
                    CPDFPage page = pdfDocument.pageAtIndex(i);
                    if (page != null) {
                        if (cropMode) {
                            size = new RectF(page.getCropBounds());
                            size.offset(-size.left, -size.top);
                        } else {
                            size = page.getSize();
                        }
                        if (size == null) {
                            if (documentStatusCallback != null) {
                                post(documentStatusCallback::onLoadFailed);
                            }
                            return false;
                        }
                    } else {
                        size = pdfDocument.getPageSize(i);
                        if (size == null) {
                            size = new RectF();
                        }
                    }

                    synchronized (pageSizes) {
                        if (Math.abs(size.width()) < 0.1) {
                            size.left = 0;
                            size.right = 20;
                        }
                        if (Math.abs(size.height()) < 0.1) {
                            size.top = 0;
                            size.bottom = 20;
                        }
                        pageSizes.add(i, size);
                    }
                }
                return true;
            }

            @Override
            public void onPostExecute(Boolean result) {
                documentLoaded = result;
                if (documentLoaded) {
                    needLayout = true;
                    requestLayout();
                    invalidate();
                    // Runs after the layout request so the jump, which is itself posted, lands on
                    // positions built from the new sizes.
                    setDisplayPageIndex(pageIndex, true, x, y);
                    if (documentStatusCallback != null) {
                        documentStatusCallback.onLoadComplete();
                    }
                }
            }
        };
        equeueJob(loadJob);
        documentLoaded = false;
    }

    /**
     * Gives the active layout the size list, orientation flag and scale, then resets it. It is
     * skipped until a load has succeeded.
     */
    protected void relayoutPages() {
        if (!documentLoaded) {
            return;
        }

        final PageLayout layout = pageLayout;
        if (layout == null) {
            return;
        }
        layout.setPageList(pageSizes)
                .setVisible(portrait)
                .setScale(scale)
                .reset();
    }

    void clearMemoryCache() {
        Glide glide = Glide.get(getContext());
        if (glide == null) {
            return;
        }
        glide.clearMemory();
    }

    /**
     * Empties Glide's disk cache and then deletes files at a path built from the external cache
     * directory.
     */
    void clearImageCaches() {
        Glide glide = Glide.get(getContext());
        if (glide != null) {
            glide.clearDiskCache();
        }

        deleteRecursively(getContext().getExternalCacheDir() + "image_manager_disk_cache", true);
    }

    /**
     * The input connection is rebuilt if a detach cleared it. In the layout editor, Glide setup is
     * skipped. Otherwise the loaders that turn AnnotationCacheKey and RenderCacheKey into bitmaps
     * are added to Glide's registry, and the memory category is set to normal.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (inputConnection == null) {
            inputConnection = new ReaderInputController.KeyboardInputConnection(this, true, this);
        }

        if (isInEditMode()) {
            return;
        }

        Glide glide = Glide.get(getContext());
        if (glide == null) {
            return;
        }

        Registry registry = glide.getRegistry();
        if (registry != null) {
            registry.append(AnnotationCacheKey.class, Bitmap.class, new AnnotationModelLoader2.AnnotationModelLoaderFactory());
            registry.append(RenderCacheKey.class, Bitmap.class, new AnnotationModelLoader.Factory());
        }
        glide.setMemoryCategory(MemoryCategory.NORMAL);
    }

    /**
     * InputConnection.closeConnection exists only from API 24, so older devices just drop the
     * reference. Detaching also empties Glide's memory cache and the view pool, and clears all
     * queued worker jobs.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (this.inputConnection != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                this.inputConnection.closeConnection();
            }
            this.inputConnection = null;
        }

        clearMemoryCache();
        super.onDetachedFromWindow();
        if (pageViewPool != null) {
            pageViewPool.clear();
        }
        if (worker != null) {
            worker.clearAll();
        }
    }

    /**
     * Marks the next layout for a full rebuild and reads the orientation again, which
     * relayoutPages passes to the layout.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configChanged = true;
        portrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        scrollController.onConfigurationChanged(newConfig);
    }

    /**
     * The measured spec sizes become the viewport size that onLayout and the offset clamps use.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * currentPageNum is read before any update so that single-page mode can undo a page change at
     * the end of this pass.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        int currentPageNum = getPageNum();
        if (!documentLoaded) {
            return;
        }

        final PageLayout layout = pageLayout;
        if (layout == null) {
            return;
        }

        // A gap from the layout's getGap that differs from the measured width by more than one
        // pixel forces a full rebuild, for example after the view is resized.
        if (layout != null && Math.abs(layout.getGap() - getMeasuredWidth()) > 1.0f) {
            needLayout = true;
        }
        // A rebuild drops every child so that each visible page is re-added with fresh geometry.
        // scrollToPage puts the viewport back on the current page before the scan below reads the
        // offsets.
        if (needLayout || configChanged) {
            relayoutPages();
            // Remove views now, will re-add as needed
            removeAllViewsInLayout();

            if (scrollController != null) {
                scrollController.scrollToPage(currentPage);
            }
            needLayout = false;
            configChanged = false;
            refreshAllPages(false);
            refreshAllPages(true);
        }
        // Set only by onScaleEnd, so one high-quality refresh follows the end of a pinch.
        if (relayoutPending) {
            refreshAllPages(true);
            relayoutPending = false;
        }
        // The scans start from the neighbours of the current page and move outward. A page that
        // misses the viewport is still marked when the page past it is visible, and each scan
        // stops at the first two misses in a row. Example: the current page is 5 and pages 4 to 6
        // are visible. The left scan marks 4, finds that 3 and 2 both miss, and stops with
        // leftPage at 3.
        int leftPage = currentPage - 1;
        int rightPage = currentPage + 1;
        viewportRect.set(
                offsetHorizontal,
                offsetVertical,
                offsetHorizontal + viewWidth,
                offsetVertical + viewHeight
        );

        visiblePages.clear();

        // The current page is marked only if it actually intersects the viewport.
        RectF currentPageRect = layout.getPageRect(currentPage);
        if (RectF.intersects(viewportRect, currentPageRect)) {
            visiblePages.put(currentPage, false);
        }

        // The scan bounds are kept: children inside them stay laid out below
        for (; leftPage >= 0; leftPage--) {
            RectF pageRect = layout.getPageRect(leftPage);
            boolean visible = RectF.intersects(viewportRect, pageRect);
            if (visible) {
                visiblePages.put(leftPage, false);
            } else {
                if (leftPage - 1 >= 0) {
                    pageRect = layout.getPageRect(leftPage - 1);
                    visible = RectF.intersects(viewportRect, pageRect);
                    if (visible) {
                        visiblePages.put(leftPage, false);
                    } else {
                        break;//预加载的页都不可见，终止回收
                    }
                } else {
                    break;//最小页都无法显示，终止回收
                }
            }
        }
        for (; rightPage < pageCount; rightPage++) {
            RectF pageRect = layout.getPageRect(rightPage);
            boolean visible = RectF.intersects(viewportRect, pageRect);
            if (visible) {
                visiblePages.put(rightPage, false);
            } else {
                if (rightPage + 1 < pageCount) {
                    pageRect = layout.getPageRect(rightPage + 1);
                    visible = RectF.intersects(viewportRect, pageRect);
                    if (visible) {
                        visiblePages.put(rightPage, false);
                    } else {
                        break;//预加载的页都不可见，终止回收
                    }
                } else {
                    break;//最大页都无法显示，终止回收
                }
            }
        }
        viewsToRemove.clear();

        for (int i = 0; i < getChildCount(); i++) {
            PageView view = (PageView) getChildAt(i);
            // A child between leftPage and rightPage, both included, keeps its view. It is laid
            // out at its layout rectangle minus the offsets; for example, a top of 3000 with
            // offsetVertical 2500 puts the child at 500. It is then marked as done.
            int num = view.getPageNum();
            // If page is visible we got a cache hit so no new view needed
            if (num <= rightPage && num >= leftPage) {
                view.setScaleValue(layout.getPageHeight(num));
                layoutRect.set(layout.getPageRect(num));
                layoutRect.offset(-offsetHorizontal, -offsetVertical);
                view.layout(
                        (int) layoutRect.left,
                        (int) layoutRect.top,
                        (int) layoutRect.right,
                        (int) layoutRect.bottom
                );
                visiblePages.put(num, true);
                updateCurrentPage(num);
            } else {
                viewsToRemove.add(view);
            }
        }

        // Recycle/remove invisible views
        for (PageView v : viewsToRemove) {
            // Each view goes back to the pool before it is removed. Removal then triggers
            // onViewRemoved, which releases the view's document.
            pageViewPool.recyclePageView(v);
            removeViewInLayout(v);
        }

        // Add/update visible views
        for (int i = 0; i < visiblePages.size(); i++) {
            // Marked pages that have no child yet get a pooled view. It is measured with the
            // unshifted rectangle, since only the size matters there, and then positioned with the
            // offsets applied.
            if (!visiblePages.valueAt(i)) {
                int pageNum = visiblePages.keyAt(i);
                // Oops, we recycled a cached view, kill it!
                removePageView(pageNum);

                PageView view = obtainPageView(pageNum);
                layoutRect.set(layout.getPageRect(pageNum));
                addPageViewForLayout(view, layoutRect);
                layoutRect.offset(-offsetHorizontal, -offsetVertical);
                view.layout(
                        (int) layoutRect.left,
                        (int) layoutRect.top,
                        (int) layoutRect.right,
                        (int) layoutRect.bottom
                );
                updateCurrentPage(pageNum);
            }
        }

        // In single-page mode, a current-page change made during this layout is undone unless a
        // finger lifted within the last 200 ms. This way page turns follow from a released
        // gesture.
        if (!isContinueMode() && getPageNum() != currentPageNum) {
            if (!touchReleased) {
                currentPage = currentPageNum;
            }
        }
    }

    /**
     * A page view leaving the hierarchy releases its document, whether it was recycled here or
     * removed through removeAllViewsInLayout.
     */
    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (child != null && child instanceof PageView) {
            ((PageView) child).releaseDocument();
        }
    }


    /**
     * Binds a pooled view to this parent, the current document and the page's scale value, then
     * resets it for the page. It needs pageLayout, so it is only called from onLayout after a
     * load.
     */
    protected PageView obtainPageView(int position) {
        PageView pageView = pageViewPool.obtainPageView(position);
        pageView.setParentView(this);
        pageView.setPDFDocument(pdfDocument);
        pageView.setScaleValue(pageLayout.getPageHeight(position));
        pageView.onPageReset();
        return pageView;
    }

    /**
     * index is a page number. This is a linear search over the attached children, and it returns
     * null when no child shows that page.
     */
    public View getChild(int index) {

        for (int i = 0; i < getChildCount(); i++) {
            PageView page = (PageView) getChildAt(i);
            if (page != null && page.pageNum == index) {
                return page;
            }
        }
        return null;
    }

    public void pauseAllRenderProcess() {
        for (int i = 0; i < getChildCount(); i++) {
            PageView view = (PageView) getChildAt(i);
            if (view == null) {
                continue;
            }
            view.cancelRendering();
        }
    }

    /**
     * The spread index of the current page. The scale code uses it to find the spread rectangle
     * and the spacing correction.
     */
    int getCurrentSpreadIndex() {
        return toSpreadIndex(currentPage);
    }

    void resetSingleModeScroll() {
        if (scrollController != null && scrollController instanceof SingleScrollHelper) {
            ((SingleScrollHelper) scrollController).alignCurrentPage();
        }
    }

    /**
     * In double-page cover mode page 0 stands alone: pages 0, 1, 2, 3 map to spreads 0, 1, 1, 2.
     * Without cover mode, pages 0 and 1 map to spread 0 and pages 2 and 3 to spread 1. In
     * single-page mode the page number is the spread.
     */
    int toSpreadIndex(int pageNum) {
        int spreadIndex = pageNum;

        if (doublePageMode) {
            if (coverPageMode) {
                spreadIndex = (pageNum + 1) / 2;
            } else {
                spreadIndex = pageNum / 2;
            }
        }

        return spreadIndex;
    }

    /**
     * In cover mode, spread k (for k of 1 or more) joins pages 2k-1 and 2k, keeping the second
     * only if it exists. With 4 pages, spread 2 is page 3 alone. Without cover mode, spread k
     * joins pages 2k and 2k+1.
     */
    RectF getSpreadRect(int spreadIndex) {
        RectF rect = new RectF();
        if (doublePageMode) {
            if (coverPageMode) {
                if (spreadIndex == 0) {
                    rect.set(getPageBounds(0));
                } else {
                    int page = spreadIndex * 2;
                    rect.set(getPageBounds(page - 1));
                    if (page < getPageCount()) {
                        rect.union(getPageBounds(page));
                    }
                }
            } else {
                int page = spreadIndex * 2;
                rect.set(getPageBounds(page));
                if (page + 1 < getPageCount()) {
                    rect.union(getPageBounds(page + 1));
                }
            }
        } else {
            rect.set(getPageBounds(spreadIndex));
        }
        return rect;
    }

    /**
     * Compares against a float so odd counts round in the right direction. In cover mode, 5 pages
     * allow spreads 0 to 2 (pages 0, 1-2, 3-4), and so do 4 pages (0, 1-2, 3). Without cover mode,
     * 4 pages allow spreads 0 and 1.
     */
    boolean isValidSpreadIndex(int spreadIndex) {
        if (spreadIndex < 0)
            return false;
        if (doublePageMode && coverPageMode) {
            return spreadIndex <= (pageCount / 2.0f);
        } else if (doublePageMode) {
            return spreadIndex <= ((pageCount - 1) / 2.0f);
        } else {
            return spreadIndex < pageCount;
        }
    }

    /**
     * Passes a relative scroll to the active controller. It does nothing when there is none.
     */
    protected void scrollToOffset(float scrollX, float scrollY) {
        if (scrollController == null) {
            return;
        }
        scrollController.scrollBy(scrollX, scrollY);
    }

    /**
     * Stores the viewport's new corner and requests layout so children move. In edit mode this
     * view's invalidate is skipped and only a layout is requested.
     */
    public void setScrollOffset(float x, float y) {
        offsetHorizontal = x;
        offsetVertical = y;
        if (isEditMode()) {
            requestLayout();
        } else {
            invalidate();
            requestLayout();
        }
    }

    public float getOffsetHorizontal() {
        return offsetHorizontal;
    }

    public float getOffsetVertical() {
        return offsetVertical;
    }

    /**
     * Both layouts get the spacing so that switching continueMode keeps it.
     */
    protected void setPageSpacing(int spacing) {
        if (continuousLayout != null) {
            continuousLayout.pageSpacing = spacing;
        }
        if (singleLayout != null) {
            singleLayout.pageSpacing = spacing;
        }
    }

    /**
     * Children keep their touches unless interception is turned on and the default ViewGroup check
     * also agrees.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return interceptTouchEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // getAction is compared unmasked, so the 200 ms release window opens only for a plain
        // single-finger ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            touchReleased = true;
            postDelayed(() -> touchReleased = false, 200);
        }

        // Each new finger re-enables scroll forwarding, clears the long-press block and cancels
        // the report of a pending jump.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            updateOnScroll = true;
            longPressed = false;
            jumpPageIndex = -1;
        }

        boolean handled = false;
        boolean scaleHandled = false;
        if (gestureDetector != null) {
            // The gesture callbacks below mostly return false, so events usually go on to the
            // scale detector and then the scroll controller. The scroll controller is skipped only
            // when the gesture detector handled the event, when a long press happened or when
            // updateOnScroll is false.
            handled = gestureDetector.onTouchEvent(event);
        }

        if (!handled && scaleGesture != null && canScale) {
            scaleHandled = scaleGesture.onTouchEvent(event);
        }
        if (updateOnScroll && !handled && !longPressed && scrollController != null) {
            handled = scrollController.onTouchEvent(event);
        }
        return scaleHandled || handled || super.onTouchEvent(event);
    }

    /**
     * Called on every animation frame, so fling and scroll animations in the controller keep
     * moving the offsets.
     */
    public void computeScroll() {
        if (scrollController != null) {
            scrollController.computeScroll();
        }
    }

    /**
     * Applies a zoom from code with the same offset maths as onScale. It uses the focus and ratios
     * saved at the last pinch start, which are 0 if no pinch has happened. The result is clamped
     * to between minScale and 50, so at a limit dScale is 1 and the offsets barely move.
     */
    public void setScale(float scale) {
        resetPageViews();
        updateOnScroll = false;
        float oldScale = this.scale;

        this.scale = scale;
        this.scale = Math.max(minScale, Math.min(50f, this.scale));
        float dScale = this.scale / oldScale;
        relayoutPages();

        if (continueMode) {
            // Keeps the focus point still. Example: offset 1000, focus 500, scale 1 to 2 gives
            // (1000+500)*2-500 = 2500.
            offsetHorizontal = (offsetHorizontal + focusX) * dScale - focusX;
            offsetVertical = (offsetVertical + focusY) * dScale - focusY;
            int currentSpreadIndex = getCurrentSpreadIndex();
            if (verticalMode) {
                // Page spacing does not grow with scale, so its share of the offset is taken back.
                // With spread 10, spacing 8 and dScale 2, that is 80 less.
                offsetVertical -= currentSpreadIndex * pageLayout.pageSpacing * (dScale - 1);
            } else {
                offsetHorizontal -= currentSpreadIndex * pageLayout.pageSpacing * (dScale - 1);
            }

            if (pageLayout != null) {
                // Clamped to between 0 and content minus viewport. When the content is smaller
                // than the viewport, the upper bound goes negative and the offset ends at 0.
                offsetHorizontal = Math.max(0, Math.min(pageLayout.getScaleStep() - viewWidth, offsetHorizontal));
                offsetVertical = Math.max(0, Math.min(pageLayout.getMinScale() - viewHeight, offsetVertical));
            }
        } else {
            // In single-page mode, a spread narrower or shorter than the viewport is centred on
            // that axis. Along the scroll axis the focus formula is used; across it, the saved
            // focus ratio is used and clamped to the spread's edges.
            RectF spreadRect = getSpreadRect(getCurrentSpreadIndex());
            if (spreadRect.width() < viewWidth) {
                offsetHorizontal = spreadRect.centerX() - viewWidth / 2;
            } else {
                if (verticalMode) {
                    offsetHorizontal = (offsetHorizontal + focusX) * dScale - focusX;
                    if (pageLayout != null) {
                        offsetHorizontal = Math.max(0, Math.min(pageLayout.getScaleStep() - viewWidth, offsetHorizontal));
                    }
                } else {
                    offsetHorizontal = spreadRect.left + spreadRect.width() * focusRatioX - focusX;
                    offsetHorizontal = Math.max(spreadRect.left, offsetHorizontal);
                    offsetHorizontal = Math.min(spreadRect.right - viewWidth, offsetHorizontal);
                }
            }
            if (spreadRect.height() < viewHeight) {
                offsetVertical = spreadRect.centerY() - viewHeight / 2;
            } else {
                if (verticalMode) {
                    offsetVertical = spreadRect.top + spreadRect.height() * focusRatioY - focusY;
                    offsetVertical = Math.max(spreadRect.top, offsetVertical);
                    offsetVertical = Math.min(spreadRect.bottom - viewHeight, offsetVertical);
                } else {
                    offsetVertical = (offsetVertical + focusY) * dScale - focusY;
                    if (pageLayout != null) {
                        offsetVertical = Math.max(0, Math.min(pageLayout.getMinScale() - viewHeight, offsetVertical));
                    }
                }
            }
        }

        if (scrollController != null) {
            scrollController.setScrollPosition(offsetHorizontal, offsetVertical);
        }

        requestLayout();
        invalidate();
    }

    /**
     * The upper zoom limit, the same 50 that both scale paths clamp to.
     */
    public float getScaleMax() {
        return 50;
    }

    public float getScaleMin() {
        return minScale;
    }

    /**
     * Multiplies the current scale by the gesture's factor and then repositions exactly as
     * setScale does. Page views reload their high-quality state first, and scroll forwarding stays
     * off until the next touch down.
     */
    @Override
    public boolean onScale(CustomScaleGesture detector) {
        if (detector == null) {
            return true;
        }
        resetPageViews();
        updateOnScroll = false;
        float oldScale = scale;
        scale *= detector.getScaleFactor();
        scale = Math.max(minScale, Math.min(50f, scale));
        float dScale = scale / oldScale;
        relayoutPages();

        if (continueMode) {
            offsetHorizontal = (offsetHorizontal + focusX) * dScale - focusX;
            offsetVertical = (offsetVertical + focusY) * dScale - focusY;
            int currentSpreadIndex = getCurrentSpreadIndex();
            if (verticalMode) {
                offsetVertical -= currentSpreadIndex * pageLayout.pageSpacing * (dScale - 1);
            } else {
                offsetHorizontal -= currentSpreadIndex * pageLayout.pageSpacing * (dScale - 1);
            }

            if (pageLayout != null) {
                offsetHorizontal = Math.max(0, Math.min(pageLayout.getScaleStep() - viewWidth, offsetHorizontal));
                offsetVertical = Math.max(0, Math.min(pageLayout.getMinScale() - viewHeight, offsetVertical));
            }
        } else {
            RectF spreadRect = getSpreadRect(getCurrentSpreadIndex());
            if (spreadRect.width() < viewWidth) {
                offsetHorizontal = spreadRect.centerX() - viewWidth / 2;
            } else {
                if (verticalMode) {
                    offsetHorizontal = (offsetHorizontal + focusX) * dScale - focusX;
                    if (pageLayout != null) {
                        offsetHorizontal = Math.max(0, Math.min(pageLayout.getScaleStep() - viewWidth, offsetHorizontal));
                    }
                } else {
                    offsetHorizontal = spreadRect.left + spreadRect.width() * focusRatioX - focusX;
                    offsetHorizontal = Math.max(spreadRect.left, offsetHorizontal);
                    offsetHorizontal = Math.min(spreadRect.right - viewWidth, offsetHorizontal);
                }
            }
            if (spreadRect.height() < viewHeight) {
                offsetVertical = spreadRect.centerY() - viewHeight / 2;
            } else {
                if (verticalMode) {
                    offsetVertical = spreadRect.top + spreadRect.height() * focusRatioY - focusY;
                    offsetVertical = Math.max(spreadRect.top, offsetVertical);
                    offsetVertical = Math.min(spreadRect.bottom - viewHeight, offsetVertical);
                } else {
                    offsetVertical = (offsetVertical + focusY) * dScale - focusY;
                    if (pageLayout != null) {
                        offsetVertical = Math.max(0, Math.min(pageLayout.getMinScale() - viewHeight, offsetVertical));
                    }
                }
            }
        }


        if (scrollController != null) {
            scrollController.setScrollPosition(offsetHorizontal, offsetVertical);
        }

        requestLayout();
        invalidate();
        return true;
    }

    /**
     * Saves the focus. In single-page mode it also records where the focus lies across the current
     * spread. Example: viewWidth 1000 and a spread 800 wide leave a centring margin of 100, so a
     * focus at 500 gives a ratio of (500-100)/800 = 0.5.
     */
    @Override
    public boolean onScaleBegin(CustomScaleGesture detector) {

        if (detector == null) {
            return true;
        }
        resetPageViews();
        focusX = detector.getFocusX();
        focusY = detector.getFocusY();
        if (!continueMode) {
            RectF spreadRect = getSpreadRect(getCurrentSpreadIndex());
            if (spreadRect.width() > viewWidth) {
                focusRatioX = (offsetHorizontal - spreadRect.left + focusX) / spreadRect.width();
            } else {
                float spacing = (viewWidth - spreadRect.width()) / 2;
                focusRatioX = (focusX - spacing) / spreadRect.width();
            }
            if (spreadRect.height() > viewHeight) {
                focusRatioY = (offsetVertical - spreadRect.top + focusY) / spreadRect.height();
            } else {
                float spacing = (viewHeight - spreadRect.height()) / 2;
                focusRatioY = (focusY - spacing) / spreadRect.height();
            }
        }

        return true;
    }

    /**
     * Leaves the high-quality redraw to the next layout pass instead of running it on every pinch
     * step.
     */
    @Override
    public void onScaleEnd(CustomScaleGesture detector) {
        relayoutPending = true;
        requestLayout();
    }

    /**
     * The cast picks List.remove(Object), so the page number is removed as a value rather than
     * used as a list position.
     */
    public void removeHQApListIndex(int index) {
        if (forceUpdatePages != null) {
            synchronized (forceUpdatePages) {
                forceUpdatePages.remove((Object) index);
            }
        }
    }

    /**
     * Dragging and flinging post scrollingTask, which removes any pending end report and then
     * tells listeners that scrolling is going on.
     */
    @Override
    public void onDragging() {
        post(scrollingTask);
    }

    /**
     * When motion ends, a high-quality refresh is queued, any queued scrolling report is removed,
     * and onEndScroll is sent 500 ms later unless scrolling starts again first.
     */
    @Override
    public void onDragEnd() {
        refreshAllPages(true);
        removeCallbacks(scrollingTask);
        postDelayed(endScrollTask, 500);
    }

    @Override
    public void onFling() {
        post(scrollingTask);
    }

    @Override
    public void onFlingEnd() {
        refreshAllPages(true);
        removeCallbacks(scrollingTask);
        postDelayed(endScrollTask, 500);
    }

    /**
     * Removes a pending refreshHqPagesTask during a jump. onJumpEnd then queues a full
     * high-quality refresh instead.
     */
    @Override
    public void onJumping() {
        removeCallbacks(refreshHqPagesTask);
    }

    @Override
    public void onJumpEnd() {
        refreshAllPages(true);
    }

    /**
     * With no motion, pages use their fling-end refresh instead of the high-quality refresh task.
     */
    @Override
    public void onNoScroll() {
        refreshPagesAfterScroll();
        removeCallbacks(scrollingTask);
        postDelayed(endScrollTask, 500);

    }

    /**
     * Returning false from the gesture callbacks leaves the event for the scale detector and the
     * scroll controller.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        post(scrollingTask);
        return false;
    }

    /**
     * Blocks scroll forwarding in onTouchEvent until the next finger down resets the flag.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        longPressed = true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        post(scrollingTask);
        return false;
    }

    /**
     * Both the page-edit view mode and the edit touch mode are required. This controls the IME
     * connection and whether setScrollOffset skips invalidate.
     */
    protected boolean isEditMode() {
        return viewMode == CPDFReaderView.ViewMode.PDFEDIT && touchMode == CPDFReaderView.TouchMode.EDIT;
    }

    /**
     * Each caller gets the connection with its state reset first.
     */
    public InputConnection getInputConnection() {
        if (inputConnection != null) {
            ((ReaderInputController.KeyboardInputConnection) inputConnection).resetState();
        }
        return inputConnection;
    }

    protected void resetInputConnection() {
        if (inputConnection != null) {
            ((ReaderInputController.KeyboardInputConnection) inputConnection).resetState();
        }
    }

    /**
     * In edit mode the IME gets this view's own connection as a plain text field, with no
     * full-screen extract UI and no enter action. Otherwise the default View behaviour applies.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

        if (isEditMode()) {
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                    | EditorInfo.IME_FLAG_NO_ENTER_ACTION;
            return inputConnection;
        }
        return super.onCreateInputConnection(outAttrs);
    }

    /**
     * Only the key-down for delete, enter and the four arrow keys is consumed and sent to the
     * matching keyboard handler. Every other key, and every key-up, returns false.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == MotionEvent.ACTION_DOWN) {
            onKeyboardDelete();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == MotionEvent.ACTION_DOWN) {
            onKeyboardSection();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == MotionEvent.ACTION_DOWN) {
            onKeyboardUp();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == MotionEvent.ACTION_DOWN) {
            onKeyboardDown();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == MotionEvent.ACTION_DOWN) {
            onKeyboardLeft();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == MotionEvent.ACTION_DOWN) {
            onKeyboardRight();
            return true;
        }
        return false;
    }

    /**
     * Always true, so the system treats this view as a text editor when showing the soft keyboard.
     */
    public boolean onCheckIsTextEditor() {
        return true;
    }

    protected void setRenderKeyboardInputListener(CPDFEditPageRenderKeyboardInputListener renderKeyboardInputListener) {
        this.renderKeyboardInputListener = renderKeyboardInputListener;
    }

    /**
     * Each keyboard handler passes input on only when a render keyboard listener is set. Otherwise
     * the input is dropped.
     */
    @Override
    public void onKeyboardComposingText(CharSequence text) {
        if (renderKeyboardInputListener != null) {
            renderKeyboardInputListener.onComposingText(text);
        }
    }

    @Override
    public void onKeyboardTextInput(CharSequence text, CharSequence composingText) {
        if (renderKeyboardInputListener != null) {
            renderKeyboardInputListener.onTextInput(text, composingText);
        }
    }

    @Override
    public void onKeyboardDelete() {
        if (renderKeyboardInputListener != null) {
            renderKeyboardInputListener.onDelete();
        }
    }

    /**
     * The enter key arrives here from onKey and is passed on as a section break.
     */
    public void onKeyboardSection() {
        if (renderKeyboardInputListener != null) {
            renderKeyboardInputListener.onSection();
        }
    }

    public void onKeyboardUp() {
        if (renderKeyboardInputListener != null) {
            renderKeyboardInputListener.onUp();
        }
    }

    public void onKeyboardDown() {
        if (renderKeyboardInputListener != null) {
            renderKeyboardInputListener.onDown();
        }
    }

    public void onKeyboardLeft() {
        if (renderKeyboardInputListener != null) {
            renderKeyboardInputListener.onLeft();
        }
    }

    public void onKeyboardRight() {
        if (renderKeyboardInputListener != null) {
            renderKeyboardInputListener.onRight();
        }
    }

    /**
     * The point and the page are stored separately and only kept for callers to read back.
     */
    public void setAddImagePoint(PointF addImagePoint) {
        this.addImagePoint = addImagePoint;
    }

    public PointF getAddImagePoint() {
        return addImagePoint;
    }

    public void setAddImagePage(int addImagePage) {
        this.addImagePage = addImagePage;
    }

    public int getAddImagePage() {
        return addImagePage;
    }

    /**
     * Only the lower bound changes. The current scale is clamped to it on the next zoom change.
     */
    public void setMinScaleEnable(boolean enable){
        if (enable){
            minScale = 0.5f;
        }else {
            minScale = 1.0f;
        }
    }
}
