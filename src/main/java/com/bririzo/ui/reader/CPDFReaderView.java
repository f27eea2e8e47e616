/*
 * Extends ReaderView into the PDF reader widget. It holds a view mode and a touch mode, refuses
 * touch modes the view mode does not allow, and resets focus, ink and undo state when either mode
 * changes. Touch events go to the child CPDFPageView whose bounds contain them, with coordinates
 * shifted into that child, and flags in the base class decide when this view intercepts gestures.
 * A popup magnifier is built after attach and filled from a cropped snapshot of this view.
 * Annotation attribute changes reported to the listener are recorded in a lazily created undo
 * manager, and the nested ink helper gives per-page ink callbacks one shared undo, redo, save and
 * mode state.
 */
package com.bririzo.ui.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.MessageQueue;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFAnnotationUndoAttr;
import com.bririzo.core.annotation.OnAnnotationChangedListener;
import com.bririzo.core.annotation.form.CPDFSignatureWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.edit.CPDFEditFindSelection;
import com.bririzo.core.edit.CPDFEditManager;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.undo.CPDFAnnotationChange;
import com.bririzo.core.undo.CPDFUndoManager;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.contextmenu.CPDFContextMenuShowHelper;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.edit.CPDFEditTextSearchReplace;
import com.bririzo.ui.proxy.CPDFAnnotImplRegistry;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.proxy.attach.IInkDrawCallback;
import com.bririzo.ui.textsearch.CPDFTextSearcher;
import com.bririzo.ui.textsearch.ITextSearcher;
import com.bririzo.ui.utils.CPDFBitmapUtils;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.widget.CustomScaleGesture;
import com.bririzo.ui.widget.selection.CPDFSelectionMagnifierView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

import unnamed.AnnotationUndoManager;
import unnamed.ReaderEditManager;

public class CPDFReaderView extends ReaderView implements OnAnnotationChangedListener {
    /**
     * UNKNOWN means no annotation tool is active. onInterceptTouchEvent uses that case to decide
     * whether this view may take gestures from its pages.
     */
    private CPDFAnnotation.Type focusedType = CPDFAnnotation.Type.UNKNOWN;
    private CPDFWidget.WidgetType focusedFormType = CPDFWidget.WidgetType.Widget_Unknown;
    private CPDFAnnotImplRegistry annotImplRegistry = new CPDFAnnotImplRegistry();
    private IContextMenuShowListener contextMenuShowListener;
    private TInkDrawHelper inkDrawHelper;
    /**
     * Both highlight flags are only stored here. Their setters redraw every page view so a change
     * shows at once.
     */
    private boolean linkHighlight = true;
    private boolean formFieldHighlight = true;
    private CPDFReaderAttribute readerAttribute;
    private ITextSearcher textSearcher;
    private CPDFEditTextSearchReplace editTextSearchReplace;
    private CPDFUndoManager undoManager;
    private CPDFEditManager editManager;
    private boolean searchingKeyword;
    private OnFocusedTypeChangedListener focusedTypeChangedListener;
    private OnTouchModeChangedListener touchModeChangedListener;
    private OnViewModeChangedListener viewModeChangedListener;
    private IPDFErrorMessageCallback pdfErrorMessageCallback;
    private CPDFAddAnnotCallback pdfAddAnnotCallback;
    private boolean canModifyWhenAddAnnot = true;
    private PopupWindow magnifierWindow;
    private CPDFSelectionMagnifierView magnifierView;
    private Bitmap magnifierBitmap;
    private Bitmap magnifierCropBitmap;
    /**
     * Side length in pixels of the square area around the touch point that updateMagnifier copies
     * and shows.
     */
    private int magnifierSize = 250;
    private int magnifierOffsetX = 0;
    /**
     * With the default of -150, the magnifier is drawn 150 pixels above the touch point, so the
     * finger does not cover it.
     */
    private int magnifierOffsetY = -150;
    /**
     * Whether the reader attributes are stored automatically when the view is detached
     */
    private boolean autoRestoreAttr = true;
    private int loadType = 0;
    /**
     * Created in onAttachedToWindow and unregistered in onDetachedFromWindow, so it only receives
     * broadcasts while the view is attached.
     */
    private BroadcastReceiver broadcastReceiver = null;
    /**
     * Returning false removes this idle handler after its first run, so the magnifier is built
     * once per attach, when the main thread first goes idle.
     */
    private MessageQueue.IdleHandler idleHandler = () -> {
        createMagnifierWindow();
        return false;
    };
    /**
     * Used instead of the idle handler below API 23. onDetachedFromWindow removes it if it has not
     * run yet.
     */
    private Runnable magnifierInitRunnable = () -> {
        createMagnifierWindow();
    };
    /**
     * Posted from onConfigurationChanged so the popup is rebuilt after the new configuration has
     * been applied.
     */
    private Runnable magnifierResetRunnable = ()->{
        recreateMagnifierWindow();
    };
    private SelectImageCallback selectImageCallback = null;

    public interface SelectImageCallback {
        public void openImageSelector();
    }


    public enum ViewMode {
        UNKNOWN(0), VIEW(1), ANNOT(2), FORM(3), PDFEDIT(4), ALL(5);
        private int id;

        private ViewMode(int id) {
            this.id = id;
        }

        /**
         * Linear search over the constants by id. For example, toEnum(4) returns PDFEDIT, and any
         * id with no match, such as 9, returns UNKNOWN.
         */
        static public ViewMode toEnum(int id) {
            for (ViewMode value : ViewMode.values()) {
                if (value.id == id) {
                    return value;
                }
            }
            return UNKNOWN;
        }

        public int toInt() {
            return id;
        }
    }

    public enum TouchMode {
        BROWSE, ADD_ANNOT, EDIT, SCREENSHOT, ERASE_INK
    }

