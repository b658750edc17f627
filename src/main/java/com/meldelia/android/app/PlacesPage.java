package com.meldelia.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.android.shaker.Shaker;
import com.meldelia.android.actions.ActionItem;
import com.meldelia.android.adapters.PlacesPageAdapter;
import com.meldelia.android.location.LocationAccepter;
import com.meldelia.android.location.LocationObserver;
import com.meldelia.android.models.Place;
import com.meldelia.android.models.PlaceSearch;
import com.meldelia.android.resources.PlaceResource;
import com.meldelia.android.tasks.AsyncLoadingSubviewApiTask;
import com.meldelia.android.tasks.WeakAsyncApiTask;
import com.meldelia.android.util.FlagUtils;
import com.meldelia.android.util.HashMapUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The main places page. Displays a list of nearby places and allows user to
 * search all places by name or city.
 */
public final class PlacesPage extends AnalyticsListActivity implements LocationAccepter,
        DialogInterface.OnClickListener, Shaker.OnShakeListener {

    /**
     * @hide
     */
    public static final String TAG = PlacesPage.class.getName();

    /**
     * Context menu ID for "flag".
     */
    private static final short CONTEXT_MENU_FLAG = 2;

    /**
     * Context menu ID for "view".
     */
    private static final short CONTEXT_MENU_VIEW = 3;

    /**
     * The ID of the "no location providers" dialog.
     */
    private static final int DIALOG_ID_NO_LOCATION_PROVIDERS = 1;

    /**
     * The force required to be treated as a shake, in G's.
     */
    private static final double SHAKE_FORCE_THRESHOLD_GS = 2.3;

    /**
     * When shaking, this many milliseconds of less than the force threshold
     * will reset the counter.
     */
    private static final int SHAKE_FORCE_WINDOW_MILLISECONDS = 250;

    /**
     * The progress dialog that shows during loading.
     */
    protected ProgressDialog mLoadingDialog;

    /**
     * The location observer that looks for location updates.
     */
    private LocationObserver mLocationObserver;

    /**
     * Place ID of the place the context menu was opened for.
     */
    private long mContextMenuPlaceId;

    /**
     * If we are still waiting for a location before refreshing.
     */
    protected boolean mWaitingBeforeRefresh = true;

    /**
     * The favorite places.
     */
    private PlaceSearch mFavoritePlaces = null;

    /**
     * The nearby places.
     */
    private PlaceSearch mNearbyPlaces = null;

    /**
     * Need to load places.
     */
    private boolean mNeedToLoadPlaces = true;

    /**
     * Shaker to listen to devicve
     */
    private Shaker mShaker;

    /**
     * If any task errors from this page are currently showing, and
     * subsequent ones will be suppressed.
     */
    private int mTaskErrorsShowing = 0;

    /**
     * How long a location has already been waited for before this page opened, taken from the
     * "waited_for_location" extra. Any nonzero value sends onResume down the waiting path even
     * when a recent location exists, and is subtracted from the wait there.
     */
    private long mWaitedForLocationMilliseconds = 0;

    /**
     * Sets up the list and reads how long we already waited for a location.
     * 
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.places);

        // A missing extra gives 0, which means there was no earlier wait.
        mWaitedForLocationMilliseconds =
            getIntent()
                    .getLongExtra(
                            "waited_for_location",
                            0);

        final ListView listView = getListView();

        // The context menu only gets items for Place rows; see onCreateContextMenu.
        registerForContextMenu(listView);
        final PlacesPageAdapter placesPageAdapter = new PlacesPageAdapter(this);
        setListAdapter(placesPageAdapter);
    }

    @Override
    protected String getAnalyticsEventName() {
        return "/places";
    }

    /**
     * Make the shaker start listening to the accelerometer.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // A new Shaker is created on each resume because onPause closes the previous one.
        mShaker = new Shaker(this, SHAKE_FORCE_THRESHOLD_GS, SHAKE_FORCE_WINDOW_MILLISECONDS,
                this);

        // Places are loaded only on the first resume that finds a location provider. After that,
        // the list is reloaded by the menu, the title button, a shake or a successful flag.
        if (mNeedToLoadPlaces) {
            mNeedToLoadPlaces = false;

            final MeldeliaApplication application = (MeldeliaApplication) getApplication();
            final Location location = application.getLastKnownLocationInTimeThreshold();

            // The immediate path needs both a recent location and no earlier wait. Otherwise the
            // page waits so a fresher fix can arrive.
            if (location != null && mWaitedForLocationMilliseconds == 0) {
                // Cleared before the observer is given the location below, because
                // onLocationReceived never refreshes while this flag is set.
                mWaitingBeforeRefresh = false;

                mLocationObserver = new LocationObserver(this, location);
                application.requestLocationUpdates(mLocationObserver);

                // give the observer the location we already have so
                // that the adapter gets
                // updated.
                mLocationObserver.update(null, location);
            } else {

                // do we have a location provider?
                final LocationManager locationManager =
                    (LocationManager) getSystemService(LOCATION_SERVICE);
                final List<String> locationProviders = locationManager.getProviders(true);

                // If there are no providers, or the only provider is the
                // passive provider (not very likely but possible), then
                // show an error and bail.
                if (locationProviders.size() == 0 || locationProviders.size() == 1
                        && LocationManager.PASSIVE_PROVIDER.equals(locationProviders.get(0))) {
                    // On this path no observer is registered and no places are loaded. The
                    // dialog's OK button opens the location settings, and the next resume looks
                    // for a provider again.
                    mNeedToLoadPlaces = true;
                    showDialog(DIALOG_ID_NO_LOCATION_PROVIDERS);
                } else {
                    // flag to show the waiting for location message
                    // next paint
                    new WaitThenRefreshTask(this)
                            .execute(mWaitedForLocationMilliseconds);
                    // The earlier wait counts only once, so it is reset after being passed to the
                    // task.
                    mWaitedForLocationMilliseconds = 0;

                    // The observer starts without a location. Refreshing is left to
                    // WaitThenRefreshTask until its wait ends.
                    mLocationObserver = new LocationObserver(this, null);
                    application.requestLocationUpdates(mLocationObserver);
                }
            }
        } else if (mLocationObserver != null) {
            // onPause took the observer off; it listens again while the page shows.
            ((MeldeliaApplication) getApplication()).requestLocationUpdates(mLocationObserver);
        }
    }

    /**
     * Create the context menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final Object object = getListView().getItemAtPosition(info.position);

        // place context menu
        if (object instanceof Place) {
            menu.setHeaderIcon(R.drawable.ic_tab_selected_places);
            menu.setHeaderTitle(((Place) object).name);

            menu.add(Menu.NONE, CONTEXT_MENU_VIEW, Menu.NONE, R.string.places_context_view);
            menu.add(Menu.NONE, CONTEXT_MENU_FLAG, Menu.NONE, R.string.places_context_flag);
        }
    }

    /**
     * Create the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.places, menu);
        return true;
    }

    /**
     * Handle context menu.
     * 
     * @param item
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // This cast holds because menu items are only added when the row is a Place.
        final Place place = (Place) getListView().getItemAtPosition(info.position);

        // Kept for onClick, which runs after the flag chooser closes and needs the place id.
        mContextMenuPlaceId = place.id;

        switch (item.getItemId()) {
            case CONTEXT_MENU_FLAG:
                FlagUtils.getFlagPlaceChooser(this, place.name, this).show();
                break;
            // CONTEXT_MENU_VIEW, and any other id, opens the place.
            default:
                viewPlace(place);
                break;
        }

        return true;
    }

    /**
     * Stops the shaker and removes the listener for location updates.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Stops listening to the accelerometer while paused. onResume creates a new Shaker.
        mShaker.close();

        // This is null when onResume took the no-provider path.
        if (mLocationObserver != null) {
            ((MeldeliaApplication) getApplication()).removeLocationUpdates(mLocationObserver);
        }
    }

    /**
     * Reloads the getting started actions of the adapter.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        final PlacesPageAdapter adapter = (PlacesPageAdapter) getListAdapter();
        adapter.reloadGettingStartedActions();
    }

    /**
     * Creates any dialogs required by the activity.
     * 
     * @param id
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_ID_NO_LOCATION_PROVIDERS:
                dialog =
                    new AlertDialog.Builder(this).setTitle(R.string.global_error_title_error)
                            .setMessage(R.string.global_error_message_no_location_provider)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            }).create();
                break;
        }

        return dialog;
    }

    /**
     * Load the rest of the page when a location has been received.
     * 
     * @param location
     */
    @Override
    public void onLocationReceived(Location location) {

        // While a wait is pending, the refresh is left to WaitThenRefreshTask. Otherwise this
        // refreshes only while needsLocation() is true.
        if (needsLocation() && !mWaitingBeforeRefresh) {
            refresh();
        }
    }

    /**
     * If no location has been received.
     */
    @Override
    public void onLocationTimeout() {
    }

    /**
     * True while no location observer has sent a location yet.
     */
    @Override
    public boolean needsLocation() {
        // A null observer counts as still needing a location.
        return mLocationObserver == null || !mLocationObserver.hasSentLocation();
    }

    /**
     * Search when the magnifying glass is clicked.
     */
    @Override
    public boolean onSearchRequested() {
        startActivity(SearchActivity.getIntentForPlaces(this));
        return true;
    }

    /**
     * Handle clicks on menu items.
     * 
     * @param item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;

        switch (item.getItemId()) {
            case R.id.places_refresh:
                // The menu refresh is skipped until a location has been sent, because the load
                // tasks search around the last known location. The title button and a shake call
                // refresh() without this check.
                if (!needsLocation()) {
                    refresh();
                }
                break;
            case R.id.places_search:
                onSearchRequested();
                break;
            default:
                success = false;
                break;
        }
        return success;
    }

    /**
     * Refresh the location when the refresh button is clicked.
     * 
     * @param v
     */
    public void onTitleRefreshClicked(View v) {
        refresh();
    }

    /**
     * Handles a click on a list item.
     * 
     * @param l
     * @param v
     * @param position
     * @param id
     */
    @Override
    protected void onListItemClick(final ListView l, final View v, final int position,
            final long id) {
        final Object listItem = l.getItemAtPosition(position);
        
        if (listItem instanceof ActionItem) {
            mLocalyticsSession.tagEvent("Places list item clicked", HashMapUtils.newMap("type", "action item"));
            final ActionItem actionItem = (ActionItem) listItem;
            actionItem.onClickListener.onClick(v);
        } else if (listItem instanceof Place) {
            // mFavoritePlaces is null between a refresh and its favorites result, so a favorite
            // clicked in that gap is tagged "nearby".
            if (mFavoritePlaces != null && mFavoritePlaces.contains(listItem)) {
                mLocalyticsSession.tagEvent("Places list item clicked", HashMapUtils.newMap("type", "favorite"));
            } else {
                mLocalyticsSession.tagEvent("Places list item clicked", HashMapUtils.newMap("type", "nearby"));
            }
            
            viewPlace((Place) listItem);
        }
        
    }

    /**
     * Refresh the list of places.
     */
    public void refresh() {
        // Both fields are cleared so the load callbacks only see this round's results. Nearby
        // places reach the adapter only after the favorites have.
        mNearbyPlaces = null;
        mFavoritePlaces = null;
        final PlacesPageAdapter adapter = (PlacesPageAdapter) getListAdapter();
        adapter.resetPlaces();
        adapter.setLoadingMessage(R.string.places_loading_nearby);
        // The two tasks may finish in either order. onFavoritePlacesLoaded and
        // onNearbyPlacesLoaded cover both orders.
        new AsyncLoadFavoritePlacesTask(this).execute();
        new AsyncLoadNearbyPlacesTask(this).execute();
    }

    /**
     * Go to place view when a place is clicked.
     * 
     * @param place
     */
    private void viewPlace(Place place) {
        startActivity(PlaceMinitabActivity.createIntentFor(this, place));
    }

    /**
     * Shows a flag success message. Called from {@link AsyncFlagTask}.
     * 
     * @param place
     */
    protected void handleSuccessfulFlag(Place place) {
        // This dialog was shown by the AsyncFlagTask constructor.
        mLoadingDialog.dismiss();
        Toast.makeText(this, R.string.global_flag_successful, Toast.LENGTH_SHORT).show();
        // Reloads the list so it reflects the flag.
        refresh();
    }

    /**
     * An asynchronous task for flagging a place.
     */
    private static class AsyncFlagTask extends WeakAsyncApiTask<Long, Void, Place, PlacesPage> {
        /**
         * Constructor
         * 
         * @param context
         */
        public AsyncFlagTask(PlacesPage context) {
            super(context);
            // Shown on the constructing thread before execute. It is dismissed by afterError or by
            // handleSuccessfulFlag.
            context.mLoadingDialog =
                ProgressDialog.show(context, null, context.getString(R.string.global_loading));
        }

        /**
         * An API call that flags a place.
         */
        @Override
        protected Place doApiCall(PlacesPage context, Long[] params) {
            // params[0] is the place id. params[1] is the chooser's button index, narrowed to an
            // int and passed as the flag reason.
            return FlagUtils.flagPlace(context, params[0], params[1].intValue());
        }

        /**
         * Catch error and dismiss the progress dialog.
         */
        @Override
        protected void afterError(PlacesPage context) {
            context.mLoadingDialog.dismiss();
        }

        /**
         * Handle a successful flag.
         */
        @Override
        protected void handleResult(PlacesPage context, Place place) {
            context.handleSuccessfulFlag(place);
        }
    }

    /**
     * Flags the context menu place with the reason chosen in the dialog.
     */
    @Override
    public void onClick(DialogInterface dialog, int button) {
        dialog.dismiss();
        // The button index is boxed as a Long to match the task's Long parameters.
        new AsyncFlagTask(this).execute(mContextMenuPlaceId, Long.valueOf(button));
    }

    /**
     * Renders the coordinates of a location.
     * 
     * @param location Location.
     */
    protected void renderLocation(Location location) {
        // Two decimals are shown: 40.7128, -74.0060 renders as "40.71, -74.01". The decimal
        // separator follows the default locale.
        renderLocation(String.format("%.2f, %.2f", location.getLatitude(), location.getLongitude()));
    }

    /**
     * Render address
     * 
     * @param address Address or null if address lookup failed.
     */
    protected void renderLocation(Address address) {
        // A null address (the lookup failed or found nothing) leaves the coordinates from the
        // progress update on screen.
        if (address != null) {
            String name;
            // The first address line is preferred, and the feature name is used when that line is
            // null or empty. The result reads "name, locality adminArea".
            if (StringUtils.isNotEmpty(address.getAddressLine(0))) {
                name = address.getAddressLine(0);
            } else {
                name = address.getFeatureName();
            }
            renderLocation(name + ", " + address.getLocality() + " " + address.getAdminArea());
        }
    }

    private void renderLocation(String string) {
        ((TextView) findViewById(R.id.near_location)).setText(string);
    }

    /**
     * Loads favorite places.
     */
    private static final class AsyncLoadFavoritePlacesTask extends
            AsyncLoadingSubviewApiTask<Void, Void, PlaceSearch, PlacesPage> {

        /**
         * @param context Places page context.
         */
        public AsyncLoadFavoritePlacesTask(PlacesPage context) {
            super(context, (PlacesPageAdapter) context.getListAdapter());
        }

        @Override
        protected PlaceSearch doApiCall(PlacesPage context, Void[] params) {
            // The address lookup starts only here and not in the nearby task. It therefore runs
            // once per refresh and uses the same location as the favorites search.
            final Location location = getLastKnownLocation(context);

            // Do the reverse address lookup. When that is complete, the
            // UI will update to show either the address look up or
            // error.
            new AsyncAddressLookupTask(context).execute(location);

            return new PlaceResource(context).searchFavoritesOnly(location.getLatitude(),
                    location.getLongitude(), null);
        }

        @Override
        protected void handleResult(PlacesPage context, PlaceSearch places) {
            context.onFavoritePlacesLoaded(places);
        }

        @Override
        protected void afterErrorDialogShown(PlacesPage context, AlertDialog dialog) {
            // Both load tasks share the page's error counter, so only one of their error dialogs
            // stays open.
            context.afterTaskErrorDialogShown(dialog);
        }

        @Override
        protected void afterErrorDialogDismissed(PlacesPage context) {
            context.afterTaskErrorDialogDismissed();
        }
    }

    /**
     * Loads nearby places.
     */
    private static final class AsyncLoadNearbyPlacesTask
            extends
            AsyncLoadingSubviewApiTask<Void, Void, PlaceSearch, PlacesPage> {

        /**
         * @param context Places page context.
         */
        public AsyncLoadNearbyPlacesTask(PlacesPage context) {
            super(context, (PlacesPageAdapter) context.getListAdapter());
        }

        @Override
        protected PlaceSearch doApiCall(PlacesPage context, Void[] params) {
            final Location location = getLastKnownLocation(context);
            return new PlaceResource(context).searchSkippingFavorites(location.getLatitude(),
                    location.getLongitude(), null);
        }

        @Override
        protected void handleResult(PlacesPage context, PlaceSearch places) {
            context.onNearbyPlacesLoaded(places);
        }

        @Override
        protected void afterErrorDialogShown(PlacesPage context, AlertDialog dialog) {
            context.afterTaskErrorDialogShown(dialog);
        }

        @Override
        protected void afterErrorDialogDismissed(PlacesPage context) {
            context.afterTaskErrorDialogDismissed();
        }
    }

    /**
     * Called by places lookup task once it has finished.
     * 
     * @param places
     */
    public void onFavoritePlacesLoaded(PlaceSearch places) {
        mFavoritePlaces = places;
        ((PlacesPageAdapter) getListAdapter()).loadFavoritePlaces(places);

        // Nearby places that arrived first were held back. They are added now so they come after
        // the favorites.
        if (mNearbyPlaces != null) {
            ((PlacesPageAdapter) getListAdapter()).loadNearbyPlaces(mNearbyPlaces);
        }
    }

    /**
     * Called by places lookup task once it has finished.
     * 
     * @param places
     */
    public void onNearbyPlacesLoaded(PlaceSearch places) {
        mNearbyPlaces = places;

        // If the favorites have not arrived yet, the places are only stored, and
        // onFavoritePlacesLoaded adds them later.
        if (mFavoritePlaces != null) {
            ((PlacesPageAdapter) getListAdapter()).loadNearbyPlaces(places);
        }
    }

    /**
     * Renders an address.
     */
    private static class AsyncAddressLookupTask extends
            WeakAsyncApiTask<Location, Location, Address, PlacesPage> {

        /**
         * @param context Context.
         */
        public AsyncAddressLookupTask(PlacesPage context) {
            super(context);
        }

        @Override
        protected Address doApiCall(PlacesPage context, Location[] params) {
            final Location location = params[0];

            // The coordinates are shown first so the label has text while the geocoder runs.
            publishProgress(location);

            Address address = null;

            List<Address> addresses = null;

            try {
                final Geocoder geocoder = new Geocoder(context);
                // Only one result is requested, and only the first one is used.
                addresses = geocoder.getFromLocation(location.getLatitude(),
                            location.getLongitude(), 1);
            } catch (Exception e) {
                // Any geocoder failure is logged and produces a null address instead of an error.
                Log.e(TAG, "Error reverse-geocoding " + location, e);
            }

            if (addresses != null && !addresses.isEmpty()) {
                address = addresses.get(0);
            }

            return address;
        }

        @Override
        protected void handleProgressUpdate(PlacesPage context, Location[] updateBatch) {
            context.renderLocation(updateBatch[0]);
        }

        @Override
        protected void handleResult(PlacesPage context, Address result) {
            context.renderLocation(result);
        }
    }

    protected void afterTaskErrorDialogShown(AlertDialog dialog) {
        // The first error dialog stays open, and any dialog shown while another is counted is
        // closed at once. For example, if both load tasks fail, the count goes to 1 and then 2,
        // and the second dialog is dismissed.
        mTaskErrorsShowing++;
        if (mTaskErrorsShowing > 1) {
            dialog.dismiss();
        }
    }

    protected void afterTaskErrorDialogDismissed() {
        // Must pair with each afterTaskErrorDialogShown call so the counter returns to 0 and later
        // errors can show again.
        mTaskErrorsShowing--;
    }

    /**
     * Manually trigger a refresh if the phone gets shaken.
     */
    @Override
    public void shakingStarted() {
        // Refreshes even when no location has been sent yet, unlike the menu refresh.
        refresh();
    }

    @Override
    public void shakingStopped() {
    }

    /**
     * Waits for a location for the rest of the wait time, then refreshes.
     */
    private static final class WaitThenRefreshTask extends
            WeakAsyncApiTask<Long, Void, Boolean, PlacesPage> {

        private static final long LOCATION_WAIT_MILLISECONDS = 5000L;

        public WaitThenRefreshTask(PlacesPage context) {
            super(context);

            // Set on the constructing thread before the sleep begins, so a location that arrives
            // meanwhile does not trigger its own refresh.
            context.mWaitingBeforeRefresh = true;

            final PlacesPageAdapter adapter = (PlacesPageAdapter) context.getListAdapter();
            adapter.setLoadingMessage(R.string.global_waiting_for_location);
        }

        @Override
        protected Boolean doApiCall(PlacesPage context, Long[] params) {

            boolean success = false;

            // This is the rest of the wait: having waited 2000 ms gives a 3000 ms sleep, and 5000
            // ms or more gives 0 and no sleep.
            long sleeptimeMilliseconds = Math.max(0, LOCATION_WAIT_MILLISECONDS - params[0]);

            if (sleeptimeMilliseconds > 0) {
                try {
                    Thread.sleep(sleeptimeMilliseconds);
                    // success stays false when the sleep was skipped or interrupted.
                    success = true;
                } catch (InterruptedException e) {
                    Log.e(TAG, "Error sleeping on reload wait thread", e);
                }
            }

            return success;
        }

        @Override
        protected void handleResult(PlacesPage context, Boolean result) {
            // The result is ignored, so the refresh happens whether or not the sleep completed.
            context.mWaitingBeforeRefresh = false;
            context.refresh();
        }

    }
}
