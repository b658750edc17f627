package com.meldelia.android.app;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.meldelia.android.adapters.NotificationsAdapter;
import com.meldelia.android.location.LocationAccepter;
import com.meldelia.android.location.LocationObserver;
import com.meldelia.android.models.Notification;
import com.meldelia.android.resources.NotificationResource;
import com.meldelia.android.tasks.WeakAsyncApiTask;
import com.meldelia.android.util.HashMapUtils;
import com.meldelia.android.views.TipsPopupWindow;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Dashboard screen. Shows notifications, and displays the silos: Places, Friends, Friends Feed, Rewards, Badges,
 * Treks, Profile and Social Map.
 */
public final class MainTabActivity extends AnalyticsActivity implements LocationAccepter {

    private static final String ANALYTICS_EVENT_SILO_CLICKED = "Dashboard - Silo Clicked";

    /** The anchor for each tooltip. */
    private static final int[] TIPS_ANCHOR_VIEW_IDS = new int[] { R.id.home_btn_places, R.id.home_btn_friends,
            R.id.home_btn_friends_feed, R.id.home_btn_rewards, R.id.home_btn_badges, R.id.home_btn_treks,
            R.id.home_btn_profile, R.id.home_btn_social_map };

    /** The strings/hints for each tooltip. */
    private static final int[] TIPS_STRING_IDS = new int[] { R.string.dashboard_tip_places,
            R.string.dashboard_tip_find_friends, R.string.dashboard_tip_friends_feed, R.string.dashboard_tip_rewards,
            R.string.dashboard_tip_badges, R.string.dashboard_tip_treks, R.string.dashboard_tip_profile,
            R.string.dashboard_tip_social_map };

    /**
     * The adapter for the dashboard notification list.
     */
    private NotificationsAdapter mNotificationsAdapter;

    /**
     * The dashboard notification drawer.
     */
    private SlidingDrawer mSlidingDrawer;

    /**
     * The time when we last started waiting for location.
     */
    private long mWaitedForLocationStartTime;

    /**
     * Whether we've already sent a certain Localytics tag.
     */
    private boolean mDashboardSessionLogged = false;

    /**
     * Whether a tip still has to be shown for this activity instance. Only one tip is shown each time the
     * activity is created.
     */
    private boolean mNeedsToShowTips = true;

    /** The currently displaying popup, really only used to see if it's showing or not. */
    protected TipsPopupWindow mPopup;

    /**
     * Location observer for this activity.
     */
    private LocationObserver mLocationObserver;

