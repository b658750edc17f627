/*
 * Drives the rewards screens against the ApiStandIn SEED data. The dashboard's rewards button
 * starts RewardsActivity, which has two tabs: a progress list and a nearby-places list.
 * RewardActivity shows one reward with a redeem button. Each test signs in before opening a
 * screen, then polls with waitUntil, because the lists and cards fill from background calls.
 * openRewards replays the dashboard's own intent, while openReward builds the single-reward screen
 * straight from RewardActivity.getIntentFor.
 */
package com.meldelia.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meldelia.android.models.Place;
import com.meldelia.android.models.Reward;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Rewards: progress toward them, places that have them, redeeming one.
 */
public class RewardsTest extends StandInTestBase {

    /**
     * The fix is given first so the screens have a position to load with. The intent the dashboard
     * started is then replayed, so the rewards screen gets exactly the extras the app would send.
     */
    private RewardsActivity openRewards() {
        giveFix(PlacesTest.LAT, PlacesTest.LNG);
        final MainTabActivity dashboard = Robolectric.buildActivity(MainTabActivity.class)
                .setup().get();
        dashboard.findViewById(R.id.home_btn_rewards).performClick();
        return Robolectric.buildActivity(RewardsActivity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();
    }

    /**
     * Keeps adapter order, which the ordering check depends on. Only the Reward items that
     * PlaceTest.itemsOf gives for the adapter are read.
     */
    private static List<String> rewardTitles(final ListView list) {
        final List<String> titles = new ArrayList<String>();
        for (final Reward reward : PlaceTest.itemsOf(list.getAdapter(), Reward.class)) {
            titles.add(reward.title);
        }
        return titles;
    }

    @Test
    public void myRewardsListProgressNearestFirstAndARowOpensThePlacesInfo() {
        signInAsAda();
        final RewardsActivity rewards = openRewards();
        assertEquals(2, rewards.getTabWidget().getTabCount());
        final RewardsProgressPage progress = (RewardsProgressPage) rewards.getCurrentActivity();
        final ListView list = progress.getListView();
        // An adapter can be set before all data is in, so the wait also requires three rewards
        // before any order is asserted.
        waitUntil(() -> list.getAdapter() != null && rewardTitles(list).size() == 3);
        assertEquals(List.of("Lighthouse postcard", "Lamp room tour", "Free coffee"),
                rewardTitles(list));
        // The first row's advance is id 1, and a click on the same row is expected to open place
        // 1.
        assertEquals(1, PlaceTest.itemsOf(list.getAdapter(), Reward.class).get(0).advance.id);
        // Passing no recycled view makes the adapter build a fresh row, whose text fields are then
        // read directly.
        final View postcard = list.getAdapter().getView(0, null, list);
        assertEquals("35 / 40 pts", ((TextView) postcard.findViewById(R.id.points)).getText()
                .toString());
        assertEquals("Harbor Lighthouse", ((TextView) postcard.findViewById(R.id.place_name))
                .getText().toString());
        assertEquals("1 other reward here", ((TextView) postcard.findViewById(
                R.id.other_rewards)).getText().toString());

        // The click must start the place screen for place 1, opened on its "info" mini-tab, as the
        // two extras show.
        list.performItemClick(postcard, 0, 0);
        final Intent place = shadowOf(progress).getNextStartedActivity();
        assertEquals(1, place.getLongExtra("place_id", 0));
        assertEquals("info", place.getStringExtra("active_minitab"));
    }

    @Test
    public void nearbyTabListsPlacesWithRewardsAndBothTabsRefresh() {
        signInAsAda();
        final RewardsActivity rewards = openRewards();
        // Tab index 1 is the nearby list. The current activity changes with the tab, so the cast
        // comes after the switch.
        rewards.getTabHost().setCurrentTab(1);
        final RewardsNearbyPage nearby = (RewardsNearbyPage) rewards.getCurrentActivity();
        final ListView list = nearby.getListView();
        waitUntil(() -> list.getAdapter() != null
                && PlaceTest.itemsOf(list.getAdapter(), Place.class).size() == 2);
        assertEquals("Harbor Lighthouse", PlaceTest.itemsOf(list.getAdapter(), Place.class)
                .get(0).name);
        // The click passes no view, only position 0, which must map to place 1.
        list.performItemClick(null, 0, 0);
        assertEquals(1, shadowOf(nearby).getNextStartedActivity().getLongExtra("place_id", 0));

        // No looper step runs between the refresh and the first check, so the list is caught in
        // its hidden loading state before the wait sees it shown again.
        rewards.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertTrue(list.getVisibility() != View.VISIBLE);
        waitUntil(() -> list.getVisibility() == View.VISIBLE);

        // The progress tab is refreshed from the title-bar handler instead of the menu, and must
        // follow the same hide-then-show pattern.
        rewards.getTabHost().setCurrentTab(0);
        final ListView progress = ((RewardsProgressPage) rewards.getCurrentActivity())
                .getListView();
        waitUntil(() -> progress.getAdapter() != null);
        rewards.onTitleRefreshClicked(null);
        assertTrue(progress.getVisibility() != View.VISIBLE);
        waitUntil(() -> progress.getVisibility() == View.VISIBLE);
    }

    /**
     * Both the card frame being shown and button1 existing are required, since both appear only
     * once the reward has loaded.
     */
    private RewardActivity openReward(final long id) {
        final RewardActivity reward = Robolectric.buildActivity(RewardActivity.class,
                RewardActivity.getIntentFor(mApp, id)).setup().get();
        waitUntil(() -> reward.findViewById(R.id.reward_card_frame).isShown()
                && reward.findViewById(android.R.id.button1) != null);
        return reward;
    }

    @Test
    public void aReadyRewardIsRedeemedAfterConfirmingAndAPausedOneCannotBe() {
        signInAsAda();
        // Reward 3 opens as ready; reward 2, checked at the end, must not be redeemable.
        final RewardActivity coffee = openReward(3);
        assertEquals("Places: Copper Kettle Cafe", coffee.getTitle().toString());
        assertEquals("Ready", ((TextView) coffee.findViewById(R.id.advance_status_icon))
                .getText().toString());
        final View redeem = coffee.findViewById(android.R.id.button1);
        assertTrue(redeem.isEnabled());

        // Cancelling the confirm dialog must leave the redeem button visible, meaning nothing was
        // sent.
        redeem.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE)
                .performClick();
        assertEquals(View.VISIBLE, redeem.getVisibility());

        // Confirming sends the redemption. The redeemed message view does not exist until the call
        // returns, which is what the wait polls for.
        redeem.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        waitUntil(() -> coffee.findViewById(R.id.advance_redeemed_message) != null);
        assertEquals("Redeemed less than a minute ago.", ((TextView) coffee.findViewById(
                R.id.advance_redeemed_message)).getText().toString());
        assertEquals("Show this at the counter.", ((TextView) coffee.findViewById(
                R.id.reward_redemption_instructions)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(coffee).getResultCode());

        // A freshly opened reward 2 shows its redeem button disabled.
        assertFalse(openReward(2).findViewById(android.R.id.button1).isEnabled());
    }
}
