/*
 * Scrolls the reader's pages as one continuous strip, laid out vertically or horizontally, by
 * keeping a scroll position that is clamped to the content size minus the view size and pushed to
 * readerView.setScrollOffset. Touch events feed the velocity tracker. MOVE drags the content
 * through scrollBy, and UP either starts a Scroller fling or ends the drag. computeScroll then
 * steps the fling through scrollBy until the velocity drops below the threshold. Page jumps work
 * out their target position from readerView.getPageBounds, and every phase change goes through
 * setState so the scroll listener is told.
 */
package com.bririzo.ui.reader;

import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;

public class ContinuousScrollMode extends PageScrollMode {
    // 惯性滚动停止阈值：当滚动偏移量小于此值且速度小于velocityThreshold时停止惯性滚动
    private final float offsetThreshold = 0.1f;

    // 惯性滚动速度阈值：当滚动速度小于此值且偏移量小于offsetThreshold时停止惯性滚动
    // 速度按占最大速度的比例算
    private final float velocityThreshold = 0.005f;

    public ContinuousScrollMode(ReaderView readerView) {
        super(readerView);
    }

    @Override
    public void scrollToPage(int page) {
        // A null offset selects the default alignment for the page chosen in
        // scrollToPageWithOffset.
        scrollToPageWithOffset(page, null);
    }

    @Override
    public void scrollToPageWithOffset(int page, Point offset) {
        // An out-of-range page is ignored: the position is not changed and no state is reported.
        if (page < 0 || page >= readerView.getPageCount()) {
            return;
        }
        
        // The bounds share the scroll position's coordinate space, because the code adds them to
        // the offset directly.
        RectF pageBounds = readerView.getPageBounds(page);
        
        // With an offset, the target is the page's left/top plus the offset; on the first page in
        // vertical mode, offset.y is used as the absolute Y.
        if (readerView.isVerticalMode()) {
            // 垂直滚动模式
            if (page == 0) {
                if (offset != null) {
                    scrollY = offset.y;
                    scrollX = pageBounds.left + offset.x;
                } else {
                    scrollY = 0;
                    // Centres the cross axis: a content width of 1200 and a view width of 1000
                    // give 100; a narrower content gives a negative value, which the clamp below
                    // turns into 0.
                    scrollX = (readerView.getContentWidth() - readerView.getWidth()) / 2f;
                }
            } else if (page == readerView.getPageCount() - 1) {
                if (offset != null) {
                    scrollY = pageBounds.top + offset.y;
                    scrollX = pageBounds.left + offset.x;
                } else {
                    // 最后一页：滚动到使页面底部对齐视图底部
                    scrollY = pageBounds.bottom - readerView.getHeight();
                    scrollX = (readerView.getContentWidth() - readerView.getWidth()) / 2f;
                }
            } else {
                // 中间页
                if (offset != null) {
                    scrollY = pageBounds.top + offset.y;
                    scrollX = pageBounds.left + offset.x;
                } else {
                    // 跳转到页面顶部
                    scrollY = pageBounds.top;
                    scrollX = (readerView.getContentWidth() - readerView.getWidth()) / 2f;
                }
            }
        } else {
            // 水平滚动模式
            if (page == 0) {
                if (offset != null) {
                    scrollY = pageBounds.top + offset.y;
                    scrollX = pageBounds.left + offset.x;
                } else {
                    scrollX = 0;
                    scrollY = (readerView.getContentHeight() - readerView.getHeight()) / 2f;
                }
            } else if (page == readerView.getPageCount() - 1) {
                if (offset != null) {
                    scrollY = pageBounds.top + offset.y;
                    scrollX = pageBounds.left + offset.x;
                } else {
                    // 最后一页：滚动到使页面右边对齐视图右边
                    scrollX = pageBounds.right - readerView.getWidth();
                    scrollY = (readerView.getContentHeight() - readerView.getHeight()) / 2f;
                }
            } else {
                // 中间页
                if (offset != null) {
                    scrollY = pageBounds.top + offset.y;
                    scrollX = pageBounds.left + offset.x;
                } else {
                    // 跳转到页面左边
                    scrollX = pageBounds.left;
                    scrollY = (readerView.getContentHeight() - readerView.getHeight()) / 2f;
                }
            }
        }
        
        // 边界检查
        scrollX = Math.max(0, Math.min(scrollX, readerView.getContentWidth() - readerView.getWidth()));
        scrollY = Math.max(0, Math.min(scrollY, readerView.getContentHeight() - readerView.getHeight()));
        
        // 设置滚动位置
        readerView.setScrollOffset(scrollX, scrollY);
    }

