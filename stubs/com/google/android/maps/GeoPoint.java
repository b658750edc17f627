/*
 * Stand-in for the Google Maps add-on's GeoPoint: a point in microdegrees.
 */
package com.google.android.maps;

/**
 * A latitude and longitude in microdegrees.
 */
public class GeoPoint {

    /**
     * Unlike the Maps add-on's GeoPoint, this stub overrides neither equals nor hashCode, so
     * points compare by identity.
     */
    private final int mLatitudeE6;
    private final int mLongitudeE6;

    /**
     * @param latitudeE6 the latitude in microdegrees.
     * @param longitudeE6 the longitude in microdegrees.
     */
    public GeoPoint(final int latitudeE6, final int longitudeE6) {
        mLatitudeE6 = latitudeE6;
        mLongitudeE6 = longitudeE6;
    }

    /** @return the latitude in microdegrees. */
    public int getLatitudeE6() {
        return mLatitudeE6;
    }

    /** @return the longitude in microdegrees. */
    public int getLongitudeE6() {
        return mLongitudeE6;
    }
}
