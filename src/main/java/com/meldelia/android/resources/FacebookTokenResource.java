package com.meldelia.android.resources;

import android.content.Context;

import com.meldelia.android.api.ApiConnection;
import com.meldelia.android.models.FacebookToken;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * Facebook Token Resource.
 */
public final class FacebookTokenResource extends BaseResource<FacebookToken> {

    /**
     * The top level path.
     */
    private static final String RESOURCE_PATH = "facebook_token";

    /**
     * Constructs a new instance using the given connection.
     *
     * @param connection connection to use.
     */
    public FacebookTokenResource(final ApiConnection connection) {
        super(connection);
    }

    /**
     * Constructs a new instance using a default connection for the context.
     *
     * @param context context used to create the connection.
     */
    public FacebookTokenResource(final Context context) {
        super(context);
    }


    /**
     * Create a {@link com.meldelia.android.models.FacebookToken} using a Facebook code.
     *
     * @param userId User's ID for which to establish a token
     * @param code Code for user to use to connect to the user's account.
     *
     * @return the authorized facebook token.
     */
    public FacebookToken createByCode(final long userId, final String code) {
        final ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

        // The resource name is "facebook_token", so this key becomes
        // "facebook_token[facebook_code]". A null code is skipped.
        addNestedParamToList(params,
                FacebookToken.FACEBOOK_CODE,
                code);

        // The user ID is passed as the element ID, e.g. userId 4 posts to
        // "users/4/facebook_token".
        return post(getElementPath(userId),
                params);
    }

    /**
     * Allows authorization using a Facebook token.
     *
     * @param userId User's ID for which to update the token
     * @param facebookToken Facebook token for an authorized Facebook user.
     *
     * @return authorized Facebook token.
     */
    public FacebookToken updateByToken(final long userId, final String facebookToken) {
        final ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

        // Sent as "facebook_token[facebook_token]". A null token is skipped.
        addNestedParamToList(params,
                FacebookToken.FACEBOOK_TOKEN,
                facebookToken);

        return put(getElementPath(userId),
                params);
    }

    /**
     * De-link a user's Facebook account.
     *
     * @param userId User's ID for which to delete the token
     *
     * @return the deleted {@link com.meldelia.android.models.FacebookToken}.
     */
    public FacebookToken delete(final long userId) {
        // Sends DELETE with no query parameters. The reply must still wrap a token under
        // "facebook_token", or building it throws ResourceException.
        return delete(getElementPath(userId), null);
    }

    /**
     * @return {@link com.meldelia.android.models.FacebookToken}.
     */
    @Override
    protected FacebookToken build() {
        return new FacebookToken();
    }

    /**
     * @param userId User's ID for which to link an account to a Facebook token.
     *
     * @return constructed URL.
     */
    @Override
    protected String getElementPath(final long userId, final long... paths) {
        // Any parent IDs are ignored.
        return String.format("%s/%d/%s",
                UserResource.RESOURCE_PATH,
                userId,
                FacebookTokenResource.RESOURCE_PATH);
    }

    /**
     * @return resource name, token.
     */
    @Override
    protected String getResourceName() {
        // The path segment doubles as the JSON key and the parameter prefix, so changing
        // RESOURCE_PATH changes all three.
        return FacebookTokenResource.RESOURCE_PATH;
    }
}
