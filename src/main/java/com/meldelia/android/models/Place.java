/*
 * Models a physical place read from JSON: address parts, coordinates, reward counts, flags and a
 * radius. It can also format the address as display text. Only "name" is required; every other key
 * falls back to a default or null. Equality and the hash use id and name.
 */
package com.meldelia.android.models;

import com.google.android.maps.GeoPoint;
import com.meldelia.android.api.JsonFormat;
import com.meldelia.android.util.GeoUtils;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A physical location being checked into. Represents a store front, restaurant, etc.
 */
public final class Place extends BaseModel implements Serializable {
    public static final String CITY = "city";
    public static final String CREATE_CHALLENGE_ENABLED = "create_challenge_enabled";
    public static final String DESCRIPTION = "description";
    public static final String FAVORITE = "favorite";
    public static final String FAVORITES_ONLY = "favorites_only";
    public static final String ID = "id";
    public static final String LATITUDE = "lat";
    public static final String LONGITUDE = "lng";
    public static final String NAME = "name";
    public static final String PHONE = "phone";
    public static final String POSTAL_CODE = "postal_code";
    public static final String REMAINING_REWARDS_COUNT = "remaining_rewards_count";
    public static final String REWARDS_COUNT = "rewards_count";
    public static final String SKIP_FAVORITES = "skip_favorites";
    public static final String STATE = "state";
    public static final String STREET_ADDRESS = "street_address";
    public static final String URL = "url";
    public static final String WITH_REWARDS = "with_rewards";

    private static final int HASH_INITIAL = 1779495411;

    /**
     * This key is private, unlike the other keys, and is read only in doPopulate.
     */
    private static final String RADIUS = "radius";

    private static final int HASH_MULTIPLIER = 738647509;

    private static final long serialVersionUID = 113129729943643309L;

    /**
     * This is the default id when the JSON has no "id". Every place without an id gets -1, so
     * equality between such places comes down to the name alone.
     */
    private static final Long ID_NONE = Long.valueOf(-1);

    public String city;

    public boolean createChallengeEnabled;

    public String description;

    public boolean favorite;

    public long id;

    public double latitude;

    public double longitude;

    public String name;

    public String phone;

    public String postalCode;

    public double radius;

    public int remainingRewardsCount;

    public int rewardsCount;

    public String state;

    public String streetAddress;

    public String url;

    public Place() {
    }

    public Place(final JSONObject source) {
        populate(source);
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
            final Place rhs = (Place) object;

            // For example, two places with no id, both named "Cafe", are equal even if their
            // addresses differ.
            equals = new EqualsBuilder().append(id, rhs.id).append(name, rhs.name).isEquals();
        }

        return equals;
    }

    /**
     * Joins the non-empty parts, adding a separator only when a later part follows. For example,
     * "1 Main St", "Springfield", "IL", "62701" with the postal code included gives "1 Main
     * St\nSpringfield, IL 62701". Without the postal code it gives "1 Main St\nSpringfield, IL".
     * When every part is empty, the result is "".
     */
    public String getFormattedAddress(final boolean includePostalCode) {
        final StringBuilder displayAddress = new StringBuilder();

        if (StringUtils.isNotEmpty(streetAddress)) {
            displayAddress.append(streetAddress);

            // && binds tighter than ||, so the postal code counts here only when includePostalCode
            // is true. Street plus postal code with the flag off gives no trailing newline.
            if (StringUtils.isNotEmpty(city)
                    || StringUtils.isNotEmpty(state)
                    || StringUtils.isNotEmpty(postalCode) && includePostalCode) {
                displayAddress.append("\n");
            }
        }

        if (StringUtils.isNotEmpty(city)) {
            displayAddress.append(city);

            // The comma is added only if a state or an included postal code follows. City
            // "Springfield" with only postal "62701" gives "Springfield, 62701".
            if (StringUtils.isNotEmpty(state) || StringUtils.isNotEmpty(postalCode)
                    && includePostalCode) {
                displayAddress.append(", ");
            }
        }

        if (StringUtils.isNotEmpty(state)) {
            displayAddress.append(state);

            // The space is added only when a postal code will actually be appended after the
            // state.
            if (StringUtils.isNotEmpty(postalCode) && includePostalCode) {
                displayAddress.append(" ");
            }
        }

        if (StringUtils.isNotEmpty(postalCode) && includePostalCode) {
            displayAddress.append(postalCode);
        }

        return displayAddress.toString();
    }

    public GeoPoint getGeoPoint() {
        // The raw latitude and longitude are passed on as they are. They are NaN when the JSON
        // lacked them.
        return GeoUtils.getGeoPoint(latitude, longitude);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(HASH_INITIAL, HASH_MULTIPLIER).append(id).append(name)
                .toHashCode();
    }

    @Override
    public String toString() {
        return "Place:" + this.id;
    }

    @Override
    protected void doPopulate(final JSONObject source) throws JSONException {
        // A missing or non-numeric id becomes -1, as set by ID_NONE.
        id = source.optLong(ID, ID_NONE.longValue());
        createChallengeEnabled = source.optBoolean(CREATE_CHALLENGE_ENABLED, false);
        streetAddress = JsonFormat.notBlankStringOrNull(source, STREET_ADDRESS);
        description = JsonFormat.notBlankStringOrNull(source, DESCRIPTION);
        favorite = source.optBoolean(FAVORITE);
        // optDouble without a default returns NaN when the key is missing or not a number.
        latitude = source.optDouble(LATITUDE);
        longitude = source.optDouble(LONGITUDE);
        // This is the only required key. getString throws JSONException when "name" is missing.
        name = source.getString(NAME);
        phone = JsonFormat.notBlankStringOrNull(source, PHONE);
        rewardsCount = source.optInt(REWARDS_COUNT, 0);
        // The default here is -1, not 0 as for rewardsCount. This keeps "not given" apart from
        // "none left".
        remainingRewardsCount = source.optInt(REMAINING_REWARDS_COUNT, -1);
        state = JsonFormat.notBlankStringOrNull(source, STATE);
        city = JsonFormat.notBlankStringOrNull(source, CITY);
        url = JsonFormat.notBlankStringOrNull(source, URL);
        postalCode = JsonFormat.notBlankStringOrNull(source, POSTAL_CODE);
        // A missing radius becomes 0.0.
        radius = source.optDouble(RADIUS, 0.0);
    }
}
