package com.meldelia.android.resources;

import android.content.Context;

import com.meldelia.android.api.ApiConnection;
import com.meldelia.android.api.CountingMultipartEntity;
import com.meldelia.android.models.Challenge;
import com.meldelia.android.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * Challenge class that communicates directly with the back-end for the
 * related data set. Responsible for CRUD operations.
 */
public final class ChallengeResource extends BaseResource<Challenge> {

    /**
     * Fake progress basis count for challenge creation.
     */
    private static final int FAKE_UPLOAD_PROGRESS_FULL_COUNT = 100;

    /**
     * Appropriate resource name for a Challenge object.
     */
    public static final String RESOURCE_NAME = "challenge";

    /**
     * Top level path for challenges.
     */
    public static final String RESOURCE_PATH = "challenges";

    /**
     * Constructs a new instance using the given connection.
     *
     * @param connection connection to use.
     */
    public ChallengeResource(final ApiConnection connection) {
        super(connection);
    }

    /**
     * Constructs a new instance using a default connection for the context.
     *
     * @param context context used to create the connection.
     */
    public ChallengeResource(final Context context) {
        super(context);
    }

    /**
     * Creates a new {@link com.meldelia.android.models.Challenge} object and saves it to the server.
     *
     * @param challenge Challenge Object to create.
     * @param placeId   Place to which the challenge belongs.
     * @param response  Text answer to the question.
     * @param image     Image answer to the question.
     * @param progressListener ProgressListener which is to be informed of the upload progress.
     *
     * @return the saved {@link com.meldelia.android.models.Challenge} object.
     */
    public Challenge create(
            final Challenge challenge,
            final long placeId,
            final String response,
            final File image,
            final CountingMultipartEntity.ProgressListener progressListener) {

        // A null title, description or kind is left out of the request.
        final ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        addNestedParamToList(params,
                             Challenge.TITLE,
                             challenge.title);

        addNestedParamToList(params,
                             Challenge.DESCRIPTION,
                             challenge.description);

        addNestedParamToList(params,
                             Challenge.KIND,
                             challenge.kind);

        // Comparing from the literal side keeps a null kind from throwing. Answers are sent as
        // "challenge[answers]" only for the "SPECIFIC" kind.
        if (Challenge.KIND_SPECIFIC.equals(challenge.kind)) {
            addNestedParamToList(params,
                                 Challenge.ANSWERS,
                                 response);
        }

        // For placeId 3 this posts to "places/3/challenges", with the image as "challenge[image]"
        // labelled "image/jpeg".
        return multipartPost(ChallengeResource.getCollectionPath(placeId),
                             nestParam(Challenge.IMAGE),
                             image,
                             ImageUtils.CONTENT_TYPE_JPEG,
                             params,
                             progressListener);
    }

    /**
     * Creates a new {@link com.meldelia.android.models.Challenge} object and saves it to the server.
     *
     * @param challenge Challenge Object to create.
     * @param placeId ID of the place on which to create the challenge.
     * @param response Text answer to the question.
     * @param progressListener ProgressListener which is to be informed of the upload progress.
     *
     * @return the saved {@link com.meldelia.android.models.Challenge} object.
     */
    public Challenge create(
            final Challenge challenge,
            final long placeId,
            final String response,
            final CountingMultipartEntity.ProgressListener progressListener) {

        final ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

        addNestedParamToList(params,
                             Challenge.TITLE,
                             challenge.title);

        addNestedParamToList(params,
                             Challenge.DESCRIPTION,
                             challenge.description);

        addNestedParamToList(params,
                             Challenge.KIND,
                             challenge.kind);

        // Same kind check as the image variant; answers go out only for "SPECIFIC".
        if (Challenge.KIND_SPECIFIC.equals(challenge.kind)) {
            addNestedParamToList(params,
                                 Challenge.ANSWERS,
                                 response);
        }

        // With no file to upload, the listener is told 100 of 100 before the POST is sent. It
        // therefore reads as complete even if the request then fails. The listener must not be
        // null here.
        progressListener.onUploadProgress(
                ChallengeResource.FAKE_UPLOAD_PROGRESS_FULL_COUNT,
                ChallengeResource.FAKE_UPLOAD_PROGRESS_FULL_COUNT);

        // Same collection path as the image variant, but a plain POST with no file.
        return post(ChallengeResource.getCollectionPath(placeId),
                    params);
    }

    /**
     * Fetches the collection of {@link com.meldelia.android.models.Challenge}s for a given place.
     *
     * @param placeId ID of the place for which to fetch the {@link com.meldelia.android.models.Challenge}s.
     *
     * @return ArrayList of {@link com.meldelia.android.models.Challenge}s
     */
    public ArrayList<Challenge> findByPlaceId(final long placeId) {
        return getCollection(ChallengeResource.getCollectionPath(placeId));
    }

    /**
     * Flags a Challenge.
     *
     * @param placeId Place's ID to which the {@link com.meldelia.android.models.Challenge} belongs.
     * @param challengeId ID of the challenge to flag.
     *
     * @return the updated challenge.
     */
    public Challenge flag(final long placeId, final long challengeId) {
        // For placeId 3 and challengeId 8 this PUTs to "places/3/challenges/8/flag" with no body.
        return put(getFlagPath(placeId, challengeId),
                null);
    }

    /**
     * @see BaseResource#build()
     *
     * @return new instance of a {@link com.meldelia.android.models.Challenge}.
     */
    @Override
    protected Challenge build() {
        return new Challenge();
    }

    /**
     * @return appropriate resource name.
     */
    @Override
    protected String getResourceName() {
        return ChallengeResource.RESOURCE_NAME;
    }

    /**
     * {@inheritDoc}
     *
     * Challenges are addressed by their own ID only; parent IDs are ignored.
     *
     * @param id ID for which to make the Challenge's URL
     *
     * @return constructed URL for the given ID
     */
    @Override
    protected String getElementPath(final long id, final long... unused) {
        // Parent IDs are ignored, so id 8 gives "challenges/8".
        return String.format("%s/%d", RESOURCE_PATH, id);
    }

    /**
     * Gets the URL for the Challenge resource collection.
     *
     * @param placeId ID of the place with which the {@link com.meldelia.android.models.Challenge} is associated.
     *
     * @return the constructed URL for the collection
     */
    private static String getCollectionPath(final long placeId) {
        return String.format("%s/%d/%s", PlaceResource.RESOURCE_PATH, placeId, ChallengeResource.RESOURCE_PATH);
    }

    /**
     * Constructs a Flag URL for a specified Challenge.
     *
     * @param placeId Place's ID
     * @param challengeId ID of the {@link com.meldelia.android.models.Challenge}.
     *
     * @return the constructed URL for flagging
     */
    private String getFlagPath(final long placeId, final long challengeId) {
        return String.format("%s/%d/%s/%d/flag",
                PlaceResource.RESOURCE_PATH,
                placeId,
                ChallengeResource.RESOURCE_PATH,
                challengeId);
    }
}
