// Stands in for the closed PDF engine's content-editing API: a plain Java model of the page's
// text, image and path areas, read from the page with Apache PDFBox.
package com.bririzo.core.edit;

/** Receives soft-keyboard input for the edit page; implemented by the UI. */
public interface KeyboardInputListener {
    void onKeyboardComposingText(CharSequence text);

    void onKeyboardTextInput(CharSequence text, CharSequence composingText);

    void onKeyboardDelete();
}
