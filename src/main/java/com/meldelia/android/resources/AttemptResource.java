package com.meldelia.android.resources;

import android.content.Context;

import com.meldelia.android.api.ApiConnection;
import com.meldelia.android.api.CountingMultipartEntity;
import com.meldelia.android.models.Attempt;
import com.meldelia.android.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Resource that communicates with the backend for {@link com.meldelia.android.models.Attempt}
 * CRUD operations.
 */
public final class AttemptResource extends BaseResource<Attempt> {

    /**
     * Parameter when passing the VERIFIED bit.
     */
    private static final String VERIFIED = "verified";

    /**
     * Parameter when passing an individual's answer.
     */
    private static final String ANSWER = "answer";

    /**
     * The appropriate parameter name for the resource object.
     */
    public static final String RESOURCE_NAME = "attempt";

    /**
     * The top level path.
     */
    private static final String RESOURCE_PATH = "attempts";

    /**
     * Constructs a new instance of the {@link AttemptResource} class.
     * @param connection Connection to use.
     */
    public AttemptResource(final ApiConnection connection) {
        super(connection);
    }

    /**
     * Constructs a new instance of the {@link AttemptResource} class just using a Context.
     * @param context the Context of the sub-class requesting the connection.
     */
    public AttemptResource(final Context context) {
        super(context);
    }

    /**
     * Creates an {@link com.meldelia.android.models.Attempt} under a {@link com.meldelia.android.models.Challenge}.
     * @param challengeId the challengeId of the {@link com.meldelia.android.models.Challenge}.
     * @param verified whether the attempt is verified.
     * @return the new {@link com.meldelia.android.models.Attempt} object.
     */
    public Attempt create(final long challengeId, final boolean verified) {
        // Passes a null answer, which addNestedParamToList leaves out, so only the verified flag
        // is sent.
        return create(challengeId, null, verified);
    }

    /**
     * Creates an {@link com.meldelia.android.models.Attempt} under a {@link com.meldelia.android.models.Challenge}.
     * @param challengeId the challengeId of the {@link com.meldelia.android.models.Challenge}.
     * @param response the answer to the {@link com.meldelia.android.models.Challenge}.
     * @param verified whether the attempt is verified.
     * @return the new {@link com.meldelia.android.models.Attempt} object.
     */
    public Attempt create(
            final long challengeId,
            final String response,
            final boolean verified) {

        final ArrayList<BasicNameValuePair> requestParams = new ArrayList<BasicNameValuePair>();
        // Keys are nested under the resource name, e.g. "answer" becomes "attempt[answer]". A null
        // response is left out of the request.
        addNestedParamToList(requestParams,
                             AttemptResource.ANSWER,
                             response);

        // The boolean is boxed and never null, so it is always sent, as "attempt[verified]" =
        // "true" or "false".
        addNestedParamToList(requestParams,
                             AttemptResource.VERIFIED,
                             verified);

        // For challengeId 3 this posts to "challenges/3/attempts". The reply must wrap the attempt
        // under the "attempt" key.
        return post(AttemptResource.getChallengeCollectionPath(challengeId),
                    requestParams);
    }

    /**
     * With an image for the attempt.
     *
     * @param challengeId the challenge Id of the challenge to attempt.
     * @param image image for the attempt.
     * @param response textual answer for the challenge; only sent along with the verified flag
     *                 when not blank.
     * @param verified whether the attempt is verified.
     * @param progressListener ProgressListener which is to be informed of the upload progress.
     * @return the {@link com.meldelia.android.models.Attempt} created.
     */
    public Attempt create(
            final long challengeId,
            final File image,
            final String response,
            final boolean verified,
            final CountingMultipartEntity.ProgressListener progressListener) {

        // Stays null when the response is blank (null, empty or whitespace only). In that case
        // neither the answer nor the verified flag is sent, only the image.
        ArrayList<BasicNameValuePair> params = null;
        if (StringUtils.isNotBlank(response)) {
            params = new ArrayList<BasicNameValuePair>();
            addNestedParamToList(params,
                                 AttemptResource.ANSWER,
                                 response);

            addNestedParamToList(params,
                                 AttemptResource.VERIFIED,
                                 verified);
        }

        // The file goes up as "attempt[image]" and is always labelled "image/jpeg".
        return multipartPost(AttemptResource.getChallengeCollectionPath(challengeId),
                             nestParam(Attempt.IMAGE),
                             image,
                             ImageUtils.CONTENT_TYPE_JPEG,
                             params,
                             progressListener);
    }

    /**
     * Remote call for PUT /attempts/id/facebook_publish.
     *
     * @param id ID of the content resource to publish.
     *
     * @return {@link com.meldelia.android.models.Attempt}.
     */
    public Attempt facebookPublish(final long id) {
        // Sends no body. The returned attempt is built from the server's reply.
        return put(AttemptResource.getFacebookPublishPath(id), null);
    }

