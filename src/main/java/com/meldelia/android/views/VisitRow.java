package com.meldelia.android.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelia.android.adapters.StreamItemsAdapter;
import com.meldelia.android.app.AttemptPhotoViewActivity;
import com.meldelia.android.app.BadgeActivity;
import com.meldelia.android.app.PlaceMinitabActivity;
import com.meldelia.android.app.ProfileActivity;
import com.meldelia.android.app.R;
import com.meldelia.android.app.StreamItemDetailsActivity;
import com.meldelia.android.models.Attempt;
import com.meldelia.android.models.Reward;
import com.meldelia.android.models.StreamItem;
import com.meldelia.android.models.Visit;
import com.meldelia.android.thumbnail.BetterThumbnailAdapter;

import java.util.ArrayList;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * {@link UserThumbnailRow} row for displaying a visit.
 */
public final class VisitRow extends UserThumbnailRow<StreamItem> implements View.OnClickListener,
        BetterThumbnailAdapter.AdapterRow {

    /**
     * List of all image IDs in this row that need to be loaded.
     */
    public static final int[] IMAGE_IDS_WITH_BADGES = ArrayUtils.addAll(
            UserThumbnailRow.IMAGE_IDS, new int[] { R.id.challenge_thumbnail, R.id.badge_thumbnail });

    /**
     * Container for attempt detail rows.
     */
    private final LinearLayout mVisitDetails;

    /**
     * Place name field view.
     */
    private final TextView mPlaceName;

    /**
     * The wrapper around the badge rows.
     */
    private final LinearLayout mBadges;

    /**
     * The wrapper around the reward rows.
     */
    private final LinearLayout mRewards;

    /**
     * View shown if a stream item has comments or plus ones.
     */
    private final LinearLayout mCommentsAndPlusOnesCounts;

    /**
     * Comments count view.
     */
    private final TextView mCommentsCount;

    /**
     * Plus ones count view.
     */
    private final TextView mPlusOnesCount;

    /**
     * Divider between comments and plus ones counts.
     */
    private final View mCommentsAndPlusOnesDivider;

    /**
     * Quickaction trigger.
     */
    private final View mQuickactionTrigger;

    /**
     * List of images that need to be loaded.
     */
    private final ArrayList<ImageView> mImagesToLoad;

    /**
     * The visit that is currently bound to this view.
     */
    private Visit mVisit;

    /**
     * Create a new {@link VisitRow}.
     *
     * @param context the view's context
     */
    public VisitRow(final Context context) {
        super(context);

        mVisitDetails = (LinearLayout) findViewById(R.id.visit_details);

        mPlaceName = (TextView) findViewById(R.id.place_name);

        mRewards = (LinearLayout) findViewById(R.id.visit_rewards);
        mBadges = (LinearLayout) findViewById(R.id.visit_badges);

        mCommentsAndPlusOnesCounts = (LinearLayout) findViewById(R.id.comments_and_plus_ones_counts);
        mCommentsAndPlusOnesDivider = mCommentsAndPlusOnesCounts
                .findViewById(R.id.comments_plus_ones_divider);
        mCommentsCount = (TextView) mCommentsAndPlusOnesCounts.findViewById(R.id.comments_count);
        mPlusOnesCount = (TextView) mCommentsAndPlusOnesCounts.findViewById(R.id.plus_ones_count);

        mQuickactionTrigger = findViewById(R.id.btn_actions);

        // Add a nice gradient to the background
        setBackgroundResource(R.drawable.stream_item_bg_gradient);

        // Add row listener
        // Only add row clicks where they make sense.
        mQuickactionTrigger.setOnClickListener(this);
        mUserName.setOnClickListener(this);
        mUserThumbnail.setOnClickListener(this);
        mPlaceName.setOnClickListener(this);
        mCommentsAndPlusOnesCounts.setOnClickListener(this);

        mImagesToLoad = new ArrayList<ImageView>();
        // Only the user thumbnail is known up front; attempt and badge thumbnails are appended as
        // their rows are created.
        mImagesToLoad.add(mUserThumbnail);
    }

    /**
     * Get images that should be loaded when this row displays.
     *
     * @return (by reference) a list of images to load for this row
     */
    @Override
    public ArrayList<ImageView> getWebImageViews() {
        // This is the live list. It grows as populateFrom inflates attempt and badge rows, so
        // callers see later additions.
        return mImagesToLoad;
    }

    /**
     * Handle clicks on the row's views.
     */
    @Override
    public void onClick(final View v) {
        final int viewId = v.getId();
        final Context context = v.getContext();

        final Intent intent;
        final Attempt attempt;

        switch (viewId) {
            case R.id.user_thumbnail:
            case R.id.user_name:
                context.startActivity(ProfileActivity.createIntentFor(context, mVisit.user.id));
                break;

            case R.id.place_name:
                context.startActivity(PlaceMinitabActivity.createIntentFor(context, mVisit.place));
                break;

            case R.id.challenge_thumbnail:
                // The Attempt is stored under a keyed tag because the plain tag holds the image
                // URL.
                attempt = (Attempt) v.getTag(R.id.view_tag_attempt);

                final Uri uri = Uri.parse(attempt.image.original);
                intent = new Intent(context, AttemptPhotoViewActivity.class).setData(uri);
                intent.putExtra("attempt_id", attempt.id);
                intent.putExtra("attempt_answer", attempt.answer);
                intent.putExtra("challenge_title", attempt.challenge.title);
                intent.putExtra("user_name", attempt.user.name);

                context.startActivity(intent);
                break;

            case R.id.btn_actions:
            case R.id.comments_and_plus_ones_counts:
                // The tag is the StreamItem set in populateFrom on both the quickaction trigger
                // and the counts container.
                StreamItem streamItem = (StreamItem) v.getTag();

                intent = new Intent(context, StreamItemDetailsActivity.class).putExtra(
                        "serialized_stream_item", streamItem);

                ((Activity) context).startActivityForResult(intent,
                        StreamItemsAdapter.REQUEST_MODIFIED_STREAM_ITEM);
                break;

            case R.id.badge_thumbnail:
            case R.id.badge_name:
                // Badge views carry no Attempt themselves; it lives on their parent row.
                attempt = (Attempt) ((View) v.getParent()).getTag();

                context.startActivity(BadgeActivity.createIntentFor(context, mVisit.user.id,
                        attempt.id));
                break;

            case R.id.reward_thumbnail:
            case R.id.reward_name:
                context.startActivity(PlaceMinitabActivity.createIntentForInfoTab(context,
                        mVisit.place));
                break;

            default:
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.visit_row;
    }

    @Override
    public void populateFrom(final StreamItem streamItem) {
        // Precondition: the stream item's source must be a Visit, or this cast throws.
        final Visit visit = (Visit) streamItem.source;

        final Context context = getContext();

        // Cache the visit for use in the click event handler
        mVisit = visit;

        // Add the user's name data.
        mUserName.setText(visit.user.name);
        mUserThumbnail.setTag(visit.user.image.getSmallWithFallback(sDensityDpi));
        mPlaceName.setText("@" + visit.place.name);

        // Add the timestamp data.
        mTime.setText(streamItem.timestampInWords);

        // get the quickaction trigger and tag it with the stream item
        mQuickactionTrigger.setTag(streamItem);
        // Both views pass this StreamItem to StreamItemDetailsActivity from onClick.
        mCommentsAndPlusOnesCounts.setTag(streamItem);

        /*
         * Hide the extra attempt views, and create new ones for any cases where mVisitDetails
         * doesn't have enough children.
         */

        final int currentSubviewCount = mVisitDetails.getChildCount();
        final int newSubviewCount = visit.attempts.size();

        // Rows are reused, never removed. Surplus rows are hidden, and missing ones are inflated.
        // Example: 4 existing children and 2 attempts leaves children 2 and 3 GONE. Shown rows are
        // set VISIBLE again in populateAttemptSubrow.
        if (currentSubviewCount > newSubviewCount) {
            for (int i = newSubviewCount; i < currentSubviewCount; ++i) {
                mVisitDetails.getChildAt(i).setVisibility(View.GONE);
            }
        } else if (currentSubviewCount < newSubviewCount) {
            for (int i = currentSubviewCount; i < newSubviewCount; ++i) {
                View.inflate(context, R.layout.visit_row_attempt_details, mVisitDetails);
                // View.inflate with a root appends the new row to mVisitDetails, and the container
                // held exactly i children before this call, so getChildAt(i) is the row just
                // inflated. Each thumbnail joins mImagesToLoad once, when its row is created; rows
                // hidden later stay in the list.
                mImagesToLoad.add((ImageView) mVisitDetails.getChildAt(i).findViewById(
                        R.id.challenge_thumbnail));
            }
        }

        // Add the data in the row's attempt details subview
        final int numAttempts = visit.attempts.size();
        // After the resizing above, mVisitDetails has at least numAttempts children, so every
        // index here is valid.
        for (int i = 0; i < numAttempts; i++) {
            final Attempt attempt = visit.attempts.get(i);
            final RelativeLayout attemptDetails = (RelativeLayout) mVisitDetails.getChildAt(i);
            populateAttemptSubrow(attempt, attemptDetails);
        }

        // populate badges
        final ArrayList<Attempt> badgedAttempts = visit.badgedAttempts;
        final int newBadgesCount = badgedAttempts.size();
        final int currentBadgesCount = mBadges.getChildCount();

        if (currentBadgesCount > newBadgesCount) {
            for (int i = newBadgesCount; i < currentBadgesCount; ++i) {
                mBadges.getChildAt(i).setVisibility(View.GONE);
            }
        } else if (currentBadgesCount < newBadgesCount) {
            for (int i = currentBadgesCount; i < newBadgesCount; ++i) {
                // inflate a new row
                View.inflate(context, R.layout.visit_row_badge_details, mBadges);
                mImagesToLoad.add((ImageView) mBadges.getChildAt(i).findViewById(
                        R.id.badge_thumbnail));
            }
        }

        // The badge container now has at least newBadgesCount children.
        for (int i = 0; i < newBadgesCount; ++i) {
            final Attempt badgedAttempt = badgedAttempts.get(i);
            final RelativeLayout row = (RelativeLayout) mBadges.getChildAt(i);

            row.setVisibility(View.VISIBLE);
            // onClick reads the Attempt from this row tag through the clicked view's parent.
            // badge_name and badge_thumbnail must therefore stay direct children of the row.
            row.setTag(badgedAttempt);

            final TextView badgeName = (TextView) row.findViewById(R.id.badge_name);
            badgeName.setText(badgedAttempt.badge.name);
            badgeName.setOnClickListener(this);

            final View thumbnail = row.findViewById(R.id.badge_thumbnail);
            thumbnail.setOnClickListener(this);
            // The thumbnail's plain tag holds the image URL, so the Attempt is tagged on the row
            // instead.
            thumbnail.setTag(badgedAttempt.badge.image.getMedium(sDensityDpi));
        }

        // populate rewards
        final ArrayList<Reward> rewards = visit.rewardsRedeemed;
        final int numRewards = rewards.size();

        // remove all existing views
        mRewards.removeAllViews();

        for (int i = 0; i < numRewards; i++) {
            final Reward reward = rewards.get(i);

            // inflate a new row
            View.inflate(context, R.layout.visit_row_reward_details, mRewards);

            // Valid only because removeAllViews emptied the container, so child i is the row
            // inflated in this pass.
            final RelativeLayout row = (RelativeLayout) mRewards.getChildAt(i);

            final TextView name = (TextView) row.findViewById(R.id.reward_name);
            name.setText(reward.title);

            name.setOnClickListener(this);
            row.findViewById(R.id.reward_thumbnail).setOnClickListener(this);
        }

        populateCommentsAndPlusOnes(visit.commentsCount, visit.plusOnesCount);
    }

    /**
     * Populate a single attempt subview.
     *
     * @param attempt {@link Attempt} instance to pull data from.
     * @param attemptDetails the {@link RelativeLayout} instance to add data to.
     */
    private void populateAttemptSubrow(final Attempt attempt,
            final RelativeLayout attemptDetails) {
        attemptDetails.setVisibility(View.VISIBLE);

        final String attemptImageUrl = attempt.image.getMedium(sDensityDpi);

        // Add the challenge name to the name view
        ((TextView) attemptDetails.findViewById(R.id.challenge_name)).setText(
                attempt.challenge.title);

        // Show reward points for the challenge
        ((TextView) attemptDetails.findViewById(R.id.challenge_points)).setText("+"
                + attempt.points);

        // Add the response text if this user gave an answer.
        TextView responseText = ((TextView) attemptDetails.findViewById(R.id.response_text));
        if (StringUtils.isEmpty(attempt.answer)) {
            responseText.setVisibility(View.GONE);
        } else {
            responseText.setVisibility(View.VISIBLE);
            responseText.setText(attempt.answer);
        }

        // Show the challenge thumbnail if the attempt has a photo
        final ImageView challengeThumbnail = (ImageView) attemptDetails
                .findViewById(R.id.challenge_thumbnail);
        if (attemptImageUrl != null) {
            // The plain tag carries the image URL, so the Attempt goes under the keyed tag that
            // onClick reads for challenge_thumbnail.
            challengeThumbnail.setTag(attemptImageUrl);
            challengeThumbnail.setTag(R.id.view_tag_attempt, attempt);
            challengeThumbnail.setVisibility(View.VISIBLE);
            challengeThumbnail.setOnClickListener(this);
        } else {
            // The click listener set in an earlier bind may remain, but the view is GONE and
            // cannot be clicked.
            challengeThumbnail.setVisibility(View.GONE);
        }
    }

    /**
     * Populates and shows the comments and plus ones counts.
     *
     * @param commentsCount the number of comments on this visit
     * @param plusOnesCount the number of plus ones on this visit
     */
    private void populateCommentsAndPlusOnes(final int commentsCount, final int plusOnesCount) {
        // The whole bar is hidden only when both counts are zero.
        if (plusOnesCount == 0 && commentsCount == 0) {
            mCommentsAndPlusOnesCounts.setVisibility(View.GONE);
        } else {
            mCommentsAndPlusOnesCounts.setVisibility(View.VISIBLE);

            // show divider if both comments and plus ones counts are non-zero
            if (plusOnesCount > 0 && commentsCount > 0) {
                mCommentsAndPlusOnesDivider.setVisibility(View.VISIBLE);
            } else {
                mCommentsAndPlusOnesDivider.setVisibility(View.GONE);
            }

            if (commentsCount > 0) {
                // The count is passed twice: once to pick the plural form, and once as the format
                // argument. For example, 1 selects the singular form and 3 selects the plural
                // form.
                mCommentsCount
                        .setText(getContext()
                                .getResources()
                                .getQuantityString(R.plurals.stream_item_comments_count,
                                        commentsCount, commentsCount));
                mCommentsCount.setVisibility(View.VISIBLE);
            } else {
                mCommentsCount.setVisibility(View.GONE);
            }

            if (plusOnesCount > 0) {
                mPlusOnesCount.setText(getContext()
                        .getResources()
                        .getQuantityString(R.plurals.stream_item_plus_ones_count, plusOnesCount,
                                plusOnesCount));
                mPlusOnesCount.setVisibility(View.VISIBLE);
            } else {
                mPlusOnesCount.setVisibility(View.GONE);
            }
        }
    }
}
