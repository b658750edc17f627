/*
 * Models one notification whose "source" object has a single key naming the event kind: comment,
 * plus_one or friendship. The value under that key is parsed into the matching model. sourceType
 * keeps the key and source keeps the parsed model. The isSource checks decide the parsing and also
 * let callers branch on the kind. An unknown key is still kept in sourceType while source stays
 * null, and hasRecognizedSource reports this case. Equality and the hash use timestamp and source.
 */
package com.meldelia.android.models;

import com.meldelia.android.api.JsonFormat;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public final class Notification extends BaseModel {
    private static final String SOURCE = "source";
    private static final String SOURCE_TYPE_COMMENT = "comment";
    private static final String SOURCE_TYPE_FRIENDSHIP = "friendship";
    private static final String SOURCE_TYPE_PLUS_ONE = "plus_one";
    private static final String TIMESTAMP = "timestamp";
    private static final String TIMESTAMP_IN_WORDS = "timestamp_in_words";

    private static final int HASH_INITIAL = -2096973687;

    private static final int HASH_MULTIPLIER = -1790382455;

    /**
     * This list must name the same three keys that doPopulate turns into models. Otherwise
     * hasRecognizedSource will disagree with whether source was filled.
     */
    private static final String[] SOURCES_RECOGNIZED = { SOURCE_TYPE_COMMENT,
            SOURCE_TYPE_FRIENDSHIP, SOURCE_TYPE_PLUS_ONE };

    public BaseModel source;

    public String sourceType;

    public String timestamp;

    public String timestampInWords;

    public Notification() {
    }

    public Notification(final JSONObject source) {
        this.populate(source);
    }

    @Override
    public boolean equals(final Object object) {
        boolean equals;

        if (null == object) {
            equals = false;
        } else if (object == this) {
            equals = true;
        } else if (object.getClass() != this.getClass()) {
            equals = false;
        } else {
            Notification rhs = (Notification) object;

            // The fields are appended here in a different order than in hashCode. This does not
            // matter, because both methods use the same pair of fields.
            equals = new EqualsBuilder().append(timestamp, rhs.timestamp)
                    .append(source, rhs.source).isEquals();
        }

        return equals;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(HASH_INITIAL, HASH_MULTIPLIER).append(source).append(timestamp)
                .toHashCode();
    }

    public boolean hasRecognizedSource() {
        // A null sourceType gives false, because the array holds no null entry.
        return ArrayUtils.contains(SOURCES_RECOGNIZED, sourceType);
    }

    public boolean isSourceComment() {
        return SOURCE_TYPE_COMMENT.equals(sourceType);
    }

    public boolean isSourceFriendship() {
        return SOURCE_TYPE_FRIENDSHIP.equals(sourceType);
    }

    public boolean isSourcePlusOne() {
        return SOURCE_TYPE_PLUS_ONE.equals(sourceType);
    }

    @Override
    protected void doPopulate(final JSONObject source) throws JSONException {
        this.timestamp = JsonFormat.notBlankStringOrNull(source, TIMESTAMP);
        this.timestampInWords = JsonFormat.notBlankStringOrNull(source, TIMESTAMP_IN_WORDS);

        // The source object's single key names its type.
        JSONObject sourceObject = source.getJSONObject(SOURCE);
        // This takes the first key of the source object. An empty object makes next() throw
        // NoSuchElementException. With several keys, the result depends on the JSONObject's key
        // order.
        this.sourceType = sourceObject.keys().next();

        // sourceType must be set before this point, because these checks read the field. For
        // example, {"source":{"plus_one":{...}}} gives sourceType "plus_one" and a PlusOne built
        // from the inner object.
        if (isSourceComment()) {
            this.source = new Comment(sourceObject.getJSONObject(SOURCE_TYPE_COMMENT));
        } else if (isSourcePlusOne()) {
            this.source = new PlusOne(sourceObject.getJSONObject(SOURCE_TYPE_PLUS_ONE));
        } else if (isSourceFriendship()) {
            // No branch matches an unknown key, so a newly built Notification keeps source null.
            this.source = new Friendship(sourceObject.getJSONObject(SOURCE_TYPE_FRIENDSHIP));
        }
    }
}
