// Stands in for the closed PDF engine's content-editing API: a plain Java model of the page's
// text, image and path areas, read from the page with Apache PDFBox.
package com.bririzo.core.edit;

/** Kind of the selected area changed: 0 none or path, 1 text, 2 image. */
public interface OnSelectEditAreaChangeListener {
    void onSelectEditAreaChange(int type);
}
