/*
 * Fills the getting-started list from saved preferences: a Facebook-friends item, then a
 * profile-photo item, each shown unless its preference is false, with true as the default.
 * resetActions can be called again after a preference changes, so that hidden items drop out.
 * Tapping the photo item opens ProfileActivity with the extra profile_upload_photo set to true.
 */
package com.meldelia.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.meldelia.android.actions.ActionItem;
import com.meldelia.android.actions.FacebookFriendsItem;
import com.meldelia.android.app.Preferences;
import com.meldelia.android.app.ProfileActivity;
import com.meldelia.android.app.R;

import java.util.ArrayList;

/**
 * {@link ActionAdapter} for the getting-started action items.
 */
public class GettingStartedActionAdapter extends ActionAdapter {

    /**
     * on-click listener for the profile photo action.
     */
    protected static final class PhotoClickedListener implements
            View.OnClickListener {
        @Override
        public void onClick(final View v) {
            final Context context = v.getContext();
            context.startActivity(new Intent(context, ProfileActivity.class)
                    .putExtra("profile_upload_photo", true));
        }
    }

    /**
     * @param context the context.
     */
    public GettingStartedActionAdapter(final Context context) {
        // Starts from an empty list that resetActions fills straight away.
        super(context, new ArrayList<ActionItem>());

        resetActions();
    }

    /**
     * Reset the action items in this list according to the preferences.
     */
    public final void resetActions() {
        // Clearing first means repeated calls rebuild the list instead of adding duplicate items.
        clear();

        if (Preferences.getBoolean(getContext(),
                Preferences.PREF_SHOW_GETTING_STARTED_FIND_FACEBOOK_FRIENDS, true)) {
            add(new FacebookFriendsItem());
        }

        if (Preferences.getBoolean(getContext(),
                Preferences.PREF_SHOW_GETTING_STARTED_TAKE_PROFILE_PHOTO, true)) {
            add(new ActionItem(R.drawable.getting_started_photo,
                    R.string.places_profile_photo_title,
                    R.string.places_profile_photo_description,
                    new PhotoClickedListener()));
        }
    }
}
