/*
 * Stand-in for the Google Maps add-on's OverlayItem: a point with an optional marker.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * One item of an {@link ItemizedOverlay}.
 */
public class OverlayItem {

    /** The state of a focused item. */
    public static final int ITEM_STATE_FOCUSED_MASK = 4;

    private final GeoPoint mPoint;

    /**
     * @param point the item's point.
     * @param title the item's title.
     * @param snippet the item's text.
     */
    public OverlayItem(final GeoPoint point, final String title, final String snippet) {
        // Title and snippet are dropped, unlike the Maps add-on, which keeps them.
        mPoint = point;
    }

    /** @return the item's point. */
    public GeoPoint getPoint() {
        return mPoint;
    }

    /**
     * @param stateBitset the item's state.
     * @return the marker for that state, or null for the overlay's default.
     */
    public Drawable getMarker(final int stateBitset) {
        return null;
    }
}
