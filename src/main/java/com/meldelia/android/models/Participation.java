/*
 * Models one user's participation in a trek. It holds the done-challenge count, points, a rank
 * string, and nested Trek and User objects parsed from the same JSON. Equality and the hash
 * combine id with the Trek and User, so they depend on how those classes define equals and
 * hashCode.
 */
package com.meldelia.android.models;

import com.meldelia.android.api.JsonFormat;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public final class Participation extends BaseModel {
    public static final String CHALLENGES_DONE_COUNT = "challenges_done_count";
    public static final String ID = "id";
    public static final String POINTS = "points";
    public static final String RANK = "rank";
    public static final String TREK = "trek";
    public static final String USER = "user";

    /**
     * HashCodeBuilder needs odd, nonzero seeds. The fields appended with them must stay the same
     * as the ones used in equals.
     */
    private static final int HASH_INITIAL = 945691325;

    private static final int HASH_MULTIPLIER = 832464945;

    public int challengesDoneCount;

    public long id;

    public int points;

    public String rank;

    public Trek trek;

    public User user;

    public Participation() {
    }

    public Participation(final JSONObject source) {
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
            Participation rhs = (Participation) object;
            // Points, rank and challenge count are left out. A participation whose score changes
            // still equals its older copy.
            equals = new EqualsBuilder().append(id, rhs.id).append(trek, rhs.trek)
                    .append(user, rhs.user).isEquals();
        }

        return equals;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(HASH_INITIAL, HASH_MULTIPLIER).append(id).append(trek)
                .append(user).toHashCode();
    }

    @Override
    public String toString() {
        return "Participation:" + this.id;
    }

    @Override
    protected void doPopulate(final JSONObject source) throws JSONException {
        // The keys challenges_done_count, id, points, trek and user are required; their getters
        // throw JSONException when a key is missing. Only rank is optional.
        this.challengesDoneCount = source.getInt(CHALLENGES_DONE_COUNT);

        this.id = source.getLong(ID);

        this.points = source.getInt(POINTS);

        this.rank = JsonFormat.notBlankStringOrNull(source, RANK);

        // Any parse failure inside the Trek or User constructor happens here, after the numeric
        // fields are already set.
        this.trek = new Trek(source.getJSONObject(TREK));

        this.user = new User(source.getJSONObject(USER));
    }
}
