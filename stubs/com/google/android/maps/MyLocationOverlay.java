/*
 * Stand-in for the Google Maps add-on's MyLocationOverlay: it follows the device's location
 * through the LocationManager while enabled and knows the last fix.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Knows the device's location while enabled.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {

    private final LocationManager mLocationManager;
    private final MapView mMapView;
    private Location mLocation;

    /**
     * @param context a context.
     * @param mapView the map.
     */
    public MyLocationOverlay(final Context context, final MapView mapView) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mMapView = mapView;
    }

    /** No compass is shown here. */
    public void disableCompass() {
        // No compass is drawn.
    }

    /**
     * Starts following the location.
     *
     * @return whether a provider is enabled.
     */
    public boolean enableMyLocation() {
        boolean enabled = false;
        for (final String provider : mLocationManager.getProviders(true)) {
            final Location last = mLocationManager.getLastKnownLocation(provider);
            if (last != null && (mLocation == null || last.getTime() > mLocation.getTime())) {
                mLocation = last;
            }
            mLocationManager.requestLocationUpdates(provider, 0, 0, this);
            enabled = true;
        }
        return enabled;
    }

    /** Stops following the location. */
    public void disableMyLocation() {
        mLocationManager.removeUpdates(this);
    }

    /** @return the last location, or null before the first fix. */
    public GeoPoint getMyLocation() {
        return mLocation == null ? null : new GeoPoint((int) (mLocation.getLatitude() * 1E6),
                (int) (mLocation.getLongitude() * 1E6));
    }

    @Override
    public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
        if (!shadow && mLocation != null) {
            drawMyLocation(canvas, mapView, mLocation, getMyLocation(), System.currentTimeMillis());
        }
    }

    /**
     * Draws the marker of the location; this stand-in has no marker of its own.
     *
     * @param canvas the canvas.
     * @param mapView the map.
     * @param lastFix the last fix.
     * @param myLocation the last fix as a point.
     * @param when the drawing time.
     */
    protected void drawMyLocation(final Canvas canvas, final MapView mapView,
            final Location lastFix, final GeoPoint myLocation, final long when) {
        // No marker of its own.
    }

    @Override
    public void onLocationChanged(final Location location) {
        mLocation = location;
        mMapView.invalidate();
    }

    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {
        // Only fixes matter.
    }

    @Override
    public void onProviderEnabled(final String provider) {
        // Only fixes matter.
    }

    @Override
    public void onProviderDisabled(final String provider) {
        // Only fixes matter.
    }
}
