package com.meldelia.android.app;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.meldelia.android.adapters.PlacesAdapter;
import com.meldelia.android.location.LocationAccepter;
import com.meldelia.android.location.LocationObserver;
import com.meldelia.android.models.Place;
import com.meldelia.android.resources.PlaceResource;
import com.meldelia.android.tasks.AsyncLoadingLayoutApiTask;

import java.util.ArrayList;

/**
 * UI for the nearby places listing.
 * 
 */
public final class RewardsNearbyPage extends AnalyticsListActivity implements LocationAccepter {

    /**
     * Location observer instance.
     */
    private LocationObserver mLocationObserver;

    /**
     * To support the location pattern.
     * 
     * @return true if we need location.
     */
    public boolean needsLocation() {
        // True until an observer exists and has sent a location.
        return mLocationObserver == null || !mLocationObserver.hasSentLocation();
    }

    /**
     * Callback for location observer that is invoked when location is received.
     * 
     * @param location
     *            new location.
     */
    public void onLocationReceived(final Location location) {
        // Searches only while needsLocation() is true. Later fixes do not search again; refresh()
        // does.
        if (needsLocation()) {
            new AsyncPlacesSearchTask(this).execute();
        }
    }

    /**
     * Callback for location observer that is invoked when location updates time out.
     **/
    public void onLocationTimeout() {
        // A timeout still searches, using whatever location getLastKnownLocation returns.
        new AsyncPlacesSearchTask(this).execute();
    }

    /**
     * Send user search activity for places.
     **/
    @Override
    public boolean onSearchRequested() {
        startActivity(SearchActivity.getIntentForPlaces(this));
        return true;
    }

    /**
     * Refresh the places, this is usually called from the parent activity button.
     **/
    public void refresh() {
        new AsyncPlacesSearchTask(this).execute();
    }

    @Override
    protected String getAnalyticsEventName() {
        return "/rewards/nearby";
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rewards_nearby);

        // Location initialization
        if (mLocationObserver == null) {
            // The observer is seeded with the application's last known location.
            mLocationObserver = new LocationObserver(this,
                    ((MeldeliaApplication) getApplication()).getLastKnownLocation());
        } else {
            mLocationObserver.requestUpdate((MeldeliaApplication) getApplication());
        }

    }

    /**
     * Open place details activity when a place is clicked.
     **/
    @Override
    protected void onListItemClick(final ListView l, final View v, final int position,
            final long id) {
        // Every list item is cast to Place. The adapter holds only PlacesAdapter rows.
        startActivity(PlaceMinitabActivity.createIntentFor(this, (Place) l
                .getItemAtPosition(position)));
    }

    @Override
    protected void onPause() {
        // Stops location updates while paused. onResume registers the same observer again.
        super.onPause();
        ((MeldeliaApplication) getApplication()).removeLocationUpdates(mLocationObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ((MeldeliaApplication) getApplication()).requestLocationUpdates(mLocationObserver);
    }

    /**
     * Populate the list view with places.
     * 
     * @param places
     *            array of places.
     **/
    protected void populateListView(final ArrayList<Place> places) {
        final MergeAdapter mergeAdapter = new MergeAdapter();

        // A single PlacesAdapter is the only section in the merge adapter.
        mergeAdapter.addAdapter(new PlacesAdapter(this, places));

        setListAdapter(mergeAdapter);
    }

    /**
     * Async task to load the nearby places.
     **/
    private static class AsyncPlacesSearchTask extends
            AsyncLoadingLayoutApiTask<Void, Void, ArrayList<Place>, RewardsNearbyPage> {

        /**
         * Execute the place find task.
         * 
         * @param delegate Instance of RewardsNearbyPage.
         */
        public AsyncPlacesSearchTask(final RewardsNearbyPage delegate) {
            super(delegate);
        }

        @Override
        protected ArrayList<Place> doApiCall(final RewardsNearbyPage delegate, final Void[] params) {

            final Location location = getLastKnownLocation(delegate);

            // Passes an empty query string and true.
            return (new PlaceResource(delegate)).search(
                    location.getLatitude(), location.getLongitude(), "", true);
        }

        @Override
        protected void handleResult(final RewardsNearbyPage delegate,
                final ArrayList<Place> results) {

            delegate.populateListView(results);
        }
    }

}
