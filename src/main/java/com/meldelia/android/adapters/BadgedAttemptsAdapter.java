/*
 * Shows each Attempt's badge as a profile_badge_item row, with the badge name in text1. The
 * thumbnail view gets a tag holding the badge's medium image for the screen density; the image
 * itself is not set here, only that tag. Reused rows are rebound in place.
 */
package com.meldelia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.meldelia.android.app.R;
import com.meldelia.android.models.Attempt;
import com.meldelia.android.models.Badge;

import java.util.ArrayList;

/**
 * Adapter for an ArrayList of Attempts.
 */
public final class BadgedAttemptsAdapter extends ArrayAdapter<Attempt> {

    private final int mDensity;
    private final LayoutInflater mLayoutInflater;

    /**
     * Constructor.
     *
     * @param context the activity context
     * @param attempts a list of attempts
     */
    public BadgedAttemptsAdapter(final Context context, final ArrayList<Attempt> attempts) {
        super(context, 0, attempts);

        // The density dpi is read once at construction and picks the medium image size for every
        // row.
        mDensity = context.getResources().getDisplayMetrics().densityDpi;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, final View v, final ViewGroup parent) {
        View view;

        Attempt attempt = getItem(position);
        // Each attempt shown must carry a badge, or the image and name lookups below fail.
        Badge badge = attempt.badge;

        if (v == null) {
            // With a null parent, the inflated root receives no layout params from a parent view.
            view = mLayoutInflater.inflate(R.layout.profile_badge_item, null);
        } else {
            view = v;
        }

        // image
        view.findViewById(R.id.thumbnail).setTag(badge.image.getMedium(mDensity));

        // name of the badge.
        TextView title = (TextView) view.findViewById(android.R.id.text1);
        title.setText(badge.name);

        return view;
    }
}
