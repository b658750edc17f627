/*
 * Stand-in for CommonsWare's cwac-merge MergeAdapter, written from its callers: one list made of
 * adapters and single views in the order they are added; added views are not enabled.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Joins several {@link ListAdapter}s into one. Positions and counts are computed live, so a piece
 * that changes its count is seen at once.
 */
public class MergeAdapter extends BaseAdapter {

    private final ArrayList<ListAdapter> mPieces = new ArrayList<ListAdapter>();

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    /**
     * Adds an adapter as the next piece.
     *
     * @param adapter the piece.
     */
    public void addAdapter(final ListAdapter adapter) {
        mPieces.add(adapter);
        adapter.registerDataSetObserver(mObserver);
    }

    /**
     * Adds a single view, such as a header or a separator, that cannot be clicked.
     *
     * @param view the view.
     */
    public void addView(final View view) {
        mPieces.add(new ArrayAdapter<View>(view.getContext(), 0, Collections.singletonList(view)) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                return getItem(position);
            }

            @Override
            public boolean isEnabled(final int position) {
                return false;
            }
        });
    }

    @Override
    public int getCount() {
        int count = 0;
        for (final ListAdapter piece : mPieces) {
            count += piece.getCount();
        }
        return count;
    }

    /**
     * @param position a position in the whole list.
     * @return the piece that holds the position, or null past the end; offset[0] is set to the
     *         position within the piece, offset[1] to the view types of the pieces before it.
     */
    private ListAdapter pieceAt(final int position, final int[] offset) {
        offset[0] = position;
        offset[1] = 0;
        for (final ListAdapter piece : mPieces) {
            if (offset[0] < piece.getCount()) {
                return piece;
            }
            offset[0] -= piece.getCount();
            offset[1] += piece.getViewTypeCount();
        }
        return null;
    }

    @Override
    public Object getItem(final int position) {
        final int[] offset = new int[2];
        final ListAdapter piece = pieceAt(position, offset);
        return piece == null ? null : piece.getItem(offset[0]);
    }

    @Override
    public long getItemId(final int position) {
        // Returns the list position; cwac-merge's MergeAdapter returns the item id given by the
        // piece that holds the position.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final int[] offset = new int[2];
        // Past the end pieceAt gives null and this throws, whereas cwac-merge's MergeAdapter
        // returns null there.
        return pieceAt(position, offset).getView(offset[0], convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (final ListAdapter piece : mPieces) {
            count += piece.getViewTypeCount();
        }
        return Math.max(count, 1);
    }

    @Override
    public int getItemViewType(final int position) {
        final int[] offset = new int[2];
        final ListAdapter piece = pieceAt(position, offset);
        if (piece == null) {
            return IGNORE_ITEM_VIEW_TYPE;
        }
        final int type = piece.getItemViewType(offset[0]);
        // Negative types (ignored, header or footer) pass through unchanged.
        return type < 0 ? type : offset[1] + type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(final int position) {
        final int[] offset = new int[2];
        final ListAdapter piece = pieceAt(position, offset);
        return piece != null && piece.isEnabled(offset[0]);
    }
}
