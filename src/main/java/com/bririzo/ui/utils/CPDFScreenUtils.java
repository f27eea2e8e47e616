/*
 * Static helpers that read sizes from the context's resources and window manager. Nothing is
 * cached, so each call reflects the current configuration, for example after rotation.
 */
package com.bririzo.ui.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

/**
 * Screen size, density and navigation bar helpers.
 */
public final class CPDFScreenUtils {

    private CPDFScreenUtils() {
    }

    /**
     * Converts density-independent pixels to pixels for the context's display.
     */
    public static float dp2px(Context context, float dp) {
        // Scales by the display density: at density 2.0, 12 dp gives 24 px, returned as an
        // unrounded float.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Width of the area available to the app, in pixels.
     */
    public static int getScreenWidth(Context context) {
        // Comes from the resource display metrics, which can leave out system bars, unlike the
        // real metrics used in isHasNavigationBar.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Height of the area available to the app, in pixels.
     */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Height of the system navigation bar from the platform dimension, or 0 when the platform
     * has none.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the platform defines no such dimension, and that case maps
        // to a height of 0.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Whether a navigation bar takes space from the display: the full display is larger than the
     * area available to the app.
     */
    public static boolean isHasNavigationBar(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return false;
        }
        DisplayMetrics realMetrics = new DisplayMetrics();
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics cover the whole display and getMetrics covers the app area, so a bar on
        // either axis, such as a side bar in landscape, makes one dimension smaller.
        windowManager.getDefaultDisplay().getRealMetrics(realMetrics);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return realMetrics.heightPixels > metrics.heightPixels || realMetrics.widthPixels > metrics.widthPixels;
    }
}
