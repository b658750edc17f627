package com.meldelia.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.meldelia.android.adapters.InfiniteStreamScrollAdapter;
import com.meldelia.android.adapters.StreamItemsAdapter;
import com.meldelia.android.models.StreamItem;
import com.meldelia.android.resources.StreamItemResource;
import com.meldelia.android.tasks.AsyncLoadingLayoutApiTask;
import com.meldelia.android.views.VisitRow;

import java.util.ArrayList;

/**
 * The Place Activity page.
 * 
 */
public final class PlaceActivityPage extends AnalyticsBetterThumbnailActivity implements
        InfiniteStreamScrollAdapter.StreamLoader<StreamItem> {

    /**
     * Used to load Place's stream items.
     */
    private long mPlaceId;

    /* (non-Javadoc)
     * @see com.meldelia.android.adapters.InfiniteStreamScrollAdapter.StreamLoader#
     *          loadMoreItems(java.lang.String)
     */
    @Override
    public ArrayList<StreamItem> loadMoreItems(final String ts) {
        // Fetches the next page starting from the timestamp the scroll adapter hands in. The first
        // page is loaded by the task without a timestamp.
        return new StreamItemResource(this).findByPlaceId(this.mPlaceId, ts);
    }

    @Override
    public boolean onSearchRequested() {
        this.startActivity(SearchActivity.getIntentForPlaces(this));
        return true;
    }

    @Override
    protected String getAnalyticsEventName() {
        return "/places/place/activity";
    }

    @Override
    protected int[] getImageIdArray() {
        return VisitRow.IMAGE_IDS_WITH_BADGES;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a modified stream item that finished with RESULT_OK reloads the stream. Any other
        // result leaves the current list as it is.
        if (StreamItemsAdapter.REQUEST_MODIFIED_STREAM_ITEM == requestCode) {
            if (RESULT_OK == resultCode) {
                new AsyncListStreamItemsTask(this).execute(Long.valueOf(this.mPlaceId));
            }
        }
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.place_activity);
        // The empty view starts hidden, and nothing in this class shows it again.
        this.getListView().getEmptyView().setVisibility(View.GONE);
        // The launching intent must carry extras. A missing "place_id" reads as 0.
        this.mPlaceId = this.getIntent().getExtras().getLong("place_id");
        new AsyncListStreamItemsTask(this).execute(Long.valueOf(this.mPlaceId));
    }

    /**
     * Sets up the list view with the given stream items.
     * 
     * @param items The list of items to display
     */
    protected void populateListView(final ArrayList<StreamItem> items) {
        final StreamItemsAdapter adapter = new StreamItemsAdapter(this, items);
        adapter.setListDividers(this.getListView());

        // Paging is only set up when the first page holds at least 5 items; a shorter page is
        // treated as complete. The last item's timestamp becomes the cursor: with 7 items,
        // items.get(6).timestamp is passed on. An empty list takes the else branch.
        if (items.size() >= StreamItemResource.NUM_ITEMS_TO_ATTEMPT_PAGE) {
            final String ts = items.get(items.size() - 1).timestamp;
            this.setListAdapter(new InfiniteStreamScrollAdapter<>(this, adapter,
                    R.layout.stream_paging_indicator_row, ts));
        } else {
            this.setListAdapter(adapter);
        }
    }

    /**
     * Gets Place's stream items on a background thread, and then calls through to populate UI.
     */
    private static final class AsyncListStreamItemsTask extends
            AsyncLoadingLayoutApiTask<Long, String, ArrayList<StreamItem>, PlaceActivityPage> {

        /**
         * @param activity the activity to hand off to the super class.
         */
        public AsyncListStreamItemsTask(final PlaceActivityPage activity) {
            super(activity);
        }

        @Override
        protected ArrayList<StreamItem> doApiCall(final PlaceActivityPage activity,
                final Long[] params) {
            // The first page, requested without a timestamp.
            return new StreamItemResource(activity).findByPlaceId(params[0]);
        }

        @Override
        protected void handleResult(final PlaceActivityPage activity,
                final ArrayList<StreamItem> result) {

            activity.populateListView(result);
        }
    }
}
