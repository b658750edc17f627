/*
 * Shows how far an advance has come toward a reward's point total, as a progress bar and a
 * "progress / total abbreviation" label. Both constructors inflate the layout and cache the two
 * child views, and populateFromReward then fills them.
 */
package com.meldelia.android.views;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldelia.android.app.R;
import com.meldelia.android.models.Reward;

public final class RewardProgressView extends LinearLayout {
    private static final String POINTS_SEPARATOR = " / ";

    private TextView mPointsView;
    private ProgressBar mProgressBar;

    public RewardProgressView(final Context context) {
        super(context);
        setupViews();
    }

    public RewardProgressView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    public void populateFromReward(final Reward reward) {
        final int totalPoints = reward.points;
        final int progressPoints = reward.advance.points;

        mProgressBar.setMax(totalPoints);
        // Clamped to the maximum, so progress of 130 against a total of 100 shows a full bar.
        mProgressBar.setProgress(Math.min(progressPoints, totalPoints));

        final int progressPointsLength = String.valueOf(progressPoints).length();
        final String pointsAbbreviation = getContext().getString(
                R.string.global_points_abbreviation);

        final Spannable spannable = new SpannableString(String.format("%d%s%d %s", progressPoints,
                POINTS_SEPARATOR, totalPoints, pointsAbbreviation));

        // These are offsets into the formatted text. With progress 40, total 100 and a
        // three-character abbreviation, the text is 12 characters long: totalPointStart is 2 + 3 =
        // 5 and totalPointEnd is 12 - 3 = 9, so the span covers the total and the space after it.
        final int totalPointStart = progressPointsLength + POINTS_SEPARATOR.length();
        final int totalPointEnd = spannable.length() - pointsAbbreviation.length();

        spannable.setSpan(new TextAppearanceSpan(getContext(), R.style.RankingPoints),
                totalPointStart, totalPointEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The progress number gets the same style; each span needs its own TextAppearanceSpan
        // instance, because setting the same object again would only move the earlier span.
        spannable.setSpan(new TextAppearanceSpan(getContext(), R.style.RankingPoints), 0,
                progressPointsLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mPointsView.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    protected void setupViews() {
        View.inflate(getContext(), R.layout.reward_progress, this);
        mPointsView = (TextView) findViewById(R.id.points);
        mProgressBar = (ProgressBar) findViewById(android.R.id.progress);
    }
}
