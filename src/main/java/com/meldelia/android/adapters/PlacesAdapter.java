package com.meldelia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.meldelia.android.app.R;
import com.meldelia.android.models.Place;

import java.util.List;

/**
 * {@link ListAdapter} used for showing {@link Place} objects.
 */
public final class PlacesAdapter extends ArrayAdapter<Place> {

    /**
     * {@link LayoutInflater} for creating {@link View}s in
     * {@link #getView(int, View, ViewGroup)}.
     */
    private final LayoutInflater mInflater;

    /**
     * Creates a new {@link PlacesAdapter} using the given {@code context} to
     * reference common resources.
     * 
     * @param context {@link Context} to use for resource access
     * @param places List of places to contain in this {@link PlacesAdapter}
     */
    public PlacesAdapter(final Context context, final List<Place> places) {
        // The layout resource passed here is never inflated, because getView inflates place_row
        // itself.
        super(context, R.layout.two_line_small_thumbnail_row, places);

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, final View convertView,
            final ViewGroup parent) {
        Place place = getItem(position);

        View rootView;

        if (convertView == null) {
            // No row to reuse, inflate a new row layout
            rootView = mInflater.inflate(R.layout.place_row, null);
        } else {
            // Recycled rows keep their old text and indicator, so every field below is set on each
            // call.
            rootView = convertView;
        }

        ((TextView) rootView.findViewById(android.R.id.text1))
                .setText(place.name);
        ((TextView) rootView.findViewById(android.R.id.text2))
                .setText(place.streetAddress);

        // The indicator shows only for a positive rewards count. INVISIBLE rather than GONE keeps
        // its space, so rows with and without rewards line up.
        if (place.rewardsCount > 0) {
            rootView.findViewById(R.id.rewards_indicator).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.rewards_indicator).setVisibility(View.INVISIBLE);
        }

        return rootView;
    }
}
