package com.meldelia.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.meldelia.android.models.Place;
import com.meldelia.android.resources.PlaceResource;
import com.meldelia.android.tasks.WeakAsyncApiTask;
import com.meldelia.android.util.FlagUtils;

/**
 * Displays information about a place, and allows switching between its info,
 * activity and challenges tabs.
 */
public final class PlaceMinitabActivity extends AnalyticsMinitabActivity
        implements DialogInterface.OnClickListener {

    /**
     * Request ID to use when launching an attempt challenge activity.
     */
    protected static final int REQUEST_ATTEMPT_CHALLENGE = 1;

    /**
     * Request ID to use when launching a redeem reward activity.
     */
    public static final int REQUEST_REDEEM_REWARD = 2;

    /**
     * Request ID to use when launching a create challenge activity. It shares the redeem
     * request's value, so a created challenge rebuilds the tabs and is listed at once.
     */
    public static final int REQUEST_CREATE_CHALLENGE = 2;

    /**
     * Name of the activities tab.
     */
    private static final String TAB_ACTIVITY = "activity";

    /**
     * Name of the challenges tab.
     */
    private static final String TAB_CHALLENGES = "challenges";

    /**
     * Name of the info tab.
     */
    private static final String TAB_INFO = "info";

    /**
     * Index of the info tab.
     */
    private static final int TAB_INDEX_INFO = 2;

    /**
     * Result ID indicating the user would like to view the activity tab.
     */
    public static final int RESULT_SHOW_ACTIVITY = 1;

    /**
     * Dialog ID representing the flag chooser dialog.
     */
    private static final int DIALOG_FLAG_CHOOSER_ID = 1;

    /**
     * Indicates what tab should be currently selected, or {@code null} if a
     * specific tab is not required.
     */
    private String mInitialTab;

    /**
     * The place id that this Place Page represents.
     */
    private Long mPlaceId;

    /**
     * The place location.
     */
    private Location mPlaceLocation;

    /**
     * Place name.
     */
    private String mPlaceName;

    /**
     * The radius around a place that makes a customer eligible for a challenge.
     */
    private double mPlaceRadius;

    /**
     * Loading dialog, to show while a place is being flagged.
     */
    protected ProgressDialog mLoadingDialog;

    /**
     * The number of rewards that the user can redeem at this place.
     */
    private int mRewardsCount;

    /**
     * The place.
     */
    Place place;

    /**
     * Create an intent to launch the {@link PlaceMinitabActivity}.
     * 
     * @param context the context.
     * @param place the place to display in the view.
     * @return an intent to launch this activity.
     */
    public static Intent createIntentFor(final Context context, final Place place) {
        // These extra keys must match the ones read back in onBeforeTabSetup.
        final Intent intent = new Intent(context, PlaceMinitabActivity.class);
        intent.putExtra("place_id", place.id);
        intent.putExtra("place_name", place.name);
        intent.putExtra("place_latitude", place.latitude);
        intent.putExtra("place_longitude", place.longitude);
        intent.putExtra("place_radius", place.radius);
        intent.putExtra("place_rewards_count", place.rewardsCount);
        return intent;
    }

    /**
     * Create an intent to launch the {@link PlaceMinitabActivity} at the
     * {@link #TAB_INFO} tab.
     * 
     * @param context the context.
     * @param place the place to display in the view.
     * @return an intent to launch this activity.
     */
    public static Intent createIntentForInfoTab(final Context context, final Place place) {
        final Intent intent = PlaceMinitabActivity.createIntentFor(context, place);
        // The value is a tab tag; onBeforeTabSetup keeps it as the tab to select once the tabs
        // exist.
        intent.putExtra("active_minitab", PlaceMinitabActivity.TAB_INFO);
        return intent;
    }

    @SuppressWarnings("synthetic-access")
    public void
            handleChildActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A cancelled child leaves the loaded place and the tabs as they are.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        // Only attempt and redeem results clear the place and rebuild the tabs; a create result
        // shares the redeem code, so it does too. Any other request returns early.
        if (requestCode != REQUEST_ATTEMPT_CHALLENGE && requestCode != REQUEST_REDEEM_REWARD) {
            if (requestCode == REQUEST_CREATE_CHALLENGE) {
                // Re-fetch the current place.
                new AsyncFindPlaceTask(this).execute(mPlaceId);
            }
            return;
        }

        // Force re-look up of the current place.
        place = null;

        // Rebuild tabs so they can pull updated data.
        reloadTabs();

        // Re-fetch the current place.
        new AsyncFindPlaceTask(this).execute(mPlaceId);

        // The tab switch happens after the rebuild, so it selects a tab from the new set.
        if (resultCode == RESULT_SHOW_ACTIVITY) {
            getTabHost().setCurrentTabByTag(PlaceMinitabActivity.TAB_ACTIVITY);
        }
    }

    /**
     * which is the chooser's item index, widened to long because the task only takes Long params;
     * doApiCall narrows it back, so 1 goes in as 1L and comes out as 1.
     */
    @SuppressWarnings("synthetic-access")
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Dismiss the flag chooser.
        dialog.dismiss();

        // Start the async flag task, sending the type as an argument.
        new AsyncFlagPlaceTask(this).execute(mPlaceId, (long)which);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.place, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Unhandled items return false so the framework can keep dispatching them.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.place_flag:
                showDialog(DIALOG_FLAG_CHOOSER_ID);
                result = true;
                break;
            default:
                break;
        }

        return result;
    }

    @Override
    public boolean onSearchRequested() {
        // Returning true replaces the default search with the places search.
        this.startActivity(SearchActivity.getIntentForPlaces(this));
        return true;
    }

    /**
     * Get the analytics event name that should be used for this activity.
     * 
     * @return the analytics event name.
     */
    @Override
    protected String getAnalyticsEventName() {
        return "/places/place";
    }

    /**
     * @return the id of the layout resource that should be used as the parent
     *         for the tab widget.
     */
    @Override
    protected int getTabLayoutId() {
        return R.layout.place_minitab_navigation;
    }

    /**
     * Update the UI to display the loaded place object.
     * 
     * @param loadedPlace the place that has been loaded (should never be null).
     */
    protected void handlePlaceLoaded(final Place loadedPlace) {
        // The javadoc requires a non-null place; the value is stored before the tab labels are
        // updated.
        place = loadedPlace;

        final int remainingRewards = loadedPlace.remainingRewardsCount;

        final TextView overlayIndicator = (TextView)findViewById(R.id.info_tab_overlay_indicator);
        overlayIndicator.setText(Integer.toString(remainingRewards));

        // TAB_INDEX_INFO is 2 because the info tab is the third one created in setupTabs; the cast
        // relies on that tab's view being a TextView.
        final TextView infoTab = (TextView)(getTabWidget().getChildTabViewAt(TAB_INDEX_INFO));
        // Zero or fewer remaining rewards hide the count and show the plain info label.
        if (remainingRewards > 0) {
            overlayIndicator.setVisibility(View.VISIBLE);
            infoTab.setText(getString(R.string.global_rewards) + "    ");
        } else {
            overlayIndicator.setVisibility(View.GONE);
            infoTab.setText(R.string.global_info);
        }
    }

    /**
     * Run when the place flag operation successfully completes.
     * 
     * @param result the place that has been flagged.
     */
    protected void handleSuccessfulFlag(final Place result) {
        // The dialog was shown when the flag task was constructed; this, or afterError, is where
        // it is dismissed.
        mLoadingDialog.dismiss();
        Toast.makeText(this, R.string.global_flag_successful, Toast.LENGTH_SHORT).show();
        // A flagged place closes the page.
        finish();
    }

    /**
     * Called before the tabs are set up. The saved instance state may not be
     * relevant to the tabs.
     * 
     * @param state the saved instance state.
     */
    @Override
    protected void onBeforeTabSetup(final Bundle state) {
        final Bundle extras = getIntent().getExtras();

        // Bundle getters return 0, 0.0 or null for absent keys, so a missing extra yields place 0
        // rather than an error.
        mPlaceId = extras.getLong("place_id");

        // The provider string only labels the Location; the coordinates come from the extras.
        mPlaceLocation = new Location("manual");
        mPlaceLocation.setLatitude(extras.getDouble("place_latitude"));
        mPlaceLocation.setLongitude(extras.getDouble("place_longitude"));

        mPlaceName = extras.getString("place_name");
        mPlaceRadius = extras.getDouble("place_radius");
        mRewardsCount = extras.getInt("place_rewards_count");

        // Without the key, mInitialTab stays null and no tab is forced.
        if (extras.containsKey("active_minitab")) {
            mInitialTab = extras.getString("active_minitab");
        }

        // The place is fetched on every setup; its result feeds handlePlaceLoaded.
        new AsyncFindPlaceTask(this).execute(mPlaceId);
    }

    /**
     * Create the dialog for the specified dialog ID.
     * 
     * @param id the ID of the dialog to create.
     * @return a dialog, if a valid ID is specified, otherwise, null.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        AlertDialog dialog = null;

        switch (id) {
            // The framework creates a dialog once per ID and reuses it, so the name shown is the
            // one set when the chooser was first opened.
            case DIALOG_FLAG_CHOOSER_ID:
                // Choose a flag type before submitting a flag.
                dialog = FlagUtils.getFlagPlaceChooser(this, mPlaceName, this);
                break;

            default:
                dialog = null;
                break;
        }

        return dialog;
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // The new intent's extras are not read; getIntent still returns the original, and only the
        // challenges tab is selected.
        super.onNewIntent(intent);
        getTabHost().setCurrentTabByTag(TAB_CHALLENGES);
    }

    @Override
    protected void setupTabs() {
        // Set the place name in the header.
        final TextView placeNameTextView = (TextView)findViewById(R.id.subtitle);
        placeNameTextView.setText(mPlaceName);

        // Create tab content.
        Intent intent = new Intent(this, PlaceChallengesPage.class);
        // The same extras that came in are passed on to every page.
        intent.putExtra("place_id", mPlaceId);
        intent.putExtra("place_name", mPlaceName);
        intent.putExtra("place_latitude", mPlaceLocation.getLatitude());
        intent.putExtra("place_longitude", mPlaceLocation.getLongitude());
        intent.putExtra("place_radius", mPlaceRadius);
        intent.putExtra("place_rewards_count", mRewardsCount);
        // Creation order fixes the tab indexes: challenges 0, activity 1, info 2.
        createMinitab(intent, R.string.place_tab_title_challenges, TAB_CHALLENGES);

        // Copying the previous intent keeps all extras and only swaps the target class.
        intent = new Intent(intent).setClass(this, PlaceActivityPage.class);
        createMinitab(intent, R.string.global_activity, TAB_ACTIVITY);

        intent = new Intent(intent).setClass(this, PlaceInfoPage.class);
        createMinitab(intent, R.string.global_info, TAB_INFO);

        if (mInitialTab != null) {
            getTabHost().setCurrentTabByTag(mInitialTab);

            // Cleared so the requested tab is applied only once.
            mInitialTab = null;
        }
    }

    /**
     * Flags a place.
     * 
     * <p>Params: Place ID, flag type.
     */
    private static class AsyncFlagPlaceTask
            extends
                WeakAsyncApiTask<Long, String, Place, PlaceMinitabActivity> {

        /**
         * Weak-reference our activity.
         * 
         * @param activity the activity that we're operating on.
         */
        public AsyncFlagPlaceTask(final PlaceMinitabActivity activity) {
            // The loading dialog is shown as soon as the task is constructed, before execute runs.
            super(activity);

            activity.mLoadingDialog =
                    ProgressDialog.show(activity, null, activity.getString(R.string.global_loading));
        }

        @Override
        protected void afterError(final PlaceMinitabActivity activity) {
            activity.mLoadingDialog.dismiss();
        }

        @Override
        protected Place doApiCall(final PlaceMinitabActivity activity, final Long[] params) {
            // params[0] is the place ID and params[1] the chooser index.
            return FlagUtils.flagPlace(activity, params[0], params[1].intValue());
        }

        @Override
        protected void handleResult(final PlaceMinitabActivity activity, final Place result) {
            activity.handleSuccessfulFlag(result);
        }
    }

    /**
     * Finds a place by its ID.
     * 
     * <p>Params: Place ID.
     */
    private static class AsyncFindPlaceTask
            extends
                WeakAsyncApiTask<Long, String, Place, PlaceMinitabActivity> {

        /**
         * Weak-reference our activity.
         * 
         * @param activity the activity that we're operating on.
         */
        public AsyncFindPlaceTask(final PlaceMinitabActivity activity) {
            super(activity);
        }

        @Override
        protected void afterErrorDialogDismissed(final PlaceMinitabActivity activity) {
            // Without its place the page has nothing to show, so an error closes it.
            activity.finish();
        }

        @Override
        protected Place doApiCall(final PlaceMinitabActivity activity, final Long[] params) {
            final long placeId = params[0];
            return new PlaceResource(activity).findById(placeId);
        }

        @Override
        protected void handleResult(final PlaceMinitabActivity activity, final Place place) {
            activity.handlePlaceLoaded(place);
        }
    }
}
