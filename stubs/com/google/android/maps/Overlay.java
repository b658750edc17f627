/*
 * Stand-in for the Google Maps add-on's Overlay: something drawn over a MapView that may take taps.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Drawn over a {@link MapView}, in the order of its overlays.
 */
public abstract class Overlay {

    /**
     * @param canvas the canvas.
     * @param mapView the map.
     * @param shadow whether this is the shadow pass.
     */
    public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
        // Nothing to draw by default.
    }

    /**
     * @param p the tapped point.
     * @param mapView the map.
     * @return whether the tap was taken.
     */
    public boolean onTap(final GeoPoint p, final MapView mapView) {
        return false;
    }

    /**
     * @param e the event.
     * @param mapView the map.
     * @return whether the event was taken.
     */
    public boolean onTouchEvent(final MotionEvent e, final MapView mapView) {
        return false;
    }
}
