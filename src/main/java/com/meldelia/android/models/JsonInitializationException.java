package com.meldelia.android.models;

import org.apache.commons.lang.exception.NestableRuntimeException;

/**
 * Thrown when creating or initializing a {@link BaseModel} from JSON.
 */
public final class JsonInitializationException extends NestableRuntimeException {
    private static final long serialVersionUID = 1291529523620553012L;

    /**
     * @see NestableRuntimeException#NestableRuntimeException(Throwable) More info.
     * @param cause the thrown error
     */
    public JsonInitializationException(final Throwable cause) {
        // As a runtime exception it can leave a constructor that parses JSON without a throws
        // clause, with the original error kept as the cause.
        super(cause);
    }

    /**
     * @see NestableRuntimeException#NestableRuntimeException(String, Throwable) More info.
     * @param message message text
     * @param cause the thrown error
     */
    public JsonInitializationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
