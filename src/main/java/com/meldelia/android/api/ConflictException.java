package com.meldelia.android.api;

import org.json.JSONObject;

/**
 * Exception caused by an external auth being required on the API side.
 */
public final class ConflictException extends ApiException {
    /**
     * @see java.io.Serializable
     */
    private static final long serialVersionUID = -6409205595421343254L;

    /**
     * The key of the error code in the error JSON.
     */
    private static final String CODE = "code";

    /**
     * The error code signaling that facebook auth is required.
     */
    private static final String FACEBOOK_AUTH_REQUIRED = "facebook_auth_required";

    /**
     * Stores the JSON response from the API Call.
     */
    private final JSONObject mErrorJson;

    /**
     * Constructs a new {@link ConflictException}.
     * 
     * @param errorDetails The {@link JSONObject} Error details from th API
     *            Call.
     * @param e The underlying cause.
     */
    public ConflictException(final JSONObject errorDetails, final Throwable e) {
        super(errorDetails, e);
        // The same JSON is kept so either delegate factory can read its fields later.
        mErrorJson = errorDetails;
    }

    /**
     * Returns an Auth delegate that will notify you when it is done
     * Authenticating. This will either return a
     * {@link FacebookPublishingAuthDelegate} if the facebook auth required
     * code was included, or it will return a
     * {@link TwitterAuthDelegate}.
     * 
     * @return An {@link ExternalAuthDelegate} for performing the external
     *         authentication specified by the API response.
     */
    public ExternalAuthDelegate getDefaultAuthDelegate() {
        final ExternalAuthDelegate delegate;

        // optString gives "" for a missing code. So any code other than facebook_auth_required,
        // including none at all, yields the Twitter delegate.
        if (FACEBOOK_AUTH_REQUIRED.equals(mErrorJson.optString(CODE))) {
            delegate = new FacebookPublishingAuthDelegate(mErrorJson);
        } else {
            delegate = new TwitterAuthDelegate(mErrorJson);
        }

        return delegate;
    }

    /**
     * When we detect a facebook registration is required we call this method to
     * get an {@link ExternalAuthDelegate} from it.
     * 
     * @return An {@link ExternalAuthDelegate} for facebook registration.
     */
    public ExternalAuthDelegate getFacebookRegistrationAuthDelegate() {
        // This ignores the code field; the caller alone decides that registration is needed.
        return new FacebookRegistrationAuthDelegate(mErrorJson);
    }
}
