package com.meldelia.android.app;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.meldelia.android.adapters.RewardsProgressAdapter;
import com.meldelia.android.location.LocationAccepter;
import com.meldelia.android.location.LocationObserver;
import com.meldelia.android.models.Reward;
import com.meldelia.android.resources.RewardResource;
import com.meldelia.android.tasks.AsyncLoadingLayoutApiTask;

import java.util.ArrayList;
import java.util.Collections;

/**
 * UI for the rewards progress listing.
 * 
 */
public final class RewardsProgressPage extends AnalyticsListActivity implements LocationAccepter {

    /**
     * Instance of a LocationObserver.
     */
    private LocationObserver mLocationObserver;

    /**
     * Authenticated user's ID.
     */
    private long mUserId;

    /**
     * This page does not require Location.
     * 
     * @return false, always.
     */
    public boolean needsLocation() {
        // Location updates are still registered in onResume and removed in onPause.
        return false;
    }

    /**
     * This page does not require Location.
     * 
     * @param location unused location.
     */
    public void onLocationReceived(final Location location) {
        // Empty
    }

    /**
     * This page does not require Location.
     */
    public void onLocationTimeout() {
        // Empty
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
     * Refresh the rewards, this is usually called from the parent activity.
     **/
    public void refresh() {
        // Uses the user ID read once in onCreate. Called from onCreate and from the parent's
        // refresh button.
        new AsyncGetRewardsTask(this).execute(mUserId);
    }

    @Override
    protected String getAnalyticsEventName() {
        return "/rewards/progress";
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rewards_progress);

        // Read only at creation, so a different sign-in needs a new instance.
        mUserId = Preferences.getUserId(this);

        // Location initialization
        if (mLocationObserver == null) {
            mLocationObserver = new LocationObserver(this,
                    ((MeldeliaApplication) getApplication()).getLastKnownLocation());
        } else {
            mLocationObserver.requestUpdate((MeldeliaApplication) getApplication());
        }

        // Loads at once rather than waiting for a location, unlike the nearby page.
        refresh();
    }

    /**
     * Open place details activity when a reward is clicked.
     **/
    @Override
    protected void onListItemClick(final ListView listView, final View view, final int position,
            final long id) {
        // Opens the info tab for the reward's place rather than for the reward.
        startActivity(PlaceMinitabActivity.createIntentForInfoTab(this,
                ((Reward) listView.getItemAtPosition(position)).place));
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((MeldeliaApplication) getApplication()).removeLocationUpdates(mLocationObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ((MeldeliaApplication) getApplication()).requestLocationUpdates(mLocationObserver);
    }

    /**
     * Populate the list view with rewards, which we sort by initial distance.
     * 
     * @param rewards
     *            array of rewards.
     **/
    protected void populateRewardsView(final ArrayList<Reward> rewards) {
        final Location location = ((MeldeliaApplication) getApplication()).getLastKnownLocation();

        // Without a known location, the list keeps the order in which it arrived.
        if (location != null) {
            // Sorts the passed list in place, nearest first from the last known position.
            Collections.sort(
                    rewards, new Reward.DistanceComparator(location.getLatitude(), location
                            .getLongitude()));
        }

        getListView().setAdapter(new RewardsProgressAdapter(this, rewards));
    }

    /**
     * AsyncTask to retrieve the list of reward progress entries.
     **/
    private static final class AsyncGetRewardsTask
            extends AsyncLoadingLayoutApiTask<Long, String, ArrayList<Reward>, RewardsProgressPage> {

        /**
         * Execute the rewards task.
         * 
         * @param delegate Instance of RewardsProgressPage
         */
        public AsyncGetRewardsTask(final RewardsProgressPage delegate) {
            super(delegate);
        }

        @Override
        public void executeAgain(final RewardsProgressPage delegate, final Long... params) {
            // An AsyncTask can run only once, so a retry needs a new instance.
            new AsyncGetRewardsTask(delegate).execute(params);
        }

        @Override
        protected ArrayList<Reward> doApiCall(
                final RewardsProgressPage delegate, final Long[] params) {

            // Unboxes the ID. refresh() always passes mUserId, so it is never null here.
            final long userId = params[0];
            return (new RewardResource(delegate)).findByUserId(userId);
        }

        @Override
        protected void handleResult(final RewardsProgressPage delegate,
                final ArrayList<Reward> result) {

            delegate.populateRewardsView(result);
        }
    }

}
