package com.meldelia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldelia.android.app.R;
import com.meldelia.android.models.User;

import java.util.List;

/**
 * An adapter used to display a list of simple {@link User} entities.
 */
public class UsersAdapter extends ArrayAdapter<User> {

    /**
     * The current device density.
     */
    private int mDensity;

    /**
     * The layout inflater.
     */
    private LayoutInflater mInflater;

    /**
     * Constructor.
     * 
     * @param context the current context
     * @param users the array of {@link User}s to populate the adapter with
     */
    public UsersAdapter(final Context context, final List<User> users) {
        super(context, R.layout.user_row, users);

        mDensity = context.getResources().getDisplayMetrics().densityDpi;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * getView is final, so subclasses cannot change how rows are built.
     */
    @Override
    public final View getView(final int position, final View convertView,
            final ViewGroup parent) {
        final User user = getItem(position);

        // A new row is inflated on every call, and convertView is never reused.
        final View row = mInflater.inflate(R.layout.user_row, parent, false);

        final ImageView thumbnail = (ImageView) row
                .findViewById(R.id.thumbnail);
        // The density-chosen small image is stored only as the thumbnail's tag. The ImageView
        // itself is left unset here.
        thumbnail.setTag(user.image.getSmall(mDensity));

        ((TextView) row.findViewById(android.R.id.text1)).setText(user.name);

        return (row);
    }

}
