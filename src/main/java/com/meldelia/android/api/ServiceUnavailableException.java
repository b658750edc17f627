package com.meldelia.android.api;

import org.json.JSONObject;

/**
 * Thrown when the server returns a {@link HttpStatus#SC_SERVICE_UNAVAILABLE} HTTP status code and
 * has sent an error entity.
 */
public final class ServiceUnavailableException extends ApiException {

    /**
     * Version 1.
     */
    private static final long serialVersionUID = -7839920766371522096L;

    /**
     * Default constructor.
     *
     * @param e exception to wrap.
     */
    public ServiceUnavailableException(final Throwable e) {
        // For failures where no server error entity is available.
        super(e);
    }

    /**
     * @param errorEntity that was sent by the server.
     * @param e exception to wrap.
     */
    public ServiceUnavailableException(final JSONObject errorEntity, final Throwable e) {
        // When built from JsonFormat, errorEntity is never null. It is empty if the body was not
        // JSON.
        super(errorEntity, e);
    }

}
