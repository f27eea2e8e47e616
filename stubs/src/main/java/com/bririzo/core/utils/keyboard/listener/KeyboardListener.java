// Stands in for the closed PDF engine; plain Java (PDFBox does nothing here).
package com.bririzo.core.utils.keyboard.listener;

public interface KeyboardListener {

    void onKeyBoardHeightChange(int keyboardHeight, int viewTop);
}
