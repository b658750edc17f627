package com.meldelia.android.views;

import android.content.Context;

import com.meldelia.android.app.R;

/**
 * A compound view consisting of a thumbnail and two lines of text, with a points view.
 */
public final class ThumbnailPointsRow extends ThumbnailPointsRowBase {
    /**
     * @see ThumbnailPointsRowBase#ThumbnailPointsRowBase(Context)
     */
    public ThumbnailPointsRow(final Context context) {
        super(context);
    }

    /**
     * @see ThumbnailPointsRowBase#ThumbnailPointsRowBase(Context, int, String, String, String)
     */
    public ThumbnailPointsRow(final Context context, final int imageResId, final String text1,
            final String text2, final String points) {
        super(context, imageResId, text1, text2, points);
    }

    @Override
    protected int getLayoutId() {
        // Unlike the complete rows, uses the two-line small-thumbnail layout. It still needs every
        // ID the base constructor looks up.
        return R.layout.two_line_small_thumbnail_row;
    }
}
