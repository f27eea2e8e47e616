// Stands in for the closed PDF engine; plain Java (PDFBox does nothing here).
package com.bririzo.core.utils.keyboard;

import com.bririzo.core.utils.keyboard.listener.KeyboardListener;

/**
 * Holds the one listener told about soft keyboard height changes.
 */
public class SystemUiController {

    private static final SystemUiController INSTANCE = new SystemUiController();

    private volatile KeyboardListener keyboardListener;

    public static SystemUiController getInstance() {
        return INSTANCE;
    }

    public void setKeyBoardListener(KeyboardListener listener) {
        keyboardListener = listener;
    }

    public void onKeyBoardHeightChange(int keyboardHeight, int viewTop) {
        KeyboardListener l = keyboardListener;
        if (l != null) {
            l.onKeyBoardHeightChange(keyboardHeight, viewTop);
        }
    }
}
