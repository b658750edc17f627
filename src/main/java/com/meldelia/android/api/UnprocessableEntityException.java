package com.meldelia.android.api;

import org.json.JSONObject;

/**
 * Thrown when the server returns a {@link HttpStatus#SC_UNPROCESSABLE_ENTITY} HTTP status code and
 * has sent an error entity.
 */
public final class UnprocessableEntityException extends ApiException {

    /**
     * Version 1.
     */
    private static final long serialVersionUID = 864683129342818160L;

    /**
     * Default constructor.
     *
     * @param e to wrap.
     */
    public UnprocessableEntityException(final Throwable e) {
        super(e);
    }

    /**
     * @param errorEntity that was parsed from the message.
     * @param e to wrap.
     */
    public UnprocessableEntityException(final JSONObject errorEntity, final Throwable e) {
        super(errorEntity, e);
    }

}
