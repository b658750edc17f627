package com.meldelia.android.resources;

import android.content.Context;

import com.meldelia.android.api.ApiConnection;
import com.meldelia.android.models.Notification;

import java.util.ArrayList;

import org.apache.commons.lang.NotImplementedException;

/**
 * Notification Resource.
 */
public final class NotificationResource extends BaseResource<Notification> {

    /**
     * Resource name for "notification."
     */
    public static final String RESOURCE_NAME = "notification";

    /**
     * Top-level URL path for the API call.
     */
    private static final String RESOURCE_PATH = "notifications";

    /**
     * Constructs a new instance using the given connection.
     *
     * @param connection connection to use.
     */
    public NotificationResource(final ApiConnection connection) {
        super(connection);
    }

    /**
     * Constructs a new instance using a default connection for the context.
     *
     * @param context context used to create the connection.
     */
    public NotificationResource(final Context context) {
        super(context);
    }

    /**
     * GET 'notifications'.
     *
     * @return the notifications of the user
     */
    public ArrayList<Notification> findRecent() {
        // Uses the bare top-level path. No user ID is sent in the path or query.
        return getCollection(NotificationResource.RESOURCE_PATH);
    }

    /**
     * GET 'notifications', keeping only those with a recognized source. The filtering is
     * done on the client.
     *
     * @return Notifications that have recognized sources
     */
    public ArrayList<Notification> findRecentKnownTypesOnly() {
        // Always returns a new list, empty if nothing matches. Server order is kept.
        ArrayList<Notification> result = new ArrayList<Notification>();

        ArrayList<Notification> all = findRecent();

        for (Notification notification : all) {
            // Notifications with an unrecognized source are dropped without notice.
            if (notification.hasRecognizedSource()) {
                result.add(notification);
            }
        }

        return result;
    }

    /**
     * Builds the resource
     *
     * @return a new Notification.
     */
    @Override
    protected Notification build() {
        return new Notification();
    }

    /**
     * Single notifications are not supported, so this always throws.
     *
     * @param unused the notification id
     * @param unusedPaths any collection IDs
     *
     * @return nothing, request will not be executed.
     */
    @Override
    protected String getElementPath(final long unused, final long... unusedPaths) {
        // No single-notification path exists, so findById on this resource always throws.
        throw new NotImplementedException();
    }

    /**
     * Returns the resource name.
     *
     * @return the resource name
     */
    @Override
    protected String getResourceName() {
        return NotificationResource.RESOURCE_NAME;
    }
}
