package com.meldelia.android.resources;

import android.content.Context;

import com.meldelia.android.api.ApiConnection;
import com.meldelia.android.models.Trek;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * Represents user treks.
 * 
 */
public final class TrekResource extends BaseResource<Trek> {
    /**
     * The name of the resource.
     */
    public static final String RESOURCE_NAME = "trek";
    
    /**
     * The query parameter name for the search string.
     */
    private static final String QUERY = "q";
    
    /**
     * The name of the resource path.
     */
    public static final String RESOURCE_PATH = "treks";
    
    /**
     * Creates a trek resource.
     * 
     * @param context
     *            The Context to manage this resource.
     */
    public TrekResource(final Context context) {
    	super(context);
    }
    
    public TrekResource(final ApiConnection connection) {
    	super(connection);
    }

    /**
     * Searches for trek that match the search criteria.
     * 
     * @param latitude
     *            The latitude.
     * @param longitude
     *            The longitude.
     * @param query
     *            The search string.
     * 
     * @return List of trek.
     */
    public ArrayList<Trek> search(final double latitude,
            final double longitude, final String query) {
        final ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // Coordinates and the search string go as query params on a GET of the top-level "treks"
        // collection. The search string uses key "q".
        addParamToList(params, Trek.LATITUDE, latitude);
        addParamToList(params, Trek.LONGITUDE, longitude);
        addParamToList(params, QUERY, query);
        return getCollection(RESOURCE_PATH, params);
    }

    @Override
    protected Trek build() {
        return new Trek();
    }

    @Override
    protected String getElementPath(final long id, final long... parentIds) {
        // Treks are top-level, so parentIds is ignored. Id 5 gives "treks/5".
        return String.format("%s/%d", RESOURCE_PATH, id);
    }

    @Override
    protected String getResourceName() {
        // Singular "trek", distinct from the plural path "treks".
        return RESOURCE_NAME;
    }
}
