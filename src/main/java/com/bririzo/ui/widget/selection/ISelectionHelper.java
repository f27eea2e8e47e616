/*
 * Contract for a touch-driven text selection helper, shaped like the edit variant but holding
 * CPDFTextSelection objects. It also exposes the selection rectangles through getSelectionsRect.
 * Its cancelSelections takes no notify flag, and it has no updateSelections.
 */
package com.bririzo.ui.widget.selection;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextSelection;

import java.util.ArrayList;
import java.util.List;

public interface ISelectionHelper {

    boolean isAttached();

    void onAttach();

    void onDetach();

    boolean onTouchEvent(MotionEvent event);
    boolean onLongPress(float x, float y);

    void setISelectCallback(ISelectCallback iSelectCallback);

    void setSelections(ArrayList<RectF> rectFS);

    /**
     * Gives the selections as plain rectangles, next to the selection objects returned by
     * getSelections.
     */
    List<RectF> getSelectionsRect();

    List<CPDFTextSelection> getSelections();

    boolean onSelectTouchEvent(MotionEvent event, ISelectCallback callback);

    void onDraw(Canvas canvas);

    void cancelSelections();

    interface ISelectCallback {
        boolean startSelect(CPDFPage page, List<CPDFTextSelection> rectFS);
        boolean selecting(CPDFPage page, List<CPDFTextSelection> rectFS);
        boolean endSelecting(CPDFPage page,List<CPDFTextSelection> rectFS);
    }

}
