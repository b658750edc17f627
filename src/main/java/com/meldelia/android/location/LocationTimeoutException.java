package com.meldelia.android.location;

/**
 * An exception to be thrown with Location never being updated, after waiting 
 * a certain amount of time.
 */
public class LocationTimeoutException extends RuntimeException {

  /** Serial UID. */
  private static final long serialVersionUID = 562763035089188922L;

}
