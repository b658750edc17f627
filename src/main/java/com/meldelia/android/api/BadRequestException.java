package com.meldelia.android.api;

import org.json.JSONObject;

/**
 * A malformed or invalid requests.
 */
public final class BadRequestException extends ApiException {

    /**
     * @see java.io.Serializable
     */
    private static final long serialVersionUID = -8233972677687144659L;

    /**
     * Constructs a new {@link BadRequestException}.
     * 
     * @param exception The root exception that caused this {@link ApiException}
     *            .
     */
    public BadRequestException(final Throwable exception) {
        // When built from a cause alone, userMessage stays null.
        super(exception);
    }

    /**
     * Constructor
     * 
     * @param errorJson the {@link JSONObject} representing the API http
     *            response data, if available
     * @param e the underlying cause
     */
    public BadRequestException(final JSONObject errorJson, final Throwable e) {
        // The message and userMessage come from the trimmed "error" field of errorJson, exactly as
        // in ApiException.
        super(errorJson, e);
    }
}
