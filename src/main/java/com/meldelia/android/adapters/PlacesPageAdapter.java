package com.meldelia.android.adapters;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.meldelia.android.actions.ActionItem;
import com.meldelia.android.actions.SearchItem;
import com.meldelia.android.app.PlacesPage;
import com.meldelia.android.app.R;
import com.meldelia.android.models.Place;
import com.meldelia.android.models.PlaceSearch;
import com.meldelia.android.tasks.AsyncLoadingSubviewApiTask;
import com.meldelia.android.util.ViewUtils;
import com.meldelia.android.views.ActionRow;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * Special adapter for use with the {@link PlacesPage}.
 */
public final class PlacesPageAdapter extends MergeAdapter implements
        AsyncLoadingSubviewApiTask.LoadingSubviewHandler {
    /**
     * The adapter used to hold places that the user has marked as favorites.
     */
    private final PlacesAdapter mFavoritePlaces;
    /**
     * The list view separator between "favorite places" and "nearby places".
     */
    private final HideableViewAdapter mFavoritePlacesSeparator;
    /**
     * The adapter used to hold the user's nearby places.
     */
    private final PlacesAdapter mNearbyPlaces;
    /**
     * A flag to denote that the adapter has encountered an error and should now
     * effectively ignore any new place data.
     */
    private boolean mInError = false;

    /**
     * The listview separator between "favorite places" and "nearby places".
     */
    private final HideableViewAdapter mNearbyPlacesSeparator;
    /**
     * The adapter used to hold the loading spinner.
     */
    private final HideableViewAdapter mLoadingSpinnerAdapter;
    /**
     * The view representing the loading spinner.
     */
    private View mLoadingSpinner;
    /**
     * The list view separator between "getting started actions" and "List of
     * nearby places".
     */
    private final HideableViewAdapter mGettingStartedSeparatorAdapter;
    /**
     * The adapter used to hold the Empty Row.
     */
    private final HideableViewAdapter mEmptyAdapter;
    /**
     * The adapter used to hold the Refresh Row.
     */
    private final HideableViewAdapter mRefreshRowAdapter;
    /**
     * The adapter used to hold the Search Row.
     */
    private final HideableViewAdapter mSearchRowAdapter;
    /**
     * The row that holds places_attribution_row.xml View.
     */
    private final View mAttributionRow;

    /**
     * The adapter holding the HTML attributions.
     */
    private final HideableViewAdapter mAttributionRowAdapter;

    /**
     * The "Getting Started" actions adapter.
     */
    private final GettingStartedActionAdapter mGettingStartedActionAdapter;

    /**
     * Standard constructor.
     * 
     * @param activity an instance of PlacesPage
     */
    public PlacesPageAdapter(final PlacesPage activity) {

        mGettingStartedActionAdapter = new GettingStartedActionAdapter(
                activity);

        mGettingStartedSeparatorAdapter = new HideableViewAdapter(
                ViewUtils.getSeparator(activity, R.string.places_get_started),
                true);

        // The separator and the actions are added to the merged list only if there are actions
        // now. Neither is added later, so reloadGettingStartedActions cannot make this section
        // appear if it started empty.
        if (mGettingStartedActionAdapter.getCount() > 0) {
            addAdapter(mGettingStartedSeparatorAdapter);
            addAdapter(mGettingStartedActionAdapter);
        }

        mFavoritePlacesSeparator = new HideableViewAdapter(
                ViewUtils.getSeparator(activity,
                        R.string.places_favorites_separator), false);
        // The order of addAdapter calls sets the row order: favorites, nearby places, spinner,
        // empty row, refresh row, search row, and the attribution footer last.
        addAdapter(mFavoritePlacesSeparator);

        mFavoritePlaces = new PlacesAdapter(activity, new ArrayList<Place>());
        addAdapter(mFavoritePlaces);

        mNearbyPlacesSeparator = new HideableViewAdapter(
                ViewUtils.getSeparator(activity,
                        R.string.places_nearby_separator), false);
        addAdapter(mNearbyPlacesSeparator);

        mNearbyPlaces = new PlacesAdapter(activity, new ArrayList<Place>());
        addAdapter(mNearbyPlaces);

        /*
         * This remains at the bottom of the list until we remove it.
         */

        mLoadingSpinner = View.inflate(activity,
                R.layout.places_loading_indicator, null);
        mLoadingSpinner.setVisibility(View.VISIBLE);

        mLoadingSpinnerAdapter = new HideableViewAdapter(mLoadingSpinner, false);
        addAdapter(mLoadingSpinnerAdapter);

        /*
         * The Empty Row
         * 
         * This only displays if there are no favorites and mNearbyPlaces is
         * still empty after a successful query.
         */
        mEmptyAdapter = new HideableViewAdapter(View.inflate(activity,
                R.layout.empty, null), false);

        addAdapter(mEmptyAdapter);

        /**
         * The Refresh Row.
         * 
         * This only displays on failure to load places.
         */
        final ActionItem refreshItem = new ActionItem(
                R.drawable.ic_list_refresh, R.string.places_refresh_row_title,
                R.string.places_refresh_row_description,
                new RefreshRowClickedListener(activity));

        final ActionRow refreshRow = new ActionRow(activity, refreshItem);
        mRefreshRowAdapter = new HideableViewAdapter(refreshRow, true);
        // Hidden until a load either finishes or fails.
        mRefreshRowAdapter.setVisible(false);
        addAdapter(mRefreshRowAdapter);

        /**
         * The Search Row.
         * 
         * This only displays on successful place loads.
         */
        final SearchItem searchItem = new SearchItem(
                R.drawable.ic_list_search, R.string.places_search_row_title,
                R.string.places_search_row_description);
        final ActionRow searchRow = new ActionRow(activity, searchItem);
        mSearchRowAdapter = new HideableViewAdapter(searchRow, true);
        mSearchRowAdapter.setVisible(false);
        addAdapter(mSearchRowAdapter);

        /*
         * Attribution row for the adapter, which we use as a footer. This is
         * generally only displayed if any of the search providers had any
         * HTML-based attributions.
         */
        mAttributionRow = View.inflate(activity,
                R.layout.places_attribution_row, null);

        mAttributionRowAdapter = new HideableViewAdapter(mAttributionRow, true);
        addAdapter(mAttributionRowAdapter);

        // Sets the starting state: lists empty, a freshly inflated spinner shown, every other
        // optional row hidden, and mInError cleared.
        resetPlaces();

    }

    /**
     * Load the given list of places into the adapter as the 'favorite' places.
     *
     * @param places The list of places to load.
     */
    public void loadFavoritePlaces(final ArrayList<Place> places) {
    	// The list is cleared even when nothing is loaded. places must not be null. While mInError
    	// is set, no favorites are shown until the next resetPlaces.
    	mFavoritePlaces.clear();
    	// The separator shows only over favorites. Clearing them notifies the list already.
    	mFavoritePlacesSeparator.setVisible(false);
    	
        if (!mInError && places.size() > 0) {

            for (final Place place : places) {
            	mFavoritePlaces.add(place);
            }

            /*
             * Now that the favorites are in place, we can show the separator.
             */

            mFavoritePlacesSeparator.setVisible(true);

            // The merged adapter is notified only when favorites were added.
            notifyDataSetChanged();
        }
    }

    /**
     * Load the given places into the adapter as the 'nearby' places. If no
     * other adapter data exists, we'll display a more "Empty" informational
     * message.
     * 
     * @param places the list of places
     */
    public void loadNearbyPlaces(final PlaceSearch places) {

        // places is iterated and checked with isEmpty, so it must not be null.
        mNearbyPlaces.clear();

        if (!mInError) {

	        for (final Place place : places) {
	            mNearbyPlaces.add(place);
	        }
	
	        /**
	         * Remove the loading spinner and show the refresh and search row if we
	         * got here.
	         */
	        mLoadingSpinnerAdapter.setVisible(false);
	        mRefreshRowAdapter.setVisible(true);
	        mSearchRowAdapter.setVisible(true);
	
	        // The empty row appears only when both favorites and nearby places are empty. In that
	        // case attributions are not considered.
	        if (0 == mFavoritePlaces.getCount() && places.isEmpty()) {
	            /*
	             * We have nothing to display! Let'em know there's nothing here
	             * already!
	             */
	
	            mEmptyAdapter.setVisible(true);
        
        	} else {
	            /*
	             * If we have HTML-based attributions, we'll show them at the
	             * bottom of our list.
	             */
        		final String joinedHtmlAttributions = StringUtils.join(places.htmlAttributions, ", ");
	
	            // A null or empty attribution list joins to null or "", which keeps the row
	            // hidden. For example, ["A", "B"] joins to "A, B".
	            if (StringUtils.isNotEmpty(joinedHtmlAttributions)) {
	                final TextView attribution = (TextView) mAttributionRow
	                        .findViewById(R.id.attribution);
	                // The SPANNABLE buffer together with LinkMovementMethod lets the links parsed
	                // from the HTML respond to taps.
	                attribution.setText(Html.fromHtml(joinedHtmlAttributions),
	                        TextView.BufferType.SPANNABLE);
	                attribution.setMovementMethod(LinkMovementMethod
	                        .getInstance());
	
	                // Only resetPlaces hides this row again.
	                mAttributionRowAdapter.setVisible(true);
	            }
	        }

            notifyDataSetChanged();
        }
    }

    /**
     * An error has occurred while loading data to display.
     * 
     */
    @Override
    public void onTaskError() {
        /**
         * Remove the loading spinner and show the refresh row when we encounter
         * an error.
         */
        resetPlaces();

        // This must come after resetPlaces, which clears the flag. While it is set, both load
        // methods show no new places.
        mInError = true;

        mLoadingSpinnerAdapter.setVisible(false);
        // The search row stays hidden after an error.
        mRefreshRowAdapter.setVisible(true);
    }

    /**
     * Resets the places adapters. Hides the separator, clears the original
     * adapter places list so that we can populate it with fresh ones, shows the
     * spinner, and hides the Empty Row and Refresh Row.
     */
    public void resetPlaces() {
        mFavoritePlaces.clear();
        mNearbyPlaces.clear();
        mFavoritePlacesSeparator.setVisible(false);
        showLoader();
        mEmptyAdapter.setVisible(false);
        mRefreshRowAdapter.setVisible(false);
        mSearchRowAdapter.setVisible(false);
        mAttributionRowAdapter.setVisible(false);

        // Clearing the flag lets later loads show data again.
        mInError = false;

        notifyDataSetChanged();
    }

    /**
     * Set the loading message in the loading spinner.
     * 
     * @param message the string resource to which the message will be set
     */
    public void setLoadingMessage(final int message) {
        // This writes to the current spinner view only. showLoader replaces that view, so a
        // message set before showLoader or resetPlaces is lost.
        TextView loadingText = (TextView) mLoadingSpinner
                .findViewById(R.id.loading_indicator_message);
        loadingText.setText(message);
    }

    /**
     * Shows the loader.
     */
    public void showLoader() {
        mLoadingSpinnerAdapter
                .setVisible(true);
        // A new spinner view is inflated on every call and swapped into its adapter. The context
        // comes from the previous spinner view.
        mLoadingSpinner = View.inflate(mLoadingSpinner.getContext(),
                R.layout.places_loading_indicator, null);
        mLoadingSpinnerAdapter.setView(mLoadingSpinner);
        mLoadingSpinner.setVisibility(View.VISIBLE);
    }

    /**
     * This can be safely called in the case that the "Getting Started" actions
     * changes and the adapter needs to reset itself.
     */
    public void reloadGettingStartedActions() {

        mGettingStartedActionAdapter.resetActions();

        // The separator is only ever hidden here, never shown again.
        if (mGettingStartedActionAdapter.getCount() == 0) {
            mGettingStartedSeparatorAdapter.setVisible(false);
        }

        notifyDataSetChanged();
    }

    /**
     * The OnClickListener that listens to a tap on the Refresh Row.
     * 
     * Pass the activity in the constructor, and then simply call
     * {@link PlacesPage#refresh()} when the row is hit.
     */
    protected static final class RefreshRowClickedListener implements
            View.OnClickListener {
        /**
         * The activity to call {@link PlacesPage#refresh()}
         */
        private final PlacesPage mActivity;

        /**
         * std ctor.
         * 
         * @param activity the activity to call refresh on.
         */
        public RefreshRowClickedListener(final PlacesPage activity) {
            mActivity = activity;
        }

        @Override
        public void onClick(final View v) {
            // Every tap on the refresh row reloads the page through the activity.
            mActivity.refresh();
        }
    }

}
