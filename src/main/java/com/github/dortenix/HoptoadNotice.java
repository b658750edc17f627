/*
 * Turns a Throwable into plain strings for an error report: the thrown object's fully qualified
 * class name, its message and one string per stack frame, plus the environment text that the
 * caller passes in. The constructor takes every value once, and the accessors only read them
 * afterwards.
 */
package com.github.dortenix;

import java.util.ArrayList;
import java.util.List;

/**
 * An error report: the error's class, message and backtrace, and where it happened.
 */
public class HoptoadNotice {

    private final String mEnvironment;

    private final String mErrorClass;

    private final String mErrorMessage;

    private final List<String> mBacktrace = new ArrayList<String>();

    /**
     * @param environment where the error happened.
     * @param error the error.
     */
    public HoptoadNotice(final String environment, final Throwable error) {
        mEnvironment = environment;
        mErrorClass = error.getClass().getName();
        // This may be null when the throwable was made without a message.
        mErrorMessage = error.getMessage();
        for (final StackTraceElement element : error.getStackTrace()) {
            mBacktrace.add(element.toString());
        }
    }

    public String environment() {
        return mEnvironment;
    }

    public String errorClass() {
        return mErrorClass;
    }

    public String errorMessage() {
        return mErrorMessage;
    }

    public List<String> backtrace() {
        // The list is returned as it is held, so a caller that edits it changes this notice's
        // backtrace.
        return mBacktrace;
    }
}
