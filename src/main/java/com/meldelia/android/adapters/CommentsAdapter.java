package com.meldelia.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.meldelia.android.app.ProfileActivity;
import com.meldelia.android.models.Comment;
import com.meldelia.android.views.CommentRow;

import java.util.ArrayList;

/**
 * {@link CommentsAdapter} implements a {@link ListAdapter} for displaying
 * {@link Comment} objects.
 */
public final class CommentsAdapter extends ArrayAdapter<Comment>
        implements AdapterView.OnItemClickListener {

    /**
     * Creates a new {@link CommentsAdapter} with the given {@link Context}
     * and objects.
     * 
     * @param context {@link Context} to use for resources
     * @param objects {@link ArrayList} of {@link Comment}s to be displayed
     */
    public CommentsAdapter(final Context context,
            final ArrayList<Comment> objects) {
        // Resource id 0 is never inflated, because getView builds every row itself.
        super(context, 0, objects);
    }

    /**
     * Reuses a recycled CommentRow when one is given and refills it from the comment at this
     * position.
     */
    @Override
    public View getView(final int position, final View convertView,
            final ViewGroup parent) {
        View row = convertView;

        Comment comment = getItem(position);

        if (row == null) {
            row = new CommentRow(parent.getContext());
        }

        ((CommentRow) row).populateFrom(comment);

        return row;
    }

    /**
     * Always reports non-empty, so an AdapterView never switches to its empty view, even with zero
     * comments.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent,
            final View view, final int position, final long id) {
        // Only CommentRow clicks open a profile. The row's tag is cast to Long, so a tag of
        // another type throws ClassCastException.
        if (view instanceof CommentRow) {
            Context context = view.getContext();
            context.startActivity(ProfileActivity.createIntentFor(context,
                    (Long) view.getTag()));
        }
    }
}