    /**
     * 在页码有效时直接设置滚动位置。
     *
     * @param page 目标页码
     * @param offsetX 滚动位置的 X 坐标
     * @param offsetY 滚动位置的 Y 坐标
     */
    @Override
    public void scrollToPageAt(int page, float offsetX, float offsetY) {
        // The offsets are absolute scroll positions, not relative to the page, and they are
        // applied without clamping.
        if (page < 0 || page >= readerView.getPageCount()) {
            return;
        }
        scrollX = offsetX;
        scrollY = offsetY;
        readerView.setScrollOffset(scrollX, scrollY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Read before handling the event, so the UP branch can tell whether the gesture moved to
        // another page.
        int currentPage = readerView.getPageNum();
        // Every event type is recorded, so the velocity at UP reflects the whole gesture.
        velocityTracker.addMovement(event);
        boolean handled = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // The 1000 makes the units pixels per second, capped at maxFlingVelocity; an axis
                // that cannot scroll gets a velocity of 0.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int xVelocity = (int) (canScrollHorizontally() ? velocityTracker.getXVelocity() : 0);
                int yVelocity = (int) (canScrollVertically() ? velocityTracker.getYVelocity() : 0);
                boolean fling = Math.abs(xVelocity) > minFlingVelocity
                        || Math.abs(yVelocity) > minFlingVelocity;
                if (fling) {
                    // If the page changed during the drag, DRAGEND is reported instead of FLING,
                    // although the fling below still starts.
                    if (currentPage == readerView.getPageNum()) {
                        setState(ScrollState.FLING);
                    } else {
                        setState(ScrollState.DRAGEND);
                    }
                    // The velocity is negated because a finger moving down scrolls back toward the
                    // start; the ±20000 px bounds are loose, and the real limits come from the
                    // clamp in scrollBy.
                    scroller.fling((int) scrollX, (int) scrollY, -xVelocity, -yVelocity, (int) (scrollX - 20000), (int) (scrollX + 20000), (int) (scrollY - 20000), (int) (scrollY + 20000));
                    // Normalised to a fraction of the maximum so that it can be compared with
                    // velocityThreshold.
                    currentVelocity = scroller.getCurrVelocity() / maxFlingVelocity;
                    readerView.requestLayout();
                    readerView.invalidate();
                    handled = true;
                    break;
                }
                // A slow release: the distance from the down point is compared with touchSlop, and
                // only a longer drag resets the down point and reports DRAGEND; a shorter one
                // leaves the state as it is.
                dragDistance = Math.abs(event.getRawX()) - downRawX;
                double distanceY = (Math.abs(event.getRawY()) - downRawY);
                dragDistance = Math.sqrt(dragDistance * dragDistance + distanceY * distanceY);
                if (dragDistance > touchSlop) {
                    downRawX = 0;
                    downRawY = 0;
                    setState(ScrollState.DRAGEND);
                }
                handled = true;
                break;
            case MotionEvent.ACTION_DOWN:
            // Both kinds of down re-anchor the touch and stop any fling, so a touch catches a
            // moving page.
            case MotionEvent.ACTION_POINTER_DOWN:
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                downRawX = Math.abs(event.getRawX());
                downRawY = Math.abs(event.getRawY());
                scroller.abortAnimation();
                currentVelocity = 0;
                handled = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // A MOVE from a new gesture, or the first one after a pointer lifted, only
                // re-anchors; otherwise the jump between the two touch points would be scrolled.
                if (downTime != event.getDownTime() || lastAction == MotionEvent.ACTION_POINTER_1_UP) {
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    scroller.abortAnimation();
                    currentVelocity = 0;
                    handled = true;
                    break;
                }
                float dx = 0;
                float dy = 0;
                if (canScrollHorizontally()) {
                    // Negated: a finger moving right by 30 px gives dx = -30, scrolling back
                    // toward the left.
                    dx = -(event.getRawX() - lastRawX);
                }
                if (canScrollVertically()) {
                    dy = -(event.getRawY() - lastRawY);
                }
                // Jitter filter: 3 px + 2 px at 80 ms after down is ignored; the anchor is kept,
                // so small moves add up until they pass 5 px or the gesture passes 100 ms.
                if (Math.abs(dx) + Math.abs(dy) <= 5 && (event.getEventTime() - event.getDownTime()) <= 100) {
                    break;
                }
                // The anchor moves only after a move is accepted.
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                scrollBy(dx, dy);
                scroller.abortAnimation();
                currentVelocity = 0;
                // DRAGGING is reported again on every accepted move.
                setState(ScrollState.DRAGGING);
                handled = true;
                break;
        }
        // Stored for every event; the MOVE branch compares against these on the next event.
        downTime = event.getDownTime();
        lastAction = event.getAction();
        return handled;
    }

