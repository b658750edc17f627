package com.meldelia.android.models;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.meldelia.android.api.JsonFormat;
import com.meldelia.android.app.MusicPlayerActivity;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a challenge a user can complete at a place. The
 * {@link #kind} of the challenge tells what kind of challenge it is.
 * <p>
 * If the challenge is part of a {@link Trek}, the trek is present in the
 * object.
 */
public final class Challenge extends BaseModel implements Serializable {
  
  /**
   * Odd, non-zero seeds as HashCodeBuilder requires.
   */
  private static final int HASH_MULTIPLIER = 1193487459;
  
  private static final int HASH_INITIAL = -226747193;
  
  /** Serial UID. */
  private static final long serialVersionUID = 266236437247977522L;
  
  /**
   * Boxed; optLong unboxes it to -1 when the id is absent.
   */
  private static final Long ID_NONE = -1L;
  
  /** JSON key for the trek the challenge is part of. */
  public static final String TREK = "trek";
  
  /** JSON key. */
  public static final String ID = "id";
  
  /** JSON key. */
  public static final String PLACE = "place";
  
  /** JSON key. */
  public static final String ANSWERS = "answers";
  
  /** JSON key. */
  public static final String IS_DEFAULT = "is_default";
  
  /** JSON key. */
  public static final String MULTIMEDIA_URL = "multimedia_url";
  
  /** JSON key. */
  public static final String MULTIMEDIA_CONTENT_TYPE = 
      "multimedia_content_type";
  
  /** JSON key. */
  public static final String DESCRIPTION = "description";
  
  /** JSON key. */
  public static final String IMAGE = "image";
  
  /** JSON key. */
  public static final String KIND = "kind";

  /** Challenge kind. */
  public static final String KIND_CHECKIN = "CHECKIN";

  /** Challenge kind. */
  public static final String KIND_FACEBOOK_CHECKIN = "FACEBOOK_CHECKIN";

  /** Challenge kind. */
  public static final String KIND_OPEN = "OPEN";

  /** Challenge kind. */
  public static final String KIND_QR = "QR";

  /** Challenge kind. */
  public static final String KIND_SPECIFIC = "SPECIFIC";

  /** Challenge kind. */
  public static final String KIND_PHOTO = "PHOTO";

  /** Challenge kind. */
  public static final String KIND_SOCIAL_CHECKIN = "SOCIAL_CHECKIN";
  
  /** JSON key. */
  public static final String POINTS = "points";
  
  /** JSON key. */
  public static final String TITLE = "title";
  
  /** JSON key. */
  public static final String ATTEMPT = "attempt";
  
  /** attempt. */
  public Attempt attempt;

  /** description. */
  public String description;

  /** id. */
  public long id;

  /** image. */
  public ImageContainer image;

  /** whether or not the challenge is "default". */
  public boolean isDefault;

  /** Challenge kinds. */
  public String kind;

  /** multmedia url. */
  public String multimediaUrl;

  /** multimedia content type. */
  public String multimediaContentType;

  /** place. */
  public Place place;

  /** points. */
  public int points;

  /** title. */
  public String title;
  
  /** trek. */
  public transient Trek trek;
  
  /** Public constructor. */
  public Challenge() {
    // do nothing.
  }
  
  /** 
   * JSON object constructor.
   * 
   * @param json the JSON object.
   */
  public Challenge(final JSONObject json) {
    populate(json);
  }

  /**
   * Returns {@code true} if the Challenge can be attempted by the current user,
   * {@code false} otherwise.
   */
  public boolean canBeAttempted() {
    // An unexpired attempt that is DONE, FAIL or WAITING blocks a new attempt. Any other status
    // also blocks, unless it is INCOMPLETE.
    return (attempt == null  // User has never attempted this challenge before.
        || attempt.expired   // Attempts can only be performed multiple times if
        // they were expired
        || attempt.isIncomplete());
  }
  
  /** Equality method. */
  @Override
  public boolean equals(final Object obj) {
    if (obj == null) { return false; }
    if (obj == this) { return true; }
    if (obj.getClass() != getClass()) {
      return false;
    }
    Challenge challenge = (Challenge) obj;
    return new EqualsBuilder()
      .append(id, challenge.id)
      .append(description, challenge.description)
      .append(kind, challenge.kind)
      .append(points, challenge.points)
      .append(title, challenge.title)
      .isEquals();
  }
  
  /**
   * Gets a label for points that can be displayed onscreen.
   * 
   * @param verified true to display the challenge's points, false to display 0
   * @return the display label
   */
  public String getPointsDisplay(final boolean verified) {
    // Example with 50 points: verified gives "+50", unverified gives "+0", and a social check-in
    // gives "×50".
    String pointsDisplay = verified ? String.valueOf(points) : "0"; 
    if (KIND_SOCIAL_CHECKIN.equals(kind)) {
      pointsDisplay = '\u00D7' + pointsDisplay;
    } else {
      pointsDisplay = '+' + pointsDisplay;
    }
    return pointsDisplay;
  }
  
  /**
   * Creates a new Intent to view multimedia associated with the challenge.
   * Audio content is opened in {@link MusicPlayerActivity}.
   * 
   * @param context the current context.
   * @return the intent to view the Uri, or {@code null} if the challenge has
   *         no multimedia.
   */
  public Intent getMultimediaIntent(final Context context) {
    Intent intent = null;
    
    // Both the URL and the content type are needed. If either is missing, no intent is built and
    // null is returned.
    if (multimediaUrl != null && multimediaContentType != null) {

      // The prefix test is case-sensitive. "audio/mpeg" opens MusicPlayerActivity, while
      // "video/mp4" uses ACTION_VIEW.
      if (StringUtils.startsWith(multimediaContentType, "audio")) {
        /*
         * If it is an audio file, create an intent to our own player.
         */
        intent = new Intent(context, MusicPlayerActivity.class);
      } else {
        intent = new Intent(Intent.ACTION_VIEW);
      }
      
      // Data and type are set together because Intent.setData alone clears any type already set.
      intent.setDataAndType(
          Uri.parse(multimediaUrl), multimediaContentType);
    }
    
    return intent;
  }
  
  /**
   * Returns true if the user has already done this challenge.
   * @return true if the user already did this challenge or false otherwise
   */
  public boolean isPreviouslyDone() {
    // Only a DONE attempt counts. FAIL, WAITING and INCOMPLETE do not.
    return (attempt != null && attempt.isDone());
  }
  
  /** Generates hashcode. */
  @Override
  public int hashCode() {
      // Hashes id, description, kind, title and points.
      return new HashCodeBuilder(HASH_INITIAL, HASH_MULTIPLIER).
          append(id).
          append(description).
          append(kind).
          append(title).
          append(points).
          toHashCode();
  }
  
  /**
   * Returns {@code true} if this is a check-in challenge.
   * 
   * @return {@code true} if this is a check-in challenge.
   */
  public boolean isCheckin() {
    return KIND_CHECKIN.equals(kind);
  }
  
  /**
   * Returns {@code true} if this is a facebook checkin challenge.
   * 
   * @return {@code true} if this is a Facebook check-in challenge
   */
  public boolean isFacebookCheckin() {
    return KIND_FACEBOOK_CHECKIN.equals(kind);
  }
  
  /**
   * Returns {@code true} if this is an open challenge.
   * 
   * @return {@code true} if this is an open challenge.
   */
  public boolean isOpen() {
    return KIND_OPEN.equals(kind);
  }
  
  /**
   * Returns {@code true} if this is a photo challenge.
   * 
   * @return {@code true} if this is a photo challenge.
   */
  public boolean isPhoto() {
    return KIND_PHOTO.equals(kind);
  }
  
  /**
   * Returns {@code true} if this is a QR Challenge.
   * 
   * @return {@code true} if this is a QR challenge.
   */
  public boolean isQr() {
    return KIND_QR.equals(kind);
  }
  
  /**
   * Returns {@code true} if this is a social check-in challenge, whose points
   * {@link Challenge#getPointsDisplay(boolean)} displays as a multiplier.
   * 
   * @return {@code true} if this is a social check-in challenge.
   */
  public boolean isSocialCheckin() {
    return KIND_SOCIAL_CHECKIN.equals(kind);
  }
  
  /** {@inheritDoc} */
  @Override
  public String toString() {
    return Challenge.class.getSimpleName() + ':' + id;
  }

  /**
   * Populates this challenge from a JSON object.
   * 
   * @param json
   *          The JSON object.
   * 
   * @throws JSONException 
   *          If the JSON cannot create a valid {@link Challenge}
   */
  @Override
  protected void doPopulate(final JSONObject json) 
      throws JSONException {
    
    // A missing id becomes -1.
    id = json.optLong(ID, ID_NONE);
    
    description = JsonFormat.notBlankStringOrNull(json, DESCRIPTION);
    image = ImageContainer.fromJson(json);
    // is_default defaults to true when absent.
    isDefault = json.optBoolean(IS_DEFAULT, true);
    // kind, title and place are required. A missing key throws and fails the whole populate.
    kind = json.getString(KIND);
    
    multimediaContentType = JsonFormat.notBlankStringOrNull(
        json, MULTIMEDIA_CONTENT_TYPE);
    multimediaUrl = JsonFormat.notBlankStringOrNull(json, MULTIMEDIA_URL);
    
    title = json.getString(TITLE);
    place = new Place(json.getJSONObject(PLACE));
    // Missing points become 0, shown as "+0".
    points = json.optInt(POINTS, 0);

    if (json.has(ATTEMPT)) { 
      JSONObject attemptJson = json.getJSONObject(ATTEMPT);      
      // A nested attempt needs its own user object, or this throws.
      attempt = new Attempt(attemptJson);      
    }
    
    if (json.has(TREK)) {
      JSONObject trekJson = json.getJSONObject(TREK);
      // trek is transient, so it is null after deserialization.
      trek = new Trek(trekJson);
    }
  }
}
