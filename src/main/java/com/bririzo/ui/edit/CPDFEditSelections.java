package com.bririzo.ui.edit;

/**
 * The current selection inside an edit area, handed to the context-menu hooks. Subclasses tag it
 * with the kind of area it belongs to.
 */
public abstract class CPDFEditSelections {

    /**
     * @return the kind of edit area: 1 for text, 2 for image
     */
    abstract int getEditType();
}
