package com.meldelia.android.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelia.android.app.R;
import com.meldelia.android.app.MeldeliaApplication;
import com.meldelia.android.models.User;

/**
 * Custom View that represents the header on the ProfileActivity.
 */
public final class ProfileHeaderView extends RelativeLayout {
    /**
     * Thumbnail image view.
     */
    public ImageView mHeaderThumbnail;

    /**
     * Default constructor.
     * 
     * @param context
     *            the context
     */
    public ProfileHeaderView(final Context context) {
        super(context);
        setupViews();
    }

    /**
     * Layout inflation constructor.
     * 
     * @param context
     *            the context
     * @param attrs
     *            attributes
     */
    public ProfileHeaderView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setupViews();
    }

    /**
     * Updates the header view based on the given user.
     * 
     * @param user
     *            the user
     */
    public void populateFromUser(final User user) {
        // Requires an Activity context whose application is a MeldeliaApplication; otherwise the
        // casts throw ClassCastException.
        final Activity activity = (Activity) getContext();
        final MeldeliaApplication meldeliaApplication = (MeldeliaApplication) activity.getApplication();
        // densityDpi selects which size of the large image URL to load. The counters below are
        // shown with String.valueOf, which gives no digit grouping.
        final int density = getResources().getDisplayMetrics().densityDpi;

        // The loader is given this view and the thumbnail id, with placeholder_large as its
        // fallback image.
        meldeliaApplication.loadWebImage(activity, this, R.id.thumbnail, user.image.getLarge(density),
                R.drawable.placeholder_large);

        ((TextView) findViewById(R.id.profile_points_this_week_value)).setText(String
                .valueOf(user.points));
        ((TextView) findViewById(R.id.profile_challenges_done_value)).setText(String
                .valueOf(user.challengesDoneCount));

        ((TextView) findViewById(R.id.profile_places_visited_value)).setText(String
                .valueOf(user.placesVisitedCount));

        ((TextView) findViewById(R.id.profile_badges_button)).setText(String
                .valueOf(user.badgesCount));
        ((TextView) findViewById(R.id.profile_friends_button)).setText(String
                .valueOf(user.friendshipsAcceptedCount));
    }

    /**
     * Sets the thumbnail based on the given URL. If the given URL is null the thumbnail is
     * cleared.
     * 
     * @param url
     *            the image URL
     */
    public void setThumbnail(final String url) {
        // A null URL clears the image immediately. Any other URL goes through the same loader as
        // populateFromUser.
        if (url == null) {
            mHeaderThumbnail.setImageDrawable(null);
        } else {
            final Activity activity = (Activity) getContext();
            final MeldeliaApplication meldeliaApplication = (MeldeliaApplication) activity
                    .getApplication();

            meldeliaApplication.loadWebImage(activity, this, R.id.thumbnail, url,
                    R.drawable.placeholder_large);
        }
    }

    /**
     * Sets up the views.
     */
    protected void setupViews() {
        // Both constructors run this, so mHeaderThumbnail is set whichever way the view is
        // created.
        View.inflate(getContext(), R.layout.profile_header, this);
        mHeaderThumbnail = (ImageView) findViewById(R.id.thumbnail);
    }
}
