package com.meldelia.android.models;

import com.meldelia.android.api.JsonFormat;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an advance towards a reward. The advance has one of the
 * following states:
 * 
 * <ul>
 * <li>{@link #STATUS_ACTIVE}
 * <li>{@link #STATUS_READY}
 * <li>{@link #STATUS_PAUSED}
 * </ul>
 */
public final class Advance extends BaseModel implements Serializable {
  
  /**
   * HashCodeBuilder rejects even seeds, so both seeds must stay odd and non-zero.
   */
  private static final int HASH_MULTIPLIER = -201636299;

  private static final int HASH_INITIAL = 759800279;

  /** Serial UID. */
  private static final long serialVersionUID = 1800236770158861092L;
  
  /** JSON key. */
  private static final String REDEEMED_MESSAGE = "redeemed_message";
  
  /** JSON key. */
  private static final String POINTS = "points";
  
  /** JSON key. */
  private static final String STATUS = "status";
  
  /** JSON key. */
  private static final String STATUS_MESSAGE = "status_message";
  
  /** JSON key. */
  private static final String ID = "id";
  
  /** Status key. */
  public static final String STATUS_ACTIVE = "ACTIVE";

  /** Status key. */
  public static final String STATUS_PAUSED = "PAUSED";

  /** Status key. */
  public static final String STATUS_READY = "READY";
  
  /** id. */
  public int id;

  /** The redeemed message that will appear when the reward is redeemed. */
  public String redeemedMessage;

  /** Number of points. */
  public int points;

  /** Status. */
  public String status;
  
  /** Status message. */
  public String statusMessage;
  
  /** Public constructor. */
  public Advance() {
    // do nothing.
  }
  
  /**
   * JSON constructor.
   * 
   * @param json the JSON object
   */
  public Advance(final JSONObject json) {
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

    Advance advance = (Advance) obj;

    // Equality uses only id and points. Status and messages are ignored.
    return new EqualsBuilder()
        .append(id, advance.id)
        .append(points, advance.points)
        .isEquals();
  }

  /** Generates hashcode. */
  @Override
  public int hashCode() {
    // Hashes points only, a subset of the equals fields, so equal advances always hash equally.
    return new HashCodeBuilder(HASH_INITIAL, HASH_MULTIPLIER)
        .append(points)
        .toHashCode();
  }
  
  /**
   * Returns {@code true} if the state of the advance is {@link #STATUS_ACTIVE}.
   */
  public boolean isActive() {
    // The comparison is case-sensitive. A null status makes isActive, isPaused and isReady all
    // false.
    return STATUS_ACTIVE.equals(status);
  }
  
  /**
   * Returns {@code true} if the state of the advance is {@link #STATUS_PAUSED}.
   */
  public boolean isPaused() {
    return STATUS_PAUSED.equals(status);
  }
  
  /**
   * Returns {@code true} if the state of the advance is {@link #STATUS_READY}.
   */
  public boolean isReady() {
    return STATUS_READY.equals(status);
  }
  
  /** {@inheritDoc} */
  @Override
  public String toString() {
    // Example: 10 points with status ACTIVE gives "Advance:10 / ACTIVE".
    return Advance.class.getSimpleName() + ':' + points + " / " + status;
  }

  /**
   * Populates this advance from a JSON object.
   * 
   * @param json the input JSON
   * @throws JSONException 
   */
  @Override
  protected void doPopulate(final JSONObject json) 
      throws JSONException {
    id = json.optInt(ID, -1);
    // points and status are required. A missing key throws JSONException, which populate wraps.
    points = json.getInt(POINTS);
    // A blank or missing message becomes null.
    redeemedMessage = JsonFormat.notBlankStringOrNull(json, REDEEMED_MESSAGE);
    status = json.getString(STATUS);
    statusMessage = JsonFormat.notBlankStringOrNull(json, STATUS_MESSAGE);
  }

}
