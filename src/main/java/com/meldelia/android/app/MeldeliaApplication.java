/*
 * Holds app-wide services on the Application object. One static image cache is built lazily, backs
 * loadWebImage and list adapters, and is dropped at log-out. One location listener is registered
 * with the system only while at least one observer wants updates. Errors are sent through a
 * notifier and tagged with the user agent string. getUserAgent and getNetworkOperatorHeaderValue
 * give the device values.
 */
package com.meldelia.android.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.github.dortenix.HoptoadNotice;
import com.github.dortenix.HoptoadNotifier;
import com.github.dortenix.HoptoadNotify;
import com.meldelia.android.location.GlobalLocationListener;
import com.meldelia.android.location.LocationObserver;
import com.meldelia.android.thumbnail.BetterSimpleWebImageCache;
import com.meldelia.android.thumbnail.BetterThumbnailBus;
import com.meldelia.android.thumbnail.BetterThumbnailMessage;

/**
 * The application: the device's location, the shared web image cache, error reports and the
 * values that every API request sends about the device.
 */
public class MeldeliaApplication extends Application {

    /**
     * The analytics key of the app.
     */
    public static final String ANALYTICS_API_KEY = "meldelia-android";

    /**
     * Sent as x-device-model with every API request.
     */
    public static final String HEADER_DEVICE_MODEL_VALUE = Build.MANUFACTURER + " " + Build.MODEL;

    private static final String TAG = MeldeliaApplication.class.getName();

    /**
     * The bus key of the images that {@link #loadWebImage} asks for.
     */
    private static final String WEB_IMAGE_KEY = "loadWebImage";

    /**
     * This field is read and written only inside the synchronized static methods, so building and
     * dropping the cache never interleave.
     */
    private static BetterSimpleWebImageCache<BetterThumbnailBus, BetterThumbnailMessage> sThumbnailCache;

    private final GlobalLocationListener mLocationListener = new GlobalLocationListener();

    private final HoptoadNotify mNotifier = new HoptoadNotifier();

    /**
     * This flag is true while mLocationListener is registered with the LocationManager, which
     * keeps register and unregister from running twice in a row.
     */
    private boolean mLocationRegistered;

    /**
     * @return the shared image cache, made anew after {@link #removeThumbnailCache()}.
     */
    public static synchronized BetterSimpleWebImageCache<BetterThumbnailBus, BetterThumbnailMessage> getThumbnailCache() {
        if (sThumbnailCache == null) {
            final BetterThumbnailBus bus = new BetterThumbnailBus();
            sThumbnailCache = new BetterSimpleWebImageCache<BetterThumbnailBus, BetterThumbnailMessage>(bus);
            // The receiver is built from the new cache, so it can only be registered after the
            // cache exists. Images asked for under WEB_IMAGE_KEY go to it.
            bus.register(WEB_IMAGE_KEY, BetterThumbnailMessage.showingReceiver(sThumbnailCache));
        }
        return sThumbnailCache;
    }

    /**
     * Drops the shared image cache and its images.
     */
    public static synchronized void removeThumbnailCache() {
        if (sThumbnailCache != null) {
            // The cache is cleared before the field is nulled, so a caller still holding the old
            // cache finds it empty. The next getThumbnailCache call builds a new cache with its
            // own bus.
            sThumbnailCache.clear();
            sThumbnailCache = null;
        }
    }

