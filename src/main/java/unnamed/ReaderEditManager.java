/*
 * Switches a reader view in and out of content editing and routes undo and redo to the shown
 * page's edit history. enable builds the controller, config builder and cached document once.
 * beginEdit, allowed only in PDF edit view mode, sets edit touch mode, the load type and every
 * child page view, and endEdit reverses those steps. isReady combines the enabled flag, the idle
 * flag and the cached document, and gates endEdit, undo and redo.
 */
package unnamed;

import android.content.res.Configuration;

import com.bririzo.core.document.CPDFAbility;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditManager;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.edit.OnEditStatusChangeListener;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.keyboard.SystemUiController;
import com.bririzo.core.utils.keyboard.listener.KeyboardListener;
import com.bririzo.ui.R;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.EditAreaController;
import com.bririzo.ui.reader.IPDFErrorMessageCallback;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFScreenUtils;

public class ReaderEditManager implements CPDFEditManager, KeyboardListener {
    private final CPDFReaderView readerView;
    private CPDFEditConfig.Builder configBuilder;
    private EditAreaController pageEditor;
    private OnEditStatusChangeListener statusListener;
    private CPDFDocument document;
    /**
     * status
     */
    private boolean enabled = false;
    // stays true until the first beginEdit call
    private boolean idle = true;


    public ReaderEditManager(CPDFReaderView readerView) {
        this.readerView = readerView;
        SystemUiController.getInstance().setKeyBoardListener(this);
    }

    /**
     * init page editor
     */
    private void initEditor() {
        // Called only from enable on its false-to-true change, so a disable and enable pair builds
        // a fresh controller and replaces any builder set through updateEditConfig with these
        // defaults.
        if (readerView == null || !enabled) {
            return;
        }


        configBuilder = new CPDFEditConfig.Builder();
        configBuilder.setSelectDrawableRes(R.drawable.ic_select_bottom);
        configBuilder.setSelectLeftDrawableRes(R.drawable.ic_select_left);
        configBuilder.setSelectRightDrawableRes(R.drawable.ic_select_right);
        configBuilder.setTouchNodeRadius(CPDFScreenUtils.dp2px(readerView.getContext(), 5.0F));
        pageEditor = new EditAreaController(readerView.getContext(), readerView, configBuilder.build());
        // The cast needs readerView to be a ReaderView; the document is read only here, so isReady
        // checks the one held at enable time.
        document = ((ReaderView) readerView).getPDFDocument();
    }

    /**
     * check ready
     *
     * @return bool true ready
     */
    private boolean isReady() {
        if (!enabled) {
            //not enabled
            return false;
        }
        // A beginEdit that returns before its try block, for example outside PDF edit mode, leaves
        // idle set, and endEdit never sets it back.
        if (idle) {
            return false;
        }
        if (document == null || !document.isValid()) {
            return false;
        }
        return true;
    }

    /**
     * get current page editor
     *
     * @return CPDFEditPage
     */
    private CPDFEditPage getCurrentEditPage() {
        // Callers must have passed isReady, because document is used here without a null check.
        int currentPageIndex = ((ReaderView) readerView).getPageNum();
        CPDFPage page;
        if ((page = document.pageAtIndex(currentPageIndex)) == null) {
            return null;
        }
        CPDFEditPage editPage;
        // Passing false still yields the page's edit page when it was never opened for editing,
        // so undo and redo find the history of the page shown.
        if ((editPage = page.getEditPage(false)) == null || !editPage.isValid()) {
            return null;
        }
        return editPage;
    }

    /**
     * get editor
     *
     * @return EditAreaController
     */
    public EditAreaController getPageEditor() {
        return pageEditor;
    }

