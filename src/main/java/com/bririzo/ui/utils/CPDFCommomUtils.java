/*
 * Opens a URI string either in an app that views web links or in an email app, choosing by its
 * scheme. Each outcome is reported to an optional OnUriActionCallback. doUriAction is the entry
 * point: it normalizes the string and calls gotoWebsite or gotoEmail, and both first check that
 * some activity can handle the intent.
 */
package com.bririzo.ui.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CPDFCommomUtils {

    public static void gotoWebsite(Context context, String url, OnUriActionCallback callback) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // With no matching activity, the failure callback fires without trying to start one; an
        // exception from startActivity is reported the same way.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            try {
                context.startActivity(intent);
                if (callback != null) {
                    callback.onGotoWebsiteSucc();
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onGotoWebsiteFailed();
                }
            }
        } else {
            if (callback != null) {
                callback.onGotoWebsiteFailed();
            }
        }
    }

    public static void gotoEmail(Context context, String email, OnUriActionCallback callback) {
        Intent data = new Intent(Intent.ACTION_SENDTO);
        // FLAG_ACTIVITY_NEW_TASK lets the email activity start from a context that is not an
        // Activity.
        data.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        data.setData(Uri.parse(email));
        if (data.resolveActivity(context.getPackageManager()) != null) {
            try {
                context.startActivity(data);
                if (callback != null) {
                    callback.onGotoEmailSucc();
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onGotoEmailFailed();
                }
            }
        } else {
            if (callback != null) {
                callback.onGotoEmailFailed();
            }
        }
    }

    public static void doUriAction(Context context, String uri, OnUriActionCallback callback) {
        String formatUri = uri.toLowerCase().trim();
        if (formatUri.startsWith("mailto:")) {
            gotoEmail(context, uri, callback);
        } else if (formatUri.startsWith("http://")) {
            uri = uri.substring("http://".length());
            gotoWebsite(context, String.format("%s%s", "http://", uri), callback);
        } else if (formatUri.startsWith("https://")) {
            uri = uri.substring("https://".length());
            gotoWebsite(context, String.format("%s%s", "https://", uri), callback);
        } else {
            gotoWebsite(context, String.format("%s%s", "https://", uri), callback);
        }
    }

    /**
     * uri 操作回调
     */
    public interface OnUriActionCallback {
        /**
         * 跳转website成功
         */
        void onGotoWebsiteSucc();

        /*
         * 跳转website失败
         */
        void onGotoWebsiteFailed();

        /**
         * 跳转email成功
         */
        void onGotoEmailSucc();

        /*
         * 跳转email失败
         */
        void onGotoEmailFailed();
    }

}
