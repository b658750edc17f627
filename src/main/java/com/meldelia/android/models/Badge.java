package com.meldelia.android.models;

import com.meldelia.android.api.JsonFormat;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a badge the user can earn by doing an attempt.
 */
public final class Badge extends BaseModel implements Serializable {
  
  /**
   * Odd, non-zero seeds as HashCodeBuilder requires.
   */
  private static final int HASH_MULTIPLIER = 2042564287;
  
  private static final int HASH_INITIAL = 233271013;
  
  /** Serial UID. */
  private static final long serialVersionUID = 501620847908837618L;
  
  /** JSON key. */
  public static final String CHALLENGE = "challenge";
  
  /** JSON key. */
  public static final String ID = "id";
  
  /** JSON key. */
  public static final String NAME = "name";
  
  /** JSON key. */
  public static final String DESCRIPTION = "description";
  
  /** Public constructor. */
  public Badge() {
    // do nothing.
  }
  
  /**
   * JSON object constructor.
   * 
   * @param json the JSON object
   */
  public Badge(final JSONObject json) {
    populate(json);
  }

  /** image. */
  public ImageContainer image;

  /** name. */
  public String name;

  /** description. */
  public String description;

  /** id. */
  public long id;
  
  /** challenge. */
  public transient Challenge challenge;
  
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
    
    Badge badge = (Badge) obj;
    
    // Equality uses id and name. The linked challenge is ignored.
    return new EqualsBuilder()
      .append(id, badge.id)
      .append(name, badge.name)
      .isEquals();
  }

  /** Generates hashcode. */
  @Override
  public int hashCode() {
    return new HashCodeBuilder(HASH_INITIAL, HASH_MULTIPLIER).
      append(id).
      append(name).
      toHashCode();
  }
  
  /** {@inheritDoc} */
  @Override
  public String toString() {
    return Badge.class.getSimpleName() + ':' + id;
  }

  /**
   * Populates this badge from a JSON object.
   * 
   * @param json the JSON object
   * 
   * @throws JSONException 
   *          If the JSON cannot create a valid {@link Badge}
   */
  @Override
  protected void doPopulate(final JSONObject json)
      throws JSONException {

    // A missing id becomes Long.MIN_VALUE, not the -1 the other models use.
    id = json.optLong(ID, Long.MIN_VALUE);
    description = JsonFormat.notBlankStringOrNull(json, DESCRIPTION);
    // name is required. A missing key throws.
    name = json.getString(NAME);
    image = ImageContainer.fromJson(json);

    // challenge is transient, so it is dropped when a Badge is serialized and is null afterwards.
    if (json.has(CHALLENGE)) {
      challenge = new Challenge(json.getJSONObject(CHALLENGE));
    }
  }
}
