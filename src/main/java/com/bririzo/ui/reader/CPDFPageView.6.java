package com.bririzo.ui.reader;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFHighlightAnnotation;
import com.bririzo.core.annotation.CPDFRedactAnnotation;
import com.bririzo.core.annotation.CPDFSquigglyAnnotation;
import com.bririzo.core.annotation.CPDFStrikeoutAnnotation;
import com.bririzo.core.annotation.CPDFUnderlineAnnotation;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditManager;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextPage;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.ui.attribute.CPDFAnnotAttribute;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.proxy.CPDFAnnotImplRegistry;
import com.bririzo.ui.proxy.CPDFAnnotationImplBuilder;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.proxy.attach.IAnnotAttachHelper;
import com.bririzo.ui.utils.CPDFTextUtils;
import com.bririzo.ui.utils.CPDFWorker;
import com.bririzo.ui.widget.CPDFEditText;
import com.bririzo.ui.widget.selection.CPDFEditPageSelections;
import com.bririzo.ui.widget.selection.CPDFPageSelections;
import com.bririzo.ui.widget.selection.IEditSelectionHelper;
import com.bririzo.ui.widget.selection.ISelectionHelper;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class CPDFPageView extends PageView implements CPDFEditPage.EditUndoRedoCallback {

    private CPDFWorker.Job annotationJob;
    private CPDFWorker.Job editJob;
    private CPDFWorker.Job refreshJob;
    private volatile CopyOnWriteArrayList annotImpls;
    private CPDFAnnotationImplBuilder annotImplBuilder;
    private IAnnotAttachHelper annotAttachHelper;
    private ISelectionHelper selectionHelper;
    private IEditSelectionHelper editSelectionHelper;
    private AtomicBoolean annotationsLoaded = new AtomicBoolean(false);
    private AtomicBoolean editMode2 = new AtomicBoolean(false);
    private volatile CopyOnWriteArrayList editAreas;
    private CPDFEditText editText;
    private InputMethodManager inputMethodManager;
    private int defaultTextAreaWidth = 200;
    private float defaultFontSize = 20.0f;
    private PointF pendingEditPoint = null;

    public enum EditTextAreaFuncType {
        EDIT,
        DELETE,
        COPY,
        COPY_TEXT,
        COPY_WITHOUT_STYLE,
        CUT,
    }

    public enum SelectFuncType {
        HIGHLIGHT,
        STRIKEOUT,
        UNDERLINE,
        SQUIGGLY,
        REDACTION,
        COPY,
        EDIT_TEXT_IMAGE,
        EDIT_TEXT,
        EDIT_IMAGE,
    }

    public void operateSelections(SelectFuncType selectFuncType) {
        CPDFReaderView readerView = this.getReaderView();
        if (readerView == null) {
            return;
        }
        CPDFDocument pdfDocument = readerView.getPDFDocument();
        if (pdfDocument == null) {
            return;
        }
        CPDFPage pdfPage = pdfDocument.pageAtIndex(this.getPageNum());
        if (pdfPage == null) {
            return;
        }
        CPDFTextPage textPage = pdfPage.getTextPage();
        if (textPage == null || !textPage.isValid()) {
            return;
        }
        CPDFReaderAttribute readerAttribute = readerView.getReaderAttribute();
        if (readerAttribute == null) {
            return;
        }
        CPDFAnnotAttribute annotAttribute = readerAttribute.getAnnotAttribute();
        if (annotAttribute == null) {
            return;
        }
        ISelectionHelper helper = this.getSelectionHelper();
        if (helper == null) {
            return;
        }
        List<CPDFTextSelection> textSelections = helper.getSelections();
        if (textSelections == null || textSelections.size() <= 0) {
            return;
        }
        RectF pageSize = readerView.getPageNoZoomSize(this.getPageNum());
        // A zero-size page cannot be used for coordinate conversion, so nothing is done in that
        // case.
        if (pageSize.isEmpty()) {
            return;
        }
        // allRect collects the union of all selections in view coordinates, and a single
        // conversion after the loop turns it into the annotation's page rectangle. The first
        // rectangle is copied rather than unioned, because a union with the initial empty rect
        // would keep the origin in the bounds.
        RectF allRect = new RectF();
        int selSize = textSelections.size();
        // The array is sized to every selection, so a null selection that is skipped leaves a null
        // slot in the quad rects. The quads keep the raw selection rects and are not converted.
        RectF[] quadRect = new RectF[textSelections.size()];
        StringBuilder selectText = new StringBuilder();
        for (int i = 0; i < selSize; i++) {
            CPDFTextSelection textSelection = textSelections.get(i);
            if (textSelection == null) {
                continue;
            }
            RectF rectF = new RectF(textSelection.getRectF());
            RectF tmpRect = pdfPage.convertRectFromPage(//
                    readerView.isCropMode(),
                    pageSize.width(), //
                    pageSize.height(), //
                    rectF//
            );
            if (allRect.isEmpty()) {
                allRect.set(tmpRect);
            } else {
                allRect.union(tmpRect);
            }

            quadRect[i] = new RectF(textSelection.getRectF());

            String pageText = textPage.getText(textSelection.getTextRange());
            if (!TextUtils.isEmpty(pageText)) {
                selectText.append(pageText);
            }
        }
        RectF annotRect = pdfPage.convertRectToPage(//
                readerView.isCropMode(),
                pageSize.width(), //
                pageSize.height(), //
                allRect//
        );


        if (selectFuncType == SelectFuncType.HIGHLIGHT) {
            CPDFHighlightAnnotation annotation = (CPDFHighlightAnnotation) pdfPage.addAnnot(CPDFAnnotation.Type.HIGHLIGHT);
            if (annotation == null || !annotation.isValid()) {
                return;
            }
            annotation.setColor(annotAttribute.getHighlightAttr().getColor());
            annotation.setAlpha(annotAttribute.getHighlightAttr().getAlpha());
            annotation.setMarkedText(selectText.toString());
            annotation.setRect(annotRect);
            annotation.setQuadRects(quadRect);
            annotation.updateAp();
            this.addAnnotation(annotation, false);
            helper.cancelSelections();
        } else if (selectFuncType == SelectFuncType.UNDERLINE) {
            CPDFUnderlineAnnotation annotation = (CPDFUnderlineAnnotation) pdfPage.addAnnot(CPDFAnnotation.Type.UNDERLINE);
            if (annotation == null || !annotation.isValid()) {
                return;
            }
            annotation.setColor(annotAttribute.getUnderlineAttr().getColor());
            annotation.setAlpha(annotAttribute.getUnderlineAttr().getAlpha());
            annotation.setMarkedText(selectText.toString());
            annotation.setRect(annotRect);
            annotation.setQuadRects(quadRect);
            annotation.updateAp();
            this.addAnnotation(annotation, false);
            helper.cancelSelections();
        } else if (selectFuncType == SelectFuncType.STRIKEOUT) {
            CPDFStrikeoutAnnotation annotation = (CPDFStrikeoutAnnotation) pdfPage.addAnnot(CPDFAnnotation.Type.STRIKEOUT);
            if (annotation == null || !annotation.isValid()) {
                return;
            }
            annotation.setColor(annotAttribute.getStrikeoutAttr().getColor());
            annotation.setAlpha(annotAttribute.getStrikeoutAttr().getAlpha());
            annotation.setMarkedText(selectText.toString());
            annotation.setRect(annotRect);
            annotation.setQuadRects(quadRect);
            annotation.updateAp();
            this.addAnnotation(annotation, false);
            helper.cancelSelections();
        } else if (selectFuncType == SelectFuncType.SQUIGGLY) {
            CPDFSquigglyAnnotation annotation = (CPDFSquigglyAnnotation) pdfPage.addAnnot(CPDFAnnotation.Type.SQUIGGLY);
            if (annotation == null || !annotation.isValid()) {
                return;
            }
            annotation.setColor(annotAttribute.getSquigglyAttr().getColor());
            annotation.setAlpha(annotAttribute.getSquigglyAttr().getAlpha());
            annotation.setMarkedText(selectText.toString());
            annotation.setRect(annotRect);
            annotation.setQuadRects(quadRect);
            annotation.updateAp();
            this.addAnnotation(annotation, false);
            helper.cancelSelections();
        } else if (selectFuncType == SelectFuncType.REDACTION) {
            CPDFRedactAnnotation annotation = (CPDFRedactAnnotation) pdfPage.addAnnot(CPDFAnnotation.Type.REDACT);
            if (annotation == null || !annotation.isValid()) {
                return;
            }
            annotation.setFillColor(annotAttribute.getRedactionAttr().getFillColor());
            annotation.setTextDa(annotAttribute.getRedactionAttr().getTextAttribute());
            annotation.setOutlineColor(annotAttribute.getRedactionAttr().getOutlineColor());
            annotation.setRect(annotRect);
            annotation.setQuadRects(quadRect);
            annotation.updateAp();
            this.addAnnotation(annotation, false);
            helper.cancelSelections();
            // Only the redaction branch requests a new layout after the annotation is added.
            this.requestLayout();
        } else if (selectFuncType == SelectFuncType.EDIT_TEXT_IMAGE) {
            CPDFEditManager editManager = readerView.getEditManager();
            // The edit branches only start an edit session through the edit manager. They leave
            // the current text selection in place and do not use the annotation rect built above.
            editManager.beginEdit(3);
        } else if (selectFuncType == SelectFuncType.EDIT_TEXT) {
            CPDFEditManager editManager = readerView.getEditManager();
            editManager.beginEdit(1);
        } else if (selectFuncType == SelectFuncType.EDIT_IMAGE) {
            CPDFEditManager editManager = readerView.getEditManager();
            editManager.beginEdit(2);
        } else if (selectFuncType == SelectFuncType.COPY) {
            // When the selected text is empty, nothing is copied, but the selection is still
            // cancelled.
            if (!TextUtils.isEmpty(selectText.toString())) {
                // Copy the selected text to the clipboard
                CPDFTextUtils.setClipData(this.getContext(), "BririZo", selectText.toString());
            }
            helper.cancelSelections();
        }
    }

    @Override
    protected void onPageReset() {
        super.onPageReset();
        // The cast to CPDFReaderView happens before the null check on parentView below, so
        // parentView must already be set when a page is reset.
        IAnnotAttachHelper helper = (IAnnotAttachHelper) ((CPDFReaderView) parentView).getInkDrawCallbackForPage(pageNum);
        if (helper != null) {
            annotAttachHelper = helper;
            if (parentView != null) {
                annotAttachHelper.onInit((CPDFReaderView) parentView, this);
            }
        }
        // From API 23 the helper setup and annotation rebuild wait until the main looper goes
        // idle. Older versions only post a task that sets up helpers and the edit text, and never
        // schedule the annotation refresh job.
        if (Build.VERSION.SDK_INT >= 23) {
            this.getContext().getMainLooper().getQueue().addIdleHandler(idleCallback);
        } else {
            this.post(delayedTask);
        }
    }


    @Override
    protected void releaseDocument() {
        super.releaseDocument();
        annotAttachHelper = null;
        if (parentView != null) {
            parentView.worker.clear(annotationJob);
            annotationJob = null;
            parentView.worker.clear(editJob);
            editJob = null;
            parentView.worker.clear(refreshJob);
            refreshJob = null;
        }
        // This unregisters whichever callback onPageReset registered for this API level, so a
        // stale idle handler or posted task cannot run against a released document.
        if (Build.VERSION.SDK_INT >= 23) {
            this.getContext().getMainLooper().getQueue().removeIdleHandler(idleCallback);
        } else {
            this.removeCallbacks(delayedTask);
        }

        if(selectionHelper != null && selectionHelper.isAttached()){
            selectionHelper.onDetach();
        }
        if(editSelectionHelper != null && editSelectionHelper.isAttached()){
            editSelectionHelper.onDetach();
        }

        // Each annotation impl is released, but the list itself is left in place;
        // refreshAnnotImpls replaces it on the next full rebuild.
        if(annotImpls != null){
            for (Object annotImpl : annotImpls) {
                CPDFBaseAnnotImpl annotImpl1 = (CPDFBaseAnnotImpl) annotImpl;
                if(annotImpl1 != null){
                    annotImpl1.release();
                }
            }
        }
        if(editAreas != null){
            editAreas.clear();
        }
        editMode2.set(false);
    }

    public void beginEdit(int editType) {
        editMode = true;

        enqueueEditJob(true, () -> {
            // A tap point saved before edit mode was ready is replayed here once the edit areas
            // are loaded: the tap selects the area and the area is then opened for editing. The
            // point is cleared afterwards so it is used only once.
            if (pendingEditPoint != null) {
                PointF pt = pendingEditPoint;
                handleSingleTap(pt.x, pt.y);
                // open the text area at the pending point for editing
                this.operateEditTextArea(EditTextAreaFuncType.EDIT);
                pendingEditPoint = null;
            }
            invalidate();
        });
    }

    public void changeEditType() {
        enqueueEditJobWithCallback(() -> {
            invalidate();
        });
    }

    public void endEdit() {
        pendingEditPoint = null;
        editMode2.set(false);
        if (editAreas != null) {
            editAreas.clear();
        }
        invalidate();
    }

    /**
     * idCounter and instanceCounter are static, so this window is shared by every page view. A
     * refresh on one page can therefore hold back refreshes on the others for the same 10 ms.
     */
    private boolean shouldThrottle(long interval, boolean increase) {
        if ((System.currentTimeMillis() - idCounter) > interval) {
            if (increase) {
                idCounter = System.currentTimeMillis();
                instanceCounter = 0;
            }
            return true;
        }
        return false;
    }

    public CPDFPageView(Context context) {
        super(context);
    }

    public CPDFPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void ensureEditText() {
        if (editText == null) {
            inputMethodManager = (InputMethodManager) this.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            editText = new CPDFEditText(getContext());
            editText.setVisibility(GONE);
        }
        // The edit text is re-added whenever it is not attached to a window. It is first removed
        // from this view if it still has a parent, so it is never added twice.
        if (!editText.isAttachedToWindow()) {
            if (editText.getParent() != null) {
                this.removeView(editText);
            }
            this.addView(editText);
        }
    }

    private final int fixedWidth = 20;
    private final int fixedHeight = 50;
    private boolean editAreaChanged = false;

    protected RectF screenShotRect = new RectF();
    protected RectF editRect = new RectF();
    protected RectF dragBounds = new RectF();
    protected PointF startPoint = new PointF();
    protected PointF endPoint = new PointF();
    protected Paint bgPaint = new Paint();
    protected Paint borderPaint = new Paint();
    protected Paint handlePaint = new Paint();
    protected Paint paint = new Paint();
    final int pageIndex = 100;
    int dragState = 0;
    float downX = -1000;
    float downY = -1000;
    float edgeMargin = 50;
    private static volatile long idCounter = 0;
    private boolean editMode = false;
    private int dragMode = 0;

    private Paint displayPageRectBorderPaint = new Paint();
    private Paint displayPageRectFillPaint = new Paint();

    // Refreshes the page at most once every 10 ms; otherwise re-posts the request
    private Handler messageHandler = new Handler(Looper.getMainLooper(), msg -> {
        Object value = msg.obj;
        if (value == null) {
            return false;
        }
        int pageNum = (Integer) value;

        // The page is refreshed only when more than 10 ms have passed since the last refresh, and
        // passing true restarts that window and resets instanceCounter to 0. Inside the window the
        // request is re-posted only while instanceCounter is non-zero; otherwise it is dropped.
        if (shouldThrottle(10, true)) {
            refreshChildEditPage(pageNum);
        } else {
            if (instanceCounter != 0) {
                postPageRefreshMessage(pageNum, true);
            }
        }
        return false;
    });

    private static volatile int instanceCounter = 0;

    private final long messageDelayMs = 10;
    private MessageQueue.IdleHandler idleCallback = new MessageQueue.IdleHandler() {
        @Override
        public boolean queueIdle() {
            setupSelectionHelper();
            setupEditSelectionHelper();
            ensureEditText();
            // Any earlier refresh job is cleared before a new one is queued, so at most one
            // annotation rebuild is pending per page. queueIdle returns false, so the handler runs
            // once per registration.
            if (parentView != null) {
                parentView.worker.clear(refreshJob);
                refreshJob = null;
                refreshJob = new CPDFWorker.Job<Boolean>() {
                    @Override
                    public Boolean doInBackground() {
                        refreshAnnotImpls();
                        return true;
                    }

                    @Override
                    public void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        if (result != null && result) {
                            invalidate();
                        }
                    }
                };
                parentView.worker.enqueue(refreshJob);
            }
            return false;
        }
    };

    private Runnable delayedTask = new Runnable() {
        @Override
        public void run() {
            setupSelectionHelper();
            setupEditSelectionHelper();
            ensureEditText();
        }
    };

    boolean touchIntercepted = false;

    private void setupSelectionHelper() {
        try {
            if (selectionHelper == null) {
                selectionHelper = new CPDFPageSelections(getContext(), this);
            }
            ((CPDFPageSelections) selectionHelper).setPDFDocument(document);
        } finally {
            if (!selectionHelper.isAttached()) {
                selectionHelper.onAttach();
            }
        }
    }
    private void setupEditSelectionHelper() {
        if (parentView == null) {
            return;
        }
        CPDFReaderView readerView = ((CPDFReaderView) parentView);
        // When the reader view is disabled, no edit selection helper is created or attached, and
        // later calls must allow for editSelectionHelper still being null.
        if(!readerView.isEnabled()){
            return;
        }
        try {
            if (editSelectionHelper == null) {
                editSelectionHelper = new CPDFEditPageSelections(getContext(), this);
            }
            ((CPDFEditPageSelections) editSelectionHelper).setPDFDocument(document);
            CPDFEditManager editManager = readerView.getEditManager();
            if(editManager == null){
                return;
            }
            CPDFEditConfig.Builder configBuilder = editManager.getEditConfigBuilder();
            if(configBuilder != null){
                CPDFEditConfig editConfig = configBuilder.build();
                if(editConfig != null){
                    updateSelectionDrawable(editConfig.getSelectLeftDrawableRes(), editConfig.getSelectRightDrawableRes());
                }
            }
        } finally {
            if (!editSelectionHelper.isAttached()) {
                editSelectionHelper.onAttach();
            }
        }

        ((CPDFEditPageSelections) editSelectionHelper).setEditArea(editAreas);
    }

    private boolean loadCurrentPage() {
        // The page is looked up again only when it is missing or invalid. This returns false when
        // there is no document or the lookup fails.
        if (page == null || !page.isValid()) {
            if (document == null) {
                return false;
            }
            page = document.pageAtIndex(pageNum);
            return page != null && page.isValid();
        }
        return true;
    }

    private void enqueueEditJob(final boolean bindUndoRedo, final Runnable onFinish) {
        if (parentView == null || !parentView.isEditMode()) {
            return;
        }
        // Any pending edit job is replaced. editMode2 stays false until the new job has loaded
        // edit areas on the worker, and it only becomes true again in onPostExecute.
        parentView.worker.clear(editJob);
        // annotationJob is cleared here, not editJob, which keeps the reference to the job that
        // was just cancelled.
        annotationJob = null;
        editMode2.set(false);
        editJob = new CPDFWorker.Job<Boolean>() {
            @Override
            public Boolean doInBackground() {
                if (bindUndoRedo) {
                    bindEditUndoRedo();
                }
                loadEditAreas(true);
                return true;
            }

            @Override
            public void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                editMode2.set(true);
                if (onFinish != null) {
                    onFinish.run();
                }
            }
        };
        parentView.worker.enqueue(editJob);
    }

    private void enqueueEditJobWithCallback(final Runnable callback) {
        if (parentView == null || !parentView.isEditMode()) {
            return;
        }
        parentView.worker.clear(editJob);
        annotationJob = null;
        editMode2.set(false);
        editJob = new CPDFWorker.Job<Boolean>() {
            @Override
            public Boolean doInBackground() {
                loadEditAreas(true);
                return true;
            }

            @Override
            public void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                editMode2.set(true);
                // After edit areas reload, any previously selected area is cleared, because the
                // area objects it referred to were loaded again.
                if (getEditPageHelper() != null) {
                    getEditPageHelper().setSelectedArea(null);
                }
                if (callback != null) {
                    callback.run();
                }
            }
        };
        parentView.worker.enqueue(editJob);
    }

    private void bindEditUndoRedo() {
        if (!loadCurrentPage()) {
            return;
        }
        // getEditPage(false) is used here, and undo/redo callbacks are bound only when the edit
        // page exists and is valid.
        CPDFEditPage editPage = page.getEditPage(false);
        if (editPage == null || !editPage.isValid()) {
            return;
        }
        editPage.setEditUndoRedoCallback(this);
    }

    private void refreshAnnotImpls() {
        // parentView is used here before the null check below, so this method expects a parent
        // view to already be set.
        parentView.worker.clear(annotationJob);
        annotationJob = null;
        // annotationsLoaded stays false for the whole rebuild and is set back to true on every
        // exit path, including the early returns below.
        annotationsLoaded.set(false);

        if (parentView == null) {
            annotationsLoaded.set(true);
            return;
        }

        if (annotImplBuilder == null) {
            CPDFAnnotImplRegistry registry = ((CPDFReaderView) parentView).getAnnotImplRegistry();
            if (registry != null) {
                annotImplBuilder = new CPDFAnnotationImplBuilder(registry);
            }
        }

        int pageNum = getPageNum();
        CPDFPage page = document.pageAtIndex(pageNum);
        if (page == null || !page.isValid()) {
            annotationsLoaded.set(true);
            return;
        }

        List<CPDFAnnotation> annotations = null;
        int annotationCount = page.getAnnotCount();
        // A cheap path is taken only when editMode is false and the annotation count equals the
        // count recorded at the last full rebuild in dragMode; any other case reloads every
        // annotation via getAnnotationsRecreate. For example, with 5 annotations recorded and 5
        // present, only highlights are refreshed, but 6 present forces a full rebuild.
        if (!editMode && annotationCount == dragMode) {
            annotations = page.updateHighlightAnnotations();
        } else {
            annotations = page.getAnnotationsRecreate();
        }

        if (annotations == null) {
            annotationsLoaded.set(true);
            return;
        }

        // Only HIGHLIGHT impls are dropped when no reload is needed; every other impl from the
        // previous pass stays in the list, so the loop below appends fresh highlight impls next to
        // them.
        if (!editMode && annotationCount == dragMode) {
            // The list is walked backwards so that removing an element does not shift the indexes
            // still to be visited.
            for (int i = annotImpls.size() - 1; i >= 0; i--) {
                CPDFBaseAnnotImpl pdfBaseAnnotImpl = (CPDFBaseAnnotImpl) annotImpls.get(i);
                if (pdfBaseAnnotImpl != null) {
                    if (pdfBaseAnnotImpl.getAnnotType() == CPDFAnnotation.Type.HIGHLIGHT) {
                        annotImpls.remove(i);
                    }
                }
            }
        } else {
            // The new count is recorded here so the next pass can compare against it, and editMode
            // is reset so the following pass may take the cheap path again.
            dragMode = annotationCount;
            editMode = false;
            if (annotImpls != null) {
                annotImpls.clear();
            }
            annotImpls = new CopyOnWriteArrayList<>();
        }

        for (CPDFAnnotation annotation : annotations) {
            if (annotation == null || !annotation.isValid()) {
                continue;
            }
            // annotImplBuilder is created only when the reader view has a registry, so this line
            // depends on that registry having been available.
            CPDFBaseAnnotImpl pdfBaseAnnotImpl = annotImplBuilder.build(parentView, (PageView) this, page, annotation);
            annotImpls.add(pdfBaseAnnotImpl);
        }
        annotationsLoaded.set(true);
    }

}
