package com.meldelia.android.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.meldelia.android.models.User;

/**
 * Defines the act of doing a remote authentication we do this using one of the
 * following frameworks.
 * 
 * <ul>
 * <li>{@link com.meldelia.android.api.FacebookPublishingAuthDelegate} : Facebook
 * authentication.</li> <li>{@link com.meldelia.android.api.TwitterAuthDelegate} :
 * OAuth token.</li>
 * </ul>
 * 
 * After implementing the authentication of an {@link ExternalAuthDelegate}'s
 * implement {@link ExternalAuthDelegate.ResultListener} and finally call
 * {@link #authenticate(ResultListener, Activity)
 * authenticate(ExternalAuthDelegate.ResultListener listener,
 * Activity currentActivity)} with the listener and the current activity.
 * 
 * An {@link ExternalAuthDelegate} must also notify the listener of the success
 * or failure in registering of an account using the callback functions
 * {@link ResultListener#onExternalAuthSuccess(User)},
 * {@link ResultListener#onExternalAuthCancel()} , and
 * {@link ResultListener#onExternalAuthError(Throwable)}.
 * 
 * As part of an {@link Activity}'s lifecycle you must call
 * {@link #onExternalAuthIntentReturn(int, int, Intent)} in on activity results,
 * and {@link #getInstanceBundle()} in on save instance state.
 */
public interface ExternalAuthDelegate {

    /**
     * Provides any {@link Activity} that calls
     * {@link ExternalAuthDelegate#authenticate(ResultListener, Activity)} the
     * required callbacks for signaling the result of an attempt to register an
     * account by means of external authentication frameworks.
     */
    public interface ResultListener {

        /**
         * Upon successfully registering an account, the listener received the
         * newly logged in {@link User} here.
         * 
         * @param user The newly logged in {@link User}.
         */
        void onExternalAuthSuccess(User user);

        /**
         * Notified the user cancelled the registration form (Could be triggered
         * by pressing back).
         */
        void onExternalAuthCancel();

        /**
         * Notified that an error occurred during the registration process for
         * whatever reason.
         * 
         * @param e The {@link Throwable} exception that occurred during the
         *            authorization process.
         */
        void onExternalAuthError(Throwable e);

    }

    /**
     * Begins a registration Activity.
     * 
     * @param listener The {@link ResultListener}, which will be notified of any
     *            results.
     * @param activity The target {@link Activity} that will receive activity
     *            results.
     */
    void authenticate(ResultListener listener, Activity activity);

    /**
     * Gets the instance state of this delegate. Note: The Activity hosting
     * this delegate instance must call this method during
     * {@link Activity#onSaveInstanceState(Bundle)}, so the delegate can be
     * restored from the returned {@link Bundle}.
     * 
     * @return A {@link Bundle} storing instance variables for re-instantiation
     *         during activity destruction.
     */
    Bundle getInstanceBundle();

    /**
     * Handles messaging for an authorization intent result. This should be
     * piped from the {@link Activity#onActivityResult(int, int, Intent) onActivityResult} method
     * call for the activity. This will continue the chain of execution of the
     * authorization based on the intent result.
     * 
     * @param requestCode the request code that was initially sent to the
     *            requested intent via startActivityForResult.
     * @param resultCode the integer result code returned by the child activity
     *            through its setResult() method.
     * @param data the intent that carries the returned result data.
     */
    void onExternalAuthIntentReturn(int requestCode, int resultCode, Intent data);
}
