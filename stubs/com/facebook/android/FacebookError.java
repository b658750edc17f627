/*
 * Stand-in for the Facebook SDK's FacebookError: an error answered by Facebook.
 */
package com.facebook.android;

/**
 * An error answered by Facebook.
 */
public class FacebookError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the error.
     */
    public FacebookError(final String message) {
        // Only a message; the SDK's FacebookError can also carry an error type and code.
        super(message);
    }
}
