package com.meldelia.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.Localytics.android.LocalyticsSession;
import com.commonsware.cwac.merge.MergeAdapter;
import com.meldelia.android.actions.ActionItem;
import com.meldelia.android.adapters.ChallengesAdapter;
import com.meldelia.android.models.Attempt;
import com.meldelia.android.models.Challenge;
import com.meldelia.android.models.Place;
import com.meldelia.android.resources.AttemptResource;
import com.meldelia.android.resources.ChallengeResource;
import com.meldelia.android.tasks.AsyncFacebookPublishTask;
import com.meldelia.android.tasks.AsyncFlagChallengeTask;
import com.meldelia.android.tasks.AsyncLoadingLayoutApiTask;
import com.meldelia.android.tasks.WeakAsyncApiTask;
import com.meldelia.android.tasks.WeakAsyncApiTaskBase;
import com.meldelia.android.thumbnail.BetterThumbnailAdapter;
import com.meldelia.android.util.HashMapUtils;
import com.meldelia.android.util.ImageUtils;
import com.meldelia.android.util.ViewUtils;
import com.meldelia.android.views.ActionRow;
import com.meldelia.android.views.CheckinRow;
import com.meldelia.android.views.ListBumper;
import com.meldelia.android.views.QuickActionPopupWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Activity which handles display of the Challenges tab for a {@link Place}.
 */
