/*
 * authorize builds a Dialog that holds a WebView, installs a WebViewClient and a cancel listener,
 * then shows the dialog and loads the authorize page. Each navigation passes through
 * shouldOverrideUrlLoading. Only a URL that starts with the callback prefix ends the flow, and its
 * query becomes exactly one listener call. A page load error also ends the flow, and backing out
 * of the dialog fires the cancel listener. Both ending paths inside the client clear the cancel
 * listener before they dismiss.
 */
package com.meldelia.android.twitter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Authorizes the app with a Twitter account: a dialog shows Twitter's authorize page in a
 * WebView, and the page that it is then sent to, the callback URL, carries the result.
 */
public class Twitter {

    /**
     * Told how an authorization ended.
     */
    public interface DialogListener {
        /**
         * @param values the callback's query: "oauth_token" and "oauth_verifier".
         */
        void onComplete(Bundle values);

        /**
         * @param e an error named by the callback.
         */
        void onTwitterError(TwitterError e);

        /**
         * @param e a page that failed to load.
         */
        void onError(DialogError e);

        /**
         * The user denied the app or backed out.
         */
        void onCancel();
    }

    /**
     * Shows the authorize page and reports its result to the listener.
     *
     * @param context the asking activity.
     * @param authorizeUrl Twitter's authorize page.
     * @param callbackUrl the page that the authorize page sends the result to.
     * @param listener told of the result.
     */
    public void authorize(final Context context, final String authorizeUrl,
            final String callbackUrl, final DialogListener listener) {
        final Dialog dialog = new Dialog(context);
        final WebView webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // This is a plain text prefix match, so any URL that begins with callbackUrl
                // counts, whatever follows. Returning false lets the WebView load every other page
                // itself.
                if (!url.startsWith(callbackUrl)) {
                    return false;
                }
                final Uri uri = Uri.parse(url);
                // Dismissed first, so that its cancel listener does not report a cancel.
                dialog.setOnCancelListener(null);
                dialog.dismiss();
                // "denied" wins over "error", and anything else counts as success. A callback that
                // carries neither token still calls onComplete, with null values in the Bundle.
                if (uri.getQueryParameter("denied") != null) {
                    listener.onCancel();
                } else if (uri.getQueryParameter("error") != null) {
                    listener.onTwitterError(new TwitterError(uri.getQueryParameter("error")));
                } else {
                    final Bundle values = new Bundle();
                    values.putString("oauth_token", uri.getQueryParameter("oauth_token"));
                    values.putString("oauth_verifier", uri.getQueryParameter("oauth_verifier"));
                    listener.onComplete(values);
                }
                // Returning true keeps the WebView from loading the callback page itself.
                return true;
            }

            @Override
            public void onReceivedError(final WebView view, final int errorCode,
                    final String description, final String failingUrl) {
                // A load error ends the flow just as a callback does: the dialog closes and only
                // onError is called.
                dialog.setOnCancelListener(null);
                dialog.dismiss();
                listener.onError(new DialogError(description, errorCode, failingUrl));
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface d) {
                listener.onCancel();
            }
        });
        // Both listeners are in place before the dialog is shown, and the page is loaded only
        // after that.
        dialog.setContentView(webView);
        dialog.show();
        webView.loadUrl(authorizeUrl);
    }
}
