package com.meldelia.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * UI for browsing nearby places, searching for places, and viewing rewards progress at various
 * places.
 * 
 */
public final class RewardsActivity extends AnalyticsMinitabActivity {

    /**
     * Const for the my rewards tab.
     */
    public static final String TAB_MY_REWARDS = "my_rewards";

    /**
     * Const for the nearby tab.
     */
    public static final String TAB_NEARBY = "nearby";

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The menu holds a refresh item, handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.rewards, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case (R.id.refresh): {
                // Passes null because no view was clicked. onTitleRefreshClicked ignores its
                // argument.
                onTitleRefreshClicked(null);
                break;
            }
            default: {
                // Returning false lets the framework handle unknown items.
                result = false;
            }
        }
        return result;
    }

    /**
     * Send user search activity for places.
     **/
    @Override
    public boolean onSearchRequested() {
        startActivity(SearchActivity.getIntentForPlaces(this));
        return true;
    }

    /**
     * Handles a click on the refresh button.
     * 
     * @param v View that was clicked.
     */
    public void onTitleRefreshClicked(final View v) {
        final String currentTabTag = getTabHost().getCurrentTabTag();
        // Any tab other than "nearby" is taken to be the progress page. The cast needs the current
        // tab's activity to match the class set up in setupTabs.
        if (RewardsActivity.TAB_NEARBY.equals(currentTabTag)) {
            ((RewardsNearbyPage) getCurrentActivity()).refresh();
        } else {
            ((RewardsProgressPage) getCurrentActivity()).refresh();
        }
    }

    @Override
    protected String getAnalyticsEventName() {
        return "/rewards";
    }

    @Override
    protected int getTabLayoutId() {
        return R.layout.rewards_activity;
    }

    /**
     * We don't need to pass along data to the tabs for this activity.
     * 
     * @param savedInstanceState state data.
     */
    @Override
    protected void onBeforeTabSetup(final Bundle savedInstanceState) {
    }

    @Override
    protected void setupTabs() {
        final TextView subtitle = ((TextView) findViewById(R.id.subtitle));
        subtitle.setText(R.string.global_rewards);
        subtitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_subtitle_reward, 0, 0, 0);

        // These tags are what onTitleRefreshClicked compares against. "My rewards" is added first.
        createMinitab(
                new Intent(this, RewardsProgressPage.class), R.string.rewards_my_rewards,
                TAB_MY_REWARDS);
        createMinitab(new Intent(this, RewardsNearbyPage.class), R.string.global_nearby, TAB_NEARBY);
    }
}
