package com.meldelia.android.models;

import com.meldelia.android.resources.ResourceException;

import java.util.ArrayList;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The places found by a search, along with the attributions for the search results.
 */
public final class PlaceSearch extends ArrayList<Place> {
    private static final String HTML_ATTRIBUTIONS = "html_attributions";
    private static final String PLACES = "places";

    private static final int HASH_INITIAL = 1779495411;

    private static final int HASH_MULTIPLIER = 738647509;

    private static final long serialVersionUID = -18974923862547778L;

    public ArrayList<String> htmlAttributions;

    public PlaceSearch(final JSONObject source) throws ResourceException {
        try {
            // A missing "places" or "html_attributions" array throws, and the JSONException is
            // rethrown as ResourceException.
            JSONArray placeList = source.getJSONArray(PLACES);
            final int placeCount = placeList.length();

            // By ensuring capacity, we save some overhead when using .add() internally within the
            // ArrayList... otherwise it'll continually try to ensure capacity on the array as we
            // add each item.
            this.ensureCapacity(placeCount);

            for (int i = 0; i < placeCount; i++) {
                // Each entry wraps its place under a "place" key. An entry without one fails the
                // whole search.
                this.add(new Place(placeList.getJSONObject(i).getJSONObject("place")));
            }

            JSONArray attributionArray = source.getJSONArray(HTML_ATTRIBUTIONS);
            final int attrCount = attributionArray.length();
            htmlAttributions = new ArrayList<String>(attrCount);

            for (int i = 0; i < attrCount; i++) {
                // This is safe to be added to the list, because JSONArray.getString will return a
                // a string as long as there is something that can feasibly be turned into a
                // string.
                htmlAttributions.add(attributionArray.getString(i));
            }
        } catch (final JSONException e) {
            // The constructor throws, so a partly filled list is never returned.
            throw new ResourceException(e);
        }
    }

    @Override
    public boolean equals(final Object object) {
        final boolean equals;

        if (null == object) {
            equals = false;
        } else if (object == this) {
            equals = true;
        } else if (object.getClass() != this.getClass()) {
            equals = false;
        } else {
            final PlaceSearch rhs = (PlaceSearch) object;

            // Places are compared in order, and htmlAttributions is always non-null once
            // construction succeeds.
            equals = super.equals(rhs) && this.htmlAttributions.equals(rhs.htmlAttributions);
        }

        return equals;
    }

    @Override
    public int hashCode() {
        // toArray lets each place be hashed in list order, matching the ordered comparison in
        // equals.
        return new HashCodeBuilder(HASH_INITIAL, HASH_MULTIPLIER).append(htmlAttributions)
                .append(this.toArray()).toHashCode();
    }
}
