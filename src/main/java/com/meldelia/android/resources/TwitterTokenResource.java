package com.meldelia.android.resources;

import android.content.Context;

import com.meldelia.android.api.ApiConnection;
import com.meldelia.android.models.TwitterToken;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * Represents twitter token resources.
 *
 */
public final class TwitterTokenResource extends BaseResource<TwitterToken> {
    private static final String RESOURCE_PATH = "twitter_token";

    /**
     * Creates a twitter token resource.
     *
     * @param context The Context to manage this resource.
     */
    public TwitterTokenResource(final Context context) {
    	super(context);
    }
    
    public TwitterTokenResource(final ApiConnection connection) {
    	super(connection);
    }

    /**
     * Create a twitter token.
     *
     * @param userId The user id.
     * @param oAuthToken The oauth token.
     * @param oAuthVerifier The oauth verifier.
     * @param requestToken The request token.
     *
     * @return The twitter token.
     */
    public TwitterToken create(
            final long userId,
            final String oAuthToken,
            final String oAuthVerifier,
            final String requestToken) {
        final ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        addNestedParamToList(params, TwitterToken.OAUTH_TOKEN, oAuthToken);
        addNestedParamToList(params, TwitterToken.OAUTH_VERIFIER, oAuthVerifier);
        addNestedParamToList(params, TwitterToken.REQUEST_TOKEN, requestToken);
        // Create posts to the per-user path, not a token collection, so the user id decides which
        // token is written.
        return post(getElementPath(userId), params);
    }

    /**
     * Deletes a user twitter token.
     *
     * @param userId The user id.
     *
     * @return The twitter token.
     */
    public TwitterToken delete(final long userId) {
        // Delete uses the same per-user path, with no params.
        return delete(getElementPath(userId), null);
    }

    @Override
    protected TwitterToken build() {
        return new TwitterToken();
    }

    @Override
    protected String getElementPath(final long id, final long... parentIds) {
        // Here id is a user id, not a token id; the token is addressed through its user. User 8
        // gives "users/8/twitter_token".
        return String.format("%s/%d/%s",
                UserResource.RESOURCE_PATH, id, RESOURCE_PATH);
    }

    @Override
    protected String getResourceName() {
        // The resource name and the path segment are the same string here, "twitter_token".
        return RESOURCE_PATH;
    }
}
