package com.meldelia.android.models;

import com.meldelia.android.api.ApiConnection;
import com.meldelia.android.resources.AttemptResource;
import com.meldelia.android.resources.CommentResource;
import com.meldelia.android.resources.RewardResource;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's visit to a place.
 */
public final class Visit extends BaseModel implements Serializable {
    /**
     * Serialization version.
     */
    private static final long serialVersionUID = 3780708404494010691L;
    /**
     * Key constant, used in {@link #doPopulate(JSONObject)}.
     */
    private static final String ATTEMPTS = "attempts";
    /**
     * A constant used in {@link #doPopulate(JSONObject)}.
     */
    private static final String COMMENTS = "comments";
    /**
     * A constant used in {@link #doPopulate(JSONObject)}.
     */
    private static final String COMMENTS_COUNT = "comments_count";
    /**
     * Key constant, used in {@link #doPopulate(JSONObject)}.
     */
    private static final String FEATURED_PLUS_ONE = "featured_plus_one";
    /**
     * A constant used in {@link #hashCode()}.
     */
    private static final int HASH_INITIAL = 238454011;
    /**
     * A constant used in {@link #hashCode()}.
     */
    private static final int HASH_MULTIPLIER = 479182567;
    /**
     * Key constant, used in {@link #doPopulate(JSONObject)}.
     */
    public static final String ID = "id";
    /**
     * Key constant, used in {@link #doPopulate(JSONObject)}.
     */
    public static final String PLACE = "place";
    /**
     * Key constant, used in {@link #doPopulate(JSONObject)}.
     */
    private static final String PLUS_ONE = "plus_one";
    /**
     * Key constant, used in {@link #doPopulate(JSONObject)}.
     */
    private static final String PLUS_ONES_COUNT = "plus_ones_count";
    /**
     * Key constant, used in {@link #doPopulate(JSONObject)}.
     */
    private static final String REWARDS_REDEEMED = "rewards_redeemed";
    /**
     * Key constant, used in {@link #doPopulate(JSONObject)}.
     */
    private static final String USER = "user";

    /**
     * The attempts.
     */
    public ArrayList<Attempt> attempts;
    /**
     * The attempts filtered to only include those that awarded badges.
     */
    public ArrayList<Attempt> badgedAttempts;
    /**
     * The comments.
     */
    public ArrayList<Comment> comments;
    /**
     * The comments count.
     */
    public int commentsCount;
    /**
     * The featured plus one.
     */
    public User featuredPlusOneUser;
    /**
     * The object ID.
     */
    public long id;
    /**
     * The place.
     */
    public Place place;
    /**
     * Is plus one.
     */
    public boolean plusOne;
    /**
     * The plus ones count.
     */
    public int plusOnesCount;
    /**
     * The rewards redeemed.
     */
    public ArrayList<Reward> rewardsRedeemed;
    /**
     * The user.
     */
    public User user;

    /**
     * Default constructor.
     */
    public Visit() {
    }

    /**
     * Alternative constructor, accepting a {@link JSONObject}.
     * 
     * @param jsonObject The JSONObject
     */
    public Visit(final JSONObject jsonObject) {
        populate(jsonObject);
    }

    /**
     * Visits are equal when their ids match, consistent with hashCode. Attempts, comments and the
     * other fields do not take part.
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
            final Visit visit = (Visit) obj;
            result = new EqualsBuilder().append(id, visit.id).isEquals();
        }
        return result;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(HASH_INITIAL, HASH_MULTIPLIER).append(id).toHashCode();
    }

    @Override
    protected void doPopulate(final JSONObject jsonObject) throws JSONException {
        // id is required, and so are the attempts, comments, place, user and rewards_redeemed keys
        // below. Any missing one throws JSONException, leaving the fields set before it assigned.
        id = jsonObject.getLong(ID);

        // The resource is built with a null ApiConnection and used here only to parse the array.
        attempts = new AttemptResource((ApiConnection) null).parseCollection(jsonObject
                .getJSONArray(ATTEMPTS));

        //
        // Find the attempts that have a badge object.
        //
        badgedAttempts = new ArrayList<Attempt>();
        // badgedAttempts keeps the order of attempts and is empty when no attempt has a badge.
        for (final Attempt attempt : attempts) {
            if (attempt.badge != null) {
                badgedAttempts.add(attempt);
            }
        }

        comments = new CommentResource((ApiConnection) null).parseCollection(jsonObject
                .getJSONArray(COMMENTS));
        // commentsCount comes from its own key, defaulting to 0, and is not derived from the
        // comments list. The two can differ.
        commentsCount = jsonObject.optInt(COMMENTS_COUNT, 0);

        //
        // If has a featured +1 item.
        //
        final JSONObject plusOneObject = jsonObject.optJSONObject(FEATURED_PLUS_ONE);
        // optJSONObject yields null when the key is missing or not an object. featuredPlusOneUser
        // is then left unchanged.
        if (plusOneObject != null) {
            // A present featured_plus_one must hold a user object, or this throws JSONException.
            featuredPlusOneUser = new User(plusOneObject.getJSONObject(USER));
        }

        place = new Place(jsonObject.getJSONObject(PLACE));

        // Missing plus_one and plus_ones_count default to false and 0.
        plusOne = jsonObject.optBoolean(PLUS_ONE, false);
        plusOnesCount = jsonObject.optInt(PLUS_ONES_COUNT, 0);

        user = new User(jsonObject.getJSONObject(USER));

        rewardsRedeemed = new RewardResource((ApiConnection) null).parseCollection(jsonObject
                .getJSONArray(REWARDS_REDEEMED));
    }
}
