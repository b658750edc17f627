package com.meldelia.android.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.meldelia.android.adapters.InfiniteStreamScrollAdapter;
import com.meldelia.android.adapters.StreamItemsAdapter;
import com.meldelia.android.models.StreamItem;
import com.meldelia.android.resources.StreamItemResource;
import com.meldelia.android.tasks.AsyncLoadingLayoutApiTask;
import com.meldelia.android.views.VisitRow;

import java.util.ArrayList;

/**
 * One feed tab. It loads either the recent or the popular stream and serves further pages for
 * infinite scrolling.
 */
public final class FriendsFeedSubpage extends AnalyticsBetterThumbnailActivity implements
        InfiniteStreamScrollAdapter.StreamLoader<StreamItem> {
    
    /**
     * The subtab name. Either 'recent' or 'popular'.
     */
    private String mSubtab;
    
    @Override
    public ArrayList<StreamItem> loadMoreItems(final String cursor) {
        // Paging always asks the recent stream. This matches populateListView, which only enables
        // paging on the recent tab. The cursor is the timestamp of the last row shown.
        return new StreamItemResource(this).findRecent(cursor);
    }
    
    @Override
    public boolean onSearchRequested() {
        startActivity(SearchActivity.getIntentForPeople(this));
        return true;
    }
    
    /**
     * Refresh list items by running an AsyncTask to call the API and set the list adapter.
     */
    public void refresh() {
        new AsyncListStreamItemsTask(this).execute(mSubtab);
    }
    
    @Override
    protected String getAnalyticsEventName() {
        // Anything other than "popular", a missing subtab too, is reported as recent.
        if (FriendsFeedActivity.TAB_POPULAR.equals(mSubtab)) {
            return "/activity/popular";
        } else {
            return "/activity/recent";
        }
    }
    
    @Override
    protected int[] getImageIdArray() {
        return VisitRow.IMAGE_IDS_WITH_BADGES;
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) {
            case StreamItemsAdapter.REQUEST_MODIFIED_STREAM_ITEM:
                // The parent must be a MinitabActivity. A successful result reloads every tab, not
                // just this one.
                if (resultCode == Activity.RESULT_OK) {
                    ((MinitabActivity) getParent()).reloadTabs();
                }
                break;
            default:
                // no-op
        }
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friends_feed_subpage);
        
        // If the extra is absent this stays null, and doApiCall then falls to the popular query.
        mSubtab = getIntent().getStringExtra("active_minitab");
        
        refresh();
    }
    
    /**
     * Build a {@link ListAdapter} using the list of {@link StreamItem}s and set the ListView adapter.
     * Also, inject the appropriate paging indicator row if this is the recent tab.
     * 
     * @param streamItems
     *            list of stream entries to set the adapter with
     */
    protected void populateListView(final ArrayList<StreamItem> streamItems) {
        final StreamItemsAdapter adapter = new StreamItemsAdapter(this, streamItems);
        adapter.setListDividers(getListView());
        
        // Only enable paging if there are 5 or more items, and we're in the
        // Recent subpage.
        if ((streamItems.size() >= StreamItemResource.NUM_ITEMS_TO_ATTEMPT_PAGE)
                && FriendsFeedActivity.TAB_RECENT.equals(mSubtab)) {
            final String lastTimestamp = streamItems.get(streamItems.size() - 1).timestamp;
            
            setListAdapter(new InfiniteStreamScrollAdapter<>(this, adapter,
                    R.layout.stream_paging_indicator_row, lastTimestamp));
        } else {
            setListAdapter(adapter);
        }
    }
    
    /**
     * Load the stream either with a recent or popular sort, depending on the sub-tab.
     */
    private static final class AsyncListStreamItemsTask extends
            AsyncLoadingLayoutApiTask<String, Void, ArrayList<StreamItem>, FriendsFeedSubpage> {
        
        /**
         * Load the results.
         * 
         * @param activity
         *            the subpage to load the results into
         */
        public AsyncListStreamItemsTask(final FriendsFeedSubpage activity) {
            super(activity);
        }
        
        @Override
        protected ArrayList<StreamItem> doApiCall(final FriendsFeedSubpage activity, final String[] params) {
            final String subtab = params[0];
            
            // equals is called on the constant, so a null subtab selects popularity order instead
            // of throwing.
            return (FriendsFeedActivity.TAB_RECENT.equals(subtab)) ? new StreamItemResource(activity)
                    .findRecent() : new StreamItemResource(activity).findOrderedByPopularity();
        }
        
        @Override
        protected void handleResult(final FriendsFeedSubpage activity, final ArrayList<StreamItem> result) {
            activity.populateListView(result);
        }
    }
}
