/*
 * Builds the list action for finding friends from Facebook. The superclass gets its icon, title
 * and description resources and a click listener, and the listener opens FacebookFriendsActivity
 * from the context of the clicked view.
 */
package com.meldelia.android.actions;

import android.content.Intent;
import android.view.View;

import com.meldelia.android.app.FacebookFriendsActivity;
import com.meldelia.android.app.R;

/**
 * Find friends from Facebook action.
 */
public class FacebookFriendsItem extends ActionItem {

    /**
     * Constructor.
     */
    public FacebookFriendsItem() {
        super(R.drawable.ic_list_facebook, R.string.friends_find_facebook_title,
                R.string.friends_find_facebook_description, new FacebookFriendsClickListener());
    }

    /**
     * Opens the user's Facebook friends.
     */
    protected static final class FacebookFriendsClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            // The listener uses the clicked view's context, so it holds no activity and one
            // instance can serve any row.
            v.getContext().startActivity(new Intent(v.getContext(), FacebookFriendsActivity.class));
        }
    }
}
