/*
 * Callbacks for a document's loading lifecycle: started, failed, or completed.
 */
package com.bririzo.ui.reader;

public interface IDocumentStatusCallback {

  void onLoading();

  void onLoadFailed();

  void onLoadComplete();

}
