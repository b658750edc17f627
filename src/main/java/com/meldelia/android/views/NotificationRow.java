package com.meldelia.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelia.android.app.R;
import com.meldelia.android.models.Comment;
import com.meldelia.android.models.Friendship;
import com.meldelia.android.models.Notification;
import com.meldelia.android.models.PlusOne;

/**
 * An Adapter view for rows of the Notifications list.
 */
public final class NotificationRow extends RelativeLayout {
    /**
     * The color of the dividers for read notifications.
     */
    private static final int COLOR_DIVIDER_READ = 0xffdddddd;
    /**
     * The color of the dividers for unread notifications.
     */
    private static final int COLOR_DIVIDER_UNREAD = 0xfffec707;

    /**
     * Icon; displays the class-specific notification icon.
     */
    protected final ImageView mIcon;

    /**
     * Notification message.
     */
    protected final TextView mNotificationMessage;

    /**
     * Time that the notification was dispatched.
     */
    protected final TextView mTime;

    /**
     * Divider; its color reflects whether the notification is read or unread.
     */
    private final View mDivider;

    /**
     * Default constructor.
     *
     * @param context
     *            the context
     */
    public NotificationRow(final Context context) {
        super(context);

        inflate(context, R.layout.notification_row, this);

        // AbsListView.LayoutParams is used because these rows live in a list: full width, with
        // height wrapping the content.
        setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mNotificationMessage = (TextView) findViewById(android.R.id.text1);
        mTime = (TextView) findViewById(android.R.id.text2);
        mIcon = (ImageView) findViewById(R.id.image);
        mDivider = findViewById(R.id.divider);
    }

    /**
     * Populates this NotificationRow from the supplied Notification, optionally altering the
     * display if the notification is unread.
     *
     * @param notification
     *            The notification
     * @param unread
     *            Flag indicating if the notification is unread
     */
    public void populateFrom(final Notification notification, final boolean unread) {
        // A row may be reused. A source that matches none of the three kinds leaves the message
        // empty and the icon as it was from the previous notification.
        mTime.setText(notification.timestampInWords);
        final Resources resources = getContext().getResources();
        String message = "";
        if (notification.isSourceFriendship()) {
            /*
             * Notification relates to a friendship.
             */
            mIcon.setImageResource(R.drawable.ic_list_notification_type_friend);
            // This cast is valid only because isSourceFriendship was checked. The same pairing
            // holds for the comment and +1 casts.
            final Friendship friendship = (Friendship) notification.source;

            // The constant comes first, so a null status is not an error. Any status other than
            // STATUS_REQUESTED is shown as confirmed.
            if (Friendship.STATUS_REQUESTED.equals(friendship.status)) {
                message = resources.getString(R.string.notification_message_friendship_request,
                        friendship.friend.name);
            } else {
                message = resources.getString(R.string.notification_message_friendship_confirmed,
                        friendship.friend.name);
            }

        } else if (notification.isSourceComment()) {
            /*
             * Notification relates to a comment.
             */
            mIcon.setImageResource(R.drawable.ic_list_notification_type_comment);
            final Comment comment = (Comment) notification.source;
            message = resources.getString(R.string.notification_message_comment,
                    comment.user.name, comment.placeName);
        } else if (notification.isSourcePlusOne()) {
            /*
             * Notification relates to a +1.
             */
            mIcon.setImageResource(R.drawable.ic_list_notification_type_plus_one);
            final PlusOne plusOne = (PlusOne) notification.source;
            message = resources.getString(R.string.notification_message_plus_one,
                    plusOne.user.name, plusOne.placeName);
        }

        // The formatted string is parsed as HTML, which includes the names substituted into it.
        mNotificationMessage.setText(Html.fromHtml(message));

        // Both branches set the background and the divider, so a reused row never keeps the unread
        // look.
        if (unread) {
            setBackgroundResource(R.drawable.notification_list_selector_background_unread);
            mDivider.setBackgroundColor(COLOR_DIVIDER_UNREAD);
        } else {
            setBackgroundDrawable(null);
            mDivider.setBackgroundColor(COLOR_DIVIDER_READ);
        }
    }
}
