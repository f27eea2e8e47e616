/*
 * Base for annotation implementations that drive the reader's context menu: both methods take the
 * listener from the reader view, then either show an Edit-type menu for this annotation at a given
 * rectangle or dismiss the open menu.
 */
package com.bririzo.ui.proxy;

import android.graphics.RectF;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public abstract class CPDFAnnotImpl<Annotation extends CPDFAnnotation> extends CPDFBaseAnnotImpl<Annotation>{

    /**
     * Does nothing unless both views are given and the reader has a listener set; the casts assume
     * the concrete CPDF view types and throw ClassCastException for any other ReaderView or
     * PageView.
     */
    protected void showContextMenu(ReaderView readerView, PageView pageView, RectF rectF) {
        if(pageView != null && readerView != null){

            IContextMenuShowListener contextMenuShowListener =
                    ((CPDFReaderView) readerView).getContextMenuShowListener();
            if(contextMenuShowListener != null){
                contextMenuShowListener.showContextMenu((CPDFPageView) pageView, this,
                        rectF, IContextMenuShowListener.ContextMenuType.Edit);
            }

        }
    }

    /**
     * Only the reader view is needed here, because dismissing does not depend on a page or
     * position.
     */
    protected void dismissContextMenu(ReaderView readerView){
        if(readerView != null){

            IContextMenuShowListener contextMenuShowListener =
                    ((CPDFReaderView) readerView).getContextMenuShowListener();
            if(contextMenuShowListener != null){
                contextMenuShowListener.dismissContextMenu();
            }

        }
    }

}
