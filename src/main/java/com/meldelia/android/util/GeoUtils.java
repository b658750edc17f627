package com.meldelia.android.util;

import android.location.Location;

import com.google.android.maps.GeoPoint;

/**
 * Utilities for {@link GeoPoint} functions, and other GPS and distance utilities.
 */
public final class GeoUtils {

    /**
     * The multiplier that converts decimal degrees into {@link GeoPoint} microdegrees.
     */
    public static final double GEO_POINT_MULTIPLIER = 1E6;

    private GeoUtils() {
        throw new AssertionError(); // Shouldn't be instantiated.
    }

    /**
     * Given a latitude and longitude in decimal places, produce a {@link GeoPoint} representing that
     * location.
     * 
     * @param latitude the latitude to encode.
     * @param longitude the longitude to encode.
     * @return a {@link GeoPoint} representing the given latitude and longitude, with six decimal places.
     * NOTE: location encoding precision may suffer due to floating point rounding errors.
     */
    public static GeoPoint getGeoPoint(final double latitude, final double longitude) {
        // The cast truncates toward zero rather than rounding. For example, 1.5 degrees becomes
        // 1500000 and -73.5 becomes -73500000, but a product of 40712799.9999 becomes 40712799.
        return new GeoPoint((int) (latitude * GEO_POINT_MULTIPLIER),
                (int) (longitude * GEO_POINT_MULTIPLIER));
    }

    /**
     * Given a {@link Location}, encode that location as a {@link GeoPoint}.
     * 
     * @param loc the {@link Location} to encode.
     * @see GeoUtils#getGeoPoint(double, double)
     * @return returns a {@link GeoPoint} representing the given latitude and longitude, as calculated by
     *         {@link GeoUtils#getGeoPoint(double, double)}.
     */
    public static GeoPoint getGeoPoint(final Location loc) {
        // loc must not be null. Only latitude and longitude are kept; altitude and accuracy are
        // dropped.
        return getGeoPoint(loc.getLatitude(), loc.getLongitude());
    }
}
