/*
 * Shows a trek's places on a map together with the user's location. onCreate adds a location
 * overlay and loadResults either reuses results kept across a configuration change or starts a
 * task that fetches the trek and its places. populateView stores the results, adds a places
 * overlay and, on first load only, centers and zooms to fit the places. onResume and onPause turn
 * location updates on and off, and a button opens the trek's extra map images when it has any.
 */
package com.meldelia.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.maps.MapView;
import com.meldelia.android.models.Place;
import com.meldelia.android.models.Trek;
import com.meldelia.android.resources.PlaceResource;
import com.meldelia.android.resources.TrekResource;
import com.meldelia.android.tasks.AsyncLoadingLayoutApiTask;
import com.meldelia.android.views.DrawableSafeMyLocationOverlay;

import java.util.ArrayList;

/**
 * Displays a map for the specified trek.
 * 
 */
public final class TrekMapPage extends AnalyticsMapActivity {
    protected static final class TrekMapResults {
        public ArrayList<Place> places;

        public Trek trek;
    }

    /**
     * Location overlay that onResume enables and onPause disables.
     */
    private DrawableSafeMyLocationOverlay mMyLocationOverlay;

    /**
     * Loaded trek and places; null until populateView runs. It is handed back by
     * onRetainNonConfigurationInstance.
     */
    private TrekMapResults mResults;

    /**
     * Keeps the loaded results across configuration changes.
     *
     * @return The loaded results.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Returns null if the results are still loading, and loadResults then starts a new fetch.
        return mResults;
    }

    /**
     * Starts a trek search.
     *
     * @return true
     */
    @Override
    public boolean onSearchRequested() {
        startActivity(SearchActivity.getIntentForTreks(this));
        return true;
    }

    /**
     * Open the new TrekAdditionalMapsActivity to display other photos for this
     * trek.
     * 
     * @param view
     *            unused
     */
    public void viewAdditionalMapsClicked(final View view) {
        // Sends the trek's map URLs under "image_urls", the key TrekAdditionalMapsActivity reads.
        startActivity(new Intent(this, TrekAdditionalMapsActivity.class).putExtra("image_urls",
                mResults.trek.mapUrls.toArray(new String[0])));
    }

    @Override
    protected String getAnalyticsEventName() {
        return "/treks/trek/map";
    }

    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.trek_map);
        final MapView mapView = (MapView) findViewById(R.id.map);

        final Bundle extras = getIntent().getExtras();

        mMyLocationOverlay = new DrawableSafeMyLocationOverlay(this, mapView);
        mapView.getOverlays().add(mMyLocationOverlay);
        // Only the location marker is used from the overlay; the compass is turned off.
        mMyLocationOverlay.disableCompass();

        loadResults(extras.getLong("trek_id"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMyLocationOverlay.disableMyLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMyLocationOverlay.enableMyLocation();
    }

    protected void populateView(final TrekMapResults results, final boolean isFirstView) {
        mResults = results;

        final MapView mapView = (MapView) findViewById(R.id.map);

        // Overlay of the trek's places drawn with the star icon; it also supplies the center and
        // spans used for the first zoom.
        final PlacesOverlay placesOverlay = new PlacesOverlay(mResults.places, getResources()
                .getDrawable(android.R.drawable.star_big_on), true, mapView);
        // The extra maps button appears only when the trek has additional maps.
        if (mResults.trek.hasAdditionalMaps()) {
            findViewById(R.id.additional_maps_button_container).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.additional_maps_button_container).setVisibility(View.GONE);
        }
        mapView.getOverlays().add(placesOverlay);
        mapView.setClickable(true);
        mapView.setBuiltInZoomControls(true);

        // Results restored after a configuration change pass false, so the map does not re-center
        // and re-zoom.
        if (isFirstView) {
            mapView.getController().setCenter(placesOverlay.getCenter());
            mapView.getController().zoomToSpan(placesOverlay.getLatSpanE6(),
                    placesOverlay.getLonSpanE6());
        }
    }

    private void loadResults(final long trekId) {
        // Non-null only when a previous instance of this activity kept its results across a
        // configuration change.
        final Object o = getLastNonConfigurationInstance();
        if (o == null) {
            new AsyncFindTrekAndPlacesTask(this).execute(trekId);
        } else {
            populateView((TrekMapResults) o, false);
        }
    }

    /**
     * Fetches the trek and then its places for the same trek id, and passes both to populateView
     * as first-time results.
     */
    private static final class AsyncFindTrekAndPlacesTask extends
            AsyncLoadingLayoutApiTask<Long, String, TrekMapResults, TrekMapPage> {
        public AsyncFindTrekAndPlacesTask(final TrekMapPage activity) {
            super(activity);
        }

        @Override
        protected TrekMapResults doApiCall(final TrekMapPage activity, final Long... params) {
            final TrekMapResults r = new TrekMapResults();
            r.trek = new TrekResource(activity).findById(params[0]);
            r.places = new PlaceResource(activity).findByTrekId(params[0]);
            return r;
        }

        @Override
        protected void handleResult(final TrekMapPage activity, final TrekMapResults results) {
            activity.populateView(results, true);
        }
    }
}
