package com.meldelia.android.resources;

import android.content.Context;

import com.meldelia.android.api.ApiConnection;
import com.meldelia.android.models.FacebookToken;
import com.meldelia.android.models.Session;
import com.meldelia.android.models.User;

import java.util.ArrayList;

import org.apache.commons.lang.NotImplementedException;
import org.apache.http.message.BasicNameValuePair;

/**
 * Represents a user session.
 * 
 */
public final class SessionResource extends BaseResource<Session> {

    private static final String RESOURCE_PATH = "sessions";

    /**
     * Creates a SessionResource object.
     * 
     * @param context
     *            The Context to manage this resource.
     */
    public SessionResource(final Context context) {
    	super(context);
    }
    
    public SessionResource(final ApiConnection connection) {
    	super(connection);
    }

    /**
     * Creates a user session.
     * 
     * @param email
     *            The user's email address.
     * @param password
     *            The user's password.
     * @return A session.
     */
    public Session create(final String email, final String password) {
        // Email and password are sent as nested params in a POST to the "sessions" collection. No
        // id is involved.
        final ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        addNestedParamToList(params, User.EMAIL, email);
        addNestedParamToList(params, User.PASSWORD, password);
        return post(RESOURCE_PATH, params);
    }

    /**
     * Creates a session using a Facebook code.
     * 
     * @param code
     *            The code from Facebook.
     * @return The session.
     */
    public Session createWithFacebookCode(final String code) {
        final ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // The key is built by hand because it is two levels deep:
        // "session[facebook_token][facebook_code]".
        addParamToList(params, String.format("%s[%s][%s]", getResourceName(),
                Session.FACEBOOK_TOKEN, FacebookToken.FACEBOOK_CODE), code);
        return post(RESOURCE_PATH, params);
    }

    /**
     * Creates a session using a Facebook token.
     * 
     * @param token
     *            The token from Facebook.
     * @return The session.
     */
    public Session createWithFacebookToken(final String token) {
        final ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // Same shape as the code variant, but the inner key is "facebook_token", giving
        // "session[facebook_token][facebook_token]".
        addParamToList(params, String.format("%s[%s][%s]", getResourceName(),
                Session.FACEBOOK_TOKEN, FacebookToken.FACEBOOK_TOKEN), token);
        return post(RESOURCE_PATH, params);
    }

    @Override
    protected Session build() {
        return new Session();
    }

    @Override
    protected String getElementPath(final long id, final long... parentIds) {
        // Every request in this class posts to the collection path, so nothing here needs an
        // element path.
        throw new NotImplementedException();
    }

    @Override
    protected String getResourceName() {
        // Also used as the outer key of the Facebook param names above, so changing it changes
        // those keys too.
        return "session";
    }
}