    @Override
    public void beginEdit(int editType) {
        if (!enabled) {
            return;
        }
        if (null == readerView) {
            return;
        }
        // Outside PDF edit view mode the error callback, when set, gets NOT_IN_PDFEIT_MODE and
        // nothing else changes.
        if (readerView.getViewMode() != CPDFReaderView.ViewMode.PDFEDIT) {
            if (readerView.getPdfErrorMessageCallback() != null) {
                readerView.getPdfErrorMessageCallback().onError(IPDFErrorMessageCallback.ErrorId.NOT_IN_PDFEIT_MODE);
            }
            return;
        }
        // An active session keeps its type here; changeEditType handles switching.
        if (isEditMode()) {
            return;
        }
        // The finally clears idle even when the ability filter leaves nothing and the method
        // returns, or when a step throws.
        try {
            boolean hasTextAbility = CPDFAbility.checkAbility(CPDFAbility.Ability.EDIT_TEXT);
            boolean hasImageAbility = CPDFAbility.checkAbility(CPDFAbility.Ability.EDIT_IMAGE);
            // editType is a bit mask: 1 for text and 2 for image, each kept only when the matching
            // ability is granted, and 4, kept unchecked. For example 7 with only the text ability
            // gives 5, while 3 with neither ability gives 0 and edit mode is not entered.
            int realEditType = 0;
            if ((editType & 1) != 0 && hasTextAbility) {
                realEditType = realEditType | 1;
            }
            if ((editType & 2) != 0 && hasImageAbility) {
                realEditType = realEditType | 2;
            }
            if ((editType & 4) != 0) {
                realEditType = realEditType | 4;
            }
            if (realEditType == 0) {
                return;
            }
            readerView.setTouchMode(CPDFReaderView.TouchMode.EDIT);
            readerView.setLoadType(realEditType);
            for (int i = 0; i < readerView.getChildCount(); i++) {
                CPDFPageView childView = (CPDFPageView) readerView.getChildAt(i);
                childView.beginEdit(realEditType);
            }
            OnEditStatusChangeListener listener = statusListener;
            if (listener != null) {
                listener.onBegin(realEditType);
            }
        }finally {
            idle = false;
        }
    }

    public void changeEditType(int editType) {
        if (isEditMode()) {
            if (null == readerView) {
                return;
            }
            // Here the mask is applied as given, without the ability filtering that beginEdit
            // does.
            readerView.setLoadType(editType);
            for (int i = 0; i < readerView.getChildCount(); i++) {
                CPDFPageView child = (CPDFPageView) readerView.getChildAt(i);
                if (child != null) {
                    child.changeEditType();
                }
            }
        } else {
            // Not yet editing, so the change goes through beginEdit with its checks and filtering.
            beginEdit(editType);
        }
    }

    @Override
    public void endEdit() {
        // This also needs PDF edit view mode and edit touch mode; before any beginEdit has reached
        // its try block, the call does nothing.
        if (!isReady()) {
            return;
        }
        if (!enabled) {
            return;
        }
        if (readerView.getViewMode() != CPDFReaderView.ViewMode.PDFEDIT) {
            return;
        }
        if (!isEditMode()) {
            return;
        }
        // Touch mode is reset first, so isEditMode already reports false by the time listeners get
        // onExit.
        readerView.setTouchMode(CPDFReaderView.TouchMode.BROWSE);
        EditAreaController pageEditor;
        if ((pageEditor = this.pageEditor) != null) {
            pageEditor.release();
        }
        readerView.setLoadType(0);
        CPDFDocument doc;
        // The document is fetched from the reader again here, not the one cached by initEditor.
        if ((doc = ((ReaderView) readerView).getPDFDocument()) != null) {
            if (doc.isValid()) {
                doc.releaseTextEdit();
            }
        }
        for (int i = 0; i < readerView.getChildCount(); i++) {
            CPDFPageView childView = (CPDFPageView) readerView.getChildAt(i);
            childView.endEdit();
        }
        OnEditStatusChangeListener listener;
        if ((listener = statusListener) != null) {
            listener.onExit();
        }
    }

