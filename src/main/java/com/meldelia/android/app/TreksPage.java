package com.meldelia.android.app;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.meldelia.android.actions.ActionItem;
import com.meldelia.android.adapters.TreksAdapter;
import com.meldelia.android.adapters.TreksWithParticipationAdapter;
import com.meldelia.android.location.LocationAccepter;
import com.meldelia.android.location.LocationObserver;
import com.meldelia.android.models.Participation;
import com.meldelia.android.models.Trek;
import com.meldelia.android.resources.TrekResource;
import com.meldelia.android.tasks.AsyncLoadingLayoutApiTask;
import com.meldelia.android.thumbnail.BetterThumbnailAdapter;
import com.meldelia.android.views.ListBumper;

import java.util.ArrayList;

/**
 * Manages the search view for Treks.
 */
public final class TreksPage extends AnalyticsBetterThumbnailActivity implements LocationAccepter {

    /**
     * View ids that the thumbnail adapters fill with images. Both list sections and
     * getImageIdArray share this one array.
     */
    private static final int[] IMAGE_IDS = {
        R.id.thumbnail
    };

    /**
     * The location observer.
     */
    private LocationObserver mLocationObserver;

    /**
     * Determines whether additional location needs to be fetched.
     */
    @Override
    public boolean needsLocation() {
        // True until the observer has sent a location, and also before onCreate creates the
        // observer.
        return mLocationObserver == null || !mLocationObserver.hasSentLocation();
    }

