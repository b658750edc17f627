package com.meldelia.android.views;

import android.content.Context;
import android.widget.ImageView;

import com.meldelia.android.app.R;

/**
 * A compound view consisting of a thumbnail and two lines of text, with a points view and a
 * social post image.
 */
public final class ThumbnailCompleteCheckinRow extends ThumbnailPointsRowBase {
    /**
     * @see ThumbnailPointsRowBase#ThumbnailPointsRowBase(Context, int, String, String, String)
     */
    public ThumbnailCompleteCheckinRow(final Context context, final int imageResId,
            final String text1, final String text2, final String points) {
        super(context, imageResId, text1, text2, points);

        // Runs after super(), which has already inflated getLayoutId(), so post_social can be
        // found. There is no context-only constructor, so this row always sets the image.
        final ImageView socialImage = (ImageView) findViewById(R.id.post_social);
        socialImage.setImageResource(R.drawable.checkin_post_social);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.challenge_complete_thumbnail_row;
    }
}
