package com.meldelia.android.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.Util;
import com.meldelia.android.app.Preferences;
import com.meldelia.android.models.TwitterToken;
import com.meldelia.android.resources.TwitterResource;
import com.meldelia.android.resources.TwitterTokenResource;
import com.meldelia.android.tasks.WeakAsyncApiTask;
import com.meldelia.android.twitter.DialogError;
import com.meldelia.android.twitter.Twitter;
import com.meldelia.android.twitter.TwitterError;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of {@link ExternalAuthDelegate} for Twitter authentication.
 */
public class TwitterAuthDelegate implements ExternalAuthDelegate {

    /**
     * JSON field for auth data.
     */
    private static final String DATA = "data";

    /**
     * JSON field for the request token.
     */
    private static final String REQUEST_TOKEN = "request_token";

    /**
     * JSON field for the authorization url.
     */
    private static final String AUTHORIZE_URL = "authorize_url";

    /**
     * JSON field for the callback url.
     */
    private static final String CALLBACK_URL = "callback_url";

    /**
     * TAG.
     */
    private static final String TAG = TwitterAuthDelegate.class.getName();

    /**
     * Used for verifying and swapping Twitter credentials.
     */
    private String mAuthorizeUrl;

    /**
     * Used for verifying and swapping Twitter credentials.
     */
    private String mCallbackUrl;

    /**
     * Used for verifying and swapping Twitter credentials.
     */
    protected String mRequestToken;

    /**
     * Shared so subclasses have access to it.
     */
    protected ResultListener mResultListener;

    /**
     * Constructor used for inflating a {@link TwitterAuthDelegate} from the contents of an API
     * error.
     *
     * @param errorDetails API error response entity.
     */
    public TwitterAuthDelegate(final JSONObject errorDetails) {

        // Fields are read in order. A missing key stops parsing there and leaves that field and
        // the later ones null, but the delegate is still constructed.
        try {
            final JSONObject twitterDetails = errorDetails.getJSONObject(DATA);

            mAuthorizeUrl = twitterDetails.getString(AUTHORIZE_URL);
            mCallbackUrl = twitterDetails.getString(CALLBACK_URL);
            mRequestToken = twitterDetails.getString(REQUEST_TOKEN);
        } catch (final JSONException e) {
            Log.e(TAG, "JSONException while parsing TwitterAuthDelegate");
        }
    }

    @Override
    public final void authenticate(final ResultListener listener, final Activity context) {
        // Set before authorization so the dialog callbacks and the update task can report to it.
        mResultListener = listener;
        TwitterResource.authorize(context, mAuthorizeUrl, mCallbackUrl, new TwitterAuthListener(
                context));
    }

    @Override
    public final void onExternalAuthIntentReturn(final int requestCode, final int resultCode,
            final Intent intent) {
        // Fully qualified to avoid a clash with this package's NotImplementedException. Twitter
        // has no quick-auth return path, so any call fails with this unchecked exception.
        throw new org.apache.commons.lang.NotImplementedException(
                "There is currently no quick-auth return processing "
                + "available for the Twitter auth delegate.");
    }

    @Override
    public final Bundle getInstanceBundle() {
        // No state is saved, so this delegate cannot be rebuilt from a bundle after activity
        // recreation.
        return null;
    }

    /**
     * Class to async update a user's Twitter authentication.
     */
    protected final class UpdateTwitterAuthTask extends
            WeakAsyncApiTask<String, Void, TwitterToken, Activity> {

        /**
         * Sole constructor.
         *
         * @param context the {@link Activity} to use to launch quick-auth requests, and as context
         *            during execution.
         */
        public UpdateTwitterAuthTask(final Activity context) {
            super(context);
        }

        @Override
        protected TwitterToken doApiCall(final Activity context, final String[] params) {
            // Parameter order is oauth_token, oauth_verifier, then request token. It must match
            // the execute call in TwitterAuthListener.onComplete.
            return new TwitterTokenResource(context).create(Preferences.getUserId(context),
                    params[0], params[1], params[2]);
        }

        @Override
        protected void handleResult(final Activity context, final TwitterToken result) {
            // Success reports a null user, unlike the Facebook delegate. Stored web cookies are
            // cleared only after a successful token update.
            mResultListener.onExternalAuthSuccess(null);
            Util.clearCookies(context);
        }
    }

    /**
     * The {@link Twitter.DialogListener} used to respond to Twitter authentication callbacks.
     */
    protected final class TwitterAuthListener implements Twitter.DialogListener {

        /**
         * The {@link Activity} to use for various contextual needs.
         */
        private final WeakReference<Activity> mTargetActivity;

        /**
         * Sole constructor.
         *
         * @param context the {@link Activity} context.
         */
        public TwitterAuthListener(final Activity context) {
            // Held weakly so a pending dialog does not keep a destroyed activity alive.
            mTargetActivity = new WeakReference<Activity>(context);
        }

        @Override
        public void onCancel() {
            final Activity activity = mTargetActivity.get();

            // Callbacks that arrive after the activity is gone or finishing are dropped without
            // notifying the listener.
            if (null != activity && !activity.isFinishing()) {
                mResultListener.onExternalAuthCancel();
            }
        }

        @Override
        public void onComplete(final Bundle values) {
            final Activity activity = mTargetActivity.get();

            if (null != activity && !activity.isFinishing()) {
                // Arguments are passed in the order doApiCall expects: token, verifier, request
                // token.
                new UpdateTwitterAuthTask(activity).execute(values.getString("oauth_token"), values
                        .getString("oauth_verifier"), mRequestToken);
            }
        }

        @Override
        public void onError(final DialogError e) {
            final Activity activity = mTargetActivity.get();

            if (null != activity && !activity.isFinishing()) {
                mResultListener.onExternalAuthError(e);
            }
        }

        @Override
        public void onTwitterError(final TwitterError e) {
            final Activity activity = mTargetActivity.get();

            if (null != activity && !activity.isFinishing()) {
                mResultListener.onExternalAuthError(e);
            }
        }

    }

}
