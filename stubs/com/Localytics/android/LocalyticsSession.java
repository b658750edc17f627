/*
 * Plain stand-in for the Localytics analytics service: it sends nothing and only logs what it is
 * told, so that the screens that tag events run.
 */
package com.Localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * An analytics session that logs its events.
 */
public class LocalyticsSession {

    private static final String TAG = "LocalyticsSession";

    /**
     * @param appContext the application context.
     * @param appKey the analytics application key.
     */
    public LocalyticsSession(final Context appContext, final String appKey) {
        // The app key goes unused here.
        Log.d(TAG, "session for " + appContext.getPackageName());
    }

    /** Opens the session. */
    public void open() {
        Log.d(TAG, "open");
    }

    /** Closes the session. */
    public void close() {
        Log.d(TAG, "close");
    }

    /** Would upload the closed sessions. */
    public void upload() {
        // Only logs; the Localytics library's upload sends the stored sessions to Localytics.
        Log.d(TAG, "upload");
    }

    /**
     * @param event the event's name.
     */
    public void tagEvent(final String event) {
        Log.d(TAG, "event " + event);
    }

    /**
     * @param event the event's name.
     * @param attributes the event's attributes.
     */
    public void tagEvent(final String event, final Map<String, String> attributes) {
        Log.d(TAG, "event " + event + " " + attributes);
    }
}
