package com.meldelia.android.views;

import android.content.Context;

import com.meldelia.android.app.R;

/**
 * A compound view consisting of a thumbnail and two lines of text, with a points view.
 */
public final class ThumbnailCompleteChallengeRow extends ThumbnailPointsRowBase {
    /**
     * @see ThumbnailPointsRowBase#ThumbnailPointsRowBase(Context)
     */
    public ThumbnailCompleteChallengeRow(final Context context) {
        // As with every base-class row, the points view starts hidden until setPoints or
        // hideLoading shows it.
        super(context);
    }

    /**
     * @see ThumbnailPointsRowBase#ThumbnailPointsRowBase(Context, int, String, String, String)
     */
    public ThumbnailCompleteChallengeRow(final Context context, final int imageResId,
            final String text1, final String text2, final String points) {
        super(context, imageResId, text1, text2, points);
    }

    @Override
    protected int getLayoutId() {
        // Shares this layout with ThumbnailCompleteCheckinRow; only the checkin row fills in the
        // social post image.
        return R.layout.challenge_complete_thumbnail_row;
    }
}
