/*
 * Displays one Attempt as a row in a list. The constructor computes the shared static pixel sizes,
 * then setupViews inflates the row layout and caches its child views. setAttempt must come after
 * construction; it fills text, shows or hides parts and stores the attempt, user ids and image
 * URLs as view tags. onClick takes an Attempt and starts the place activity for its challenge.
 */
package com.meldelia.android.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldelia.android.app.PlaceMinitabActivity;
import com.meldelia.android.app.R;
import com.meldelia.android.models.Attempt;
import com.meldelia.android.models.Challenge;

import org.apache.commons.lang.StringUtils;

/**
 * The {@link View} that represents a row in a list of {@link Attempt}s.
 */
public final class AttemptRow extends LinearLayout {
    /**
     * Density-independent width, turned into pixels once in the constructor.
     */
    private static final float CHALLENGE_THUMBNAIL_WIDTH_DIP = 81;

    /**
     * The image IDs within an attempt row.
     */
    public static final int[] IMAGE_IDS = {
            R.id.challenge_thumbnail, R.id.user_thumbnail
    };

    /**
     * Shared by every row; 0 means not yet computed. For example, a density of 1.5 gives 81 * 1.5
     * = 121.5, truncated to 121 pixels.
     */
    private static int sChallengeThumbnailWidthPixels = 0;
    private static int sDensityDpi = 0;

    private TextView mAnswer;
    private TextView mChallengeName;
    private ImageView mChallengeThumbnail;

    private TextView mPlaceName;
    private View mPlaceNameLine;
    private TextView mTime;
    private TextView mUserName;
    private ImageView mUserThumbnail;

    /**
     * Creates an {@link AttemptRow} to be used in a list of {@link Attempt}s.
     * 
     * @param context the view context.
     */
    public AttemptRow(final Context context) {
        super(context);

        // Only the first row built computes these values; later rows reuse them, so they follow
        // the display metrics of that first context.
        if (sChallengeThumbnailWidthPixels == 0) {
            sChallengeThumbnailWidthPixels = (int) (context.getResources().getDisplayMetrics().density
                    * AttemptRow.CHALLENGE_THUMBNAIL_WIDTH_DIP);

            sDensityDpi = context.getResources().getDisplayMetrics().densityDpi;
        }

        setupViews();
    }

    /**
     * Callback to handle an attempt view being clicked; opens the place of the attempt's challenge.
     * 
     * @param attemptClicked the {@link Attempt} that was clicked.
     */
    public void onClick(final Attempt attemptClicked) {
        final Context context = getContext();
        final Challenge challenge = attemptClicked.challenge;

        if (challenge != null) {
            // Nothing opens when the attempt has no challenge or the place id is not positive;
            // challenge.place itself must be non-null.
            if (challenge.place.id > 0) {
                context.startActivity(PlaceMinitabActivity.createIntentFor(context,
                        challenge.place));
            }
        }
    }

    /**
     * Applies the given attempt to the row.
     * 
     * @param attempt applies the given attempt to the row.
     */
    public void setAttempt(final Attempt attempt) {

        // A null URL means the attempt has no medium image for this density, which decides the
        // thumbnail branch below.
        final String attemptImageUrl = attempt.image.getMedium(AttemptRow.sDensityDpi);
        final Challenge challenge = attempt.challenge;

        // The whole attempt is kept on the row so handlers can recover it from the view.
        setTag(attempt);

        mTime.setText(attempt.statusUpdatedAt);

        if (challenge == null) {
            mChallengeName.setVisibility(View.GONE);
            mPlaceNameLine.setVisibility(View.GONE);
        } else {
            mChallengeName.setText(challenge.title);
            mChallengeName.setVisibility(View.VISIBLE);

            mPlaceName.setText(challenge.place.name);
            mPlaceNameLine.setVisibility(View.VISIBLE);
        }

        if (StringUtils.isEmpty(attempt.answer)) {
            mAnswer.setVisibility(View.GONE);
        } else {
            mAnswer.setVisibility(View.VISIBLE);
            mAnswer.setText(attempt.answer);
        }

        mUserName.setText(attempt.user.name);
        // The user id goes under the same key on both the name and the thumbnail, so either view
        // can resolve the user.
        mUserName.setTag(R.id.view_tag_user_id, Long.valueOf(attempt.user.id));

        // The plain tag carries the image URL; nothing in this class loads the bitmap.
        mUserThumbnail.setTag(attempt.user.image.getSmallWithFallback(sDensityDpi));
        mUserThumbnail.setTag(R.id.view_tag_user_id, Long.valueOf(attempt.user.id));

        // Both branches set the padding, so a reused row never keeps the padding or visibility
        // left by the attempt it showed before.
        if (attemptImageUrl != null) {
            mChallengeThumbnail.setTag(attemptImageUrl);
            mChallengeThumbnail.setTag(R.id.view_tag_image_url_large, attempt.image.original);

            mChallengeName.setPadding(0, 0, 0, 0);
            mPlaceNameLine.setPadding(0, 0, 0, 0);

            mChallengeThumbnail.setVisibility(View.VISIBLE);
        } else {
            // The right padding equals the thumbnail's pixel width computed in the constructor.
            mChallengeName.setPadding(0, 0, sChallengeThumbnailWidthPixels, 0);
            mPlaceNameLine.setPadding(0, 0, sChallengeThumbnailWidthPixels, 0);
            mChallengeThumbnail.setVisibility(View.GONE);
        }
    }

    private void setupViews() {
        inflate(getContext(), R.layout.attempt_row, this);

        setBackgroundResource(android.R.drawable.list_selector_background);
        // List-view layout params are used because the row is placed inside an AbsListView.
        setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setGravity(Gravity.TOP);
        setBackgroundResource(android.R.drawable.list_selector_background);

        mUserName = (TextView) findViewById(R.id.user_name);
        mChallengeName = (TextView) findViewById(R.id.challenge_name);

        mUserThumbnail = (ImageView) findViewById(R.id.user_thumbnail);
        mChallengeThumbnail = (ImageView) findViewById(R.id.challenge_thumbnail);

        mAnswer = (TextView) findViewById(R.id.response_text);

        mPlaceNameLine = findViewById(R.id.place_name_line);
        // The place name is found inside place_name_line, which setAttempt shows or hides as one
        // unit.
        mPlaceName = (TextView) mPlaceNameLine.findViewById(R.id.place_name);
        mTime = (TextView) findViewById(R.id.time);
    }

}
