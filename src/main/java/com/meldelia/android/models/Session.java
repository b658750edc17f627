/*
 * Models a session response, holding the signed-in user parsed from its "user" object. Equality
 * and the hash rest on that user alone, so they follow User's own equals and hashCode.
 */
package com.meldelia.android.models;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public final class Session extends BaseModel {

    public static final String FACEBOOK_TOKEN = "facebook_token";
    public static final String USER = "user";

    private static final int HASH_INITIAL = 724692629;

    private static final int HASH_MULTIPLIER = -348992333;

    public User user;

    public Session() {
    }

    public Session(final JSONObject source) {
        populate(source);
    }

    @Override
    public boolean equals(final Object object) {
        boolean isEquals;

        if (null == object) {
            isEquals = false;
        } else if (object == this) {
            isEquals = true;
        } else {
            if (object.getClass() != this.getClass()) {
                isEquals = false;
            } else {
                // Two sessions are equal when their users are equal; two null users also count as
                // equal.
                isEquals = new EqualsBuilder().append(this.user, ((Session) object).user)
                        .isEquals();
            }
        }

        return isEquals;
    }

    @Override
    protected void doPopulate(final JSONObject source) throws JSONException {
        // "user" is required. getJSONObject throws JSONException when it is missing.
        this.user = new User(source.getJSONObject(USER));
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(HASH_INITIAL, HASH_MULTIPLIER).append(this.user).toHashCode();
    }

    @Override
    public String toString() {
        // This needs user to be set. A Session built with the no-arg constructor and never
        // populated has a null user here.
        return "Session:" + user.id;
    }
}
