package com.meldelia.android.models;

import com.meldelia.android.api.JsonFormat;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the user’s attempt at a {@link Challenge}. The attempt will have a
 * status of one of the following:
 * 
 * <ul>
 * <li>{@link #STATUS_DONE}
 * <li>{@link #STATUS_FAIL}
 * <li>{@link #STATUS_INCOMPLETE}
 * <li>{@link #STATUS_WAITING}
 * </ul>
 */
public final class Attempt extends BaseModel implements Serializable {
  
  /**
   * Odd, non-zero seeds as HashCodeBuilder requires.
   */
  private static final int HASH_MULTIPLIER = -351112857;
  
  private static final int HASH_INITIAL = 2098832983;
  
  /** Serial UID. */
  private static final long serialVersionUID = -454438003707570044L;
  
  private static final String REWARD = "reward";
  
  private static final String VERIFIED = "verified";
  
  /**
   * Boxed; optLong unboxes it to -1 when the id is absent.
   */
  private static final Long ID_NONE = -1L;
  
  /** JSON key. */
  public static final String IMAGE = "image";

  /** JSON key. */
  public static final String USER = "user";
  
  /** JSON key. */
  public static final String CHALLENGE = "challenge";
  
  /** JSON key. */
  public static final String BADGE = "badge";
  
  /** JSON key. */
  public static final String EXPIRED = "expired";
  
  /** JSON key. */
  public static final String POINTS = "points";
  
  /** JSON key. */
  public static final String ID = "id";
  
  /** JSON key. */
  public static final String ANSWER = "answer";
  
  /** JSON key. */
  public static final String RESPONSE_MESSAGE = "response_message";
  
  /** JSON key. */
  public static final String STATUS = "status";
  
  /** JSON key. */
  public static final String STATUS_UPDATED_AT = 
      "status_updated_at_time_ago_in_words";
  
  /** JSON key. */
  public static final String TWITTER_PUBLISHED_AT = "tweeted_at";
  
  /** JSON key. */
  public static final String FACEBOOK_PUBLISHED_AT = "facebook_published_at";
  
  /**
   * Any other status from the server makes every isX check false.
   */
  public static final String STATUS_WAITING = "WAITING";
  public static final String STATUS_FAIL = "FAIL";
  public static final String STATUS_INCOMPLETE = "INCOMPLETE";
  public static final String STATUS_DONE = "DONE";

  /** image. */
  public ImageContainer image;

  /** answer. */
  public String answer;

  /** was expired. */
  public boolean expired;

  /** twitter pub date. */
  public String twitterPublishedAt;

  /** facebook published date. */
  public String facebookPublishedAt;

  /** points. */
  public String points;

  /** response message. */
  public String responseMessage;
  
  /** The status of the attempt. Defaults to DONE. */
  public String status;
  
  /** In words description of time ago of the last status update. */
  public String statusUpdatedAt;

  /** user. */
  public User user;
  
  /** The challenge to which this attempt belongs. */
  public Challenge challenge;

  /** Badge awarded by the Attempt. */
  public Badge badge;
  
  /** Reward awarded by the Attempt. */
  public Reward reward;

  /** id. */
  public long id;
  
  /** Flag indicating whether an attempt has been verified. */
  public boolean verified;

  /** Public constructor. */
  public Attempt() {
    // do nothing.
  }

  /**
   * JSON object constructor.
   * 
   * @param json the JSON object
   */
  public Attempt(final JSONObject json) { 
    populate(json); 
  }

  /** Equality method. */
  @Override
  public boolean equals(final Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    if (obj.getClass() != getClass()) {
      return false;
    }

    Attempt attempt = (Attempt) obj;

    // Equality uses id and user, so it depends on User.equals.
    return new EqualsBuilder()
            .append(id, attempt.id)
            .append(user, attempt.user)
            .isEquals();
  }

  /** Generates hashcode. */
  @Override
  public int hashCode() {
      // Uses the same fields as equals, keeping hash and equality consistent.
      return new HashCodeBuilder(HASH_INITIAL, HASH_MULTIPLIER)
              .append(id)
              .append(user)
              .toHashCode();
  }
  
  /**
   * Returns {@code true} if a challenge is done.
   * 
   * @return {@code true} if the Attempt represents a challenge that is done.
   */
  public boolean isDone() {
    return STATUS_DONE.equals(status);
  }
  
  /**
   * Returns {@code true} if a challenge has been published to facebook.
   * 
   * @return {@code true} if it has been published to facebook, {@code false} 
   * otherwise
   */
  public boolean isFacebookPublished() {
    // notBlankStringOrNull turns a blank timestamp into null, so it counts as not published.
    return facebookPublishedAt != null;
  }
  
  /**
   * Returns {@code true} if the status indicates that the challenge is failed.
   * 
   * @return true if the status indicates that the challenge is failed, 
   *          {@code false} otherwise
   */
  public boolean isFail() {
    return STATUS_FAIL.equals(status);
  }
  
  /**
   * Returns {@code true} if the status indicates that the challenge is
   * incomplete.
   * 
   * @return true if the status of the challenge is incomplete, 
   *         {@code false} otherwise
   */
  public boolean isIncomplete() {
    return STATUS_INCOMPLETE.equals(status);
  }

  /**
   * Returns {@code true} if a challenge has been published to twitter.
   * 
   * @return {@code true} if it has been published to twitter, {@code false} 
   * otherwise
   */
  public boolean isTwitterPublished() {
    return twitterPublishedAt != null;
  }
  
  /**
   * Returns {@code true} if the status of the challenge is waiting.
   * 
   * @return true if the status of the challenge is waiting, 
   *         {@code false} otherwise
   */
  public boolean isWaiting() {
    return STATUS_WAITING.equals(status);
  }
  
  /** {@inheritDoc} */
  @Override
  public String toString() {
      return Attempt.class.getSimpleName() + ':' + id;
  }

  /**
   * Populates this attempt from a JSON object.
   * @param json the JSON object
   * 
   * @throws JSONException 
   *          If the JSON cannot create a valid {@link Attempt}
   */
  @Override
  protected void doPopulate(final JSONObject json)
      throws JSONException {

    // A missing id becomes -1.
    id = json.optLong(ID, ID_NONE);
    answer = JsonFormat.notBlankStringOrNull(json, ANSWER);
    expired = json.optBoolean(EXPIRED, false);
    facebookPublishedAt = 
            JsonFormat.notBlankStringOrNull(
                    json, FACEBOOK_PUBLISHED_AT);
    image = ImageContainer.fromJson(json);
    // Points are kept as a string. optString gives "" when the key is absent.
    points = json.optString(POINTS);
    responseMessage = 
            JsonFormat.notBlankStringOrNull(json, RESPONSE_MESSAGE);
    // An absent status defaults to DONE, so isDone is true for such attempts.
    status = json.optString(STATUS, STATUS_DONE);
    statusUpdatedAt = 
            JsonFormat.notBlankStringOrNull(json, STATUS_UPDATED_AT);
    
    twitterPublishedAt = 
            JsonFormat.notBlankStringOrNull(json, TWITTER_PUBLISHED_AT);
    // A user is required. Without it getJSONObject throws and the whole populate fails.
    user = new User(json.getJSONObject(USER));
    // verified defaults to true when absent.
    verified = json.optBoolean(VERIFIED, true);
    
    // Optional nested objects stay null when absent. A present key holding a non-object value
    // throws.
    if (json.has(BADGE)) {
      badge = new Badge(json.getJSONObject(BADGE));
    }
    
    if (json.has(CHALLENGE)) {
      // A nested challenge may itself hold an attempt, so parsing recurses as deep as the JSON
      // nests.
      challenge = new Challenge(json.getJSONObject(CHALLENGE));
    }
    
    if (json.has(REWARD)) {
      reward = new Reward(json.getJSONObject(REWARD));
    }
  }
}
