/*
 * Callbacks the reader view fires for taps, page moves, scrolling and recorded jump pages.
 */
package com.bririzo.ui.reader;

/**
 * reader view callback
 */
public interface IReaderViewCallback {

  void onTapMainDocArea();

  void onMoveToChild(int pageIndex);

  void onEndScroll();

  void onScrolling();

  void onRecordLastJumpPageNum(int pageNum);

}