    /**
     * Handler for when the back button is pressed.
     */
    @Override
    public void onBackPressed() {
        // The shared thumbnail cache is dropped before leaving this screen.
        MeldeliaApplication.removeThumbnailCache();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.treks, menu);
        return true;
    }

    @Override
    public void onLocationReceived(final Location location) {
        // Only a location that arrives while one is still needed triggers a reload. Later fixes do
        // not refresh the list.
        if (needsLocation()) {
            refresh();
        }
    }

    @Override
    public void onLocationTimeout() {
        // On timeout the list loads anyway, using whatever last known location the task can get.
        refresh();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.treks_refresh:
                // While the first location is still pending, the menu refresh does nothing,
                // because the location callback will refresh. The title refresh button has no such
                // check.
                if (!needsLocation()) {
                    refresh();
                }
                break;
            case R.id.treks_search:
                onSearchRequested();
                break;
            // Unhandled items report false so other handlers can take them.
            default:
                result = false;
        }
        return result;
    }

    /**
     * Handler for when the title refresh button (if any) is clicked.
     * 
     * @param v the refresh button view.
     */
    public void onTitleRefreshClicked(final View v) {
        refresh();
    }

    @Override
    public boolean onSearchRequested() {
        startActivity(SearchActivity.getIntentForTreks(this));
        return true;
    }

    @Override
    protected String getAnalyticsEventName() {
        return "/treks"; //$NON-NLS-1$
    }

    @Override
    protected int[] getImageIdArray() {
        return IMAGE_IDS;
    }

    /**
     * Called when the activity is first created. This is where you should do all of your normal
     * static set up: create views, bind data to lists, and so on. This method is passed a Bundle
     * object containing the activity's previous state, if that state was captured.
     * 
     * @param savedInstanceState contains saved state (if any).
     *          <b>Note:</b> Otherwise it is null.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.treks);

        ListBumper.addListBumperIfNeeded(R.drawable.trek_bumper_icon, R.string.treks_trek_bumper,
                getListView(), Preferences.PREF_SHOW_TREKS_BUMPER);

        /* Initialize the LocationObserver with the last known location. */
        mLocationObserver =
                new LocationObserver(this, ((MeldeliaApplication) getApplication())
                        .getLastKnownLocation());
    }

    /**
     * Called when the user clicks a trek.
     */
    @Override
    protected void onListItemClick(final ListView l, final View v, final int position,
            final long id) {
        final Object o = l.getItemAtPosition(position);
        // Action rows run their own listener. Any other row is taken as a Trek, or else as a
        // Participation, and an object of some other type would fail the cast.
        if (o instanceof ActionItem) {
            ((ActionItem) o).onClickListener.onClick(v);
        } else {
            final Trek trek;

            if (o instanceof Trek) {
                trek = (Trek) o;
            } else {
                // User's treks generate participation items
                trek = ((Participation) o).trek;
            }
            final Intent intent = TrekMinitabActivity.createIntentFor(this, trek);
            startActivity(intent);
        }
    }

    /**
     * Disables the location lookup.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ((MeldeliaApplication) getApplication()).removeLocationUpdates(mLocationObserver);
    }

    /**
     * Enable the location lookup.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ((MeldeliaApplication) getApplication()).requestLocationUpdates(mLocationObserver);
    }

    /**
     * Populates the list view (on the UI thread).
     * 
     * @param treks the list of treks fetched.
     */
    protected void populateListView(final ArrayList<Trek> treks) {
        // Setup two sections:
        // - user's trek subscriptions
        // - treks the user is currently nearby that aren't a part of their subscriptions
        final ListView listView = getListView();

        // Get the treks without a participation
        final ArrayList<Trek> nearbyTreks = filterTreks(treks, false);

        // Get user's active participations
        final ArrayList<Trek> myTreks = filterTreks(treks, true);

        // Inflate headers into a list
        final View nearbyTreksHeader = View.inflate(this, R.layout.treks_header, null);

        // Start adding things into the merge adapter
        final MergeAdapter mergeAdapter = new MergeAdapter();
        // The "my treks" header and section appear only when there is at least one trek with a
        // participation. The nearby header is always added.
        if (myTreks.isEmpty() == false) {
            // Add my treks header into the adapter
            final TextView myTreksHeader =
                    (TextView) View.inflate(this, R.layout.list_separator, null);

            myTreksHeader.setText(R.string.treks_header_my_treks);
            mergeAdapter.addView(myTreksHeader);

            mergeAdapter.addAdapter(new BetterThumbnailAdapter(this, new TreksWithParticipationAdapter(
                    this, myTreks), MeldeliaApplication.getThumbnailCache(), IMAGE_IDS,
                    R.drawable.placeholder_small));
        }

        // Fill up the rest of the blanks
        mergeAdapter.addView(nearbyTreksHeader);
        mergeAdapter.addAdapter(new BetterThumbnailAdapter(this, new TreksAdapter(this, nearbyTreks),
                MeldeliaApplication.getThumbnailCache(), IMAGE_IDS, R.drawable.placeholder_small));

        // The nearby header carries its own empty label because the list-level empty view never
        // shows while headers are present.
        if (nearbyTreks.isEmpty()) {
            // Special case: the nearby treks header view contains a label that is
            // only displayed if the nearby treks section is empty
            nearbyTreksHeader.findViewById(R.id.treks_nearby_empty).setVisibility(View.VISIBLE);
        }

        // Attach the merged adapter to the list view
        listView.setAdapter(mergeAdapter);
        // Notifies the list so the freshly merged sections are drawn.
        mergeAdapter.notifyDataSetChanged();
    }

    /**
     * Filters the treks into those the current user is or is not a part of.
     * 
     * @param allTreks the treks to filter.
     * @param withParticipation whether to keep the treks that have a participation.
     * @return the filtered list.
     */
    private static ArrayList<Trek> filterTreks(final ArrayList<Trek> allTreks,
            final boolean withParticipation) {
        // Loop through allTreks, filtering them by the criterion above
        final ArrayList<Trek> results = new ArrayList<Trek>();
        for (final Trek trek : allTreks) {
            // Keeps treks with a participation when withParticipation is true, and treks without
            // one when it is false. Each trek therefore lands in exactly one of the two lists, and
            // an empty input gives an empty list.
            if ((trek.participation == null) != withParticipation) {
                results.add(trek);
            }
        }

        return results;
    }

    /**
     * Fires off a new task to refresh the trek list.
     */
    private void refresh() {
        // Clear the list before loading
        getListView().setAdapter(null);

        // Fetch the latest set of treks from the web service
        new AsyncTreksSearchTask(this).execute(Preferences.getUserId(this));
    }

    /**
     * Background task to fetch a list of Treks from the web service. Uses the last known
     * location.
     */
    private static class AsyncTreksSearchTask extends
            AsyncLoadingLayoutApiTask<Long, String, ArrayList<Trek>, TreksPage> {

        /**
         * @param factoryActivity the activity to use when constructing the service.
         */
        public AsyncTreksSearchTask(final TreksPage factoryActivity) {
            super(factoryActivity);
        }

        @Override
        public void executeAgain(final TreksPage activity, final Long... params) {
            // An AsyncTask instance can only execute once, so a repeat needs a new task.
            new AsyncTreksSearchTask(activity).execute(params);
        }

        @Override
        protected ArrayList<Trek> doApiCall(final TreksPage activity, final Long[] params) {
            // The search uses the last known location, not the user id passed to execute.
            final Location coords = getLastKnownLocation(activity);

            return new TrekResource(activity).search(coords.getLatitude(),
                    coords.getLongitude(), null);
        }

        @Override
        protected void handleResult(final TreksPage activity, final ArrayList<Trek> result) {
            activity.populateListView(result);
        }
    }
}
