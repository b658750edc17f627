/*
 * Exercises MainTabActivity under Robolectric, building it with setup() after the base class's
 * sign-in helper has run; the refused-token case saves its own token instead. Buttons and list
 * rows are clicked directly, and the shadow's next started activity is compared by class name.
 * Work the dashboard finishes in the background is polled with waitUntil, on preferences, adapters
 * or view text, rather than asserted at once.
 */
package com.meldelia.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The dashboard: its silos, tips and notifications, and the log-out on a refused token.
 */
public class DashboardTest extends StandInTestBase {

    /**
     * Pairs of a button id and the activity class its click must start. eachSiloOpensItsScreen
     * walks them in order, so a new silo needs only a new row here.
     */
    private static final Object[][] SILOS = {
        {R.id.home_btn_places, PlacesPage.class},
        {R.id.home_btn_friends, FriendsMinitabActivity.class},
        {R.id.home_btn_friends_feed, FriendsFeedActivity.class},
        {R.id.home_btn_rewards, RewardsActivity.class},
        {R.id.home_btn_badges, BadgesActivity.class},
        {R.id.home_btn_treks, TreksPage.class},
        {R.id.home_btn_profile, ProfileActivity.class},
        {R.id.home_btn_social_map, SocialMapActivity.class}};

    @Test
    public void eachSiloOpensItsScreen() {
        signInAsAda();
        final MainTabActivity dashboard = Robolectric.buildActivity(MainTabActivity.class).setup()
                .get();
        for (final Object[] silo : SILOS) {
            // getNextStartedActivity takes the oldest recorded start, so each click's intent is
            // used up before the next click. A click that starts nothing gives null, and
            // getComponent then throws.
            dashboard.findViewById((Integer) silo[0]).performClick();
            assertEquals(((Class<?>) silo[1]).getName(),
                    shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void oneTipShowsAndTheNextStartShowsTheNext() {
        signInAsAda();
        final MainTabActivity first = Robolectric.buildActivity(MainTabActivity.class).setup()
                .get();
        // The tip is checked only after the window has gained focus, so the test delivers that
        // event itself.
        first.onWindowFocusChanged(true);
        assertTip(R.string.dashboard_tip_places);

        final MainTabActivity second = Robolectric.buildActivity(MainTabActivity.class).setup()
                .get();
        // The first run must have advanced the stored tip index from 0 to 1. Waiting for that
        // makes the second focus event show the following tip instead of repeating the first one.
        waitUntil(() -> Preferences.getInt(mApp, "dashboard_next_tip", 0) == 1);
        second.onWindowFocusChanged(true);
        assertTip(R.string.dashboard_tip_find_friends);
    }

    private void assertTip(final int textId) {
        // Uses the most recent popup the shadow application recorded, so it checks whichever tip
        // appeared last. It fails if none was shown or if the text differs.
        final PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(mApp.getString(textId),
                ((TextView) popup.getContentView().findViewById(R.id.tip_text)).getText()
                        .toString());
    }

    @Test
    public void notificationsListWithTheUnreadCountAreReadWhenClosedAndOpenTheirTarget() {
        signInAsAda();
        final ActivityController<MainTabActivity> controller = Robolectric
                .buildActivity(MainTabActivity.class).setup();
        final MainTabActivity dashboard = controller.get();
        final ListView list = (ListView) dashboard.findViewById(R.id.notifications_content);
        final TextView unread = (TextView) dashboard.findViewById(R.id.notifications_unread_count);
        // The adapter is set only once notifications have loaded in the background, so the counts
        // below would fail if read earlier.
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("4", unread.getText().toString());

        final SlidingDrawer drawer = (SlidingDrawer) dashboard.findViewById(
                R.id.notifications_drawer);
        // Opening and then closing the drawer marks everything read. The label clears at once, but
        // the last-read timestamp preference is written later, hence the wait.
        drawer.open();
        drawer.close();
        assertEquals("", unread.getText().toString());
        waitUntil(() -> "2026-12-14T18:30:00Z".equals(Preferences.getString(mApp,
                "last_read_notification_timestamp", null)));

        // A friendship request opens the friends hub; a comment, its visit.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(FriendsMinitabActivity.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        final Intent visit = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(StreamItemDetailsActivity.class.getName(), visit.getComponent()
                .getClassName());
        // Row 1 carries the visit id as a long extra. The default of 0 makes a missing extra fail
        // the check.
        assertEquals(1, visit.getLongExtra("visit_id", 0));

        // Started again, nothing is unread.
        controller.stop().start();
        // The restart reloads in the background, so the test waits for the label to end empty
        // instead of asserting it immediately.
        waitUntil(() -> "".equals(unread.getText().toString()));
    }

    @Test
    public void aRefusedTokenLogsOutAndReturnsToSignUp() {
        // Saved directly, not through the sign-in helper, so the dashboard starts with a token
        // that gets refused.
        Preferences.saveAuthTokenAndUserId(mApp, "expired-token", 1);
        final MainTabActivity dashboard = Robolectric.buildActivity(MainTabActivity.class).setup()
                .get();
        // The log-out finishes the activity in the background. The cleared token and the next
        // start are checked only after isFinishing.
        waitUntil(dashboard::isFinishing);
        assertNull(Preferences.getAuthToken(mApp));
        final Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        // Masks only the CLEAR_TASK bit, so other flags on the intent do not affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK,
                next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
}
