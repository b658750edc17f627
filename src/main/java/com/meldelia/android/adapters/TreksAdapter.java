package com.meldelia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.meldelia.android.app.R;
import com.meldelia.android.models.Trek;

import java.util.List;

/**
 * An adapter used to display a list of {@link Trek} entities.
 */
public final class TreksAdapter extends ArrayAdapter<Trek> {

    /**
     * The current device density.
     */
    private int mDensity;

    /**
     * The layout inflater.
     */
    private LayoutInflater mInflater;

    /**
     * Constructor
     * 
     * @param context passed to {@link ArrayAdapter#ArrayAdapter(Context, int)}
     * @param treks A {@link java.util.List} of {@link Trek}s to display in the
     *        adapter.
     */
    public TreksAdapter(final Context context, final List<Trek> treks) {
        super(context, R.layout.two_line_small_thumbnail_row, treks);

        mDensity = context.getResources().getDisplayMetrics().densityDpi;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, final View convertView,
            final ViewGroup parent) {
        final Trek trek = getItem(position);

        View row = convertView;

        if (null == row) {
            // Passing the parent with attach set to false applies its layout params without adding
            // the row.
            row = mInflater.inflate(R.layout.two_line_small_thumbnail_row,
                    parent, false);
        }

        final View thumbnail = row.findViewById(R.id.thumbnail);
        // The density-chosen small image goes into the tag only. No image is set on the view here.
        thumbnail.setTag(trek.image.getSmall(mDensity));

        ((TextView) row.findViewById(R.id.text1)).setText(trek.title);

        // Visibility is set in both branches, so a recycled row hidden for an earlier trek is
        // shown again.
        if (null == trek.description) {

            /*
             * If we don't have a subtitle to display, we'll hide the TextView.
             */

            row.findViewById(R.id.text2).setVisibility(View.GONE);

        } else {

            final TextView description = (TextView) row.findViewById(R.id.text2);
            description.setText(trek.description);
            description.setVisibility(View.VISIBLE);

        }

        return (row);
    }

}
