package com.meldelia.android.adapters;

import android.content.Context;

import com.meldelia.android.models.Friendship;
import com.meldelia.android.models.User;

import java.util.ArrayList;

/**
 * {@link FriendshipsAdapter} implements a {@link ListAdapter} for displaying
 * {@link Friendship} objects.
 */
public final class FriendshipsAdapter extends UsersAdapter {

    /**
     * Creates a new {@link FriendshipsAdapter} with the given {@link Context}
     * and objects.
     * 
     * @param context {@link Context} to use for resources
     * @param objects {@link ArrayList} of {@link Friendship}s to be displayed
     */
    public FriendshipsAdapter(final Context context,
            final ArrayList<Friendship> objects) {
        // extractFriends is static because it has to run before the superclass constructor.
        super(context, extractFriends(objects));
    }

    /**
     * Extract {@link Friendship#friend} {@link User} objects from the given
     * list of {@link Friendship} objects.
     * 
     * @param friendships list of friendships.
     * @return list of users.
     */
    private static ArrayList<User> extractFriends(
            final ArrayList<Friendship> friendships) {
        ArrayList<User> friends = new ArrayList<User>();

        for (Friendship f : friendships) {
            friends.add(f.friend);
        }

        return friends;
    }
}
