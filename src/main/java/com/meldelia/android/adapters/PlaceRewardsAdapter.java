package com.meldelia.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.meldelia.android.models.Reward;
import com.meldelia.android.views.PlaceRewardRow;

import java.util.ArrayList;

/**
 * {@link ArrayAdapter} for showing the rewards for a {@link Place} using a
 * {@link PlaceRewardRow}.
 */
public final class PlaceRewardsAdapter extends ArrayAdapter<Reward> {

    /**
     * On-click listener for the reward action button.
     */
    private final View.OnClickListener mOnClickListener;

    /**
     * @param context the {@link Context}
     * @param objects the rewards to show.
     * @param onClickListener the on-click handler for buttons.
     */
    public PlaceRewardsAdapter(final Context context,
            final ArrayList<Reward> objects,
            final View.OnClickListener onClickListener) {
        super(context, 0, objects);
        mOnClickListener = onClickListener;
    }

    @Override
    public View getView(final int position, final View convertView,
            final ViewGroup parent) {
        final Reward reward = getItem(position);
        PlaceRewardRow v;

        View button;
        if (convertView == null) {
            v = new PlaceRewardRow(getContext(), reward);
            // The listener is attached only when a row is created. Recycled rows keep it, so it is
            // not set again below.
            button = v.findViewById(android.R.id.button1);
            button.setOnClickListener(mOnClickListener);
        } else {
            // The click listener was set when this row was created.
            v = (PlaceRewardRow) convertView;
            // A recycled row is refilled. A new row takes the reward through its constructor
            // instead.
            v.populateFrom(reward);
            button = v.findViewById(android.R.id.button1);
        }

        // Set on every call because a recycled row may now stand at a different position. The
        // shared listener reads the position from this tag.
        button.setTag(Integer.valueOf(position));

        return v;
    }
}
