/*
 * Contract for a touch-driven selection helper on edit content. It is attached and detached, takes
 * touch and long-press events, keeps selections as CPDFEditSelection lists and draws them on a
 * canvas. It reports the start, progress and end of a selection to an IEditSelectCallback.
 */
package com.bririzo.ui.widget.selection;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bririzo.core.edit.CPDFEditSelection;
import com.bririzo.core.page.CPDFPage;

import java.util.ArrayList;
import java.util.List;

public interface IEditSelectionHelper {

    boolean isAttached();

    void onAttach();

    void onDetach();

    boolean onTouchEvent(MotionEvent event);

    boolean onLongPress(float x, float y);

    void setISelectCallback(IEditSelectCallback iSelectCallback);

    void setSelections(ArrayList<RectF> rectFS);

    List<CPDFEditSelection> getSelections();

    boolean onSelectTouchEvent(MotionEvent event, IEditSelectCallback callback);

    void onDraw(Canvas canvas);

    void cancelSelections(boolean notify);

    void updateSelections();

    void updateSelectDrawableRes(int startRes, int endRes);

    /**
     * Each stage receives the page being selected on and its current selection list, and returns a
     * boolean.
     */
    interface IEditSelectCallback {
        boolean startSelect(CPDFPage page, List<CPDFEditSelection> rectFS);
        boolean selecting(CPDFPage page, List<CPDFEditSelection> rectFS);
        boolean endSelecting(CPDFPage page,List<CPDFEditSelection> rectFS);
    }
}
