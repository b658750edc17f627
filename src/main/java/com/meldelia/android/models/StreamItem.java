package com.meldelia.android.models;

import com.meldelia.android.api.JsonFormat;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A representation of a StreamItem object.
 */
public final class StreamItem extends BaseModel implements Serializable {

    /**
     * A constant used in {@link #hashCode()}.
     */
    private static final int HASH_INITIAL = 1103469747;
    /**
     * A constant used in {@link #hashCode()}.
     */
    private static final int HASH_MULTIPLIER = 691653283;

    /**
     * Constant indicating the hoursAgo key.
     */
    public static final String HOURS_AGO = "hours_ago";
    /**
     * Constant indicating the source key.
     */
    public static final String SOURCE = "source";
    /**
     * Constant indicating the facebook_checkin source key.
     */
    public static final String SOURCE_FACEBOOK_CHECKIN = "facebook_checkin";
    /**
     * Constant indicating the visit source key.
     */
    public static final String SOURCE_VISIT = "visit";
    /**
     * Constant indicating the timestamp key.
     */
    public static final String TIMESTAMP = "timestamp";
    /**
     * Constant indicating the timestamp_in_words key.
     */
    public static final String TIMESTAMP_IN_WORDS = "timestamp_in_words";

    /**
     * Serialization version.
     */
    private static final long serialVersionUID = -3347546581285499986L;

    /**
     * The hours ago.
     */
    public int hoursAgo;

    /**
     * The container of stream items.
     */
    public BaseModel source;

    /**
     * The source type.
     */
    public String sourceType;

    /**
     * The timestamp.
     */
    public String timestamp;

    /**
     * The timestamp in words.
     */
    public String timestampInWords;

    /**
     * Default constructor.
     */
    public StreamItem() {
    }

    /**
     * Constructor that accepts JSONObject.
     * 
     * @param jsonObject the JSONObject
     */
    public StreamItem(final JSONObject jsonObject) {
        // Parsing is delegated to populate, so a JSONException from doPopulate surfaces through
        // it.
        populate(jsonObject);
    }

    /**
     * Equality uses only timestamp and source, the same two fields hashCode uses. hoursAgo,
     * sourceType and timestampInWords are ignored.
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
            final StreamItem streamItem = (StreamItem) obj;
            result = new EqualsBuilder().append(timestamp, streamItem.timestamp)
                    .append(source, streamItem.source).isEquals();
        }
        return result;
    }

    /**
     * Get a populated Place object from a StreamItem.
     * 
     * @return The Place object associated with this StreamItem, or null.
     */
    public Place getPlace() {
        Place place = null;
        // The cast relies on doPopulate having built source as a Visit for this type. If source is
        // set by hand to another type, this throws ClassCastException. Any other sourceType,
        // including null, returns null.
        if (SOURCE_VISIT.equals(sourceType)) {
            place = ((Visit) source).place;
        } else if (SOURCE_FACEBOOK_CHECKIN.equals(sourceType)) {
            place = ((Attempt) source).challenge.place;
        }
        return place;
    }

    /**
     * Get a populated User object from a StreamItem.
     * 
     * @return A populated User object.
     */
    public User getUser() {
        User user = null;
        if (SOURCE_VISIT.equals(sourceType)) {
            user = ((Visit) source).user;
        } else if (SOURCE_FACEBOOK_CHECKIN.equals(sourceType)) {
            user = ((Attempt) source).user;
        }
        return user;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(HASH_INITIAL, HASH_MULTIPLIER).append(source)
                .append(timestamp).toHashCode();
    }

    @Override
    protected void doPopulate(final JSONObject jsonObject) throws JSONException {
        // hours_ago is required. A missing key throws JSONException before any other field is set.
        hoursAgo = jsonObject.getInt(HOURS_AGO);
        timestamp = JsonFormat.notBlankStringOrNull(jsonObject, TIMESTAMP);
        timestampInWords = JsonFormat.notBlankStringOrNull(jsonObject, TIMESTAMP_IN_WORDS);

        // source must be present and be a JSON object, or this throws JSONException.
        final JSONObject sourceJson = jsonObject.getJSONObject(SOURCE);
        //
        // The first key of the source object names its type.
        //
        sourceType = sourceJson.keys().next();

        // For an unrecognised type, source is not assigned, and getPlace and getUser then return
        // null. An empty source object never reaches this point, because keys().next() throws
        // NoSuchElementException rather than JSONException.
        if (SOURCE_VISIT.equals(sourceType)) {
            source = new Visit(sourceJson.getJSONObject(SOURCE_VISIT));
        } else if (SOURCE_FACEBOOK_CHECKIN.equals(sourceType)) {
            source = new Attempt(sourceJson.getJSONObject(SOURCE_FACEBOOK_CHECKIN));
        }
    }
}
