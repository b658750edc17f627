/*
 * Stand-in for the Google Maps add-on's MapController: it moves and zooms its MapView.
 */
package com.google.android.maps;

/**
 * Moves and zooms a {@link MapView}.
 */
public class MapController {

    private final MapView mMapView;

    MapController(final MapView mapView) {
        mMapView = mapView;
    }

    /** @param point the new centre. */
    public void animateTo(final GeoPoint point) {
        // Jumps to the point at once, unlike the Maps add-on, which animates the move.
        setCenter(point);
    }

    /** @param point the new centre. */
    public void setCenter(final GeoPoint point) {
        mMapView.mCenter = point;
        mMapView.requestLayout();
        mMapView.invalidate();
    }

    /**
     * @param zoomLevel the zoom level, 1 (the world) to 21.
     * @return the zoom level set.
     */
    public int setZoom(final int zoomLevel) {
        mMapView.mZoom = Math.max(1, Math.min(MapView.MAX_ZOOM, zoomLevel));
        mMapView.requestLayout();
        mMapView.invalidate();
        return mMapView.mZoom;
    }

    /**
     * Zooms in as far as the spans still fit the view. A span of 0 is left out.
     *
     * @param latSpanE6 the latitude span in microdegrees.
     * @param lonSpanE6 the longitude span in microdegrees.
     */
    public void zoomToSpan(final int latSpanE6, final int lonSpanE6) {
        int zoom = MapView.MAX_ZOOM;
        while (zoom > 1 && (!mMapView.fits(latSpanE6, mMapView.getHeight(), zoom)
                || !mMapView.fits(lonSpanE6, mMapView.getWidth(), zoom))) {
            zoom--;
        }
        setZoom(zoom);
    }
}
