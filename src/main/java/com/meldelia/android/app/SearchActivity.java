/*
 * Runs the search screen as three tabs that share one query box. The menu item, the search key,
 * the keyboard's action and a tab change all call search, which always targets the current tab.
 * search picks that tab's result list, loading indicator and error view and starts an
 * AsyncSearchTask with the tab tag and the trimmed query. The task shows only the indicator at
 * once and calls the user, trek or place resource in doApiCall. On success it builds the tab's
 * adapter and shows only the results; on failure its ErrorHandler shows only the error view.
 * onItemClick opens a row by the type of its item.
 */
package com.meldelia.android.app;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.meldelia.android.actions.ActionItem;
import com.meldelia.android.adapters.ActionAdapter;
import com.meldelia.android.adapters.PlacesAdapter;
import com.meldelia.android.adapters.TreksAdapter;
import com.meldelia.android.adapters.UsersAdapter;
import com.meldelia.android.models.Place;
import com.meldelia.android.models.Trek;
import com.meldelia.android.models.User;
import com.meldelia.android.resources.PlaceResource;
import com.meldelia.android.resources.TrekResource;
import com.meldelia.android.resources.UserResource;
import com.meldelia.android.tasks.AsyncLoadingSubviewApiTask;
import com.meldelia.android.thumbnail.BetterThumbnailAdapter;

import java.util.Collections;
import java.util.List;

/**
 * Searches places, people and treks, one tab each, for the query typed at the top. A result row
 * opens its place, profile or trek; the places results end with a row that adds a place of the
 * query's name.
 */
