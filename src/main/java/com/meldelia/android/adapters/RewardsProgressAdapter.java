package com.meldelia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.meldelia.android.app.R;
import com.meldelia.android.models.Place;
import com.meldelia.android.models.Reward;
import com.meldelia.android.views.RewardProgressView;

import java.util.ArrayList;

/**
 * Populates raw instances of {@link Reward} objects into progress views.
 */
public final class RewardsProgressAdapter extends ArrayAdapter<Reward> {

    /**
     * The layout inflater.
     */
    private final LayoutInflater mInflater;

    /**
     * The string that displays when there are multiple other rewards.
     */
    private final String mOtherRewardsPlural;

    /**
     * The string that displays when there is a single other reward.
     */
    private final String mOtherRewardsSingular;

    /**
     * The standard constructor.
     * 
     * @param context Passed to {@link ArrayAdapter#ArrayAdapter(Context, int)}
     * @param objects Passed to {@link ArrayAdapter#ArrayAdapter(Context, int)}
     */
    public RewardsProgressAdapter(final Context context,
            final ArrayList<Reward> objects) {
        // The resource id is 0 because getView always inflates profile_reward_row itself.
        super(context, 0, objects);

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mOtherRewardsPlural = context
                .getString(R.string.profile_rewards_other_plural);
        mOtherRewardsSingular = context
                .getString(R.string.profile_rewards_other_singular);
    }

    @Override
    public View getView(final int position, final View convertView,
            final ViewGroup parent) {
        final Reward reward = getItem(position);

        View row;

        if (null == convertView) {
            row = mInflater.inflate(R.layout.profile_reward_row, null);

            // Each child view is cached as a tag keyed by its own id. Recycled rows then skip the
            // findViewById lookups.
            row.setTag(R.id.title, row.findViewById(R.id.title));
            row.setTag(R.id.reward_progress,
                    row.findViewById(R.id.reward_progress));
            row.setTag(R.id.place_name, row.findViewById(R.id.place_name));
            row.setTag(R.id.place_address, row.findViewById(R.id.place_address));
            row.setTag(R.id.other_rewards, row.findViewById(R.id.other_rewards));
        } else {
            row = convertView;
        }

        // Every reward must have a non-null place.
        final Place place = reward.place;

        ((TextView) row.getTag(R.id.title)).setText(reward.title);
        final RewardProgressView progress = (RewardProgressView) row
                .findViewById(R.id.reward_progress);
        progress.populateFromReward(reward);

        ((TextView) row.getTag(R.id.place_name)).setText(place.name);
        ((TextView) row.getTag(R.id.place_address))
                .setText(place.streetAddress);

        /*
         * Subtract one to leave out this reward itself.
         */

        final int otherRewards = place.rewardsCount - 1;

        // For example, rewardsCount 3 gives 2 others and the plural text, 2 gives the singular
        // text, and 1 or 0 gives blank. The plural string must take one integer argument. Text is
        // set in every branch, so recycled rows never keep stale text.
        if (otherRewards < 1) {
            // No text shown about other rewards.
            ((TextView) row.getTag(R.id.other_rewards)).setText("");
        } else if (otherRewards == 1) {
            // Text shown about a single other reward.
            ((TextView) row.getTag(R.id.other_rewards))
                    .setText(mOtherRewardsSingular);
        } else {
            // Text shown about multiple other rewards.
            ((TextView) row.getTag(R.id.other_rewards)).setText(String.format(
                    mOtherRewardsPlural, otherRewards));
        }

        return row;
    }
}