    public enum CheckFocusType {
        NONE, FORM_FILL, FORM_EDIT, ANNOTATION_EDIT
    }

    public void setLoadType(int nLoadType){
        this.loadType = nLoadType;
    }
    public int getLoadType(){
        return this.loadType;
    }

    public CPDFAnnotImplRegistry getAnnotImplRegistry() {
        return annotImplRegistry;
    }

    public void setCurrentFocusedType(CPDFAnnotation.Type type) {
        this.updateFocusedType(type, false);
    }

    /**
     * The listener is told whenever the type differs from the stored one, even when
     * preserveCurrent is true. In that case the listener sees the new type but focusedType keeps
     * its old value.
     */
    void updateFocusedType(CPDFAnnotation.Type type, boolean preserveCurrent) {
        if (type != this.focusedType && focusedTypeChangedListener != null) {
            focusedTypeChangedListener.onTypeChanged(type);
        }
        if (!preserveCurrent) {
            this.focusedType = type;
        }
    }

    public CPDFAnnotation.Type getCurrentFocusedType() {
        return focusedType;
    }

    public CPDFWidget.WidgetType getCurrentFocusedFormType() {
        return focusedFormType;
    }

    public void setCurrentFocusedFormType(CPDFWidget.WidgetType widgetType) {
        this.focusedFormType = widgetType;
    }

    public TouchMode getTouchMode() {
        return super.touchMode;
    }

    /**
     * The view-mode checks run only when the mode actually changes. Setting the same mode again
     * skips them but still reruns the cleanup and notifies the listener again.
     */
    public void setTouchMode(TouchMode mode) {
        if (mode != super.touchMode) {
            // ADD_ANNOT is accepted only in ANNOT, FORM or ALL view mode, and EDIT only in
            // PDFEDIT. A refused request returns without changing anything or notifying the
            // listener.
            if (mode == TouchMode.ADD_ANNOT) {
                if (super.viewMode != ViewMode.ANNOT && super.viewMode != ViewMode.FORM && super.viewMode != ViewMode.ALL) {
                    return;
                }
            } else if (mode == TouchMode.EDIT) {
                if (super.viewMode != ViewMode.PDFEDIT) {
                    return;
                }
            }
        }
        super.touchMode = mode;
        // BROWSE and EDIT both drop annotation focus, clear the per-page ink callbacks and close
        // the magnifier, so no tool state carries into the new mode.
        if (mode == TouchMode.BROWSE) {
            this.removeAllAnnotFocus();
            this.clearInkOperation();
            this.dismissMagnifierWindow();
        } else if (mode == TouchMode.EDIT){
            this.removeAllAnnotFocus();
            this.clearInkOperation();
            this.dismissMagnifierWindow();
        }
        if (this.touchModeChangedListener != null) {
            this.touchModeChangedListener.onTouchModeChanged(mode);
        }
    }

    public ViewMode getViewMode() {
        return super.viewMode;
    }

    public void setViewMode(ViewMode newViewMode) {
        // Requests for the current mode or for UNKNOWN are ignored.
        if (super.viewMode != newViewMode && newViewMode != ViewMode.UNKNOWN) {
            // Undo history is cleared because recorded changes belong to the previous mode's
            // editing.
            getUndoManager().clearHistory();
            // This must run before viewMode is reassigned, because endPdfEdit only acts while
            // viewMode is still PDFEDIT.
            this.endPdfEdit();
            super.viewMode = newViewMode;
            if (this.viewModeChangedListener != null) {
                this.viewModeChangedListener.onViewModeChange(newViewMode);
            }
            for (int i = 0; i < getChildCount(); i++) {
                CPDFPageView v = (CPDFPageView) getChildAt(i);
                if (v != null) {
                    v.setTouchPosition(null);
                }
            }
            // Runs after the new view mode is stored, so every mode switch starts in BROWSE.
            this.setTouchMode(TouchMode.BROWSE);
            // FORM mode starts focused on WIDGET, and every other mode clears the focused type.
            if (newViewMode == ViewMode.FORM) {
                setCurrentFocusedType(CPDFAnnotation.Type.WIDGET);
            } else {
                setCurrentFocusedType(CPDFAnnotation.Type.UNKNOWN);
            }
            setCurrentFocusedFormType(CPDFWidget.WidgetType.Widget_Unknown);
        }
    }

    /**
     * Convert the screen coordinate point to the pdf coordinate point
     *
     * @param screenX Screen x-coordinate
     * @param screenY Screen y-coordinate
     * @return PDF point coordinates of the point
     */
    public PointF convertPointToPage(float screenX, float screenY) {
        // Hit test: the first child whose laid-out bounds contain the point is used. Points
        // outside every page return null.
        CPDFPageView targetView = null;
        for (int i = 0; i < getChildCount(); i++) {
            CPDFPageView pageView = (CPDFPageView) getChildAt(i);
            RectF rect = new RectF(pageView.getLeft(), pageView.getTop(), pageView.getRight(),
                    pageView.getBottom());
            if (rect.contains(screenX, screenY)) {
                targetView = pageView;
                break;
            }
        }
        if (targetView == null) {
            return null;
        }
        CPDFPage page = getPDFDocument().pageAtIndex(targetView.pageNum);
        RectF rect = getPageNoZoomSize(targetView.getPageNum());
        float scale = targetView.getScaleValue();
        // The point is made relative to the page view and then divided by its zoom. For example,
        // with the view at (100, 50) and scale 2, the screen point (300, 250) becomes (100, 100)
        // in unzoomed page space, which the page then maps to PDF space.
        float x = screenX - targetView.getLeft();
        float y = screenY - targetView.getTop();
        x = x / scale;
        y = y / scale;
        PointF resultP = new PointF();
        resultP.set(page.convertPointToPage(isCropMode(), rect.width(), rect.height(), new PointF(x, y)));
        return resultP;
    }

