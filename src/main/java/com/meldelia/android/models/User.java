package com.meldelia.android.models;

import com.meldelia.android.api.JsonFormat;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A representation of a user object.
 */
public final class User extends BaseModel implements Serializable {
    /**
     * Serialization version.
     */
    private static final long serialVersionUID = -6885103699659091059L;

    /**
     * A {@link Long} object used in {@link #doPopulate(JSONObject)}, when
     * determining the default value for the ID.
     */
    private static final Long ID_NONE = -1L;
    /**
     * A key used in {@link #doPopulate(JSONObject)}, when parsing the JSON
     * properties.
     */
    private static final String BADGES_COUNT = "badges_count";
    /**
     * A constant used in {@link #hashCode()}.
     */
    private static final int HASH_INITIAL = 68805601;
    /**
     * A constant used in {@link #hashCode()}.
     */
    private static final int HASH_MULTIPLIER = -1761654839;
    /**
     * A key used in {@link #doPopulate(JSONObject)}, when parsing the JSON
     * properties.
     */
    public static final String API_AUTH_TOKEN = "api_auth_token";
    /**
     * A key used in {@link #doPopulate(JSONObject)}, when parsing the JSON
     * properties.
     */
    public static final String CHALLENGES_DONE_COUNT = "challenges_done_count";

    /**
     * Constant indicating the email key.
     */
    public static final String EMAIL = "email";

    /**
     * A key used in {@link #doPopulate(JSONObject)}, when parsing the JSON
     * properties.
     */
    public static final String FACEBOOK_AUTHENTICATED = "facebook_authenticated";

    /**
     * Constant indicating the facebook_code key.
     */
    public static final String FACEBOOK_CODE = "facebook_code";

    /**
     * A key used in {@link #doPopulate(JSONObject)}, when parsing the JSON
     * properties.
     */
    public static final String FRIENDSHIP = "friendship";

    /**
     * A key used in {@link #doPopulate(JSONObject)}, when parsing the JSON
     * properties.
     */
    public static final String FRIENDSHIPS_ACCEPTED_COUNT = "friendships_accepted_count";

    /**
     * A key used in {@link #doPopulate(JSONObject)}, when parsing the JSON
     * properties.
     */
    public static final String ID = "id";

    /**
     * Constant indicating the image key.
     */
    public static final String IMAGE = "image";
    /**
     * A key used in {@link #doPopulate(JSONObject)}, when parsing the JSON
     * properties.
     */
    public static final String IMAGE_UPDATED_AT = "image_updated_at";

    /**
     * Constant indicating the last_name key.
     */
    public static final String LAST_NAME = "last_name";

    /**
     * A key used in {@link #doPopulate(JSONObject)}, when parsing the JSON
     * properties.
     */
    public static final String NAME = "name";

    /**
     * Constant indicating the password key.
     */
    public static final String PASSWORD = "password";
    /**
     * Constant indicating the first_name key.
     */
    public static final String FIRST_NAME = "first_name";
    /**
     * A key used in {@link #doPopulate(JSONObject)}, when parsing the JSON
     * properties.
     */
    public static final String PLACES_VISITED_COUNT = "places_visited_count";
    /**
     * A key used in {@link #doPopulate(JSONObject)}, when parsing the JSON
     * properties.
     */
    public static final String POINTS = "points";
    /**
     * Key used in {@link #doPopulate(JSONObject)}, for the privacy_protected
     * key.
     */
    public static final String PRIVACY_PROTECTED = "privacy_protected";
    /**
     * Key used in {@link #doPopulate(JSONObject)}, for the rank key.
     */
    public static final String RANK = "rank";
    /**
     * Key used in {@link #doPopulate(JSONObject)}, for the twitter
     * authentication key.
     */
    public static final String TWITTER_AUTHENTICATED = "twitter_authenticated";

