package com.meldelia.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.meldelia.android.app.FriendsMinitabActivity;
import com.meldelia.android.app.ProfileActivity;
import com.meldelia.android.app.StreamItemDetailsActivity;
import com.meldelia.android.models.Comment;
import com.meldelia.android.models.Friendship;
import com.meldelia.android.models.Notification;
import com.meldelia.android.models.PlusOne;
import com.meldelia.android.views.NotificationRow;

import java.util.ArrayList;

/**
 * {@link NotificationsAdapter} implements a {@link ListAdapter} for
 * displaying {@link Notification} objects.
 */
public final class NotificationsAdapter extends ArrayAdapter<Notification>
        implements AdapterView.OnItemClickListener {

    /**
     * Number of unread notifications in the notifications adapter.
     */
    private int mUnreadCount;

    /**
     * Creates a new {@link NotificationsAdapter} with the given
     * {@link Context} and objects.
     * 
     * @param context {@link Context} to use for resources
     * @param objects {@link ArrayList} of {@link Notification}s to be
     *        displayed
     */
    public NotificationsAdapter(final Context context,
            final ArrayList<Notification> objects) {
        // Resource id 0 is never inflated, because getView builds NotificationRow views itself.
        super(context, 0, objects);
    }

    @Override
    public View getView(final int position, final View convertView,
            final ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            row = new NotificationRow(parent.getContext());
        }

        ((NotificationRow) row).populateFrom(getItem(position),
                isUnread(position));

        return row;
    }

    /**
     * Determine if the message at the given position is unread.
     * 
     * @param position Notification position
     * @return True if the notification is unread
     */
    private boolean isUnread(final int position) {
        return position < mUnreadCount;
    }

    /**
     * Set the number of notifications at the top of the displayed list
     * {@link #isUnread(int) marked} as unread.
     * 
     * @param unreadCounts number of unread notifications
     */
    public void setUnreadCount(final int unreadCounts) {
        mUnreadCount = unreadCounts;
        // Notifies so visible rows are redrawn with the new unread marking.
        notifyDataSetChanged();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent,
            final View view, final int position,
            final long id) {
        Notification notification = getItem(position);

        final Context context = view.getContext();
        Intent intent = null;

        // Each cast of source depends on the isSource check just before it.
        if (notification.isSourceFriendship()) {
            final Friendship friendship = (Friendship) notification.source;

            // An accepted friendship opens the friend's profile. A pending one opens the friends
            // list.
            if (friendship.isAccepted()) {
                intent = ProfileActivity.createIntentFor(context,
                        friendship.friend.id);
            } else {
                intent = new Intent(context, FriendsMinitabActivity.class);
            }
        } else if (notification.isSourcePlusOne()) {
            intent = new Intent(context, StreamItemDetailsActivity.class);
            // Plus-ones and comments both open the item details keyed by their visitId.
            intent.putExtra("visit_id",
                    ((PlusOne) notification.source).visitId);
        } else if (notification.isSourceComment()) {
            intent = new Intent(context, StreamItemDetailsActivity.class);
            intent.putExtra("visit_id",
                    ((Comment) notification.source).visitId);
        }

        // Notifications of any other source type are ignored on click.
        if (null != intent) {
            context.startActivity(intent);
        }
    }
}
