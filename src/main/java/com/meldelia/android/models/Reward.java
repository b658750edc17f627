/*
 * Models a reward read from JSON. It holds messages, points, title and text, an optional Advance,
 * and an optional Place. A nested comparator orders rewards by their place's distance from a given
 * position. Equality and the hash use id and title. place is transient, so a Reward read back from
 * serialization has a null place and cannot be given to the comparator.
 */
package com.meldelia.android.models;

import android.location.Location;

import com.meldelia.android.api.JsonFormat;

import java.io.Serializable;
import java.util.Comparator;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public final class Reward extends BaseModel implements Serializable {

    public static final String ADVANCE = "advance";
    public static final String EXPIRATION_MESSAGE = "expiration_message";
    public static final String GRANTED_MESSAGE = "granted_message";
    public static final String ID = "id";
    public static final String PLACE = "place";
    public static final String POINTS = "points";
    public static final String READY_MESSAGE = "ready_message";
    public static final String REDEMPTION_INSTRUCTIONS = "redemption_instructions";
    public static final String TEXT = "text";
    public static final String TITLE = "title";

    private static final int HASH_INITIAL = 143624297;
    private static final int HASH_MULTIPLIER = 699105807;

    private static final long serialVersionUID = -3318420795226160165L;

    public Advance advance;

    public String expirationMessage;

    public String grantedMessage;

    public long id;

    /**
     * Java serialization skips this field, so it is null after deserialization, just as when the
     * JSON had no "place".
     */
    public transient Place place;

    public int points;

    public String readyMessage;

    public String redemptionInstructions;

    public String text;

    public String title;

    public Reward() {
    }

    public Reward(final JSONObject source) {
        populate(source);
    }

    @Override
    public boolean equals(final Object object) {
        boolean equals;

        if (null == object) {
            equals = false;
        } else if (object == this) {
            equals = true;
        } else if (object.getClass() != this.getClass()) {
            equals = false;
        } else {
            Reward rhs = (Reward) object;

            // Two rewards with the same id and title are equal, even if their places or messages
            // differ.
            equals = new EqualsBuilder().append(id, rhs.id).append(title, rhs.title).isEquals();
        }

        return equals;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(HASH_INITIAL, HASH_MULTIPLIER).append(id).append(title)
                .toHashCode();
    }

    @Override
    public String toString() {
        return "Reward:" + id;
    }

    @Override
    protected void doPopulate(final JSONObject source) throws JSONException {
        expirationMessage = JsonFormat.notBlankStringOrNull(source, EXPIRATION_MESSAGE);

        grantedMessage = JsonFormat.notBlankStringOrNull(source, GRANTED_MESSAGE);

        // "id" and "points" are required. getLong and getInt throw JSONException when either is
        // missing; the text fields can be null.
        id = source.getLong(ID);

        points = source.getInt(POINTS);

        readyMessage = JsonFormat.notBlankStringOrNull(source, READY_MESSAGE);

        redemptionInstructions = JsonFormat.notBlankStringOrNull(source, REDEMPTION_INSTRUCTIONS);

        text = JsonFormat.notBlankStringOrNull(source, TEXT);

        title = JsonFormat.notBlankStringOrNull(source, TITLE);

        // has() is true even for a JSON null value, and getJSONObject then throws JSONException. A
        // present key must therefore hold an object.
        if (source.has(ADVANCE)) {
            advance = new Advance(source.getJSONObject(ADVANCE));
        }

        // When "place" is missing, place stays null. Sorting with DistanceComparator needs it set.
        if (source.has(PLACE)) {
            place = new Place(source.getJSONObject(PLACE));
        }
    }

    /**
     * Compares rewards based on the distance of their places from our location.
     */
    public static final class DistanceComparator implements Comparator<Reward> {
        /**
         * Result buffer for the first reward's distance, reused between comparisons.
         */
        private final float[] distance1 = new float[1];

        /**
         * Result buffer for the second reward's distance, reused between comparisons.
         */
        private final float[] distance2 = new float[1];

        /**
         * Our current latitude, used to calculate rewards' distance from us.
         */
        private final double mLatitude;

        /**
         * Our current longitude, used to calculate rewards' distance from us.
         */
        private final double mLongitude;

        /**
         * @param latitude our current location's latitude
         * @param longitude our current location's longitude
         */
        public DistanceComparator(final double latitude, final double longitude) {
            // The position is fixed when the comparator is made; a new position needs a new
            // comparator.
            mLatitude = latitude;
            mLongitude = longitude;
        }

        /**
         * Orders rewards by straight-line distance in meters from the stored position, nearest
         * first. The two result buffers are shared by every call, so one instance must not be used
         * by sorts running at the same time.
         */
        @Override
        public int compare(final Reward object1, final Reward object2) {
            // distanceBetween writes the distance into index 0 of the array it is given. Both
            // rewards must have a non-null place here.
            Location.distanceBetween(mLatitude, mLongitude, object1.place.latitude,
                    object1.place.longitude, distance1);

            Location.distanceBetween(mLatitude, mLongitude, object2.place.latitude,
                    object2.place.longitude, distance2);

            // For example, 120.5 and 800.0 give a negative result, so the first reward sorts
            // earlier. Equal distances give 0, and NaN sorts after every number.
            return Float.compare(distance1[0], distance2[0]);
        }
    }
}
