/*
 * Shows the friends of the user whose id arrives as the "user_id" long extra. onCreate starts
 * AsyncFindFriendsTask with that id, and onRestart starts it again. The task fetches the
 * friendships off the UI thread and hands them back through handleResult to populateListView,
 * which picks the list adapter. Row clicks then go by item type: action rows run their own
 * listener, and a User row opens that user's profile.
 */
package com.meldelia.android.app;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.meldelia.android.actions.ActionItem;
import com.meldelia.android.actions.InviteFriendsItem;
import com.meldelia.android.actions.SearchItem;
import com.meldelia.android.adapters.ActionAdapter;
import com.meldelia.android.adapters.FriendshipsAdapter;
import com.meldelia.android.models.Friendship;
import com.meldelia.android.models.User;
import com.meldelia.android.resources.FriendshipResource;
import com.meldelia.android.tasks.AsyncLoadingLayoutApiTask;

import java.util.ArrayList;
import java.util.Arrays;

public final class FriendsAllActivity extends AnalyticsBetterThumbnailActivity {
    
    /**
     * Thumbnail image view IDs.
     */
    private static final int[] IMAGE_IDS = new int[] { 
        R.id.thumbnail,
    };
    
    /**
     * The ID for the user whose friends we're listing.
     */
    private long mUserId;
    
    @Override
    public boolean onSearchRequested() {
        // Returning true tells the framework the search key was handled, so no search dialog
        // appears; the people search activity opens instead.
        startActivity(SearchActivity.getIntentForPeople(this));
        return true;
    }
    
    @Override
    protected String getAnalyticsEventName() {
        return "/friends/all";
    }
    
    @Override
    protected int[] getImageIdArray() {
        return IMAGE_IDS;
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friends_all);
        
        // getExtras() must not be null. If the bundle exists but has no "user_id", getLong returns
        // 0 and the task loads friends for id 0.
        mUserId = getIntent().getExtras().getLong("user_id");
        
        // The list is filled later, when the task delivers its result, not by the time onCreate
        // returns.
        new AsyncFindFriendsTask(this).execute(mUserId);
        
        /*
         * When embedded as a sub-activity, drop this activity's own background and title views.
         */
        getWindow().setFormat(PixelFormat.RGBA_8888);
        // When this activity runs inside a parent activity, the parent supplies the background and
        // title area. Leaving these views visible would show them twice.
        if (isChild()) {
            findViewById(R.id.activity_root).setBackgroundDrawable(null);
            findViewById(R.id.subtitle).setVisibility(View.GONE);
            findViewById(R.id.title_container).setVisibility(View.GONE);
        }
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter's item, not the row view, decides the action. This one handler therefore
        // serves both adapters that populateListView can install.
        final Object o = l.getItemAtPosition(position);
        
        if (o instanceof ActionItem) {
            ((ActionItem) o).onClickListener.onClick(v);
        } else if (o instanceof User) {
            startActivity(ProfileActivity.createIntentFor(this, (User) o));
        }
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // This reloads after the activity was stopped, so changes made elsewhere show up. A new
        // task is built because an AsyncTask instance can execute only once.
        new AsyncFindFriendsTask(this).execute(mUserId);
    }
    
    /**
     * Build an adapter using the list of Friendships and set a {@link ListView} adapter.
     * 
     * @param friendships
     *            list of {@link Friendship}s to include as adapter items
     */
    protected void populateListView(final ArrayList<Friendship> friendships) {
        final BaseAdapter adapter;
        
        // With no friendships, two action rows offering search and invite replace an empty list.
        if (friendships.isEmpty()) {
            final ActionItem findFriends = new SearchItem(R.drawable.ic_list_search, R.string.friends_search_title,
                    R.string.friends_search_description);
            
            final ActionItem inviteFriends = new InviteFriendsItem();
            
            adapter = new ActionAdapter(this, Arrays.asList(findFriends, inviteFriends));
        } else {
            adapter = new FriendshipsAdapter(this, friendships);
        }
        
        setListAdapter(adapter);
    }
    
    /**
     * AsyncTask to load all active friendships for a specified user.
     */
    private static class AsyncFindFriendsTask
            extends AsyncLoadingLayoutApiTask<Long, Void, ArrayList<Friendship>, FriendsAllActivity> {
        public AsyncFindFriendsTask(final FriendsAllActivity activity) {
            super(activity);
        }
        
        @Override
        protected ArrayList<Friendship> doApiCall(final FriendsAllActivity activity, final Long[] params) {
            // params[0] is the mUserId passed to execute.
            return new FriendshipResource(activity).findByUserId(params[0]);
        }
        
        @Override
        public void executeAgain(final FriendsAllActivity activity, final Long... params) {
            // This builds a fresh task with the same params, since the finished instance cannot be
            // executed again.
            new AsyncFindFriendsTask(activity).execute(params);
        }
        
        @Override
        protected void handleResult(final FriendsAllActivity activity, final ArrayList<Friendship> results) {
            // Each completed load replaces the whole list adapter rather than appending to it.
            activity.populateListView(results);
        }
    }
}
