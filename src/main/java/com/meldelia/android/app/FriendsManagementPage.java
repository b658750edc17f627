package com.meldelia.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.meldelia.android.actions.ActionItem;
import com.meldelia.android.actions.FacebookFriendsItem;
import com.meldelia.android.actions.InviteFriendsItem;
import com.meldelia.android.adapters.AcceptableFriendshipsAdapter;
import com.meldelia.android.adapters.ActionAdapter;
import com.meldelia.android.models.Friendship;
import com.meldelia.android.resources.FriendshipResource;
import com.meldelia.android.tasks.AsyncLoadingLayoutApiTask;
import com.meldelia.android.tasks.WeakAsyncApiTask;
import com.meldelia.android.thumbnail.BetterThumbnailAdapter;
import com.meldelia.android.util.HashMapUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * One list built from a MergeAdapter with three sections, in order: requested friendships,
 * suggested friendships, and search/Facebook/invite action rows.
 */
public final class FriendsManagementPage extends AnalyticsListActivity implements View.OnClickListener {
    
	/*
	 * Local Analytics
	 */
    /**
     * The "Friend Requested" event name.
     */
    public static final String ANALYTICS_EVENT_FRIEND_REQUESTED = "Friends - Request Made";
    
    /**
     * Thumbnail image view IDs.
     */
    private static final int[] IMAGE_IDS = new int[]{
        R.id.thumbnail,
        R.id.user_thumbnail,
        R.id.challenge_thumbnail
    };
    
    /**
     * The requested friendship list adapter.
     */
    protected AcceptableFriendshipsAdapter mRequestedFriendshipsAdapter;
    
    /**
     * Data for this view.
     */
    private FriendsActivityResult mResults;
    
    /**
     * The suggested friendship list adapter.
     */
    private AcceptableFriendshipsAdapter mSuggestedFriendshipsAdapter;
    
    /**
     * The requested friendships section separator.
     */
    private View mRequestedFriendshipsSeparator;
    
    /**
     * The suggested friendships section separator.
     */
    private View mSuggestedFriendshipsSeparator;
    
    @Override
    public void onBackPressed() {
        // The shared thumbnail cache is dropped before leaving the screen.
        MeldeliaApplication.removeThumbnailCache();
        super.onBackPressed();
    }
    
    /**
     * Delegate to the method handling a requested/suggested row click.
     * 
     * @param v
     *            the row that was clicked
     */
    @Override
    public void onClick(View v) {
        // Both friendship adapters get this activity as their listener, so button and row clicks
        // all arrive here.
        onRequestedFriendshipRowClicked(v);
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.friends, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean didHandle = true;
        
        switch (item.getItemId()) {
            case R.id.friends_search:
                onSearchRequested();
                break;
            default:
                didHandle = false;
        }
        return didHandle;
    }
    
    /**
     * Navigate to the {@link ProfileActivity} for the specified row that was touched. If the view clicked
     * was a button, handle the friendship acceptance or ignore.
     * 
     * @param view
     *            The row that was clicked.
     */
    public void onRequestedFriendshipRowClicked(final View view) {
        // Every clickable view must carry the other user's id as a Long tag. For accept and
        // ignore, the parent is the row whose buttons swap for a spinner.
        switch (view.getId()) {
            case R.id.accept:
            	// Hiding the buttons first keeps the row from being tapped again while the request
            	// runs.
            	showLoadingViewInRow((View) view.getParent());
                new AsyncAcceptFriendship(this, (View) view.getParent()).execute((Long) view.getTag());
                break;
            case R.id.ignore:
            	showLoadingViewInRow((View) view.getParent());
                new AsyncIgnoreFriendship(this, (View) view.getParent()).execute((Long) view.getTag());
                break;
            default:
                // Any other view is the row itself; its tag is used as the profile's user id.
                startActivity(ProfileActivity.createIntentFor(this, (Long) view.getTag()));
                break;
        }
    }
    
    @Override
    public boolean onSearchRequested() {
        startActivity(SearchActivity.getIntentForPeople(this));
        return true;
    }
    
    @Override
    protected String getAnalyticsEventName() {
        return "/friends/manage";
    }
    
