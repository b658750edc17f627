package com.meldelia.android.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class containing useful methods for POJOs/models.
 */
public abstract class BaseModel {

  /**
   * Populates the model with attributes from a {@link JSONObject JSON object}.
   * 
   * @param json
   *          {@link JSONObject} containing string key-value pairs
   * @throws JsonInitializationException
   *           If the JSON cannot create a valid model
   * @see JSONObject
   */
  public final void populate(final JSONObject json) {
    // JsonInitializationException must stay unchecked, since the JSON constructors call populate
    // without declaring it.
    try {
      // Fields assigned before a failure keep their values. Nothing is rolled back.
      doPopulate(json);
    } catch (JSONException e) {
      throw new JsonInitializationException(e);
    }
  }

  /**
   * Called by {@link #populate(JSONObject)}. Subclasses override this method
   * to specify their JSON population behavior.
   * <p>
   * Implementations should throw a {@link JSONException} if any JSON operation
   * fails for any reason. The caller will wrap this in a new
   * {@link JsonInitializationException} to avoid forcing checked exceptions up
   * multiple levels of the stack.
   * 
   * @param json
   *          Object to populate from.
   * @throws JSONException
   *          If a JSON error occurs.
   * @see #populate(JSONObject)
   */
  protected abstract void doPopulate(JSONObject json) throws JSONException;

}
