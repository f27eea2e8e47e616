/*
 * Implements a scroll mode that shows one spread at a time and snaps to spread edges or centers
 * instead of scrolling freely. Touch events drag the view through scrollBy; on release, fling
 * velocity or the nearest spread center picks a target, and animateToPage starts a 500 ms scroller
 * run toward it. computeScroll then feeds each scroller step back into scrollBy until the run
 * ends, and moves the state from JUMPING to JUMPEND. scrollBy is the single place that clamps the
 * offsets to the content bounds and pushes them to the reader view.
 */
package com.bririzo.ui.reader;

import android.graphics.Point;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.bririzo.core.edit.CPDFEditManager;
import unnamed.ReaderEditManager;

/**
 * A paging scroll mode that snaps to one spread per gesture. scrollX and scrollY are content-space
 * offsets of the viewport's top-left corner, kept between zero and content size minus view size.
 */
public class SingleScrollHelper extends PageScrollMode {

    /**
     * Alignment modes for animateToPage: TOP shows the spread's leading edge (top or left), BOTTOM
     * its trailing edge (bottom or right), and CENTER centers it along the scrolling axis.
     */
    private static final int ALIGN_TOP = 0;
    private static final int ALIGN_CENTER = 1;
    private static final int ALIGN_BOTTOM = 2;

    private int alignment = ALIGN_TOP;

    /**
     * Spread index captured when a gesture starts. ACTION_UP picks its previous or next neighbour
     * from this value, not from the spread current at release.
     */
    private int pageIndex;
    private float downX;
    private float downY;

