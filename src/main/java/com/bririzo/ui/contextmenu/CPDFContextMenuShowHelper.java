/*
 * Shows one floating context menu at a time over a PDF page, anchored to a rectangle in unzoomed
 * page coordinates. Each of the three showContextMenu overloads works the same way. It picks a
 * content view from a hook method, chosen by annotation type, widget type or menu type. It then
 * dismisses any menu already showing and wraps the view in a new PopupWindow. Finally it places
 * the window with calculateContextMenuShowPosition, which scales the rectangle by the page's zoom
 * and offsets it by the page view's window position. The hooks here return null, so no window
 * appears unless a subclass supplies views, and pendingShowWindow lets dismissContextMenu cancel a
 * delayed free-text show.
 */
package com.bririzo.ui.contextmenu;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.ui.R;
import com.bririzo.ui.edit.CPDFEditSelections;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFScreenUtils;

public class CPDFContextMenuShowHelper implements IContextMenuShowListener {

    private static final String TAG = "ContextMenuShowHelper";

    public static final int AddEditImageArea = 100;
    public static final int ReplaceEditImageArea = 101;
    protected CPDFReaderView readerView;

    /**
     * Gap in pixels between the menu and the anchored rectangle: 20dp converted for the screen
     * density of the reader view, computed once in the constructor.
     */
    private float TOUCHBOUNDS;

    protected Context context;

    protected CPDFEditSelections cpdfEditSelections;

    /**
     * readerView must be non-null here, because its context is read at once and TOUCHBOUNDS is
     * converted with it.
     */
    public CPDFContextMenuShowHelper(CPDFReaderView readerView) {
        this.readerView = readerView;
        this.context = readerView.getContext();
        TOUCHBOUNDS = CPDFScreenUtils.dp2px(readerView.getContext(), 20);
    }

    /**
     * Returns the window coordinates of the menu's top-left corner, or null if any argument or
     * readerView is null. The menu is centred horizontally on the scaled rectangle and placed
     * TOUCHBOUNDS above it. Example: scale 2, rect (50,100)-(150,130), view at window (0,200),
     * menu 300x80, TOUCHBOUNDS 40 gives x = 100+0-150+100 = 50 and y = 200+200-80-40 = 280.
     */
    private Point calculateContextMenuShowPosition(View showOnView, View contentView, RectF originDisplayPdfRectF) {
        if (showOnView == null) {
            return null;
        }

        if (contentView == null) {
            return null;
        }
        if (originDisplayPdfRectF == null) {
            return null;
        }

        // pdf的原始坐标 需要通过当前pdf的缩放因子转换成显示的位置
        if (readerView == null) {
            return null;
        }
        // The zoom is looked up for the page the anchor view shows; the reader's own page number
        // is used only when the anchor is not a CPDFPageView.
        int pageNum = readerView.getPageNum();
        if (showOnView instanceof CPDFPageView) {
            pageNum = ((CPDFPageView) showOnView).getPageNum();
        }
        // This cast requires readerView to be a ReaderView at runtime; otherwise it throws
        // ClassCastException.
        float scaleFactor = ((ReaderView)readerView).getPDFScale(pageNum);

        // 查找anchorView的窗口位置
        int[] location = new int[2];
        // Window coordinates are needed because showAtLocation with TOP|LEFT gravity positions the
        // popup relative to the window, not to the page view.
        showOnView.getLocationInWindow(location);

        // 设置contentView的大小
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int contentW = contentView.getMeasuredWidth();
        int contentH = contentView.getMeasuredHeight();

        float annoWidth = originDisplayPdfRectF.width()*scaleFactor;
        // 设置contentView的显示位置
        Point point = new Point();
        point.x = (int) (originDisplayPdfRectF.left*scaleFactor+location[0]-contentW/2+annoWidth/2.0f);
        point.y = (int) (originDisplayPdfRectF.top*scaleFactor + location[1] - contentH - TOUCHBOUNDS);
        // Flips the menu below the rectangle when the rectangle's top in the window is less than
        // the menu height; TOUCHBOUNDS is not part of this test. Example: scaled top 10 with view
        // at y 0 and menu height 80 gives y = bottom*scale + 0 + TOUCHBOUNDS.
        if ((int) (originDisplayPdfRectF.top*scaleFactor + location[1]) < contentH) {
            point.y = (int) (originDisplayPdfRectF.bottom*scaleFactor + location[1] + TOUCHBOUNDS);
        }
        return point;
    }