    /**
     * Convert the pdf coordinate point to the screen coordinate point
     *
     * @param page pdf page
     * @param pdfX pdf x-coordinate
     * @param pdfY pdf y-coordinate
     * @return Screen coordinate point points
     */
    public PointF convertPointFromPage(CPDFPage page, float pdfX, float pdfY) {
        CPDFPageView targetView = null;
        for (int i = 0; i < getChildCount(); i++) {
            CPDFPageView pageView = (CPDFPageView) getChildAt(i);
            // The matching view is found by page number, not by position. If the page has no
            // laid-out view, null is returned.
            if (pageView.pageNum == page.getPageNum()) {
                targetView = pageView;
                break;
            }
        }
        if (targetView == null) {
            return null;
        }

        PointF resultP = new PointF();
        RectF rect = getPageNoZoomSize(targetView.getPageNum());
        resultP.set(page.convertPointFromPage(isCropMode(), rect.width(), rect.height(), new PointF(pdfX, pdfY)));

        // This reverses convertPointToPage: the unzoomed view point is multiplied by the scale and
        // then shifted by the view's top-left corner.
        float scale = targetView.getScaleValue();
        float screenX = resultP.x * scale + targetView.getLeft();
        float screenY = resultP.y * scale + targetView.getTop();
        return new PointF(screenX, screenY);
    }

    public void setAutoRestoreAttr(boolean auto) {
        autoRestoreAttr = auto;
    }

    public void setPageSameWidth(boolean isLayoutWidth) {
        super.layoutDirty = isLayoutWidth;
    }

    /**
     * Set whether page scrolling is fixed
     *
     * @param scrollFixed Whether to fix layout scroll
     */
    public void setFixedScroll(boolean scrollFixed) {
        super.rotationPending = scrollFixed;
    }

    public void setReaderViewTopMargin(int margin) {
        super.pageMarginLeft = margin;
    }

    public void setReaderViewBottomMargin(int margin) {
        super.pageMarginTop = margin;
    }

    public void setReaderViewHorizontalMargin(int margin) {
        super.pageMarginRight = margin;
        super.pageMarginBottom = margin;
    }

    public void setReaderViewHorizontalMargin(int left, int right) {
        super.pageMarginRight = left;
        super.pageMarginBottom = right;
    }

    public void setFixReaderViewHorizontalMargin(boolean isFixLeftRightMargin) {
        super.showShadow = isFixLeftRightMargin;
    }

    public void setCanSelectTextInViewMode(boolean canSelect) {
        super.autoFit = canSelect;
    }

    public void loadReaderAttribute() {
        readerAttribute.onload();
    }

    public void saveReaderAttribute() {
        readerAttribute.onstore();
    }

    public IContextMenuShowListener getContextMenuShowListener() {
        return contextMenuShowListener;
    }

    public void setContextMenuShowListener(IContextMenuShowListener contextMenuShowListener) {
        this.contextMenuShowListener = contextMenuShowListener;
    }

    public TInkDrawHelper getInkDrawHelper() {
        return inkDrawHelper;
    }

    /**
     * Delegates to the ink helper. A null callback is ignored there.
     */
    public void updateInkOperation(int page, IInkDrawCallback inkDrawCallback) {
        inkDrawHelper.updateInkOperation(page, inkDrawCallback);
    }

    public IInkDrawCallback getInkDrawCallbackForPage(int page) {
        return inkDrawHelper.getInkDrawCallback(page);
    }

    public SparseArray<IInkDrawCallback> getInkDrawCallbacks() {
        return inkDrawHelper.getInkDrawCallbacks();
    }

    public void clearInkOperation() {
        inkDrawHelper.clearInkOperation();
    }

    public void setLinkHighlight(boolean linkHighlight) {
        this.linkHighlight = linkHighlight;
        invalidateAllChildren();
    }

    public boolean isLinkHighlight() {
        return linkHighlight;
    }

    public boolean isFormFieldHighlight() {
        return formFieldHighlight;
    }

    public void setFormFieldHighlight(boolean formFieldHighlight) {
        this.formFieldHighlight = formFieldHighlight;
        invalidateAllChildren();
    }

    public CPDFReaderAttribute getReaderAttribute() {
        return readerAttribute;
    }

    public ITextSearcher getTextSearcher() {
        return textSearcher;
    }

    /**
     * Returns the search-replace helper only in PDFEDIT view mode and null in every other mode,
     * even though the helper is created in initialize.
     */
    public CPDFEditTextSearchReplace getEditTextSearchReplace(){
        if(super.viewMode == ViewMode.PDFEDIT)
            return editTextSearchReplace;
        return null;
    }

    /**
     * Created on first use and bound to this view. The annotation callbacks and
     * onDetachedFromWindow read the field directly, so they never create it.
     */
    public CPDFUndoManager getUndoManager() {
        if (undoManager == null) {
            undoManager = new AnnotationUndoManager(this);
        }
        return undoManager;
    }

    /**
     * Created lazily like the undo manager. Callers that cast it rely on it being a
     * ReaderEditManager.
     */
    public CPDFEditManager getEditManager() {
        if (editManager == null) {
            editManager = new ReaderEditManager(this);
        }
        return editManager;
    }

    public IPDFErrorMessageCallback getPdfErrorMessageCallback() {
        return pdfErrorMessageCallback;
    }

    public void setPdfErrorMessageCallback(IPDFErrorMessageCallback callback) {
        this.pdfErrorMessageCallback = callback;
    }

    public CPDFAddAnnotCallback getPdfAddAnnotCallback() {
        return pdfAddAnnotCallback;
    }