    /**
     * Undoes showLoadingViewInRow so the user can retry after a failed request.
     */
    protected void hideLoadingViewInRow(View row) {
        // The tasks hold their row weakly: a rebuilt list may have let it go, leaving none.
        if (row == null) {
            return;
        }
    	row.findViewById(R.id.ignore).setVisibility(View.VISIBLE);
    	row.findViewById(R.id.accept).setVisibility(View.VISIBLE);
        row.findViewById(R.id.loading).setVisibility(View.GONE);
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friends_management);
        
        // Adapters must exist before the load task's result reaches populateListView.
        buildViews();
        new AsyncLoadFriendshipsTask(this).execute(Preferences.getUserId(this));
    }
    
    /**
     * Pass action rows to their click listeners and friendship rows to the row click handler.
     */
    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        final Object o = l.getItemAtPosition(position);
        
        if (o instanceof ActionItem) {
            ((ActionItem) o).onClickListener.onClick(v);
        } else if (o instanceof Friendship) {
            onRequestedFriendshipRowClicked(v);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Populate all of the listview adapters.
     * 
     * @param results
     *            The results object containing requested and suggested friendships
     */
    protected void populateListView(final FriendsActivityResult results) {
        // Kept so removeFriendship can rebuild the list without another API call.
        mResults = results;
        
        final ArrayList<Friendship> requestedFriendships = results.requestedFriendships;
        final ArrayList<Friendship> suggestedFriendships = results.suggestedFriendships;
        
        // Display requested friendships, if any are available.
        if (!requestedFriendships.isEmpty()) {
            showRequestedFriendshipsSeparator();
            
            for (Friendship friendship : requestedFriendships) {
                // Rows are appended to the existing adapters. Calling this twice without
                // buildViews in between shows every row twice.
                mRequestedFriendshipsAdapter.add(friendship);
            }
        }
        
        // Similarly, display suggested friendships, if any are available.
        if (!suggestedFriendships.isEmpty()) {
            showSuggestedFriendshipsSeparator();
            
            for (Friendship friendship : suggestedFriendships) {
                mSuggestedFriendshipsAdapter.add(friendship);
            }
        }
        
        ((MergeAdapter) getListAdapter()).notifyDataSetChanged();
    }
    
    /**
     * Remove a friendship from the lists.
     * 
     * @param friendship
     *            the {@link Friendship} to remove
     */
    protected void removeFriendship(final Friendship friendship) {
        // It is not known which list held it, so both are tried. ArrayList.remove matches by
        // equals, so the returned Friendship must compare equal to the listed one.
        mResults.requestedFriendships.remove(friendship);
        mResults.suggestedFriendships.remove(friendship);
        
        // Fresh empty adapters come first; otherwise the repopulate would duplicate the remaining
        // rows.
        buildViews();
        populateListView(mResults);
    }
    
    /**
     * Set up the listview adapters. Add all of the separators and setup the arrays for
     * requested and suggested friendships.
     */
    private void buildViews() {
        final MergeAdapter mergeAdapter = new MergeAdapter();
        
        // init separator views
        mRequestedFriendshipsSeparator = getLayoutInflater().inflate(R.layout.requested_friendships_separator,
                null);
        // Both separators use the same layout. Only the suggested one is retitled; the requested
        // one keeps the layout's text.
        mSuggestedFriendshipsSeparator = getLayoutInflater().inflate(R.layout.requested_friendships_separator,
                null);
        
        ((TextView) mSuggestedFriendshipsSeparator.findViewById(R.id.separator))
                .setText(R.string.friends_suggested_friendships_title);
        
        // Hidden until populateListView finds entries for the section.
        hideRequestedFriendshipsSeparator();
        hideSuggestedFriendshipsSeparator();
        
        // add requested friendships
        mergeAdapter.addView(mRequestedFriendshipsSeparator);
        mRequestedFriendshipsAdapter = new AcceptableFriendshipsAdapter(this, new ArrayList<Friendship>(),
                this);
        mergeAdapter.addAdapter(new BetterThumbnailAdapter(this, mRequestedFriendshipsAdapter,
                MeldeliaApplication.getThumbnailCache(), IMAGE_IDS, R.drawable.placeholder_small));
        
        // add suggested friendships
        mergeAdapter.addView(mSuggestedFriendshipsSeparator);
        mSuggestedFriendshipsAdapter = new AcceptableFriendshipsAdapter(this, new ArrayList<Friendship>(),
                this, R.string.global_add);
        mergeAdapter.addAdapter(new BetterThumbnailAdapter(this, mSuggestedFriendshipsAdapter,
                MeldeliaApplication.getThumbnailCache(), IMAGE_IDS, R.drawable.placeholder_small));
        
        final TextView separator = (TextView) getLayoutInflater().inflate(R.layout.list_separator, null);
        separator.setText(R.string.friends_search_title);
        mergeAdapter.addView(separator);
        
        final ActionItem findFriends = new ActionItem(R.drawable.ic_list_search,
                R.string.friends_search_title, R.string.friends_search_description,
                new FindFriendsClickedListener());
        
        final ActionItem findFacebook = new FacebookFriendsItem();
        
        final ActionItem invite = new InviteFriendsItem();
        
        mergeAdapter.addAdapter(new ActionAdapter(this, Arrays.asList(findFriends, findFacebook, invite)));
        
        setListAdapter(mergeAdapter);
    }
    
    /**
     * Hide the requested friendships list separator.
     */
    private void hideRequestedFriendshipsSeparator() {
        // Only the inner separator view goes; the header row stays part of the merged list.
        mRequestedFriendshipsSeparator.findViewById(R.id.separator).setVisibility(View.GONE);
    }
    
    /**
     * Hide the suggested friendships list separator.
     */
    private void hideSuggestedFriendshipsSeparator() {
        mSuggestedFriendshipsSeparator.findViewById(R.id.separator).setVisibility(View.GONE);
    }
    
    /**
     * Replace the accept and ignore buttons with a progress spinner.
     * 
     * @param row
     *            the parent of the accept and ignore buttons
     */
    private void showLoadingViewInRow(View row) {
    	row.findViewById(R.id.ignore).setVisibility(View.GONE);
    	row.findViewById(R.id.accept).setVisibility(View.GONE);
        row.findViewById(R.id.loading).setVisibility(View.VISIBLE);
    }
    
    /**
     * Show the requested friendships list separator.
     */
    private void showRequestedFriendshipsSeparator() {
        mRequestedFriendshipsSeparator.findViewById(R.id.separator).setVisibility(View.VISIBLE);
    }
    
    /**
     * Show the suggested friendships list separator.
     */
    private void showSuggestedFriendshipsSeparator() {
        mSuggestedFriendshipsSeparator.findViewById(R.id.separator).setVisibility(View.VISIBLE);
    }
    
    /**
     * AsyncTask to accept a friendship.
     */
    private static final class AsyncAcceptFriendship extends
            WeakAsyncApiTask<Long, String, Friendship, FriendsManagementPage> {
        
        /**
         * The view, which is the parent of the accept and ignore buttons, that will show the loading
         * spinner while accepting happens.
         */
        private final WeakReference<View> mViewTarget;
        
        /**
         * Create a wrapper around the accept task for a friendship's views.
         * 
         * @param activity
         *            the activity to take action on
         * @param row
         *            the parent of the accept and ignore buttons
         */
        public AsyncAcceptFriendship(final FriendsManagementPage activity, final View row) {
            super(activity);
            mViewTarget = new WeakReference<View>(row);
        }
        
        @Override
        protected void afterErrorDialogDismissed(final FriendsManagementPage activity) {
            // Restores the accept and ignore buttons after the error dialog closes.
            activity.hideLoadingViewInRow(mViewTarget.get());
        }
        
        @Override
        protected Friendship doApiCall(final FriendsManagementPage activity, final Long[] userId) {
            // userId[0] is the other user's id from the button tag; the acting user comes from
            // Preferences.
            return new FriendshipResource(activity).accept(Preferences.getUserId(activity), userId[0]);
        }
        
        @Override
        protected void handleResult(final FriendsManagementPage activity, final Friendship result) {
            // The row is removed whether the result is an accepted friendship or a new pending
            // request.
            activity.removeFriendship(result);

            /*
             * If the the friendship is "pending" now, then we just requested the friendship.
             */
            if (result.isPending()) {	
                activity.mLocalyticsSession.tagEvent(ANALYTICS_EVENT_FRIEND_REQUESTED,
                		HashMapUtils.newMap("source", "suggestion"));
            }
        }
    }

    /**
     * AsyncTask to load friendships for a specified user, including both requested and suggested
     * friendships.
     */
    private static final class AsyncLoadFriendshipsTask extends
            AsyncLoadingLayoutApiTask<Long, String, FriendsActivityResult, FriendsManagementPage> {
        
        /**
         * AsyncLoadFriendshipsTask constructor.
         * 
         * @param activity
         *            the activity that kicked us off
         */
        public AsyncLoadFriendshipsTask(final FriendsManagementPage activity) {
            super(activity);
        }
        
        @Override
        public void executeAgain(final FriendsManagementPage activity, final Long... params) {
            new AsyncLoadFriendshipsTask(activity).execute(params);
        }
        
        @Override
        protected FriendsActivityResult doApiCall(final FriendsManagementPage activity, final Long[] userId) {
            final ArrayList<Friendship> requestedFriendships = new ArrayList<Friendship>();
            final ArrayList<Friendship> suggestedFriendships = new ArrayList<Friendship>();
            
            // Friendships marked requested go to the first section; everything else counts as a
            // suggestion.
            final ArrayList<Friendship> friendships = new FriendshipResource(activity).findAcceptable(userId[0]);
            
            for (Friendship friendship : friendships) {
                if (friendship.isRequested()) {
                    requestedFriendships.add(friendship);
                } else {
                    suggestedFriendships.add(friendship);
                }
            }
            final FriendsActivityResult result = new FriendsActivityResult();
            result.requestedFriendships = requestedFriendships;
            result.suggestedFriendships = suggestedFriendships;
            
            return result;
        }
        
        @Override
        protected void handleResult(final FriendsManagementPage activity, final FriendsActivityResult result) {
            activity.populateListView(result);
        }
    }
    
    /**
     * AsyncTask to ignore a friendship.
     */
    private static final class AsyncIgnoreFriendship extends
            WeakAsyncApiTask<Long, String, Friendship, FriendsManagementPage> {
        
        /**
         * The view that we'll show a laoding spinner in while we ignore the friendship.
         */
        private final WeakReference<View> mViewTarget;
        
        /**
         * AsyncIgnoreFriendship constructor.
         * 
         * @param activity
         *            the activity to notify of completion
         * @param row
         *            the view parent of the ignore and accept buttons
         */
        public AsyncIgnoreFriendship(final FriendsManagementPage activity, final View row) {
            super(activity);
            mViewTarget = new WeakReference<View>(row);
        }
        
        @Override
        protected void afterErrorDialogDismissed(final FriendsManagementPage activity) {
            // Same recovery as accepting: the buttons come back so the row can be retried.
            activity.hideLoadingViewInRow(mViewTarget.get());
        }
        
        @Override
        protected Friendship doApiCall(final FriendsManagementPage activity, final Long[] userId) {
            // Like accept, the current user comes from Preferences and the other user from the
            // tag.
            return new FriendshipResource(activity).ignore(Preferences.getUserId(activity), userId[0]);
        }
        
        @Override
        protected void handleResult(final FriendsManagementPage activity, final Friendship result) {
            activity.removeFriendship(result);
        }
    }

    /**
     * A {@link View.OnClickListener} to open up the people search.
     */
    protected final class FindFriendsClickedListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            onSearchRequested();
        }
    }
    
    /**
     * A {@link View.OnClickListener} to open up the friends rankings.
     */
    protected final class RankingsClickedListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            startActivity(new Intent(FriendsManagementPage.this, FriendsRankingsActivity.class));
        }
    }
    
    /**
     * A {@link View.OnClickListener} to open up the all friends tab.
     */
    protected final class ViewAllClickedListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            // FriendsAllActivity requires "user_id" as a long; this sends the signed-in user's own
            // id.
            final Intent intent = new Intent(FriendsManagementPage.this, FriendsAllActivity.class);
            intent.putExtra("user_id", Preferences.getUserId(FriendsManagementPage.this));
            
            startActivity(intent);
        }
    }
    
    /**
     * A POJO to hold list data for both requested and suggested friendships.
     */
    protected static final class FriendsActivityResult {
        public ArrayList<Friendship> requestedFriendships;
        public ArrayList<Friendship> suggestedFriendships;
    }
}
