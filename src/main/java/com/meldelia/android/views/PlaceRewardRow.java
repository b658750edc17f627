package com.meldelia.android.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meldelia.android.app.R;
import com.meldelia.android.models.Advance;
import com.meldelia.android.models.Reward;

/**
 * An Adapter view for rows of the Place Reward list.
 */
public final class PlaceRewardRow extends FrameLayout {

    /**
     * The reward toggle text view.
     */
    private final TextView mButtonText;

    /**
     * The title.
     */
    private final TextView mTitleView;
    /**
     * Default constructor.
     *
     * @param context
     *            the context
     * @param reward
     *            the reward data model
     */
    public PlaceRewardRow(final Context context, final Reward reward) {
        super(context);

        View.inflate(context, R.layout.place_reward_row, this);

        setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The single pixel of bottom padding is a raw pixel and is not scaled by density.
        setPadding(0, 0, 0, 1);
        mButtonText = (TextView) findViewById(R.id.button_text);
        mTitleView = (TextView) findViewById(R.id.title);

        // Called from the constructor, so reward and reward.advance must be non-null when the row
        // is created.
        populateFrom(reward);
    }

    /**
     * Populate from a reward data model.
     *
     * @param reward
     *            the reward
     */
    public void populateFrom(final Reward reward) {
        Advance advance = reward.advance;

        // Active takes precedence over paused. An advance that is neither is shown as ready.
        if (advance.isActive()) {
            setToggleActive();
        } else if (advance.isPaused()) {
            setTogglePaused();
        } else {
            setToggleReady();
        }

        // The view is looked up on every call rather than cached, and reward_progress must exist
        // in the inflated layout.
        final RewardProgressView progressView = (RewardProgressView) findViewById(R.id.reward_progress);
        progressView.populateFromReward(reward);
        setTitle(reward.title);
    }

    /**
     * Set the title text.
     *
     * @param title
     *            the title
     */
    public void setTitle(final String title) {
        mTitleView.setText(title);
    }

    /**
     * Set the state of the reward toggle to display "Active".
     */
    public void setToggleActive() {
        mButtonText.setBackgroundResource(R.drawable.rewards_toggle_active);
        mButtonText.setText(R.string.reward_active);

    }

    /**
     * Set the state of the reward toggle to display "Paused".
     */
    public void setTogglePaused() {

        mButtonText.setBackgroundResource(R.drawable.rewards_toggle_pause);
        mButtonText.setText(R.string.reward_paused);
    }

    /**
     * Set the state of the reward toggle to display "Ready".
     */
    public void setToggleReady() {
        mButtonText.setBackgroundResource(R.drawable.rewards_toggle_ready);
        mButtonText.setText(R.string.reward_ready);
    }
}
