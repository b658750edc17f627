package com.meldelia.android.models;

import com.meldelia.android.api.JsonFormat;

import java.util.ArrayList;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A trek, grouped by a collection of {@link Challenge} objects.
 */
public final class Trek extends BaseModel {
    /**
     * A constant used in {@link #hashCode()}.
     */
    private static final int HASH_INITIAL = 1959429383;
    /**
     * A constant used in {@link #hashCode()}.
     */
    private static final int HASH_MULTIPLIER = -1726608939;
    /**
     * Constant indicating the activities key.
     */
    public static final String ACTIVITIES = "activities";
    /**
     * Constant indicating the challenges_count key.
     */
    public static final String CHALLENGES_COUNT = "challenges_count";
    /**
     * Constant indicating the competitive key.
     */
    public static final String COMPETITIVE = "competitive";
    /**
     * Constant indicating the description key.
     */
    public static final String DESCRIPTION = "description";
    /**
     * Constant indicating the id key.
     */
    public static final String ID = "id";
    /**
     * Constant indicating the image_url key.
     */
    public static final String IMAGE_URL = "image_url";
    /**
     * Constant indicating the latitude key.
     */
    public static final String LATITUDE = "lat";
    /**
     * Constant indicating the longitude key.
     */
    public static final String LONGITUDE = "lng";
    /**
     * Constant indicating the map key.
     */
    public static final String MAP = "map";
    /**
     * Constant indicating the maps key.
     */
    public static final String MAPS = "maps";
    /**
     * Constant indicating the participation key.
     */
    public static final String PARTICIPATION = "participation";
    /**
     * Constant indicating the title key.
     */
    public static final String TITLE = "title";
    /**
     * The count of challenges in the trek.
     */
    public int challengesCount;
    /**
     * Whether the trek is competitive.
     */
    public boolean competitive;
    /**
     * The description.
     */
    public String description;
    /**
     * The image.
     */
    public ImageContainer image;
    /**
     * The ID.
     */
    public long id;
    /**
     * The participation.
     */
    public Participation participation;
    /**
     * The title.
     */
    public String title;
    /**
     * The map URLs.
     */
    public ArrayList<String> mapUrls;

    /**
     * Default constructor.
     */
    public Trek() {
    }

    /**
     * Constructor accepting a JSONObject.
     * 
     * @param jsonObject A JSONObject
     */
    public Trek(final JSONObject jsonObject) {
        populate(jsonObject);
    }

    /**
     * Equality uses id and title, matching hashCode. Two treks with the same id but different
     * titles are not equal.
     */
    @Override
    public boolean equals(final Object obj) {
        boolean result;

        if (obj == null) {
            result = false;
        } else if (obj == this) {
            result = true;
        } else if (obj.getClass() != getClass()) {
            result = false;
        } else {
            final Trek trek = (Trek) obj;
            result = new EqualsBuilder().append(id, trek.id).append(title, trek.title).isEquals();
        }
        return result;
    }

    /**
     * Whether the Trek has additional maps.
     * 
     * @return if it contains additional maps
     */
    public boolean hasAdditionalMaps() {
        return (mapUrls != null) && (!mapUrls.isEmpty());
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(HASH_INITIAL, HASH_MULTIPLIER).append(id).append(title)
                .toHashCode();
    }

    @Override
    public String toString() {
        return "Trek:" + id;
    }

    @Override
    protected void doPopulate(final JSONObject jsonObject) throws JSONException {
        id = jsonObject.getLong(ID);
        competitive = jsonObject.optBoolean(COMPETITIVE);
        description = JsonFormat.notBlankStringOrNull(jsonObject, DESCRIPTION);
        image = ImageContainer.fromJson(jsonObject);
        // title is required, as id is above. A missing key throws JSONException and leaves the
        // fields already assigned in place.
        title = jsonObject.getString(TITLE);
        // A missing challenges_count gives -1, so an unknown count can be told apart from a real
        // zero.
        challengesCount = jsonObject.optInt(CHALLENGES_COUNT, -1);

        //
        // Other maps.
        //
        if (jsonObject.has(Trek.MAPS)) {
            final JSONArray rawMapUrls = jsonObject.getJSONArray(Trek.MAPS);
            final int size = rawMapUrls.length();
            // The list is assigned before the loop. If a later element fails to parse, mapUrls
            // keeps the URLs read up to that point.
            mapUrls = new ArrayList<String>();
            for (int i = 0; i < size; i++) {
                // Each element must be an object holding map.image_url. Any missing level throws
                // JSONException.
                mapUrls.add(rawMapUrls.getJSONObject(i).getJSONObject(MAP)
                        .getString(IMAGE_URL));
            }
        }

        //
        // If participation.
        //
        if (jsonObject.has(PARTICIPATION)) {
            participation = new Participation(jsonObject.getJSONObject(PARTICIPATION));
        }
    }
}