    /**
     * release resource
     */
    public void release() {
        // Undoes the constructor's keyboard registration and drops the status listener; the
        // controller and document stay held.
        SystemUiController.getInstance().setKeyBoardListener(null);
        statusListener = null;
    }


    @Override
    public boolean isEditMode() {
        // beginEdit and endEdit change only the touch mode; this class never sets the view mode.
        return readerView.getViewMode() == CPDFReaderView.ViewMode.PDFEDIT &&
                readerView.getTouchMode() == CPDFReaderView.TouchMode.EDIT;
    }


    @Override
    public CPDFEditConfig.Builder getEditConfigBuilder() {
        return configBuilder;
    }

    public void updateEditConfig(CPDFEditConfig config) {
        if (config == null) {
            return;
        }
        // getEditConfigBuilder then returns a builder seeded from config, and an existing
        // controller gets the config at once.
        configBuilder = new CPDFEditConfig.Builder(config);
        EditAreaController pageEditor;
        if ((pageEditor = this.pageEditor) != null) {
            pageEditor.applyConfig(config);
        }
    }

    /**
     * canUndo and canRedo give false, and undo and redo give null, when not ready or when the
     * current page has no valid edit page.
     */
    public boolean canUndo() {
        if (!isReady()) {
            return false;
        }
        CPDFEditPage editPage = getCurrentEditPage();
        return editPage != null && editPage.canUndo();
    }

    public boolean canRedo() {
        if (!isReady()) {
            return false;
        }
        CPDFEditPage editPage = getCurrentEditPage();
        return editPage != null && editPage.canRedo();
    }

    @Override
    public CPDFEditArea undo() {
        if (!isReady()) {
            return null;
        }
        CPDFEditPage editPage;
        if ((editPage = getCurrentEditPage()) != null) {
            return editPage.undo();
        }
        return null;
    }

    @Override
    public CPDFEditArea redo() {
        if (!isReady()) {
            return null;
        }
        CPDFEditPage editPage;
        if ((editPage = getCurrentEditPage()) != null) {
            return editPage.redo();
        }
        return null;
    }

    @Override
    public void onUndoRedoCallback(int pageIndex, boolean canUndo, boolean canRedo) {
        OnEditStatusChangeListener listener;
        if ((listener = statusListener) == null) {
            return;
        }
        listener.onUndoRedo(pageIndex, canUndo, canRedo);
    }


    /**
     * Only one listener is kept; a second call replaces the first.
     */
    public void addEditStatusChangeListener(OnEditStatusChangeListener listener) {
        this.statusListener = listener;
    }

    public void enable() {
        if (!enabled) {
            enabled = true;
            initEditor();
        }
    }

    /**
     * Only clears the flag: an open session, the controller and the document remain, and endEdit
     * then does nothing because isReady fails.
     */
    public void disable() {
        if (enabled) {
            enabled = false;
        }
    }


    @Override
    public boolean isEnabled() {
        return enabled;
    }


    /**
     * detach the page editor and attach it again to the reader view
     */
    public void attachEdit() {
        // Needs enable to have built the controller, since pageEditor is used without a null
        // check; clearSelection and onConfigurationChanged need the same.
        pageEditor.detach();
        if (null != readerView) {
            pageEditor.attach(readerView);
        }

    }

    /**
     * clear the edit selection, called on a tap outside every edit area
     */
    public void clearSelection() {
        pageEditor.setSelectedArea(null);
        pageEditor.detach();
    }

    /**
     * called when configuration changed
     */
    public void onConfigurationChanged(Configuration configuration) {
        pageEditor.onConfigurationChanged(configuration);
    }


    /**
     * Before the first enable there is no controller and the height is ignored.
     */
    public void onKeyBoardHeightChange(int keyboardHeight, int viewTop) {
        if (pageEditor != null) {
            pageEditor.updateKeyboardScroll(keyboardHeight, viewTop);
        }
    }
}