public final class PlaceChallengesPage extends AnalyticsBetterThumbnailActivity
        implements LocationListener, AsyncFlagChallengeTask.ChallengeFlagger {

    /**
     * {@link AsyncFacebookPublishTask.FacebookPublisher} used for when
     * Activity is brought back from Facebook Auth.
     */
    private AsyncFacebookPublishTask.FacebookPublisher mRestoredFacebookPublisher;
    /**
     * Restored {@link AsyncFacebookPublishTask} from authorizing Facebook
     * during a publish.
     */
    private AsyncFacebookPublishTask<PlaceChallengesPage> mRestoredFacebookPublishTask;

    /**
     * Delay the check-in badge animation in order to ensure the progress dialog
     * has faded out fully.
     */
    private static final int CHECKIN_BADGE_ANIMATION_DELAY_MILLISECONDS = 250;

    /**
     * Context menu item id for attempting a challenge.
     */
    private static final int CONTEXT_MENU_DO = 2;

    /**
     * Context menu item id for flagging a challenge.
     */
    private static final int CONTEXT_MENU_FLAG = 3;
    
    /**
     * In the case of multiple crummy location fixes, we'll notify the user.
     */
    private static final int DIALOG_ID_LOCATION_SETTINGS = 1;
    /**
     * Background for disabled buttons.
     */
    protected static final int COLOR_QUICKACTION_DISABLED_BUTTON_TINT = 0x99DDDDDD;

    /**
     * Text color for disabled quickaction buttons.
     */
    protected static final int COLOR_QUICKACTION_DISABLED_BUTTON_TEXT = 0xFFAAAAAA;

    /**
     * Index of the loading view in the footer switcher
     */
    private static final int LOCATION_FOOTER_SWITCHER_INDEX_LOADER = 0;

    /**
     * Minimum accuracy, in meters, for a location fix to be accepted.
     */
    private static final double MIN_ACCURACY_METERS = 5000.0;

    /**
     * Maximum amount of time to allow a location fix to be used.
     * (five hours)
     */
    private static final int MIN_FRESHNESS_MILLISECONDS = 5 * 60 * 60 * 1000;

    /**
     * Ids of images to load.
     */
    protected static final int[] IMAGE_IDS = {R.id.thumbnail};

    /**
     * The {@link CheckinRow} that handles checkins in this ListView.
     */
    private CheckinRow mCheckinRow;

    /**
     * The {@link Challenge} {@link CheckinRow} that handles checkins in this ListView.
     * This can be set to null if there is not check-in possible.
     */
    private Challenge mCheckinChallenge;

    /**
     * This view lets a user submit a challenge for this place. This view is
     * static, and not part of either list.
     */
    private ActionRow mCreateChallengeActionRow;

    /**
     * The {@link ChallengesAdapter} for default venue challenges.
     */
    protected ChallengesAdapter mDefaultChallengeAdapter;

    /**
     * The {@link ChallengesAdapter} which handles the Trek Challenges.
     */
    protected ChallengesAdapter mTrekChallengeAdapter;

    /**
     * The {@link ChallengesAdapter} for non-trek challenges.
     */
    protected ChallengesAdapter mNonTrekChallengeAdapter;

    /**
     * The {@link ChallengesAdapter} for custom challenges.
     */
    protected ChallengesAdapter mCustomChallengeAdapter;

    /**
     * Whether or not we've received enough challenges to be able to process
     * this list.
     */
    private boolean mChallengesLoaded;

    /**
     * Whether or not we've waited for a location fix for too long.
     */
    protected boolean mExceededMaxLocationWaitTime;

    /**
     * The {@link Location} of the current place.
     */
    private Location mPlaceLocation;

    /**
     * The radius of the current place.
     */
    private double mPlaceRadius;

    /**
     * The id of the current place.
     */
    protected long mPlaceId;

    /**
     * The name of the current place.
     */
    protected String mPlaceName;

    /**
     * The active quickaction window for this ListView.
     */
    private PostAttemptPopupWindow mQuickactions;

    /**
     * Boolean to disable quickaction buttons when avoiding duplicate posts is
     * necessary.
     */
    protected boolean mCurrentlyPublishing = false;

    /**
     * Boolean updated when a good location is (or is not) found.
     * */
    protected boolean mGoodLocation = false;

    /**
     * The number of offers at the current place.
     */
    private int mRewardsCount;

    /**
     * The adapter running the current Facebook publish, which receives the
     * result of the Facebook authorization.
     */
    protected ChallengesAdapter mActiveFacebookPublisher;

    /**
     * Counts location timeouts so the location settings dialog is only shown
     * after repeated failures.
     */
    private int mLocationTimeouts = 0;

    /**
     * See {@link AsyncFacebookPublishTask} for an
     * explanation of why we manage Facebook Single Sign On like this.
     */
    public void disablePublishing() {
        // Set the flag first, so any popup opened later also starts disabled.
        mCurrentlyPublishing = true;
        mQuickactions.disablePublishing();
    }

    /**
     * See {@link AsyncFacebookPublishTask} for an
     * explanation of why we manage Facebook Single Sign On like this.
     */
    public void enablePublishing(final Attempt result) {
        mCurrentlyPublishing = false;
        mQuickactions.resetButtons(result);
    }

    /**
     * Getter for Localytics session.
     *
     * @return The Localytics session.
     */
    public LocalyticsSession getLocalyticsSession() {
        return mLocalyticsSession;
    }

    /**
     * Reloads the activity's list adapter.
     */
    @Override
    public void handleSuccessfulChallengeFlag() {
        reload();
    }

    /**
     * String to identify events in Google Analytics.
     *
     * {@inheritDoc}
     */
    @Override
    protected String getAnalyticsEventName() {
        return "/place/challenges";
    }

    /**
     * Returns the array of local drawable IDs to fetch images for.
     */
    @Override
    protected int[] getImageIdArray() {
        return IMAGE_IDS;
    }

    /**
     * Hides the loading state of the check-in row.
     */
    protected void cancelCheckin() {
        mCheckinRow.hideLoading();
    }

    /**
     * Finishes the check-in and, if a badge or a ready reward was earned,
     * shows it after a short delay.
     *
     * @param attempt The check-in {@link Attempt} returned by the API.
     */
    protected void handleCheckinAttempt(final Attempt attempt) {
        // Store the attempt before finishCheckin, which reads its message and points.
        mCheckinChallenge.attempt = attempt;
        finishCheckin(true);

        // The && binds tighter than ||: either a badge was earned, or a reward exists and is
        // ready.
        if (attempt.badge != null
                || attempt.reward != null && attempt.reward.advance.isReady()) {
            final Intent intent = new Intent(this, ChallengeActivity.class);
            intent.putExtra("place_name", attempt.challenge.place.name);
            intent.putExtra("place_address", attempt.challenge.place.streetAddress);

            // When both a ready reward and a badge exist, only the reward is shown.
            if (attempt.reward != null && attempt.reward.advance.isReady()) {
                intent.putExtra("serialized_reward", attempt.reward);
            } else {
                intent.putExtra("serialized_badge", attempt.badge);
            }

            // The 250 ms delay lets the progress dialog finish fading before ChallengeActivity
            // slides up.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_up_in, R.anim.hold);
                }
            }, CHECKIN_BADGE_ANIMATION_DELAY_MILLISECONDS);
        }

        final HashMap<String, String> eventParams = new HashMap<String, String>();
        eventParams.put("type", Challenge.KIND_CHECKIN);
        eventParams.put("status", attempt.status);
        getLocalyticsSession().tagEvent(ChallengeActivity.ANALYTICS_EVENT_ATTEMPT, eventParams);
    }

    /**
     * Handles the result of a call to {@link AsyncFacebookPublishTask}.
     *
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results with this request code belong to a Facebook authorization. A publish
        // started in this instance owns it through mActiveFacebookPublisher. Otherwise it goes to
        // the task rebuilt in onRestoreInstanceState.
        if (requestCode == 32665) {
            if (mActiveFacebookPublisher != null) {
                /*
                 * If mActiveFacebookPublisher isn't null, then it was running
                 * the WeakAsyncApiTask that is responsible for handling this
                 * onActivityResult() so we hand off to it.
                 */
                mActiveFacebookPublisher.onExternalAuthIntentReturn(
                        requestCode,
                        resultCode,
                        data);
            } else {
                /*
                 * If we don't have an active publisher, then this Activity was
                 * restored via Facebook SSO Auth, so we have a restored
                 * AsyncFacebookPublishTask, and its FacebookPublisher
                 * callback.
                 */
                mRestoredFacebookPublishTask.onExternalAuthIntentReturn(
                        requestCode,
                        resultCode,
                        data);
            }
        }

        /*
         * We pass the result on to the parent PlaceMinitabActivity.
         */
        ((PlaceMinitabActivity) getParent()).handleChildActivityResult(
                requestCode,
                resultCode,
                data);
    }

    /**
     * Initializes the Activity.
     *
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle extras = getIntent().getExtras();

        setContentView(R.layout.place_challenges);

        // The missing-key defaults of Bundle apply: a missing place_radius becomes 0.0, which only
        // a fix at the exact point can satisfy.
        mPlaceId = extras.getLong("place_id");

        // The provider name is only a label. Only latitude and longitude are used, by distanceTo.
        mPlaceLocation = new Location("manual");
        mPlaceLocation.setLatitude(extras.getDouble(
                "place_latitude"));
        mPlaceLocation.setLongitude(extras.getDouble(
                "place_longitude"));

        mPlaceName = extras.getString(
                "place_name");

        mPlaceRadius = extras.getDouble(
                "place_radius");

        mRewardsCount = extras.getInt("place_rewards_count");

        mCreateChallengeActionRow = new ActionRow(this, new ActionItem(
                R.drawable.ic_list_add,
                R.string.challenge_create_action_item_title,
                R.string.global_loading,
                new AddChallengeClickListener()));
        // Stays disabled until AsyncWaitForParentPlaceTask delivers the parent's Place to
        // setupChallengeCreateRow.
        mCreateChallengeActionRow.setEnabled(false);
        mCreateChallengeActionRow.setFocusable(false);

        // The footer is added before populateListView calls setListAdapter. Older Android versions
        // reject addFooterView after an adapter is set.
        getListView().addFooterView(mCreateChallengeActionRow);

        reload();

        /*
         * Hook up our context menu for ListView row long presses.
         */
        registerForContextMenu(getListView());
    }

    /**
     * Creates a dialog box prompting the user whether or not they wish to
     * open the location settings. {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;

        switch (id) {
            case DIALOG_ID_LOCATION_SETTINGS:

                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_tab_selected_places)
                        .setTitle(R.string.place_challenge_location_dialog_title)
                        .setMessage(R.string.place_challenge_location_dialog_message)
                        .setPositiveButton(R.string.global_settings,
                                new LaunchLocationSettingsClickedListener())
                        .setNegativeButton(R.string.global_skip, null)
                        .create();

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onListItemClick(final ListView l, final View v,
            final int position, final long id) {
        if (v.equals(mCreateChallengeActionRow)) {
            mCreateChallengeActionRow.doClick();
        } else {
            final Challenge challenge =
                    (Challenge) l.getItemAtPosition(position);

            final Attempt attempt = challenge.attempt;

            /* If this challenge has already been completed by this user, display the quickaction window for sharing. */
            if (!challenge.canBeAttempted() && attempt != null && attempt.isDone()) {

                // Each click replaces mQuickactions, so disablePublishing and enablePublishing
                // always act on the most recent popup. Both require that a popup has been created.
                mQuickactions = new PostAttemptPopupWindow(v, challenge, mCurrentlyPublishing);
                mQuickactions.showLikeQuickAction();
            } else {
                doChallenge(challenge);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();

        final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Stop listening while the page is not visible. onResume registers again if no good fix
        // was found.
        locationManager.removeUpdates(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);

        // Restore only when both the delegate bundle and the attempt id were saved. Otherwise
        // mRestoredFacebookPublishTask stays null.
        if (state != null
                && state.containsKey(
                        WeakAsyncApiTaskBase.BUNDLE_KEY_STATE_AUTH_DELEGATE)
                && state.containsKey(
                        ChallengeActivity.BUNDLE_KEY_ATTEMPT_ID)) {

            final Bundle delegateState =
                    state.getBundle(
                            WeakAsyncApiTaskBase.BUNDLE_KEY_STATE_AUTH_DELEGATE);
            final long attemptId =
                    state.getLong(ChallengeActivity.BUNDLE_KEY_ATTEMPT_ID);

            // The restored publisher has no popup to update, so success and failure both just
            // reload the list to show the new publish state.
            mRestoredFacebookPublisher =
                    new AsyncFacebookPublishTask.FacebookPublisher() {

                /**
                 * No-op, as we don't update UI on restored Tasks.
                 */
                @Override
                public void disablePublishing() {
                }

                @Override
                public void onSuccessfulFacebookPublish(
                        final Attempt result) {
                    // If the publish succeeded, reload the list
                    reload();
                }

                /**
                 * No-op.
                 */
                @Override
                public void onPrepareFacebookPublish() {
                }

                @Override
                public void onFacebookPublishFail() {
                    // If it fails, reload the list
                    reload();
                }
            };

            mRestoredFacebookPublishTask =
                    new AsyncFacebookPublishTask
                            <PlaceChallengesPage>(
                        this,
                        mRestoredFacebookPublisher,
                        delegateState,
                        attemptId);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Once a good fix has been found, resuming skips all location work.
        if (!mGoodLocation) {

            /*
             * Pull the last known location early if MeldeliaApplication has one
             * available.
             */
            onLocationChanged(((MeldeliaApplication) getApplication())
                    .getLastKnownLocation());

            final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            final List<String> providers = locationManager.getProviders(true);
            for (final String locationProvider : providers) {

                /*
                 * When we get a location change, we are looking for the most
                 * recent fix and ensure that it is accurate, fresh, and
                 * at this place (a simple distance check).
                 */

                if (locationManager.isProviderEnabled(locationProvider)) {
                    final Location lastKnownLocation =
                            locationManager
                                    .getLastKnownLocation(locationProvider);
                    onLocationChanged(lastKnownLocation);
                }

                // Zero minimum time and distance asks for every update the provider produces.
                // onPause removes them again.
                locationManager.requestLocationUpdates(locationProvider, 0, 0,
                        this);
            }

            // Show the location footer and start the timed wait only if none of the cached fixes
            // was good enough.
            if (!mGoodLocation) {
                waitForGoodLocation();
            }
        }
    }

    /**
     * Saves the state of an in-progress Facebook publish. {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        /*
         * Bundles up the current FacebookPublisher state so that a publish
         * waiting on Facebook authorization can be restored.
         */
        if (mActiveFacebookPublisher != null) {
            // State is saved only when a Facebook publish was started in this instance, which is
            // what produces the keys that onRestoreInstanceState looks for.
            mActiveFacebookPublisher.saveTaskState(outState);
        }
    }

    /**
     * Online search callback.
     *
     * @param challenges The list of {@link Challenge}s returned by the API.
     */
    protected void populateListView(final ArrayList<Challenge> challenges) {
        final MergeAdapter mergeAdapter = new MergeAdapter();

        // The first check-in in API order drives the check-in row. The loop below still files it
        // into a section list.
        mCheckinChallenge = findFirstCheckinChallenge(challenges);

        final ArrayList<Challenge> trekList = new ArrayList<Challenge>();
        final ArrayList<Challenge> defaultList = new ArrayList<Challenge>();
        final ArrayList<Challenge> customList = new ArrayList<Challenge>();
        /*
         * We run through the list, putting trek, default and custom challenges
         * into separate lists. Then we hook the lists up into the adapter.
         */
        for (final Challenge c : challenges) {

            // Trek takes precedence over isDefault. A default challenge that belongs to a trek is
            // listed under trek.
            if (c.trek != null) {
                trekList.add(c);
            } else if (c.isDefault) {
                defaultList.add(c);
            } else {
                customList.add(c);
            }
        }

        if (mCheckinChallenge != null) {
            mCheckinRow = new CheckinRow(this, mCheckinChallenge, mGoodLocation);
        }

        // Bumpers are added only on the first load, when no adapter is set yet, so a reload does
        // not stack them.
        if (mRewardsCount > 0 && getListAdapter() == null) {
            /*
             * If there are rewards, we add the RewardList Bumper..
             */
            ListBumper.addListBumperIfNeeded(
                    R.drawable.reward_icon_small,
                    R.string.reward_place_bumper,
                    getListView(),
                    Preferences.PREF_SHOW_REWARD_PLACE_BUMPER);
        }

        if (!trekList.isEmpty()) {
            if (getListAdapter() == null) {
                /*
                 * If we have trek challenges we add the Trek bumper.
                 */
                ListBumper.addListBumperIfNeeded(
                        R.drawable.trek_bumper_hey,
                        R.string.trek_place_trek_bumper,
                        getListView(),
                        Preferences.PREF_SHOW_TREK_PLACE_BUMPER);
            }

            mergeAdapter.addView(ViewUtils.getSeparator(this,
                    R.string.place_challenges_header_trek_challenges));

            mTrekChallengeAdapter = new ChallengesAdapter(this, trekList,
                    mCheckinRow, mGoodLocation);
            mergeAdapter.addAdapter(mTrekChallengeAdapter);
        }

        // The default section header is added even when there are no default challenges.
        mergeAdapter.addView(ViewUtils.getSeparator(this,
                R.string.place_challenges_header_default_challenges));

        mDefaultChallengeAdapter = new ChallengesAdapter(this, defaultList,
                mCheckinRow, mGoodLocation);
        mergeAdapter.addAdapter(mDefaultChallengeAdapter);

        if (!customList.isEmpty()) {
            mergeAdapter.addView(ViewUtils.getSeparator(this,
                    R.string.place_challenges_header_custom_challenges));

            mCustomChallengeAdapter = new ChallengesAdapter(this, customList,
                    mCheckinRow, mGoodLocation);
            mergeAdapter.addAdapter(mCustomChallengeAdapter);
        }

        setListAdapter(mergeAdapter);

        if (mCheckinChallenge != null) {

            // A check-in that can no longer be attempted is shown as already done, without
            // animation. This requires that the challenge has an attempt.
            if (!mCheckinChallenge.canBeAttempted()) {
                finishCheckin(false);
            }
        }

        // Set last, so processViewsIfReady never touches adapters that are not yet built.
        mChallengesLoaded = true;
    }

    /**
     * Checks whether the user is at the current place and disables / enables
     * remaining checkins accordingly. Also ends the location check
     * asynchronously if we have arrived there.
     */
    protected void processViewsIfReady() {

        // This runs from two places: a good fix in onLocationChanged or waitForGoodLocation, and
        // the end of an AsyncLocationWaitTask.
        if (mGoodLocation) {

            hideLocationOverlay();

            // Adapters exist only after populateListView. A fix that arrives before the load is
            // already passed to the adapters' constructors there, so only a later fix needs to be
            // applied here.
            if (mChallengesLoaded) {

                if (mCustomChallengeAdapter != null) {
                    mCustomChallengeAdapter.setVerified(true);
                }

                if (mTrekChallengeAdapter != null) {
                    mTrekChallengeAdapter.setVerified(true);
                }

                // Unlike the trek and custom adapters, the default adapter is always created once
                // challenges are loaded.
                mDefaultChallengeAdapter.setVerified(true);

                if (mCheckinRow != null) {
                    mCheckinRow.setVerified(mGoodLocation);
                }

                /*
                 * If we've loaded or refreshed challenges and have a good location, notify
                 * the adapter so that challenges which are available for attempt are
                 * displayed appropriately.
                 */
                notifyDataSetChanged();
            }
        } else {

            /*
             * If we've gotten here, we're in a bad position - we haven't gotten
             * a GPS location yet and the footer is not waiting for one.
             */

            if (mExceededMaxLocationWaitTime) {
                final ViewSwitcher locationFooterSwitcher =
                        (ViewSwitcher) findViewById(R.id.location_footer_switcher);

                /*
                 * Re-display the footer switcher and allow the user to reverify
                 * their location, so essentially we are returning to
                 * "State A".
                 */
                if (locationFooterSwitcher.getDisplayedChild() ==
                        LOCATION_FOOTER_SWITCHER_INDEX_LOADER) {
                    locationFooterSwitcher.showNext();
                }

                // The dialog appears only on the second timeout, and the counter then resets. The
                // first timeout only shows the retry footer, the second checks the providers, the
                // third only shows the footer again, and so on.
                mLocationTimeouts++;

                /*
                 * In the case the provider just doesn't want to return (which
                 * happens from time to time) we don't want to immediately pop
                 * the dialog.
                 */
                if (mLocationTimeouts > 1) {

                    mLocationTimeouts = 0;
                    /*
                     * If some location providers are disabled, we display the
                     * dialog suggesting they enable them.
                     */
                    final LocationManager locationManager =
                            (LocationManager) getSystemService(LOCATION_SERVICE);
                    final List<String> allProviders =
                            locationManager.getProviders(false);
                    final List<String> enabledProviders =
                            locationManager.getProviders(true);

                    // For example, 3 providers with 2 enabled gives 1. The dialog shows and the
                    // event records "1". When every provider is enabled, no dialog appears, but
                    // the event is still tagged with "0".
                    final int numberOfDisabledProviders =
                            allProviders.size() - enabledProviders.size();

                    /*
                     * The check below verifies whether _some_ location
                     * providers are disabled.
                     */
                    if (allProviders.size() != enabledProviders.size()) {
                        showDialog(DIALOG_ID_LOCATION_SETTINGS);
                    }

                    /*
                     * Prep the event tag in case we find this info useful.
                     */
                    mLocalyticsSession
                            .tagEvent(
                                    "Place Challenges - multiple failed GPS verifications",
                                    HashMapUtils.newMap("disabled providers count",
                                            String
                                                    .valueOf(numberOfDisabledProviders)));
                }

            }

        }
    }

    /**
     * Kicks off an asynchronous challenge search.
     */
    protected void reload() {
        // Each reload restarts both the challenge search and the wait for the parent's Place,
        // which re-applies the create row state.
        new AsyncChallengeSearchTask(this).execute(mPlaceId);
        new AsyncWaitForParentPlaceTask(this).execute();
    }

    /**
     * Disables a button, tints it grey, and has it display "successful".
     *
     * @param button the button to be modified.
     */
    protected static void setQuickactionButtonSuccessful(final Button button) {

        // Used both for buttons that are already published when the popup opens and after a
        // publish succeeds in resetButtons.
        button.setEnabled(false);
        button.setFocusable(false);

        button.setText(R.string.challenge_publish_success);

        ImageUtils.tintView(button, COLOR_QUICKACTION_DISABLED_BUTTON_TINT);
        button.setTextColor(COLOR_QUICKACTION_DISABLED_BUTTON_TEXT);
    }

    /**
     * Toggles whether the {@link #mCreateChallengeActionRow} is enabled.
     *
     * @param place the {@link Place} we use to toggle the
     *         {@link #mCreateChallengeActionRow}
     */
    protected void setupChallengeCreateRow(final Place place) {
        // The place is never null here, because AsyncWaitForParentPlaceTask only returns once the
        // parent has one.
        final boolean isEnabled = place.createChallengeEnabled;

        mCreateChallengeActionRow.setEnabled(isEnabled);
        mCreateChallengeActionRow.setFocusable(isEnabled);

        if (isEnabled) {
            mCreateChallengeActionRow
                    .setDescription(R.string.challenge_create_action_item_description);
        } else {
            mCreateChallengeActionRow
                    .setDescription(R.string.challenge_create_action_item_description_disabled);

        }
    }

    /**
     * Do the Challenge.
     *
     * @param challenge the {@link Challenge} to perform upon.
     */
    private void doChallenge(final Challenge challenge) {

        // A check-in challenge means at least one check-in exists, so populateListView has built
        // mCheckinRow. Check-ins run in place. Other challenges open ChallengeActivity and pass
        // along whether the location was verified.
        if (challenge.isCheckin() && challenge.canBeAttempted()) {
            mCheckinRow.showLoading();
            new AsyncCheckinTask(this).execute(challenge.id);
        } else if (challenge.canBeAttempted()) {
            final Intent intent = new Intent(this, ChallengeActivity.class);

            intent.putExtra("challenge_id", challenge.id);
            intent.putExtra("challenge_verified",
                    mGoodLocation);
            intent.putExtra("place_id", mPlaceId);

            startActivityForResult(intent,
                    PlaceMinitabActivity.REQUEST_ATTEMPT_CHALLENGE);
        }
    }

    /**
     * Opens the {@link ChallengeCreateActivity} for this place if creating
     * challenges is enabled.
     */
    protected class AddChallengeClickListener implements View.OnClickListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onClick(final View v) {
            final PlaceChallengesPage activity =
                    PlaceChallengesPage.this;

            final PlaceMinitabActivity parent =
                    (PlaceMinitabActivity) activity.getParent();

            final Place place = parent.place;

            // Until the parent's Place is loaded, or when creation is off, the click does nothing.
            if (place != null && place.createChallengeEnabled) {
                activity.startActivityForResult(new Intent(
                        PlaceChallengesPage.this,
                            ChallengeCreateActivity.class)
                        .putExtra("place_address",
                                place.streetAddress)
                        .putExtra("place_id",
                                mPlaceId)
                        .putExtra("place_name",
                                mPlaceName),
                        PlaceMinitabActivity.REQUEST_CREATE_CHALLENGE);
            }
        }
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onProviderDisabled(final String provider) {}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onProviderEnabled(final String provider) {}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStatusChanged(final String provider, final int status, final Bundle extras) {}


	/**
	 * Ensure the new location is still valid, then stop listening for others
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void onLocationChanged(final Location newLocation) {

		// A fix is accepted only when all four hold: it exists, its accuracy radius is at most
		// 5000 m, it is at most five hours old (18,000,000 ms), and it lies within mPlaceRadius of
		// the place. For example, a 4000 m fix taken two hours ago, 120 m from a place with a 150
		// m radius, passes. The same fix 200 m away is ignored and listening continues. A null
		// location is allowed here and simply does nothing.
		if (newLocation != null && newLocation.getAccuracy() <= MIN_ACCURACY_METERS
		        && (System.currentTimeMillis() - newLocation.getTime()) <= MIN_FRESHNESS_MILLISECONDS
		        && newLocation.distanceTo(mPlaceLocation) <= mPlaceRadius) {

			// Set the flag before processViewsIfReady below, because that method branches on it.
			// This class only ever sets it to true, so one good fix counts for the rest of the
			// Activity's life.
			mGoodLocation = true;
			final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

			/*
			 * We've gotten good fix from one of the possible providers, so
			 * tell 'em all to pipe down.
			 */
			locationManager.removeUpdates(this);

			processViewsIfReady();
		}
	}
	
	/**
	 * Retry getting the {@link Location}
	 * 
	 * @param v The {@link View} that was clicked.
	 */
	public void onRefreshLocationClicked(final View v) {
		waitForGoodLocation();
	}

    /**
     * Notifies the list adapter that its data has changed.
     */
    public void notifyDataSetChanged() {
        ((BetterThumbnailAdapter) getListAdapter()).notifyDataSetChanged();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onSearchRequested() {
    	startActivity(SearchActivity.getIntentForPlaces(this));
    	// Returning true consumes the search request after opening the places search.
    	return true;
    }
	

	/**
	 * Create the context menu which is shown on long-press ONLY from the
	 * listview items (except the create challenge row)
	 * 
	 * @param menu the {@link ContextMenu} to add the items to
	 * @param v the {@link View} corresponding to the row long pressed
	 * @param menuInfo the {@link ContextMenu.ContextMenuInfo}
	 *
	 * {@inheritDoc}
	 */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
            final ContextMenu.ContextMenuInfo menuInfo) {

        /* Convert menuInfo to AdapterView.AdapterContextMenuInfo so we can get the listview pos */
        final AdapterView.AdapterContextMenuInfo adapterMenuInfo =
                (AdapterView.AdapterContextMenuInfo)menuInfo;

        // The create challenge footer row gets no context menu. Every other row is read as a
        // Challenge.
        if (!adapterMenuInfo.targetView.equals(mCreateChallengeActionRow)) {
            final Challenge challenge = (Challenge) getListView().getItemAtPosition(adapterMenuInfo.position);

            menu.setHeaderTitle(challenge.title);

            // "Do" is offered only when the challenge can be attempted. Flagging is always
            // offered.
            if (challenge.canBeAttempted()) {
                menu.add(
                        0,
                        CONTEXT_MENU_DO,
                        0,
                        R.string.place_challenges_context_do);
            }

            menu.add(
                    0,
                    CONTEXT_MENU_FLAG,
                    0,
                    R.string.place_challenges_context_flag);
        }
    }
    
	/**
	 * Called when an item from the long press context menu is selected
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {

		final AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		final Challenge challenge = (Challenge) getListView().getItemAtPosition(adapterMenuInfo.position);

		switch (item.getItemId()) {
		case CONTEXT_MENU_FLAG:
			// On success, handleSuccessfulChallengeFlag reloads the list.
			new AsyncFlagChallengeTask<PlaceChallengesPage>(this).execute(mPlaceId, challenge.id);
			break;
		
		// Any id other than flag, including the "do" item, attempts the challenge.
		case CONTEXT_MENU_DO:
		default:
			doChallenge(challenge);
			break;
		}
	
		return true;
	}

    /**
     * Finds and returns the first checkin challenge from a list of
     * {@link Challenge}s.
     * 
     * @param allChallengesList challenges list
     * @return first checkin challenge returned by the API, or null if none.
     */
    private static Challenge findFirstCheckinChallenge(
            final ArrayList<Challenge> allChallengesList) {

        Challenge firstCheckinChallenge = null;

        /* Loop through our list of challenges */
        for (final Challenge challenge : allChallengesList) {
            /* Take the first checkin challenge and break out of the loop. */
            if (challenge.isCheckin()) {
                firstCheckinChallenge = challenge;
                break;
            }
        }

        return firstCheckinChallenge;
    }

    /**
     * Handles finishing off the checkin
     * 
     * @param animateShow if true, animate the show on completion of checkin
     */
    private void finishCheckin(final boolean animateShow) {
        // Requires both mCheckinRow and an attempt. For example, 10 points displays as "+10".
        mCheckinRow.showCheckedIn(animateShow,
                mCheckinChallenge.attempt.responseMessage,
                "+" + mCheckinChallenge.attempt.points);
    }
    
	/**
	 * Hide the location footer.
	 */
	private void hideLocationOverlay() {
        final View footer = findViewById(R.id.location_footer);
        ViewUtils.animateToGone(footer, R.anim.push_down_out);
	}

	/**
	 * Makes the location footer visible if it isn't already visible and does
	 * a "check" of the users location.
	 */
    private void waitForGoodLocation() {
        final View footer = findViewById(R.id.location_footer);
        
        footer.setVisibility(View.VISIBLE);

        final ViewSwitcher locationFooterSwitcher =
                (ViewSwitcher) findViewById(R.id.location_footer_switcher);
        // Reset the switcher to its first child, the loader, so a retry shows progress again.
        if (locationFooterSwitcher.getDisplayedChild() != LOCATION_FOOTER_SWITCHER_INDEX_LOADER) {
            locationFooterSwitcher.showNext();
        }
        
        if(mGoodLocation) {
            processViewsIfReady();
        } else {
            // Without a good fix, wait a fixed time, then report through processViewsIfReady.
            new AsyncLocationWaitTask(this).execute();
        }
    }
    
    /**
     * Waits for the parent activity's {@link Place}, then sets up the create
     * challenge row.
     */
    private static class AsyncWaitForParentPlaceTask extends WeakAsyncApiTask<Void,
            Void, Place, PlaceChallengesPage> {
        /**
         * Delay in between sleeps when waiting for a place to be returned by the
         * parent activity.
         */
        private static final long PARENT_PLACE_WAIT_INTERVAL_MILLISECONDS = 50L;

        /**
         * Constructor.
         *
         * @param activity The {@link PlaceChallengesPage} to use.
         */
        public AsyncWaitForParentPlaceTask(final PlaceChallengesPage activity) {
            super(activity);
        }

        /**
         * Waits for the parent activity's {@link Place}. {@inheritDoc}
         */
        @Override
        protected Place doApiCall(final PlaceChallengesPage activity,
                final Void... args) {

            final PlaceMinitabActivity parent = (PlaceMinitabActivity) activity.getParent();

            /*
             * Make sure the parent has a Place before we continue. This is
             * short so we'll just sleep in the thread.
             */
            while (parent.place == null) {
                try {
                    Thread.sleep(PARENT_PLACE_WAIT_INTERVAL_MILLISECONDS);
                } catch (final InterruptedException e) {
                    Log.e(TAG,
                            "Error sleeping waiting for Place from parent"
                            + " activity; ignoring.", e);
                }
            }

            return parent.place;
        }

        /**
         * @param activity The {@link PlaceChallengesPage} to use.
         * @param place the {@link Place} to check
         */
        @Override
        protected void handleResult(final PlaceChallengesPage activity,
                final Place place) {
            /*
             * Handle the challengeCreateEnabled state of the view.
             */
            activity.setupChallengeCreateRow(place);
        }
    }

    /**
     * Waits a while to give the location listeners a chance to find a good
     * fix, then updates the views.
     */
    private static final class AsyncLocationWaitTask extends WeakAsyncApiTask<Void, Void, Boolean,
            PlaceChallengesPage> {
        
        /**
         * Maximum amount of time to wait for the user to re-attempt getting a
         * good location.
         * 
         * (five seconds)
         */
        private static final long MAX_LOCATION_WAIT_TIME_MILLISECONDS = 5 * 1000;

        /**
         * Constructor.
         * 
         * @param activity The {@link PlaceChallengesPage} to use.
         */
        public AsyncLocationWaitTask(final PlaceChallengesPage activity) {
            super(activity);
        }

        /**
         * Sleeps for {@link #MAX_LOCATION_WAIT_TIME_MILLISECONDS} to give the
         * user a chance to get a good location.
         * 
         * {@inheritDoc}
         */
        @Override
        protected Boolean doApiCall(final PlaceChallengesPage activity,
                final Void... args) {

            // Cleared when each wait starts and set again only in handleResult, so the timeout
            // branch of processViewsIfReady runs only after a full wait has elapsed.
            activity.mExceededMaxLocationWaitTime = false;

            try {
                Thread.sleep(MAX_LOCATION_WAIT_TIME_MILLISECONDS);
            } catch (final InterruptedException e) {
                Log.w(TAG, e);
            }

            return true;
        }

        /**
         * Calls
         * {@link PlaceChallengesPage#processViewsIfReady()} when
         * the background thread finishes.
         * 
         * @param activity The {@link PlaceChallengesPage} to use.
         */
        @Override
        protected void handleResult(final PlaceChallengesPage activity,
                final Boolean result) {
            // If a good fix arrived during the wait, processViewsIfReady takes the good-location
            // branch and the timeout flag has no effect.
            activity.mExceededMaxLocationWaitTime = true;
            activity.processViewsIfReady();
        }
    }

    /**
     * Search for Challenges, then show them.
     */
    private static final class AsyncChallengeSearchTask
            extends AsyncLoadingLayoutApiTask<Long, String,
            ArrayList<Challenge>, PlaceChallengesPage> {

        /**
         * Constructor.
         * 
         * @param activity The {@link PlaceChallengesPage} to use.
         */
        public AsyncChallengeSearchTask(final PlaceChallengesPage activity) {
            super(activity);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected ArrayList<Challenge> doApiCall(
                final PlaceChallengesPage activity,
                final Long... placeIds) {
            // Only the first id is used. reload passes exactly one place id.
            return new ChallengeResource(activity)
                    .findByPlaceId(placeIds[0]);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void handleResult(final PlaceChallengesPage activity,
                final ArrayList<Challenge> challenges) {
            activity.populateListView(challenges);
        }
    }

    /**
     * Create a check-in {@link Attempt}, then, if applicable, display the
     * earned badge or reward in the {@link ChallengeActivity}.
     */
    private static final class AsyncCheckinTask extends
            WeakAsyncApiTask<Long, String, Attempt, PlaceChallengesPage> {
        /**
         * Constructor.
         * 
         * @param activity The {@link PlaceChallengesPage} to use.
         */
        public AsyncCheckinTask(final PlaceChallengesPage activity) {
            super(activity);
        }

        /**
         * Creates the checkin. {@inheritDoc}
         */
        @Override
        protected Attempt doApiCall(final PlaceChallengesPage activity,
                final Long... challengeIds) {
            // The check-in is created with the current verification state of the location.
            return new AttemptResource(activity).create(challengeIds[0],
                    activity.mGoodLocation);
        }

        /**
         * Fills out the appropriate information. {@inheritDoc}
         */
        @Override
        protected void handleResult(final PlaceChallengesPage activity,
                final Attempt result) {
            activity.handleCheckinAttempt(result);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void afterError(final PlaceChallengesPage activity) {
            // On failure, drop the row's loading state so the user can try again.
            activity.cancelCheckin();
        }
    }

    /**
     * Class to manage the QuickAction popup fired from the ListView when a
     * Challenge item is clicked.
     */
    private class PostAttemptPopupWindow extends QuickActionPopupWindow
            implements View.OnClickListener {

        /**
         * The {@link Challenge} the {@link QuickActionPopupWindow} was opened
         * for.
         */
        private final Challenge mChallenge;

        /**
         * The {@link Attempt} the {@link QuickActionPopupWindow} was opened
         * for.
         */
        private Attempt mAttempt;

        /**
         * The Twitter {@link Button}.
         */
        public Button twitterButton;

        /**
         * The Facebook {@link Button}.
         */

        public Button facebookButton;

        /**
         * Constructor.
         *
         * @param anchor The {@link View} to show the {@link QuickActionPopupWindow}
         *        under.
         * @param challenge The {@link Challenge} the {@link QuickActionPopupWindow}
         *        was opened for.
         * @param currentlyPublishing If true, doesn't enable publishing
         *        buttons (presumably because the Attempt is already being
         *        published).
         */
        public PostAttemptPopupWindow(final View anchor,
                final Challenge challenge, final boolean currentlyPublishing) {
            super(anchor, R.layout.challenges_share_checkin_popup_actions);

            mChallenge = challenge;
            // Requires a non-null attempt. onListItemClick only opens this popup for a finished
            // attempt.
            mAttempt = challenge.attempt;

            twitterButton = (Button) mActions.findViewById(R.id.button_twitter);
            facebookButton = (Button) mActions.findViewById(R.id.button_facebook);

            // Hookup actions and update button states
            if (challenge.attempt.isTwitterPublished()) {
                setQuickactionButtonSuccessful(twitterButton);
            } else {
                twitterButton.setOnClickListener(this);
            }

            if (challenge.attempt.isFacebookPublished()) {
                setQuickactionButtonSuccessful(facebookButton);
            } else {
                facebookButton.setOnClickListener(this);
            }

            // A popup opened while another publish is running starts with both buttons disabled.
            if (currentlyPublishing) {
                disablePublishing();
            }
        }

        /**
         * Disables the Twitter and Facebook buttons when publishing is in
         * progress.
         */
        public void disablePublishing() {
            twitterButton.setEnabled(false);
            facebookButton.setEnabled(false);
        }

        /**
         * Called when the user clicks one of the
         * {@link QuickActionPopupWindow}'s {@link Button}s.
         * 
         * {@inheritDoc}
         */
        @Override
        public void onClick(final View v) {

            final ChallengesAdapter adapter;

            // Uses the same trek, default and custom order as populateListView, so the adapter
            // chosen is the one that owns this challenge's section.
            if (mChallenge.trek != null) {
                adapter = mTrekChallengeAdapter;
            } else if (mChallenge.isDefault) {
                adapter = mDefaultChallengeAdapter;
            } else {
                adapter = mCustomChallengeAdapter;
            }

            if (v.getId() == R.id.button_twitter) {
                /*
                 * Publish the Attempt to Twitter.
                 */
                adapter.twitterPublish(mChallenge);
            } else {
                /*
                 * This is the Quickaction's Facebook publish Button. In case
                 * the publisher requires SSO authorization, we need to set it
                 * as the active publisher for callback purposes when the Auth
                 * call returns.
                 */
                mActiveFacebookPublisher = adapter;
                adapter.facebookPublish(mChallenge);
            }
        }

        /**
         * Cleans up the button so it can be used again.
         * 
         * @param result The {@link Attempt} reset with.
         */
        public void resetButtons(final Attempt result) {
            /*
             * If the attempt returned is not null and is the same attempt,
             * reset the current Attempt.
             */
            if (result != null && result.id == mAttempt.id) {
                mAttempt = result;
            }

            if (mAttempt.isTwitterPublished()) {
                setQuickactionButtonSuccessful(twitterButton);
            } else {
                twitterButton.setEnabled(true);
            }

            if (mAttempt.isFacebookPublished()) {
                setQuickactionButtonSuccessful(facebookButton);
            } else {
                facebookButton.setEnabled(true);
            }
        }
    }

    /**
     * Opens the location source settings.
     */
    protected class LaunchLocationSettingsClickedListener implements
            DialogInterface.OnClickListener {

        /**
         * Also tags the location settings launched as clicked using
         * Localytics.
         * 
         * {@inheritDoc}
         */
        @Override
        public final void onClick(final DialogInterface dialog,
                final int which) {

            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

            // Dismiss after launching settings, so the dialog is gone when the user returns.
            dialog.dismiss();
            mLocalyticsSession.tagEvent(
                    "Place Challenges - Location Settings launched from dialog");
        }
    }
}
