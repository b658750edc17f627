package com.meldelia.android.resources;

import android.content.Context;

import com.meldelia.android.api.ApiConnection;
import com.meldelia.android.models.Place;
import com.meldelia.android.models.PlaceSearch;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * Place Resource.
 *
 * Responsible for CRUD operations on places.
 */
public final class PlaceResource extends BaseResource<Place> {

    /**
     * Query parameter for sending search query terms for places.
     */
    private static final String QUERY = "q";

    /**
     * Appropriate resource name for a Place JSONObject.
     */
    public static final String RESOURCE_NAME = "place";

    /**
     * Top level path for places.
     */
    public static final String RESOURCE_PATH = "places";

    /**
     * Constructs a new instance using the given connection.
     *
     * @param connection connection to use.
     */
    public PlaceResource(final ApiConnection connection) {
        super(connection);
    }

    /**
     * Constructs a new instance using a default connection for the context.
     *
     * @param context context used to create the connection.
     */
    public PlaceResource(final Context context) {
        super(context);
    }

    /**
     * Posts a new {@link com.meldelia.android.models.Place}.
     *
     * @param name Name of the place.
     * @param streetAddress Street address.
     * @param city City of the address.
     * @param state State of the address.
     * @param postalCode Postal code of the address.
     * @param phone Optional.
     * @param latitude Lat of the address.
     * @param longitude Lng of the address.
     *
     * @return the new {@link com.meldelia.android.models.Place} object.
     */
    public Place create(
            final String name,
            final String streetAddress,
            final String city,
            final String state,
            final String postalCode,
            final String phone,
            final String latitude,
            final String longitude) {
        final ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

        // Keys are nested, such as "place[lat]". Any null argument, including the optional phone,
        // is left out.
        addNestedParamToList(params, Place.LATITUDE, latitude);
        addNestedParamToList(params, Place.LONGITUDE, longitude);
        addNestedParamToList(params, Place.NAME, name);
        addNestedParamToList(params, Place.STREET_ADDRESS, streetAddress);
        addNestedParamToList(params, Place.CITY, city);
        addNestedParamToList(params, Place.STATE, state);
        addNestedParamToList(params, Place.POSTAL_CODE, postalCode);
        addNestedParamToList(params, Place.PHONE, phone);

        // Posts to the top-level "places" path.
        return post(PlaceResource.RESOURCE_PATH,
                params);
    }

    /**
     * Fetches the places of a trek, returned as a PlaceSearch object rather than a raw list.
     *
     * @param trekId trek ID for which to check places.
     *
     * @return a {@link com.meldelia.android.models.PlaceSearch} object.
     */
    public PlaceSearch findByTrekId(final long trekId) {
        // For trekId 5 this reads "treks/5/places". The raw reply goes into a PlaceSearch instead
        // of through build, so it is not unwrapped under the "place" key here.
        return new PlaceSearch(
                mConnection.get(
                        PlaceResource.getTrekCollectionPath(trekId),
                        null
                )
        );
    }

    /**
     * Remote call for PUT /places/id/flag_as_duplicate.
     *
     * @param id ID of the place to flag
     *
     * @return the place updated with its flag
     */
    public Place flagAsDuplicate(final long id) {
        // For id 7 this PUTs to "places/7/flag_as_duplicate" with no body.
        return put(getFlagAsDuplicatePath(id),
                null);
    }

    /**
     * Remote call for PUT /places/id/flag_as_inappropriate.
     *
     * @param id ID of the place to flag
     *
     * @return the place updated with its flag
     */
    public Place flagAsInappropriate(final long id) {
        return put(getFlagAsInappropriatePath(id),
                null);
    }

    /**
     * Remote call for PUT /places/id/flag_as_nonexistent.
     *
     * @param id ID of the place to flag
     *
     * @return the place updated with its flag
     */
    public Place flagAsNonexistent(final long id) {
        return put(getFlagAsNonexistentPath(id),
                null);
    }

