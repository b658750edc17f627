package com.meldelia.android.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.meldelia.android.models.Trek;
import com.meldelia.android.resources.TrekResource;
import com.meldelia.android.tasks.WeakAsyncApiTask;
import com.meldelia.android.views.TrekHeaderView;

/**
 * Displays minitabs with places, activity, and info.
 */
public final class TrekMinitabActivity extends AnalyticsMinitabActivity {

    /**
     * The tab id for Places.
     */
    private static final String TAB_PLACES = "places"; //$NON-NLS-1$

    /**
     * The tab id for Activity.
     */
    private static final String TAB_ACTIVITY = "activity"; //$NON-NLS-1$

    /**
     * The tab id for Info.
     */
    private static final String TAB_INFO = "info"; //$NON-NLS-1$

    /**
     * The name of the trek.
     */
    private String mTrekTitle;

    /**
     * The id of the trek.
     */
    private long mTrekId;

    /**
     * Creates an intent for use.
     * 
     * @param context the context creating the intent.
     * @param trek the trek to create an intent from.
     * @return an intent for browsing {@code trek}.
     */
    public static Intent createIntentFor(final Context context, final Trek trek) {
        // Every trek screen reads the id and title back under these same "trek_id" and "trek_name"
        // keys, so a renamed key has to change everywhere at once.
        final Intent result = new Intent(context, TrekMinitabActivity.class);
        result.putExtra("trek_id", trek.id); //$NON-NLS-1$
        result.putExtra("trek_name", trek.title); //$NON-NLS-1$
        return result;
    }

    /**
     * Called when the activity requests the menu.
     * 
     * @param menu the menu to inflate from the resources.
     * @return true if the menu was inflated.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.trek, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the map item is handled here; any other item returns false and is not passed to the
        // superclass.
        boolean result = false;
        final int id = item.getItemId();
        if (id == R.id.trek_map) {
            result = true;
            Intent intent = new Intent(this, TrekMapPage.class);
            intent.putExtra("trek_id", mTrekId); //$NON-NLS-1$
            intent.putExtra("trek_name", mTrekTitle); //$NON-NLS-1$
            startActivity(intent);
        }
        return result;
    }

    @Override
    public boolean onSearchRequested() {
        startActivity(SearchActivity.getIntentForTreks(this));
        return true;
    }

    @Override
    protected String getAnalyticsEventName() {
        return "/treks/trek"; //$NON-NLS-1$
    }

    @Override
    protected int getTabLayoutId() {
        return R.layout.trek_minitab_navigation;
    }

    /**
     * Pulls out values from the intent and stores them in instance variables.
     */
    @Override
    protected void onBeforeTabSetup(final Bundle savedInstanceState) {
        // This needs extras built like createIntentFor's, because getExtras() is null for an
        // intent without extras. A missing "trek_id" reads as 0.
        final Bundle extras = getIntent().getExtras();
        mTrekId = extras.getLong("trek_id"); //$NON-NLS-1$
        mTrekTitle = extras.getString("trek_name"); //$NON-NLS-1$
    }

    /**
     * Refreshes the header when coming back into view.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart is not called on first launch, where setupTabs fetches the header. This covers
        // returning to the activity, when the trek may have changed.
        new AsyncFindTrekTask(this).execute(mTrekId);
    }

    protected void populateTrekHeader(final Trek trek) {
        final TrekHeaderView trekHeader = (TrekHeaderView) findViewById(R.id.trek_header);
        trekHeader.populateFromTrek(trek);
    }

    /**
     * Sets up the tabs to be viewed.
     */
    @Override
    protected void setupTabs() {
        // Fetch trek info again from service for an up-to-date header
        new AsyncFindTrekTask(this).execute(mTrekId);

        // Set subtitle with trek name
        final TextView subtitle = (TextView) findViewById(R.id.subtitle);
        subtitle.setText(mTrekTitle);

        final Intent trekIntent = new Intent(this, TrekPlacesPage.class);
        trekIntent.putExtra("trek_id", mTrekId); //$NON-NLS-1$
        trekIntent.putExtra("trek_name", mTrekTitle); //$NON-NLS-1$
        createMinitab(trekIntent, R.string.global_places, TAB_PLACES);

        // The copy constructor carries over the trek id and name extras, so all three tabs get the
        // same trek and only the target class differs.
        final Intent activityIntent = new Intent(trekIntent).setClass(this, TrekActivityPage.class);
        createMinitab(activityIntent, R.string.global_activity, TAB_ACTIVITY);

        final Intent infoIntent = new Intent(trekIntent).setClass(this, TrekInfoPage.class);
        createMinitab(infoIntent, R.string.global_info, TAB_INFO);

        setTabAreaBackgroundResources(R.color.minitabs_trek_top_strip,
                R.color.minitabs_trek_background);
    }

    /**
     * Handles searching for a trek and populating the header.
     */
    private static final class AsyncFindTrekTask extends
            WeakAsyncApiTask<Long, Void, Trek, TrekMinitabActivity> {

        /**
         * @param factoryActivity the activity to use when constructing the service.
         */
        public AsyncFindTrekTask(final TrekMinitabActivity factoryActivity) {
            super(factoryActivity);
        }

        @Override
        protected Trek doApiCall(final TrekMinitabActivity activity, final Long[] params) {
            // params[0] is the trek id given to execute().
            return new TrekResource(activity).findById(params[0]);
        }

        @Override
        protected void handleResult(final TrekMinitabActivity activity, final Trek results) {
            activity.populateTrekHeader(results);
        }
    }
}
