/*
 * Models a plus-one: its id, the visit id, the visited place's name, and the user who gave it.
 * "id" and "user" are required; the visit data is optional.
 */
package com.meldelia.android.models;

import com.meldelia.android.api.JsonFormat;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlusOne extends BaseModel {
    private static final String ID = "id";
    private static final String USER = "user";
    private static final String VISIT = "visit";
    private static final String VISIT_ID = "visit_id";

    public long id;

    public String placeName;

    public User user;

    public long visitId;

    public PlusOne() {
    }

    public PlusOne(final JSONObject source) {
        this.populate(source);
    }

    @Override
    protected void doPopulate(final JSONObject source) throws JSONException {
        this.id = source.getLong(ID);

        // optLong returns 0 when "visit_id" is missing or not a number.
        this.visitId = source.optLong(VISIT_ID);

        JSONObject visit = source.optJSONObject(VISIT);
        // When a visit object is present, its "place" object is required, and only the place name
        // is kept. Without a visit, placeName stays null.
        if (null != visit) {
            JSONObject place = visit.getJSONObject("place");
            this.placeName = JsonFormat.notBlankStringOrNull(place, Place.NAME);
        }

        this.user = new User(source.getJSONObject(USER));
    }
}
