/*
 * Callbacks for keyboard input: four arrow directions, composing and committed text, deletion and
 * onSection.
 */
package com.bririzo.ui.edit;

public interface CPDFEditPageRenderKeyboardInputListener {

    void onUp();

    void onDown();

    void onLeft();

    void onRight();

    void onComposingText( CharSequence new_zh_char);

    void onTextInput( CharSequence last_zh_char,CharSequence new_char);

    void onDelete();

    void onSection();

}
