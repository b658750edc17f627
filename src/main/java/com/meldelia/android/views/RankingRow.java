package com.meldelia.android.views;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelia.android.app.R;

/**
 * An Adapter view for rows of the Rankings list.
 */
public final class RankingRow extends RelativeLayout {
    /**
     * Length of ordinals on rankings (e.g. "st", "nd", "rd", "th", of which all are two chars
     * long).
     */
    private static final short ORDINAL_LENGTH = 2;

    /**
     * TextView; displays the challenges completed.
     */
    private final TextView mChallengesView;

    /**
     * TextView; displays the name of the user.
     */
    private final TextView mNameView;

    /**
     * TextView; displays the points of the ranker.
     */
    private final TextView mPointsView;

    /**
     * TextView; displays the rank position of the ranker.
     */
    private final TextView mPositionView;

    /**
     * The thumbnail view for the ranking.
     */
    private final ImageView mThumbnail;

    /**
     * Default constructor.
     *
     * @param context
     *            the context.
     */
    public RankingRow(final Context context) {
        super(context);

        View.inflate(context, R.layout.ranking_row, this);

        setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mChallengesView = (TextView) findViewById(R.id.challenges);
        mNameView = (TextView) findViewById(R.id.name);
        mPointsView = (TextView) findViewById(R.id.points);
        mPositionView = (TextView) findViewById(R.id.position);
        mThumbnail = (ImageView) findViewById(R.id.thumbnail);

    }

    /**
     * Sets the completed challenges, leaving off the total challenges available in the same
     * restraint.
     *
     * @param completedChallenges
     *            challenges completed
     */
    public void setChallenges(final int completedChallenges) {
        // Integer.MIN_VALUE means there is no total. Any negative total takes the same path.
        setChallenges(completedChallenges, Integer.MIN_VALUE);
    }

    /**
     * Sets the completed challenges, with the total challenges available in the same restraint.
     *
     * @param completedChallenges
     *            challenges completed
     * @param totalChallenges
     *            total challenges eligible
     */
    public void setChallenges(final int completedChallenges, final int totalChallenges) {
        // Counts characters, including a minus sign, e.g. 12 gives 2. This marks the end of the
        // styled completed count.
        final int completedEnd = String.valueOf(completedChallenges).length();
        final String challenges = getContext().getString(R.string.global_challenges);

        final Spannable text;

        if (totalChallenges >= 0) {
            text = new SpannableString(String.format("%d/%d %s", completedChallenges,
                    totalChallenges, challenges));
            // For 12 and 30 the text is "12/30 " followed by the label. The total span runs from 3
            // to 6 and covers "30 " with its trailing space.
            final int totalStart = completedEnd + 1;
            final int totalEnd = text.length() - challenges.length();

            text.setSpan(new TextAppearanceSpan(getContext(), R.style.RankingChallenges),
                    totalStart, totalEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            text = new SpannableString(String.format("%d %s", completedChallenges, challenges));
        }
        // The completed count is styled in both branches.
        text.setSpan(new TextAppearanceSpan(getContext(), R.style.RankingChallenges), 0,
                completedEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mChallengesView.setText(text, TextView.BufferType.SPANNABLE);
    }

    /**
     * Sets the name of the user.
     *
     * @param name
     *            name of user
     */
    public void setName(final String name) {
        mNameView.setText(name);
    }

    /**
     * Set the color of the name TextView.
     * 
     * @param color
     *            the color resource id to set
     */
    public void setNameColor(final int color) {
        // The argument is a color resource id, not a color value.
        mNameView.setTextColor(getResources().getColor(color));
    }

    /**
     * Points earned from the respective ranking.
     *
     * @param points
     *            points earned
     */
    public void setPoints(final int points) {
        final String pointsAbbrev = getContext().getString(R.string.global_points_abbreviation);

        final Spannable text = new SpannableString(String.format("%d %s", points, pointsAbbrev));
        // Ends the span before the space and the abbreviation. For example, "150 " plus an
        // abbreviation of length n gives 4 + n - n - 1 = 3.
        final int pointsEnd = text.length() - pointsAbbrev.length() - 1;

        text.setSpan(new TextAppearanceSpan(getContext(), R.style.RankingPoints), 0, pointsEnd,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPointsView.setText(text, TextView.BufferType.SPANNABLE);
    }

    /**
     * Position of the ranker.
     *
     * @param position
     *            ranker's position
     */
    public void setPosition(final String position) {
        // Expects a two-character ordinal suffix, e.g. "12th" styles "12". A single character is
        // shown plain, and a null position throws.
        if (position.length() >= ORDINAL_LENGTH) {
            final Spannable text = new SpannableString(position);
            text.setSpan(new TextAppearanceSpan(getContext(), R.style.RankingPosition), 0,
                    position.length() - ORDINAL_LENGTH, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mPositionView.setText(text, TextView.BufferType.SPANNABLE);
        } else {
            mPositionView.setText(position);
        }
    }

    /**
     * Tags the thumbnail view with the given image URL.
     *
     * @param url
     *            the image url
     */
    public void setThumbnail(final String url) {
        // Only stores the URL as the view's tag; nothing is loaded here.
        mThumbnail.setTag(url);
    }
}
