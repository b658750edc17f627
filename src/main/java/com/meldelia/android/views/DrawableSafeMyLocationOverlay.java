/*
 * Draws the current-location marker of MyLocationOverlay with the app's blue_location drawable,
 * centred on the fix, instead of the base class's own drawing. The base class still tracks
 * location and decides when drawMyLocation is called.
 */
package com.meldelia.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.meldelia.android.app.R;

/**
 * Shows the user's location on a map with the app's own marker, so that no platform drawable is
 * needed.
 */
public class DrawableSafeMyLocationOverlay extends MyLocationOverlay {

    private final Drawable mMarker;

    /**
     * @param context the map's activity.
     * @param mapView the map.
     */
    public DrawableSafeMyLocationOverlay(final Context context, final MapView mapView) {
        super(context, mapView);
        // The drawable is loaded once and its bounds are fixed here, so each draw only moves the
        // canvas.
        mMarker = context.getResources().getDrawable(R.drawable.blue_location);
        final int halfWidth = mMarker.getIntrinsicWidth() / 2;
        final int halfHeight = mMarker.getIntrinsicHeight() / 2;
        // The bounds are centred on the origin. A 40x30 marker gets (-20, -15, 20, 15), so after
        // the canvas is translated to the fix, the marker's centre sits on it. An odd width of 41
        // gives a half width of 20 and a drawn width of 40.
        mMarker.setBounds(-halfWidth, -halfHeight, halfWidth, halfHeight);
    }

    @Override
    protected void drawMyLocation(final Canvas canvas, final MapView mapView,
            final Location lastFix, final GeoPoint myLocation, final long when) {
        // toPixels turns the GeoPoint into screen pixels for the map's current zoom and scroll.
        final Point at = mapView.toPixels(myLocation);
        // save and restore undo the translate, so whatever is drawn next on this canvas uses the
        // map's own coordinates.
        canvas.save();
        canvas.translate(at.x, at.y);
        mMarker.draw(canvas);
        canvas.restore();
    }
}
