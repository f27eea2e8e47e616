/*
 * Makes a CPDFReaderView the whole content, opens the PDF at the path from the launching intent,
 * and hands the opened document to the view, which is already attached when it receives it.
 */
package com.bririzo.example;

import android.app.Activity;
import android.os.Bundle;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.ui.reader.CPDFReaderView;

/**
 * A host app's part: an Activity that holds a {@link CPDFReaderView} and shows the PDF file named by
 * {@link #EXTRA_PATH}.
 */
public class ReaderActivity extends Activity {
    public static final String EXTRA_PATH = "path";

    /**
     * Package-private so RenderExample can draw it directly after setup.
     */
    CPDFReaderView readerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readerView = new CPDFReaderView(this);
        setContentView(readerView);

        String path = getIntent().getStringExtra(EXTRA_PATH);
        CPDFDocument document = new CPDFDocument(this);
        if (!document.open(path)) {
            throw new IllegalArgumentException("Cannot open " + path);
        }
        readerView.setPDFDocument(document);
    }
}
