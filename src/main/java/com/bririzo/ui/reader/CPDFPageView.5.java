package com.bririzo.ui.reader;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFFreetextAnnotation;
import com.bririzo.core.annotation.CPDFTextAlignment;
import com.bririzo.core.annotation.CPDFTextAttribute;
import com.bririzo.core.annotation.form.CPDFTextWidget;
import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.undo.CPDFAnnotationChange;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.core.utils.TTimeUtil;
import com.bririzo.ui.contextmenu.CPDFContextMenuShowHelper;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.proxy.CPDFAnnotImplRegistry;
import com.bririzo.ui.proxy.CPDFAnnotationImplBuilder;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.proxy.form.CPDFTextWidgetImpl;
import com.bririzo.ui.widget.CPDFEditText;
import com.bririzo.ui.widget.selection.ISelectionHelper;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;
import unnamed.AnnotationUndoManager;

public class CPDFPageView extends PageView implements CPDFEditPage.EditUndoRedoCallback {
    private static volatile int instanceCounter = 0;
    protected boolean hasFocusedAnnot = false;
    private volatile CopyOnWriteArrayList<CPDFBaseAnnotImpl> annotImpls;
    private CPDFBaseAnnotImpl focusedAnnot;
    int dragState;
    protected PointF startPoint;
    private ISelectionHelper selectionHelper;
    private TextWatcher inputTextWatcher;
    private CPDFEditText editText;
    private InputMethodManager inputMethodManager;
    private volatile CopyOnWriteArrayList<CPDFEditArea> editAreas;
    private TextPaint textPaint;
    private float defaultFontSize = 20f;
    private boolean flag;
    private CPDFAnnotationImplBuilder annotImplBuilder;

    public void deleteAnnotation(CPDFBaseAnnotImpl baseAnnotImpl) {
        if (baseAnnotImpl == null) {
            return;
        }
        CPDFAnnotation annotation = baseAnnotImpl.onGetAnnotation();
        if (annotation == null) {
            return;
        }
        // The native index is read before deletion because the undo record needs it, and it may no
        // longer be readable once the annotation is removed.
        int annotIndexFromNative = annotation.getAnnotIndexFromNative();
        deleteAnnotation(annotation);
        
        // An undo record is written only when the parent is a reader view with an enabled undo
        // manager. The delete itself happens either way.
        if (parentView != null && ((CPDFReaderView) parentView).getUndoManager() != null) {
            if (((CPDFReaderView) parentView).getUndoManager().isEnable()) {
                CPDFAnnotationChange change;
                change = new CPDFAnnotationChange(CPDFAnnotationChange.Operation.REMOVE, getPageNum());
                change.setAnnotIndex(annotIndexFromNative);
                ((AnnotationUndoManager) ((CPDFReaderView) parentView).getUndoManager()).recordChange(baseAnnotImpl, change);
            }
        }
    }

