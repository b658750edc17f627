/*
 * Fills the body of a reward card from a Reward and its Advance: the progress view, a status
 * badge, the status message, the reward text, an optional expiration line and the action button.
 * The advance state drives both the badge and the button, so only a ready advance gets the bright
 * styling and the click listener passed to the constructor.
 */
package com.meldelia.android.views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meldelia.android.app.R;
import com.meldelia.android.models.Advance;
import com.meldelia.android.models.Reward;
import com.meldelia.android.util.ImageUtils;

import org.apache.commons.lang.StringUtils;

public final class RewardDetailsCard extends RewardCardBase {
    /**
     * ARGB colors; the two tints are partly transparent (alpha 0xCC and 0x77), while the text and
     * shadow colors are fully opaque.
     */
    private static final int COLOR_BUTTON_TINT = 0xCCFFCC00;
    private static final int COLOR_DISABLED_BUTTON_TINT = 0x77DD9433;
    private static final int COLOR_ENABLED_BUTTON_TEXT = 0xFF814F00;
    private static final int COLOR_ENABLED_BUTTON_TEXT_SHADOW = 0xFFF7A01A;

    public RewardDetailsCard(final Context context, final Reward reward,
            final OnClickListener rewardClickedListener) {
        super(context, reward);
        populateBodyFrom(reward, rewardClickedListener);
    }

    @Override
    protected int getContentLayout() {
        return R.layout.reward_card_details_section;
    }

    protected void populateBodyFrom(final Reward reward,
            final OnClickListener rewardClickedListener) {
        final Advance advance = reward.advance;

        final RewardProgressView rewardProgressView = ((RewardProgressView) findViewById(R.id.reward_progress));
        rewardProgressView.populateFromReward(reward);

        // Ready is tested before active, so an advance that reports both shows the ready badge;
        // anything neither ready nor active falls through to the paused badge.
        final TextView statusIcon = (TextView) findViewById(R.id.advance_status_icon);

        // Accompany the advance state with an icon.
        if (advance.isReady()) {
            statusIcon.setBackgroundResource(R.drawable.rewards_toggle_ready);
            statusIcon.setText(R.string.reward_ready);
        } else if (advance.isActive()) {
            statusIcon.setBackgroundResource(R.drawable.rewards_toggle_active);
            statusIcon.setText(R.string.reward_active);
        } else {
            statusIcon.setBackgroundResource(R.drawable.rewards_toggle_pause);
            statusIcon.setText(R.string.reward_paused);
        }

        final TextView statusMessage = ((TextView) findViewById(R.id.advance_status_message));
        statusMessage.setText(advance.statusMessage);

        final TextView text = (TextView) findViewById(R.id.reward_text);
        text.setText(reward.text);

        // isEmpty is true for both null and the empty string, so either one removes the expiration
        // line from the layout with GONE rather than leaving a blank row.
        if (StringUtils.isEmpty(reward.expirationMessage)) {
            findViewById(R.id.reward_expiration).setVisibility(View.GONE);
        } else {
            final TextView expiration = (TextView) findViewById(R.id.reward_expiration);
            expiration.setText(reward.expirationMessage);
        }

        final Button viewRewardButton = (Button) findViewById(android.R.id.button1);

        if (advance.isReady()) {
            viewRewardButton.setEnabled(true);

            viewRewardButton.setTextColor(COLOR_ENABLED_BUTTON_TEXT);
            // A shadow with zero offset and a radius of 1 gives the enabled label a soft halo in
            // the shadow color.
            viewRewardButton.setShadowLayer(1.0f, 0, 0, COLOR_ENABLED_BUTTON_TEXT_SHADOW);

            ImageUtils.tintView(viewRewardButton, COLOR_BUTTON_TINT);

            viewRewardButton.setOnClickListener(rewardClickedListener);
        } else {
            // When the advance is not ready, only the dimmer tint is applied and no listener is
            // attached here.
            ImageUtils.tintView(viewRewardButton, COLOR_DISABLED_BUTTON_TINT);
        }
    }
}
