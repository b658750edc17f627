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

    @Override
    public Object getItem(final int position) {
        int offset = position;
        for (final ListAdapter piece : mPieces) {
            if (offset < piece.getCount()) {
                return piece.getItem(offset);
            }
            offset -= piece.getCount();
        }
        return null;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        int offset = position;
        for (final ListAdapter piece : mPieces) {
            if (offset < piece.getCount()) {
                return piece.getView(offset, convertView, parent);
            }
            offset -= piece.getCount();
        }
        return null;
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
        int offset = position;
        int typeOffset = 0;
        for (final ListAdapter piece : mPieces) {
            if (offset < piece.getCount()) {
                final int type = piece.getItemViewType(offset);
                // Negative types (ignored, header or footer) pass through unchanged.
                return type < 0 ? type : typeOffset + type;
            }
            offset -= piece.getCount();
            typeOffset += piece.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(final int position) {
        int offset = position;
        for (final ListAdapter piece : mPieces) {
            if (offset < piece.getCount()) {
                return piece.isEnabled(offset);
            }
            offset -= piece.getCount();
        }
        return false;
    }
}
