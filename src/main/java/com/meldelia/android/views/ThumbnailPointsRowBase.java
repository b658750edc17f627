package com.meldelia.android.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelia.android.app.R;

/**
 * A compound view consisting of a thumbnail and two lines of text, with a points view that is
 * hidden until points are set.
 */
public abstract class ThumbnailPointsRowBase extends LinearLayout implements LoadingRow {
    private final ViewGroup mRow;
    private final ImageView mThumbnailView;
    private final TextView mText1View;
    private final TextView mText2View;
    public final TextView mPointsView;
    private View mLoadingView;

    /**
     * Constructor that can be used with a context only.
     * 
     * @see View#View(Context)
     */
    public ThumbnailPointsRowBase(final Context context) {
        // The context must be an Activity, since its layout inflater is used. getLayoutId() is
        // called during construction, so it must not depend on subclass fields.
        super(context);
        ((Activity) getContext()).getLayoutInflater().inflate(getLayoutId(), this);
        mRow = (ViewGroup) findViewById(R.id.two_line_thumbnail_row);
        mThumbnailView = (ImageView) findViewById(R.id.thumbnail);
        mText1View = (TextView) findViewById(R.id.text1);
        mText2View = (TextView) findViewById(R.id.text2);
        mPointsView = (TextView) findViewById(R.id.points);
        // Hidden until setPoints or hideLoading makes it visible.
        mPointsView.setVisibility(View.GONE);
    }

    /** Inflates the layout and fills in the image, both texts and, if given, the points. */
    public ThumbnailPointsRowBase(final Context context, final int imageResId, final String text1,
            final String text2, final String points) {
        this(context);
        setImage(imageResId);
        setText1(text1);
        setText2(text2);
        // Null leaves the points view hidden, but an empty string still shows it.
        if (points != null) {
            setPoints(points);
        }
    }

    @Override
    public final void setEnabled(final boolean enabled) {
        // Only the two text views follow the enabled state. Thumbnail and points keep their own.
        super.setEnabled(enabled);
        mText1View.setEnabled(enabled);
        mText2View.setEnabled(enabled);
    }

    /** Sets row image by resource ID. */
    public final void setImage(final int imageResId) {
        mThumbnailView.setImageResource(imageResId);
    }

    /**
     * Sets tag for thumbnail image View.
     */
    public final void setImageTag(final String value) {
        mThumbnailView.setTag(value);
    }

    /** Sets row text 1. */
    public final void setText1(final String text) {
        mText1View.setText(text);
    }

    /** Sets row text 2. */
    public final void setText2(final String text) {
        mText2View.setText(text);
    }

    /** Sets points text and shows points TextView. */
    public final void setPoints(final String text) {
        mPointsView.setText(text);
        mPointsView.setVisibility(View.VISIBLE);
    }

    /** Sets color of text 1 */
    public final void setText1Color(final int color) {
        mText1View.setTextColor(color);
    }

    /** Sets color of text 2 */
    public final void setText2Color(final int color) {
        mText2View.setTextColor(color);
    }

    /** Sets the background for the points TextView */
    public final void setPointsBackground(final Drawable background) {
        mPointsView.setBackgroundDrawable(background);
    }

    @Override
    public final void hideLoading() {
        // The loading view is inflated lazily on the first show or hide call, and only once
        // because mLoadingView is kept.
        if (mLoadingView == null) {
            inflateLoadingView();
        }

        // The points view becomes visible even if no points were ever set.
        mPointsView.setVisibility(VISIBLE);
        mLoadingView.setVisibility(GONE);
    }

    @Override
    public final void showLoading() {
        if (mLoadingView == null) {
            inflateLoadingView();
        }

        mPointsView.setVisibility(GONE);
        mLoadingView.setVisibility(VISIBLE);
    }

    private void inflateLoadingView() {
        // Inflated into the row container rather than this view, so it sits beside the row's
        // content.
        final View smallView = View.inflate(getContext(), R.layout.loading_indicator_small, mRow);

        mLoadingView = smallView.findViewById(R.id.progress_bar);

        // For a RelativeLayout row, adds parent-right and center rules to the spinner. Any other
        // container keeps the params it was inflated with.
        if (mRow instanceof RelativeLayout) {
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mLoadingView
                    .getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            mLoadingView.setLayoutParams(layoutParams);
        }
    }

    /** Return the layout ID to inflate for this row. */
    protected abstract int getLayoutId();
}
