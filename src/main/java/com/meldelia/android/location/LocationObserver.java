package com.meldelia.android.location;

import android.app.Activity;
import android.location.Location;
import android.util.Log;

import com.meldelia.android.app.MeldeliaApplication;
import com.meldelia.android.tasks.WeakAsyncApiTask;

import java.util.Observable;
import java.util.Observer;

/**
 * Observes location changes, and communicates with an activity that implements
 * {@link LocationAccepter}.
 * 
 * @see GlobalLocationListener#addObserver(java.util.Observer)
 */
public final class LocationObserver implements Observer {  
  
  /**
   * Error tag for Logging.
   */
  protected static final String TAG = 
    LocationObserver.class.getName(); 
  
  /**
   *Time after which we break out of the wait for location update. 
   */
  protected static final int TIMEOUT_THRESHOLD = 30 * 1000; // (30s)
  
  /**
   * An AsyncTask that sleeps for some time in order to simulate a timed
   * operation on a different thread, as opposed to Thread.sleep in the UI
   * thread.
   */
  private static class AsyncLocationTimeoutTask extends 
    WeakAsyncApiTask<String, String, Boolean, Activity> {

    /**
     * Constructs an AsyncLocationTimeoutTask.
     * 
     * @param activity the activity in question.
     */
    public AsyncLocationTimeoutTask(final Activity activity) {
      // The activity given here is handed back to doApiCall and handleResult.
      super(activity);
    }

    @Override
    protected Boolean doApiCall(final Activity activity,
        final String ... params) {
      /*
       * Delay by TIMEOUT_THRESHOLD.
       */
      
      try {
        // Waits 30000 ms. cancel(true) from stopTimeoutCheck interrupts this wait.
        Thread.sleep(LocationObserver.TIMEOUT_THRESHOLD);
        
      } catch (InterruptedException e) {
        // An interrupted sleep is only logged, so the needsLocation check below still runs early.
        Log.d(LocationObserver.TAG, "Sleep interrupted."); 
      }

      // The activity must also implement LocationAccepter, or this cast throws.
      return ((LocationAccepter) activity).needsLocation();

    }

    @Override
    protected void handleResult(final Activity activity, 
        final Boolean needsLocation) {
      // The timeout is reported only if the accepter still has no location when the wait ends.
      if (needsLocation) {
        ((LocationAccepter) activity).onLocationTimeout();
      }
    }    
  }
  
  /** The {@link LocationAccepter} for this object to notify. */
  private LocationAccepter mAccepter;
  
  /** Guard variable to ensure we don't send the location twice. */
  private boolean mSentLocation = false;
  
  /** An AsyncLocationTimeoutTask to timeout after a given amount of time. */
  private AsyncLocationTimeoutTask mTimeoutTask;
  
  /**
   * Public constructor. If no location is passed in, this constructor will
   * begin a timeout task in order to notify the {@code accepter} if it still
   * needs a location after the timeout.
   * 
   * @param accepter the {@link LocationAccepter} for this object 
   *        to communicate with; must be an {@link Activity}
   * @param location location which might be passed to avoid the system
   *        waiting for the arrival of the location from the
   *        {@link GlobalLocationListener} if it is already available elsewhere.
   *        May be {@code null}.
   */
  public LocationObserver(final LocationAccepter accepter, final Location location) {
    mAccepter = accepter;
    
    // A supplied location is delivered at once and no timeout task is created, so stopTimeoutCheck
    // then does nothing.
    if (location != null) {
      sendLocation(location);
      
    } else {
      // Throws ClassCastException if the accepter is not an Activity.
      mTimeoutTask = new AsyncLocationTimeoutTask((Activity) mAccepter);
      mTimeoutTask.execute();
    }
  }
  
  /**
   * True iff we have sent the location already.
   */
  public boolean hasSentLocation() {
    return mSentLocation;
  }
  
  /**
   * Requests a new location update: resets the sent flag and sends the
   * application's last known location, if any.
   * 
   * @param application the client application.
   */
  public void requestUpdate(final MeldeliaApplication application) {
    // Clearing the flag first lets update deliver the next observed location even when the
    // application has no last location.
    mSentLocation = false;
    Location lastLocation = application.getLastKnownLocation();
    if (lastLocation != null) {
      sendLocation(lastLocation);                
    }    
  }
  
  /**
   * Stops the timeout check prematurely if it has not yet executed, for example
   * when a location was retrieved before the timeout expired.
   */
  public void stopTimeoutCheck() {
    if (mTimeoutTask != null) {
      mTimeoutTask.cancel(true);
    }
  }
  
  /** {@inheritDoc} */
  @Override
  public void update(final Observable obj, final Object data) {
    // Delivers at most one location per request. Only requestUpdate resets the flag.
    if (mAccepter.needsLocation() && !mSentLocation) {
      // data is the Location passed to notifyObservers by GlobalLocationListener.
      sendLocation((Location) data);
    }
  }
  
  /**
   * Helper function. Passes the retrieved location to the mAccepter and
   * remembers that the location has been sent.
   */
  private void sendLocation(final Location location) {
    mAccepter.onLocationReceived(location);
    mSentLocation = true;
  }

}