    /**
     * The API verification token for the user.
     */
    public String apiAuthToken;
    /**
     * The badges count.
     */
    public int badgesCount;
    /**
     * The challenges done count.
     */
    public int challengesDoneCount;
    /**
     * The Facebook authentication state.
     */
    public boolean facebookAuthenticated;
    /**
     * The friendship state.
     */
    public Friendship friendship;
    /**
     * The friends count.
     */
    public int friendshipsAcceptedCount;
    /**
     * The ID.
     */
    public long id;
    /**
     * The image container.
     */
    public ImageContainer image;
    /**
     * The image updated at timestamp.
     */
    public String imageUpdatedAt;
    /**
     * Whether the item is in a loading state or not.
     */
    public boolean isLoading = false;
    /**
     * The user's name.
     */
    public String name;
    /**
     * The places visited count.
     */
    public int placesVisitedCount;
    /**
     * The points.
     */
    public int points;
    /**
     * Whether the user's profile is private or public.
     */
    public boolean privacyProtected;
    /**
     * The rank of the user.
     */
    public String rank;
    /**
     * The Twitter authentication state.
     */
    public boolean twitterAuthenticated;

    /**
     * Default constructor.
     */
    public User() {
    }

    /**
     * Constructor that accepts a JSONObject.
     * 
     * @param jsonObject The JSONObject to populate this object with.
     */
    public User(final JSONObject jsonObject) {
        populate(jsonObject);
    }

    /**
     * Users are equal when their ids match. Every other field is ignored, matching hashCode. Two
     * users parsed without an id both get -1 and so compare equal.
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
            final User user = (User) obj;
            result = new EqualsBuilder().append(id, user.id).isEquals();
        }
        return result;
    }

    @Override
    protected void doPopulate(final JSONObject jsonObject) throws JSONException {
        // A missing id becomes ID_NONE (-1) rather than throwing. This is unlike name below, which
        // is required.
        id = jsonObject.optLong(ID, ID_NONE.longValue());
        apiAuthToken = JsonFormat.notBlankStringOrNull(jsonObject, User.API_AUTH_TOKEN);
        // Missing challenges_done_count, badges_count and places_visited_count default to 0.
        challengesDoneCount = jsonObject.optInt(User.CHALLENGES_DONE_COUNT, 0);
        facebookAuthenticated = jsonObject.optBoolean(User.FACEBOOK_AUTHENTICATED);
        // Missing friendships_accepted_count and points default to -1, not 0. Callers can then
        // tell an absent value from a real zero.
        friendshipsAcceptedCount = jsonObject.optInt(User.FRIENDSHIPS_ACCEPTED_COUNT, -1);
        image = ImageContainer.fromJson(jsonObject);
        imageUpdatedAt = JsonFormat.notBlankStringOrNull(jsonObject, User.IMAGE_UPDATED_AT);

        // name is the only required key here. getString throws JSONException when it is missing,
        // after the fields above have already been assigned.
        name = jsonObject.getString(User.NAME);

        badgesCount = jsonObject.optInt(BADGES_COUNT, 0);
        placesVisitedCount = jsonObject.optInt(PLACES_VISITED_COUNT, 0);
        points = jsonObject.optInt(POINTS, -1);
        // A missing privacy_protected is read as a public profile.
        privacyProtected = jsonObject.optBoolean(PRIVACY_PROTECTED, false);
        rank = JsonFormat.notBlankStringOrNull(jsonObject, RANK);
        twitterAuthenticated = jsonObject.optBoolean(TWITTER_AUTHENTICATED);

        // friendship is assigned only when the key is present. Otherwise it keeps its previous
        // value, which is null on a new User.
        if (jsonObject.has(FRIENDSHIP)) {
            friendship = new Friendship(jsonObject.getJSONObject(FRIENDSHIP));
        }
    }

    /**
     * Hashes id only, so equal users always share a hash code.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(HASH_INITIAL, HASH_MULTIPLIER).append(id).toHashCode();
    }

    /**
     * Indicates whether the user has a profile photo.
     * 
     * @return true if the image updated at timestamp is set, else false.
     */
    public boolean hasProfilePhoto() {
        // This checks only the image_updated_at value, not the image container.
        return imageUpdatedAt != null;
    }

    @Override
    public String toString() {
        // Only the id is shown, so users without an id all print as "User:-1".
        return "User:" + id;
    }
}
