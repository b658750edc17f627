package com.meldelia.android.models;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A representation of a TwitterToken object.
 */
public final class TwitterToken extends BaseModel {

    /**
     * A constant used in {@link #hashCode()}.
     */
    private static final int HASH_INITIAL = -1112622093;
    /**
     * A constant used in {@link #hashCode()}.
     */
    private static final int HASH_MULTIPLIER = -1685236629;

    /**
     * Constant indicating the authenticated key.
     */
    public static final String AUTHENTICATED = "authenticated";
    /**
     * Constant indicating the oauth_token key.
     */
    public static final String OAUTH_TOKEN = "oauth_token";
    /**
     * Constant indicating the oauth_verifier key.
     */
    public static final String OAUTH_VERIFIER = "oauth_verifier";
    /**
     * Constant indicating the request_token key.
     */
    public static final String REQUEST_TOKEN = "request_token";
    /**
     * Constant indicating the user_id key.
     */
    public static final String USER_ID = "user_id";

    /**
     * The Twitter authentication state.
     */
    public boolean authenticated;
    /**
     * The OAuth token.
     */
    public String oAuthToken;
    /**
     * The OAuth verifier.
     */
    public String oAuthVerifier;
    /**
     * The request token.
     */
    public String requestToken;

    /**
     * Default constructor.
     */
    public TwitterToken() {
    }

    /**
     * Alternative constructor.
     * 
     * @param jsonObject the JSONObject
     */
    public TwitterToken(final JSONObject jsonObject) {
        populate(jsonObject);
    }

    /**
     * Equality and hashCode depend only on oAuthToken. Two tokens whose oAuthToken is null compare
     * equal.
     */
    @Override
    public boolean equals(final Object obj) {

        boolean result;
        if (obj == null) {
            result = false;
        } else if (obj == this) {
            result = true;
        } else if (obj.getClass() != getClass()) {
            result = false;
        } else {
            final TwitterToken auth = (TwitterToken) obj;
            result = new EqualsBuilder().append(oAuthToken, auth.oAuthToken).isEquals();

        }

        return result;
    }

    @Override
    protected void doPopulate(final JSONObject jsonObject) throws JSONException {
        // Only authenticated is read here, defaulting to false. oAuthToken, oAuthVerifier and
        // requestToken are never set from JSON. Tokens built from JSON therefore all have a null
        // oAuthToken, are equal to each other, and share a hash code.
        authenticated = jsonObject.optBoolean(AUTHENTICATED);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(HASH_INITIAL, HASH_MULTIPLIER).append(oAuthToken).toHashCode();
    }

    @Override
    public String toString() {
        return "TwitterToken:" + oAuthToken;
    }
}
