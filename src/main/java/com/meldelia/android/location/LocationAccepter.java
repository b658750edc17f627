package com.meldelia.android.location;

import android.location.Location;

/**
 * Receiver of locations delivered by a {@link LocationObserver}.
 */
public interface LocationAccepter {
  
  /**
   * Indicates whether the LocationAccepter needs a location.
   * 
   * @return true if required, false otherwise
   */
  boolean needsLocation();
  
  /**
   * Action to be taken when the receiver receives a location.
   * 
   * @param newLocation new location
   */
  void onLocationReceived(final Location newLocation);
  
  /**
   * Action to be taken when the timeout is reached and no update has been
   * received.
   */
  void onLocationTimeout();

}
