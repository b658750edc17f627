package com.meldelia.android.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Date;
import java.util.List;
import java.util.Observable;

/**
 * LocationListener implementation that filters inaccurate locations.
 */
public final class GlobalLocationListener extends Observable implements
    LocationListener {
  
  /** Whether real location updates are used. */
  private static final boolean USE_REAL_LOCATION = true;
  
  /** Latitude value for a fake location. */
  private static final double FAKE_LATITUDE = 42.340616;
  
  /** Longitude value for a fake location. */
  private static final double FAKE_LONGITUDE = -71.068017;
  
  /** The location update minimum time (in milliseconds). */
  private static final long LOCATION_UPDATE_MIN_TIME = 0;
  
  /** The location update minimum distance. */
  private static final long LOCATION_UPDATE_MIN_DISTANCE = 0;
  
  /** 
   * The location update time threshold (in milliseconds). 
   */
  private static final long LOCATION_UPDATE_TIME_THRESHOLD = 1000 * 60 * 5;
  
  /**
   * How much less accurate a new location may be than the last one and still
   * be accepted.
   */
  private static final double ACCURACY_DIFFERENCE_THRESHOLD = 25;
  
  /**
   * Time threshold (60s) after which the last location is considered
   * obsolete and a newer one is taken even with worse accuracy. 
   */
  private static final long TIME_THRESHOLD_TAKE_ANY_FRESHER = 
    1000 * 60;
 
  
  /** The last significantly-updated location. */
  private Location mLastLocation = null;
  
  /** Public constructor. */
  public GlobalLocationListener() {
    // do nothing.
  }
  
  /**
   * Retrieves the last known location of the device only if that location is
   * within the global user location time threshold,
   * {@code LOCATION_UPDATE_TIME_THRESHOLD}.
   * 
   * @see #getLastKnownLocation()
   * @see #LOCATION_UPDATE_TIME_THRESHOLD
   * @return the last known location of the device if it is within
   *         {@code LOCATION_UPDATE_TIME_THRESHOLD}, or {@code null} if it is
   *         not.
   */
  public Location getLastKnownLocationInTimeThreshold() {
    // Null until a first location has been accepted; the null check below keeps isInTimeThreshold
    // from being called on it.
    Location location = getLastKnownLocation();
    
    // A cached fix older than LOCATION_UPDATE_TIME_THRESHOLD (5 * 60 * 1000 = 300000 ms) is hidden
    // from callers but stays stored.
    if (location != null && isInTimeThreshold(location)) {
      return location;
    } else {
      return null;
    }
  }
  
  /**
   * Retrieves the last known location of the device, regardless of how old it
   * is.
   *   
   * @return the last known location of the device
   */
  public Location getLastKnownLocation() {
    return mLastLocation;
  }
  
  /** {@inheritDoc} */
  @Override
  public void onLocationChanged(final Location newLocation) {
    // Updates from providers go through the same filter as the cached fixes read in register.
    updateLocation(newLocation);
  }
  
  /** {@inheritDoc} */
  @Override
  public void onProviderDisabled(final String provider) {
    // do nothing...
  }
  
  /** {@inheritDoc} */
  @Override
  public void onProviderEnabled(final String provider) {
    // do nothing...
  }
  
  /** {@inheritDoc} */
  @Override
  public void onStatusChanged(final String provider, final int status, 
      final Bundle extras) {
    // do nothing...
  }
  
  /**
   * Sets the location listener to the LocationManager so that it can begin
   * listening for location changes.
   * 
   * @param locationManager the LocationManager in question.
   */
  public void register(final LocationManager locationManager) {
    // Get best last location measurement

    List<String> providers = locationManager.getProviders(true);

    // Cached fixes are read first so mLastLocation and the observers get a location before any
    // fresh update arrives. getLastKnownLocation may return null, which updateLocation ignores.
    for (String provider : providers) {
      if (locationManager.isProviderEnabled(provider)) {
        Location best = locationManager.getLastKnownLocation(provider);
        updateLocation(best);
      }

      // A minimum time and distance of 0 deliver every fix the provider reports, so all filtering
      // happens in updateLocation.
      locationManager.requestLocationUpdates(provider,
          GlobalLocationListener.LOCATION_UPDATE_MIN_TIME,
          GlobalLocationListener.LOCATION_UPDATE_MIN_DISTANCE, 
          this);
    }
  }
  
  /**
   * Stops listening for location changes on the location manager.
   * 
   * @param locationManager the manager in question 
   */
  public void unregister(final LocationManager locationManager) {
    // Removes this listener from every provider it was registered with in register.
    locationManager.removeUpdates(this);
  }
  
  /**
   * Helper function. Return true if the passed in location is more accurate
   * than the last location or, if it is close enough and the last location
   * is too old. Note that if the passed in location has no accuracy info
   * and the last one does, we have to say it's not more accurate than.
   */
  private boolean hasGoodAccuracy(Location newLocation) {
    // With no previous location, or one without accuracy, there is nothing to compare against and
    // any new location passes.
    if (mLastLocation != null && mLastLocation.hasAccuracy()) {
      if (newLocation.hasAccuracy()) {
        // Accuracy is a radius, so larger means worse. Example: last 10, new 30 gives 30 - 25 = 5
        // < 10, accepted. New 40 gives 15, rejected unless it is more than 60000 ms newer than the
        // last.
        if (newLocation.getAccuracy()
            - ACCURACY_DIFFERENCE_THRESHOLD < mLastLocation.getAccuracy()
            || newLocation.getTime() - mLastLocation.getTime() 
                  > TIME_THRESHOLD_TAKE_ANY_FRESHER) {
          // This one is either close or sufficiently newer, so let's take it.
          return true;
        } else {
          // Don't want an inaccurate update.
          return false;
        }        
      } else { 
        // The new location has no accuracy info.
        return false;
      }
    } else {
      // Reached when there is no last location or it has no accuracy.
      return true;
    }
  }
  
  
  /**
   * Helper function. Return true if this location is better than the current
   * best one, considering both accuracy and time.
   */
  private boolean isBetterThanLast(Location newLocation) {
    // Only called once mLastLocation is non-null. The new fix must be at most 5 minutes old. It is
    // then taken if its accuracy passes, or if the current location has gone stale.
    if (isInTimeThreshold(newLocation) && 
        (hasGoodAccuracy(newLocation) || !isInTimeThreshold(mLastLocation))) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Helper function. Return true if the passed location is within the time
   * threshold.
   * 
   * @param location the location in question
   */
  private static boolean isInTimeThreshold(final Location location) {
    // Compares the wall clock with the fix time. A fix timestamped in the future gives a negative
    // difference and passes.
    return new Date().getTime() - location.getTime() 
    <= LOCATION_UPDATE_TIME_THRESHOLD;
  }
  
  /**
   * Helper function. Notifies observers that a more accurate location has been
   * found. Called internally whenever a location exceeds expected quality.
   * 
   * @param newLocation the new location in question
   */
  private synchronized void onNewBestLocation(final Location newLocation) {
    mLastLocation = newLocation;
    
    // Observable skips notifyObservers unless setChanged was called first.
    setChanged();
    notifyObservers(newLocation);
  }
  
  /**
   * Override the last known location if the passed in location is better than
   * it. Better location is determined by accuracy and time.
   * 
   * @param location the location in question
   */
  private void updateLocation(final Location location) {
    // A fix strictly older than the current one is never taken, however accurate. Equal timestamps
    // are still compared on quality.
    if (location != null &&
        (mLastLocation == null  // If we did not have a location before...
         // ...or this one is not older and is better.
         || location.getTime() >= mLastLocation.getTime() 
             && isBetterThanLast(location))) {
      onNewBestLocation(location);
    }
  }
}
