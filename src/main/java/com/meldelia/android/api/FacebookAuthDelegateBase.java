package com.meldelia.android.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.lang.ref.WeakReference;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A base class for {@link FacebookPublishingAuthDelegate} and
 * {@link FacebookRegistrationAuthDelegate}.
 */
public abstract class FacebookAuthDelegateBase implements ExternalAuthDelegate {

    /**
     * Constant for shared logging.
     */
    private static final String TAG = FacebookAuthDelegateBase.class.getName();

    /**
     * Error detail label perameter key.
     */
    private static final String APP_ID = "app_id";

    /**
     * Error detail label url key parameter.
     */
    private static final String CONNECT_URL = "connect_url";

    /**
     * Error detail label scope perameter key.
     */
    private static final String SCOPE = "scope";

    /**
     * Error detail labe data key peameter.
     */
    private static final String DATA = "data";

    /**
     * The apps Facebook App ID.
     */
    protected String mAppId;

    /**
     * The Activity to receive events.
     */
    protected ResultListener mResultListener;

    /**
     * The initial connection Url.
     */
    protected String mConnectUrl;

    /**
     * The requested permission scope.
     */
    protected String[] mScope;

    /**
     * The original facebook object.
     */
    protected Facebook mFacebook = new Facebook();

    /**
     * Constructs a new {@link FacebookAuthDelegateBase} given the
     * Conflict Exception Error JSON supplied. Generally we extend this class
     * when we catch a {@link ConflictException} which wraps this error object.
     * 
     * @param errorDetails The {@link JSONObject} containing error details.
     */
    public FacebookAuthDelegateBase(final JSONObject errorDetails) {

        try {
            // A missing or non-object "data" field is only logged, and leaves all three fields
            // null.
            final JSONObject data = errorDetails.getJSONObject(DATA);
            mAppId = JsonFormat.notBlankStringOrNull(data, APP_ID);
            mConnectUrl = JsonFormat.notBlankStringOrNull(data, CONNECT_URL);

            final String commaScope = JsonFormat.notBlankStringOrNull(data, SCOPE);
            // The comma split drops empty tokens, so "email,,publish" gives two entries. A null
            // scope string gives a null array.
            mScope = StringUtils.split(commaScope, ',');
        } catch (final JSONException e) {
            Log.e(TAG, "JSONException while parsing FacebookAuthDelegate");
        }
    }

    /**
     * Constructs a new {@link FacebookAuthDelegateBase} given the instance
     * bundle previously saved via
     * {@link Activity#onSaveInstanceState(Bundle)} and then
     * {@link #getInstanceBundle()}.
     * 
     * @param savedAuthDelegateState The {@link Bundle} saved through
     *            {@link #getInstanceBundle()}.
     */
    public FacebookAuthDelegateBase(final Bundle savedAuthDelegateState) {
        // These keys match getInstanceBundle, so a bundle from that method restores the same three
        // fields. The result listener is not saved and must be set again.
        mAppId = savedAuthDelegateState.getString(APP_ID);
        mConnectUrl = savedAuthDelegateState.getString(CONNECT_URL);
        mScope = savedAuthDelegateState.getStringArray(SCOPE);

        Log.d("app", "Restored facebook auth delegate.");
    }

    @Override
    public final Bundle getInstanceBundle() {
        final Bundle innerBundle = new Bundle();

        innerBundle.putString(APP_ID, mAppId);
        innerBundle.putString(CONNECT_URL, mConnectUrl);
        innerBundle.putStringArray(SCOPE, mScope);

        return innerBundle;
    }

    @Override
    public final void onExternalAuthIntentReturn(final int requestCode, final int resultCode,
            final Intent data) {
        Log.d("app", "Handling external auth return in authdelegate");
        // This must be fed from the host Activity's onActivityResult. The Facebook object routes
        // the result on to its dialog listener.
        mFacebook.authorizeCallback(requestCode, resultCode, data);
    }

    /**
     * Handles messaging with the targeted activity.
     */
    protected abstract class FacebookAuthListenerBase implements Facebook.DialogListener {

        /**
         * The target {@link Activity} for facebook auth.
         */
        protected final WeakReference<Activity> mTargetActivity;

        /**
         * Constructs a new {@link FacebookAuthListenerBase}.
         * 
         * @param targetActivity The target {@link Activity} which is calling
         *            this authentication delegate.
         */
        public FacebookAuthListenerBase(final Activity targetActivity) {
            // A weak reference lets a destroyed Activity be collected while an auth callback is
            // still pending.
            mTargetActivity = new WeakReference<Activity>(targetActivity);
        }

        @Override
        public final void onCancel() {

            final Activity target = mTargetActivity.get();
            // Callbacks reach mResultListener only while the Activity is alive and not finishing;
            // otherwise the result is dropped. mResultListener must be set before any callback
            // arrives.
            if ((target != null) && (!target.isFinishing())) {
                mResultListener.onExternalAuthCancel();
            }
        }

        @Override
        public final void onError(final DialogError e) {

            final Activity target = mTargetActivity.get();
            if ((target != null) && (!target.isFinishing())) {
                mResultListener.onExternalAuthError(e);
            }
        }

        @Override
        public final void onFacebookError(final FacebookError e) {

            final Activity target = mTargetActivity.get();
            if ((target != null) && (!target.isFinishing())) {
                mResultListener.onExternalAuthError(e);
            }
        }
    }
}
