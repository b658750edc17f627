/*
 * Hosts the friends feed as two minitabs, recent and popular. Both run FriendsFeedSubpage, and the
 * "active_minitab" extra tells each one which list to load. The options menu and the title buttons
 * either open the social map or refresh the visible subpage. Refresh casts getCurrentActivity() to
 * FriendsFeedSubpage, so it relies on every tab created in setupTabs hosting that class.
 */
package com.meldelia.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public final class FriendsFeedActivity extends AnalyticsMinitabActivity {
    
    /**
     * Each value serves both as a minitab tag and as the "active_minitab" extra the subpage reads.
     */
    public static final String TAB_POPULAR = "popular";
    public static final String TAB_RECENT = "recent";
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.friends_feed, menu);
        return true;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean didHandle;
        
        switch (item.getItemId()) {
            case R.id.social_map:
                startActivity(new Intent(this, SocialMapActivity.class));
                didHandle = true;
                break;
            // The cast works because both minitabs host FriendsFeedSubpage.
            case R.id.refresh:
                ((FriendsFeedSubpage) getCurrentActivity()).refresh();
                didHandle = true;
                break;
            default:
                // Returning false leaves unhandled menu items to other handlers.
                didHandle = false;
                break;
        }
        
        return didHandle;
    }
    
    @Override
    public boolean onSearchRequested() {
        startActivity(SearchActivity.getIntentForPeople(this));
        return true;
    }
    
    /**
     * Refresh this subtab. This is called from onClick from the refresh button in the layout.
     * 
     * @param v
     *            the {@link View} that was clicked
     */
    public void onTitleRefreshClicked(final View v) {
        ((FriendsFeedSubpage) getCurrentActivity()).refresh();
    }
    
    /**
     * Open the social map page. This is called from onClick from the friends map button in the layout.
     * 
     * @param v
     *            the {@link View} that was clicked
     */
    public void onTitleSocialMapClicked(final View v) {
        // Performs the same action as the social_map menu item.
        startActivity(new Intent(this, SocialMapActivity.class));
    }
    
    @Override
    protected String getAnalyticsEventName() {
        return "/activity";
    }
    
    @Override
    protected int getTabLayoutId() {
        return R.layout.friends_feed_activity;
    }
    
    @Override
    protected void onBeforeTabSetup(final Bundle savedInstanceState) {
        // no-op
    }
    
    @Override
    protected void setupTabs() {
        final TextView subtitle = (TextView) findViewById(R.id.subtitle);
        subtitle.setText(R.string.global_friends_feed);
        // The zeros mean no drawable on the top, right or bottom, so only the left icon is set.
        subtitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_subtitle_friends_feed, 0, 0, 0);
        
        // The subpage chooses between its recent and popular loads from this extra.
        final Intent recentSubpageIntent = new Intent(this, FriendsFeedSubpage.class).putExtra("active_minitab",
                TAB_RECENT);
        final Intent popularSubpageIntent = new Intent(this, FriendsFeedSubpage.class).putExtra("active_minitab",
                TAB_POPULAR);
        
        // Minitabs appear in creation order, so recent comes before popular.
        createMinitab(recentSubpageIntent, R.string.friends_feed_recent, TAB_RECENT);
        createMinitab(popularSubpageIntent, R.string.friends_feed_popular, TAB_POPULAR);
    }
}
