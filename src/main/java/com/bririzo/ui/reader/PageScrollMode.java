/*
 * Abstract base for the ReaderView scroll modes. It holds the shared touch and fling state, which
 * subclasses read and write directly: a Scroller, a VelocityTracker, thresholds from
 * ViewConfiguration, the scroll position and normalised velocity, and the last touch coordinates.
 * setState records the phase and forwards it to the listener. Subclasses implement touch handling,
 * computeScroll, jumps and positioning; by default scrollToPageAt does nothing and both axes can
 * scroll.
 */
package com.bririzo.ui.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * 页面滚动模式抽象基类
 * 定义阅读体验的核心接口和基础功能
 */
public abstract class PageScrollMode {

    /**
     * Each method matches one ScrollState value and is called from setState.
     */
    interface ScrollListener {
        void onDragging();
        void onDragEnd();
        void onFling();
        void onFlingEnd();
        void onJumping();
        void onJumpEnd();
        void onNoScroll();
    }

    public enum ScrollState {
        DRAGGING,
        DRAGEND,
        FLING,
        FLINGEND,
        JUMPING,
        JUMPEND,
        NOSCROLL,
    }

    protected Context context;
    /**
     * Starts at DRAGEND, set without notifying any listener.
     */
    protected ScrollState state = ScrollState.DRAGEND;
    protected ScrollListener listener;

    /** 惯性滚动计算器 */
    protected Scroller scroller;

    /** 视图引用 */
    protected ReaderView readerView;

    /** 触摸配置 */
    protected float touchSlop;
    /**
     * Obtained once in the constructor and shared by every gesture.
     */
    protected VelocityTracker velocityTracker;

    /**
     * Density-scaled, in pixels per second.
     */
    protected int maxFlingVelocity;
    protected int minFlingVelocity;

    /** 当前滚动状态 */
    protected float currentVelocity = 0f;
    /**
     * Position in content pixels, shared with the subclass's clamping and jump code.
     */
    protected float scrollX = 0f;
    protected float scrollY = 0f;

    protected long downTime = 0;
    /**
     * Starts as ACTION_CANCEL so that no earlier event looks like a pointer-up.
     */
    protected int lastAction = MotionEvent.ACTION_CANCEL;

    protected float lastRawX;
    protected float lastRawY;

    /**
     * The down coordinates are stored as absolute values by the touch handler.
     */
    protected double dragDistance = 0;
    protected float downRawX = 0;
    protected float downRawY = 0;

    public PageScrollMode(ReaderView readerView) {
        this.readerView = readerView;
        this.context = readerView.getContext();
        this.scroller = new Scroller(context);

        ViewConfiguration configuration = ViewConfiguration.get(context);

        this.touchSlop = configuration.getScaledTouchSlop();
        this.velocityTracker = VelocityTracker.obtain();
        this.maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    /**
     * 配置更改回调
     */
    public void onConfigurationChanged(Configuration newConfig) {
        // Stops any fling without changing the reported state.
        scroller.abortAnimation();
    }

    public void setScrollListener(ScrollListener listener) {
        this.listener = listener;
    }

    protected void setState(ScrollState state) {
        // Stored before the callback so the listener sees the new state; the callback fires even
        // when the state is unchanged, for example DRAGGING on every move.
        this.state = state;
        if (listener != null) {
            switch (state) {
                case DRAGGING:
                    listener.onDragging();
                    break;
                case DRAGEND:
                    listener.onDragEnd();
                    break;
                case FLINGEND:
                    listener.onFlingEnd();
                    break;
                case FLING:
                    listener.onFling();
                    break;
                case JUMPING:
                    listener.onJumping();
                    break;
                case JUMPEND:
                    listener.onJumpEnd();
                    break;
                case NOSCROLL:
                    listener.onNoScroll();
                    break;
            }
        }
    }

    /**
     * 处理触摸事件
     */
    public abstract boolean onTouchEvent(MotionEvent event);

    /**
     * 处理滚动计算
     */
    public abstract void computeScroll();

    /**
     * 滚动到指定页面
     */
    public abstract void scrollToPage(int page);

    /**
     * 滚动到指定页面并设置偏移
     */
    public abstract void scrollToPageWithOffset(int page, Point offset);

    /**
     * No-op by default; subclasses that support direct positioning override it.
     */
    public void scrollToPageAt(int page, float offsetX, float offsetY) {

    }

    /**
     * 设置滚动位置
     */
    public abstract void setScrollPosition(float x, float y);

    /**
     * 滚动一定距离
     */
    public abstract void scrollBy(float horizontal, float vertical);

    /**
     * 停止滚动
     */
    public void stopScroll() {
        // The state is left as it is, so no FLINGEND is reported here.
        if (scroller != null) {
            scroller.abortAnimation();
        }
    }

    /**
     * Both axes are allowed here; subclasses restrict them by layout and rotation.
     */
    public boolean canScrollHorizontally() {
        return true;
    }

    public boolean canScrollVertically() {
        return true;
    }

}
