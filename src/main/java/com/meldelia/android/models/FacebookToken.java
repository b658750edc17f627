package com.meldelia.android.models;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a Facebook Token Request / Response. This is the Facebook OAuth
 * code required to obtain a token associated with a user.
 */
public final class FacebookToken extends BaseModel {
  
  /**
   * Odd, non-zero seeds as HashCodeBuilder requires.
   */
  private static final int HASH_MULTIPLIER = 1484604873;
  
  private static final int HASH_INITIAL = 1535354539;
  
  /** JSON key. */
  public static final String FACEBOOK_TOKEN = "facebook_token";
  
  /** JSON key. */
  public static final String USER_ID = "user_id";
  
  /** JSON key. */
  public static final String FACEBOOK_CODE = "facebook_code";
  
  /** FacebookCode. */
  public String facebookCode;

  /** Public constructor. */
  public FacebookToken() {
      // do nothing.
  }
  
  /**
   * JSON constructor.
   * @param json
   *          The JSON object.
   */
  public FacebookToken(final JSONObject json) {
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
      
      FacebookToken otherAuth = (FacebookToken) obj;
      
      // Equality uses the code alone.
      return new EqualsBuilder()
        .append(this.facebookCode, otherAuth.facebookCode)
        .isEquals();
     
  }
  
  /** {@inheritDoc} */
  @Override
  protected void doPopulate(final JSONObject json)
      throws JSONException {
      // A missing code becomes "", not null, so two tokens without a code are equal.
      this.facebookCode = json.optString(
          FACEBOOK_CODE, "");
  }

  /** Generates hashcode. */
  @Override
  public int hashCode() {
    return new HashCodeBuilder(HASH_INITIAL, HASH_MULTIPLIER).
            append(facebookCode).
            toHashCode();
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
      // The string includes the raw code, so it appears wherever the object is printed.
      return FacebookToken.class.getSimpleName() + ':' + facebookCode;
  }
}
