package com.meldelia.android.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.meldelia.android.app.R;
import com.meldelia.android.models.Attempt;
import com.meldelia.android.models.StreamItem;

/**
 * A version of {@link UserThumbnailRow} specific to Facebook Check-In responses
 * from a user.
 */
public final class FacebookCheckinRow extends UserThumbnailRow<StreamItem> {

    /**
     * The name of the place.
     */
    private final TextView mPlaceName;

    /**
     * The name of the challenge.
     */
    private final TextView mChallengeName;

    /**
     * The response that was given to the challenge.
     */
    private final TextView mResponseText;

    /**
     * Create a Facebook Check-In stream item row.
     * 
     * @param context the Context
     */
    public FacebookCheckinRow(final Context context) {
        super(context);
        final View placeNameLine = findViewById(R.id.place_name_line);
        // place_name is looked up inside place_name_line, so it must be a child of that line.
        mPlaceName = (TextView) placeNameLine.findViewById(R.id.place_name);
        mChallengeName = (TextView) findViewById(R.id.challenge_name);
        mResponseText = (TextView) findViewById(R.id.response_text);

        setBackgroundResource(R.drawable.stream_item_bg_gradient);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getLayoutId() {
        return R.layout.facebook_checkin_row;
    }

    /**
     * Populate, using the given {@link StreamItem}.
     * 
     * @param streamItemFacebookCheckin The streamItem to populate from.
     */
    @Override
    public void populateFrom(final StreamItem streamItemFacebookCheckin) {
        // The item's source must be an Attempt, or this cast throws ClassCastException. Its user,
        // challenge and place must be non-null.
        final Attempt attempt = (Attempt) streamItemFacebookCheckin.source;
        mUserName.setText(attempt.user.name);
        mUserThumbnail.setTag(attempt.user.image.getSmallWithFallback(sDensityDpi));
        // Shown with an "@" prefix, e.g. "@Cafe".
        mPlaceName.setText("@" + attempt.challenge.place.name);
        // The time comes from the stream item, not the attempt.
        mTime.setText(streamItemFacebookCheckin.timestampInWords);
        mChallengeName.setText(attempt.challenge.title);
        mResponseText.setText(attempt.answer);
    }

}
