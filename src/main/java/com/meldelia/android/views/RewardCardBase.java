package com.meldelia.android.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelia.android.app.R;
import com.meldelia.android.models.Place;
import com.meldelia.android.models.Reward;

/**
 * A reward card base view.
 */
public abstract class RewardCardBase extends RelativeLayout {

    /**
     * Padding of the card.
     */
    private static final int PADDING_BOTTOM = 22,

    /**
     * Padding of the card.
     */
    PADDING_HORIZONTAL = 22,

    /**
     * Padding of the card.
     */
    PADDING_TOP = 14;

    /**
     * Default constructor.
     *
     * @param context
     *            the context
     * @param reward
     *            the reward model to populate
     */
    public RewardCardBase(final Context context, final Reward reward) {
        super(context);

        // The shared card layout is inflated first, so the type-specific content is added after
        // it.
        View.inflate(context, R.layout.reward_card, this);
        // getContentLayout runs during this constructor, before any subclass fields are
        // initialised, so implementations must not depend on subclass instance state.
        View.inflate(context, getContentLayout(), this);

        RelativeLayout.LayoutParams rewardLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // CENTER_IN_PARENT takes effect only when the parent is a RelativeLayout.
        rewardLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        setLayoutParams(rewardLayoutParams);

        setBackgroundResource(R.drawable.reward_card_bg);

        final float densityMultiplier = getResources().getDisplayMetrics().density;
        // Padding is scaled by density, e.g. density 2 gives 44, 28, 44 and 44 px. The casts
        // truncate fractions.
        setPadding((int) (PADDING_HORIZONTAL * densityMultiplier),
                (int) (PADDING_TOP * densityMultiplier),
                (int) (PADDING_HORIZONTAL * densityMultiplier),
                (int) (PADDING_BOTTOM * densityMultiplier));

        populateHeaderFrom(reward);
    }

    /**
     * Populates the card header with the reward title, the place name and the place address.
     *
     * @param reward
     *            the reward data model
     */
    public final void populateHeaderFrom(final Reward reward) {
        // reward.place must be non-null. The header ids come from reward_card, which the
        // constructor inflates before calling this.
        final Place place = reward.place;

        ((TextView) findViewById(R.id.reward_title)).setText(reward.title);
        ((TextView) findViewById(R.id.place_name)).setText(place.name);
        ((TextView) findViewById(R.id.place_address)).setText(place
                .getFormattedAddress(true));
    }

    /**
     * Returns the id for the layout that is specific to the type of reward.
     *
     * @return the reward layout id
     */
    protected abstract int getContentLayout();
}
