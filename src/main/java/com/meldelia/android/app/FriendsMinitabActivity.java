package com.meldelia.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The top-level activity for the "Friends" Minitab Navigation. It contains all of the global friendship
 * actions used in the app: find friends, view an individual's friendships, and view friendship rankings.
 */
public final class FriendsMinitabActivity extends AnalyticsMinitabActivity {
    
    /**
     * Tags passed to createMinitab to tell the three tabs apart.
     */
    public static final String TAB_ALL_FRIENDS = "all_friends";
    public static final String TAB_FIND = "find";
    public static final String TAB_LEADERBOARD = "leaderboard";
    
    /**
     * Open the people search.
     */
    @Override
    public boolean onSearchRequested() {
        startActivity(SearchActivity.getIntentForPeople(this));
        return true;
    }
    
    @Override
    protected String getAnalyticsEventName() {
        return "/friends";
    }
    
    @Override
    protected int getTabLayoutId() {
        return R.layout.titled_minitab_navigation;
    }
    
    @Override
    protected void onBeforeTabSetup(final Bundle savedInstanceState) {
        // Do nothing.
    }
    
    @Override
    protected void setupTabs() {
        final TextView subtitle = (TextView) findViewById(R.id.subtitle);
        subtitle.setText(R.string.global_friends);
        subtitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_subtitle_friends_mgmt, 0, 0, 0);
        
        // FriendsAllActivity and FriendsRankingsActivity each receive this as the "user_id" extra.
        // FriendsAllActivity reads it with getLong, so it must stay a long.
        final long userId = Preferences.getUserId(this);
        
        // The find tab needs no extra, because FriendsManagementPage reads the user id from
        // Preferences itself.
        createMinitab(new Intent(this, FriendsManagementPage.class), R.string.friends_find, TAB_FIND);
        createMinitab(new Intent(this, FriendsAllActivity.class).putExtra("user_id", userId),
                R.string.friends_all_friends, TAB_ALL_FRIENDS);
        createMinitab(new Intent(this, FriendsRankingsActivity.class).putExtra("user_id", userId),
                R.string.friends_leaderboard, TAB_LEADERBOARD);
    }
    
}