    @Override
    public boolean needsLocation() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open notification drawer. Only when the drawer is closed does back
        // clear the thumbnail cache and leave.
        if (mSlidingDrawer.isOpened()) {
            mSlidingDrawer.close();
        } else {
            MeldeliaApplication.removeThumbnailCache();
            super.onBackPressed();
        }
    }

    /**
     * Handles clicking of the badges sillo of the dashboard.
     * 
     * @param view The silo view.
     */
    public void onBadgesClicked(final View view) {
        // Each silo click tags the same event name, with a silo attribute naming the destination.
        mLocalyticsSession.tagEvent(ANALYTICS_EVENT_SILO_CLICKED, HashMapUtils.newMap("silo",
                "badges"));
        startActivity(new Intent(this, BadgesActivity.class).putExtra("user_id", Preferences.getUserId(this)));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.dashboard, menu);
        return true;
    }

    /**
     * Handles clicking the friends sillo of the dashboard.
     * 
     * @param view The silo view.
     */
    public void onFriendsClicked(final View view) {
        mLocalyticsSession.tagEvent(ANALYTICS_EVENT_SILO_CLICKED, HashMapUtils.newMap("silo",
                "friends"));
        startActivity(new Intent(this, FriendsMinitabActivity.class));
    }

    /**
     * Handles clicking the friends feed silo of the dashboard.
     * 
     * @param view The silo view.
     */
    public void onFriendsFeedClicked(final View view) {
        mLocalyticsSession.tagEvent(ANALYTICS_EVENT_SILO_CLICKED, HashMapUtils.newMap("silo",
                "friends feed"));
        startActivity(new Intent(this, FriendsFeedActivity.class));
    }

    @Override
    public void onLocationReceived(final Location location) {
        // Do nothing.
    }

    @Override
    public void onLocationTimeout() {
        // Do nothing.
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every menu item opens settings; which item was chosen is not checked.
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }

    /**
     * Handles clicking the venues sillo of the dashboard. Launches the places screen and logs the event with
     * Localytics.
     */
    public void onPlacesClicked(final View view) {
        // Milliseconds of uptime elapsed since mWaitedForLocationStartTime, sent to the places
        // screen as the waited_for_location extra; 0 when a recent fix was already known.
        long waitedForLocation = mWaitedForLocationStartTime == 0 ? 0
                : SystemClock.uptimeMillis() - mWaitedForLocationStartTime;
        if (waitedForLocation < 0) {
            waitedForLocation += mWaitedForLocationStartTime;
        }
        mLocalyticsSession.tagEvent(ANALYTICS_EVENT_SILO_CLICKED, HashMapUtils.newMap("silo",
                "places"));
        startActivity(new Intent(this, PlacesPage.class).putExtra("waited_for_location", waitedForLocation));
    }

    /**
     * Handles clicking the profile sillo of the dashboard.
     * 
     * @param view The silo view.
     */
    public void onProfileClicked(final View view) {
        mLocalyticsSession.tagEvent(ANALYTICS_EVENT_SILO_CLICKED, HashMapUtils.newMap("silo",
                "profile"));
        startActivity(new Intent(this, ProfileActivity.class));
    }

    /**
     * Handles clicking of the rewards sillo of the dashboard.
     * 
     * @param view The rewards silo view.
     */
    public void onRewardsClicked(final View view) {
        mLocalyticsSession.tagEvent(ANALYTICS_EVENT_SILO_CLICKED, HashMapUtils.newMap("silo",
                "rewards"));
        startActivity(new Intent(this, RewardsActivity.class));
    }

    @Override
    public boolean onSearchRequested() {
        startActivity(SearchActivity.getIntentForPlaces(this));
        return true;
    }

    /**
     * Handles clicking the social map silo of the dashboard.
     * 
     * @param view The social map view.
     */
    public void onSocialMapClicked(final View view) {
        mLocalyticsSession.tagEvent(ANALYTICS_EVENT_SILO_CLICKED, HashMapUtils.newMap("silo",
                "social map"));
        startActivity(new Intent(this, SocialMapActivity.class));
    }

    /**
     * Forwards the user to the treks screen.
     * 
     * @param view The silo view.
     */
    public void onTreksClicked(final View view) {
        mLocalyticsSession.tagEvent(ANALYTICS_EVENT_SILO_CLICKED, HashMapUtils.newMap("silo",
                "treks"));
        startActivity(new Intent(this, TreksPage.class));
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Cleared before showing, so at most one tip per activity instance. Waiting for focus
        // means the anchor views are attached when the popup is placed.
        if (hasFocus && mNeedsToShowTips) {
            mNeedsToShowTips = false;
            showTips();
        }
    }

    @Override
    protected String getAnalyticsEventName() {
        return "/dashboard";
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dashboard_activity);

        mSlidingDrawer = (SlidingDrawer) findViewById(R.id.notifications_drawer);
        mSlidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                // Opening the drawer dismisses any tip so it does not sit over the notifications.
                if (mPopup != null && mPopup.isShowing()) {
                    mPopup.dismiss();
                }
            }
        });

        // Hide the list dividers.
        ((ListView) findViewById(R.id.notifications_content)).setDivider(null);
    }

    @Override
    protected void onPause() {
        // Null until the first onResume. onResume makes a new observer each time, so this removes
        // the one registered by the latest resume.
        if (mLocationObserver != null) {
            ((MeldeliaApplication) getApplication()).removeLocationUpdates(mLocationObserver);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cache reference to application.
        final MeldeliaApplication app = (MeldeliaApplication) getApplication();

        // Ensure location is being updated.
        final Location location = app.getLastKnownLocationInTimeThreshold();
        mLocationObserver = new LocationObserver(this, null);
        app.requestLocationUpdates(mLocationObserver);

        // Zero marks that a recent fix was already known when resuming.
        if (location == null) {
            // No recent fix; remember when we started waiting.
            mWaitedForLocationStartTime = SystemClock.uptimeMillis();
        } else {
            mWaitedForLocationStartTime = 0;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without a stored auth token, registration replaces the dashboard.
        if (Preferences.getAuthToken(this) == null) {
            final Intent registerIntent = new Intent(this, RegisterActivity.class);
            startActivity(registerIntent);
            finish();
        } else if (!mDashboardSessionLogged) {
            // The device and operator event is sent once per activity instance, not on every
            // start.
            mDashboardSessionLogged = true;
            final TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(
                    Context.TELEPHONY_SERVICE);
            final String op = telephonyManager.getNetworkOperatorName();
            final HashMap<String, String> attributes = HashMapUtils.newMap(
                    "Phone brand/model + network operator", String.format("%s/%s (%s)", Build.BRAND,
                            Build.PRODUCT, op));
            mLocalyticsSession.tagEvent("dashboard started", attributes);
            mLocalyticsSession.upload();
        }
        // Notifications are reloaded on every start.
        new AsyncLoadNotificationsTask(this).execute();
    }

    /**
     * Populate the notifications UI.
     * 
     * @param notifications the notifications to display.
     * @param unreadCount the number of unread items
     */
    protected void populateNotifications(final ArrayList<Notification> notifications, final int unreadCount) {
        final ListView lv = (ListView) findViewById(R.id.notifications_content);
        mNotificationsAdapter = new NotificationsAdapter(this, notifications);
        lv.setAdapter(mNotificationsAdapter);
        lv.setOnItemClickListener(mNotificationsAdapter);

        if (notifications.size() > 0) {
            // Set up the handle and content behavior.
            mSlidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
                // Registered only for a non-empty list, so get(0) below is in range. Closing the
                // drawer stores the first notification's timestamp, which the next load compares
                // against.
                @Override
                public void onDrawerClosed() {
                    // Clear the unread count.
                    updateNotificationsUnreadCount(0);

                    // Save the timestamp of the first notification.
                    Preferences.setStringInBackground(MainTabActivity.this,
                            Preferences.PREF_LAST_READ_NOTIFICATION_TIMESTAMP, notifications.get(0).timestamp);
                }
            });
        }

        // Must come after the adapter is assigned above, since it writes the count into
        // mNotificationsAdapter.
        updateNotificationsUnreadCount(unreadCount);
    }

    /**
     * Updates the unread notification count.
     * 
     * @param unreadCount the number to display
     */
    protected void updateNotificationsUnreadCount(final int unreadCount) {
        // Update the adapter.
        mNotificationsAdapter.setUnreadCount(unreadCount);

        // Handle button display.
        final TextView unreadCountView = (TextView) findViewById(R.id.notifications_unread_count);

        // A zero count shows no number and the inactive badge.
        if (unreadCount == 0) {
            unreadCountView.setText("");
            unreadCountView.setBackgroundResource(R.drawable.dashboard_notifications_count_inactive);
        } else {
            unreadCountView.setText(String.valueOf(unreadCount));
            unreadCountView.setBackgroundResource(R.drawable.dashboard_notifications_count_active);
        }
    }

    /**
     * Show the next tip, if there is one.
     */
    private void showTips() {
        // Use the app's preference manager to get the next tip.
        final int tipId = Preferences.getInt(this, Preferences.PREF_DASHBOARD_NEXT_TIP, 0);
        // Index into the two parallel tip arrays, which must keep the same length and order. Once
        // the saved index reaches their length (8), no further tips are shown.
        if (tipId < TIPS_STRING_IDS.length) {
            mPopup = new TipsPopupWindow(findViewById(TIPS_ANCHOR_VIEW_IDS[tipId]), TIPS_STRING_IDS[tipId]);
            mPopup.showPopup();
            // Advance to the next tip.
            Preferences.setIntInBackground(this, Preferences.PREF_DASHBOARD_NEXT_TIP, tipId + 1);

            mLocalyticsSession.tagEvent("Dashboard - Tip Shown",
                    HashMapUtils.newMap("tip ID", String.valueOf(tipId)));
        }
    }

    /**
     * Async task for loading notifications.
     */
    private static final class AsyncLoadNotificationsTask extends
            WeakAsyncApiTask<Void, Void, ArrayList<Notification>, MainTabActivity> {
        /**
         * The number of unread notifications.
         * 
         * Computed in doApiCall and passed on in handleResult.
         */
        private int unreadCount;

        /**
         * Constructor.
         * 
         * @param activity The activity for this task.
         */
        public AsyncLoadNotificationsTask(final MainTabActivity activity) {
            super(activity);
        }

        @Override
        protected ArrayList<Notification> doApiCall(final MainTabActivity activity, final Void[] parameters) {
            final ArrayList<Notification> notifications = new NotificationResource(activity).findRecentKnownTypesOnly();

            // Figure out how many have been read.
            final String lastReadTimestamp = Preferences.getString(activity,
                    Preferences.PREF_LAST_READ_NOTIFICATION_TIMESTAMP, "");

            // Default to all of them being unread.
            unreadCount = notifications.size();

            // Loop and search.
            final int len = unreadCount;
            for (int i = 0; i < len; i++) {
                // Notifications are taken as newest first. The count stops at the first one whose
                // timestamp is not after the last-read timestamp, compared as strings. Example:
                // with three notifications and the second equal to the saved value, unreadCount is
                // 1; with no match all three stay unread.
                if (lastReadTimestamp.compareTo(notifications.get(i).timestamp) >= 0) {
                    // Update unread count.
                    unreadCount = i;
                    break;
                }
            }

            return notifications;
        }

        @Override
        protected void handleResult(final MainTabActivity activity, final ArrayList<Notification> result) {
            // unreadCount was set by doApiCall of this same task instance, and each load uses a
            // new instance.
            activity.populateNotifications(result, unreadCount);
        }
    }
}