    public void setPdfAddAnnotCallback(CPDFAddAnnotCallback addAnnotCallback) {
        this.pdfAddAnnotCallback = addAnnotCallback;
    }

    public void setTextSearcher(ITextSearcher textSearcher) {
        this.textSearcher = textSearcher;
    }

    public boolean isSearchingKeyword() {
        return searchingKeyword;
    }

    public void setSearchingKeyword(boolean searchingKeyword) {
        this.searchingKeyword = searchingKeyword;
    }

    public void setOnFocusedTypeChangedListener(OnFocusedTypeChangedListener focusedTypeChangedListener) {
        this.focusedTypeChangedListener = focusedTypeChangedListener;
    }

    public void setOnTouchModeChangedListener(OnTouchModeChangedListener mTouchModeChangedListener) {
        this.touchModeChangedListener = mTouchModeChangedListener;
    }

    public void setOnViewModeChangedListener(OnViewModeChangedListener mViewModeChangedListener) {
        this.viewModeChangedListener = mViewModeChangedListener;
    }

    boolean isCanModifyWhenAddAnnot() {
        return canModifyWhenAddAnnot;
    }

    /**
     * Set whether Annotation and Widget edit can be modified after being added
     */
    public void setCanModifyWhenAddAnnot(boolean canModifyWhenAddAnnot) {
        this.canModifyWhenAddAnnot = canModifyWhenAddAnnot;
    }

    /**
     * Pages with dirtyFlag set keep their focus and selections, but every page has its input
     * cancelled. The context menu is closed afterwards in all cases.
     */
    public void removeAllAnnotFocus() {
        for (int i = 0; i < getChildCount(); i++) {
            CPDFPageView v = (CPDFPageView) getChildAt(i);
            if(!v.dirtyFlag){
                v.removeAllFocus();
                v.cancelSelections();
            }
            v.cancelInput();
        }

        if (contextMenuShowListener != null) {
            contextMenuShowListener.dismissContextMenu();
        }
    }

    @Override
    public void setPageSpacing(int space){
        super.setPageSpacing(space);
    }

    public void setMagnifierSize(int size) {
        magnifierSize = size;
    }

    public void setMagnifierOffsetX(int offsetX) {
        magnifierOffsetX = offsetX;
    }

    public void setMagnifierOffsetY(int offsetY) {
        magnifierOffsetY = offsetY;
    }

    /**
     * Builds the popup if it is missing, then does nothing when the view is detached, the popup is
     * already showing, or its content view has no parent or is still attached to one.
     */
    public void showMagnifierWindow() {
        if (magnifierView == null || magnifierWindow == null) {
            createMagnifierWindow();
        }
        if (!isAttachedToWindow() || magnifierWindow == null || magnifierWindow.isShowing()) {
            return;
        }
        int[] outLoc = new int[2];
        getLocationOnScreen(outLoc);
        if (magnifierWindow.getContentView() == null || magnifierWindow.getContentView().getParent() != null) {
            return;
        }
        // Placed at this view's position on screen, moved 2 pixels down. The popup is as large as
        // the view or the screen, and the magnifier view draws the cropped image inside it.
        magnifierWindow.showAtLocation(this, Gravity.NO_GRAVITY, outLoc[0], outLoc[1] + 2);
    }

    /**
     * The field is set to null, so the next show or update builds a new popup.
     */
    public void dismissMagnifierWindow() {
        if (magnifierWindow != null) {
            magnifierWindow.dismiss();
            magnifierWindow = null;
        }
    }

    /**
     * The undo is applied through the edit manager in every case. Only the focused area update is
     * skipped when the current page has no laid-out view.
     */
    public void onEditUndo() {
        CPDFEditArea area = this.getEditManager().undo();
        CPDFPageView child = (CPDFPageView) getChild(getPageNum());
        if (child == null) {
            return;
        }
        child.setCurrentFocusArea(area);
        child.clearEditState();
    }

    public void onEditRedo() {
        CPDFEditArea area = this.getEditManager().redo();
        CPDFPageView child = (CPDFPageView) getChild(getPageNum());
        if (child == null) {
            return;
        }
        child.setCurrentFocusArea(area);
        child.clearEditState();
    }

    /**
     * @return the type of the selected edit area, or 0 if there is none
     */
    public int getSelectAreaType() {
        // Any exception, including a manager that is not a ReaderEditManager, is swallowed and
        // reported as 0.
        CPDFEditManager manager = this.getEditManager();
        if (manager != null) {
            try {
                EditAreaController controller = ((ReaderEditManager) manager).getPageEditor();
                if (controller == null) {
                    return 0;
                }
                return controller.getSelectedAreaType();
            } catch (Exception ignore) {
            }
        }
        return 0;
    }

    public void setReadViewOffsetY (int scrollY) {
        // Outside edit mode the offset goes to the view of the current page only. In edit mode the
        // page editor uses it to scroll the selected area into view.
        if (!isEditMode()) {
            for (int i = 0; i < this.getChildCount(); i++) {
                CPDFPageView v = (CPDFPageView) this.getChildAt(i);
                if (v != null && v.getPageNum() == this.getPageNum()) {
                    v.setReadViewOffsetY(scrollY);
                    break;
                }
            }
        } else {
            CPDFEditManager manager = this.getEditManager();
            if (manager != null) {
                EditAreaController controller = ((ReaderEditManager) manager).getPageEditor();
                if (controller != null) {
                    controller.scrollAreaIntoView(scrollY);
                }
            }
        }
    }

