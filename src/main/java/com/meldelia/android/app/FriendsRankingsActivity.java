package com.meldelia.android.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.meldelia.android.adapters.RankedUsersAdapter;
import com.meldelia.android.models.User;
import com.meldelia.android.resources.UserResource;
import com.meldelia.android.tasks.AsyncLoadingLayoutApiTask;

import java.util.ArrayList;

/**
 * Displays the users friends as a ranked list.
 */
public final class FriendsRankingsActivity extends AnalyticsBetterThumbnailActivity {
    /**
     * Ids of images to be fetched by the default thumb fetching task.
     */
    private static final int[] IMAGE_IDS = new int[] { R.id.thumbnail };

    /**
     * The data for our list.
     */
    private ArrayList<User> mUsers;

    /**
     * Hands the loaded list to the next instance after a configuration change, such as rotation,
     * so loadUsers can show it without a new request. Returns null until the first load has
     * finished.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return mUsers;
    }

    @Override
    public boolean onSearchRequested() {
        startActivity(SearchActivity.getIntentForPeople(this));
        return true;
    }

    @Override
    protected String getAnalyticsEventName() {
        return "/friends/rankings";
    }

    @Override
    protected int[] getImageIdArray() {
        return IMAGE_IDS;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.friends_rankings);
        loadUsers();
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // Adapter items are User objects, so the cast holds; the clicked friend's profile opens.
        startActivity(ProfileActivity.createIntentFor(this, (User) l.getItemAtPosition(position)));
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload the rankings every time the activity comes back.
        (new AsyncFindUsersTask(this)).execute(Preferences.getUserId(this));
    }

    /**
     * The user data has been loaded, display it in the list.
     * 
     * @param users The users to rank.
     */
    protected void populateListView(final ArrayList<User> users) {
        mUsers = users;
        setListAdapter(new RankedUsersAdapter(this, mUsers, Preferences.getUserId(this)));
    }

    private void loadUsers() {
        final Object retained = getLastNonConfigurationInstance();

        // Null on a fresh start, or when the previous instance was recreated before its load
        // completed; both cases fetch from the server.
        if (retained == null) {
            (new AsyncFindUsersTask(this)).execute(Preferences.getUserId(this));
        } else {
            // Display the retained user data, if we have it.

            @SuppressWarnings("unchecked")
            final ArrayList<User> users = (ArrayList<User>) retained;

            populateListView(users);
        }
    }

    /**
     * Async task for loading user data.
     */
    private static class AsyncFindUsersTask extends
            AsyncLoadingLayoutApiTask<Long, String, ArrayList<User>, FriendsRankingsActivity> {
        /**
         * Constructor.
         * 
         * @param activity An activity.
         */
        public AsyncFindUsersTask(final FriendsRankingsActivity activity) {
            super(activity);
        }

        @Override
        protected ArrayList<User> doApiCall(final FriendsRankingsActivity activity, final Long[] parameters) {
            // parameters[0] is the user id passed to execute by loadUsers and onRestart.
            return new UserResource(activity).findRankedFriends(parameters[0]);
        }

        @Override
        protected void handleResult(final FriendsRankingsActivity activity, final ArrayList<User> result) {
            activity.populateListView(result);
        }
    }
}
