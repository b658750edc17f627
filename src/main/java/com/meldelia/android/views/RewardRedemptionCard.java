/*
 * Fills the body of a reward card shown after redemption with three texts: the advance's redeemed
 * message, the reward's granted message and the reward's redemption instructions.
 */
package com.meldelia.android.views;

import android.content.Context;
import android.widget.TextView;

import com.meldelia.android.app.R;
import com.meldelia.android.models.Advance;
import com.meldelia.android.models.Reward;

public final class RewardRedemptionCard extends RewardCardBase {
    public RewardRedemptionCard(final Context context, final Reward reward) {
        super(context, reward);
        populateBodyFrom(reward);
    }

    @Override
    protected int getContentLayout() {
        return R.layout.reward_card_redemption_section;
    }

    /**
     * Unlike the details card, this takes no click listener and applies no styling that depends on
     * the advance state.
     */
    protected void populateBodyFrom(final Reward reward) {
        final Advance advance = reward.advance;
        ((TextView) findViewById(R.id.advance_redeemed_message)).setText(advance.redeemedMessage);
        ((TextView) findViewById(R.id.reward_granted_message)).setText(reward.grantedMessage);
        ((TextView) findViewById(R.id.reward_redemption_instructions)).setText(reward
                .redemptionInstructions);
    }
}