    /**
     * Steps: take a full snapshot of this view, cut out a magnifierSize square centred on the
     * touch point, move it by the offsets and focus, then keep it on screen.
     */
    public void updateMagnifier(float touchX, float touchY, float focusX, float focusY) {
        if (this.magnifierView == null || magnifierWindow == null) {
            createMagnifierWindow();
        }
        if (magnifierBitmap == null || magnifierBitmap.isRecycled()) {
            // The full-view bitmap is reused between calls. It is only reallocated after
            // recycleing, which happens on detach and in recreateMagnifierWindow.
            magnifierBitmap =
                    Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }

        if (magnifierBitmap == null || magnifierBitmap.isRecycled()) {
            return;
        }
        CPDFBitmapUtils.getViewDrawingCache(this, magnifierBitmap);
        // For example, touch (400, 300) with size 250 gives the source rect (275, 175, 525, 425).
        Rect rect = new Rect((int) touchX - (magnifierSize / 2), (int) touchY - (magnifierSize / 2),
                (int) touchX + (magnifierSize / 2), (int) touchY + (magnifierSize / 2));
        // The crop bitmap is created once, at the size of the first rect, and reused after that.
        if (magnifierCropBitmap == null || magnifierCropBitmap.isRecycled()) {
            magnifierCropBitmap =
                    Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        }

        CPDFBitmapUtils.cropBitmap(magnifierBitmap, magnifierCropBitmap, rect);

        RectF rectF = new RectF(rect);
        // The clamps below compare the values saved before any change. For touch (400, 100) with
        // default offsets, the rect becomes top -175, so it is pinned to 0..250. For touch (1000,
        // y) on a 1080-wide screen, right is 1125, so it is pinned to 830..1080. When both left
        // and right overflow, the right clamp is applied last and wins.
        rectF.offset(magnifierOffsetX + focusX, magnifierOffsetY + focusY);
        float top = rectF.top;
        float left = rectF.left;
        float right = rectF.right;
        int screenWidth = CPDFScreenUtils.getScreenWidth(getContext());
        if (top < 0) {
            rectF.top = 0;
            rectF.bottom = magnifierSize;
        }
        if (left < 0) {
            rectF.left = 0;
            rectF.right = magnifierSize;
        }
        if (right > screenWidth) {
            rectF.left = screenWidth - magnifierSize;
            rectF.right = screenWidth;
        }
        if (magnifierView == null) {
            return;
        }
        magnifierView.update(magnifierCropBitmap, rectF);
    }

