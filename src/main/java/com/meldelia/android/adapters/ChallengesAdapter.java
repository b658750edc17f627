package com.meldelia.android.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.meldelia.android.app.ChallengeActivity;
import com.meldelia.android.app.PlaceChallengesPage;
import com.meldelia.android.app.R;
import com.meldelia.android.models.Attempt;
import com.meldelia.android.models.Challenge;
import com.meldelia.android.tasks.AsyncFacebookPublishTask;
import com.meldelia.android.tasks.AsyncTwitterPublishTask;
import com.meldelia.android.views.CheckinRow;
import com.meldelia.android.views.LoadingRow;
import com.meldelia.android.views.StackedPointsBackgroundDrawable;
import com.meldelia.android.views.ThumbnailCompleteChallengeRow;
import com.meldelia.android.views.ThumbnailPointsRow;
import com.meldelia.android.views.ThumbnailPointsRowBase;

import java.util.HashMap;
import java.util.List;

/**
 * An adapter to populate a ListView with a list of challenges and publish attempts to social
 * networks.
 */
public final class ChallengesAdapter extends ArrayAdapter<Challenge> {

    private static final int COLOR_GREEN_POINTS_BG = 0xFFD3EECF;

    private static final int COLOR_GREEN_UNSTACKED_POINTS_TEXT = 0xFF068504;

    private static final int COLOR_GREEN_UNSTACKED_POINTS_BG = 0xFFDCF0D9;

    private static final int COLOR_RED_UNSTACKED_POINTS_TEXT = 0xFFB41717;

    private static final int COLOR_RED_UNSTACKED_POINTS_BG = 0xFFFFE9E9;

    private static final int VIEW_TYPE_CHECKIN_CHALLENGE = 1;

    private static final int VIEW_TYPE_COMPLETE_PUBLISHABLE_CHALLENGE = 2;

    /**
     * getViewTypeCount returns this. ListView needs every view type to fall in 0 to 2, below this
     * count.
     */
    private static final int VIEW_TYPE_COUNT = 3;

    private static final int VIEW_TYPE_INCOMPLETE_CHALLENGE = 0;

    /**
     * This one view instance is handed out for every new checkin row.
     */
    private final CheckinRow mCheckinSwitcher;

    /**
     * Scale factor for drawables, such as 1.5 on a high-density screen. mDensityDpi picks image
     * sizes instead.
     */
    private final float mDensityMultiplier;

    private final int mDensityDpi;

    /**
     * Point backgrounds are built lazily by their getters and shared by every row.
     */
    private StackedPointsBackgroundDrawable mGreenNonStackedPointsDrawable;

    private StackedPointsBackgroundDrawable mGreenStackedPointsDrawable;

    private StackedPointsBackgroundDrawable mNonStackedPointsDrawable;
    private StackedPointsBackgroundDrawable mRedNonStackedPointsDrawable;
    
    private final PublishingManager mPublisher;
    
    private boolean mVerified;

    /**
     * Constructor.
     *
     * @param activity PlaceChallengesPage
     * @param list List of Challenges
     * @param checkinSwitcher the view shown at the top for checkin/self report
     * @param verified true if the place is verified.
     */
    public ChallengesAdapter(final PlaceChallengesPage activity, final List<Challenge> list,
            final CheckinRow checkinSwitcher, final boolean verified) {
        // getView does not use this layout id, because it builds its own rows.
        super(activity, R.layout.two_line_small_thumbnail_row, list);

        mCheckinSwitcher = checkinSwitcher;

        mDensityMultiplier = activity.getResources().getDisplayMetrics().density;
        mDensityDpi = activity.getResources().getDisplayMetrics().densityDpi;
        
        mPublisher = new PublishingManager(activity);
        
        mVerified = verified;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // disabling / enabling via setEnabled needs this to be true
        return true;
    }

    /**
     * Method to be called when returning from an external auth activity (like Facebook).
     * 
     * @param requestCode agreed upon code indicating what action was executed
     * @param resultCode code returned by the external activity to indicate success
     * @param data data returned by the external activity
     */
    public void onExternalAuthIntentReturn(final int requestCode, final int resultCode,
            final Intent data) {
        mPublisher.onExternalAuthIntentReturn(requestCode, resultCode, data);
    }