    public SingleScrollHelper(ReaderView readerView) {
        super(readerView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is fed to the tracker so that ACTION_UP can compute a fling velocity over
        // the whole gesture.
        velocityTracker.addMovement(event);
        boolean handle = true;
        switch (event.getAction()) {
            // A new touch stops any snap animation already running, so the finger takes over from
            // the current offset.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                downX = event.getX();
                downY = event.getY();
                scroller.abortAnimation();
                currentVelocity = 0;
                pageIndex = readerView.getCurrentSpreadIndex();
                break;
            case MotionEvent.ACTION_MOVE:
                // a new gesture or a move right after a pointer-up only resets the start position
                if (downTime != event.getDownTime() || lastAction == 6) {
                    // Only the start position is reset here; no scrolling happens on this event.
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    downX = event.getX();
                    downY = event.getY();
                    scroller.abortAnimation();
                    currentVelocity = 0;
                    pageIndex = readerView.getCurrentSpreadIndex();
                    break;
                }
                float dx = 0;
                float dy = 0;
                if (canScrollHorizontally()) {
                    // The finger delta is negated so that dragging down or right moves the content
                    // with the finger by lowering the offset.
                    dx = -(event.getRawX() - lastRawX);
                }
                if (canScrollVertically()) {
                    dy = -(event.getRawY() - lastRawY);
                }
                if (Math.abs(dx) + Math.abs(dy) > 5 || event.getEventTime() - event.getDownTime() > 100) {
                    // The reference point moves only once a step passes the threshold. Smaller
                    // steps keep adding up against the old point until the sum exceeds it: for
                    // example, two moves of 3 px each give 6 px on the second event.
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    setState(ScrollState.DRAGGING);
                    scrollBy(dx, dy);
                    scroller.abortAnimation();
                    currentVelocity = 0;
                } else {
                    // Below both thresholds (for example |dx|+|dy| = 5 within the first 100 ms)
                    // the move is reported as unhandled.
                    handle = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                Log.d("SingleScroll", "1102 ACTION UP ");
                // Velocity is measured in pixels per second and capped at maxFlingVelocity. A
                // positive value means the finger moved down or right.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocityX = canScrollHorizontally() ? (int) velocityTracker.getXVelocity() : 0;
                int velocityY = canScrollVertically() ? (int) velocityTracker.getYVelocity() : 0;

                int index = readerView.getCurrentSpreadIndex();
                RectF spreadRect = readerView.getSpreadRect(index);
                final float offsetHorizontal = scrollX;
                final float offsetVertical = scrollY;
                // The viewport as a rectangle in content coordinates, so it can be compared
                // directly with the spread rectangle.
                RectF readerPos = new RectF(offsetHorizontal,
                        offsetVertical,
                        offsetHorizontal + ((View) readerView).getWidth(),
                        offsetVertical + ((View) readerView).getHeight()
                );
                if (readerView.isVerticalMode()) {
                    // up
                    if (velocityY > minFlingVelocity && spreadRect.top > readerPos.top) {
                        Log.d("SingleScroll", "1031 ACTION UP 1 slideshowIndex : " + index);
                        // A downward fling while the top of the current spread is still inside the
                        // viewport goes back one spread, bottom-aligned. The index is floored at
                        // 0.
                        animateToPage(Math.max(pageIndex - 1, 0), ALIGN_BOTTOM);
                    } else if (-velocityY > minFlingVelocity && spreadRect.bottom < readerPos.bottom) {
                        // At the last spread a forward fling re-aligns the last spread instead of
                        // asking for an index past the end.
                        if (pageIndex >= readerView.toSpreadIndex(readerView.getPageCount() - 1)) {
                            // toSpreadIndex(pageCount - 1) is the last spread. A fling past it
                            // re-aligns that spread to its top.
                            Log.d("SingleScroll", "1031 ACTION UP 2 slideshowIndex : " + index);
                            animateToPage(readerView.toSpreadIndex(readerView.getPageCount() - 1), ALIGN_TOP);
                        } else {
                            Log.d("SingleScroll", "1031 ACTION UP 3 slideshowIndex : " + index);
                            animateToPage(pageIndex + 1, (ALIGN_TOP));
                        }
                    } else if (spreadRect.top > readerPos.top) {
                        // With no fling, the code snaps to whichever spread center lies closer to
                        // the viewport center. For example, with height 1000 and scrollY 1500, mid
                        // is 2000. A current center at 2300 (distance 300) beats a previous center
                        // at 1400 (distance 600), so the current spread is kept, top-aligned.
                        if (readerView.isValidSpreadIndex(pageIndex - 1)) {
                            float mid = scrollY + ((View) readerView).getHeight() / 2;
                            RectF preRect = readerView.getSpreadRect(pageIndex - 1);
                            if (Math.abs(spreadRect.centerY() - mid) < Math.abs(preRect.centerY() - mid)) {
                                Log.d("SingleScroll", "1031 ACTION UP 4 slideshowIndex : " + index);
                                animateToPage(pageIndex, ALIGN_TOP);
                            } else {
                                Log.d("SingleScroll", "1031 ACTION UP 5 slideshowIndex : " + index);
                                animateToPage(pageIndex - 1, ALIGN_BOTTOM);
                            }
                        } else {
                            Log.d("SingleScroll", "1031 ACTION UP 6 slideshowIndex : " + index);
                            animateToPage(pageIndex, ALIGN_TOP);
                        }
                    } else if (spreadRect.bottom < readerPos.bottom) {
                        // Mirror of the case above: the bottom of the current spread shows above
                        // the viewport bottom, so the current spread is compared with the next
                        // one.
                        if (readerView.isValidSpreadIndex(pageIndex + 1)) {
                            float mid = scrollY + ((View) readerView).getHeight() / 2;
                            RectF nextRect = readerView.getSpreadRect(pageIndex + 1);
                            if (Math.abs(spreadRect.centerY() - mid) < Math.abs(nextRect.centerY() - mid)) {
                                Log.d("SingleScroll", "1031 ACTION UP 7 slideshowIndex : " + index);
                                animateToPage(pageIndex, ALIGN_BOTTOM);
                            } else {
                                Log.d("SingleScroll", "1031 ACTION UP 8 slideshowIndex : " + index);
                                animateToPage(pageIndex + 1, ALIGN_TOP);
                            }
                        } else {
                            Log.d("SingleScroll", "1031 ACTION UP 9 slideshowIndex : " + index);
                            animateToPage(pageIndex, ALIGN_BOTTOM);
                        }
                    } else {
                        //no scrolling distance
                        Log.d("SingleScroll", "1031 ACTION UP 10 slideshowIndex : " + index);
                        // The viewport lies inside the current spread, so no snap is needed. Only
                        // an active drag is ended.
                        if (state == ScrollState.DRAGGING) {
                            Log.d("SingleScroll", "1031 ACTION UP 11 slideshowIndex : " + index);
                            setState(ScrollState.DRAGEND);
                        }
                    }
                } else {
                    // left
                    Log.d("SingleScroll", "1102 ACTION UP 1");
                    // Horizontal counterpart of the vertical rules: a rightward fling shows the
                    // previous spread, a leftward fling the next one, and a slow release picks the
                    // nearer spread center on the X axis.
                    if (velocityX > minFlingVelocity && spreadRect.left > readerPos.left) {
                        Log.d("SingleScroll", "1102 ACTION UP 2");
                        animateToPage(Math.max(pageIndex - 1, 0), ALIGN_BOTTOM);
                    } else if (-velocityX > minFlingVelocity && spreadRect.right < readerPos.right) {
                        Log.d("SingleScroll", "1102 ACTION UP 3");
                        if (pageIndex >= readerView.toSpreadIndex(readerView.getPageCount() - 1)) {
                            Log.d("SingleScroll", "1102 ACTION UP 3.1 slideshowIndex : " + index);
                            animateToPage(readerView.toSpreadIndex(readerView.getPageCount() - 1), ALIGN_TOP);
                        } else {
                            Log.d("SingleScroll", "1102 ACTION UP 3.2" + "slideshowIndex : " + index);
                            animateToPage(pageIndex + 1, (ALIGN_TOP));
                        }
                    } else if (spreadRect.left > readerPos.left) {
                        // The left edge of the current spread is inside the viewport. The code
                        // chooses between this spread, aligned to its left, and the previous one,
                        // aligned to its right.
                        if (readerView.isValidSpreadIndex(pageIndex - 1)) {
                            float mid = scrollX + ((View) readerView).getWidth() / 2;
                            RectF preRect = readerView.getSpreadRect(pageIndex - 1);
                            if (Math.abs(spreadRect.centerX() - mid) < Math.abs(preRect.centerX() - mid)) {
                                Log.d("SingleScroll", "1102 ACTION UP 6");
                                animateToPage(pageIndex, ALIGN_TOP);
                            } else {
                                Log.d("SingleScroll", "1102 ACTION UP 5");
                                animateToPage(pageIndex - 1, ALIGN_BOTTOM);
                            }
                        } else {
                            Log.d("SingleScroll", "1102 ACTION UP 4");
                            animateToPage(pageIndex, ALIGN_TOP);
                        }
                    } else if (spreadRect.right < readerPos.right) {
                        Log.d("SingleScroll", "1102 ACTION UP 7");
                        // The right edge of the current spread is inside the viewport. The code
                        // chooses between this spread, aligned to its right, and the next one,
                        // aligned to its left.
                        if (readerView.isValidSpreadIndex(pageIndex + 1)) {
                            float mid = scrollX + ((View) readerView).getWidth() / 2;
                            RectF nextRect = readerView.getSpreadRect(pageIndex + 1);
                            if (Math.abs(spreadRect.centerX() - mid) < Math.abs(nextRect.centerX() - mid)) {
                                Log.d("SingleScroll", "1102 ACTION UP 8");
                                animateToPage(pageIndex, ALIGN_BOTTOM);
                            } else {
                                Log.d("SingleScroll", "1102 ACTION UP 9");
                                animateToPage(pageIndex + 1, ALIGN_TOP);
                            }
                        } else {
                            Log.d("SingleScroll", "1102 ACTION UP 10");
                            animateToPage(pageIndex, ALIGN_BOTTOM);
                        }
                    } else {
                        // no scrolling distance
                        Log.d("SingleScroll", "1102 ACTION UP 11");
                        // Unlike the vertical branch, this sets DRAGEND whatever the current
                        // state.
                        setState(ScrollState.DRAGEND);
                    }
                }
                break;
            default:
                handle = false;
        }
        // Stored for the next call. ACTION_MOVE compares these to detect a new gesture or a move
        // that follows a pointer-up.
        downTime = event.getDownTime();
        lastAction = event.getAction();
        return handle;
    }

    @Override
    public void computeScroll() {

        Log.d("1102", "CPDFSingleScrollHelper computeScroll scrollState = " + state.name());
        // While the scroller runs, it moves by the gap between its animated position and the
        // current offset. scrollBy clamps the result, so a target beyond the content bounds stops
        // at the edge.
        if (scroller.computeScrollOffset()) {
            Log.d("1102", "CPDFSingleScrollHelper computeScroll 1");
            scrollBy(scroller.getCurrX() - scrollX, scroller.getCurrY() - scrollY);
            // Velocity is kept as a fraction of the maximum fling velocity, not in pixels per
            // second.
            currentVelocity = scroller.getCurrVelocity() / maxFlingVelocity;
        } else if (state == ScrollState.JUMPING) {
            // The scroller has finished a snap started by animateToPage, so the jump is marked as
            // ended. This branch runs only once, because the state leaves JUMPING here.
            Log.d("1102", "CPDFSingleScrollHelper computeScroll 3");
            setState(ScrollState.JUMPEND);
            currentVelocity = 0;
        }
    }

    @Override
    public void scrollToPage(int pageIndex) {
        // Moves at once, with no animation. A page is mapped to its spread first, and an invalid
        // spread leaves the position unchanged.
        int spreadIndex = readerView.toSpreadIndex(pageIndex);

        if (!readerView.isValidSpreadIndex(spreadIndex)) return;

        RectF currentSpreadRect = readerView.getSpreadRect(spreadIndex);

        final int posX;
        final int posY;
        boolean vertical = readerView.isVerticalMode();
        int width = ((View) readerView).getWidth();
        int height = ((View) readerView).getHeight();

        // only align vertical and horizontal center
        if (vertical) {
            // The spread center is placed at the viewport center along the scrolling axis. The
            // other axis gets a zero delta.
            posY = (int) (currentSpreadRect.centerY() - height / 2 - scrollY);
            posX = 0;
        } else {
            posX = (int) (currentSpreadRect.centerX() - width / 2 - scrollX);
            posY = 0;
        }
        // scrollBy clamps, so spreads near the start or end of the content may not end up exactly
        // centered.
        scrollBy(posX, posY);
    }

    @Override
    public void scrollToPageWithOffset(int pageIndex, Point offset) {
        // The offset argument is not used. The call centers the page's spread, as scrollToPage
        // does.
        scrollToPage(pageIndex);
    }

    /**
     * Applies in vertical mode only. If the viewport reaches below the current spread's bottom, it
     * animates back so the spread captured at the last touch-down is bottom-aligned.
     */
    void alignCurrentPage() {
        if (readerView == null || !readerView.isVerticalMode()) {
            return;
        }
        int index = readerView.getCurrentSpreadIndex();
        RectF currentSlideshowRect = readerView.getSpreadRect(index);
        final float offsetHorizontal = scrollX;
        final float offsetVertical = scrollY;
        RectF readerPos = new RectF(offsetHorizontal,
                offsetVertical,
                offsetHorizontal + ((View) readerView).getWidth(),
                offsetVertical + ((View) readerView).getHeight()
        );

        if (readerPos.bottom > currentSlideshowRect.bottom) {
            animateToPage(pageIndex, ALIGN_BOTTOM);
        }
        Log.d("SingleScroll", "1102 currentSlideshowRect {} " + currentSlideshowRect.toString() + ", readerPos{} " + readerPos.toString());
    }

    @Override
    public void scrollBy(float dx, float dy) {
        Log.d("SingleScroll", "1102 dx == " + dx + " && dy == " + dy + " scrollState = " + state.name());
        float max = readerView.getContentWidth();
        // Clamps to [0, contentWidth - viewWidth]. For example, content 3000, view 1000, scrollX
        // 1900 and dx 300 give min(2200, 2000) = 2000. When the content is narrower than the view,
        // the upper bound is negative and max forces 0.
        scrollX = Math.max(0, Math.min(scrollX + dx, max - ((View) readerView).getWidth()));

        max = readerView.getContentHeight();
        scrollY = Math.max(0, Math.min(scrollY + dy, max - ((View) readerView).getHeight()));

        Log.d("SingleScroll", "1102 offsetHorizontal=" + scrollX + ",offsetVertical=" + scrollY);

        // The reader view receives the offset only after both axes are clamped.
        readerView.setScrollOffset(scrollX, scrollY);
    }

    @Override
    public void setScrollPosition(float x, float y) {
        // Only the stored offsets change. Nothing is clamped or pushed to the reader view, unlike
        // scrollBy.
        this.scrollX = x;
        this.scrollY = y;
    }

    //=======================================================
    private void animateToPage(int pageIndex, int alignment) {
        // Starts an animated snap to a spread. Returns without changing state if the index is
        // invalid. Otherwise it sets JUMPING before computing the delta, so computeScroll can end
        // the jump when the scroller finishes.
        Log.d("SingleScroll", "1102 enter setDisplaySlideshowByAnimation  slideshowIndex : " + pageIndex);

        if (!readerView.isValidSpreadIndex(pageIndex)) {
            Log.d("SingleScroll", "1031 setDisplaySlideshowByAnimation return slideshowIndex : " + pageIndex);
            return;
        }

        // start animate
        setState(ScrollState.JUMPING);

        RectF currentSpreadRect = readerView.getSpreadRect(pageIndex);

        final int posX;
        final int posY;
        boolean vertical = readerView.isVerticalMode();
        int width = ((View) readerView).getWidth();
        int height = ((View) readerView).getHeight();
        // The offset deltas below are relative to the current scroll position, as startScroll
        // expects.
        this.alignment = alignment;
        switch (alignment) {
            case ALIGN_TOP:
                if (vertical) {
                    // A spread shorter than the viewport is centered. Otherwise its top edge goes
                    // to the viewport top: for example, a spread with top 2000, scrollY 1800 and a
                    // 1000 px viewport gives posY = 200.
                    if (currentSpreadRect.height() < height) {
                        posY = (int) (currentSpreadRect.centerY() - height / 2 - scrollY);
                    } else {
                        posY = (int) (currentSpreadRect.top - scrollY);
                    }
                    posX = 0;
                } else {
                    // Same rule on the X axis: a spread narrower than the view is centered,
                    // otherwise its left edge meets the viewport's left edge.
                    if (currentSpreadRect.width() < width) {
                        posX = (int) (currentSpreadRect.centerX() - width / 2 - scrollX);
                    } else {
                        posX = (int) (currentSpreadRect.left - scrollX);
                    }
                    posY = 0;
                }
                break;
            case ALIGN_CENTER:
                // Centers the spread whatever its size, so a tall spread overflows the viewport
                // equally at both ends.
                if (vertical) {
                    // only align vertical center
                    posY = (int) (currentSpreadRect.centerY() - height / 2 - scrollY);
                    posX = 0;
                } else {
                    // only align horizontal center
                    posX = (int) (currentSpreadRect.centerX() - width / 2 - scrollX);
                    posY = 0;
                }
                break;
            case ALIGN_BOTTOM:
                if (vertical) {
                    if (currentSpreadRect.height() < height) {
                        posY = (int) (currentSpreadRect.centerY() - height / 2 - scrollY);
                    } else {
                        // Places the spread's bottom at the viewport bottom. For example, bottom
                        // 5000, height 1000 and scrollY 3500 give posY = 500.
                        posY = (int) (currentSpreadRect.bottom - height - scrollY);
                    }
                    posX = 0;
                } else {
                    if (currentSpreadRect.width() < width) {
                        posX = (int) (currentSpreadRect.centerX() - width / 2 - scrollX);
                    } else {
                        // Places the spread's right edge at the viewport's right edge.
                        posX = (int) (currentSpreadRect.right - width - scrollX);
                    }
                    posY = 0;
                }
                break;
            default:
                posX = 0;
                posY = 0;
        }
        // In edit mode, the page editor of a ReaderEditManager is attached to the reader view
        // again before the view moves.
        if (readerView.isEditMode()) {
            CPDFEditManager editManager = ((CPDFReaderView) readerView).getEditManager();
            if (editManager instanceof ReaderEditManager) {
                ((ReaderEditManager) editManager).getPageEditor().attach(readerView);
            }
        }

        Log.d("SingleScroll", "1102 setDisplaySlideshowByAnimation offsetHorizontal=" + scrollX + ",offsetVertical=" + scrollY + ",offsetX=" + posX + ",offsetY=" + posY);

        // The fixed 500 ms duration applies to every snap distance. Positions are cast to int, so
        // fractional offsets are truncated.
        scroller.startScroll((int) scrollX, (int) scrollY, posX, posY, 500);

        ((View) readerView).requestLayout();
        ((View) readerView).invalidate();
    }

    //=======================================================

    @Override
    public boolean canScrollHorizontally() {
        // While a rotation is pending in vertical mode, horizontal dragging and horizontal fling
        // velocity are turned off.
        if (readerView.rotationPending && readerView.isVerticalMode()) {
            return false;
        }
        return super.canScrollHorizontally();
    }

    @Override
    public boolean canScrollVertically() {
        // While a rotation is pending in horizontal mode, vertical dragging and vertical fling
        // velocity are turned off.
        if (readerView.rotationPending && !readerView.isVerticalMode()) {
            return false;
        }
        return super.canScrollVertically();
    }
}
