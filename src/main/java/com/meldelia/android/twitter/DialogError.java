/*
 * Reports a WebView page load failure as a checked Throwable whose message joins the description,
 * error code and failing URL, for example "Timeout (-8) at u".
 */
package com.meldelia.android.twitter;

/**
 * A page of the Twitter dialog that failed to load.
 */
public class DialogError extends Throwable {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed.
     * @param errorCode the WebView's error code.
     * @param failingUrl the page that failed.
     */
    public DialogError(final String message, final int errorCode, final String failingUrl) {
        super(message + " (" + errorCode + ") at " + failingUrl);
    }
}
