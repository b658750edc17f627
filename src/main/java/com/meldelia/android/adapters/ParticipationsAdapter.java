package com.meldelia.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.meldelia.android.app.R;
import com.meldelia.android.models.Participation;
import com.meldelia.android.models.Trek;
import com.meldelia.android.models.User;
import com.meldelia.android.views.RankingRow;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * {@link ParticipationsAdapter} used for showing the trek participations in
 * a list view.
 */
public class ParticipationsAdapter extends ArrayAdapter<Participation> {

    /**
     * Device display density.
     */
    private final int mDensity;

    /**
     * Show {@link Participation#trek} details and thumbnail in the rows,
     * otherwise {@link Participation#user} details are shown.
     */
    private final boolean mShowTrek;

    /**
     * Create a new {@link ParticipationsAdapter}.
     * 
     * @param context the context.
     * @param objects the {@link Participation} objects.
     */
    public ParticipationsAdapter(final Context context,
            final List<Participation> objects) {
        // Shows trek details by default.
        this(context, objects, true);
    }

    /**
     * Create a new {@link ParticipationsAdapter}.
     * 
     * @param context the context.
     * @param objects the {@link Participation} objects.
     * @param showTrek if true, show trek details and thumbnail.
     */
    public ParticipationsAdapter(final Context context,
            final List<Participation> objects, final boolean showTrek) {
        // The layout resource is never inflated, because getView builds RankingRow views itself.
        super(context, R.layout.two_line_small_thumbnail_row, objects);
        mDensity = context.getResources().getDisplayMetrics().densityDpi;
        mShowTrek = showTrek;
    }

    @Override
    public final View getView(final int position, final View convertView,
            final ViewGroup parent) {
        Participation participation = getItem(position);

        RankingRow v;
        // Any convertView is cast to RankingRow, which holds because this adapter only creates
        // RankingRows.
        if (convertView == null) {
            v = new RankingRow(getContext());
        } else {
            v = (RankingRow) convertView;
        }

        // participation.trek is read here even when user details are shown, so it must be set in
        // both modes.
        v.setChallenges(participation.challengesDoneCount,
                participation.trek.challengesCount);
        v.setPoints(participation.points);
        // trimToEmpty turns a null rank into "" and strips surrounding whitespace.
        v.setPosition(StringUtils.trimToEmpty(participation.rank));

        if (mShowTrek) {
            final Trek trek = participation.trek;
            v.setName(trek.title);
            // The density picks the thumbnail size returned by getSmall.
            v.setThumbnail(trek.image.getSmall(mDensity));
        } else {
            final User user = participation.user;
            v.setName(user.name);
            v.setThumbnail(user.image.getSmall(mDensity));
        }

        return v;
    }
}