    /**
     * Remote call for GET /treks/trekid/attempts/done.
     *
     * @param trekId ID of the trek to grab attempts from.
     *
     * @return ArrayList of {@link com.meldelia.android.models.Attempt}.
     */
    public ArrayList<Attempt> findByTrekId(final long trekId) {
        // For trekId 5 this reads "treks/5/attempts/done".
        return getCollection(AttemptResource.getTreksCollectionPath(trekId));
    }

    /**
     * Remote call for GET /users/userid/attempts/badged.
     *
     * @param userId ID of the user for which to grab user's badged place.
     *
     * @return ArrayList of {@link com.meldelia.android.models.Attempt}.
     */
    public ArrayList<Attempt> findBadged(final long userId) {
        // For userId 4 this reads "users/4/attempts/badged".
        return getCollection(AttemptResource.getBadgedCollectionPath(userId));
    }

    /**
     * Remote call for GET /users/userid/friendships/attempts/done.
     *
     * @param userId ID of the user for which to pull the attempts.
     *
     * @return ArrayList of {@link com.meldelia.android.models.Attempt}.
     */
    public ArrayList<Attempt> findFromFriends(final long userId) {
        // For userId 4 this reads "users/4/friendships/attempts/done". The middle segment is
        // FriendshipResource's path, so renaming that constant moves this URL too.
        return getCollection(AttemptResource.getFriendsCollectionPath(userId));
    }

    /**
     * Remote call for PUT /attempts/id/flag.
     *
     * @param id ID of the attempt to flag.
     *
     * @return {@link com.meldelia.android.models.Attempt}.
     */
    public Attempt flag(final long id) {
        return put(AttemptResource.getFlagPath(id), null);
    }

    /**
     * Remote call for PUT /attempts/id/tweet.
     *
     * @param id ID of the content resource to publish.
     *
     * @return {@link com.meldelia.android.models.Attempt}.
     */
    public Attempt twitterPublish(final long id) {
        return put(AttemptResource.getTwitterPublishPath(id), null);
    }

    /**
     * @return {@link com.meldelia.android.models.Attempt}.
     */
    @Override
    protected Attempt build() {
        return new Attempt();
    }

    /**
     * {@inheritDoc}
     *
     * The first parent ID is the ID of the user who owns the attempt.
     */
    @Override
    protected String getElementPath(final long id, final long... path) {
        // Needs at least one parent ID, or this throws ArrayIndexOutOfBoundsException. Only
        // path[0] is used, e.g. id 9 with path {4} gives "users/4/attempts/9".
        return String.format("%s/%d/%s/%d",
                UserResource.RESOURCE_PATH,
                path[0],
                AttemptResource.RESOURCE_PATH,
                id);
    }

    /**
     * The resource name.
     */
    @Override
    protected String getResourceName() {
        return AttemptResource.RESOURCE_NAME;
    }

    /**
     * @param userId users' id for which to find entities.
     *
     * @return constructed badged collection url.
     */
    private static String getBadgedCollectionPath(final long userId) {
        return String.format("%s/%d/%s/badged",
                UserResource.RESOURCE_PATH,
                userId,
                AttemptResource.RESOURCE_PATH);
    }

    /**
     * Gets a collection of attempts related to a challenge.
     *
     * @param challengeId challenge ID by which to make the request.
     *
     * @return collection (URL) of attempts.
     */
    private static String getChallengeCollectionPath(final long challengeId) {
        // Uses ChallengeResource.RESOURCE_PATH, so renaming that constant moves this URL too.
        return String.format("%s/%d/%s",
                ChallengeResource.RESOURCE_PATH,
                challengeId,
                AttemptResource.RESOURCE_PATH);
    }

    /**
     * @param id of the resource to publish
     *
     * @return constructed facebook publishing url.
     */
    private static String getFacebookPublishPath(final long id) {
        return String.format("%s/%d/facebook_publish",
                AttemptResource.RESOURCE_PATH,
                id);
    }

    /**
     * @param id attempt ID to flag
     *
     * @return an URL pointing to flag the specified attempt.
     */
    private static String getFlagPath(final long id) {
        return String.format("%s/%d/flag",
                AttemptResource.RESOURCE_PATH,
                id);
    }

    /**
     * @param userId users' id for which to find entities.
     *
     * @return constructed friendship attempts URL.
     */
    private static String getFriendsCollectionPath(final long userId) {
        return String.format("%s/%d/%s/%s/done",
                UserResource.RESOURCE_PATH,
                userId,
                FriendshipResource.RESOURCE_PATH,
                AttemptResource.RESOURCE_PATH);
    }

    /**
     * @param trekId trek ID by which to find attempts.
     *
     * @return constructed trek collection URL.
     */
    private static String getTreksCollectionPath(final long trekId) {
        return String.format("%s/%d/%s/done",
                TrekResource.RESOURCE_PATH,
                trekId,
                AttemptResource.RESOURCE_PATH);
    }

    /**
     * @param id of the attempt to tweet.
     *
     * @return constructed tweet URL.
     */
    private static String getTwitterPublishPath(final long id) {
        return String.format("%s/%d/tweet",
                AttemptResource.RESOURCE_PATH,
                id);
    }
}