    /**
     * Uses an additional specified argument in its GET parameter list
     * which includes, optionally, the querystring.
     *
     * @param latitude of the current position
     * @param longitude of the current position
     * @param query optional search terms.
     * @param withReward only pull places with rewards.
     *
     * @return a {@link com.meldelia.android.models.PlaceSearch} object.
     */
    public PlaceSearch search(final double latitude,
                              final double longitude,
                              final String query,
                              final boolean withReward) {
        final ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

        // Search parameters are plain keys such as "lat", not nested under "place". The doubles
        // are boxed and never null, so latitude and longitude are always sent, e.g. 40.5 as
        // "40.5".
        addParamToList(params,
                       Place.LATITUDE,
                       latitude);

        addParamToList(params,
                       Place.LONGITUDE,
                       longitude);

        // A null query is left out, so the search is by position only.
        addParamToList(params,
                       PlaceResource.QUERY,
                       query);

        // Sent only when true; false omits the key rather than sending "false".
        if (withReward) {
            addParamToList(params,
                           Place.WITH_REWARDS,
                           "true");
        }

        return new PlaceSearch(
                mConnection.get(
                        PlaceResource.RESOURCE_PATH,
                        params
                )
        );
    }

    /**
     * Uses an additional specified argument in its GET parameter list
     * which includes, optionally, the querystring.
     *
     *
     * @param latitude of the current position
     * @param longitude of the current position
     * @param query optional search terms.
     *
     * @return a {@link com.meldelia.android.models.PlaceSearch} object.
     */
    public PlaceSearch search(
            final double latitude,
            final double longitude,
            final String query) {

        // Same as the four-argument search with the reward filter off.
        return search(latitude, longitude, query, false);
    }

    /**
     * Searches only the user's favorite places near the given position.
     *
     * @param latitude of the current position
     * @param longitude of the current position
     * @param query not used.
     *
     * @return a {@link com.meldelia.android.models.PlaceSearch} object.
     */
    public PlaceSearch searchFavoritesOnly(
            final double latitude,
            final double longitude,
            final String query) {

        final ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // Sent as plain keys: lat, lng and favorites_only = "true".
        addParamToList(params,
                       Place.LATITUDE,
                       latitude);

        addParamToList(params,
                       Place.LONGITUDE,
                       longitude);

        addParamToList(params,
                       Place.FAVORITES_ONLY,
                       "true");

        return new PlaceSearch(
                mConnection.get(
                        PlaceResource.RESOURCE_PATH,
                        params
                )
        );
    }

    /**
     * Searches places near the given position, skipping the user's favorites.
     *
     * @param latitude of the current position
     * @param longitude of the current position
     * @param query not used.
     *
     * @return a {@link com.meldelia.android.models.PlaceSearch} object.
     */
    public PlaceSearch searchSkippingFavorites(
            final double latitude,
            final double longitude,
            final String query) {

        final ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // Sent as plain keys: lat, lng and skip_favorites = "true".
        addParamToList(params,
                       Place.LATITUDE,
                       latitude);

        addParamToList(params,
                       Place.LONGITUDE,
                       longitude);

        addParamToList(params,
                       Place.SKIP_FAVORITES,
                       "true");

        return new PlaceSearch(
                mConnection.get(
                        PlaceResource.RESOURCE_PATH,
                        params
                )
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Place build() {
        return new Place();
    }

    /**
     * @param id for which to get the place.
     *
     * {@inheritDoc}
     */
    @Override
    protected String getElementPath(final long id, final long... unused) {
        // Parent IDs are ignored, so id 7 gives "places/7".
        return String.format("%s/%d", PlaceResource.RESOURCE_PATH, id);
    }

    /**
     * @param id of the place to flag for duplication.
     * @return path to be queried by PUT.
     */
    protected String getFlagAsDuplicatePath(final long id) {
        return String.format("%s/%d/flag_as_duplicate",
                PlaceResource.RESOURCE_PATH,
                id);
    }

    /**
     * @param id of the place to flag for inappropriacy.
     * @return path to be queried by PUT.
     */
    protected String getFlagAsInappropriatePath(final long id) {
        return String.format("%s/%d/flag_as_inappropriate",
                PlaceResource.RESOURCE_PATH,
                id);
    }

    /**
     * @param id of the place to flag for non-existence.
     * @return path to be queried by PUT.
     */
    protected String getFlagAsNonexistentPath(final long id) {
        return String.format("%s/%d/flag_as_nonexistent",
                PlaceResource.RESOURCE_PATH,
                id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getResourceName() {
        return PlaceResource.RESOURCE_NAME;
    }

    /**
     * @param trekId for which to get the places contained.
     *
     * @return String path to be queried by GET.
     */
    private static String getTrekCollectionPath(final long trekId) {
        return String.format("%s/%d/%s",
                TrekResource.RESOURCE_PATH,
                trekId,
                PlaceResource.RESOURCE_PATH);
    }
}