    public void deleteAnnotation(CPDFAnnotation annotation) {
        if(annotation == null || !annotation.isValid()){
            return;
        }
        // The page is loaded lazily and cached in the field. If it cannot be loaded, nothing is
        // deleted.
        if (page == null) {
            page = document.pageAtIndex(pageNum);
            if (page == null) {
                return;
            }
        }
        // The view list and focus change only when the document delete succeeded. The selection is
        // cancelled in every case.
        if (page.deleteAnnotation(annotation)) {
            int position = -1;
            if (annotImpls != null) {
                int snapshotSize = annotImpls.size();
                for (int i = 0; i < snapshotSize; i++) {
                    CPDFBaseAnnotImpl snapshotImpl = annotImpls.get(i);
                    if (snapshotImpl != null) {
                        CPDFAnnotation type = snapshotImpl.onGetAnnotation();
                        if(type.equal(annotation)){
                            position = i;
                            break;
                        }
                    }
                }
                try {
                    annotImpls.remove(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                focusedAnnot = null;
                invalidate();
            }
        }
        if (selectionHelper != null) {
            selectionHelper.cancelSelections();
        }
    }

    public CPDFBaseAnnotImpl addAnnotation(CPDFAnnotation annotation, boolean select) {
        return addAnnotation(annotation, select, true, false);
    }

    public CPDFBaseAnnotImpl addAnnotation(CPDFAnnotation annotation, boolean select, boolean recordUndo, boolean ordered) {
        if (parentView == null) {
            return null;
        }
        if (document == null) {
            return null;
        }
        if (annotImpls == null) {
            return null;
        }
        if (annotation == null || !annotation.isValid()) {
            return null;
        }
        CPDFReaderView readerView = (CPDFReaderView) parentView;
        CPDFPage loadedPage = document.pageAtIndex(getPageNum());
        if (loadedPage == null || !loadedPage.isValid()) {
            return null;
        }
        if (annotImplBuilder == null) {
            CPDFAnnotImplRegistry factory = readerView.getAnnotImplRegistry();
            if (factory == null) {
                return null;
            }
            annotImplBuilder = new CPDFAnnotationImplBuilder(factory);
        }
        CPDFBaseAnnotImpl annotImpl = annotImplBuilder.build(
                readerView,
                this,
                loadedPage,
                annotation);
        if (annotImpl == null) {
            return null;
        }
        // Creation and modification dates are both set to now on every add through this path,
        // which also overwrites any dates the annotation already had.
        annotation.setCreationDate(TTimeUtil.getCurrentDate());
        annotation.setRecentlyModifyDate(TTimeUtil.getCurrentDate());
        annotImpls.add(annotImpl);
        // With ordered set, the list is re-sorted by annotIndex so that drawing and hit order
        // follow the document order. Failures while sorting are ignored and leave the list as it
        // is.
        if (ordered) {
            try {
                Collections.sort(annotImpls,
                        (o1, o2) -> o1.annotIndex - o2.annotIndex);
            } catch (Exception ignored) {
            }
        }
        // The undo insert is recorded after the impl is in the list, so an undo can find it.
        if (recordUndo) {
            if (readerView.getUndoManager() != null && readerView.getUndoManager().isEnable()) {
                ((AnnotationUndoManager) readerView.getUndoManager()).recordChange(
                        annotImpl, new CPDFAnnotationChange(CPDFAnnotationChange.Operation.INSERT, getPageNum())
                );
            }
        }
        CPDFAddAnnotCallback addAnnotCallback = readerView.getPdfAddAnnotCallback();
        if (addAnnotCallback != null) {
            addAnnotCallback.onAddAnnotation(this, annotImpl);
        }
        // When select is set, the new impl becomes the focused annotation and its creation menu is
        // shown.
        if (select) {
            focusedAnnot = annotImpl;
            annotImpl.setFocused(true);
            showCreateAnnotMenu(annotImpl);
        }
        invalidate();
        return annotImpl;
    }

    /**
     * Returns another impl that wraps the same annotation as the given one, skipping the given
     * instance itself by hash code. It returns null when no such duplicate exists.
     */
    public CPDFBaseAnnotImpl judgeDirtyAnnotation(CPDFBaseAnnotImpl baseAnnotImpl) {
        if (baseAnnotImpl == null || baseAnnotImpl.onGetAnnotation() == null || annotImpls == null) {
            return null;
        }
        for (CPDFBaseAnnotImpl annotChange : annotImpls) {
            if (annotChange != null && baseAnnotImpl.onGetAnnotation().equal(annotChange.onGetAnnotation())) {
                if (baseAnnotImpl.hashCode() == annotChange.hashCode()) {
                    continue;
                }
                return annotChange;
            }
        }
        return null;
    }

    public CPDFBaseAnnotImpl getAnnotImpl(CPDFAnnotation changeAnnot) {
        if (changeAnnot != null) {
            if (annotImpls == null) {
                return null;
            }
            for (CPDFBaseAnnotImpl annotImpl : annotImpls) {
                if (annotImpl != null) {
                    if (changeAnnot.equal(annotImpl.onGetAnnotation())) {
                        return annotImpl;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Looks an impl up by comparing its annotation against a numeric id rather than an annotation
     * object.
     */
    protected CPDFBaseAnnotImpl findAnnotImpl(long listenerId) {
        if (annotImpls == null) {
            return null;
        }
        for (CPDFBaseAnnotImpl annotImpl : annotImpls) {
            if (annotImpl != null) {
                if (annotImpl.onGetAnnotation().equal(listenerId)) {
                    return annotImpl;
                }
            }
        }
        return null;
    }

    /**
     * Opens the editor with the Create menu type, so no free-text context menu is shown.
     */
    public void createInputBox(CPDFBaseAnnotImpl annotImpl) {
        createInputBox(annotImpl, IContextMenuShowListener.ContextMenuType.Create);
    }

    /**
     * Overlays an editor on a text widget or a free-text annotation at its on-screen rect. Any
     * other annotation type returns after only the shared setup. Returns early if there is no
     * parent, no annotation, no page, or an empty page size.
     */
    public void createInputBox(CPDFBaseAnnotImpl annotImpl, IContextMenuShowListener.ContextMenuType contextMenuType) {
        if (parentView == null) {
            return;
        }
        if (annotImpl == null) {
            return;
        }
        CPDFAnnotation annotation = annotImpl.onGetAnnotation();
        if (annotation == null) {
            return;
        }
        if (textPaint == null) {
            textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
        }
        if (page == null) {
            page = document.pageAtIndex(pageNum);
            if (page == null) {
                return;
            }
        }
        RectF pageSize = parentView.getPageNoZoomSize(getPageNum());
        if (pageSize.isEmpty()) {
            return;
        }
        RectF area = new RectF();
        // The annotation rect is converted to unzoomed page-view coordinates and then scaled by
        // the current zoom. The saved rect is mapped back with the inverse of these steps, so the
        // two must stay in step.
        area.set(page.convertRectFromPage(parentView.isCropMode(), pageSize.width(), pageSize.height(), annotation.getRect()));
        TMathUtils.scaleRectF(area, area, scaleValue);

        ensureEditText();

        if (annotation instanceof CPDFTextWidget) {
            // The drawn annotation is hidden while the editor overlays it, so the text does not
            // appear twice. It is shown again when focus is lost.
            annotImpl.setVisible(false);
            CPDFTextWidget textWidget = (CPDFTextWidget) annotation;
            editText.setArea(area);
            int bgColor = textWidget.getFillColor();
            // A transparent fill would leave the editor unreadable over the page, so a fixed
            // opaque color is used in its place. The alpha given here is always 255.
            if (bgColor == Color.TRANSPARENT) {
                bgColor = Color.parseColor("#FFE9EAFC");
            }
            editText.setBgColor(bgColor, 255);
            editText.setBorderColor(textWidget.getBorderColor());
            editText.setBorderWidth(textWidget.getBorderWidth());
            // The alpha is forced to full, so a widget font color stored without an alpha byte
            // still shows up.
            editText.setTextColor(0xFF000000| textWidget.getFontColor());
            Typeface typeface = CPDFTextAttribute.FontNameHelper.getTypeface(getReaderView().getContext(), textWidget.getFontName());
            editText.setTypeface(typeface);
            if(!textWidget.isMultiLine()){
                // For single-line widgets, the top padding centres the text block vertically. For
                // example, an area 100 px tall with a layout height of 20 at scale 2 gives (100 -
                // 40) / 2 = 30 px.
                editText.setPadding(0,
                        (int)((area.bottom - area.top - ((CPDFTextWidgetImpl) annotImpl).getstaticLayoutHeight() * scaleValue) / 2),
                        0,
                        0);
            }

            CPDFTextAlignment alignment = textWidget.getTextAlignment();
            Layout.Alignment align;
            switch (alignment){
                case LEFT:
                default:
                    align = Layout.Alignment.ALIGN_NORMAL;
                    break;
                case RIGHT:
                    align = Layout.Alignment.ALIGN_OPPOSITE;
                    break;
                case CENTER:
                    align = Layout.Alignment.ALIGN_CENTER;
                    break;
            }
            editText.setSingleLine(!textWidget.isMultiLine());
            editText.setAlign(align);
            editText.setText(textWidget.getText());
            int inputType = editText.getInputType();
            if(textWidget.isPassword()){
                // The password variation is OR-ed into the current input type, so the existing
                // class bits are kept.
                editText.setInputType(inputType | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            if(!textWidget.isMultiLine()){
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
            editText.setVisibility(VISIBLE);
            float fontSize = textWidget.getFontSize();
            // A font size near zero is replaced with 12 and written back to the widget, so the
            // editor and the regenerated appearance use the same size.
            if (Math.abs(fontSize) < 0.5) {
                fontSize = 12f;
                textWidget.setFontSize(fontSize);
            }
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * scaleValue);
            if (!annotImpl.onGetAnnotation().isReadOnly()) {
                inputTextWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                };
                editText.addTextChangedListener(inputTextWatcher);
            }

            // Losing focus is the commit point. The widget gets the edited text, is marked dirty,
            // and its appearance is rebuilt before the impl is shown again.
            editText.setOnFocusChangeListener((v, hasFocus) -> {
                showOrHideSoftKeyboard(hasFocus);
                if (!hasFocus) {
                    annotImpl.setVisible(true);
                    textWidget.setText(editText.getText().toString());
                    annotImpl.isDirty = true;
                    textWidget.updateAp();
                    annotImpl.onAnnotAttrChange();
                    invalidate();
                }
            });

            editText.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done clears the focus on every annotation in the reader, which triggers the
                    // blur commit above. Returning false leaves the IME's default handling in
                    // place.
                    if(this.parentView instanceof CPDFReaderView){
                        ((CPDFReaderView) this.parentView).removeAllAnnotFocus();
                    }
                    return false;
                }
                return false;
            });

            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            requestLayout();
            invalidate();
            // Focus and the caret move are posted so they run after the layout requested above.
            // The caret is placed at the end of the existing text.
            post(() -> {
                editText.requestFocus();
                editText.setSelection(editText.getText().toString().length());
            });
        } else if (annotation instanceof CPDFFreetextAnnotation) {
            annotImpl.setVisible(false);
            CPDFFreetextAnnotation freetextAnnotation = (CPDFFreetextAnnotation) annotation;
            CPDFTextAttribute freetextDa = freetextAnnotation.getFreetextDa();

            Typeface typeface = CPDFTextAttribute.FontNameHelper.getTypeface(getContext(), freetextDa.getFontName());
            textPaint.setTypeface(typeface);
            textPaint.setTextSize(freetextDa.getFontSize() * scaleValue);
            editText.setPadding(0, 0, 0, 0);
            editText.setAlign(Layout.Alignment.ALIGN_NORMAL);
            editText.setSingleLine(false);
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setBgColor(Color.WHITE, 0);
            editText.setBorderColor(Color.TRANSPARENT);
            // Keeps only the RGB bits of the appearance color and puts the annotation's alpha in
            // the top byte, so the editor text shows the same opacity as the drawn annotation.
            editText.setTextColor(0xFFFFFF &freetextDa.getColor() | freetextAnnotation.getAlpha() << 24);
            editText.setVisibility(VISIBLE);
            editText.setText(freetextAnnotation.getContent());
            editText.setSelection(editText.getText().toString().length());

            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, freetextDa.getFontSize() * scaleValue);
            editText.setTypeface(typeface);
            editText.setLineSpacing(0, 1);
            editText.setIncludeFontPadding(true);

            layoutEditText(area);

            inputTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit re-runs the layout from the original area so the box can grow or
                    // shrink with the text. The final editor area, not the starting one, is what
                    // gets saved on blur.
                    layoutEditText(area);
                }
            };
            editText.addTextChangedListener(inputTextWatcher);

            editText.setOnFocusChangeListener((v, hasFocus) -> {
                showOrHideSoftKeyboard(hasFocus);
                if (!hasFocus) {
                    if (parentView == null) {
                        return;
                    }
                    annotImpl.setVisible(true);
                    CPDFAnnotation annotationFocus = annotImpl.onGetAnnotation();
                    if (annotationFocus == null || !annotationFocus.isValid()) {
                        return;
                    }
                    String contents = editText.getText().toString();
                    // Closing an empty free-text box deletes the annotation, and that delete is
                    // recorded for undo, rather than keeping an invisible annotation with no
                    // content.
                    if(TextUtils.isEmpty(contents)){
                        deleteAnnotation(annotImpl);
                        return;
                    }
                    RectF pageSize = parentView.getPageNoZoomSize(getPageNum());
                    if (pageSize.isEmpty()) {
                        return;
                    }
                    if (page == null) {
                        page = document.pageAtIndex(pageNum);
                        if (page == null) {
                            return;
                        }
                    }
                    RectF editTextArea = new RectF();
                    editTextArea.set(editText.getArea());
                    // The editor area is in zoomed view pixels, so it is divided by scaleValue
                    // before the page conversion, which expects unzoomed page-view coordinates.
                    // This mirrors the multiply done when the box was opened.
                    TMathUtils.scaleRectF(editTextArea, editTextArea, 1 / scaleValue);
                    editTextArea.set(page.convertRectToPage(parentView.isCropMode(), pageSize.width(), pageSize.height(), editTextArea));

                    freetextAnnotation.setContentAndRect(
                           contents,
                            editTextArea
                    );
                    annotationFocus.updateAp();
                    annotImpl.onAnnotAttrChange();
                    // Attribute-change listening is switched back on only after the content and
                    // rect have been written.
                    annotationFocus.enableListenAttrChanged();
                }

                invalidate();
            });

            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            requestLayout();
            invalidate();
            post(() -> editText.requestFocus());

            // The context menu is shown only when the box was opened for free-text editing.
            if(contextMenuType == IContextMenuShowListener.ContextMenuType.FreeTextEdit){
                showAnnotContextMenu(annotImpl, contextMenuType);
            }
        }
    }

    /**
     * The watcher is removed before focus is cleared, so the blur listener that commits changes
     * still runs but the text-change hook does not.
     */
    public void cancelInput() {
        if (editText != null) {
            editText.removeTextChangedListener(inputTextWatcher);
            editText.clearFocus();
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
            editText.setVisibility(GONE);
        }
    }

    /**
     * Nothing happens until an InputMethodManager has been assigned.
     */
    public void showOrHideSoftKeyboard(boolean show) {
        if (inputMethodManager != null) {
            if (show) {
                inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            } else {
                inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
    }

    /**
     * The page view is registered with the context-menu helper only when focus first moves from no
     * area to an area.
     */
    protected void setCurrentFocusArea(CPDFEditArea area) {
        EditAreaController helper = getEditPageHelper();
        if (helper == null) {
            return;
        }
        if (helper.getFocusArea() == null) {
            if (area != null) {
                CPDFContextMenuShowHelper contextMenuShowHelper = (CPDFContextMenuShowHelper) ((CPDFReaderView) parentView).getContextMenuShowListener();
                if (contextMenuShowHelper != null) {
                    contextMenuShowHelper.setPageView(this);
                }
            }
        }
        helper.setFocusArea(area);
    }

    /**
     * Editing is exited and the state reset before the remaining-focus check. The action is
     * dispatched only if a focus area is still set after that reset.
     */
    protected void clearEditState() {
        EditAreaController helper = getEditPageHelper();
        if (helper != null) {
            helper.exitEditing();
            helper.resetState();
            if (helper.getFocusArea() != null) {
                helper.dispatchAction(11);
            }
        }
    }

    @Override
    public void onUndoRedoCallback(int pageIndex, boolean isUndo, boolean isRedo) {
        CPDFReaderView readerView = getReaderView();
        if (readerView == null) {
            return;
        }
        readerView.getEditManager().onUndoRedoCallback(pageIndex, isUndo, isRedo);
    }

    /**
     * The call is counted first. Throttled calls refresh the child edit page at once, and other
     * calls post a page refresh message.
     */
    @Override
    public void onUpdateUI(int pageIndex) {
        instanceCounter++;
        if (shouldThrottle(10L, true)) {
            refreshChildEditPage(pageIndex);
        } else {
            postPageRefreshMessage(pageIndex, false);
        }
    }

    CopyOnWriteArrayList<CPDFEditArea> getEditAreas() {
        return editAreas;
    }
}
