package com.bririzo.ui.reader;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import androidx.annotation.IntRange;

import com.bumptech.glide.Glide;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFSignatureWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.edit.CPDFEditTextArea;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.proxy.attach.IAnnotAttachHelper;
import com.bririzo.ui.proxy.form.CPDFSignatureWidgetImpl;
import com.bririzo.ui.widget.selection.IEditSelectionHelper;
import com.bririzo.ui.widget.selection.ISelectionHelper;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class CPDFPageView extends PageView implements CPDFEditPage.EditUndoRedoCallback {

    private volatile CopyOnWriteArrayList annotImpls;
    private volatile CopyOnWriteArrayList editAreas;
    private IAnnotAttachHelper annotAttachHelper;
    boolean dirtyFlag = false;
    protected boolean hasFocusedAnnot = false;
    private int defaultTextAreaWidth = 200;
    private float defaultFontSize = 20f;

    private ISelectionHelper selectionHelper;
    private IEditSelectionHelper editSelectionHelper;

    final int pageIndex;
    private AtomicBoolean annotationsLoaded = new AtomicBoolean(false);

    private AtomicBoolean editMode2 = new AtomicBoolean(false);

    private CPDFBaseAnnotImpl focusedAnnot;

    boolean editTextOpen;

    int dragState;
    float downX, downY;
    float edgeMargin;
    protected Paint paint;
    protected RectF screenShotRect;
    protected PointF startPoint;
    protected PointF endPoint;


    /**
     * Translates the whole screenshot rect by (dx, dy) while keeping it inside the view. Each axis
     * is clamped on its own, so a drag that hits the left edge still moves vertically.
     */
    void moveScreenShotRect(float dx, float dy) {
        if (dx < 0) {
            // Moving left past x = 0 would push the rect off the view, so the shift is cut to
            // exactly -startPoint.x. For example, startPoint.x = 30 and dx = -50 gives a shift of
            // -30, and the rect stops flush at the left edge.
            if (startPoint.x < -dx) {
                float offsetX = -startPoint.x;
                startPoint.offset(offsetX, 0);
                endPoint.offset(offsetX, 0);
            } else {
                startPoint.offset(dx, 0);
                endPoint.offset(dx, 0);
            }
        } else {
            // On the right, the far corner is the limit: a shift of getWidth() - endPoint.x lands
            // endPoint exactly on the edge. Both points get the same offset, so the size never
            // changes.
            if (endPoint.x + dx > getWidth()) {
                startPoint.offset(getWidth() - endPoint.x, 0);
                endPoint.offset(getWidth() - endPoint.x, 0);
            } else {
                startPoint.offset(dx, 0);
                endPoint.offset(dx, 0);
            }
        }
        if (dy < 0) {
            if (startPoint.y < -dy) {
                float offsetY = -startPoint.y;
                startPoint.offset(0, offsetY);
                endPoint.offset(0, offsetY);
            } else {
                startPoint.offset(0, dy);
                endPoint.offset(0, dy);
            }
        } else {
            if (endPoint.y + dy > getHeight()) {
                startPoint.offset(0, getHeight() - endPoint.y);
                endPoint.offset(0, getHeight() - endPoint.y);
            } else {
                startPoint.offset(0, dy);
                endPoint.offset(0, dy);
            }
        }
    }

    /**
     * Moves only the corner picked by dragState (2 left top, 3 left bottom, 4 right top, 5 right
     * bottom). It keeps the rect at least 100 px wide and tall and inside the view. This assumes
     * startPoint is the top-left and endPoint the bottom-right, which the ACTION_UP normalisation
     * in onTouchEvent sets up.
     */
    void resizeScreenShotRect(float dx, float dy) {
        if (dragState == 2) {//left top
            if (dx < 0) {
                if (startPoint.x < -dx) {
                    startPoint.offset(-startPoint.x, 0);
                } else {
                    startPoint.offset(dx, 0);
                }
            } else {
                // The minimum width is 100 px. If endPoint.x = 300, startPoint.x can grow to 200
                // at most, however large dx is.
                if (startPoint.x + dx >= endPoint.x - 100) {
                    startPoint.x = endPoint.x - 100;
                } else {
                    startPoint.offset(dx, 0);
                }
            }
            if (dy < 0) {
                if (startPoint.y < -dy) {
                    startPoint.offset(0, -startPoint.y);
                } else {
                    startPoint.offset(0, dy);
                }
            } else {
                if (startPoint.y + dy > endPoint.y - 100) {
                    startPoint.y = endPoint.y - 100;
                } else {
                    startPoint.offset(0, dy);
                }
            }
        } else if (dragState == 3) {//left bottom
            if (dx < 0) {
                if (startPoint.x < -dx) {
                    startPoint.offset(-startPoint.x, 0);
                } else {
                    startPoint.offset(dx, 0);
                }
            } else {
                if (startPoint.x + dx >= endPoint.x - 100) {
                    startPoint.x = endPoint.x - 100;
                } else {
                    startPoint.offset(dx, 0);
                }
            }
            if (dy < 0) {
                // This checks the size before the move. A shrink that starts at 100 px or above is
                // applied in full, so one large negative dy can still take the height below 100
                // until the next event snaps it back.
                if (endPoint.y < startPoint.y + 100) {
                    endPoint.y = startPoint.y + 100;
                } else {
                    endPoint.offset(0, dy);
                }
            } else {
                if (endPoint.y + dy > getHeight()) {
                    endPoint.offset(0, getHeight() - endPoint.y);
                } else {
                    endPoint.offset(0, dy);
                }
            }
        } else if (dragState == 4) {//right top
            if (dx < 0) {
                if (endPoint.x < startPoint.x + 100) {
                    endPoint.x = startPoint.x + 100;
                } else {
                    endPoint.offset(dx, 0);
                }
            } else {
                if (endPoint.x + dx >= getWidth()) {
                    endPoint.offset(getWidth() - endPoint.x, 0);
                } else {
                    endPoint.offset(dx, 0);
                }
            }
            if (dy < 0) {
                if (startPoint.y < -dy) {
                    startPoint.offset(0, -startPoint.y);
                } else {
                    startPoint.offset(0, dy);
                }
            } else {
                if (startPoint.y + dy > endPoint.y - 100 ){
                    startPoint.y = endPoint.y - 100;
                } else {
                    startPoint.offset(0, dy);
                }
            }

        } else if (dragState == 5) {//right bottom
            if (dx < 0) {
                if (endPoint.x < startPoint.x + 100) {
                    endPoint.x = startPoint.x + 100;
                } else {
                    endPoint.offset(dx, 0);
                }
            } else {
                if (endPoint.x + dx >= getWidth()) {
                    endPoint.offset(getWidth() - endPoint.x, 0);
                } else {
                    endPoint.offset(dx, 0);
                }
            }
            if (dy < 0) {
                if (endPoint.y < startPoint.y + 100) {
                    endPoint.y = startPoint.y + 100;
                } else {
                    endPoint.offset(0, dy);
                }
            } else {
                if (endPoint.y + dy > getHeight()) {
                    endPoint.offset(0, getHeight() - endPoint.y);
                } else {
                    endPoint.offset(0, dy);
                }
            }
        }
    }

    // 2-5: corner handles, 1: inside the rect, 0: outside
    int hitTestScreenShotHandle(float x, float y) {
        RectF leftTopPathRectF = new RectF(startPoint.x - edgeMargin, startPoint.y - edgeMargin, startPoint.x + edgeMargin, startPoint.y + edgeMargin);
        RectF leftBottomPathRectF = new RectF(startPoint.x - edgeMargin, endPoint.y - edgeMargin, startPoint.x + edgeMargin, endPoint.y + edgeMargin);
        RectF rightTopPathRectF = new RectF(endPoint.x - edgeMargin, startPoint.y - edgeMargin, endPoint.x + edgeMargin, startPoint.y + edgeMargin);
        RectF rightBottomPathRectF = new RectF(endPoint.x - edgeMargin, endPoint.y - edgeMargin, endPoint.x + edgeMargin, endPoint.y + edgeMargin);

        if (leftTopPathRectF.contains(x, y)) {
            return 2;
        }
        if (leftBottomPathRectF.contains(x, y)) {
            return 3;
        }
        if (rightTopPathRectF.contains(x, y)) {
            return 4;
        }
        if (rightBottomPathRectF.contains(x, y)) {
            return 5;
        }
        if (screenShotRect.contains(x, y)) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns the selection in page coordinates. It divides out the current zoom, then lets the
     * page map the rect, taking crop mode into account. It returns null when detached or when the
     * page size is not known yet.
     */
    protected RectF getScreenShotRectF() {
        if(parentView == null){
            return null;
        }
        ReaderView readerView = (CPDFReaderView) super.parentView;
        RectF screenshotRect = new RectF();
        TMathUtils.scaleRectF(this.screenShotRect, screenshotRect, 1f / getScaleValue());
        RectF pageSize = readerView.getPageNoZoomSize(getPageNum());
        if(pageSize.isEmpty()){
            return null;
        }
        screenshotRect.set(page.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), screenshotRect));
        return screenshotRect;
    }

    public Bitmap getScreenshotBitmap() {
        return getScreenshotBitmap(3);
    }

    /**
     * The bitmap is rendered scaleFactor times larger than the unzoomed page. For example, a
     * 100x50 selection at zoom 2 becomes 50x25 page units, and with scaleFactor 3 a 150x75 bitmap.
     * It returns null for an empty selection.
     */
    public Bitmap getScreenshotBitmap(@IntRange(from = 1, to = 6) int scaleFactor) {
        if (parentView == null) {
            return null;
        }
        if (screenShotRect.width() == 0 || screenShotRect.height() == 0) {
            return null;
        }
        float scaledValue = getScaleValue();
        float nsx = 1.0f / scaledValue;
        ReaderView readerView = (CPDFReaderView) super.parentView;
        RectF pageSize = readerView.getPageNoZoomSize(getPageNum());
        RectF ssr = new RectF();
        TMathUtils.scaleRectF(screenShotRect, ssr, nsx);

        float viewWidth = pageSize.width() * scaleFactor;
        float viewHeight = pageSize.height() * scaleFactor;
        RectF scaleRect = new RectF();
        TMathUtils.scaleRectF(ssr, scaleRect, (float) scaleFactor);

        CPDFPage cpdfPage = readerView.getPDFDocument().pageAtIndex(getPageNum());

        // The bitmap comes from Glide's shared pool. Its size is the absolute rect size truncated
        // to int, and the same width and height are passed to the renderer.
        Bitmap bitmap = Glide.get(getContext()).getBitmapPool().get((int) Math.abs(scaleRect.width()), (int) Math.abs(scaleRect.height()), Bitmap.Config.ARGB_8888);
        RectF cropRect = new RectF();
        TMathUtils.scaleRectF(cpdfPage.getCropBounds(), cropRect, (float) scaleFactor);
        // In crop mode the page is rendered with its crop box offset, so the selection origin is
        // shifted by the scaled crop bounds. Otherwise the selection offsets are used as they are.
        if (readerView.isCropMode()) {
            readerView.getPDFDocument().renderPageScreenShotAtIndex(bitmap, (float) scaleFactor, getPageNum(), (int) viewWidth, (int) viewHeight,
                    (int) (scaleRect.left + cropRect.left), (int) (scaleRect.top + cropRect.top), (int) Math.abs(scaleRect.width()), (int) Math.abs(scaleRect.height()),
                    readerView.getReadBackgroundColor(), 255, 0, true, true);
        } else {
            readerView.getPDFDocument().renderPageAtIndex(bitmap, getPageNum(), (int) viewWidth, (int) viewHeight, (int)scaleRect.left, (int)scaleRect.top, (int) Math.abs(scaleRect.width()), (int) Math.abs(scaleRect.height()),
                    readerView.getReadBackgroundColor(), 255, 0, true, true);
        }
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(parentView == null){
            return false;
        }
        hasFocusedAnnot = focusedAnnot != null;
        CPDFReaderView readerView = (CPDFReaderView) super.parentView;
        CPDFReaderView.TouchMode touchMode = readerView.getTouchMode();

        if (touchMode == CPDFReaderView.TouchMode.SCREENSHOT) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                editTextOpen = false;
                // Only one page may hold a screenshot selection, so a new touch here clears the
                // rects on other pages.
                clearOtherPageScreenShotRects();
                int state = hitTestScreenShotHandle(event.getX(), event.getY());
                dragState = state;
                if (state == 1) {
                    downX = event.getX();
                    downY = event.getY();
                } else if (state >= 2) {
                    downX = event.getX();
                    downY = event.getY();
                } else {
                    // A touch outside the rect and its handles starts a new selection, which is
                    // anchored here and grown by MOVE events.
                    startPoint.set(event.getX(), event.getY());
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // This marks that a drag happened. On UP it decides between showing the context
                // menu for a finished selection and treating the gesture as a tap.
                editTextOpen = true;
                if (dragState == 1) {
                    moveScreenShotRect(event.getX() - downX, event.getY() - downY);
                    downX = event.getX();
                    downY = event.getY();
                } else if (dragState >= 2) {
                    resizeScreenShotRect(event.getX() - downX, event.getY() - downY);
                    downX = event.getX();
                    downY = event.getY();
                } else {
                    endPoint.set(event.getX(), event.getY());
                }
                invalidate();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                dragState = 0;
                // A drag can run up or left, so the corners are reordered to top-left and
                // bottom-right. The resize and hit-test code depend on that order.
                float minX = Math.min(startPoint.x, endPoint.x);
                float minY = Math.min(startPoint.y, endPoint.y);
                float maxX = Math.max(startPoint.x, endPoint.x);
                float maxY = Math.max(startPoint.y, endPoint.y);
                startPoint.x = minX;
                startPoint.y = minY;
                endPoint.x = maxX;
                endPoint.y = maxY;
                RectF pageSize = readerView.getPageNoZoomSize(getPageNum());
                RectF screenshotRect = getScreenShotRectF();
                IContextMenuShowListener contextMenuShowListener = readerView.getContextMenuShowListener();
                if (editTextOpen) {
                    if (contextMenuShowListener != null) {
                        // Page coordinates run bottom-up while the screen runs top-down, so the
                        // top is flipped against the page height before the rect goes to the menu
                        // listener. Because getScreenShotRectF returns null when parentView is
                        // null or the page size is empty, this line needs a listener and a valid
                        // page to be safe.
                        screenshotRect.top = Math.abs(pageSize.height()) - screenshotRect.top;
                        contextMenuShowListener.showContextMenu(this, IContextMenuShowListener.ContextMenuType.ScreenShot, screenshotRect);
                    }
                } else {
                    if (contextMenuShowListener != null) {
                        contextMenuShowListener.dismissContextMenu();
                    }
                    // A tap outside the current selection discards it. A tap inside keeps it but
                    // still dismisses the menu.
                    if (!screenShotRect.contains(event.getX(), event.getY())) {
                        clearScreenShotRect();
                    }
                }
                editTextOpen = false;
            }
            return true;
        }

        if (readerView.getViewMode() == CPDFReaderView.ViewMode.ANNOT
                && touchMode == CPDFReaderView.TouchMode.ERASE_INK) {

            //erase ink annot
            if (annotationsLoaded.get() && annotImpls != null) {
                for (int i = 0; i < annotImpls.size(); i++) {
                    CPDFBaseAnnotImpl annotImpl = (CPDFBaseAnnotImpl) annotImpls.get(i);
                    if (annotImpl != null) {
                        CPDFAnnotation annotation = annotImpl.onGetAnnotation();
                        if (annotation != null && annotation.isValid()
                                && annotation.getType() == CPDFAnnotation.Type.INK) {
                            annotImpl.onTouchEvent(event);
                        }
                    }
                }
            }

            return true;
        }
        boolean result = false;
        if (focusedAnnot != null) {
            result = focusedAnnot.onTouchEvent(event);
            // Once the focused annotation declines an event, it loses focus and the event carries
            // on to the helpers below.
            if (!result) {
                focusedAnnot.setFocused(false);
                focusedAnnot = null;
                IContextMenuShowListener contextMenuShowListener = readerView.getContextMenuShowListener();
                if (contextMenuShowListener != null) {
                    contextMenuShowListener.dismissContextMenu();
                }
                invalidate();
            }
        }

        if (!editMode2.get()) {
            setupSelectionHelper();
            if (!result && selectionHelper != null) {
                result = selectionHelper.onTouchEvent(event);
            }
        } else {
            EditAreaController editPageHelper = getEditPageHelper();
            if (editPageHelper != null) {
                result = editPageHelper.handleTouch(this, event);
            }

            setupEditSelectionHelper();
            if (!result && editSelectionHelper != null) {
                result = editSelectionHelper.onTouchEvent(event);
            }
        }

        // When an annotation type is chosen for adding, the event is consumed even if the attach
        // helper declines it. An unhandled UP is then treated as a tap on existing annotations.
        if (!result && isAnnotFocusedInAddMode()) {
            result = true;
            if (canAttachAnnot()) {
                boolean attachHandled = annotAttachHelper.onTouchEvent(event);
                if (attachHandled && event.getAction() == MotionEvent.ACTION_DOWN && parentView != null) {

                    if(parentView instanceof CPDFReaderView){
                        CPDFReaderView pdfReaderView = (CPDFReaderView) parentView;
                        pdfReaderView.removeAllAnnotFocus();
                    }
                }
                if (!attachHandled) {
                    if (MotionEvent.ACTION_UP == event.getAction()) {
                        handleSingleTap(event.getX(), event.getY());
                    }
                }
            }
        }
        result |= super.onTouchEvent(event);

        // dirtyFlag stays set from a handled DOWN until UP or CANCEL, so it covers one whole
        // consumed gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN && result) {
            dirtyFlag = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            dirtyFlag = false;
        }

        return result;
    }

    public void removeAllFocus() {
        if (annotationsLoaded.get() && annotImpls != null) {
            int size = annotImpls.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    CPDFBaseAnnotImpl annotImpl = (CPDFBaseAnnotImpl) annotImpls.get(i);
                    if (annotImpl != null) {
                        annotImpl.setFocused(false);
                    }
                }
            }
        }
        focusedAnnot = null;
        invalidate();
    }


    /**
     * Existing annotations are walked from last to first, so the topmost one gets the tap first.
     * Once one accepts it, every annotation checked after it is unfocused.
     */
    protected boolean handleSingleTap(float x, float y) {
        boolean retVal = false;
        CPDFReaderView readerView = null;
        if (parentView != null) {
            if (parentView instanceof CPDFReaderView) {
                readerView = (CPDFReaderView) parentView;
            }
        }
        // readerView is null when parentView is missing or not a CPDFReaderView, and this
        // dereference assumes neither case happens.
        CPDFAnnotation.Type filterType = readerView.getCurrentFocusedType();

        // When adding annotations without modify permission, a tap may only reach existing
        // annotations if the focused type is UNKNOWN or LINK.
        if (!readerView.isCanModifyWhenAddAnnot()) {
            if (filterType == CPDFAnnotation.Type.UNKNOWN || filterType == CPDFAnnotation.Type.LINK) {

            } else {
                return retVal;
            }
        }

        float scaleValue = super.scale;
        // The annotation views hit-test in unzoomed coordinates, so the touch point is divided by
        // the current scale.
        float pageX = x / scaleValue;
        float pageY = y / scaleValue;
        if (annotationsLoaded.get() && !parentView.isEditMode()) {
            if (annotImpls != null) {
                int size = annotImpls.size();
                if (size > 0) {
                    for (int i = size - 1; i >= 0; i--) {
                        CPDFBaseAnnotImpl annotImpl = (CPDFBaseAnnotImpl) annotImpls.get(i);
                        if (annotImpl != null) {
                            if (retVal) {
                                annotImpl.setFocused(false);
                            } else {
                                CPDFAnnotation annotation = annotImpl.onGetAnnotation();
                                if (annotation != null && annotation.isValid()) {
                                    CPDFAnnotation.Type type = annotation.getType();

                                    if (filterType != CPDFAnnotation.Type.UNKNOWN) {
                                        if (filterType == type && type == CPDFAnnotation.Type.WIDGET) {
                                            CPDFWidget widget = (CPDFWidget) annotation;
                                            widget.getWidgetType();
                                            readerView.getCurrentFocusedFormType();
                                        }
                                    }
                                    //skip read-only or hidden widgets (unless in form mode) and stamps
                                    if ((type != CPDFAnnotation.Type.WIDGET
                                            || (!annotation.isReadOnly() && !annotation.isHidden())
                                            || ((CPDFReaderView) parentView).getViewMode() == CPDFReaderView.ViewMode.FORM)
                                            && (type != CPDFAnnotation.Type.STAMP || (!annotation.isReadOnly() && !annotation.isHidden()))) {
                                        // When LINK is the focused type, only LINK annotations
                                        // receive the tap. Any other filter lets all annotation
                                        // types try.
                                        if (filterType != CPDFAnnotation.Type.LINK
                                                || filterType == CPDFAnnotation.Type.LINK && type == CPDFAnnotation.Type.LINK) {
                                            retVal |= annotImpl.onSingleTapUp(pageX, pageY);
                                        }
                                        if(retVal){
                                            annotation = annotImpl.onGetAnnotation();
                                            if(annotation != null && annotation.isValid() && annotImpl.isFocused()){
                                                focusedAnnot = annotImpl;
                                            }
                                        }

                                    }
                                }
                            }

                        }
                    }
                }
            }

        }else if (parentView.isEditMode()){
            retVal = true;
            EditAreaController editPageHelper = getEditPageHelper();
            if (editPageHelper != null) {
                int editState = editPageHelper.getEditState();
                boolean selected = editPageHelper.selectAreaAt(x, y, this, editAreas);
                // A tap that hits no edit area, outside state 12, inserts new content. Load type 1
                // adds a text area with default styling, and load type 2 saves the point and page,
                // then opens the image picker.
                if (editState != 12 && !selected) {
                    int loadType = readerView.getLoadType();
                    if (loadType == 1) {
                        addEditTextArea(new PointF(pageX, pageY), "Arial", 25f, Color.BLACK, 255, false, false, CPDFEditTextArea.PDFEditAlignType.PDFEditAlignLeft);
                    } else if (loadType == 2) {
                        CPDFReaderView.SelectImageCallback callback = readerView.getSelectImageCallback();
                        if (callback != null) {
                            ((CPDFReaderView) super.parentView).setAddImagePoint(new PointF(pageX, pageY));
                            ((CPDFReaderView) super.parentView).setAddImagePage(getPageNum());
                            callback.openImageSelector();
                        }
                    }


                }
            }

        }


        invalidate();
        return retVal;
    }

    /**
     * Refreshes the view that wraps this exact widget instance, matched by identity. It returns
     * false if the annotations are not loaded or no view wraps it.
     */
    public boolean refreshSignatureWidget(CPDFSignatureWidget signatureWidget) {
        if (signatureWidget == null || !signatureWidget.isValid()) {
            return false;
        }
        if (annotationsLoaded.get() && annotImpls != null) {
            int size = annotImpls.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    CPDFBaseAnnotImpl annotImpl = (CPDFBaseAnnotImpl) annotImpls.get(i);
                    if (annotImpl != null && annotImpl instanceof CPDFSignatureWidgetImpl) {
                        CPDFSignatureWidgetImpl signatureWidgetimpl = (CPDFSignatureWidgetImpl) annotImpl;
                        if (signatureWidgetimpl.onGetAnnotation() == signatureWidget) {
                            signatureWidgetimpl.refresh();
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public void invalidateAnnotation() {
        // After one second, every annotation view is marked dirty and the page is redrawn once.
        // Nothing happens if the annotations are not loaded or the list is empty.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (annotationsLoaded.get() && annotImpls != null) {
                    int size = annotImpls.size();
                    if (size > 0) {
                        for (int i = 0; i < size; i++) {
                            CPDFBaseAnnotImpl annotImpl = (CPDFBaseAnnotImpl) annotImpls.get(i);
                            if (annotImpl != null) {
                                annotImpl.isDirty = true;

                            }
                        }
                        invalidate();
                    }

                }
            }
        }, 1000);
    }

}