    public void updateMagnifier(float x, float y) {
        updateMagnifier(x, y, 0, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While pageLoadPending is set by a second finger during an edit-area move, this view
        // takes every event.
        if (super.pageLoadPending) {
            return true;
        }
        // While an annotation type is focused, events are left to the page views, so the tool on
        // the page gets the whole gesture.
        if (focusedType == CPDFAnnotation.Type.UNKNOWN) {
            return super.onInterceptTouchEvent(ev);
        }

        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before super so the flags already apply to this event. A second finger during an
        // edit-area move sets both flags, and lifting a finger or a cancel clears pageLoadPending.
        if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            if (super.editAreaMoving) {
                super.updateOnScroll = true;
                super.pageLoadPending = true;
            } else {
                super.updateOnScroll = false;
                super.pageLoadPending = false;
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            super.pageLoadPending = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A down event that reaches this view clears all annotation focus and turns interception
        // back on after onLongPress turned it off.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            this.removeAllAnnotFocus();
            super.interceptTouchEnabled = true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onScaleBegin(CustomScaleGesture detector) {
        // Before a pinch zoom starts, every page's ink callback saves its strokes.
        SparseArray<IInkDrawCallback> callbacks = getInkDrawCallbacks();
        int size = callbacks.size();
        if (callbacks.size() > 0) {
            for (int i = 0; i < size; i++) {
                IInkDrawCallback callback = callbacks.valueAt(i);
                if (callback != null) {
                    callback.onSave();
                }
            }
        }
        return super.onScaleBegin(detector);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // The base class result is used only when no page contains the tap. Otherwise the result
        // comes from the hit page's handleSingleTap, in that page's own coordinates.
        boolean result = super.onSingleTapUp(e);
        CPDFPageView targetView;
        boolean outSideClick = true;
        for (int i = 0; i < getChildCount(); i++) {
            targetView = (CPDFPageView) getChildAt(i);
            RectF rect = new RectF(targetView.getLeft(), targetView.getTop(), targetView.getRight(),
                    targetView.getBottom());
            // A focused annotation counts only on pages checked up to and including the hit page,
            // because the loop stops there.
            if (targetView.hasFocusedAnnot) {
                outSideClick = false;
            }
            if (rect.contains(e.getX(), e.getY())) {
                result = targetView.handleSingleTap(e.getX() - targetView.getLeft(),
                        e.getY() - targetView.getTop());
                break;
            }
        }

        // An unhandled tap outside focused annotations, outside edit mode, is reported to every
        // reader callback as a tap on the document area.
        if (!isEditMode() && outSideClick && !result) {
            for (IReaderViewCallback callback : super.readerViewCallbacks) {
                callback.onTapMainDocArea();
            }
        }
        // In edit mode the same kind of tap clears the edit selection and redraws every page. It
        // reads the field, so no edit manager is created here.
        if (isEditMode() && !result && outSideClick) {
            CPDFEditManager manager = this.editManager;
            if (manager != null) {
                ((ReaderEditManager) manager).clearSelection();
            }
            for (int i = 0; i < getChildCount(); i++) {
                targetView = (CPDFPageView) getChildAt(i);
                targetView.invalidate();
            }
        }
        return result;
    }

    @Override
    public void onScaleEnd(CustomScaleGesture detector) {
        super.onScaleEnd(detector);
        for (int i = 0; i < getChildCount(); i++) {
            CPDFPageView pageView = (CPDFPageView) getChildAt(i);
            // Annotations are redrawn for the zoom that has just ended.
            pageView.invalidateAnnotation();
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
        super.onLongPress(e);
        // Stays -1 when no edit area is selected, so the redraw loop below matches no page.
        int pageNum = -1;
        CPDFEditArea editArea = null;
        // The selected area's page is read before the long press is handled, so the page holding
        // the earlier selection can be redrawn afterwards.
        if (getEditManager() != null && ((ReaderEditManager) getEditManager()).getPageEditor() != null && (editArea = ((ReaderEditManager) getEditManager()).getPageEditor().getSelectedArea()) != null) {
            pageNum = editArea.getPageNum();
        }

        for (int i = 0; i < getChildCount(); i++) {
            CPDFPageView pageView = (CPDFPageView) getChildAt(i);
            if (pageView == null) {
                continue;
            }
            RectF rect = new RectF(pageView.getLeft(), pageView.getTop(), pageView.getRight(),
                    pageView.getBottom());
            if (rect.contains(e.getX(), e.getY())) {
                pageView.handleLongPress(e.getX() - pageView.getLeft(),
                        e.getY() - pageView.getTop());
                // Interception is turned off so the drag that follows the long press reaches the
                // page view. onTouchEvent turns it back on at the next down event.
                super.interceptTouchEnabled = false;
                break;
            }
        }

        for (int i = 0; i < getChildCount(); i++) {
            CPDFPageView pageView = (CPDFPageView) getChildAt(i);
            if (pageView == null) {
                continue;
            }
            if (pageView.getPageNum() == pageNum) {
                pageView.invalidate();
                break;
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (contextMenuShowListener != null) {
            contextMenuShowListener.dismissContextMenu();
        }
        if (editManager != null && editManager.isEnabled()) {
            ((ReaderEditManager)editManager).onConfigurationChanged(newConfig);
        }
        // Posted rather than run directly, so the popup is rebuilt with the screen size of the new
        // configuration.
        post(magnifierResetRunnable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Initialize the magnifier asynchronously when the view is attached
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // MessageQueue is reached through Looper.getQueue, which exists only from API 23.
            // Older versions post a runnable instead.
            getContext().getMainLooper().getQueue().addIdleHandler(idleHandler);
        } else {
            post(magnifierInitRunnable);
        }
        // Create a BroadcastReceiver to listen for changes to the input method
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reset the input connection when the input method changes
                resetInputConnection();
            }
        };

        // Registers a BroadcastReceiver to listen for changes to the input method
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_INPUT_METHOD_CHANGED);
        // Unregistered in onDetachedFromWindow. Without that, the Context would keep a reference
        // to this view.
        getContext().registerReceiver(broadcastReceiver, filter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (undoManager != null) {
            undoManager.clearHistory();
        }
        // Unregister the broadcast receiver when the view is removed from the window
        if (broadcastReceiver != null) {
            getContext().unregisterReceiver(broadcastReceiver);
        }
        // Reader attributes are saved on detach unless setAutoRestoreAttr(false) was called.
        if (autoRestoreAttr) {
            readerAttribute.onstore();
        }

        // Removes whichever magnifier initializer onAttachedToWindow scheduled, in case it has not
        // run yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getContext().getMainLooper().getQueue().removeIdleHandler(idleHandler);
        } else {
            removeCallbacks(magnifierInitRunnable);
        }

        if (editManager != null) {
            ((ReaderEditManager) editManager).release();
        }

        if (magnifierBitmap != null && !magnifierBitmap.isRecycled()) {
            magnifierBitmap.recycle();
            magnifierBitmap = null;
        }
    }

    @Override
    public void reloadPages() {
        // Both overloads drop the per-page ink callbacks and undo history before reloading, so no
        // recorded change outlives the reload.
        this.clearInkOperation();
        if (undoManager != null) {
            undoManager.clearHistory();
        }
        super.reloadPages();
    }

    @Override
    public void reloadPages(List<Integer> changedPages) {
        this.clearInkOperation();
        if (undoManager != null) {
            undoManager.clearHistory();
        }
        super.reloadPages(changedPages);
    }

    @Override
    public void onAnnotationChanged(CPDFAnnotation annotation, int pageNum) {
        // Nothing is recorded unless the undo manager already exists and is enabled, the page has
        // a laid-out view, and a view implementation matches the annotation's native pointer.
        if (undoManager != null && undoManager.isEnable()) {
            if (annotation == null) {
                return;
            }
            CPDFPageView pageViewAtPage = (CPDFPageView) getChild(pageNum);
            if (pageViewAtPage == null) {
                return;
            }

            CPDFBaseAnnotImpl annotImpl =pageViewAtPage.findAnnotImpl(annotation.getAnnotPtr());
            if (annotImpl != null){
                // This overload records the attributes the annotation has now, through
                // getAnnotationAttr.
                CPDFAnnotationChange change =
                        new CPDFAnnotationChange(CPDFAnnotationChange.Operation.ATTRIBUTE, pageNum,
                                annotation.getAnnotationAttr());
                ((AnnotationUndoManager) undoManager).recordChange(annotImpl, change);
            }
        }
    }

    @Override
    public void onAnnotationChanged(long annotPtr, CPDFAnnotationUndoAttr oldAnnotAttr,
                                    int pageNum) {
        // Same conditions as the overload above, but the annotation is identified by its native
        // pointer, and the caller supplies the attributes to record.
        if (undoManager != null && undoManager.isEnable()) {
            CPDFPageView pageViewAtPage = (CPDFPageView) getChild(pageNum);
            if (pageViewAtPage == null) {
                return;
            }
            CPDFBaseAnnotImpl annotImpl = pageViewAtPage.findAnnotImpl(annotPtr);
            if(annotImpl != null){
                CPDFAnnotationChange change =
                        new CPDFAnnotationChange(CPDFAnnotationChange.Operation.ATTRIBUTE, pageNum,
                                oldAnnotAttr);
                ((AnnotationUndoManager) undoManager).recordChange(annotImpl, change);
            }

        }
    }

    /**
     * Pages are tried in child order. The first page that reports a refresh ends the search, and
     * false means no laid-out page handled the widget.
     */
    public boolean refreshSignatureWidget(CPDFSignatureWidget signatureWidget) {
        boolean success = false;
        for (int i = 0; i < getChildCount(); i++) {
            CPDFPageView pageView = (CPDFPageView) getChildAt(i);
            if (pageView != null &&  pageView.refreshSignatureWidget(signatureWidget)) {
                success = true;
                break;
            }
        }
        return success;
    }

    public void showSearchReplaceContextMenu(){
        CPDFEditTextSearchReplace editTextSearchReplace = this.getEditTextSearchReplace();
        CPDFEditTextSearchReplace searchReplace = editTextSearchReplace;
        int currentPage = searchReplace.getCurrentPageIndex();
        int currentSelectionIndex = searchReplace.getCurrentSelectionIndex();
        if (!searchReplace.isSelectCurrent()) {
            return;
        }

        SparseArray<ArrayList<CPDFEditFindSelection>> searchResultArray = searchReplace.getCurrentSearchResult();
        if (searchResultArray == null) {
            return;
        }
        List<CPDFEditFindSelection> selectionList = searchResultArray.get(currentPage);
        // Nothing is shown unless the current match exists on the current page's result list. The
        // page editor is then pointed at that page and opens the menu over the match's rectangles.
        if (selectionList == null || currentSelectionIndex >= selectionList.size()) {
            return;
        }
        if (currentSelectionIndex < 0 || currentSelectionIndex >= selectionList.size()) {
            return;
        }

        ReaderEditManager editManager = (ReaderEditManager) this.getEditManager();
        if(editManager == null)
            return;
        EditAreaController controller = editManager.getPageEditor();
        if(controller == null)
            return;
        CPDFEditFindSelection findSelection = selectionList.get(currentSelectionIndex);
        if(findSelection == null)
            return;
        if(findSelection.getTextArea() == null)
            return;
        List<RectF> rectFS = findSelection.getSelections();
        if (null == rectFS)
            return;

        controller.setCurrentPageView((CPDFPageView) this.getChild(currentPage), true);
        controller.showSearchMenu(rectFS);
    }

    public void setSelectImageCallback(SelectImageCallback callback) {
        this.selectImageCallback = callback;
    }

    public SelectImageCallback getSelectImageCallback() {
        return this.selectImageCallback;
    }

    /**
     * Inserts the image at getAddImagePoint on the page given by getAddImagePage. Returns false
     * when that page has no laid-out view. The Uri overload below works the same way.
     */
    public boolean addEditImage (String path) {
        for (int i = 0; i < getChildCount(); i++) {
            CPDFPageView v = (CPDFPageView) getChildAt(i);
            if (v != null && v.getPageNum() == this.getAddImagePage()) {
                return v.addEditImageArea(this.getAddImagePoint(), path);
            }
        }
        return false;
    }

    public boolean addEditImage(Uri path) {
        for (int i = 0; i < getChildCount(); i++) {
            CPDFPageView v = (CPDFPageView) getChildAt(i);
            if (v != null && v.getPageNum() == this.getAddImagePage()) {
                return v.addEditImageArea(this.getAddImagePoint(), path);
            }
        }
        return false;
    }

    public CPDFReaderView(Context context) {
        super(context);
        initialize(context);
    }

    public CPDFReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public CPDFReaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /**
     * Called by every constructor. It builds the helpers that take this view, and loads reader
     * attributes at once, so they are ready before the first layout.
     */
    private void initialize(Context context) {
        contextMenuShowListener = new CPDFContextMenuShowHelper(this);
        inkDrawHelper = new TInkDrawHelper(this);
        this.textSearcher = new CPDFTextSearcher(context, this);
        this.editTextSearchReplace = new CPDFEditTextSearchReplace(context, this);
        readerAttribute = new CPDFReaderAttribute(context);
        readerAttribute.onload();
    }

    /**
     * Returns true only when a PDF edit session was actually ended. Outside PDFEDIT, or with no
     * active edit, nothing changes.
     */
    private boolean endPdfEdit() {
        if (super.viewMode != ViewMode.PDFEDIT) {
            return false;
        }
        CPDFEditManager editManager = this.getEditManager();
        if (editManager == null) {
            return false;
        }
        if (!editManager.isEditMode()) {
            return false;
        }
        editManager.endEdit();
        return true;
    }

    private void createMagnifierWindow() {
        magnifierView = new CPDFSelectionMagnifierView(getContext());
        ViewGroup.LayoutParams params =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        magnifierView.setLayoutParams(params);
        // When attached, the popup matches this view's measured size. Before that, the screen size
        // is used, because the view may not be measured yet.
        if (isAttachedToWindow()) {
            magnifierWindow =
                    new PopupWindow(magnifierView, this.getMeasuredWidth(), this.getMeasuredHeight());
        } else {
            magnifierWindow =
                    new PopupWindow(magnifierView, CPDFScreenUtils.getScreenWidth(getContext()), CPDFScreenUtils.getScreenHeight(getContext()));
        }
        // The popup takes no touches and no focus, so the drag that drives the magnifier keeps
        // going to this view.
        magnifierWindow.setTouchable(false);
        magnifierWindow.setFocusable(false);
    }
    private void recreateMagnifierWindow(){
        // The cached snapshot is recycled because the view size may have changed. updateMagnifier
        // then allocates it again at the current size. The existing magnifier view is reused in
        // the new popup.
        if (magnifierBitmap != null && !magnifierBitmap.isRecycled()) {
            magnifierBitmap.recycle();
            magnifierBitmap = null;
        }
        dismissMagnifierWindow();
        magnifierWindow =
                new PopupWindow(magnifierView, CPDFScreenUtils.getScreenWidth(getContext()), CPDFScreenUtils.getScreenHeight(getContext()));
        magnifierWindow.setTouchable(false);
        magnifierWindow.setFocusable(false);
    }

    /**
     * Shared undo and redo for ink. Each entry in the stacks is a per-page callback that undoes or
     * redoes its own step. For example, drawing on pages 0 and 1 gives dostack [A, B]. Undo pops B
     * and calls B.onUndo, leaving undostack [B]. A new stroke then clears undostack, so B can no
     * longer be redone.
     */
    public static class TInkDrawHelper implements IInkDrawCallback {
        private InkUndoRedoCallback inkUndoRedoCallback;
        private Stack<IInkDrawCallback> dostack = new Stack<>();
        private Stack<IInkDrawCallback> undostack = new Stack<>();
        /**
         * Every callback registered since the last save or clean. Save, clean, mode and effect
         * changes are sent to each one.
         */
        private HashSet<IInkDrawCallback> saveSet = new HashSet<>();
        private Mode mode = Mode.DRAW;
        private Effect effect = Effect.PENSTROKE;
        private CPDFReaderView readerView;
        /**
         * The latest callback for each page number. clearInkOperation empties only this map, so
         * the stacks and saveSet still reach earlier callbacks.
         */
        private SparseArray<IInkDrawCallback> pageInkHelpers = new SparseArray<>();

        public TInkDrawHelper(CPDFReaderView readerView) {
            this.readerView = readerView;
        }

        /**
         * Runs after save or clean. It empties every collection and reports (false, false) to the
         * undo-redo listener.
         */
        private void release() {
            saveSet.clear();
            dostack.clear();
            undostack.clear();
            pageInkHelpers.clear();
            if (inkUndoRedoCallback != null) {
                inkUndoRedoCallback.onUndoRedoCallback(canUndo(), canRedo());
            }
        }

        /**
         * The new callback first takes the helper's current mode and effect. Each call is one undo
         * step, and it clears the redo stack.
         */
        void updateInkOperation(int page, IInkDrawCallback inkDrawCallback) {
            if (inkDrawCallback != null) {
                inkDrawCallback.setMode(mode);
                inkDrawCallback.setEffect(effect);
                dostack.push(inkDrawCallback);
                undostack.clear();
                saveSet.add(inkDrawCallback);
                pageInkHelpers.put(page, inkDrawCallback);
                if (inkUndoRedoCallback != null) {
                    inkUndoRedoCallback.onUndoRedoCallback(canUndo(), canRedo());
                }
            }
        }

        public SparseArray<IInkDrawCallback> getInkDrawCallbacks() {
            return pageInkHelpers;
        }

        public IInkDrawCallback getInkDrawCallback(int page) {
            return pageInkHelpers.get(page);
        }

        public void clearInkOperation() {
            pageInkHelpers.clear();
        }

        @Override
        public void onUndo() {
            if (!canUndo()) {
                return;
            }
            IInkDrawCallback callback = dostack.pop();
            if (callback != null) {
                callback.onUndo();
                undostack.push(callback);
            }
            if (inkUndoRedoCallback != null) {
                inkUndoRedoCallback.onUndoRedoCallback(canUndo(), canRedo());
            }
        }

        @Override
        public void onRedo() {
            if (!canRedo()) {
                return;
            }
            IInkDrawCallback callback = undostack.pop();
            if (callback != null) {
                callback.onRedo();
                dostack.push(callback);
            }
            if (inkUndoRedoCallback != null) {
                inkUndoRedoCallback.onUndoRedoCallback(canUndo(), canRedo());
            }
        }

        @Override
        public void onClean() {
            // Every registered callback cleans up its strokes, and then all history is dropped.
            for (IInkDrawCallback callback : saveSet) {
                if (callback != null) {
                    callback.onClean();
                }
            }
            release();
        }

        @Override
        public boolean canUndo() {
            return !dostack.empty();
        }

        @Override
        public boolean canRedo() {
            return !undostack.empty();
        }

        @Override
        public void onSave() {
            // Every registered callback saves before the history is dropped, so no save can be
            // undone afterwards.
            for (IInkDrawCallback callback : saveSet) {
                if (callback != null) {
                    callback.onSave();
                }
            }
            release();
        }

        @Override
        public void setMode(Mode mode) {
            this.mode = mode;
            // VIEW puts every page view into view mode and switches the reader to BROWSE, which
            // also clears the per-page map. saveSet still receives the mode below.
            if (this.mode == Mode.VIEW) {
                for (int i = 0; i < readerView.getChildCount(); i++) {
                    CPDFPageView pageView = (CPDFPageView) readerView.getChildAt(i);
                    if (pageView != null) {
                        pageView.setInkMode(Mode.VIEW);
                    }
                }
                readerView.setTouchMode(TouchMode.BROWSE);
            } else {
                // Other modes bring back ADD_ANNOT only while the ink tool is focused.
                // setTouchMode can still refuse it in the current view mode.
                if (readerView.getCurrentFocusedType() == CPDFAnnotation.Type.INK) {
                    readerView.setTouchMode(TouchMode.ADD_ANNOT);
                }
            }
            for (IInkDrawCallback callback : saveSet) {
                if (callback != null) {
                    callback.setMode(mode);
                }
            }
        }

        @Override
        public void setEffect(Effect effect) {
            this.effect = effect;
            for (IInkDrawCallback callback : saveSet) {
                if (callback != null) {
                    callback.setEffect(effect);
                }
            }
        }

        public void setInkUndoRedoCallback(InkUndoRedoCallback inkUndoRedoCallback) {
            this.inkUndoRedoCallback = inkUndoRedoCallback;
        }
    }
}
