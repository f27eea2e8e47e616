/*
 * Controls for ink drawing: undo and redo with availability checks, clearing, saving, switching
 * between draw, erase and view modes, and choosing a stroke effect.
 */
package com.bririzo.ui.proxy.attach;

public interface IInkDrawCallback {

    enum Effect {
        // normal
        NORMAL,
        // stroke
        PENSTROKE,
    }

    enum Mode {
        DRAW,
        ERASE,
        VIEW
    }

    void onUndo();
    void onRedo();
    boolean canUndo();
    boolean canRedo();
    void onClean();
    void onSave();
    void setMode(Mode mode);

    void setEffect(Effect effect);
}
