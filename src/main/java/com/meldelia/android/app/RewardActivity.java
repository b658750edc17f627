package com.meldelia.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.meldelia.android.animation.Flip3dAnimation;
import com.meldelia.android.models.Reward;
import com.meldelia.android.resources.RewardResource;
import com.meldelia.android.tasks.AsyncLoadingLayoutApiTask;
import com.meldelia.android.tasks.WeakAsyncApiTask;
import com.meldelia.android.views.RewardDetailsCard;
import com.meldelia.android.views.RewardRedemptionCard;

/**
 * View for redeeming a reward.
 * 
 */
public final class RewardActivity extends AnalyticsActivity implements View.OnClickListener,
        DialogInterface.OnClickListener {

    /**
     * The frame that we add the reward card to.
     */
    protected RelativeLayout mFrame;

    /**
     * Whether a redemption is in progress.
     */
    protected boolean mRedeeming = false;

    /**
     * Should be shown if the user is trying to back out of the activity after invoking redeem.
     */
    private AlertDialog mBackConfirmationDialog;

    /**
     * The reward details card.
     */
    private RewardDetailsCard mRewardDetailsCard;

    /**
     * The reward ID we were started with.
     */
    private long mRewardId;

    /**
     * Event source for user hitting back.
     */
    @Override
    public void onBackPressed() {

        // Prevent dialog window leakage
        if (mRedeeming
                && !(mBackConfirmationDialog != null && mBackConfirmationDialog.isShowing())) {

            // Reached only while a redemption is running and no confirmation is on screen, so
            // repeated back presses do not stack dialogs.
            mBackConfirmationDialog =
                    new AlertDialog.Builder(this).setMessage(R.string.reward_dialog_message_back)
                            .setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(final DialogInterface dialog,
                                                final int which) {
                                            // Cancel keeps the user on this screen with the
                                            // redemption state unchanged.
                                            dialog.cancel();
                                        }
                                    })
                            .setPositiveButton(R.string.reward_dialog_got_it,
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(final DialogInterface dialog,
                                                final int which) {
                                            // Leaves even though a redemption has started.
                                            finish();
                                        }
                                    }).show();
        } else if (!mRedeeming) {
            // While redeeming with the confirmation already showing, the back press is ignored.
            super.onBackPressed();
        }

    }

    /**
     * @param rewardId The ID of the reward.
     * @param context the context to start from.
     * @return an Intent for the parameters.
     */
    public static Intent getIntentFor(final Context context, final long rewardId) {
        // The "reward_id" key must match the one read in onCreate.
        return new Intent(context, RewardActivity.class).putExtra("reward_id", rewardId);
    }

    /**
     * User confirmed redeem; put up a dialog and redeem.
     * 
     * @param dialog
     *            Dialog that was the source of the click
     * @param whichButton
     *            Enumerated button; we should be passed the "DialogInterface.BUTTON1" constant,
     *            indicating that the 'OK' button was pressed.
     */
    public void onClick(final DialogInterface dialog, final int whichButton) {
        // BUTTON1 is the positive (OK) button. Cancel arrives as a different value and only
        // dismisses.
        if (whichButton == DialogInterface.BUTTON1) {
            // The redeem button is hidden and the spinner shown until the task ends.
            // afterErrorDialogDismissed reverses this on failure.
            mFrame.findViewById(android.R.id.button1).setVisibility(View.INVISIBLE);
            mFrame.findViewById(R.id.loading).setVisibility(View.VISIBLE);
            // Set as the user confirms, so a back press while the task waits still asks first.
            // It stays true after success, so back on the redemption card still asks for
            // confirmation. Only the error path resets it.
            mRedeeming = true;
            new AsyncRedeemRewardTask(this).execute(mRewardId);
        }

        // Dismissed for both buttons.
        dialog.dismiss();
    }

    /**
     * Show confirmation dialog.
     * 
     * @param v
     *            The view that was clicked.
     */

    public void onClick(final View v) {
        // Both buttons route to onClick(DialogInterface, int) with this activity as the listener.
        new AlertDialog.Builder(this).setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this)
                .setTitle(R.string.reward_redeem_confirmation_title)
                .setMessage(R.string.reward_redeem_confirmation_message)
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Handles reward activation results.
     * 
     * @param reward
     *            the redeemed reward.
     **/
    protected void flipToRedeemCard(final Reward reward) {
        // RESULT_OK is set as soon as the redemption succeeds, so the caller sees it even if the
        // user backs out.
        setResult(Activity.RESULT_OK);

        final View redemptionCard = new RewardRedemptionCard(this, reward);

        // The card stays GONE until the flip animation brings it in over the details card.
        redemptionCard.setVisibility(View.GONE);

        final RelativeLayout cardFrame = mFrame;

        cardFrame.addView(redemptionCard);
        // getWidth() is 0 before layout. This runs only after a successful redeem, when the frame
        // holding the details card is on screen.
        cardFrame.startAnimation(new Flip3dAnimation(mRewardDetailsCard, redemptionCard, cardFrame
                .getWidth() / 2, cardFrame.getWidth() / 2, true));

        redemptionCard.findViewById(R.id.reward_granted_message).startAnimation(
                AnimationUtils.loadAnimation(this, R.anim.pulse_forever));
    }

    @Override
    protected String getAnalyticsEventName() {
        return "/rewards/reward";
    }

    /**
     * Load view and (potentially) a particular reward to start with.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reward);

        // A missing extra yields 0, and that ID is still sent to the load task.
        mRewardId = getIntent().getLongExtra("reward_id", 0);
        // mFrame and mRewardDetailsCard are only set in populateView, after this load finishes.
        // The redeem handlers depend on both.
        new AsyncLoadRewardDetailsTask(this).execute(mRewardId);
    }

    /**
     * Show view with data.
     * 
     * @param reward
     *            Instance of the Rewards wrapper class.
     */
    protected void populateView(final Reward reward) {
        setTitle(getString(R.string.subactivity_title_places, reward.place.name));

        mRewardDetailsCard = new RewardDetailsCard(this, reward, this);
        // Assigned here rather than in onCreate. The redeem task's callbacks read it through the
        // delegate.
        mFrame = (RelativeLayout) findViewById(R.id.reward_card_frame);
        mFrame.addView(mRewardDetailsCard);
    }

    /**
     * AsyncTask that loads reward into the view.
     */
    private static final class AsyncLoadRewardDetailsTask
            extends AsyncLoadingLayoutApiTask<Long, Void, Reward, RewardActivity> {

        public AsyncLoadRewardDetailsTask(final RewardActivity delegate) {
            super(delegate);
        }

        @Override
        protected Reward doApiCall(final RewardActivity delegate, final Long[] params) {
            return new RewardResource(delegate).findById(params[0]);
        }

        @Override
        protected void handleResult(final RewardActivity delegate, final Reward result) {
            delegate.populateView(result);
        }
    }

    /**
     * AsyncTask to reward redemption.
     **/
    private static final class AsyncRedeemRewardTask
            extends WeakAsyncApiTask<Long, Void, Reward, RewardActivity> {

        public AsyncRedeemRewardTask(final RewardActivity delegate) {
            super(delegate);
        }

        @Override
        protected void afterErrorDialogDismissed(final RewardActivity delegate) {
            // Restores the redeem button and allows a normal back press, so the user can retry or
            // leave.
            delegate.mFrame.findViewById(android.R.id.button1).setVisibility(View.VISIBLE);
            delegate.mFrame.findViewById(R.id.loading).setVisibility(View.GONE);
            delegate.mRedeeming = false;
        }

        @Override
        protected Reward doApiCall(final RewardActivity delegate, final Long[] params) {
            return new RewardResource(delegate).redeemReward(params[0]);
        }

        @Override
        protected void handleResult(final RewardActivity delegate, final Reward result) {
            delegate.flipToRedeemCard(result);
            // Tagged only after a successful redemption, once the card flip has started.
            delegate.mLocalyticsSession.tagEvent("Rewards - Reward redeemed");
        }
    }
}
