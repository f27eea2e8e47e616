/*
 * Starts ReaderActivity under Robolectric with native graphics, waits until the main looper and
 * the worker and Glide threads go quiet, then draws the reader view into a bitmap and saves it as
 * PNG. With mdpi one dp is one pixel, so the 1080x1920 dp qualifiers give a 1080x1920 pixel
 * screen. The pdf property must be set, since new File(null) throws a NullPointerException.
 */
package com.bririzo.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Runs {@link ReaderActivity} on the PDF file given by -Dpdf=... on a 1080x1920 screen and writes what the
 * reader view shows to the PNG file given by -Dpng=... (default: the PDF's path with ".png" appended).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w1080dp-h1920dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderExample {

    @Test
    public void render() throws Exception {
        // Made absolute so the default PNG path and the printed path do not depend on the working
        // directory.
        String pdf = new File(System.getProperty("pdf")).getAbsolutePath();
        File png = new File(System.getProperty("png", pdf + ".png"));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class)
                .putExtra(ReaderActivity.EXTRA_PATH, pdf);
        ReaderActivity activity = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        waitForRendering();

        View view = activity.readerView;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + png.getAbsolutePath());
    }

    /** Runs the main looper until it, the CPDFWorker jobs and Glide's loads have been quiet for a while. */
    private static void waitForRendering() throws InterruptedException {
        // Waiting ends after five quiet rounds in a row, about 250 ms at 50 ms each, or after 60
        // s; reaching the deadline does not fail, and the render just goes ahead.
        long deadline = System.currentTimeMillis() + 60_000;
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            quiet = busy() ? 0 : quiet + 1;
        }
    }

    private static boolean busy() {
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            return true;
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            Thread.State state = thread.getState();
            // Only running or lock-blocked threads of those pools count, so threads parked in
            // WAITING or TIMED_WAITING read as idle.
            if ((name.startsWith("TWorker") || name.startsWith("glide-"))
                    && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) {
                return true;
            }
        }
        return false;
    }
}
