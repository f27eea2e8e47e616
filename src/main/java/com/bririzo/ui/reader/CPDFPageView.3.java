package com.bririzo.ui.reader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.SparseArray;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.edit.CPDFEditFindSelection;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.edit.CPDFEditSelection;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.edit.CPDFEditPageDragHelper;
import com.bririzo.ui.edit.CPDFEditTextSearchReplace;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.proxy.attach.IAnnotAttachHelper;
import com.bririzo.ui.textsearch.ITextSearcher;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.widget.selection.CPDFEditPageSelections;
import com.bririzo.ui.widget.selection.IEditSelectionHelper;
import com.bririzo.ui.widget.selection.ISelectionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class CPDFPageView extends PageView implements CPDFEditPage.EditUndoRedoCallback {

    private volatile CopyOnWriteArrayList<CPDFBaseAnnotImpl> annotImpls;
    private AtomicBoolean annotationsLoaded = new AtomicBoolean(false);
    private CPDFBaseAnnotImpl focusedAnnot;
    private Paint areaPaint = new Paint();
    private ISelectionHelper selectionHelper;
    private RectF bookmarkRect = new RectF();
    private float bookmarkWidthRatio = 0.05f;
    private float bookmarkMargin = 10;
    private RectF dragRect = new RectF();
    private CPDFReaderAttribute readerAttribute = null;

    protected RectF screenShotRect;
    protected RectF editRect;
    protected Paint bgPaint, borderPaint;
    protected Paint handlePaint;
    protected PointF startPoint,endPoint;
    protected RectF dragBounds;
    protected Paint paint;

    // Moves (TAP_RECT) or resizes editRect by the given offsets, keeping it inside editBounds.
    protected void adjustEditRect(RectF editBounds, RectF editRect, float offsetLeft, float offsetTop, float offsetRight, float offsetBottom, CPDFEditPageDragHelper.EditDragMode touchEvent) {
        if (editBounds == null || editRect == null) {
            return;
        }

        // This is a margin measured from the opposite side of editBounds, not from the other edge
        // of editRect. For example, with bounds 0..500, left can go no higher than 420 and right
        // no lower than 80.
        final int VIEW_EDIT_MIN_SIZE = 80;

        float left = editRect.left + offsetLeft;
        float top = editRect.top - offsetTop;
        float right = editRect.right + offsetRight;
        float bottom = editRect.bottom - offsetBottom;

        // When moving, only the leading edge is tested, and the trailing edge is rebuilt from the
        // old width and height. This keeps the rect's size fixed while it is pushed back inside
        // the bounds.
        if (touchEvent == CPDFEditPageDragHelper.EditDragMode.TAP_RECT) {
            if (left < editBounds.left) {
                right = editBounds.left + editRect.width();
                left = editBounds.left;
            } else if (left > editBounds.right - editRect.width()) {
                left = editBounds.right - editRect.width();
                right = left + editRect.width();
            }

            if (top < editBounds.top) {
                top = editBounds.top;
                bottom = top + editRect.height();
            } else if (top > editBounds.bottom - editRect.height()) {
                top = editBounds.bottom - editRect.height();
                bottom = top + editRect.height();
            }
        } else {
            // When resizing, each edge is clamped independently against the bounds. The check is
            // against the bounds, not the other edge, so left may still end up past right if the
            // offsets cross.
            if (left < editBounds.left) {
                left = editBounds.left;
            } else if (left > editBounds.right - VIEW_EDIT_MIN_SIZE) {
                left = editBounds.right - VIEW_EDIT_MIN_SIZE;
            }

            if (top < editBounds.top) {
                top = editBounds.top;
            } else if (top > editBounds.bottom - VIEW_EDIT_MIN_SIZE) {
                top = editBounds.bottom - VIEW_EDIT_MIN_SIZE;
            }

            if (right > editBounds.right) {
                right = editBounds.right;
            } else if (right < editBounds.left + VIEW_EDIT_MIN_SIZE) {
                right = editBounds.left + VIEW_EDIT_MIN_SIZE;
            }

            if (bottom > editBounds.bottom) {
                bottom = editBounds.bottom;
            } else if (bottom < editBounds.top + VIEW_EDIT_MIN_SIZE) {
                bottom = editBounds.top + VIEW_EDIT_MIN_SIZE;
            }
        }

        // The rect passed in is changed in place, so the caller sees the new geometry without a
        // return value.
        editRect.set(left, top, right, bottom);

        invalidate();
    }

    private int defaultTextAreaWidth = 200;
    private float defaultFontSize = 20;

    private IEditSelectionHelper editSelectionHelper;
    private volatile CopyOnWriteArrayList<CPDFEditArea> editAreas;
    private IAnnotAttachHelper annotAttachHelper;
    private AtomicBoolean editMode2 = new AtomicBoolean(false);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Edit areas and the cursor are drawn first, so annotations, selections and overlays drawn
        // later in this method paint over them.
        if (editMode2.get()) {
            RectF docDimension = ((ReaderView) getReaderView()).getPageNoZoomSize(page.getPageNum());
            Matrix docMatrix = new Matrix();
            // The matrix is built from the unzoomed page size. The draw call receives scaleValue
            // separately to apply the zoom.
            page.getDisplayMatrix(docMatrix, ((ReaderView) getReaderView()).isCropMode(), 0, 0, docDimension.width(), docDimension.height(), 0);

            EditAreaController editPageHelper = getEditPageHelper();
            if (editPageHelper != null) {
                if (loadCurrentPage()) {
                    editPageHelper.drawEditAreas(this.page, canvas, this.editAreas, scaleValue, docMatrix);
                }
                editPageHelper.drawCursor(canvas, this);
            }
        }

        // The focused annotation is skipped in this loop and drawn after it, so it always lands on
        // top of every other annotation.
        if (annotationsLoaded.get() && annotImpls != null && annotImpls.size() > 0) {
            final int size = annotImpls.size();
            for (int i = 0; i < size; i++) {
                CPDFBaseAnnotImpl annotImpl = annotImpls.get(i);
                if (annotImpl != null && annotImpl != focusedAnnot) {
                    CPDFAnnotation annot = annotImpl.onGetAnnotation();
                    if (annot == null || !annot.isValid()) {
                        continue;
                    }
                    // Hidden or invisible annotations are still drawn in FORM view mode, so form
                    // fields stay reachable while filling forms.
                    if(annotImpl.isVisible() && !annot.isHidden()) {
                        annotImpl.onDraw(getContext(), canvas, scaleValue);
                    }else {
                        CPDFReaderView readerView = (CPDFReaderView)parentView;
                        if(readerView.getViewMode() == CPDFReaderView.ViewMode.FORM){
                            annotImpl.onDraw(getContext(), canvas, scaleValue);
                        }
                    }

                }
            }
            CPDFReaderView.ViewMode viewMode = ((CPDFReaderView) this.parentView).getViewMode();
            // This applies the same visibility rule as the loop above, but to the focused
            // annotation alone.
            if (focusedAnnot != null && ((focusedAnnot.isVisible() && !focusedAnnot.onGetAnnotation().isHidden())
                    || (focusedAnnot.onGetAnnotation().isHidden() && viewMode ==CPDFReaderView.ViewMode.FORM) )) {
                CPDFAnnotation annot = focusedAnnot.onGetAnnotation();
                if (annot != null && annot.isValid()) {
                    focusedAnnot.onDraw(getContext(), canvas, scaleValue);
                }
            }
        }

        if (parentView != null && ((CPDFReaderView) parentView).getTouchMode() == CPDFReaderView.TouchMode.ADD_ANNOT) {
            if (annotAttachHelper != null) {
                annotAttachHelper.onDraw(canvas);
            }
        }

        if (!editMode2.get()) {
            if (selectionHelper != null && selectionHelper.isAttached()) {
                selectionHelper.onDraw(canvas);
            }
        } else {
            if (editSelectionHelper != null && editSelectionHelper.isAttached()) {
                editSelectionHelper.onDraw(canvas);
            }
        }

        if (document != null && document.hasBookmark(getPageNum()) && readerAttribute != null && readerAttribute.bookmarkImage != null && !readerAttribute.bookmarkImage.isRecycled() && readerAttribute.bookmarkImageRect != null) {
            // The bookmark icon is scaled to a fixed share of the page width while keeping its
            // aspect ratio. For example, a 1000 px wide view with ratio 0.05 gives a 50 px wide
            // icon. A 20x40 source image then gives a 100 px tall icon placed at x 940..990 with a
            // 10 px margin.
            float height = (float) getWidth() * bookmarkWidthRatio * (float) (readerAttribute.bookmarkImageRect.height()) / (float) (readerAttribute.bookmarkImageRect.width());
            bookmarkRect.set(getWidth() * (1f - bookmarkWidthRatio) - bookmarkMargin, 0, getWidth() - bookmarkMargin, height);
            canvas.drawBitmap(readerAttribute.bookmarkImage, readerAttribute.bookmarkImageRect, bookmarkRect, null);
        }

        CPDFReaderView readerView = null;
        if (this.parentView instanceof CPDFReaderView) {
            readerView = (CPDFReaderView) this.parentView;
        }
        // In PDFEDIT mode without an active keyword search, the results of the edit find/replace
        // are highlighted instead of the plain text-search results.
        if (readerView != null && readerView.getViewMode() == CPDFReaderView.ViewMode.PDFEDIT && !readerView.isSearchingKeyword() && readerView.getEditTextSearchReplace() != null && readerView.getEditTextSearchReplace().getCurrentSearchResult() != null) {
            ArrayList<CPDFEditFindSelection> selections = (ArrayList<CPDFEditFindSelection>) readerView.getEditTextSearchReplace().getCurrentSearchResult().get(getPageNum());
            if(selections != null){
                CPDFPage page = readerView.getPDFDocument().pageAtIndex(getPageNum());
                if (page == null || !page.isValid()) {
                    if (readerView.getTouchMode() == CPDFReaderView.TouchMode.SCREENSHOT) {
                        drawScreenShot(canvas);
                    }
                    // An invalid page ends drawing here, so the screenshot overlay is drawn first.
                    // The early returns below skip drawDisplayPageRect.
                    return;
                }
                int currentPageIndex = readerView.getEditTextSearchReplace().getCurrentPageIndex();
                int currentSelectionIndex = readerView.getEditTextSearchReplace().getCurrentSelectionIndex();
                boolean isSelectCurrent = readerView.getEditTextSearchReplace().isSelectCurrent();
                // count advances for every entry, including null ones, so it stays aligned with
                // the index that getCurrentSelectionIndex refers to.
                int count = 0;
                RectF dimension = readerView.getPageNoZoomSize(getPageNum());
                for(CPDFEditFindSelection selection1 : selections){
                    List<RectF> rectFS = selection1 != null ? selection1.getSelections() : null;
                    if(rectFS != null){
                        for(RectF rectF: rectFS){
                            // Selection rects are in page coordinates. They are converted to
                            // unzoomed view space, then scaled by the zoom into the shared
                            // dragRect.
                            RectF rectF1 = page.convertRectFromPage(readerView.isCropMode(),dimension.width(),dimension.height(),rectF);
                            TMathUtils.scaleRectF(rectF1,dragRect, scaleValue);
                            // Only the current match on the current page is drawn with the focused
                            // paint. This also requires isSelectCurrent to be true.
                            if(currentPageIndex == getPageNum() && currentSelectionIndex == count && isSelectCurrent){
                                canvas.drawRect(dragRect,readerAttribute.searchtextfocusedPaint);
                            }else{
                                canvas.drawRect(dragRect,readerAttribute.searchtextNormalPaint);
                            }
                        }
                    }
                    count++;
                }
            }

            CPDFEditTextSearchReplace searchReplace = readerView.getEditTextSearchReplace();
            if (searchReplace != null) {
                SparseArray<ArrayList<CPDFEditFindSelection>> allReplaceSelections = searchReplace.getAllReplaceSelections();
                if (allReplaceSelections == null || allReplaceSelections.size() == 0){
                    if (readerView.getTouchMode() == CPDFReaderView.TouchMode.SCREENSHOT) {
                        drawScreenShot(canvas);
                    }
                    return;
                }
                // Replaced ranges are looked up per page and drawn with areaPaint over the
                // characters between begin and end of each replace range.
                ArrayList<CPDFEditFindSelection> editFindSelections = allReplaceSelections.get(pageNum);
                if (editFindSelections == null || editFindSelections.size() == 0){
                    if (readerView.getTouchMode() == CPDFReaderView.TouchMode.SCREENSHOT) {
                        drawScreenShot(canvas);
                    }
                    return;
                }
                for (CPDFEditFindSelection search : editFindSelections) {
                    if (search == null || search.getTextArea() == null || search.getCharReplaceRange() == null){
                        continue;
                    }
                    List<CPDFEditSelection> selectionList = search.getTextArea()
                            .getCurrentAreaSelections(
                                    search.getCharReplaceRange().getBegin(),
                                    search.getCharReplaceRange()
                                            .getEnd());
                    RectF dimension = readerView.getPageNoZoomSize(getPageNum());
                    if (selectionList == null){
                        continue;
                    }
                    float scale = getScaleValue();
                    ArrayList<RectF> allRectF = new ArrayList<>();
                    for (int i = 0; i < selectionList.size(); i++) {
                        CPDFEditSelection sel = selectionList.get(i);
                        if (sel == null){
                            continue;
                        }
                        RectF rect = sel.getRectF();
                        RectF rectFInDoc = page.convertRectFromPage(readerView.isCropMode(), dimension.width(), dimension.height(), rect);
                        // The rect is scaled in place, because convertRectFromPage returned a new
                        // rect for this selection.
                        TMathUtils.scaleRectF(rectFInDoc, rectFInDoc, scale);
                        allRectF.add(rectFInDoc);
                    }
                    for (RectF rect : allRectF) {
                        canvas.drawRect(rect, areaPaint);
                    }
                }
            }

        } else if (parentView != null && parentView instanceof CPDFReaderView && readerAttribute != null && readerView.isSearchingKeyword()) {
            ITextSearcher textSearcher = readerView.getTextSearcher();
            if (textSearcher == null){
                if (readerView.getTouchMode() == CPDFReaderView.TouchMode.SCREENSHOT) {
                    drawScreenShot(canvas);
                }
                return;
            }

            // These rects are already in unzoomed view space, so only the zoom scale is applied
            // before drawing.
            ArrayList<RectF> rectFS = textSearcher.getSelections(pageNum);
            if (rectFS == null){
                if (readerView.getTouchMode() == CPDFReaderView.TouchMode.SCREENSHOT) {
                    drawScreenShot(canvas);
                }
                return;
            }
            for (RectF item : rectFS) {
                if (item == null){
                    continue;
                }
                TMathUtils.scaleRectF(item, dragRect, scaleValue);
                canvas.drawRect(dragRect, readerAttribute.searchtextNormalPaint);
            }
            // The selected match is drawn after all the normal matches and only on its own page,
            // so its focused paint covers the normal highlight.
            if (textSearcher.getCurrentPageIndex() == pageNum) {
                ArrayList<RectF> selectedRectFTSs = textSearcher.getSelectedSelections();
                if (selectedRectFTSs == null){
                    if (readerView.getTouchMode() == CPDFReaderView.TouchMode.SCREENSHOT) {
                        drawScreenShot(canvas);
                    }
                    return;
                }
                for (RectF item : selectedRectFTSs) {
                    if (item == null){
                        continue;
                    }
                    TMathUtils.scaleRectF(item, dragRect, scaleValue);
                    canvas.drawRect(dragRect, readerAttribute.searchtextfocusedPaint);
                }
            }

        }
        // The screenshot overlay is drawn near the end, so it dims everything drawn before it on
        // this page.
        if (readerView.getTouchMode() == CPDFReaderView.TouchMode.SCREENSHOT) {

            drawScreenShot(canvas);

        }
        drawDisplayPageRect(canvas);

    }

    // Gives the long press to the annotations first, then to the text or edit selection helpers.
    protected void handleLongPress(float x, float y) {
        boolean hasFocused = false;
        if (annotationsLoaded.get() && annotImpls != null) {
            final int size = annotImpls.size();
            if (size > 0) {
                float scale = scaleValue;
                // Touch coordinates are divided by the zoom to get unzoomed view coordinates. For
                // example, x 300 at scale 1.5 becomes 200.
                float pdfX = x / scale;
                float pdfY = y / scale;
                // The list is walked from the end, so the annotation drawn last, and therefore on
                // top, is hit-tested first.
                for (int i = size - 1; i >= 0; i--) {
                    CPDFBaseAnnotImpl annotImpl = annotImpls.get(i);
                    if (annotImpl == null) {
                        continue;
                    }
                    // Once one annotation has taken the press, every annotation checked after it
                    // is unfocused, so at most one stays focused.
                    if (hasFocused) {
                        annotImpl.setFocused(false);
                        continue;
                    }

                    CPDFAnnotation annot = annotImpl.onGetAnnotation();
                    // Read-only annotations never take a long press, and the press falls through
                    // to the ones beneath them.
                    if (annot == null || !annot.isValid() || annot.isReadOnly()) {
                        continue;
                    }
                    hasFocused |= annotImpl.onLongPress(pdfX, pdfY);
                    if (!hasFocused) {
                        continue;
                    }
                    // The annotation is fetched again after onLongPress, and focus is only
                    // recorded if it is still valid.
                    annot = annotImpl.onGetAnnotation();
                    if (annot != null && annot.isValid()) {
                        this.focusedAnnot = annotImpl;
                        annotImpl.isFocused();
                    }
                }
            }
        }

        if (!editMode2.get()) {
            if (isBrowseTouchMode()) {
                if (!hasFocused && this.selectionHelper != null) {
                    hasFocused = this.selectionHelper.onLongPress(x, y);
                }

                // The browse long-press menu appears only if neither an annotation nor the text
                // selection took the press.
                if (!hasFocused) {
                    showLongPressMenu(x, y);
                }
            }
            return;
        } else if (hasFocused || this.editSelectionHelper == null) {
            return;
        }
        EditAreaController editPageHelper = getEditPageHelper();
        if (editPageHelper == null) {
            return;
        }
        CPDFEditArea editArea = findEditArea(editPageHelper.findAreaAt(x, y));
        if (editArea != null && editArea.isValid()) {
            // The edit selection helper is set to the area under the press before it handles the
            // long press.
            CPDFEditPageSelections selection = (CPDFEditPageSelections) this.editSelectionHelper;
            selection.setCurrentFocusTextArea(editArea);
            hasFocused = this.editSelectionHelper.onLongPress(x, y);
        }
        // A press that misses every area clears the selection, detaches the edit helper, and shows
        // the edit menu unless cropping is in progress.
        if (!hasFocused) {
            editPageHelper.setSelectedArea(null);
            editPageHelper.detach();
            if (!editPageHelper.isCropping()) {
                showEditLongPressMenu(x, y);
            }
        }

    }

    public void cancelSelections() {
        if (!editMode2.get()) {
            if (this.selectionHelper != null) {
                this.selectionHelper.cancelSelections();
            }
        } else {
            if (this.editSelectionHelper != null && this.editSelectionHelper.isAttached()) {
                // Passing false here versus true in cancelEditSelections selects the helper's two
                // cancel behaviours.
                this.editSelectionHelper.cancelSelections(false);
            }
        }
    }

    void cancelEditSelections() {
        if (editMode2.get() && this.editSelectionHelper != null && this.editSelectionHelper.isAttached()) {
            this.editSelectionHelper.cancelSelections(true);
        }
    }

    /**
     * This scrolls the reader when the bottom of the focused annotation would fall within offY
     * pixels of the screen bottom, for example behind a soft keyboard of that height.
     */
    public void setReadViewOffsetY(int offY) {
        CPDFReaderView readerView = getReaderView();
        if (readerView == null || this.page == null) {
            return;
        }
        if (focusedAnnot != null) {
            RectF docDimension = readerView.getPageNoZoomSize(getPageNum());
            RectF annotRect = focusedAnnot.getAnnotationRect();
            if (annotRect == null || docDimension == null) {
                return;
            }
            RectF rect = new RectF();
            rect.set(annotRect.left, annotRect.top, annotRect.right, annotRect.bottom);
            rect.set(this.page.convertRectFromPage(readerView.isCropMode(), (float) docDimension.width(), (float) docDimension.height(), rect));
            // Scaling by the zoom and then by its inverse leaves the rect in unzoomed view
            // coordinates. readerView's PDF scale is applied afterwards to get window pixels.
            rect.set(rect.left * getScaleValue(), rect.top * getScaleValue(), rect.right * getScaleValue(), rect.bottom * getScaleValue());

            float inverseScale = 1.0f / getScaleValue();
            TMathUtils.scaleRectF(rect, rect, inverseScale);

            final float pdfScale = readerView.getPDFScale(0);
            int[] outLocation = new int[2];
            getLocationInWindow(outLocation);
            // For example, a bottom of 400 with pdfScale 2 and the view at window y 100 gives y =
            // 900. With a 1920 px screen and offY 1200, maxY is 720, so the reader scrolls by 180.
            int y = (int) (rect.bottom * pdfScale + outLocation[1]);
            int maxY = CPDFScreenUtils.getScreenHeight(readerView.getContext()) - offY;
            if (y > maxY) {
                int offset = y - maxY;
                readerView.scrollToOffset(0, offset);
            }
        }
    }

    public void setFocusAnnot(CPDFBaseAnnotImpl annotImpl) {
        // This does not unfocus any previously focused annotation; only the reference is replaced.
        annotImpl.setFocused(true);
        this.focusedAnnot = annotImpl;
    }

    /**
     * Draws the screenshot selection from startPoint and endPoint in any drag direction. The
     * result is clamped to the view bounds.
     */
    protected void drawScreenShot(Canvas canvas) {

        if (this.startPoint.x < this.endPoint.x) {
            this.screenShotRect.left = this.startPoint.x;
            this.screenShotRect.right = this.endPoint.x;
        } else {
            this.screenShotRect.left = this.endPoint.x;
            this.screenShotRect.right = this.startPoint.x;
        }

        if (this.startPoint.y < this.endPoint.y) {
            this.screenShotRect.top = this.startPoint.y;
            this.screenShotRect.bottom = this.endPoint.y;
        } else {
            this.screenShotRect.top = this.endPoint.y;
            this.screenShotRect.bottom = this.startPoint.y;
        }

        if (this.screenShotRect.left <= 0) {
            this.screenShotRect.left = 0;
        }
        if (this.screenShotRect.top <= 0) {
            this.screenShotRect.top = 0;
        }
        if (this.screenShotRect.right >= getWidth()) {
            this.screenShotRect.right = (float) getWidth();
        }
        if (this.screenShotRect.bottom >= getHeight()) {
            this.screenShotRect.bottom = (float) getHeight();
        }

        // Half the stroke width is used as an inset, so the stroked border stays inside
        // screenShotRect and the dimmed area stops at its outer edge.
        float shadowRadius = bgPaint.getStrokeWidth() / 2;

        // A colour of 0 is fully transparent, so the dimming pass is skipped.
        if (this.paint.getColor() != 0) {

            int sc = canvas.save();

            this.dragBounds.set(screenShotRect.left - shadowRadius, screenShotRect.top - shadowRadius, screenShotRect.right + shadowRadius, screenShotRect.bottom + shadowRadius);

            // Dim everything outside the selected area.
            canvas.clipRect(this.dragBounds, Region.Op.DIFFERENCE);
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), this.paint);

            // Restoring to the saved count removes the clip before the frame and handles are
            // drawn.
            canvas.restoreToCount(sc);
        }
        // A width of 1 or less counts as no selection, so nothing is drawn until the drag has
        // spread the points apart.
        if (this.screenShotRect.width() > 1) {

            this.editRect.set(this.screenShotRect.left + shadowRadius, this.screenShotRect.top + shadowRadius, this.screenShotRect.right - shadowRadius, this.screenShotRect.bottom - shadowRadius);
            canvas.drawRect(this.editRect, this.bgPaint);
            canvas.drawLine(this.screenShotRect.left, this.screenShotRect.top, this.screenShotRect.right, this.screenShotRect.top, this.handlePaint);
            canvas.drawLine(this.screenShotRect.left, this.screenShotRect.top, this.screenShotRect.left, this.screenShotRect.bottom, this.handlePaint);
            canvas.drawLine(this.screenShotRect.right, this.screenShotRect.top, this.screenShotRect.right, this.screenShotRect.bottom, this.handlePaint);
            canvas.drawLine(this.screenShotRect.left, this.screenShotRect.bottom, this.screenShotRect.right, this.screenShotRect.bottom, this.handlePaint);

            // Each corner gets a handle with a fixed 15 px radius, independent of the zoom.
            canvas.drawCircle(this.screenShotRect.left, this.screenShotRect.top, 15, this.borderPaint);
            canvas.drawCircle(this.screenShotRect.left, this.screenShotRect.bottom, 15, this.borderPaint);
            canvas.drawCircle(this.screenShotRect.right, this.screenShotRect.top, 15, this.borderPaint);
            canvas.drawCircle(this.screenShotRect.right, this.screenShotRect.bottom, 15, this.borderPaint);
        }
    }

    public void clearScreenShotRect() {
        // Resetting both points to the origin gives a zero-width rect on the next draw, which
        // hides the selection frame.
        if (this.screenShotRect.width() > 1) {
            this.startPoint.set(0, 0);
            this.endPoint.set(0, 0);
            invalidate();
        }
    }
}
