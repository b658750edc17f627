package com.meldelia.android.resources;

import android.content.Context;

import com.meldelia.android.api.ApiConnection;
import com.meldelia.android.models.PlusOne;

import java.util.ArrayList;

import org.apache.commons.lang.NotImplementedException;
import org.apache.http.message.BasicNameValuePair;

/**
 * Plus One Resource.
 */
public final class PlusOneResource extends BaseResource<PlusOne> {

    /**
     * Resource name parameter.
     */
    private static final String RESOURCE_NAME = "plus_one";

    /**
     * Constructs a new instance using the given connection.
     *
     * @param connection the connection to use.
     */
    public PlusOneResource(final ApiConnection connection) {
        super(connection);
    }

    /**
     * Constructs a new instance using a default connection for the context.
     *
     * @param context the context to use.
     */
    public PlusOneResource(final Context context) {
        super(context);
    }

    /**
     * Plus-ones a visit.
     *
     * @param visitId visit to plus-one's ID.
     */
    public void create(final long visitId) {
        // The built model is discarded, but the reply is still parsed. A reply without a
        // "plus_one" key therefore throws ResourceException. An empty list is passed rather than
        // null.
        post(getVisitPlusOnePath(visitId), new ArrayList<BasicNameValuePair>());
    }

    /**
     * Deletes the plus-one on a visit with the specified ID.
     *
     * @param visitId visit whose plus-one to delete.
     */
    public void delete(final long visitId) {
        // The result is discarded here too, but the reply is still parsed and must wrap a
        // "plus_one".
        delete(getVisitPlusOnePath(visitId), new ArrayList<BasicNameValuePair>());
    }

    /**
     * @return new PlusOne.
     */
    @Override
    protected PlusOne build() {
        return new PlusOne();
    }

    /**
     * Not supported; always throws.
     *
     * @param elementId not used.
     * @param elementCollectionPath not used.
     *
     * @return nothing.
     */
    @Override
    protected String getElementPath(final long elementId, final long... elementCollectionPath) {
        // No single-element path exists, so findById on this resource always throws.
        throw new NotImplementedException();
    }

    /**
     * @return the resource's name.
     */
    @Override
    protected String getResourceName() {
        return PlusOneResource.RESOURCE_NAME;
    }

    /**
     * Builds the URL pointing to a visit's plus-one.
     *
     * @param visitId visit for which to plus-one.
     *
     * @return constructed URL.
     */
    private String getVisitPlusOnePath(final long visitId) {
        // The resource name doubles as the path segment, so visitId 7 gives "visits/7/plus_one".
        return String.format("visits/%d/%s", visitId, PlusOneResource.RESOURCE_NAME);
    }
}
