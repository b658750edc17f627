package com.meldelia.android.resources;

import android.content.Context;

import com.meldelia.android.api.ApiConnection;
import com.meldelia.android.models.Friendship;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * Friendship Resource. Responsible for CRUD operations on friendships.
 */
public final class FriendshipResource extends BaseResource<Friendship> {
    /**
     * Appropriate resource name for a Friendship JSONObject.
     */
    public static final String RESOURCE_NAME = "friendship";

    /**
     * Top level path for friendships.
     */
    public static final String RESOURCE_PATH = "friendships";

    /**
     * Constructs a FriendshipResource object using the given connection.
     *
     * @param connection connection to use.
     */
    public FriendshipResource(final ApiConnection connection) {
        super(connection);
    }

    /**
     * Constructs a FriendshipResource object with just a Context.
     *
     * @param context context used to construct the object.
     */
    public FriendshipResource(final Context context) {
        super(context);
    }

    /**
     * Accept a Friendship request.
     *
     * @param userId User requesting to accept the Friendship.
     * @param friendshipId ID of the friendship to accept.
     *
     * @return Accepted friendship.
     */
    public Friendship accept(final long userId, final long friendshipId) {
        // For userId 4 and friendshipId 20 this PUTs to "users/4/friendships/20/accept" with no
        // body.
        return put(getAcceptPath(userId, friendshipId),
                null);
    }

    /**
     * POST a new friendship-request.
     *
     * @param userId ID of the user POSTING the friendship request.
     * @param friendId ID of the user DESIRED for friendship.
     *
     * @return {@link com.meldelia.android.models.Friendship}.
     */
    public Friendship create(final long userId, final long friendId) {
        final ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

        // The ID is already a String, so it is never null and is always sent, e.g.
        // "friendship[friend_id]" = "42".
        addNestedParamToList(params,
                Friendship.FRIEND_ID,
                String.valueOf(friendId));

        // For userId 4 this posts to "users/4/friendships".
        return post(getCollectionPath(userId), params);
    }

    /**
     * Fetches a collection of {@link com.meldelia.android.models.Friendship}s the user is
     * capable of accepting, without filters.
     *
     * @param userId ID of the user whom to load acceptable friendships.
     * @return collection of {@link com.meldelia.android.models.Friendship}.
     */
    public ArrayList<Friendship> findAcceptable(final long userId) {
        // For userId 4 this reads "users/4/friendships/acceptable".
        return getCollection(getAcceptableCollectionPath(userId));
    }

    /**
     * Fetches a collection of accepted {@link com.meldelia.android.models.Friendship}s for a given
     * user, without filters.
     *
     * @param userId User for which to load friendships.
     * @return collection of {@link com.meldelia.android.models.Friendship}s for the given user.
     */
    public ArrayList<Friendship> findByUserId(final long userId) {
        // For userId 4 this reads "users/4/friendships/accepted".
        return getCollection(getAcceptedCollectionPath(userId));
    }

    /**
     * Ignores a friendship request by deleting it.
     *
     * @param userId ID of user
     * @param friendshipId ID of friendship
     *
     * @return deleted friendship
     */
    public Friendship ignore(final long userId, final long friendshipId) {
        // Argument order matters here: the friendship ID is the element and the user ID the
        // parent. That gives "users/4/friendships/20".
        return delete(getElementPath(friendshipId, userId),
                null);
    }

    /**
     * @see BaseResource#build()
     *
     * @return {@link com.meldelia.android.models.Friendship}
     */
    @Override
    protected Friendship build() {
        return new Friendship();
    }

    /**
     * @param friendshipId ID of the friendship for which to find the path.
     * @param id the first entry is the ID of the user owning the friendship.
     *
     * @return path of the friendship.
     */
    @Override
    protected String getElementPath(final long friendshipId, final long... id) {
        // Needs at least one parent ID, or this throws ArrayIndexOutOfBoundsException. %s on a
        // long prints the same digits as %d.
        return String.format("%s/%d/%s/%s", UserResource.RESOURCE_PATH, id[0],
                FriendshipResource.RESOURCE_PATH, friendshipId);
    }

    /**
     * @return appropriate resource name.
     */
    @Override
    protected String getResourceName() {
        return FriendshipResource.RESOURCE_NAME;
    }

    /**
     * @param userId users' id for which to find entities.
     *
     * @return constructed accepted collection url.
     */
    private static String getAcceptedCollectionPath(final long userId) {
        return String.format("%s/%d/%s/accepted",
                UserResource.RESOURCE_PATH,
                userId,
                FriendshipResource.RESOURCE_PATH);
    }

    /**
     * @param userId user for which to query friendships.
     * @param friendshipId id of the friendship to facilitate accepting.
     *
     * @return path for returning acceptance of friendship-request.
     */
    private String getAcceptPath(final long userId, final long friendshipId) {
        // Builds on getElementPath, so both rely on the same user-first layout.
        return getElementPath(friendshipId, userId) + "/accept";
    }

    /**
     * @param userId user for which to query friendships.
     *
     * @return users' acceptable friendship collection path.
     */
    private static String getAcceptableCollectionPath(final long userId) {
        return String.format("%s/%d/%s/acceptable",
                UserResource.RESOURCE_PATH,
                userId,
                FriendshipResource.RESOURCE_PATH);
    }

    /**
     * @param userId users' id for which to find entities.
     *
     * @return constructed collection url.
     */
    private static String getCollectionPath(final long userId) {
        return String.format("%s/%d/%s",
                UserResource.RESOURCE_PATH,
                userId,
                FriendshipResource.RESOURCE_PATH);
    }
}
