package com.meldelia.android.api;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.NestableRuntimeException;
import org.json.JSONObject;

/**
 * API-specific exception type.
 */
public class ApiException extends NestableRuntimeException {
    /**
     * @see java.io.Serializable
     */
    private static final long serialVersionUID = 8075231053960849230L;

    /**
     * The User message string.
     */
    public String userMessage = null;

    /**
     * Constructs a new {@link ApiException}.
     * 
     * @param e the exception to base this newly thrown exception.
     */
    public ApiException(final Throwable e) {
        // userMessage stays null when only a cause is given.
        super(e);
    }

    /**
     * Constructor
     * 
     * @param errorJson the JSON object returned by the failed API call
     * @param e the underlying cause
     */
    public ApiException(final JSONObject errorJson, final Throwable e) {
        // errorJson must not be null. Both the message and userMessage become the trimmed "error"
        // field, or "" when it is missing or blank.
        super(StringUtils.trimToEmpty(errorJson.optString("error", "")), e);
        userMessage = StringUtils.trimToEmpty(errorJson.optString("error", ""));
    }
}
