package com.meldelia.android.views;

import android.content.Context;
import android.widget.TextView;

import com.meldelia.android.app.R;
import com.meldelia.android.models.Comment;

/**
 * A view that represents a comment.
 */
public final class CommentRow extends UserThumbnailRow<Comment> {

    /**
     * The comment content text view.
     */
    private final TextView mCommentContent;

    /**
     * Creates a row.
     * 
     * @param context the context.
     */
    public CommentRow(final Context context) {
        super(context);
        // comment_content must be in the layout the superclass inflates from getLayoutId.
        mCommentContent =
                (TextView) findViewById(R.id.comment_content);
        setOrientation(VERTICAL);
    }

    /**
     * Populate a new comment into this row.
     * 
     * @param comment the comment to populate this row from.
     */
    @Override
    public void populateFrom(final Comment comment) {
        // comment.user and its image must be non-null, or this throws NullPointerException.
        mUserName.setText(comment.user.name);
        mUserThumbnail.setTag(comment.user.image.getSmallWithFallback(sDensityDpi));
        mCommentContent.setText(comment.content);
        mTime.setText(comment.timestampInWords);
        // The row is tagged with the user id, apart from the thumbnail's image tag.
        setTag(comment.user.id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getLayoutId() {
        return R.layout.comment_row;
    }
}
