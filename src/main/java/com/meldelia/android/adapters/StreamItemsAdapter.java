package com.meldelia.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.meldelia.android.models.StreamItem;
import com.meldelia.android.views.FacebookCheckinRow;
import com.meldelia.android.views.VisitRow;

import java.util.ArrayList;

/**
 * An adapter that displays {@link StreamItem}s with a row type chosen by their
 * source type.
 */
public final class StreamItemsAdapter extends ArrayAdapter<StreamItem> {

    /**
     * Request code used when a {@link StreamItem} has been modified and the
     * parent should refresh its contents.
     */
    public static final int REQUEST_MODIFIED_STREAM_ITEM = 432;

    /**
     * The number of view types in this adapter.
     */
    private static final int VIEW_TYPE_COUNT = 3;

    /**
     * Represents a stream item sourced from Facebook.
     */
    private static final int VIEW_TYPE_FACEBOOK_CHECKIN = 2;

    /**
     * Represents a stream item with an unknown source type.
     */
    private static final int VIEW_TYPE_UNKNOWN = 0;

    /**
     * Represents a stream item resulting from a visit.
     */
    private static final int VIEW_TYPE_VISIT = 1;

    /**
     * Constructor.
     * 
     * @param context An instance of {@link Context}.
     * @param items A list of stream items to use in the adapter.
     */
    public StreamItemsAdapter(final Context context,
            final ArrayList<StreamItem> items) {

        // The resource id 0 is unused because getView builds every row itself.
        super(context, 0, items);
    }

    /**
     * Maps the item's source type to a view type.
     */
    @Override
    public int getItemViewType(final int position) {

        final StreamItem item = getItem(position);
        final int viewType;

        // Comparing the constant with the field maps a null sourceType to VIEW_TYPE_UNKNOWN.
        if (StreamItem.SOURCE_VISIT.equals(item.sourceType)) {
            viewType = VIEW_TYPE_VISIT;
        } else if (StreamItem.SOURCE_FACEBOOK_CHECKIN.equals(item.sourceType)) {
            viewType = VIEW_TYPE_FACEBOOK_CHECKIN;
        } else {
            viewType = VIEW_TYPE_UNKNOWN;
        }

        return viewType;
    }

    @Override
    public View getView(final int position, final View convertView,
            final ViewGroup parent) {

        View view = convertView;

        final StreamItem streamItem = getItem(position);
        final int viewType = getItemViewType(position);

        // The casts below rely on ListView passing back only a convertView of the same view type.
        // The type values 0 to 2 must stay below VIEW_TYPE_COUNT.
        switch (viewType) {
        case VIEW_TYPE_VISIT:
            if (view == null) {
                view = new VisitRow(parent.getContext());
            }

            ((VisitRow) view).populateFrom(streamItem);
            break;

        case VIEW_TYPE_FACEBOOK_CHECKIN:
            if (view == null) {
                view = new FacebookCheckinRow(parent.getContext());
            }

            ((FacebookCheckinRow) view).populateFrom(streamItem);
            break;

        case VIEW_TYPE_UNKNOWN:
        default:

            if (view == null) {
                view = new View(getContext());
                // Items of an unknown type still take a position in the list, but they show an
                // empty invisible view.
                view.setVisibility(View.INVISIBLE);
            }

            break;
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        // This must equal one more than the highest VIEW_TYPE_* value.
        return VIEW_TYPE_COUNT;
    }

    /**
     * Removes the dividers of the given list view.
     * 
     * @param listView the {@link ListView} that the dividers are being removed
     *        from
     */
    public void setListDividers(final ListView listView) {

        // A null divider alone leaves the height in place, so the height is also set to 0.
        listView.setDivider(null);
        listView.setDividerHeight(0);
    }
}
