/*
 * Stand-in for the Facebook SDK's Util helper: only clearCookies, which clears the WebView cookies.
 */
package com.facebook.android;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * Helpers of the Facebook SDK.
 */
public final class Util {

    private Util() {
    }

    /**
     * Clears the WebView cookies, and with them any web sign-in.
     *
     * @param context a context.
     */
    public static void clearCookies(final Context context) {
        // The context goes unused; the SDK's version first creates a CookieSyncManager with it.
        CookieManager.getInstance().removeAllCookies(null);
    }
}
