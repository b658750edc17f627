/*
 * Shows information about one trek: its description and, on one branch, a ranked list of
 * participations. A loading task fetches the trek by the "trek_id" extra and, when the trek is not
 * competitive, its ranked participations; it packs both into a TrekInfoResults. populateView adds
 * the description and a rankings separator as list headers before setting the adapter. Clicking a
 * participation opens that user's profile.
 */
package com.meldelia.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meldelia.android.adapters.ParticipationsAdapter;
import com.meldelia.android.models.Participation;
import com.meldelia.android.models.Trek;
import com.meldelia.android.resources.ParticipationResource;
import com.meldelia.android.resources.TrekResource;
import com.meldelia.android.tasks.AsyncLoadingLayoutApiTask;

import java.util.ArrayList;

/**
 * Information page about a trek.
 * 
 */
public final class TrekInfoPage extends AnalyticsBetterThumbnailActivity {
    /**
     * Carries the trek and its participations from the loading task to populateView.
     */
    protected static class TrekInfoResults {
        public ArrayList<Participation> participations;

        public Trek trek;
    }

    /**
     * The only image view id whose thumbnails are loaded on this page.
     */
    private static final int[] IMAGE_IDS = new int[] { R.id.thumbnail };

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
        return "/treks/trek/info";
    }

    @Override
    protected int[] getImageIdArray() {
        return TrekInfoPage.IMAGE_IDS;
    }

    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.trek_info);

        final Bundle extras = getIntent().getExtras();
        mTrekId = extras.getLong("trek_id");

        new AsyncFindTrekAndParticipationsTask(this).execute(mTrekId);
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // Every clickable list item is assumed to be a Participation; its user's profile is
        // opened.
        final Intent i = ProfileActivity.createIntentFor(this, ((Participation) l
                .getItemAtPosition(position)).user);
        startActivity(i);
    }

    /**
     * Populates the view with the given results.
     * 
     * @param results
     *            The results to use.
     */
    protected void populateView(final TrekInfoResults results) {
        final ListView l = getListView();
        final Trek trek = results.trek;
        final ArrayList<Participation> participations = results.participations;
        // The description is added as a non-selectable list header; with no participations it is
        // also put into the empty view, since the list is then empty.
        if (trek.description != null) {
            final View descriptionContainer = View.inflate(this, R.layout.trek_info_description,
                    null);
            TextView description = ((TextView) descriptionContainer
                    .findViewById(R.id.trek_description));
            description.setText(trek.description);
            l.addHeaderView(description, null, false);

            if (participations.isEmpty()) {
                final View emptyView = findViewById(android.R.id.empty);
                TextView emptySeparator = (TextView) emptyView
                        .findViewById(R.id.empty_description_separator);
                // Reuses the description variable for the empty view's text, now that the header
                // text is set.
                description = (TextView) emptyView.findViewById(android.R.id.text1);
                emptySeparator.setVisibility(View.VISIBLE);
                emptySeparator.setText(R.string.global_info);
                description.setVisibility(View.VISIBLE);
                description.setText(trek.description);
            }
        }

        // Competitive treks hide the empty-rankings views; the others get a non-selectable
        // rankings separator header above the participations.
        if (trek.competitive) {
            findViewById(R.id.empty_rankings_separator).setVisibility(View.GONE);
            findViewById(R.id.empty_rankings).setVisibility(View.GONE);
        } else {
            final TextView separator = (TextView) View.inflate(this, R.layout.list_separator, null);
            separator.setText(R.string.trek_info_rankings_separator);
            l.addHeaderView(separator, null, false);
        }

        final ParticipationsAdapter adapter = new ParticipationsAdapter(this, participations, false);
        // Set after every header is added, because a ListView takes its headers before its
        // adapter.
        setListAdapter(adapter);
    }

    private static final class AsyncFindTrekAndParticipationsTask extends
            AsyncLoadingLayoutApiTask<Long, String, TrekInfoResults, TrekInfoPage> {
        public AsyncFindTrekAndParticipationsTask(final TrekInfoPage activity) {
            super(activity);
        }

        @Override
        protected TrekInfoResults doApiCall(final TrekInfoPage activity, final Long... params) {
            final TrekInfoResults results = new TrekInfoResults();
            results.trek = new TrekResource(activity).findById(params[0]);

            // Competitive treks skip the participation request and use an empty list, so
            // populateView still gets a non-null list.
            if (results.trek.competitive) {
                results.participations = new ArrayList<Participation>();
            } else {
                results.participations = new ParticipationResource(activity)
                        .findRankedByTrekId(params[0]);
            }
            return results;
        }

        @Override
        protected void handleResult(final TrekInfoPage activity, final TrekInfoResults result) {
            activity.populateView(result);
        }

    }
}