    /**
     * Fill out an Attempt with data from the user's Social Network.
     * 
     * @param challenge Challenge object to send data to Facebook and obtain a corresponding Attempt
     *        Object
     */
    public void facebookPublish(final Challenge challenge) {
        mPublisher.facebookPublish(challenge);
    }

    /**
     * Determines which row type displays the challenge at the given position.
     *
     * @return the view type of the row
     */
    @Override
    public int getItemViewType(final int position) {
        Challenge challenge = getItem(position);

        // The checkin test comes first, so a done checkin still gets the checkin row. attempt is
        // only read when the challenge cannot be attempted, so it must be non-null then.
        if (challenge.isCheckin()) {
            return VIEW_TYPE_CHECKIN_CHALLENGE;
        } else if (!challenge.canBeAttempted() && challenge.attempt.isDone()) {
            return VIEW_TYPE_COMPLETE_PUBLISHABLE_CHALLENGE;
        } else {
            return VIEW_TYPE_INCOMPLETE_CHALLENGE;
        }
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        Challenge challenge = getItem(position);
        int viewtype = getItemViewType(position);

        View view;
        // ListView only recycles a view of the same type, so convertView already matches viewtype.
        if (convertView == null) {
            if (viewtype == VIEW_TYPE_CHECKIN_CHALLENGE) {
                // Every new checkin row gets the same CheckinRow instance.
                view = mCheckinSwitcher;
            } else if (viewtype == VIEW_TYPE_COMPLETE_PUBLISHABLE_CHALLENGE) {
                view = new ThumbnailCompleteChallengeRow(this.getContext());
            } else {
                view = new ThumbnailPointsRow(this.getContext());
            }
        } else {
            view = convertView;
        }

        // Only non-checkin rows are cast to ThumbnailPointsRowBase and filled in here.
        if (viewtype != VIEW_TYPE_CHECKIN_CHALLENGE) {
            ThumbnailPointsRowBase row = (ThumbnailPointsRowBase) view;

            row.setImageTag(challenge.image.getSmall(mDensityDpi));

            row.setText1(challenge.title);

            // challenge descriptions
            if (challenge.trek == null) {
                row.setText2(challenge.description);
            } else {
                // Trek challenges show the trek title in place of the description.
                row.setText2(getContext().getString(
                        R.string.place_challenges_trek_challenge_description, challenge.trek.title));
            }

            // A challenge that cannot be attempted is disabled. Previously done ones show green
            // and the points earned. Others show red and the points on offer.
            if (!challenge.canBeAttempted()) {
                setDisabled(row, challenge.isPreviouslyDone());

                if (challenge.isPreviouslyDone()) {
                    // Social checkins show points by the attempt's own verified flag, not the
                    // place's.
                    if (challenge.isSocialCheckin()) {
                        row.setPoints(challenge.getPointsDisplay(challenge.attempt.verified));
                    } else {
                        row.setPoints("+" + challenge.attempt.points);
                    }
                } else {
                    row.setPoints(challenge.getPointsDisplay(mVerified));
                }
            } else {
                // Attemptable rows are always re-enabled, because a recycled row may have been
                // disabled for an earlier challenge.
                setEnabled(row, challenge.isPreviouslyDone());
                row.setPoints(challenge.getPointsDisplay(mVerified));
            }
        }

        // Attemptable checkin rows skip the loading state. Every other view must implement
        // LoadingRow, or the cast throws.
        if (challenge.isCheckin() && challenge.canBeAttempted()) {
            // A checkin that can still be attempted shows no loading state
        } else {
            // Only the single challenge being published shows loading.
            if (mPublisher.isPublishing(challenge)) {
                ((LoadingRow) view).showLoading();
            } else {
                ((LoadingRow) view).hideLoading();
            }
        }
        
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    /**
     * Save the unfinished social task, if applicable.
     *
     * @param outState the saved instance bundle
     */
    public void saveTaskState(final Bundle outState) {
        // State is saved only when a Facebook task exists and a publish is still marked in
        // progress. The attempt id goes under BUNDLE_KEY_ATTEMPT_ID.
        if (mPublisher != null) {
            if (mPublisher.mFacebookPublishTask != null
                    && mPublisher.mChallenge != null) {
                outState.putLong(ChallengeActivity.BUNDLE_KEY_ATTEMPT_ID,
                        mPublisher.mChallenge.attempt.id);
                mPublisher.mFacebookPublishTask.saveState(outState);
            }
        }
    }

    /**
     * Update the place's verification state.
     * 
     * @param verified true if the place is verified.
     */
    public void setVerified(final boolean verified) {
        // No redraw happens here. Rows use the new value the next time they are bound.
        mVerified = verified;
    }

    /**
     * Fill out an Attempt with data from the user's Social Network.
     * 
     * @param challenge Challenge object to send data to Twitter and obtain a corresponding Attempt
     *        Object
     */
    public void twitterPublish(final Challenge challenge) {
        mPublisher.twitterPublish(challenge);
    }

    /**
     * Get the stacked points drawable for completed previous checkins.
     * 
     * @return the points background drawable
     */
    private StackedPointsBackgroundDrawable getGreenNonStackedPointsDrawable() {
        // Each background is built on first use and then shared.
        if (mGreenNonStackedPointsDrawable == null) {
            mGreenNonStackedPointsDrawable = new StackedPointsBackgroundDrawable(
                    mDensityMultiplier, COLOR_GREEN_UNSTACKED_POINTS_BG, 0);
        }
        return mGreenNonStackedPointsDrawable;
    }

    /**
     * Get the stacked points drawable for completed checkins.
     * 
     * @return the points background drawable
     */
    private StackedPointsBackgroundDrawable getGreenStackedPointsDrawable() {
        if (mGreenStackedPointsDrawable == null) {
            mGreenStackedPointsDrawable = new StackedPointsBackgroundDrawable(mDensityMultiplier,
                    COLOR_GREEN_POINTS_BG);
        }
        return mGreenStackedPointsDrawable;
    }

    /**
     * Get the normal points background drawable.
     * 
     * @return the points background drawable
     */
    private StackedPointsBackgroundDrawable getNonStackedPointsDrawable() {
        if (mNonStackedPointsDrawable == null) {
            mNonStackedPointsDrawable = new StackedPointsBackgroundDrawable(mDensityMultiplier, 0);
        }
        return mNonStackedPointsDrawable;
    }

    /**
     * Get the stacked points drawable for failed checkins.
     * 
     * @return the points background drawable
     */
    private StackedPointsBackgroundDrawable getRedNonStackedPointsDrawable() {
        if (mRedNonStackedPointsDrawable == null) {
            mRedNonStackedPointsDrawable = new StackedPointsBackgroundDrawable(mDensityMultiplier,
                    COLOR_RED_UNSTACKED_POINTS_BG, 0);
        }
        return mRedNonStackedPointsDrawable;
    }

    /**
     * Update listView items to correspond to newly downloaded data.
     *
     * @param row The Challenge row to change.
     * @param complete displays differently if the challenge was previously complete
     */
    private void setDisabled(final ThumbnailPointsRowBase row, final boolean complete) {
        // Disabled rows get a white background and colored points text. setEnabled resets both, so
        // every bound row must go through one of the two methods.
        row.setEnabled(false);
        row.setBackgroundColor(Color.WHITE);

        if (complete) {
            row.setPointsBackground(getGreenNonStackedPointsDrawable());
            row.mPointsView.setTextColor(COLOR_GREEN_UNSTACKED_POINTS_TEXT);
        } else {
            row.setPointsBackground(getRedNonStackedPointsDrawable());
            row.mPointsView.setTextColor(COLOR_RED_UNSTACKED_POINTS_TEXT);
        }
    }

    /**
     * Update listView items to correspond to newly downloaded data.
     *
     * @param row The Challenge row to change.
     * @param successful displays differently if the checkin was successful
     */
    private void setEnabled(final ThumbnailPointsRowBase row, final boolean successful) {
        row.setEnabled(true);

        row.setBackgroundColor(Color.TRANSPARENT);
        row.mPointsView.setTextColor(Color.WHITE);

        if (successful) {
            row.setPointsBackground(getGreenStackedPointsDrawable());
        } else {
            row.setPointsBackground(getNonStackedPointsDrawable());
        }
    }
    
    /**
     * Runs Facebook and Twitter publishing for a challenge and reports the results to the
     * activity.
     */
    private static class PublishingManager implements 
        AsyncFacebookPublishTask.FacebookPublisher, AsyncTwitterPublishTask.TwitterPublisher {
        /**
         * The challenge being published, or null. A new publish overwrites it, and success or
         * failure clears it. Only one publish is tracked at a time.
         */
        protected Challenge mChallenge;

        protected AsyncFacebookPublishTask<PlaceChallengesPage> mFacebookPublishTask;
        
        private final PlaceChallengesPage mActivity;

        /**
         * Create a new PublishingManager.
         * @param activity enclosing activity.
         */
        public PublishingManager(final PlaceChallengesPage activity) {
            mActivity = activity;
        }

        public void twitterPublish(final Challenge challenge) {
            mChallenge = challenge;
            
            // The Twitter task is not kept, so it is neither saved nor sent auth results.
            new AsyncTwitterPublishTask<>(mActivity, this).execute(challenge.attempt.id);

            // Refreshes the list so the row shows its loading state at once.
            mActivity.notifyDataSetChanged();
        }

        /**
         * @param challenge the challenge to check.
         * @return true if we are publishing this challenge externally.
         */
        public boolean isPublishing(final Challenge challenge) {
            return mChallenge != null && mChallenge.equals(challenge);
        }

        public void facebookPublish(final Challenge challenge) {
            mChallenge = challenge;

            mFacebookPublishTask = new AsyncFacebookPublishTask<>(mActivity, this);
            mFacebookPublishTask.execute(challenge.attempt.id);

            mActivity.notifyDataSetChanged();
        }

        public void onExternalAuthIntentReturn(final int requestCode, final int resultCode,
                final Intent data) {
            // facebookPublish must have run first, or the task is null and this throws.
            mFacebookPublishTask.onExternalAuthIntentReturn(requestCode, resultCode, data);
        }

        @Override
        public void onFacebookPublishFail() {
            // Failure passes null to enablePublishing, while success passes the new attempt.
            mActivity.enablePublishing(null);
            mChallenge = null;
            mActivity.notifyDataSetChanged();
        }
        
        @Override
        public void onPrepareFacebookPublish() {
            // no-op
        }
        
        @Override
        public void onPrepareTwitterPublish() {
            // no-op
        }

        @Override
        public void onSuccessfulFacebookPublish(final Attempt attempt) {
            mActivity.enablePublishing(attempt);
            // The attempt must be stored before mChallenge is cleared. Clearing it first would
            // make this line throw NullPointerException.
            mChallenge.attempt = attempt;
            mChallenge = null;
            mActivity.notifyDataSetChanged();

            HashMap<String, String> params = new HashMap<>();
            params.put("from", "challenges list quickactions");
            params.put("to", "Facebook");
            mActivity.getLocalyticsSession().tagEvent(
                    ChallengeActivity.ANALYTICS_EVENT_EXTERNAL_PUBLISH, params);
        }
        
        @Override
        public void onSuccessfulTwitterPublish(final Attempt attempt) {
            mActivity.enablePublishing(attempt);
            mChallenge.attempt = attempt;
            mChallenge = null;
            mActivity.notifyDataSetChanged();

            HashMap<String, String> params = new HashMap<>();
            params.put("from", "challenges list quickactions");
            params.put("to", "Twitter");
            mActivity.getLocalyticsSession().tagEvent(
                    ChallengeActivity.ANALYTICS_EVENT_EXTERNAL_PUBLISH, params);
        }

        @Override
        public void onTwitterPublishFail() {
            mActivity.enablePublishing(null);
            mChallenge = null;
            mActivity.notifyDataSetChanged();
        }

        @Override
        public void disablePublishing() {
            mActivity.disablePublishing();
        }
    }
}
