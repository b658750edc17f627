/*
 * An unchecked exception that carries an external storage failure as its cause, so callers need
 * not declare it.
 */
package com.meldelia.android.app;

/**
 * The external storage could not be written or read, e.g. for a photo taken for upload.
 */
public class ExternalStorageException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param cause the storage error.
     */
    public ExternalStorageException(final Throwable cause) {
        super(cause);
    }
}
