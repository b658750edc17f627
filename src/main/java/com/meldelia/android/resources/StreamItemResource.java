package com.meldelia.android.resources;

import android.content.Context;

import com.meldelia.android.api.ApiConnection;
import com.meldelia.android.models.StreamItem;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * Class representing a stream item.
 * 
 */
public final class StreamItemResource extends BaseResource<StreamItem> {

    /**
     * Query key for the paging cut-off. The before-date overloads pass their timestamp string
     * through unchanged.
     */
    private static final String BEFORE = "before";

    private static final String LATEST_ONLY = "latest_only";

    /**
     * The number of stream items a first page must hold before further pages are attempted.
     */
    public static final int NUM_ITEMS_TO_ATTEMPT_PAGE = 5;

    private static final String ORDER = "order";

    private static final String ORDER_BY_POPULAR_DESC = "descend_by_popularity";

    /**
     * The name of the resource.
     */
    public static final String RESOURCE_NAME = "stream_item";

    private static final String RESOURCE_PATH = "stream_items";

    /**
     * Declared as Object but only used through %s formatting, so it behaves as the string
     * "visits".
     */
    private static final String VISIT_RESOURCE_PATH = "visits";

    /**
     * Returns the String required to query the Place resource.
     * 
     * @param parentId
     *            ID of the parent Place resource.
     * @return A String representing a Place resource query.
     */
    private static String getPlacesCollectionPath(final long parentId) {
        // Place id 7 gives "places/7/stream_items".
        return String.format("%s/%d/%s", PlaceResource.RESOURCE_PATH,
                parentId, RESOURCE_PATH);
    }

    /**
     * Returns the String required to query the User resource.
     * 
     * @param parentId
     *            ID of the parent User resource.
     * @return A String representing a User resource query.
     */
    private static String getUsersCollectionPath(final long parentId) {
        // User id 7 gives "users/7/stream_items". The first segment follows
        // UserResource.RESOURCE_PATH.
        return String.format("%s/%d/%s", UserResource.RESOURCE_PATH, parentId,
                RESOURCE_PATH);
    }

    private static String getVisitPath(final long visitId) {
        // Uses the singular RESOURCE_NAME rather than the path, so visit 12 gives
        // "visits/12/stream_item", fetched as one item.
        return String.format("%s/%d/%s", VISIT_RESOURCE_PATH, visitId,
                RESOURCE_NAME);
    }

    public StreamItemResource(final ApiConnection connection) {
    	super(connection);
    }

    public StreamItemResource(final Context context) {
    	super(context);
    }

    /**
     * Retrieves stream items related to the specified place.
     * 
     * @param placeId
     *            The place id for which it is desired to retrieve stream items.
     * @return A list of stream items associated with the specified place.
     */
    public ArrayList<StreamItem> findByPlaceId(final long placeId) {
        final String path = StreamItemResource.getPlacesCollectionPath(placeId);
        return getCollection(path);
    }
    
    /**
     * Retrieves stream items related to the specified place before the given timestamp.
     * 
     * @param placeId
     *            The place id for which it is desired to retrieve stream items.
     * @param beforeDate
     *            The timestamp before which stream items are retrieved.
     * @return A list of stream items associated with the specified place.
     */
    public ArrayList<StreamItem> findByPlaceId(
            final long placeId, final String beforeDate) {
        final String path = StreamItemResource.getPlacesCollectionPath(placeId);
        final ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // Only the "before" key is added. A null or empty value is handed to addParamToList as is.
        addParamToList(params, BEFORE, beforeDate);
        return getCollection(path, params);
    }

    /**
     * Retrieves stream items related to the specified user.
     * 
     * @param userId
     *            The user id for the stream items which are to be retrieved.
     * @return A list of stream items belonging to the specified user.
     */
    public ArrayList<StreamItem> findByUserId(final long userId) {
        final String path = StreamItemResource.getUsersCollectionPath(userId);
        return getCollection(path);
    }
    
    /**
     * Retrieves stream items related to the specified user before a timestamp.
     * 
     * @param userId
     *            The user id for the stream items which are to be retrieved.
     * @param beforeDate
     *            The timestamp before which stream items are retrieved.
     * @return A list of stream items belonging to the specified user.
     */
    public ArrayList<StreamItem> findByUserId(
            final long userId, final String beforeDate) {
        final String path = StreamItemResource.getUsersCollectionPath(userId);
        final ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        addParamToList(params, BEFORE, beforeDate);
        return getCollection(path, params);
    }

    public StreamItem findByVisitId(final long visitId) {
        final String path = StreamItemResource.getVisitPath(visitId);
        final ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
        // An empty parameter list is passed, so the request carries no query params.
        return get(path, list);
    }

    /**
     * Retrieves only the latest stream items.
     * 
     * @return A list of the latest stream items.
     */
    public ArrayList<StreamItem> findLatestOnly() {
        final ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
        // The latest-only flag is sent against the top-level "stream_items" collection, with no
        // place or user scope.
        addParamToList(list, LATEST_ONLY, true);

        return getCollection(RESOURCE_PATH, list);
    }

    /**
     * Retrieves stream items ordered by popularity.
     * 
     * @return A list of stream items ordered by popularity.
     */
    public ArrayList<StreamItem> findOrderedByPopularity() {
        final ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
        // Popularity order is requested with value "descend_by_popularity" under key "order". The
        // collection is not scoped to a place or user.
        addParamToList(list, ORDER, ORDER_BY_POPULAR_DESC);

        return getCollection(RESOURCE_PATH, list);
    }

    /**
     * Retrieves a list of recent stream items.
     * 
     * @return the recent stream items.
     */
    public ArrayList<StreamItem> findRecent() {
        // Unscoped and unfiltered: a GET on "stream_items" with no params.
        final String path = StreamItemResource.RESOURCE_PATH;
        return getCollection(path);
    }
    
    /**
     * Retrieves a list of recent stream items before the given timestamp.
     * 
     * @param before
     *            The timestamp before which stream items are retrieved.
     * @return the recent stream items.
     */
    public ArrayList<StreamItem> findRecent(final String before) {
        final String path = StreamItemResource.RESOURCE_PATH;
        final ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        addParamToList(params, BEFORE, before);
        return getCollection(path, params);
    }

    @Override
    protected StreamItem build() {
        return new StreamItem();
    }

    @Override
    protected String getElementPath(final long id, final long... parentIds) {
        // Stream items are addressed under their user. Callers must pass the user id as the first
        // parent id, or parentIds[0] throws ArrayIndexOutOfBoundsException. User 3 and item 9 give
        // "users/3/stream_items/9".
        return String.format("%s/%d/%s/%d", UserResource.RESOURCE_PATH,
                parentIds[0], RESOURCE_PATH, id);
    }

    @Override
    protected String getResourceName() {
        return RESOURCE_NAME;
    }
}
