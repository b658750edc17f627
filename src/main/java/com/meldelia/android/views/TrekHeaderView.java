/*
 * Header for a trek that shows the points earned, a challenges-done progress bar with a
 * "done/total" label, and a thumbnail loaded from a URL. Every constructor runs setupViews first,
 * which inflates the layout and caches the child views the setters write to; the Trek constructor
 * then fills them through populateFromTrek.
 */
package com.meldelia.android.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelia.android.app.R;
import com.meldelia.android.app.MeldeliaApplication;
import com.meldelia.android.models.Trek;

public final class TrekHeaderView extends RelativeLayout {
    private static final int BACKGROUND_GRAY = 0xFFF1F0EE;

    private TextView mPoints;
    private ProgressBar mProgress;
    private TextView mProgressText;

    public TrekHeaderView(final Context context) {
        super(context);
        setupViews();
    }

    public TrekHeaderView(final Context context, final AttributeSet atts) {
        super(context, atts);
        setupViews();
    }

    public TrekHeaderView(final Context context, final Trek trek) {
        this(context);
        populateFromTrek(trek);
    }

    public void populateFromTrek(final Trek trek) {
        int challengesDone = 0;
        int points = 0;

        // A trek with no participation shows zero challenges done and zero points instead of
        // failing.
        if (trek.participation != null) {
            challengesDone = trek.participation.challengesDoneCount;
            points = trek.participation.points;
        }

        setProgress(challengesDone, trek.challengesCount);
        setPoints(points);
        // The image URL is chosen by passing the screen's density dpi to getMedium.
        setThumbnail(trek.image.getMedium(getContext().getResources().getDisplayMetrics().densityDpi));
    }

    public void setPoints(final int points) {
        mPoints.setText(String.valueOf(points));
    }

    public void setProgress(final int current, final int max) {
        final String currentString = String.valueOf(current);
        final String maxString = String.valueOf(max);
        // Both numbers are bold and the slash is not: for current 3 and max 12, the text "3/12"
        // gets bold spans over 0..1 and 2..4.
        final Spannable progressString = new SpannableString(currentString + "/" + maxString);
        final int currentLength = currentString.length();

        progressString.setSpan(new StyleSpan(Typeface.BOLD), 0, currentLength,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        progressString.setSpan(new StyleSpan(Typeface.BOLD), currentLength + 1, currentLength + 1
                + maxString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mProgressText.setText(progressString, TextView.BufferType.SPANNABLE);
        // Max is set before progress, because ProgressBar limits a progress value to the current
        // max.
        mProgress.setMax(max);
        mProgress.setProgress(current);
    }

    public void setThumbnail(final String url) {
        // The context must be an Activity whose application is a MeldeliaApplication, or these casts
        // fail.
        final Activity activity = (Activity) getContext();
        final MeldeliaApplication app = (MeldeliaApplication) activity.getApplication();
        // Passes this header, the thumbnail's view ID and a medium placeholder drawable; the
        // loading itself is done by the application object.
        app.loadWebImage(activity, this, R.id.trek_header_thumbnail, url,
                R.drawable.placeholder_medium);
    }

    protected void setupViews() {
        View.inflate(getContext(), R.layout.trek_header, this);
        setBackgroundColor(BACKGROUND_GRAY);
        mProgress = (ProgressBar) findViewById(android.R.id.progress);
        mPoints = (TextView) findViewById(R.id.trek_header_points_value);
        mProgressText = (TextView) findViewById(R.id.trek_header_challenges_done_value);
    }
}
