package com.bririzo.ui.reader;

import android.graphics.RectF;
import com.bririzo.core.edit.CPDFEditImageArea;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.edit.CPDFEditPathArea;
import com.bririzo.core.edit.CPDFEditTextArea;
import com.bririzo.ui.edit.CPDFEditPageDragHelper;
import com.bririzo.ui.proxy.attach.CPDFAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.IAnnotAttachHelper;
import unnamed.ReaderEditManager;

/**
 * Page view that adjusts the frames of editable text, path and image areas while they are dragged,
 * and lazily attaches the annotation helper.
 */
public class CPDFPageView extends PageView
    implements CPDFEditPage.EditUndoRedoCallback {

  private IAnnotAttachHelper annotAttachHelper;

  public enum PageRotateType {
    PAGE_ROTATE_0(0),
    PAGE_ROTATE_90(90),
    PAGE_ROTATE_180(180),
    PAGE_ROTATE_270(270);

    private int id;

    PageRotateType(int id) {
      this.id = id;
    }

    /**
     * Any angle other than 0, 90, 180 or 270 maps to PAGE_ROTATE_0, so callers never get null.
     */
    public static PageRotateType toEnum(int id) {
      for (PageRotateType e : values()) {
        if (e.id == id) {
          return e;
        }
      }
      return PAGE_ROTATE_0;
    }

    public int toInt() {
      return id;
    }
  }

  /**
   * Returns false when no usable page can be loaded. The helper is created only once: the one the
   * reader view supplies for this page is preferred, and a new CPDFAnnotAttachHelper is the
   * fallback.
   */
  final boolean ensureAttachHelper() {
    if (annotAttachHelper == null && parentView != null) {
      annotAttachHelper =
          (IAnnotAttachHelper) ((CPDFReaderView) parentView).getInkDrawCallbackForPage(pageNum);

      if (annotAttachHelper == null) {
        annotAttachHelper = new CPDFAnnotAttachHelper(parentView);
      }
      if (annotAttachHelper != null && parentView != null) {
        // onInit runs only when the helper is first obtained, not on later calls.
        annotAttachHelper.onInit((CPDFReaderView) parentView, this);
      } else {
        return false;
      }
    }

    if (annotAttachHelper != null) {
      // A cached page that is no longer valid is reloaded from the document before the helper is
      // given it.
      if (page == null || !page.isValid()) {
        page = document.pageAtIndex(pageNum);
        if (page == null || !page.isValid()) {
          return false;
        }
      }
      if (page != null) {
        annotAttachHelper.setPDFPage(page);
      }
    }

    return true;
  }

  private EditAreaController getEditPageHelper() {
    if (parentView != null && parentView instanceof CPDFReaderView) {
      if (((CPDFReaderView) parentView).getEditManager() != null) {
        return ((ReaderEditManager) ((CPDFReaderView) parentView).getEditManager())
            .getPageEditor();
      }
    }
    return null;
  }

  private float defaultFontSize = 20f;

  /**
   * Moves the text area's edges by the given deltas, clamped so the frame stays inside the page
   * (or the crop box in crop mode) and is at least 20 units wide. With isBackUp the frame is
   * stored as a backup; otherwise the view is only redrawn.
   */
  private void adjustTextAreaFrame(
      CPDFEditTextArea area,
      float left,
      float top,
      float right,
      float bottom,
      boolean isBackUp) {
    if (parentView == null) {
      return;
    }
    if (!loadCurrentPage()) {
      return;
    }
    RectF pageRect = parentView.getPageNoZoomSize(pageNum);

    int pageWidth = (int) pageRect.width();
    int pageHeight = (int) pageRect.height();
    // At 90 or 270 degrees the unzoomed view size is swapped so width and height line up with the
    // page's own axes.
    if (page.getRotation() == PageRotateType.PAGE_ROTATE_90.toInt()
        || page.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()) {
      pageWidth = (int) pageRect.height();
      pageHeight = (int) pageRect.width();
    }
    if (area == null || !area.isValid()) {
      return;
    }
    RectF frame = area.getFrame(false);
    if (frame == null) {
      return;
    }
    if (!((ReaderView) getReaderView()).isCropMode()) {
      RectF rectF = page.getBounds();
      // Here y grows upward (top > bottom), so _top is the page's lower edge and _top + pageHeight
      // equals bounds.top.
      float _top = rectF.top - pageHeight;
      float _left = rectF.left;
      float newLeft = frame.left + left;
      float newRight = frame.right + right;
      // If both horizontal edges overflow, both are pinned to the page edges. If only one
      // overflows, the other delta takes the same correction, so the frame slides back without
      // resizing. For example, with the page starting at 0, frame 10..110 and left = right = -30:
      // newLeft = -20, so right becomes -10 and left -10, giving 0..100 with the width kept at
      // 100.
      if (newLeft < _left && newRight > rectF.left + pageWidth) {
        left = _left - frame.left;
        right = rectF.left + pageWidth - frame.right;
      } else if (newLeft < _left) {
        right += _left - frame.left - left;
        left = _left - frame.left;
      } else if (newRight > rectF.left + pageWidth) {
        left +=
            ((rectF.left + pageWidth - frame.right) - right);
        right = rectF.left + pageWidth - frame.right;
      }
      float newTop = frame.top + top;
      float newBottom = frame.bottom + bottom;
      // The vertical clamp follows the same rule. When both edges overflow, bottom is set to
      // -frame.bottom, which puts the lower edge at 0.
      if (newTop > _top + pageHeight && newBottom < _top) {
        top = _top + pageHeight - frame.top;
        bottom = -frame.bottom;
      } else if (newTop > _top + pageHeight) {
        bottom += _top + pageHeight - frame.top - top;
        top = _top + pageHeight - frame.top;
      } else if (newBottom < _top) {
        top +=
            ((_top - frame.bottom) - bottom);
        bottom = _top - frame.bottom;
      }
      // Enforces the minimum width of 20 from the new left edge. Height is not limited here.
      if (frame.right + right - (frame.left + left) < 20) {
        frame.set(
            frame.left + left,
            frame.top + top,
            frame.left + left + 20,
            frame.bottom + bottom);
      } else {
        frame.set(
            frame.left + left,
            frame.top + top,
            frame.right + right,
            frame.bottom + bottom);
      }
    } else {
      RectF rectF = page.getCropBounds();
      // Top and bottom of the crop bounds are swapped so r.top holds the upper edge in the y-up
      // convention the clamps use.
      RectF r = new RectF(rectF.left, rectF.bottom, rectF.right, rectF.top);
      float _top = r.top - pageHeight;
      float _left = r.left;
      float newLeft = frame.left + left;
      float newRight = frame.right + right;
      if (newLeft < _left && newRight > r.left + pageWidth) {
        left = _left - frame.left;
        right = r.left + pageWidth - frame.right;
      } else if (newLeft < _left) {
        right +=
            (_left - frame.left) - left;
        left = _left - frame.left;
      } else if (newRight > r.left + pageWidth) {
        left +=
            (r.left + pageWidth - frame.right) - right;
        right = r.left + pageWidth - frame.right;
      }
      float newTop = frame.top + top;
      float newBottom = frame.bottom + bottom;
      if (newTop > _top + pageHeight && newBottom < _top) {
        top = _top + pageHeight - frame.top;
        bottom = -frame.bottom;
      } else if (newTop > page.getBounds().top - rectF.top) {
        bottom += page.getBounds().top - rectF.top - frame.top - top;
        top = page.getBounds().top - rectF.top - frame.top;
      } else if (frame.bottom + bottom < page.getBounds().top - rectF.bottom) {
        top +=
            (page.getBounds().top - rectF.bottom - frame.bottom) - bottom;
        bottom = page.getBounds().top - rectF.bottom - frame.bottom;
      }
      if (frame.right + right - (frame.left + left) < 20) {
        frame.set(
            frame.left + left,
            frame.top + top,
            frame.left + left + 20,
            frame.bottom + bottom);
      } else {
        frame.set(
            frame.left + left,
            frame.top + top,
            frame.right + right,
            frame.bottom + bottom);
      }
    }
    // The frame passed in has been changed in place by the clamps above before it is written back.
    area.setFrame(frame, isBackUp);
    if (isBackUp) {
      area.getFrame(true);
    } else {
      invalidate();
    }
  }

  /**
   * Same clamping as adjustTextAreaFrame, applied to a path area: the frame stays inside the page
   * or crop box and is at least 20 units wide.
   */
  private void adjustPathAreaFrame(
      CPDFEditPathArea area,
      float left,
      float top,
      float right,
      float bottom,
      boolean isBackUp) {
    if (parentView == null) {
      return;
    }
    if (!loadCurrentPage()) {
      return;
    }
    RectF pageRect = parentView.getPageNoZoomSize(pageNum);

    int pageWidth = (int) pageRect.width();
    int pageHeight = (int) pageRect.height();
    if (page.getRotation() == PageRotateType.PAGE_ROTATE_90.toInt()
        || page.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()) {
      pageWidth = (int) pageRect.height();
      pageHeight = (int) pageRect.width();
    }

    if (area == null || !area.isValid()) {
      return;
    }
    RectF frame = area.getFrame(false);
    if (frame == null) {
      return;
    }
    if (!((ReaderView) getReaderView()).isCropMode()) {
      RectF rectF = page.getBounds();
      float _top = rectF.top - pageHeight;
      float _left = rectF.left;
      float newLeft = frame.left + left;
      float newRight = frame.right + right;
      if (newLeft < _left && newRight > rectF.left + pageWidth) {
        left = _left - frame.left;
        right = rectF.left + pageWidth - frame.right;
      } else if (newLeft < _left) {
        right += _left - frame.left - left;
        left = _left - frame.left;
      } else if (newRight > rectF.left + pageWidth) {
        left +=
            ((rectF.left + pageWidth - frame.right) - right);
        right = rectF.left + pageWidth - frame.right;
      }
      float newTop = frame.top + top;
      float newBottom = frame.bottom + bottom;
      if (newTop > _top + pageHeight && newBottom < _top) {
        top = _top + pageHeight - frame.top;
        bottom = -frame.bottom;
      } else if (newTop > _top + pageHeight) {
        bottom += _top + pageHeight - frame.top - top;
        top = _top + pageHeight - frame.top;
      } else if (newBottom < _top) {
        top +=
            ((_top - frame.bottom) - bottom);
        bottom = _top - frame.bottom;
      }
      if (frame.right + right - (frame.left + left) < 20) {
        frame.set(
            frame.left + left,
            frame.top + top,
            frame.left + left + 20,
            frame.bottom + bottom);
      } else {
        frame.set(
            frame.left + left,
            frame.top + top,
            frame.right + right,
            frame.bottom + bottom);
      }
    } else {
      RectF rectF = page.getCropBounds();
      RectF r = new RectF(rectF.left, rectF.bottom, rectF.right, rectF.top);
      float _top = r.top - pageHeight;
      float _left = r.left;
      float newLeft = frame.left + left;
      float newRight = frame.right + right;
      if (newLeft < _left && newRight > r.left + pageWidth) {
        left = _left - frame.left;
        right = r.left + pageWidth - frame.right;
      } else if (newLeft < _left) {
        right +=
            (_left - frame.left) - left;
        left = _left - frame.left;
      } else if (newRight > r.left + pageWidth) {
        left +=
            (r.left + pageWidth - frame.right) - right;
        right = r.left + pageWidth - frame.right;
      }
      float newTop = frame.top + top;
      float newBottom = frame.bottom + bottom;
      if (newTop > _top + pageHeight && newBottom < _top) {
        top = _top + pageHeight - frame.top;
        bottom = -frame.bottom;
      } else if (newTop > page.getBounds().top - rectF.top) {
        bottom += page.getBounds().top - rectF.top - frame.top - top;
        top = page.getBounds().top - rectF.top - frame.top;
      } else if (frame.bottom + bottom < page.getBounds().top - rectF.bottom) {
        top +=
            (page.getBounds().top - rectF.bottom - frame.bottom) - bottom;
        bottom = page.getBounds().top - rectF.bottom - frame.bottom;
      }
      if (frame.right + right - (frame.left + left) < 20) {
        frame.set(
            frame.left + left,
            frame.top + top,
            frame.left + left + 20,
            frame.bottom + bottom);
      } else {
        frame.set(
            frame.left + left,
            frame.top + top,
            frame.right + right,
            frame.bottom + bottom);
      }
    }
    area.setFrame(frame, isBackUp);
    if (isBackUp) {
      area.getFrame(true);
    } else {
      invalidate();
    }
  }

  /**
   * Applies an already computed image frame as both the frame and the display frame, then moves
   * the clip frame (outerRectF) in place by the given deltas. Only those four deltas touch
   * outerRectF, so the caller zeroes the edges that did not move.
   */
  private void setImageAreaFrame(
      CPDFEditImageArea area,
      RectF rectF,
      RectF outerRectF,
      float left,
      float top,
      float right,
      float bottom,
      boolean isBackUp) {
    if (area == null || !area.isValid()) {
      return;
    }
    if (rectF == null || outerRectF == null) {
      return;
    }
    area.setFrame(rectF, isBackUp);
    area.setDisplayFrame(rectF);
    outerRectF.set(
        outerRectF.left + left,
        outerRectF.top + top,
        outerRectF.right + right,
        outerRectF.bottom + bottom);
    area.setDisplayClipFrame(outerRectF);
    invalidate();
  }

  // Clamps a corner drag of the clip frame to the page and a minimum size, then scales the
  // change onto the image frame and shifts it so the clipped part stays in place.
  private void dragImageAreaFrame(
      CPDFEditImageArea area,
      RectF rectF,
      RectF outerRectF,
      float left,
      float top,
      float right,
      float bottom,
      boolean isBackUp,
      CPDFEditPageDragHelper.EditDragMode editDragMode) {
    if (area == null || !area.isValid()) {
      return;
    }
    if (rectF == null || outerRectF == null) {
      return;
    }
    EditAreaController editAreaController = getEditPageHelper();
    if (editAreaController == null) {
      return;
    }

    // The size comes from the reader view's current page number, not this view's pageNum.
    RectF pageRect = this.parentView.getPageNoZoomSize(this.parentView.getPageNum());

    int pageWidth = (int) pageRect.width();
    int pageHeight = (int) pageRect.height();
    if (page.getRotation() == PageRotateType.PAGE_ROTATE_90.toInt()
        || page.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()) {
      pageWidth = (int) pageRect.height();
      pageHeight = (int) pageRect.width();
    }
    // The aspect ratio ties the two deltas of a corner drag together, so clamping one axis also
    // recomputes the other.
    float cropAspectRatio = editAreaController.getCropAspectRatio();
    if (editDragMode == CPDFEditPageDragHelper.EditDragMode.LEFT_TOP) {
      float newX = outerRectF.left + left;
      float newY = outerRectF.top + top;
      // 50 is the minimum distance kept between the dragged corner and the opposite edges.
      float limit = 50;
      if (newX < 0) {
        left = -outerRectF.left;
        top = -left / cropAspectRatio;
      } else if (newY > pageRect.height()) {
        top = pageRect.height() - outerRectF.top;
        left = top * cropAspectRatio;
      } else if (newX + limit > outerRectF.right) {
        left = outerRectF.right - outerRectF.left - limit;
        top = outerRectF.bottom - outerRectF.top + limit / cropAspectRatio;
      } else if (newY - limit < outerRectF.bottom) {
        top = outerRectF.bottom - outerRectF.top + limit;
        left = outerRectF.right - outerRectF.left - limit * cropAspectRatio;
      }
      // The clip-frame delta is scaled to image-frame units by the ratio of their widths. For
      // example, a clip 100 wide over an image 200 wide turns left = 10 into x_offset = 20.
      float x_offset =
          left / (outerRectF.right - outerRectF.left) * (rectF.right - rectF.left);
      float x_ratio = 1 - (outerRectF.right - rectF.left) / (rectF.right - rectF.left);
      // The shift moves the whole image frame back by the share of the offset that lies beyond the
      // clip's fixed edge, so the visible part does not jump.
      float x_shift = -x_offset * x_ratio;
      float y_offset =
          top / (outerRectF.top - outerRectF.bottom) * (rectF.top - rectF.bottom);
      float y_ratio = (outerRectF.bottom - rectF.bottom) / (rectF.top - rectF.bottom);
      float y_shift = -y_offset * y_ratio;

      // After scaling, the offset is clamped again so the moved edge does not pass the page edge,
      // and the shift is recomputed from the clamped value.
      if (outerRectF.left + x_offset < 0) {
        x_offset = -outerRectF.left;
        x_shift = -x_offset * x_ratio;
      }
      if (outerRectF.top + y_offset > pageHeight) {
        y_offset = pageHeight - outerRectF.top;
        y_shift = -y_offset * y_ratio;
      }
      rectF.set(
          rectF.left + x_offset, rectF.top + y_offset, rectF.right + right, rectF.bottom + bottom);

      // The second set only translates the frame, so the image keeps the size just computed.
      rectF.set(
          rectF.left + x_shift, rectF.top + y_shift, rectF.right + x_shift, rectF.bottom + y_shift);

      // Only the left and top edges of the clip frame move for this corner.
      setImageAreaFrame(area, rectF, outerRectF, left, top, 0, 0, isBackUp);
    } else if (editDragMode == CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM) {
      float newX = outerRectF.left + left;
      float newY = outerRectF.bottom + bottom;
      float limit = 50;
      if (newX < 0) {
        left = -outerRectF.left;
        bottom = -left / cropAspectRatio;
      } else if (newY < 0) {
        bottom = -outerRectF.bottom;
        left = bottom * cropAspectRatio;
      } else if (newX + limit > outerRectF.right) {
        left = outerRectF.right - outerRectF.left - limit;
        bottom = outerRectF.top - outerRectF.bottom - limit / cropAspectRatio;
      } else if (newY + limit > outerRectF.top) {
        bottom = outerRectF.top - outerRectF.bottom - limit;
        left = outerRectF.right - outerRectF.left - limit * cropAspectRatio;
      }

      float x_offset =
          left / (outerRectF.right - outerRectF.left) * (rectF.right - rectF.left);
      float x_ratio = 1 - (outerRectF.right - rectF.left) / (rectF.right - rectF.left);
      float x_shift = -x_offset * x_ratio;
      float y_offset =
          bottom / (outerRectF.top - outerRectF.bottom) * (rectF.top - rectF.bottom);
      float y_ratio = (outerRectF.top - rectF.top) / (rectF.top - rectF.bottom);
      // For the bottom edge the y shift keeps its sign (no negation), which mirrors the top-edge
      // cases.
      float y_shift = y_offset * y_ratio;

      if (outerRectF.left + x_offset < 0) {
        x_offset = -outerRectF.left;
        x_shift = -x_offset * x_ratio;
      }
      if (outerRectF.bottom + y_offset < 0) {
        y_offset = -outerRectF.bottom;
        y_shift = y_offset * y_ratio;
      }
      rectF.set(
          rectF.left + x_offset,
          rectF.top,
          rectF.right + right,
          rectF.bottom + y_offset);
      rectF.set(
          rectF.left + x_shift, rectF.top + y_shift, rectF.right + x_shift, rectF.bottom + y_shift);
      // Only the left and bottom edges of the clip frame move for this corner.
      setImageAreaFrame(area, rectF, outerRectF, left, 0, 0, bottom, isBackUp);
    } else if (editDragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP) {
      float newX = outerRectF.right + right;
      float newY = outerRectF.top + top;
      float limit = 50f;
      if (newX > pageRect.width()) {
        right = pageRect.width() - outerRectF.right;
        top = -right / cropAspectRatio;
      } else if (newY > pageRect.height()) {
        top = pageRect.height() - outerRectF.top;
        right = top * cropAspectRatio;
      } else if (newX - limit < outerRectF.left) {
        right = outerRectF.left - outerRectF.right + limit;
        top = outerRectF.bottom - outerRectF.top + limit / cropAspectRatio;
      } else if (newY - limit < outerRectF.bottom) {
        top = outerRectF.bottom - outerRectF.top + limit;
        right = outerRectF.left - outerRectF.right + limit * cropAspectRatio;
      }

      float x_offset =
          right / (outerRectF.right - outerRectF.left) * (rectF.right - rectF.left);
      // For right-side corners x_ratio uses the fixed left edge of the clip, not one minus the
      // right edge.
      float x_ratio = (outerRectF.left - rectF.left) / (rectF.right - rectF.left);
      float x_shift = -x_offset * x_ratio;
      float y_offset =
          top / (outerRectF.top - outerRectF.bottom) * (rectF.top - rectF.bottom);
      float y_ratio = (outerRectF.bottom - rectF.bottom) / (rectF.top - rectF.bottom);
      float y_shift = -y_offset * y_ratio;

      if (outerRectF.right + x_offset > pageWidth) {
        x_offset = pageWidth - outerRectF.right;
        x_shift = -x_offset * x_ratio;
      }

      if (outerRectF.top + y_offset > pageHeight) {
        y_offset = pageHeight - outerRectF.top;
        y_shift = -y_offset * y_ratio;
      }

      rectF.set(
          rectF.left,
          rectF.top + y_offset,
          rectF.right + x_offset,
          rectF.bottom + bottom);

      rectF.set(
          rectF.left + x_shift, rectF.top + y_shift, rectF.right + x_shift, rectF.bottom + y_shift);

      // Only the top and right edges of the clip frame move for this corner.
      setImageAreaFrame(area, rectF, outerRectF, 0, top, right, 0, isBackUp);
    } else if (editDragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM) {
      float newX = outerRectF.right + right;
      float newY = outerRectF.bottom + bottom;
      float limit = 50;
      if (newX > pageRect.width()) {
        // Clamps right to the page width and derives bottom from it through the aspect ratio in
        // one expression.
        bottom = (right = pageRect.width() - outerRectF.right) / cropAspectRatio;
      } else if (newY < 0) {
        bottom = -outerRectF.bottom;
        right = bottom * cropAspectRatio;
      } else if (newX - limit < outerRectF.left) {
        right = outerRectF.left - outerRectF.right + limit;
        bottom = outerRectF.top - outerRectF.bottom - limit / cropAspectRatio;
      } else if (newY + limit > outerRectF.top) {
        bottom = outerRectF.top - outerRectF.bottom - limit;
        right = outerRectF.left - outerRectF.right + limit * cropAspectRatio;
      }

      float x_offset =
          right / (outerRectF.right - outerRectF.left) * (rectF.right - rectF.left);
      float x_ratio = (outerRectF.left - rectF.left) / (rectF.right - rectF.left);
      float x_shift = -x_offset * x_ratio;
      float y_offset =
          bottom / (outerRectF.top - outerRectF.bottom) * (rectF.top - rectF.bottom);
      float y_ratio = (outerRectF.top - rectF.top) / (rectF.top - rectF.bottom);
      float y_shift = y_offset * y_ratio;

      if (outerRectF.right + x_offset > pageWidth) {
        x_offset = pageWidth - outerRectF.right;
        x_shift = -x_offset * x_ratio;
      }
      if (outerRectF.bottom + y_offset < 0) {
        y_offset = -outerRectF.bottom;
        y_shift = y_offset * y_ratio;
      }

      rectF.set(rectF.left, rectF.top, rectF.right + x_offset, rectF.bottom + y_offset);

      rectF.set(
          rectF.left + x_shift, rectF.top + y_shift, rectF.right + x_shift, rectF.bottom + y_shift);

      // Only the right and bottom edges of the clip frame move for this corner.
      setImageAreaFrame(
              area, rectF, outerRectF, 0, 0, right, bottom, isBackUp);
    }
  }
}
