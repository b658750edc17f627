/*
 * Stand-in for the Facebook SDK's DialogError: a sign-in dialog that failed to load.
 */
package com.facebook.android;

/**
 * A failed sign-in dialog.
 */
public class DialogError extends Throwable {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed.
     */
    public DialogError(final String message) {
        // Only a message; the SDK's DialogError also takes an error code and the failing URL.
        super(message);
    }
}
