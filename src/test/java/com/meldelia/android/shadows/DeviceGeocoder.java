/*
 * Robolectric shadow of Geocoder that answers from one static list shared by every instance, set
 * by a test and emptied by the resetter.
 */
package com.meldelia.android.shadows;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The device's geocoder: every Geocoder the app makes answers the addresses that a test gives
 * (Robolectric's own answers only the instance that the test holds), none by default.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    /**
     * The given list is held, not copied, so later changes to it show through.
     */
    private static List<Address> sAddresses = new ArrayList<Address>();

    /**
     * @param addresses what the geocoder answers from now on.
     */
    public static void setAddresses(final List<Address> addresses) {
        sAddresses = addresses;
    }

    @Implementation
    protected List<Address> getFromLocation(final double latitude, final double longitude,
            final int maxResults) {
        // Returns a copy of at most maxResults addresses from the front, ignoring the coordinates;
        // 0 gives an empty list, and a negative value makes subList throw.
        return new ArrayList<Address>(sAddresses.subList(0, Math.min(maxResults,
                sAddresses.size())));
    }

    @Resetter
    public static void reset() {
        // Robolectric runs this between tests, so one test's addresses never leak into the next.
        sAddresses = new ArrayList<Address>();
    }
}
