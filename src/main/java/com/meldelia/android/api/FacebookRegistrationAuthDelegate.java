package com.meldelia.android.api;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.meldelia.android.app.RegisterActivity;
import com.meldelia.android.models.Session;
import com.meldelia.android.resources.FacebookResource;
import com.meldelia.android.resources.SessionResource;
import com.meldelia.android.tasks.WeakAsyncApiTask;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * Implementation of {@link ExternalAuthDelegate} for Facebook authentication.
 */
public class FacebookRegistrationAuthDelegate extends FacebookAuthDelegateBase {

    /**
     * Constructor used for inflating a {@link FacebookRegistrationAuthDelegate} from the contents of
     * an API error.
     *
     * @param errorDetails API error response entity.
     */
    public FacebookRegistrationAuthDelegate(final JSONObject errorDetails) {
        super(errorDetails);
    }

    /**
     * Constructor used for recreating a {@link FacebookRegistrationAuthDelegate} from a saved state
     * bundle.
     *
     * @param context the {@link Activity} the auth listener is bound to.
     * @param listener the listener for authentication results.
     * @param instanceBundle the recreation state bundle.
     */
    public FacebookRegistrationAuthDelegate(final Activity context,
            final ResultListener listener, final Bundle instanceBundle) {
        // Restores the saved state first, then binds a new auth dialog listener to the recreated
        // activity. Its listeners only hold the activity through a reference that can be cleared.
        super(instanceBundle);
        mFacebook.setAuthDialogListener(new FacebookRegistrationAuthListener(context));
        mResultListener = listener;
    }

    @Override
    public final void authenticate(final ResultListener listener, final Activity context) {
        // The listener is stored before authorization starts, so the task started from a completed
        // auth has somewhere to report.
        mResultListener = listener;

        FacebookResource.authorize(context, mAppId, mConnectUrl, mScope, mFacebook,
                new FacebookRegistrationAuthListener(context));
    }

    /**
     * {@link WeakAsyncApiTask} for converting a facebook auth token into a session.
     */
    protected final class CreateSessionViaFacebookTask extends
            WeakAsyncApiTask<Bundle, String, Session, Activity> {

        /**
         * Sole constructor.
         *
         * @param context the {@link Activity} to use to launch the new task.
         */
        public CreateSessionViaFacebookTask(final Activity context) {
            super(context);
        }

        @Override
        protected Session doApiCall(final Activity context, final Bundle[] values) {
            Session session = null;

            // Only the first bundle is read. The presence of "code" decides between the webview
            // flow and the single-sign-on flow.
            final Bundle args = values[0];

            // The activity must be a RegisterActivity. The login event is tagged through a cast
            // that fails for any other activity.
            try {
                if (args.containsKey("code")) {
                    // Values arrive URL-encoded and are decoded before going to the session
                    // resource. Java always supports UTF-8, so the catch below returns null only
                    // in theory.
                    final String code = URLDecoder.decode(args.getString("code"), "UTF-8");
                    session = new SessionResource(context).createWithFacebookCode(code);
                    ((RegisterActivity) context).tagLoginEvent("Facebook webview");
                } else {
                    final String facebookToken = URLDecoder.decode(args.getString("access_token"),
                            "UTF-8");
                    session = new SessionResource(context).createWithFacebookToken(facebookToken);
                    ((RegisterActivity) context).tagLoginEvent("Facebook single-sign-on");
                }
            } catch (final UnsupportedEncodingException e) {
                // This should never happen, but just in case it does...
                return null;
            }

            return session;
        }

        @Override
        protected void handleResult(final Activity context, final Session result) {
            // The delegate's result listener receives the user of the newly created session.
            mResultListener.onExternalAuthSuccess(result.user);
        }
    }

    /**
     * The listener used to respond to facebook authentication callbacks.
     */
    protected final class FacebookRegistrationAuthListener extends FacebookAuthListenerBase {

        /**
         * Sole constructor.
         *
         * @param context the {@link Activity} to use for various launching intents.
         */
        public FacebookRegistrationAuthListener(final Activity context) {
            super(context);
        }

        @Override
        public void onComplete(final Bundle values) {
            final Activity activity = mTargetActivity.get();

            Log.d("meldelia", "Completed facebook auth; checking activity...");

            // A completed auth whose activity is gone or finishing is only logged. No session is
            // created and no listener is called.
            if (null != activity && !activity.isFinishing()) {

                new CreateSessionViaFacebookTask(activity).execute(values);

            } else {
                Log.d("meldelia", "Activity is null or backgrounded.");
            }
        }

    }

}
