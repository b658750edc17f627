/*
 * Models one friendship read from JSON: the record id, the other user, and a status string checked
 * against four known values. Equality and the hash rest on id and friend only, so two records that
 * differ only in status are equal. The JSON constructor passes its object to the inherited
 * populate, and doPopulate maps the keys.
 */
package com.meldelia.android.models;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public final class Friendship extends BaseModel implements Serializable {
    public static final String FRIEND = "friend";
    public static final String FRIEND_ID = "friend_id";
    public static final String ID = "id";
    public static final String STATUS = "status";
    public static final String STATUS_ACCEPTED = "ACCEPTED";
    public static final String STATUS_PENDING = "PENDING";
    public static final String STATUS_REQUESTED = "REQUESTED";
    public static final String STATUS_SUGGESTED = "SUGGESTED";

    /**
     * HashCodeBuilder requires an odd, nonzero seed and multiplier. Changing either value changes
     * every Friendship hash.
     */
    private static final int HASH_INITIAL = 492967425;

    private static final int HASH_MULTIPLIER = 1630622415;

    /**
     * Changing this value makes Friendship objects that were serialized earlier impossible to read
     * back.
     */
    private static final long serialVersionUID = 4107283856127749035L;

    public User friend;

    public long id;

    /**
     * This holds the raw server string. It stays null on an object made with the no-arg
     * constructor.
     */
    public String status;

    public Friendship() {
    }

    public Friendship(final JSONObject source) {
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
            Friendship rhs = (Friendship) object;

            // Status is left out on purpose, to match hashCode. Both methods must keep using the
            // same fields, or equal objects could hash differently.
            equals = new EqualsBuilder().append(id, rhs.id)
                    .append(friend, rhs.friend).isEquals();
        }

        return equals;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(HASH_INITIAL, HASH_MULTIPLIER).append(id)
                .append(friend).toHashCode();
    }

    public boolean isAccepted() {
        // The constant is the receiver, so a null status returns false instead of throwing. The
        // same pattern is used in the three checks below.
        return STATUS_ACCEPTED.equals(status);
    }

    public boolean isPending() {
        return STATUS_PENDING.equals(status);
    }

    public boolean isRequested() {
        return STATUS_REQUESTED.equals(status);
    }

    public boolean isSuggested() {
        return STATUS_SUGGESTED.equals(status);
    }

    @Override
    public String toString() {
        return "Friendship:" + this.id;
    }

    @Override
    protected void doPopulate(final JSONObject source) throws JSONException {
        // All three keys are required. getLong, getJSONObject and getString throw JSONException
        // when a key is missing. Because fields are set in order, a missing "friend" still leaves
        // id already assigned.
        id = source.getLong(ID);
        friend = new User(source.getJSONObject(FRIEND));
        status = source.getString(STATUS);
    }
}