    /**
     * Returns the selections stored by the edit-mode overload; null until that overload runs or
     * when it was given null.
     */
    public CPDFEditSelections getEditSelection() {
        return cpdfEditSelections;
    }

    public void setEditSelection(CPDFEditSelections cpdfEditSelections) {
        this.cpdfEditSelections = cpdfEditSelections;
    }

    /**
     * Records the page the current menu belongs to, so content-view hooks and subclasses can read
     * it through getPageView.
     */
    public void setPageView(CPDFPageView pageView) {
        this.pageView = pageView;
    }

    public CPDFPageView getPageView() {
        return pageView;
    }

    /**
     * 全局的popwindow显示，注意显示后的矩形，要取PageView的location [0] [1]
     */
    protected PopupWindow popupWindow;
    /**
     * Page of the latest menu request. The annotation and edit-mode overloads set it before
     * calling hooks, but the menu-type overload sets it only after a non-null view is built.
     */
    protected CPDFPageView pageView;

    /**
     * Window waiting for the delayed free-text show; cleared when the menu is dismissed.
     */
    private PopupWindow pendingShowWindow;

    /**
     * The early returns for a null page, a null annotation or an invalid annotation happen before
     * any dismissal, so a menu already open stays visible.
     */
    @Override
    public void showContextMenu(CPDFPageView pageView, CPDFBaseAnnotImpl annot, RectF selectRectF, ContextMenuType menuType) {
        if (pageView == null) {
            return;
        }
        if (annot == null) {
            return;
        }
        CPDFAnnotation pdfAnnot = annot.onGetAnnotation();
        if (pdfAnnot == null || !pdfAnnot.isValid()) {
            return;
        }
        // Set before the hooks run so they can read the page through getPageView.
        setPageView(pageView);
        View popupView = null;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Types without a case here leave popupView null, so no new menu is shown.
        switch (pdfAnnot.getType()) {
            case SQUARE:
            case CIRCLE:
            case LINE:
                popupView = getShapeContentView(pageView, annot, inflater);
                break;
            case HIGHLIGHT:
            case SQUIGGLY:
            case UNDERLINE:
            case STRIKEOUT:
                popupView = getMarkupContentView(pageView, annot, inflater);
                break;
            case INK:
                popupView = getInkContentView(pageView, annot, inflater);
                break;
            case FREETEXT:
                popupView = getFreetextContentView(pageView, annot, inflater, menuType);
                break;
            case STAMP:
                popupView = getStampContentView(pageView, annot, inflater);
                break;
            case LINK:
                popupView = getLinkContentView(pageView, annot, inflater);
                break;
            case TEXT:
                popupView = getNoteContentView(pageView, annot, inflater);
                break;
            case SOUND:
                popupView = getSoundContentView(pageView, annot, inflater);
                break;
            case WIDGET:
                // Only a CPDFWidget is asked for its widget type; a WIDGET annotation of another
                // class, or an unlisted widget type, gets no menu.
                if (pdfAnnot instanceof CPDFWidget) {
                    CPDFWidget widget = (CPDFWidget) pdfAnnot;
                    switch (widget.getWidgetType()) {
                        case Widget_PushButton:
                            popupView = getPushbuttonContentView(pageView, annot, inflater);
                            break;
                        case Widget_CheckBox:
                            popupView = getCheckboxContentView(pageView, annot, inflater);
                            break;
                        case Widget_RadioButton:
                            popupView = getRadiobuttonContentView(pageView, annot, inflater);
                            break;
                        case Widget_ComboBox:
                            popupView = getComboboxContentView(pageView, annot, inflater);
                            break;
                        case Widget_TextField:
                            popupView = getTextfieldContentView(pageView, annot, inflater);
                            break;
                        case Widget_ListBox:
                            popupView = getListboxContentView(pageView, annot, inflater);
                            break;
                        case Widget_SignatureFields:
                            popupView = getSignatureContentView(pageView, annot, inflater);
                            break;
                    }
                }
                break;
            case REDACT:
                popupView = getRedactContentView(pageView, annot, inflater);
                break;
        }

        // The old menu is dismissed even when no new view was produced, so an annotation type
        // without a menu still closes the previous one.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (popupView != null) {
            // The constructor's focusable=true is overridden by setFocusable(false) below before
            // the window is shown, so the popup does not take input focus.
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // PopupWindow.setElevation exists only from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= 21) {
                popupWindow.setElevation(context.getResources().getDimension(R.dimen.reader_context_menu_window_elevation));
            }
            popupWindow.setOutsideTouchable(false);
            popupWindow.setFocusable(false);
            // If the page has been detached, the new window is kept in popupWindow but never
            // shown.
            if (!((ViewGroup) pageView).isAttachedToWindow()) {
                return;
            }
            // A FREETEXT that is being created or edited has its menu positioned after 300ms. The
            // lambda shows the window created here only if it is still current, was not dismissed
            // and the page is still attached.
            if (pdfAnnot.getType() == CPDFAnnotation.Type.FREETEXT
                    && (menuType == ContextMenuType.Create || menuType == ContextMenuType.FreeTextEdit)) {
                // 新建或编辑中的freetext延迟300ms后再计算位置并显示popupwindow
                View finalPopupView = popupView;
                PopupWindow window = popupWindow;
                // Marks this window as the one waiting for the delayed show; dismissContextMenu
                // clears the mark to cancel it.
                pendingShowWindow = window;
                pageView.postDelayed(() -> {
                    // The check against popupWindow catches any later show that replaced the
                    // window, including non-free-text menus, which never touch pendingShowWindow.
                    if (window != pendingShowWindow || window != popupWindow || !pageView.isAttachedToWindow()) {
                        return;
                    }
                    // Cleared before showing so the field only ever names a window that is still
                    // waiting.
                    pendingShowWindow = null;
                    // Position is computed after the delay from the page's window location at that
                    // moment and the captured RectF reference, so changes the caller makes to that
                    // rectangle in the meantime are used.
                    Point point = calculateContextMenuShowPosition(pageView, finalPopupView, selectRectF);
                    if (point != null) {
                        window.showAtLocation(pageView, Gravity.TOP | Gravity.LEFT, point.x, point.y);
                    }
                }, 300);
            } else {
                Point point = calculateContextMenuShowPosition(pageView, popupView, selectRectF);
                if (point != null) {
                    popupWindow.showAtLocation(pageView, Gravity.TOP | Gravity.LEFT, point.x, point.y);
                }
            }

        }
    }

    /**
     * Builds the view through getContentViewByType, so a subclass can extend the menu-type mapping
     * by overriding that method.
     */
    @Override
    public void showContextMenu(CPDFPageView pageView, ContextMenuType menuType, RectF displayRectF) {
        if (pageView == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        View popupView = getContentViewByType(pageView, menuType, displayRectF, inflater);

        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (popupView != null) {
            setPageView(pageView);
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            if (Build.VERSION.SDK_INT >= 21) {
                popupWindow.setElevation(context.getResources().getDimension(R.dimen.reader_context_menu_window_elevation));
            }
            popupWindow.setOutsideTouchable(false);
            popupWindow.setFocusable(false);
            // Unlike the annotation overload, the position is computed before the attachment
            // check; a detached page still leaves an unshown window in popupWindow.
            Point point = calculateContextMenuShowPosition(pageView, popupView, displayRectF);
            if (!((ViewGroup) pageView).isAttachedToWindow()) {
                return;
            }
            if (point != null) {
                popupWindow.showAtLocation(pageView, Gravity.TOP | Gravity.LEFT, point.x, point.y);
            }
        }
    }

    /**
     * Stores pageView and editSelections before building the view, even when editSelections is
     * null, so the hooks and later getEditSelection calls see them.
     */
    @Override
    public void showContextMenu(CPDFPageView pageView, ContextMenuType menuType, RectF selectRect, CPDFEditSelections editSelections) {
        if (pageView == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        View popupView = null;
        setPageView(pageView);
        setEditSelection(editSelections);
        // Menu types not listed in this chain, such as EditBlankLongPress or RotateEditImageArea,
        // leave popupView null and only close the current menu.
        if (menuType == ContextMenuType.EditTextArea) {
            popupView = getEditTextAreaContentView(pageView, inflater, editSelections);
        } else if (menuType == ContextMenuType.EditImageArea) {
            popupView = getEditImageAreaContentView(pageView, inflater, selectRect);
        } else if (menuType == ContextMenuType.EditSelectText) {
            popupView = getEditSelectTextContentView(pageView, inflater, editSelections);
        } else if (menuType == ContextMenuType.EditText) {
            popupView = getEditTextContentView(pageView, inflater);
        } else if (menuType == ContextMenuType.CropImageArea) {
            popupView = getCropImageAreaContentView(pageView, inflater);
        } else if (menuType == ContextMenuType.SearchReplace) {
            popupView = getSearchReplaceContentView(pageView, inflater);
        } else if (menuType == ContextMenuType.EditPathArea) {
            popupView = getEditPathAreaContentView(pageView, inflater);
        }

        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (popupView != null) {
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            if (Build.VERSION.SDK_INT >= 21) {
                popupWindow.setElevation(context.getResources().getDimension(R.dimen.reader_context_menu_window_elevation));
            }
            popupWindow.setOutsideTouchable(false);
            popupWindow.setFocusable(false);
            Point point = calculateContextMenuShowPosition(pageView, popupView, selectRect);
            if (!((ViewGroup) pageView).isAttachedToWindow()) {
                return;
            }
            if (point != null) {
                popupWindow.showAtLocation(pageView, Gravity.TOP | Gravity.LEFT, point.x, point.y);
            }
        }
    }

    /**
     * Maps the menu types used by the menu-type overload to their hooks and returns null for every
     * other type.
     */
    public View getContentViewByType(CPDFPageView pageView, ContextMenuType menuType, RectF displayRectF,
                                     LayoutInflater inflater) {
        View popupView = null;
        switch (menuType) {
            case SelectText:
                popupView = getSelectTextContentView(pageView, inflater);
                break;
            case LongPress:
                // Long-press menus need a point, so the rectangle's top-left corner is passed; a
                // null rectangle yields no view.
                if(displayRectF != null){
                    popupView = getLongPressContentView(pageView, new PointF(displayRectF.left,displayRectF.top), inflater);
                }
                break;
            case ScreenShot:
                // displayRectF is passed through as given and may be null here.
                popupView = getScreenShotContentView(pageView, inflater, displayRectF);
                break;
            case EditLongPress:
                if(displayRectF != null){
                    popupView = getEditLongPressContentView(pageView, new PointF(displayRectF.left,displayRectF.top), inflater);
                }
                break;
        }
        return popupView;
    }


    @Override
    public void dismissContextMenu() {
        // Cleared before dismissing so a free-text show still waiting on its delay finds its
        // window no longer pending and does nothing.
        pendingShowWindow = null;
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Content-view hook: returning null, as all hooks here do, means no popup is created for that
     * case, and a subclass supplies the real view.
     */
    public View getShapeContentView(CPDFPageView pageView, CPDFBaseAnnotImpl annot, LayoutInflater inflater) {
        return null;
    }

    /**
     * Also receives menuType, because free-text menus are shown after a delay when the type is
     * Create or FreeTextEdit.
     */
    public View getFreetextContentView(CPDFPageView pageView, CPDFBaseAnnotImpl annot, LayoutInflater inflater, ContextMenuType menuType) {
        return null;
    }

    public View getMarkupContentView(CPDFPageView pageView, CPDFBaseAnnotImpl annot, LayoutInflater inflater) {
        return null;
    }

    public View getInkContentView(CPDFPageView pageView, CPDFBaseAnnotImpl annot, LayoutInflater inflater) {
        return null;
    }

    public View getStampContentView(CPDFPageView pageView, CPDFBaseAnnotImpl annot, LayoutInflater inflater) {
        return null;
    }

    public View getLinkContentView(CPDFPageView pageView, CPDFBaseAnnotImpl annot, LayoutInflater inflater) {
        return null;
    }

    public View getNoteContentView(CPDFPageView pageView, CPDFBaseAnnotImpl annot, LayoutInflater inflater) {
        return null;
    }

    public View getSoundContentView(CPDFPageView pageView, CPDFBaseAnnotImpl annot, LayoutInflater inflater) {
        return null;
    }

    // widget annot
    public View getCheckboxContentView(CPDFPageView pageView, CPDFBaseAnnotImpl annot, LayoutInflater inflater) {
        return null;
    }

    public View getComboboxContentView(CPDFPageView pageView, CPDFBaseAnnotImpl annot, LayoutInflater inflater) {
        return null;
    }

    public View getListboxContentView(CPDFPageView pageView, CPDFBaseAnnotImpl annot, LayoutInflater inflater) {
        return null;
    }

    public View getPushbuttonContentView(CPDFPageView pageView, CPDFBaseAnnotImpl annot, LayoutInflater inflater) {
        return null;
    }

    public View getRadiobuttonContentView(CPDFPageView pageView, CPDFBaseAnnotImpl annot, LayoutInflater inflater) {
        return null;
    }

    public View getSignatureContentView(CPDFPageView pageView, CPDFBaseAnnotImpl annot, LayoutInflater inflater) {
        return null;
    }

    public View getTextfieldContentView(CPDFPageView pageView, CPDFBaseAnnotImpl annot, LayoutInflater inflater) {
        return null;
    }

    /**
     * Hook for the SelectText menu type, reached through getContentViewByType.
     */
    public View getSelectTextContentView(CPDFPageView pageView, LayoutInflater inflater) {
        return null;
    }

    /**
     * Receives the selection rectangle given to the edit-mode overload for EditImageArea.
     */
    public View getEditImageAreaContentView(CPDFPageView pageView, LayoutInflater inflater, RectF selectRect) {
        return null;
    }

    /**
     * displayPoint is the top-left corner of the rectangle given for LongPress.
     */
    public View getLongPressContentView(CPDFPageView pageView, PointF displayPoint, LayoutInflater inflater) {
        return null;
    }

    /**
     * displayPoint is the top-left corner of the rectangle given for EditLongPress.
     */
    public View getEditLongPressContentView(CPDFPageView pageView, PointF displayPoint, LayoutInflater inflater) {
        return null;
    }

    /**
     * Receives the same selections that the edit-mode overload has just stored with
     * setEditSelection.
     */
    public View getEditTextAreaContentView(CPDFPageView pageView, LayoutInflater inflater, CPDFEditSelections cpdfEditSelections) {
        return null;
    }

    public View getEditSelectTextContentView(CPDFPageView pageView, LayoutInflater inflater, CPDFEditSelections cpdfEditSelections) {
        return null;
    }

    public View getEditTextContentView(CPDFPageView pageView, LayoutInflater inflater) {
        return null;
    }

    public View getRedactContentView(CPDFPageView pageView, CPDFBaseAnnotImpl annot, LayoutInflater inflater) {
        return null;
    }

    public View getCropImageAreaContentView(CPDFPageView pageView, LayoutInflater inflater) {
        return null;
    }

    public View getSearchReplaceContentView(CPDFPageView pageView, LayoutInflater inflater) {
        return null;
    }

    public View getEditPathAreaContentView(CPDFPageView pageView, LayoutInflater inflater) {
        return null;
    }

    /**
     * selectRect is the ScreenShot rectangle given to the menu-type overload and may be null.
     */
    public View getScreenShotContentView(CPDFPageView pageView, LayoutInflater inflater, RectF selectRect) {
        return null;
    }

    /**
     * Attaches one click listener to each listed child of view. Every id must exist in view's
     * hierarchy; otherwise findViewById returns null and the call throws NullPointerException.
     */
    protected void invokeOnClickListener(View view, View.OnClickListener onClickListener, int... viewIds) {
        for (int viewId : viewIds) {
            view.findViewById(viewId).setOnClickListener(onClickListener);
        }
    }

    /**
     * Same contract as invokeOnClickListener, but for long clicks: every id must resolve inside
     * view.
     */
    protected void invokeOnLongClickListener(View view, View.OnLongClickListener onLongClickListener, int... viewIds) {
        for (int viewId : viewIds) {
            view.findViewById(viewId).setOnLongClickListener(onLongClickListener);
        }
    }

}
