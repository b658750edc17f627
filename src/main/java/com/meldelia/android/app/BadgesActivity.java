/*
 * Shows the badges a user has earned as a four-column grid. onCreate reads the user ID extra,
 * builds the GridView in code, adds it to the container and starts AsyncGetAttemptsTask. That task
 * fetches the badged attempts, and its handleResult passes them to populateThumbnailView, which
 * wraps them in a BadgedAttemptsAdapter and attaches it through setListAdapter. Tapping a cell
 * opens BadgeActivity for that attempt, using the user ID kept in mUserId.
 */
package com.meldelia.android.app;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.meldelia.android.adapters.BadgedAttemptsAdapter;
import com.meldelia.android.models.Attempt;
import com.meldelia.android.resources.AttemptResource;
import com.meldelia.android.tasks.AsyncLoadingLayoutApiTask;
import com.meldelia.android.thumbnail.BetterThumbnailAdapter;

import java.util.ArrayList;

/**
 * Displays badges earned by a given user.
 *
 */
public final class BadgesActivity extends AnalyticsActivity implements
        AdapterView.OnItemClickListener {
    private static final int NUM_COLUMNS = 4;
    /**
     * These are the view IDs in each grid cell that BetterThumbnailAdapter fills with images; here
     * only R.id.thumbnail.
     */
    private static final int[] IMAGE_IDS = new int[] { R.id.thumbnail, };

    private BadgedAttemptsAdapter mBadgedAttemptsAdapter;
    /**
     * Set once in onCreate, then reused both to start the fetch and to build the intent in
     * onItemClick.
     */
    private long mUserId;

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view,
            final int position, final long id) {
        // Grid items are Attempt objects supplied by BadgedAttemptsAdapter, and their id is the
        // attempt ID that BadgeActivity expects.
        final Attempt item = (Attempt) parent.getItemAtPosition(position);
        startActivity(BadgeActivity.createIntentFor(this, mUserId, item.id));
    }

    @Override
    public boolean onSearchRequested() {
        startActivity(SearchActivity.getIntentForPeople(this));
        return true;
    }

    /**
     * Helper method to attach the list adapter to the GridView.
     *
     * @param gridView The grid view to hold the list items
     * @param listAdapter optional ListAdapter to give us access to listView
     *            contents
     */
    public void setListAdapter(final GridView gridView,
            final ListAdapter listAdapter) {
        // Wraps the given adapter so thumbnails are served from the application-wide thumbnail
        // cache, with placeholder_medium as the placeholder drawable.
        gridView.setAdapter(new BetterThumbnailAdapter(this, listAdapter,
                MeldeliaApplication.getThumbnailCache(), IMAGE_IDS,
                R.drawable.placeholder_medium));
        gridView.setOnItemClickListener(this);
    }

    @Override
    protected String getAnalyticsEventName() {
        return "/badges";
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_badges);

        mUserId = getIntent().getExtras().getLong(
                "user_id");

        final FrameLayout container = (FrameLayout) findViewById(R.id.container);

        final GridView gridView = new GridView(this);
        // populateThumbnailView later finds the grid by android.R.id.list, so the grid must keep
        // this ID.
        gridView.setId(android.R.id.list);
        gridView.setNumColumns(NUM_COLUMNS);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        // The empty view comes from the inflated profile_badges layout, not from the grid built
        // here.
        gridView.setEmptyView(findViewById(android.R.id.empty));
        gridView.setVerticalFadingEdgeEnabled(true);
        gridView.setSelector(R.drawable.btn_dashboard);
        container.addView(gridView);

        new AsyncGetAttemptsTask(this).execute(Long.valueOf(mUserId));
    }

    protected void populateThumbnailView(final ArrayList<Attempt> result) {
        // The grid is looked up by ID because onCreate keeps no field referencing it.
        final GridView gridView = (GridView) findViewById(android.R.id.list);
        mBadgedAttemptsAdapter = new BadgedAttemptsAdapter(this, result);
        setListAdapter(gridView, mBadgedAttemptsAdapter);
    }

    private static final class AsyncGetAttemptsTask
            extends
            AsyncLoadingLayoutApiTask<Long, String, ArrayList<Attempt>, BadgesActivity> {
        public AsyncGetAttemptsTask(final BadgesActivity activity) {
            super(activity);
        }

        @Override
        protected ArrayList<Attempt> doApiCall(final BadgesActivity activity,
                final Long[] params) {
            // Only one parameter, the user ID, is passed, both by onCreate and by executeAgain.
            final long userId = params[0];

            final AttemptResource attemptResource = new AttemptResource(
                    activity);
            return attemptResource.findBadged(userId);
        }

        @Override
        public void executeAgain(final BadgesActivity activity,
                final Long... params) {
            // A retry builds a fresh task with the same params instead of running this instance
            // again.
            new AsyncGetAttemptsTask(activity).execute(params);
        }

        @Override
        protected void handleResult(final BadgesActivity activity,
                final ArrayList<Attempt> result) {
            activity.populateThumbnailView(result);
        }
    }
}
