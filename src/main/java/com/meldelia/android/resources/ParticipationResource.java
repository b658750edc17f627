package com.meldelia.android.resources;

import android.content.Context;

import com.meldelia.android.api.ApiConnection;
import com.meldelia.android.models.Participation;

import java.util.ArrayList;

import org.apache.commons.lang.NotImplementedException;

/**
 * Participation Resource.
 */
public final class ParticipationResource extends BaseResource<Participation> {

    /**
     * Resource name used as the JSON key.
     */
    public static final String RESOURCE_NAME = "participation";

    /**
     * Top-level path for participations.
     */
    public static final String RESOURCE_PATH = "participations";

    /**
     * Constructs a new instance using the given connection.
     *
     * @param connection connection to use.
     */
    public ParticipationResource(final ApiConnection connection) {
        super(connection);
    }
    /**
     * Constructs a new instance using a default connection for the context.
     *
     * @param context context used to create the connection.
     */
    public ParticipationResource(final Context context) {
        super(context);
    }

    /**
     * Get a collection of {@link com.meldelia.android.models.Participation}s according to rank.
     *
     * @param trekId Trek for which to query
     *
     * @return collection of {@link com.meldelia.android.models.Participation}s ranked.
     */
    public ArrayList<Participation> findRankedByTrekId(final long trekId) {
        // For trekId 5 this reads "treks/5/participations/ranked". The list keeps the order of the
        // reply.
        return getCollection(getRankedTrekCollectionPath(trekId));
    }

    /**
     * @return {@link com.meldelia.android.models.Participation}
     */
    @Override
    protected Participation build() {
        return new Participation();
    }

    /**
     * Not supported; always throws.
     *
     * @param id not used.
     * @param unusedPaths not used.
     *
     * @return nothing, request will not be executed.
     */
    @Override
    protected String getElementPath(final long id, final long... unusedPaths) {
        // No single-participation path exists, so findById on this resource always throws.
        throw new NotImplementedException();
    }

    /**
     * @return resource name to traverse JSON elements.
     */
    @Override
    protected String getResourceName() {
        return ParticipationResource.RESOURCE_NAME;
    }

    /**
     * @param trekId trek ID for which to query.
     * @return url to be queried by GET.
     */
    private static String getRankedTrekCollectionPath(final long trekId) {
        return String.format("%s/%d/%s/ranked",
                TrekResource.RESOURCE_PATH,
                trekId,
                ParticipationResource.RESOURCE_PATH);
    }
}