public final class SearchActivity extends AnalyticsMinitabActivity implements
        TabHost.OnTabChangeListener, TextView.OnEditorActionListener,
        AdapterView.OnItemClickListener {

    /**
     * Extra naming the tab that opens first.
     */
    private static final String EXTRA_SCOPE = "search_scope";

    /**
     * Tab tags are also passed to AsyncSearchTask as its first param, which chooses both the
     * resource and the adapter.
     */
    private static final String TAB_PLACES = "places";

    private static final String TAB_PEOPLE = "people";

    private static final String TAB_TREKS = "treks";

    /**
     * @param context the calling context.
     * @return an intent for searching places.
     */
    public static Intent getIntentForPlaces(final Context context) {
        // EXTRA_SCOPE picks the tab that setupTabs opens first.
        return new Intent(context, SearchActivity.class).putExtra(EXTRA_SCOPE, TAB_PLACES);
    }

    /**
     * @param context the calling context.
     * @return an intent for searching people.
     */
    public static Intent getIntentForPeople(final Context context) {
        return new Intent(context, SearchActivity.class).putExtra(EXTRA_SCOPE, TAB_PEOPLE);
    }

    /**
     * @param context the calling context.
     * @return an intent for searching treks.
     */
    public static Intent getIntentForTreks(final Context context) {
        return new Intent(context, SearchActivity.class).putExtra(EXTRA_SCOPE, TAB_TREKS);
    }

    @Override
    protected String getAnalyticsEventName() {
        return "Search";
    }

    @Override
    protected void onBeforeTabSetup(final Bundle savedInstanceState) {
        // Nothing to restore: a search starts from the query box.
    }

    @Override
    protected int getTabLayoutId() {
        return R.layout.search_activity;
    }

    @Override
    protected void setupTabs() {
        createMinitab(R.id.places_search_tab_contents, R.string.places_search_title, TAB_PLACES);
        createMinitab(R.id.friends_search_tab_contents, R.string.search_tab_label_people, TAB_PEOPLE);
        createMinitab(R.id.treks_search_tab_contents, R.string.global_treks, TAB_TREKS);

        // One listener serves all three lists; onItemClick tells rows apart by the type of their
        // item.
        for (final int resultsId : new int[] {R.id.places_search_results,
                R.id.friends_search_results, R.id.treks_search_results}) {
            ((ListView) findViewById(resultsId)).setOnItemClickListener(this);
        }
        ((EditText) findViewById(R.id.search_query)).setOnEditorActionListener(this);

        final TabHost tabHost = getTabHost();
        final String scope = getIntent().getStringExtra(EXTRA_SCOPE);
        // Without the extra, the places tab opens first.
        tabHost.setCurrentTabByTag(scope == null ? TAB_PLACES : scope);
        // The listener is registered after the first tab is chosen, so that choice alone does not
        // call onTabChanged.
        tabHost.setOnTabChangedListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.search) {
            search();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSearchRequested() {
        search();
        return true;
    }

    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        // The search and enter keys send the query; the key's release is not sent again.
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            search();
        }
        return true;
    }

    @Override
    public void onTabChanged(final String tabId) {
        // Switching tabs reruns the current query in the new tab, so every tab searches for the
        // same text.
        search();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {
        // Rows hold the adapters' objects. The last row of the places list is the ActionItem from
        // getAddPlaceAdapter, and clicking it runs that item's own listener.
        final Object item = parent.getItemAtPosition(position);
        if (item instanceof Place) {
            startActivity(PlaceMinitabActivity.createIntentFor(this, (Place) item));
        } else if (item instanceof User) {
            startActivity(ProfileActivity.createIntentFor(this, (User) item));
        } else if (item instanceof Trek) {
            startActivity(TrekMinitabActivity.createIntentFor(this, (Trek) item));
        } else if (item instanceof ActionItem) {
            ((ActionItem) item).onClickListener.onClick(view);
        }
    }

    /**
     * Searches the current tab for the query; an empty query searches nothing.
     */
    private void search() {
        final String query = ((EditText) findViewById(R.id.search_query)).getText().toString()
                .trim();
        // Input of only whitespace is empty after trim, so it starts no task and leaves the tab's
        // views as they are.
        if (query.length() == 0) {
            return;
        }
        final String tab = getTabHost().getCurrentTabTag();
        if (TAB_PEOPLE.equals(tab)) {
            new AsyncSearchTask(this, R.id.friends_search_results, R.id.friends_loading_indicator,
                    R.id.friends_loading_error).execute(TAB_PEOPLE, query);
        } else if (TAB_TREKS.equals(tab)) {
            new AsyncSearchTask(this, R.id.treks_search_results, R.id.treks_loading_indicator,
                    R.id.treks_loading_error).execute(TAB_TREKS, query);
        } else {
            new AsyncSearchTask(this, R.id.places_search_results, R.id.places_loading_indicator,
                    R.id.places_loading_error).execute(TAB_PLACES, query);
        }
    }

    /**
     * Shows one of a tab's results, loading indicator and error.
     */
    private void showOnly(final int shownId, final int... ids) {
        for (final int id : ids) {
            // For example, showOnly(indicator, results, indicator, error) shows the indicator and
            // hides the other two; shownId is made visible only if it is also among ids.
            findViewById(id).setVisibility(id == shownId ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows a tab's results, with their web images.
     */
    private void showResults(final int resultsId, final ListAdapter adapter) {
        ((ListView) findViewById(resultsId)).setAdapter(new BetterThumbnailAdapter(this, adapter,
                MeldeliaApplication.getThumbnailCache(), new int[] {R.id.thumbnail},
                R.drawable.placeholder_small));
    }

    /**
     * @param query the query of the search.
     * @return the row that adds a place named as the query.
     */
    private ActionAdapter getAddPlaceAdapter(final String query) {
        // The listener keeps the query, so the place form opens with that name in its place_name
        // extra.
        final List<ActionItem> actions = Collections.singletonList(new ActionItem(
                R.drawable.ic_list_add, R.string.places_search_add_place_title,
                R.string.places_search_add_place_description, new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        startActivity(new Intent(SearchActivity.this, PlaceCreateActivity.class)
                                .putExtra("place_name", query));
                    }
                }));
        return new ActionAdapter(this, actions);
    }

    /**
     * Searches one scope: params are the tab's tag and the query.
     */
    private static final class AsyncSearchTask extends
            AsyncLoadingSubviewApiTask<String, Void, List<?>, SearchActivity> {

        private final int mResultsId;

        private final int mIndicatorId;

        private final int mErrorId;

        AsyncSearchTask(final SearchActivity activity, final int resultsId, final int indicatorId,
                final int errorId) {
            // The error id is passed first because ErrorHandler shows mIds[0] and hides the rest.
            super(activity, new ErrorHandler(activity, errorId, resultsId, indicatorId));
            mResultsId = resultsId;
            mIndicatorId = indicatorId;
            mErrorId = errorId;
            // This runs when the task is built, before any result, so old results and errors are
            // hidden while the search loads.
            activity.showOnly(indicatorId, resultsId, indicatorId, errorId);
        }

        @Override
        protected List<?> doApiCall(final SearchActivity activity, final String[] params) {
            // params[1] is the trimmed, non-empty query from search.
            final String query = params[1];
            if (TAB_PEOPLE.equals(params[0])) {
                return new UserResource(activity).search(query);
            }
            // Places and treks are searched near the location from getLastKnownLocation; the
            // people search does not use a location.
            final Location location = getLastKnownLocation(activity);
            if (TAB_TREKS.equals(params[0])) {
                return new TrekResource(activity).search(location.getLatitude(),
                        location.getLongitude(), query);
            }
            return new PlaceResource(activity).search(location.getLatitude(),
                    location.getLongitude(), query);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void handleResult(final SearchActivity activity, final List<?> results) {
            final ListAdapter adapter;
            // The tag in mParams[0] picks the adapter that matches the list doApiCall returned for
            // that tag, and the unchecked casts rely on that pairing.
            if (TAB_PEOPLE.equals(mParams[0])) {
                adapter = new UsersAdapter(activity, (List<User>) results);
            } else if (TAB_TREKS.equals(mParams[0])) {
                adapter = new TreksAdapter(activity, (List<Trek>) results);
            } else {
                // Place results are merged with a trailing add-place row, so that row shows even
                // when no place matched.
                final MergeAdapter merged = new MergeAdapter();
                merged.addAdapter(new PlacesAdapter(activity, (List<Place>) results));
                merged.addAdapter(activity.getAddPlaceAdapter(mParams[1]));
                adapter = merged;
            }
            activity.showResults(mResultsId, adapter);
            // The results view is shown only after its adapter is set.
            activity.showOnly(mResultsId, mResultsId, mIndicatorId, mErrorId);
        }
    }

    /**
     * Shows a tab's error view when its search fails.
     */
    private static final class ErrorHandler implements
            AsyncLoadingSubviewApiTask.LoadingSubviewHandler {

        private final SearchActivity mActivity;

        private final int[] mIds;

        /**
         * ids must start with the view to show; the whole array, that view included, lists the
         * views to toggle.
         */
        ErrorHandler(final SearchActivity activity, final int... ids) {
            mActivity = activity;
            mIds = ids;
        }

        @Override
        public void onTaskError() {
            mActivity.showOnly(mIds[0], mIds);
        }
    }
}