    @Override
    public void computeScroll() {
        // While the fling runs, dx and dy are the gap between the Scroller's position and the
        // current clamped position.
        if (scroller.computeScrollOffset()) {
            float dx = scroller.getCurrX() - scrollX;
            float dy = scroller.getCurrY() - scrollY;
            
            // 检查是否应该停止惯性滚动
            if (Math.abs(dx) <= offsetThreshold && Math.abs(dy) <= offsetThreshold &&
                    state == ScrollState.FLING && currentVelocity < velocityThreshold) {
                // 强制停止惯性滚动
                setState(ScrollState.FLINGEND);
                currentVelocity = 0;
                return;
            }
            
            // scrollBy may report NOSCROLL for a tiny step, but the lines below then overwrite the
            // state with FLING or FLINGEND.
            scrollBy(dx, dy);
            currentVelocity = scroller.getCurrVelocity() / maxFlingVelocity;
            if (currentVelocity < velocityThreshold) {
                setState(ScrollState.FLINGEND);
                currentVelocity = 0;
            }else {
                setState(ScrollState.FLING);
            }
        } else {
            // Reached once the Scroller is done, including after forceFinished at an edge, and
            // reports FLINGEND only if a fling was in progress.
            if (state == ScrollState.FLING) {
                setState(ScrollState.FLINGEND);
                currentVelocity = 0;
            }
        }
    }

    @Override
    public void scrollBy(float dx, float dy) {
        // currentVelocity is 0 during a drag, so a drag step of 0.1 px or less on both axes sets
        // NOSCROLL.
        if (Math.abs(dx) <= offsetThreshold && Math.abs(dy) <= offsetThreshold &&
                currentVelocity < velocityThreshold) {
            setState(ScrollState.NOSCROLL);
            return;
        }
        // The same clamp as for jumps: the position stays between 0 and the content size minus the
        // view size.
        this.scrollX = Math.max(0, Math.min(this.scrollX + dx, readerView.getContentWidth() - readerView.getWidth()));
        this.scrollY = Math.max(0, Math.min(this.scrollY + dy, readerView.getContentHeight() - readerView.getHeight()));
        readerView.setScrollOffset(scrollX, scrollY);
        // Only the main axis is checked: coming within 1 px of either end stops the Scroller, so
        // the next computeScroll reports FLINGEND.
        if (readerView.isVerticalMode()) {
            if (Math.abs(this.scrollY) < 1
                    || Math.abs(this.scrollY + readerView.getHeight() - readerView.getContentHeight()) < 1) {
                // 如果滚动到了边界，立即停止惯性滚动
                scroller.forceFinished(true);
            }
        } else {
            if (Math.abs(this.scrollX) < 1
                    || Math.abs(this.scrollX + readerView.getWidth() - readerView.getContentWidth()) < 1) {
                // 如果滚动到了边界，立即停止惯性滚动
                scroller.forceFinished(true);
            }
        }
    }

    @Override
    public void setScrollPosition(float x, float y) {
        // Stores the position without clamping and without calling setScrollOffset, so the view
        // does not move here.
        this.scrollX = x;
        this.scrollY = y;
    }

    @Override
    public boolean canScrollHorizontally() {
        // While a rotation is pending, the cross axis is locked in vertical mode; in horizontal
        // mode, content narrower than the view cannot scroll horizontally.
        if (readerView.rotationPending && readerView.isVerticalMode()) {
            return false;
        }
        if (!readerView.isVerticalMode()) {
            if (readerView.getContentWidth() < readerView.getWidth()) {
                return false;
            }
        }
        return super.canScrollHorizontally();
    }

    @Override
    public boolean canScrollVertically() {
        // Mirrors canScrollHorizontally with the axes swapped.
        if (readerView.rotationPending && !readerView.isVerticalMode()) {
            return false;
        }
        if (readerView.isVerticalMode()) {
            if (readerView.getContentHeight() < readerView.getHeight()) {
                return false;
            }
        }
        return super.canScrollVertically();
    }
}
