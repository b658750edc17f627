package com.meldelia.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.meldelia.android.app.R;
import com.meldelia.android.models.User;
import com.meldelia.android.views.RankingRow;

import java.util.List;

/**
 * An adapter to display a {@link List} of {@link User} entities as ranked with
 * a {@link RankingRow} instance for farther control over displaying the user
 * rank.
 */
public final class RankedUsersAdapter extends ArrayAdapter<User> {

    /**
     * The current device density.
     */
    private int mDensity;

    /**
     * The userId of the user who should be highlighted differently than the
     * others.
     */
    private long mUserId;

    /**
     * Standard constructor.
     * 
     * @param context passed to {@link ArrayAdapter#ArrayAdapter(Context, int)}
     * @param objects passed to {@link ArrayAdapter#ArrayAdapter(Context, int)}
     */
    public RankedUsersAdapter(final Context context, final List<User> objects) {
        // Long.MIN_VALUE marks "no highlighted user". It matches only a user whose id is
        // Long.MIN_VALUE.
        this(context, objects, Long.MIN_VALUE);
    }

    /**
     * Standard constructor.
     * 
     * @param context passed to {@link ArrayAdapter#ArrayAdapter(Context, int)}
     * @param objects passed to {@link ArrayAdapter#ArrayAdapter(Context, int)}
     * @param userId a particular user to highlight in the list
     */
    public RankedUsersAdapter(final Context context, final List<User> objects,
            final long userId) {
        super(context, R.layout.two_line_small_thumbnail_row, objects);

        // The density selects which small thumbnail size each row gets.
        mDensity = context.getResources().getDisplayMetrics().densityDpi;
        mUserId = userId;
    }

    @Override
    public View getView(final int position, final View convertView,
            final ViewGroup parent) {
        final User user = getItem(position);

        RankingRow row;
        if (null == convertView) {
            row = new RankingRow(getContext());
        } else {
            // A recycled view is assumed to be a RankingRow, since this adapter creates no other
            // row type.
            row = (RankingRow) convertView;
        }

        row.setChallenges(user.challengesDoneCount);
        row.setName(user.name);
        row.setNameColor(R.color.row_link);
        row.setPoints(user.points);
        row.setPosition(user.rank);
        row.setThumbnail(user.image.getSmall(mDensity));

        /*
         * Highlight the currentUser if we have him.
         */

        if (mUserId == user.id) {
            // The background is set in both branches, so a recycled row never keeps a highlight
            // from a previous user.
            row.setBackgroundResource(R.drawable.list_selector_background_highlighted);
        } else {
            row.setBackgroundResource(android.R.drawable.list_selector_background);
        }

        return row;
    }
}
