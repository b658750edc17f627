package com.meldelia.android.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.meldelia.android.models.Place;
import com.meldelia.android.util.GeoUtils;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * Displays a set of places on the map.
 */
public final class PlacesOverlay extends ItemizedOverlay<OverlayItem> {

    /**
     * Maximum possible absolute latitude.
     */
    private static final float LATITUDE_BOUND = 90f;

    /**
     * Maximum possible absolute longitude.
     */
    private static final float LONGITUDE_BOUND = 180f;

    /**
     * Default click listener.
     */
    private View.OnClickListener mClickListener;

    /**
     * Maximum latitude, in degrees.
     */
    private float mMaxLatitude = -LATITUDE_BOUND;

    /**
     * Maximum longitude, in degrees.
     */
    private float mMaxLongitude = -LONGITUDE_BOUND;

    /**
     * Minimum latitude, in degrees.
     */
    private float mMinLatitude = LATITUDE_BOUND;

    /**
     * Minimum longitude, in degrees.
     */
    private float mMinLongitude = LONGITUDE_BOUND;

    /**
     * Pop-up balloon that displays information about a place.
     */
    private FrameLayout mBalloon;

    /**
     * Map view.
     */
    private final MapView mMapView;

    /**
     * Places to display pins for and center the map on.
     */
    private final ArrayList<Place> mPlaces;

    /**
     * Flag that determines whether pins can be clicked to show a balloon.
     */
    private final boolean mPinsClickable;

    /**
     * Creates a new instance of the places overlay.
     * 
     * @param places points to create pin icons for.
     * @param defaultMarker marker to use for place pins.
     * @param pinsClickable whether pins can be clicked to show a balloon.
     * @param mapView the map view, or null.
     */
    public PlacesOverlay(final ArrayList<Place> places, final Drawable defaultMarker,
            final boolean pinsClickable, final MapView mapView) {

        // The marker is anchored at its bottom center, so the pin tip sits on the point.
        super(boundCenterBottom(defaultMarker));
        mMapView = mapView;
        mPinsClickable = pinsClickable;
        // mPlaces must be set before populate, which calls size and createItem.
        mPlaces = places;
        determineBounds();
        populate();

        // Only a map view gets a balloon; the listener constructor passes null, so it has none.
        if (mMapView != null) {
            mBalloon = (FrameLayout) View.inflate(mapView.getContext(), R.layout.map_bubble, null);
        }
    }

    /**
     * Creates a new instance of the places overlay, and saves listener to pass
     * clicks to.
     * 
     * @param places points to create pin icons for.
     * @param defaultMarker marker to use for place pins.
     * @param clickListener click listener to pass clicks to.
     */
    public PlacesOverlay(final ArrayList<Place> places, final Drawable defaultMarker,
            final View.OnClickListener clickListener) {
        // Pins are not clickable here, so touches go to the listener instead.
        this(places, defaultMarker, false, null);
        mClickListener = clickListener;
    }

    /**
     * Calculate the center point, in degrees, between the maximum and minimum
     * latitudes and longitudes.
     * 
     * @return the center geopoint that the points in this overlay fall around.
     */
    public GeoPoint getCenter() {
        // With places at latitudes 10 and 20 the center is 15. An empty list leaves the starting
        // bounds, so the center is (-90 + 90) / 2 = 0 on both axes.
        final float centerLatitude = (mMaxLatitude + mMinLatitude) / 2f;
        final float centerLongitude = (mMaxLongitude + mMinLongitude) / 2f;

        return GeoUtils.getGeoPoint(centerLatitude, centerLongitude);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent e, final MapView mapView) {
        boolean result;
        // Only a finger lift fires the listener, once per gesture; the event is then consumed.
        if (!mPinsClickable && mClickListener != null && e.getAction() == MotionEvent.ACTION_UP) {
            mClickListener.onClick(mapView);
            result = true;
        } else {
            result = super.onTouchEvent(e, mapView);
        }
        return result;
    }

    @Override
    public int size() {
        return mPlaces.size();
    }

    @Override
    protected OverlayItem createItem(final int index) {
        return new OverlayItem(mPlaces.get(index).getGeoPoint(), null, null);
    }

    @Override
    protected boolean onTap(final int index) {
        // The return value reports whether the tap was consumed; it is false when pins are not
        // clickable.
        if (mPinsClickable) {
            showBalloon(mPlaces.get(index));
        }
        return mPinsClickable;
    }

    /**
     * Determines the bounds of the geographic region containing these overlays.
     */
    private void determineBounds() {
        for (final Place place : mPlaces) {
            // Bounds start inverted, max at -90/-180 and min at 90/180, so the first place sets
            // all four. Values are stored as floats.
            mMaxLatitude = (float)Math.max(mMaxLatitude, place.latitude);
            mMaxLongitude = (float)Math.max(mMaxLongitude, place.longitude);

            mMinLatitude = (float)Math.min(mMinLatitude, place.latitude);
            mMinLongitude = (float)Math.min(mMinLongitude, place.longitude);
        }
    }

    /**
     * Displays the popup for the specified place.
     * 
     * @param place place to display pop up for.
     */
    private void showBalloon(final Place place) {
        // One balloon is reused; it is removed first because a view cannot be added while it still
        // has a parent.
        if (mBalloon != null) {
            mMapView.removeView(mBalloon);
        }

        mBalloon.setVisibility(View.VISIBLE);

        final TextView nameTextView = (TextView)mBalloon.findViewById(android.R.id.text1);
        nameTextView.setText(place.name);

        final String address = place.streetAddress;
        final TextView addressTextView = (TextView)mBalloon.findViewById(android.R.id.text2);
        if (StringUtils.isBlank(address)) {
            addressTextView.setVisibility(View.GONE);
        } else {
            addressTextView.setVisibility(View.VISIBLE);
            addressTextView.setText(address);
        }

        mBalloon.setOnClickListener(new View.OnClickListener() {

            /**
             * {@inheritDoc}.
             */
            @Override
            public void onClick(final View v) {
                final Context context = v.getContext();
                // The balloon opens the full place page.
                context.startActivity(PlaceMinitabActivity.createIntentFor(context, place));
            }
        });

        final MapController controller = mMapView.getController();
        controller.animateTo(place.getGeoPoint());

        // BOTTOM_CENTER puts the balloon above the point, matching the pin anchor.
        final MapView.LayoutParams params =
                new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
                        MapView.LayoutParams.WRAP_CONTENT, place.getGeoPoint(),
                        MapView.LayoutParams.BOTTOM_CENTER);
        mMapView.addView(mBalloon, params);
    }
}
