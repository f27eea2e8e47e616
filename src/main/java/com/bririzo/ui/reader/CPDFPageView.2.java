package com.bririzo.ui.reader;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.edit.CPDFEditImageArea;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.edit.CPDFEditPathArea;
import com.bririzo.core.edit.CPDFEditTextArea;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.edit.CPDFEditPageDragHelper;
import com.bririzo.ui.proxy.CPDFAnnotImplRegistry;
import com.bririzo.ui.proxy.CPDFAnnotationImplBuilder;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.proxy.CPDFInkAnnotImpl;
import com.bririzo.ui.proxy.attach.IInkDrawCallback;
import com.bririzo.ui.utils.CPDFWorker;
import com.bririzo.ui.widget.CPDFEditText;
import com.bririzo.ui.widget.selection.CPDFEditPageSelections;
import com.bririzo.ui.widget.selection.IEditSelectionHelper;
import com.bririzo.ui.widget.selection.ISelectionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.AnnotationUndoManager;

public class CPDFPageView extends PageView implements CPDFEditPage.EditUndoRedoCallback {

    private AtomicBoolean annotationsLoaded = new AtomicBoolean(false);

    private AtomicBoolean editAreasLoaded = new AtomicBoolean(false);

    final int pageIndex;
    private CPDFAnnotationImplBuilder annotImplBuilder;

    /**
     * Replaced wholesale by the background annotation job and read from the UI thread, hence
     * volatile plus a copy-on-write list so iteration never sees a half-built list.
     */
    private volatile CopyOnWriteArrayList annotImpls;

    private volatile CopyOnWriteArrayList editAreas;
    private CPDFEditText editText;

    protected Paint paint;
    private float defaultFontSize = 20f;

    private ISelectionHelper selectionHelper;
    private IEditSelectionHelper editSelectionHelper;
    private CPDFWorker.Job annotationJob;
    private CPDFWorker.Job editJob;

    private CPDFWorker.Job refreshJob;

    private final int fixedWidth;

    private boolean isEditing;

    public void pasteEditImageArea(PointF focusPoint, int imageWidth, int imageHeight) {
        if (parentView == null || focusPoint == null) return;
        if (loadCurrentPage() == false) return;
        CPDFEditPage editPage = page.getEditPage(false);
        if (editPage == null || !editPage.isValid()) return;
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper == null) return;
        long editInfoPtr = editPageHelper.getClipboardPtr();
        // A clipboard pointer of 0 means nothing has been copied, so pasting stops before the
        // pointer read above is ever used.
        if (!isEditTextAreaInClipboardValid()) return;
        int areaType = getAreaInfoType();
        // Only clipboard content of area type 2 is pasted here as an image; any other type,
        // including 0 when no edit page or helper exists, leaves the page untouched.
        if (areaType != 2) return;

        RectF pageRect = parentView.getPageNoZoomSize(getPageNum());
        // An empty unzoomed page size would make the coordinate conversions below meaningless, so
        // nothing is pasted.
        if (pageRect.isEmpty()) return;

        RectF devRect = new RectF(focusPoint.x, focusPoint.y, focusPoint.x, focusPoint.y);
        RectF pointFromPage = page.convertRectToPage(parentView.isCropMode(), pageRect.width(), pageRect.height(), devRect);
        // keep the pasted image inside the page bounds
        if (pointFromPage.left + imageWidth > pageRect.width()) {
            pointFromPage.left = pageRect.width() - imageWidth;
        }

        // Page coordinates measure top upward, so a top smaller than the image height would push
        // the bottom edge below zero; the top is raised to exactly the height, e.g. a 50-high
        // image clicked at top 20 is placed with top 50.
        if (pointFromPage.top - Math.abs(imageHeight) < 0) {
            pointFromPage.top = Math.abs(imageHeight);
        }
        // flip the vertical axis before converting back from page coordinates
        RectF rect = new RectF(pointFromPage.left, pageRect.height() - pointFromPage.top,
                pointFromPage.left, pageRect.height() - pointFromPage.top);

