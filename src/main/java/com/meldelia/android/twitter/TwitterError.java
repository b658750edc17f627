/*
 * An unchecked exception whose message is the callback URL's "error" query value.
 */
package com.meldelia.android.twitter;

/**
 * An error that Twitter's callback named.
 */
public class TwitterError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the error.
     */
    public TwitterError(final String message) {
        super(message);
    }
}
