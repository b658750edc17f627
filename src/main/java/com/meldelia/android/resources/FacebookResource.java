package com.meldelia.android.resources;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.facebook.android.Facebook;

import java.io.IOException;

/**
 * Static wrapper around Facebook SDK calls.
 */
public final class FacebookResource {
    /**
     * Human-friendly class name.
     */
    private static final String TAG = FacebookResource.class.getName();

    /**
     * Private constructor to prevent instantiation
     */
    private FacebookResource() {
        // Throws even when reached through reflection, so the class can never be instantiated.
        throw new AssertionError();
    }

    /**
     * Used to initiate a Facebook OAuth2 login.
     *
     * @param activity         Caller activity that is accessing the Facebook account.
     * @param applicationId    Identifies the app to Facebook.
     * @param redirectUri      Redirect URI registered for the app.
     * @param permissions      Permissions required to be granted to the app.
     * @param facebookObject   Facebook object which is used to make API calls to Facebook's servers.
     * @param listener Authorization complete callback object.
     */
    public static void authorize(
            final Activity activity,
            final String applicationId,
            final String redirectUri,
            final String[] permissions,
            final Facebook facebookObject,
            final Facebook.DialogListener listener) {

        // Passes everything straight through. The outcome arrives through the listener, not as a
        // return value.
        facebookObject.authorize(
                activity,
                applicationId,
                redirectUri,
                permissions,
                listener);
    }

    /**
     * Used to de-authorize a user session. This is just a wrapper for the
     * Facebook non-static class method.
     *
     * @param context Context to use for logging out.
     */
    public static void logout(final Context context) {
        try {
            // Logs out through a new Facebook instance rather than one passed in by the caller.
            final Facebook session = new Facebook();
            session.logout(context);
        } catch (IOException e) {
            // The IOException is logged and swallowed, so the caller is not told whether logout
            // succeeded.
            Log.e(FacebookResource.TAG, "IOException while logging out of Facebook.");
        }
    }
}
