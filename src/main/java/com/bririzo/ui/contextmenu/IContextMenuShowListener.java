package com.bririzo.ui.contextmenu;

import android.graphics.RectF;

import com.bririzo.ui.edit.CPDFEditSelections;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.reader.CPDFPageView;

public interface IContextMenuShowListener {


    /**
     * Menu kinds used by the showContextMenu overloads. Some, such as Edit, EditBlankLongPress and
     * RotateEditImageArea, have no case in CPDFContextMenuShowHelper and produce no menu there.
     */
    enum ContextMenuType {
        SelectText, LongPress, Create, Edit,
        FreeTextEdit, EditTextArea, EditImageArea,
        EditPathArea, EditSelectText, EditText,EditBlankLongPress,
        EditLongPress,RotateEditImageArea,CropImageArea,SearchReplace,ScreenShot
    }

    /**
     * Display annotation context menu bar
     *
     * @param pageView  parent layout view
     * @param annot     annotation
     * @param selectRectF annotation selected rect
     * @param menuType  context menu type
     */
    void showContextMenu(CPDFPageView pageView, CPDFBaseAnnotImpl annot, RectF selectRectF, ContextMenuType menuType);


    /**
     * Display context menu bar of the given type
     *
     * @param pageView  parent layout view
     * @param menuType  context menu type
     */
    void showContextMenu(CPDFPageView pageView, ContextMenuType menuType, RectF displayRectF);


    /**
     * Shows an edit-mode menu for the selected rect. editSelections is passed through to the
     * text-area and selected-text menus.
     */
    void showContextMenu(CPDFPageView pageView, ContextMenuType menuType, RectF selectRect, CPDFEditSelections editSelections);

    /**
     * Dismiss context menu bar
     */
    void dismissContextMenu();


}
