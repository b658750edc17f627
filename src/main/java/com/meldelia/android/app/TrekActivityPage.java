/*
 * Lists the attempts made on one trek. onCreate reads "trek_id" from the launching intent, and a
 * loading task fetches that trek's attempts and gives them to populateView. populateView then
 * shows them through an AttemptsAdapter, and a click on an attempt row is handed to that row.
 */
package com.meldelia.android.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.meldelia.android.adapters.AttemptsAdapter;
import com.meldelia.android.models.Attempt;
import com.meldelia.android.resources.AttemptResource;
import com.meldelia.android.tasks.AsyncLoadingLayoutApiTask;
import com.meldelia.android.views.AttemptRow;

import java.util.ArrayList;

/**
 * Displays a list of attempts for a given trek.
 * 
 */
public final class TrekActivityPage extends AnalyticsBetterThumbnailActivity {
    /**
     * Trek id from the intent extra "trek_id".
     */
    private long mTrekId;

    /**
     * Starts a trek search.
     *
     * @return true
     */
    @Override
    public boolean onSearchRequested() {
        startActivity(SearchActivity.getIntentForTreks(this));
        return true;
    }

    @Override
    protected String getAnalyticsEventName() {
        return "/treks/trek/activity";
    }

    @Override
    protected int[] getImageIdArray() {
        // Image view ids in AttemptRow used for thumbnails in this list.
        return AttemptRow.IMAGE_IDS;
    }

    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.trek_activity);

        final Bundle extras = getIntent().getExtras();
        mTrekId = extras.getLong("trek_id");

        new AsyncFindTrekAndAttemptsTask(this).execute(mTrekId);
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        final Object item = l.getItemAtPosition(position);
        // Only Attempt items are forwarded, and the clicked view is then treated as an AttemptRow;
        // clicks on any other item do nothing.
        if (item instanceof Attempt) {
            ((AttemptRow) v).onClick((Attempt) item);
        }
    }

    /**
     * Populates the view with the given results.
     * 
     * @param results
     *            The results to use.
     */
    protected void populateView(final ArrayList<Attempt> results) {
        // Replaces any earlier adapter, so calling this again shows only the new results.
        final AttemptsAdapter adapter = new AttemptsAdapter(this, results);
        setListAdapter(adapter);
    }

    /**
     * Fetches the attempts for the trek id given to execute and passes the list to populateView.
     */
    private static final class AsyncFindTrekAndAttemptsTask extends
            AsyncLoadingLayoutApiTask<Long, String, ArrayList<Attempt>, TrekActivityPage> {
        public AsyncFindTrekAndAttemptsTask(final TrekActivityPage activity) {
            super(activity);
        }

        @Override
        protected ArrayList<Attempt> doApiCall(final TrekActivityPage activity,
                final Long... params) {
            return new AttemptResource(activity).findByTrekId(params[0]);
        }

        @Override
        protected void handleResult(final TrekActivityPage activity,
                final ArrayList<Attempt> result) {
            activity.populateView(result);
        }
    }
}
