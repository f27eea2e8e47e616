package com.bririzo.ui.reader;

import static com.bririzo.ui.ReaderTestSupport.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Display and navigation jobs of jobs.md §1, driven as a host app drives CPDFReaderView. */
@RunWith(RobolectricTestRunner.class)
public class DisplayJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The colour at the centre of the page view of {@code page}, as the reader view shows it. */
    static int centreColor(CPDFReaderView readerView, int page) {
        View child = readerView.getChild(page);
        assertNotNull("page " + page + " has a view", child);
        Bitmap shown = snapshot(readerView);
        return shown.getPixel(child.getLeft() + child.getWidth() / 2, child.getTop() + child.getHeight() / 2);
    }

    @Test
    public void d1_openAndDisplay() throws Exception {
        File pdf = makePdf(tmp.getRoot(), 3);
        List<String> events = new ArrayList<>();
        CPDFReaderView readerView = openInActivity(pdf, view -> view.setDocumentStatusCallback(new IDocumentStatusCallback() {
            public void onLoading() { events.add("loading"); }
            public void onLoadFailed() { events.add("failed"); }
            public void onLoadComplete() { events.add("complete"); }
        }));

        assertTrue(events.toString(), events.contains("complete"));
        assertFalse(events.contains("failed"));
        assertEquals(3, readerView.getPageCount());
        assertEquals(Color.RED, centreColor(readerView, 0));
    }
}
