package com.meldelia.android.resources;

import android.content.Context;

import com.meldelia.android.twitter.Twitter;

/**
 * Provides interaction with the Twitter API.
 */
public final class TwitterResource {
    /*
     * Prevent users from instantiating this class.
     */
    private TwitterResource() {
        // Throwing also blocks instantiation through reflection. The class only offers static
        // methods.
        throw new AssertionError();
    }

    /**
     * Authorizes the twitter account so the user can share their activities.
     * 
     * @param context
     *            The current Context.
     * @param authorizeUrl
     *            The URL of the authorization page.
     * @param callbackUrl
     *            The callback URL.
     * @param listener
     *            The DialogListener that will return the results.
     */
    public static void authorize(final Context context,
            final String authorizeUrl, final String callbackUrl,
            final Twitter.DialogListener listener) {
        // A new Twitter instance is made on every call, so this class keeps no state between
        // authorizations.
        new Twitter().authorize(context, authorizeUrl, callbackUrl, listener);
    }
}
