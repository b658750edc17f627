/*
 * Models a comment parsed from a JSON object. The JSON constructor calls the inherited populate,
 * which runs doPopulate and rethrows any JSONException as JsonInitializationException. Equality
 * and hashing both use only id and user, so two comments with the same id and user are equal even
 * if their content differs.
 */
package com.meldelia.android.models;

import com.meldelia.android.api.JsonFormat;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a comment a user makes at a place.
 */
public final class Comment extends BaseModel implements Serializable {
  
  /**
   * HashCodeBuilder rejects even seeds and multipliers, so both of these constants must stay odd.
   */
  private static final int HASH_MULTIPLIER = -1404640785;
  
  private static final int HASH_INITIAL = -1419706021;
  
  /** Serial UID. */
  private static final long serialVersionUID = -4646605743500024928L;
  
  /** JSON key. */
  public static final String ID = "id";
  
  /** JSON key. */
  public static final String CONTENT = "content";
  
  /** JSON key. */
  private static final String USER = "user";
  
  /** JSON key. */
  private static final String VISIT = "visit";
  
  /** JSON key. */
  private static final String CREATED_AT_TIME_AGO_IN_WORDS = 
      "created_at_time_ago_in_words";
  
  /** id. */
  public long id;

  /** timestampInWords. */
  public String timestampInWords;

  /** placeName. */
  public String placeName;

  /** content. */
  public String content;
  
  /** user. */
  public User user;

  /** visitId. */
  public long visitId;

  /** Public constructor. */
  public Comment() {
    // do nothing.
  }

  /**
   * JSON object constructor.
   * 
   * @param json the JSON object.
   */
  public Comment(final JSONObject json) {
    // If the id, user or timestamp key is missing, this throws JsonInitializationException, and
    // the fields set before the failure keep their values.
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

    Comment comment = (Comment) obj;

    return new EqualsBuilder()
      .append(id, comment.id)
      .append(user, comment.user)
      .isEquals();
  }

  /** Generates hashcode. */
  @Override
  public int hashCode() {
    return new HashCodeBuilder(HASH_INITIAL, HASH_MULTIPLIER)
      .append(id)
      .append(user)
      .toHashCode();
  }

  /** {@inheritDoc} */
  @Override
  protected void doPopulate(final JSONObject json) 
      throws JSONException {
    // The id is required here: getLong throws when the key is absent.
    id = json.getLong(ID);
    user = new User(json.getJSONObject(USER));
    content = JsonFormat.notBlankStringOrNull(json, CONTENT);
    // The visit is optional. Without it, visitId stays 0 and placeName stays null.
    JSONObject visit = json.optJSONObject(VISIT);
    
    if (visit != null) {
      visitId = visit.optLong("id");
      placeName = JsonFormat.notBlankStringOrNull(
          visit.optJSONObject("place"), "name"); 
    }

    // The timestamp is read last, so a missing key fails only after the id, user, content and
    // visit fields are already set.
    timestampInWords = json.getString(CREATED_AT_TIME_AGO_IN_WORDS);

  }

}
