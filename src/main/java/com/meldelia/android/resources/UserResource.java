package com.meldelia.android.resources;

import android.content.Context;

import com.meldelia.android.api.ApiConnection;
import com.meldelia.android.api.CountingMultipartEntity;
import com.meldelia.android.models.User;
import com.meldelia.android.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * Represents user resources.
 * 
 */
public final class UserResource extends BaseResource<User> {
    
    /**
     * The name of the resource.
     */
    public static final String RESOURCE_NAME = "user";
    
    /**
     * The query parameter name for the search string.
     */
    private static final String QUERY = "q";

    /**
     * The name of the resource path.
     */
    public static final String RESOURCE_PATH = "users";
    
    /**
     * Creates a user resource.
     * 
     * @param context
     *            The Context to manage this resource.
     */
    public UserResource(final Context context) {
    	super(context);
    }
    
    public UserResource(final ApiConnection connection) {
    	super(connection);
    }
    
    /**
     * Creates a new user.
     * 
     * @param email
     *            The user's email address.
     * @param firstName
     *            The user's first name.
     * @param lastName
     *            The user's last name.
     * @return The user created using the parameters.
     */
    public User create(final String email, final String firstName,
            final String lastName) {
        final ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        addNestedParamToList(params, User.EMAIL, email);
        addNestedParamToList(params, User.FIRST_NAME, firstName);
        addNestedParamToList(params, User.LAST_NAME, lastName);
        // Email and names are POSTed as nested params to the "users" collection. No password is
        // sent here.
        return post(RESOURCE_PATH, params);
    }

    /**
     * Retrieves a user's Facebook friends.
     * 
     * @param userId
     *            The user id to retrieve the Facebook friends for.
     * 
     * @return An ArrayList of users.
     */
    public ArrayList<User> findFacebookFriends(final long userId) {
        return getCollection(getFacebookFriendsCollectionPath(userId));
    }
    
    /**
     * Retrieves a user's ranked friends.
     * 
     * @param userId
     *            The user id to retrieve the ranked friends for.
     * 
     * @return An ArrayList of users.
     */
    public ArrayList<User> findRankedFriends(final long userId) {
        return getCollection(getRankedFriendsCollectionPath(userId));
    }
    
    /**
     * Searches for users that match the search criteria.
     * 
     * @param query
     *            The search string.
     * 
     * @return List of users.
     */
    public ArrayList<User> search(final String query) {
        final ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // Search is a GET on the "users" collection, with the string under key "q".
        addParamToList(params, QUERY, query);
        return getCollection(RESOURCE_PATH, params);
    }
    
    /**
     * Updates the user's profile photo.
     * 
     * @param userId
     *            The ID of the user.
     * @param image
     *            The file to upload.
     * @param listener
     *            The callback to show progress.
     * @return The user.
     */
    public User updateProfilePhoto(final long userId, final File image,
            final CountingMultipartEntity.ProgressListener listener) {
        // The content type is always sent as "image/jpeg", whatever format the file is in. The
        // listener receives upload progress, and no other params go with the file.
        return multipartPut(getElementPath(userId), nestParam(User.IMAGE),
                image, ImageUtils.CONTENT_TYPE_JPEG, null, listener);
    }

    /**
     * Updates the user's protected status.
     * 
     * @param userId
     *            The ID of the user.
     * @param isProtected
     *            The protected status to set.
     * @return The user.
     */
    public User updateProtected(final long userId, final boolean isProtected) {
        final ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // String.valueOf yields "true" or "false", which is the form sent as the privacy_protected
        // value.
        addNestedParamToList(params, User.PRIVACY_PROTECTED,
                String.valueOf(isProtected));
        return put(getElementPath(userId), params);
    }
    
    @Override
    protected User build() {
        return new User();
    }

    @Override
    protected String getElementPath(final long id, final long... parentIds) {
        // Other resources build "users/<id>/..." paths from RESOURCE_PATH, so changing it moves
        // their routes too. Id 4 gives "users/4".
        return String.format("%s/%d", RESOURCE_PATH, id);
    }

    @Override
    protected String getResourceName() {
        return RESOURCE_NAME;
    }
    
    private static String getFacebookFriendsCollectionPath(final long userId) {
        // User 4 gives "users/4/friendships/facebook_suggestions".
        return String.format("%s/%d/%s/facebook_suggestions", RESOURCE_PATH,
                userId, FriendshipResource.RESOURCE_PATH);
    }
    
    private static String getRankedFriendsCollectionPath(final long userId) {
        // User 4 gives "users/4/friendships/ranked".
        return String.format("%s/%d/%s/ranked", RESOURCE_PATH,
                userId, FriendshipResource.RESOURCE_PATH);
    }
}