        CPDFEditImageArea pastedArea = editPage.pasteImageArea(editInfoPtr,
                page.convertRectFromPage(parentView.isCropMode(), pageRect.width(), pageRect.height(), rect));
        if (pastedArea != null) {
            editPageHelper.setSelectedArea(pastedArea);
        }
    }

    public int getAreaInfoType() {
        CPDFEditPage editPage = page.getEditPage(false);
        if (editPage == null || !editPage.isValid()) {
            return 0;
        }
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper == null) {
            return 0;
        }
        return editPage.getAreaInfoType(editPageHelper.getClipboardPtr());
    }

    public enum EditImageFuncType {
        DELETE, CROP, ENTER_CROP, EXIT_CROP, ROTATE, FLIP, HORIZENTAL_MIRROR, VERTICLE_MIRROR, REPLACE, UNZIP, EXTRACT_IMAGE, TRANCPARENCY, COPY, CUT
    }

    public enum EditTextAreaFuncType {
        EDIT, DELETE, COPY, COPY_TEXT, COPY_WITHOUT_STYLE, CUT
    }

    public enum EditPathFuncType {
        DELETE
    }

    public enum EditTextSelectFuncType {
        COPY, CUT, DELETE, INSERT_TEXT_RANGE, ATTR
    }

    public enum EditTextFuncType {
        SELECT, SELECT_ALL, PASTE
    }

    public interface CropRectChangedCallback {

        void onCropRectChange(RectF cropRectF);


    }

    public interface CropStatusChangCallback {

        void onStartCrop();

        void onEndCrop();
    }



    public void setISelectionHelper(ISelectionHelper selectionHelper) {
        this.selectionHelper = selectionHelper;
    }

    public ISelectionHelper getSelectionHelper() {
        return selectionHelper;
    }

    @Override
    protected void setPDFDocument(CPDFDocument document) {
        super.setPDFDocument(document);
        // Edit areas and annotations are both reloaded whenever a new document is set, since
        // either may belong to the previous document.
        enqueueEditJob(true, null);
        reloadAnnotations();
    }

    protected void reloadAnnotations() {
        if (parentView != null) {
            // Any job still queued for this page is dropped first, so two loads never race to fill
            // annotImpls.
            parentView.worker.clear(annotationJob);
            annotationJob = null;
            annotationsLoaded.set(false);
            // The job runs on the worker thread; annotationsLoaded stays false until
            // onPostExecute, so readers can tell a stale or partial list from a finished one.
            annotationJob = new CPDFWorker.Job<Boolean>() {
                @Override
                public Boolean doInBackground() {
                    // The builder is created lazily because the registry is only reachable once
                    // parentView is a CPDFReaderView with a registry; without one the load fails
                    // and nothing is drawn.
                    if (annotImplBuilder == null) {
                        if (parentView == null) return false;
                        CPDFReaderView rderView = (CPDFReaderView) parentView;
                        CPDFAnnotImplRegistry registry = rderView.getAnnotImplRegistry();
                        if (registry == null) return false;
                        annotImplBuilder = new CPDFAnnotationImplBuilder(registry);
                    }
                    CPDFPage p = document.pageAtIndex(getPageNum());
                    if (p == null || !p.isValid()) return false;
                    List<CPDFAnnotation> annotations = p.getAnnotations();
                    if (annotations == null) {
                        return false;
                    }
                    // The old list is cleared before a fresh one is assigned, so a UI-thread
                    // iterator still holding the old list sees it emptied rather than mixed with
                    // new entries.
                    if (annotImpls != null) {
                        annotImpls.clear();
                    }
                    annotImpls = new CopyOnWriteArrayList<>();
                    for (CPDFAnnotation annotation : annotations) {
                        if (annotation == null) continue;
                        if (!annotation.isValid()) continue;
                        CPDFBaseAnnotImpl impl =
                                annotImplBuilder.build(parentView, CPDFPageView.this, p, annotation);
                        annotImpls.add(impl);
                    }
                    // After rebuilding the annotation wrappers the undo manager is told to rebind
                    // its dirty annotations to this page, otherwise undo entries would point at
                    // released wrappers.
                    if (((CPDFReaderView) parentView).getUndoManager() != null &&
                            ((CPDFReaderView) parentView).getUndoManager().isEnable()) {
                        ((AnnotationUndoManager) ((CPDFReaderView) parentView).getUndoManager()).updateDirtyAnnotations(CPDFPageView.this);
                    }
                    return true;
                }

                public void onPostExecute(Boolean result) {
                    if (result) {
                        invalidate();
                    }
                    // Set even when loading failed, so callers waiting on the flag are not blocked
                    // forever; only a successful load triggers a redraw.
                    annotationsLoaded.set(true);
                }
            };
            parentView.worker.enqueue(annotationJob);
        }
    }

    public void setInkMode(IInkDrawCallback.Mode mode) {
        if (annotImpls != null) {
            for (Object obj : annotImpls) {
                CPDFBaseAnnotImpl baseAnnotImpl = (CPDFBaseAnnotImpl) obj;
                // Only INK wrappers accept a draw mode; other annotation types are skipped.
                if (baseAnnotImpl.getAnnotType() == CPDFAnnotation.Type.INK) {
                    CPDFInkAnnotImpl inkAnnotImpl = (CPDFInkAnnotImpl) baseAnnotImpl;
                    inkAnnotImpl.setMode(mode);
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pending jobs are cancelled before the wrappers are released, so no job can rebuild or
        // touch annotImpls after detach.
        if (parentView != null) {
            parentView.worker.clear(annotationJob);
            annotationJob = null;
            parentView.worker.clear(editJob);
            editJob = null;
            parentView.worker.clear(refreshJob);
            refreshJob = null;
        }
        if (annotImpls != null) {
            for (Object obj : annotImpls) {
                CPDFBaseAnnotImpl impl = (CPDFBaseAnnotImpl) obj;
                if (impl != null) {
                    impl.release();
                }
            }
            annotImpls.clear();
        }
        // Both loaded flags are reset so reattaching triggers fresh loads instead of trusting
        // released state.
        annotationsLoaded.set(false);
        editAreasLoaded.set(false);
        if (editText != null && editText.isAttachedToWindow()) {
            this.removeView(editText);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (editText != null) {
            if (editText.isAttachedToWindow()) {
                int w = MeasureSpec.getMode(widthMeasureSpec);
                int h = MeasureSpec.getMode(heightMeasureSpec);
                RectF rect = editText.getArea();
                // The edit text child is sized from its area in page units multiplied by
                // scaleValue, keeping the parent's measure modes; e.g. a 100x40 area at scale 1.5
                // measures 150x60.
                editText.measure(MeasureSpec.makeMeasureSpec((int) (rect.width() * scaleValue), w), MeasureSpec.makeMeasureSpec((int) (rect.height() * scaleValue), h));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (editText != null && editText.isAttachedToWindow()) {
            // The edit text is laid out over the whole bounds of this view; its own measured size
            // decides how much it actually draws.
            editText.layout(left, top, right, bottom);
        }
    }

    @Deprecated
    public long getEditTextAreaInfo() {
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper == null) return -1;
        return editPageHelper.getClipboardPtr();
    }

    public boolean isEditTextAreaInClipboardValid() {
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper == null) return false;
        // A null helper and an empty clipboard both count as invalid.
        return editPageHelper.getClipboardPtr() != 0;
    }

    public int getCopyTextAreaWidth() {
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper == null) {
            // -1 signals that no edit helper exists, as opposed to a clipboard size.
            return -1;
        }
        return editPageHelper.getClipboardWidth();
    }

    public int getCopyTextAreaHeight() {
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper == null) {
            return -1;
        }
        return editPageHelper.getClipboardHeight();
    }

    public void operateEditTextArea(EditTextAreaFuncType type) {
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper == null) {
            return;
        }
        if (loadCurrentPage() == false) return;

        CPDFEditPage editPage = page.getEditPage(false);
        if (editPage == null || !editPage.isValid()) return;

        if (type == EditTextAreaFuncType.EDIT) {
            editPageHelper.selectCharAt(this, -1, -1);
        } else if (type == EditTextAreaFuncType.DELETE) {
            editPageHelper.deleteArea(this, editPage);
        } else if (type == EditTextAreaFuncType.COPY) {
            editPageHelper.copyTextArea(this, editPage);
        } else if (type == EditTextAreaFuncType.COPY_TEXT) {
            editPageHelper.copyAllText(this, editPage);
        } else if (type == EditTextAreaFuncType.COPY_WITHOUT_STYLE) {
            editPageHelper.copyTextToClipboard(this, editPage);
        } else if (type == EditTextAreaFuncType.CUT) {
            editPageHelper.cutTextArea(this, editPage);
        }
    }

    public void setCropRectChangeCallback(CropRectChangedCallback callback) {
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper != null) {
            editPageHelper.setCropRectChangedCallback(callback);
        }
    }

    public void setCropStatuesChangeCallback(CropStatusChangCallback cropStatusChangCallback) {
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper != null) {
            editPageHelper.setCropStatusCallback(cropStatusChangCallback);
        }
    }

    public boolean enterImageAreaCrop() {
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper == null) {
            return false;
        }
        if (loadCurrentPage() == false) return false;
        return editPageHelper.startCrop(this, page, scaleValue);
    }

    public boolean exitImageAreaCrop() {
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper == null) {
            return false;
        }
        // The focus area is cleared before ending the crop so no stale crop selection stays
        // focused.
        setCurrentFocusArea(null);
        return editPageHelper.endCrop();
    }

    public boolean operateEditImageArea(EditImageFuncType type, Object obj) {
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper == null) {
            return false;
        }
        if (type == EditImageFuncType.DELETE) {
            if (loadCurrentPage() == false) return false;
            editPageHelper.deleteArea(this, page.getEditPage(false));
        } else if (type == EditImageFuncType.CROP) {
            editPageHelper.applyCrop(this);
        } else if (type == EditImageFuncType.ENTER_CROP) {
            enterImageAreaCrop();
            invalidate();
        } else if (type == EditImageFuncType.EXIT_CROP) {
            exitImageAreaCrop();
            invalidate();
        } else if (type == EditImageFuncType.ROTATE) {
            // The rotation angle must be passed as a Float; any other argument is ignored and the
            // method still returns true.
            if (obj != null && obj instanceof Float) {
                editPageHelper.rotateImageArea(this, (float) obj);
            }
        } else if (type == EditImageFuncType.HORIZENTAL_MIRROR) {
            // 0 selects horizontal mirroring and 1 vertical, as used by mirrorImageArea.
            editPageHelper.mirrorImageArea(this, 0);
        } else if (type == EditImageFuncType.VERTICLE_MIRROR) {
            editPageHelper.mirrorImageArea(this, 1);
        } else if (type == EditImageFuncType.REPLACE) {
            // A null replacement source falls through and returns true without changing anything;
            // a source that is neither a path String nor a Uri returns false.
            if (obj != null) {
                if (loadCurrentPage() == false) return false;
                if (obj instanceof String) {
                    return editPageHelper.replaceImageWithPath(this, page.getEditPage(false), (String) obj);
                } else if (obj instanceof Uri) {
                    return editPageHelper.replaceImageWithUri(this, page.getEditPage(false), (Uri) obj);
                } else {
                    return false;
                }
            }
        } else if (type == EditImageFuncType.EXTRACT_IMAGE) {
            // Without a String path, null is passed and saveImageArea chooses the destination
            // itself.
            if (obj != null && obj instanceof String) {
                return editPageHelper.saveImageArea(this, (String) obj);
            } else {
                return editPageHelper.saveImageArea(this, (String) null);
            }
        } else if (type == EditImageFuncType.TRANCPARENCY) {
            if (obj != null && obj instanceof Float) {
                editPageHelper.setImageTransparency(this, (float) obj);
            }
        } else if (type == EditImageFuncType.COPY) {
            editPageHelper.copyImageArea(this, page.getEditPage(false));
        } else if (type == EditImageFuncType.CUT) {
            editPageHelper.cutImageArea(this, page.getEditPage(false));
        }
        // True here only means the request was dispatched; most branches do not report whether the
        // helper succeeded.
        return true;
    }

    public boolean operateEditPathArea(EditPathFuncType type) {
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper == null) {
            return false;
        }
        if (type == EditPathFuncType.DELETE) {
            if (loadCurrentPage() == false) return false;
            editPageHelper.deleteArea(this, page.getEditPage(false));
        }
        return true;
    }

    public void operateEditTextSelect(EditTextSelectFuncType type) {
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper == null) {
            return;
        }
        if (editSelectionHelper == null) {
            return;
        }
        // ATTR does not change the text; it re-reads the frame of the focused text area so the new
        // attributes are reflected.
        if (type == EditTextSelectFuncType.ATTR) {
            CPDFEditArea editTextArea = ((CPDFEditPageSelections) editSelectionHelper).getCurrentFocusTextArea();
            editTextArea = findEditArea(editTextArea);
            refreshAreaFrame(editTextArea);
        } else {
            editPageHelper.applyTextSelectAction(this, editSelectionHelper, type);
        }
    }

    public void operateEditText(EditTextFuncType type) {
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper == null) {
            return;
        }
        if (type == EditTextFuncType.SELECT_ALL) {
            editPageHelper.showSelectionMenu(this, editSelectionHelper, true);
        } else if (type == EditTextFuncType.SELECT) {
            editPageHelper.showSelectionMenu(this, editSelectionHelper, false);
        } else if (type == EditTextFuncType.PASTE) {
            editPageHelper.pasteFromClipboard();

        }
    }

    protected void requestRedraw() {
        // redraw now when idle, otherwise queue a repaint task
        if (!dirty.get() && pendingCount.get() == 0 && !refreshing.get()) {
            invalidate();
        } else {
            taskQueue.offer(2);
        }
    }

    protected CPDFEditArea findEditArea(CPDFEditArea editArea) {
        if (editArea == null) return null;
        for (Object obj : editAreas) {
            CPDFEditArea area = (CPDFEditArea) obj;
            if (area == null || !area.isValid()) continue;
            // Areas are matched by native pointer, since the same native area may be wrapped by
            // different Java objects.
            if (editArea.getPtr() == area.getPtr()) {
                return area;
            }
        }
        return null;
    }

    /**
     * Empty text and image areas are removed from the native edit page and dropped from the list;
     * invalid or null entries are also dropped without any native call.
     */
    protected void removeEmptyAreas() {
        if (page == null) return;
        List<CPDFEditArea> list = new ArrayList<>();
        CPDFEditPage editPage = page.getEditPage(false);
        for (Object obj : editAreas) {
            CPDFEditArea area = (CPDFEditArea) obj;
            if (area == null || !area.isValid()) continue;
            if (area instanceof CPDFEditTextArea && ((CPDFEditTextArea) area).isEmptyArea()) {
                if (editPage != null && editPage.isValid()) {
                    editPage.removeArea((CPDFEditTextArea) area);
                }
                continue;
            }
            if (area instanceof CPDFEditImageArea && (((CPDFEditImageArea) area).isEmptyArea())) {
                if (editPage != null && editPage.isValid()) {
                    editPage.removeArea((CPDFEditImageArea) area);
                }
                continue;
            }
            list.add(area);
        }
        // The list is rebuilt with clear then addAll, so a concurrent reader of the copy-on-write
        // list can briefly see it empty.
        editAreas.clear();
        editAreas.addAll(list);
    }

    protected void refreshAreaFrame(CPDFEditArea editArea) {
        if (parentView == null) return;
        if (editArea == null || !editArea.isValid()) return;

        if (editArea instanceof CPDFEditTextArea) {
            ((CPDFEditTextArea) editArea).getFrame(true);
        } else if (editArea instanceof CPDFEditImageArea) {
            ((CPDFEditImageArea) editArea).getFrame(true);
        }
    }

    public void setEditSelectMode() {
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper == null) return;
        editPageHelper.exitCursorMode();
    }

    protected void dragArea(CPDFEditArea editArea, float startX, float startY, float endX, float endY, boolean isCropMode, CPDFEditPageDragHelper.EditDragMode editDragMode) {
        if (parentView == null) return;
        if (editArea == null || !editArea.isValid()) return;
        // These checks are independent ifs rather than else-if, so an area matching more than one
        // type would be dragged by each matching handler.
        if (editArea instanceof CPDFEditTextArea) {
            dragTextArea((CPDFEditTextArea) editArea, startX, startY, endX, endY, isCropMode);
        }
        if (editArea instanceof CPDFEditImageArea) {
            dragEditImageArea((CPDFEditImageArea) editArea, startX, startY, endX, endY, isCropMode, editDragMode);
        }
        if (editArea instanceof CPDFEditPathArea) {
            dragPathArea((CPDFEditPathArea) editArea, startX, startY, endX, endY, isCropMode);
        }
    }


}