    /**
     * Forgets the signed-in user and opens the first screen with no history behind it. May be
     * called from any thread.
     *
     * @param activity the current activity, which is finished.
     */
    public static void logOutAndClearHistory(final Activity activity) {
        Preferences.removeAuthTokenAndUserId(activity);
        Preferences.removeGettingStartedChallengeStates(activity);
        Preferences.removeNotificationState(activity);
        // Dropping the cache here means the next user's images start from an empty cache.
        removeThumbnailCache();

        // NEW_TASK with CLEAR_TASK removes every activity in the task, so Back cannot return to a
        // signed-in screen.
        activity.startActivity(new Intent(activity, RegisterActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity.finish();
    }

    /**
     * @return the last accepted location of any age, or null.
     */
    public Location getLastKnownLocation() {
        return mLocationListener.getLastKnownLocation();
    }

    /**
     * @return the last accepted location when it is at most five minutes old, else null.
     */
    public Location getLastKnownLocationInTimeThreshold() {
        return mLocationListener.getLastKnownLocationInTimeThreshold();
    }

    /**
     * Tells the observer of new locations, listening to the device while any observer wants them.
     * Call on the main thread.
     *
     * @param observer the observer.
     */
    public void requestLocationUpdates(final LocationObserver observer) {
        // Only the first observer registers the listener with the system; later observers just
        // join the listener that is already registered.
        mLocationListener.addObserver(observer);
        if (!mLocationRegistered) {
            mLocationRegistered = true;
            mLocationListener.register(getLocationManager());
        }
    }

    /**
     * Stops telling the observer of locations, and stops listening to the device when no observer
     * is left. Call on the main thread.
     *
     * @param observer the observer.
     */
    public void removeLocationUpdates(final LocationObserver observer) {
        // The timeout check is stopped even for an observer that was never added.
        observer.stopTimeoutCheck();
        mLocationListener.deleteObserver(observer);
        // The listener is unregistered only when this removal leaves no observers; removing an
        // observer that was never added leaves the count, and the registration, as they were.
        if (mLocationRegistered && mLocationListener.countObservers() == 0) {
            mLocationRegistered = false;
            mLocationListener.unregister(getLocationManager());
        }
    }

    /**
     * Reports an error to the error service. Never throws; a null error is ignored.
     *
     * @param t the error.
     */
    public void remotelyLogError(final Throwable t) {
        if (t == null) {
            return;
        }
        // Catching Throwable keeps a failure while building the user agent, the notice or the
        // report from raising a new error during error handling.
        try {
            mNotifier.notify(new HoptoadNotice(getUserAgent(), t));
        } catch (final Throwable e) {
            Log.e(TAG, "Could not report an error.", e);
        }
    }

    /**
     * @return the app's name and version, and the device's Android version and model.
     */
    public String getUserAgent() {
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            version = "unknown";
        }
        // For example, versionName V, release R and model value M give "Meldelia/V (Android R;
        // M)".
        return String.format("Meldelia/%s (Android %s; %s)", version, Build.VERSION.RELEASE,
                HEADER_DEVICE_MODEL_VALUE);
    }

    /**
     * @return the name of the mobile network operator, empty when there is none.
     */
    public String getNetworkOperatorHeaderValue() {
        final String name = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
                .getNetworkOperatorName();
        // This method never returns null, so callers can use the value directly.
        return name == null ? "" : name;
    }

    /**
     * Shows a web image in an image view: the placeholder until the image is fetched. A null URL
     * leaves the placeholder.
     *
     * @param host the activity showing the image.
     * @param parent the view holding the image view.
     * @param imageViewId the image view's id.
     * @param url the image's URL, or null.
     * @param placeholderResId the placeholder image.
     */
    public void loadWebImage(final Activity host, final View parent, final int imageViewId,
            final String url, final int placeholderResId) {
        final ImageView image = (ImageView) parent.findViewById(imageViewId);
        // The URL is set as the view's tag, null included, before anything is shown, so the view
        // always records the image it now wants.
        image.setTag(url);
        if (url == null) {
            image.setImageResource(placeholderResId);
        } else {
            // Going through getThumbnailCache rebuilds the cache here if log-out dropped it.
            BetterThumbnailMessage.showCachedOrFetch(getThumbnailCache(), WEB_IMAGE_KEY, image, url,
                    placeholderResId);
        }
    }

    private LocationManager getLocationManager() {
        return (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }
}
