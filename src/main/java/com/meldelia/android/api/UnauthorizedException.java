package com.meldelia.android.api;

import org.json.JSONObject;

/**
 * Thrown when the server returns a {@link HttpStatus#SC_UNAUTHORIZED} HTTP status code and has sent
 * an error entity.
 */
public final class UnauthorizedException extends ApiException {

    /**
     * Version 1.
     */
    private static final long serialVersionUID = -2084095872930658412L;

    /**
     * Default constructor.
     *
     * @param e exception to wrap.
     */
    public UnauthorizedException(final Throwable e) {
        super(e);
    }

    /**
     * @param errorEntity that was sent by the server.
     * @param e exception to wrap.
     */
    public UnauthorizedException(final JSONObject errorEntity, final Throwable e) {
        super(errorEntity, e);
    }

}
