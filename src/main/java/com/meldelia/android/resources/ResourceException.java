package com.meldelia.android.resources;

import org.apache.commons.lang.exception.NestableRuntimeException;

/**
 * Thrown when a resource cannot be built from the server's response.
 */
public final class ResourceException extends NestableRuntimeException {
    /**
     * Serialization version.
     */
    private static final long serialVersionUID = -4111811279431941896L;

    /**
     * Constructs a new instance of the ResourceException class.
     *
     * @param wrappedThrowable passes the wrapped exception-type to help display what
     * kind of exception caused this exception to be thrown.
     */
    public ResourceException(final Throwable wrappedThrowable) {
        // Unchecked, so the JSON failures wrapped by the resources propagate without being
        // declared.
        super(wrappedThrowable);
    }

    /**
     * Constructs a new instance of the ResourceException class.
     *
     * @param msg Message to pass to the exception.
     * @param wrappedThrowable passes the wrapped exception-type to help display what
     * kind of exception caused this exception to be thrown.
     */
    public ResourceException(final String msg, final Throwable wrappedThrowable) {
        // Keeps both the message and the original cause.
        super(msg, wrappedThrowable);
    }
}
