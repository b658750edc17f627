package com.meldelia.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.maps.MapView;
import com.meldelia.android.adapters.PlacesAdapter;
import com.meldelia.android.models.Place;
import com.meldelia.android.resources.PlaceResource;
import com.meldelia.android.tasks.AsyncLoadingLayoutApiTask;
import com.meldelia.android.views.DrawableSafeMyLocationOverlay;
import com.meldelia.android.views.ListBumper;

import java.util.ArrayList;

/**
 * Displays a view of places in a trek.
 */
public final class TrekPlacesPage extends AnalyticsMapActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener {
    /**
     * The trek id.
     */
    protected long mTrekId;

    /**
     * The trek title.
     */
    protected String mTrekTitle;

    /**
     * Location updates run only between onResume and onPause.
     */
    private DrawableSafeMyLocationOverlay mMyLocationOverlay;

    /**
     * Stays null until the first populateView, so onRestart before any result has no overlay to
     * remove.
     */
    private PlacesOverlay mPlacesOverlay = null;

    @Override
    public void onClick(final View v) {
        final Intent intent = new Intent(this, TrekMapPage.class);
        intent.putExtra("trek_id", mTrekId); //$NON-NLS-1$
        intent.putExtra("trek_name", mTrekTitle); //$NON-NLS-1$
        startActivity(intent);
    }

    /**
     * Intercepts clicks on Places in the list view, and shows the place activity.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {
        final Object data = parent.getItemAtPosition(position);
        // The footer row and any non-place row fail this check and are ignored.
        if (data instanceof Place) {
            startActivity(PlaceMinitabActivity.createIntentFor(this, (Place) data));
        }
    }

    @Override
    public boolean onSearchRequested() {
        startActivity(SearchActivity.getIntentForTreks(this));
        return true;
    }

    @Override
    protected String getAnalyticsEventName() {
        return "/treks/trek/places"; //$NON-NLS-1$
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.trek_places);

        ListBumper.addListBumperIfNeeded(R.drawable.trek_bumper_icon,
                R.string.trek_places_trek_bumper, (ListView) findViewById(android.R.id.list),
                Preferences.PREF_SHOW_TREK_PLACES_BUMPER);

        // Pull out necessary inputs for the trek page
        final Bundle extras = getIntent().getExtras();
        mTrekId = extras.getLong("trek_id"); //$NON-NLS-1$
        mTrekTitle = extras.getString("trek_name"); //$NON-NLS-1$

        // Set some list properties
        final ListView listView = (ListView) findViewById(android.R.id.list);
        final View footer = View.inflate(this, R.layout.trek_places_footer, null);
        // On older Android versions a footer must be added before setAdapter, and populateView
        // sets the adapter later.
        listView.addFooterView(footer);
        // The empty view stays up until populateView sets an adapter that has rows.
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setOnItemClickListener(this);

        // Set up the location overlay "you are here"
        final MapView mapView = (MapView) findViewById(R.id.map);
        mMyLocationOverlay = new DrawableSafeMyLocationOverlay(this, mapView);
        mapView.getOverlays().add(mMyLocationOverlay);
        mMyLocationOverlay.disableCompass();

        // Fetch additional info
        new AsyncFindTrekAndPlacesTask(this).execute(mTrekId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the location fix while paused. onResume turns it back on, so the two calls must
        // stay paired.
        mMyLocationOverlay.disableMyLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMyLocationOverlay.enableMyLocation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // If returning from the map, there will be a remnant overlay.
        final MapView mapView = (MapView) findViewById(R.id.map);
        // Each populateView adds a new PlacesOverlay. Removing the old one first keeps the reload
        // below from stacking a duplicate layer of markers.
        mapView.getOverlays().remove(mPlacesOverlay);
        new AsyncFindTrekAndPlacesTask(this).execute(mTrekId);

    }

    /**
     * Populates the view.
     * 
     * @param places the places to populate into the view.
     */
    protected void populateView(final ArrayList<Place> places) {
        // Get references to views
        final ListView listView = (ListView) findViewById(android.R.id.list);
        final MapView map = (MapView) findViewById(R.id.map);

        // Update the places adapter in the list view
        final PlacesAdapter placesAdapter = new PlacesAdapter(this, places);
        listView.setAdapter(placesAdapter);

        // Show the places on the map with a star marker
        mPlacesOverlay = new PlacesOverlay(places, getResources().getDrawable(
                android.R.drawable.star_big_on), this);
        map.getOverlays().add(mPlacesOverlay);

        // The map is centred and zoomed to fit every place. E6 spans are in millionths of a
        // degree, so 10000 is 0.01°.
        map.getController().setCenter(mPlacesOverlay.getCenter());
        map.getController().zoomToSpan(mPlacesOverlay.getLatSpanE6(),
                mPlacesOverlay.getLonSpanE6());

        // Tapping the map opens the full trek map through onClick.
        map.setOnClickListener(this);
        map.requestLayout();
    }

    private static final class AsyncFindTrekAndPlacesTask extends
            AsyncLoadingLayoutApiTask<Long, Void, ArrayList<Place>, TrekPlacesPage> {

        /**
         * @param factoryActivity the activity to use when constructing the service.
         */
        public AsyncFindTrekAndPlacesTask(final TrekPlacesPage factoryActivity) {
            super(factoryActivity);
        }

        @Override
        protected ArrayList<Place> doApiCall(final TrekPlacesPage activity, final Long[] params) {
            // params[0] is the trek id given to execute().
            return new PlaceResource(activity).findByTrekId(params[0]);
        }

        @Override
        protected void handleResult(final TrekPlacesPage activity, final ArrayList<Place> results) {
            activity.populateView(results);
        }
    }
}
