/*
 * Builds one list row per User for a friends list, showing the name, a thumbnail tag and an add
 * button whose taps all go to the one listener given by the caller. The row and the add button
 * both carry the user's id as their tag, so that listener can tell which user was chosen. While a
 * user's isLoading flag is set, a loading indicator takes the place of the add button.
 */
package com.meldelia.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.meldelia.android.app.R;
import com.meldelia.android.models.User;

import java.util.List;

public final class FacebookFriendsAdapter extends ArrayAdapter<User> {

    /**
     * Device display density.
     */
    private final int mDensity;

    /**
     * {@link View.OnClickListener} for the 'add' button.
     */
    private final View.OnClickListener mOnClickListener;

    /**
     * Create a new {@link FacebookFriendsAdapter}.
     * 
     * @param context the context.
     * @param objects the objects.
     * @param onClickListener listener for the add button.
     */
    public FacebookFriendsAdapter(final Context context,
            final List<User> objects,
            final View.OnClickListener onClickListener) {
        super(context, 0, objects);
        mDensity = context.getResources().getDisplayMetrics().densityDpi;
        mOnClickListener = onClickListener;
    }

    @Override
    public View getView(final int position, final View convertView,
            final ViewGroup parent) {
        // A new row is inflated on every call and convertView is never reused, so each row's tags,
        // listener and visibility are always set from scratch.
        View v = View.inflate(getContext(), R.layout.facebook_friend_row, null);

        final User user = getItem(position);

        View add = v.findViewById(R.id.add);

        ((TextView) v.findViewById(android.R.id.text1)).setText(user.name);
        // The image is stored as a tag rather than displayed here; its size is picked using the
        // screen density read in the constructor.
        v.findViewById(R.id.thumbnail).setTag(user.image.getSmall(mDensity));
        v.findViewById(R.id.facebook_friend_row).setTag(user.id);
        add.setTag(user.id);

        add.setOnClickListener(mOnClickListener);

        // Exactly one of the loading indicator and the add button is visible, so a user whose add
        // is in progress cannot be tapped again.
        if (user.isLoading) {
            v.findViewById(R.id.loading).setVisibility(View.VISIBLE);
            add.setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.loading).setVisibility(View.GONE);
            add.setVisibility(View.VISIBLE);
        }

        return v;
    }
}
