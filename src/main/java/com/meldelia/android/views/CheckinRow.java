package com.meldelia.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ViewSwitcher;

import com.meldelia.android.app.R;
import com.meldelia.android.models.Challenge;

/**
 * A row that switches from a check-in challenge to its checked-in result.
 */
public final class CheckinRow extends ViewSwitcher implements LoadingRow {

    /**
     * Background color for the checked-in points stack.
     */
    private static final int COLOR_CHECKED_IN_POINTS_BG = 0xff7ac172;

    /**
     * The original Checkin Challenge.
     */
    private final Challenge mCheckinChallenge;

    /**
     * The <em>After</em> row which indicates the result of saving the
     * checkin.
     */
    private final ThumbnailCompleteCheckinRow mDoneRow;

    /**
     * The <em>Before</em> row which is initially shown.
     */
    private final ThumbnailPointsRow mActiveRow;

    /**
     * Create a check-in row.
     *
     * @param context The Context.
     * @param checkinChallenge the check-in Challenge
     * @param verified whether or not the account is verified for full
     *        scoring.
     */
    public CheckinRow(final Context context, final Challenge checkinChallenge, final boolean verified) {
        super(context);

        final Resources resources = getResources();
        mCheckinChallenge = checkinChallenge;

        final float densityMultiplier = resources.getDisplayMetrics().density;

        mDoneRow = new ThumbnailCompleteCheckinRow(
                getContext(),
                R.drawable.ic_list_checkin_white,
                resources.getString(R.string.place_challenges_checked_in_title),
                checkinChallenge.description,
                checkinChallenge.getPointsDisplay(verified));

        // The done row's points get the checked-in green stacked background. Both drawables are
        // scaled by screen density.
        mDoneRow.findViewById(R.id.points)
        .setBackgroundDrawable(
                new StackedPointsBackgroundDrawable(
                        densityMultiplier,
                        COLOR_CHECKED_IN_POINTS_BG,
                        0));
        mDoneRow.setText1Color(Color.WHITE);
        mDoneRow.setText2Color(Color.WHITE);
        mDoneRow.setBackgroundResource(R.drawable.green_gradient);

        // Unlike the done row, no icon resource is given here; the image is given through
        // setImageTag below.
        mActiveRow = new ThumbnailPointsRow(
                getContext(),
                0,
                checkinChallenge.title,
                checkinChallenge.description,
                checkinChallenge.getPointsDisplay(verified));
        mActiveRow.findViewById(R.id.points).setBackgroundDrawable(
                new StackedPointsBackgroundDrawable(densityMultiplier, 0));
        mActiveRow.setImageTag(checkinChallenge.image.getSmall(context.getResources().getDisplayMetrics().densityDpi));
        // Order matters: ViewSwitcher shows child 0 first, so the active row is the Before view
        // and showNext moves to the done row. A ViewSwitcher takes at most two children.
        addView(mActiveRow);
        addView(mDoneRow);

        setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_vertical));
        setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_vertical));
    }

    /**
     * Hide the loading progress indicator.
     */
    @Override
    public void hideLoading() {
        setEnabled(true);

        // The switcher hides the child not on screen, so the done row's visibility tells which row
        // gets the indicator.
        if (mDoneRow.getVisibility() == View.VISIBLE) {
            mDoneRow.hideLoading();
        } else {
            mActiveRow.hideLoading();
        }
    }

    /**
     * Only the active row's points change. The done row gets its points from showCheckedIn.
     */
    public void setVerified(boolean verified) {
        final String newPoints = mCheckinChallenge.getPointsDisplay(verified);
        mActiveRow.setPoints(newPoints);
    }

    /**
     * Mark the check-in as completed.
     *
     * @param animate If true, animate to the <em>After</em> view from the
     *        <em>Before</em> view.
     * @param checkinMessage The completed message to show.
     * @param points the points text to show.
     */
    public void showCheckedIn(final boolean animate,
            final String checkinMessage, final String points) {
        setAnimateFirstView(animate);

        // Filled before showNext, so the done row appears with its final text.
        mDoneRow.setText2(checkinMessage);
        mDoneRow.setPoints(points);

        setEnabled(true);
        showNext();
    }

    /**
     * Show the loading progress indicator and disable the view.
     */
    @Override
    public void showLoading() {
        // Disables the whole switcher. hideLoading and showCheckedIn re-enable it.
        setEnabled(false);
        if (mDoneRow.getVisibility() == View.VISIBLE) {
            mDoneRow.showLoading();
        } else {
            mActiveRow.showLoading();
        }
    }
}
