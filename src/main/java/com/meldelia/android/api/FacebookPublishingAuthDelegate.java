package com.meldelia.android.api;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.android.Util;
import com.meldelia.android.app.Preferences;
import com.meldelia.android.models.FacebookToken;
import com.meldelia.android.resources.FacebookResource;
import com.meldelia.android.resources.FacebookTokenResource;
import com.meldelia.android.tasks.WeakAsyncApiTask;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * Provides a {@link FacebookPublishingAuthDelegate} to extend the current social
 * sharing abilities within the app.
 */
public class FacebookPublishingAuthDelegate extends FacebookAuthDelegateBase {

    /**
     * Constructor to build the auth delegate from the API error JSON Object.
     * 
     * @param errorDetails The {@link JSONObject} Error details from the API
     *            Call.
     */
    public FacebookPublishingAuthDelegate(final JSONObject errorDetails) {
        super(errorDetails);
    }

    /**
     * Constructs a new {@link FacebookPublishingAuthDelegate} based on instance
     * variables saved via {@link #getInstanceBundle()}. Please note, this
     * constructor will not commence facebook authentication, but will simply
     * attach the {@link Activity} to the auth delegate, so when
     * {@link #onExternalAuthIntentReturn(int, int, android.content.Intent)} is
     * called the delegate can notify the user of the result.
     * 
     * @param callingActivity the calling activity to call the listener.
     * @param resultListener the result listener for the result.
     * @param savedAuthDelegateState The {@link Bundle} the delegate stored when
     *            your Activity called {@link Activity#onSaveInstanceState
     *            (Bundle)} and {@link #getInstanceBundle()}.
     */
    public FacebookPublishingAuthDelegate(final Activity callingActivity,
            final ResultListener resultListener, final Bundle savedAuthDelegateState) {
        super(savedAuthDelegateState);

        // This re-attaches a listener bound to the new Activity, so a result arriving after
        // recreation reaches it through onExternalAuthIntentReturn.
        mFacebook.setAuthDialogListener(new FacebookPublishingAuthListener(callingActivity));
        mResultListener = resultListener;
    }

    @Override
    public final void authenticate(final ResultListener resultListener, final Activity activity) {
        // The listener is stored before authorizing so the dialog callbacks find it set.
        mResultListener = resultListener;

        FacebookResource.authorize(activity, mAppId, mConnectUrl, mScope, mFacebook,
                new FacebookPublishingAuthListener(activity));
    }

    /**
     * Handles messaging with the targeted activity.
     */
    protected final class FacebookPublishingAuthListener extends FacebookAuthListenerBase {

        /**
         * Constructs a new {@link FacebookPublishingAuthListener}.
         * 
         * @param targetActivity The target {@link Activity} for this listener.
         */
        public FacebookPublishingAuthListener(final Activity targetActivity) {
            super(targetActivity);
        }

        @Override
        public void onComplete(final Bundle values) {
            final Activity target = mTargetActivity.get();
            // When the Activity is gone or finishing, no task runs and neither success nor error
            // is reported.
            if ((target != null) && (!target.isFinishing())) {

                final UpdateFacebookAuthTask updateFbAuthTask = new UpdateFacebookAuthTask(target);
                updateFbAuthTask.execute(values);
            }
        }
    }

    /**
     * Passes the Facebook code or access token to the API to create or update
     * the user's Facebook token.
     */
    protected final class UpdateFacebookAuthTask extends
    WeakAsyncApiTask<Bundle, Void, FacebookToken, Activity> {

        /**
         * Used for passing in the Facebook AuthToken.
         */
        private static final String ACCESS_TOKEN = "access_token";

        /**
         * Used for passing in the facebook one time use code.
         */
        private static final String CODE = "code";

        /**
         * Constructs a new {@link UpdateFacebookAuthTask}.
         * 
         * @param targetActivity The target {@link Activity} which will receive
         *            the {@link #onPostExecute(Object)} call.
         */
        public UpdateFacebookAuthTask(final Activity targetActivity) {
            super(targetActivity);
        }

        @Override
        protected FacebookToken doApiCall(final Activity targetActivity, final Bundle[] bundles) {
            // Only the first bundle is read.
            final Bundle values = bundles[0];

            final String authCode = values.getString(CODE);
            final String accessToken = values.getString(ACCESS_TOKEN);

            FacebookToken facebookToken = null;
            try {
                // A code takes precedence over an access token when both are present. Either value
                // is URL-decoded as UTF-8 before it is sent.
                if (authCode != null) {
                    facebookToken = new FacebookTokenResource(targetActivity).createByCode(
                            Preferences.getUserId(targetActivity),
                            URLDecoder.decode(authCode, HTTP.UTF_8));
                } else {
                    facebookToken = new FacebookTokenResource(targetActivity).updateByToken(
                            Preferences.getUserId(targetActivity),
                            URLDecoder.decode(accessToken, HTTP.UTF_8));
                }
            } catch (final UnsupportedEncodingException e) {
                /*
                 * This is all hardcoded, so if this ever fails there are a few
                 * programming errors going on.
                 */
            }
            // This stays null when the decoding fails.
            return facebookToken;
        }

        @Override
        protected void handleResult(final Activity targetActivity, final FacebookToken result) {
            // Success is reported with a null User rather than the token. Cookies are cleared only
            // after the listener returns.
            mResultListener.onExternalAuthSuccess(null);
            Util.clearCookies(targetActivity);
        }
    }
}
