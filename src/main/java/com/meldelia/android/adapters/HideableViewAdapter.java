package com.meldelia.android.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * {@link HideableViewAdapter} wraps a {@link View} object as a one item
 * {@link BaseAdapter}.
 */
public final class HideableViewAdapter extends BaseAdapter {

    /**
     * View represented by this {@link BaseAdapter}.
     */
    private View mView = null;

    /**
     * Set this adapter to be simulated disabled.
     */
    private final boolean mEnabled;

    /**
     * Is the view hidden or visible in the list?
     */
    private boolean mVisible;

    /**
     * Creates a new {@link HideableViewAdapter}.
     * 
     * @param view desired view
     * @param enabled set this adapter as disabled
     */
    public HideableViewAdapter(final View view, final boolean enabled) {
        mView = view;
        mEnabled = enabled;
        mVisible = true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Matches isEnabled, so the single row is either selectable or not, with nothing in
        // between.
        return mEnabled;
    }

    @Override
    public int getCount() {
        // A hidden view gives a count of 0, not an invisible row.
        return mVisible ? 1 : 0;
    }

    @Override
    public Object getItem(final int position) {
        return mView;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public int getItemViewType(final int position) {
        // Only position 0 exists, so this returns 0, which stays within the single view type.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView,
            final ViewGroup parent) {
        // Always returns the same view and ignores convertView.
        return mView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEnabled(final int position) {
        return mEnabled;
    }

    /**
     * Replaces the {@link View} to be used.
     * 
     * @param view the new {@link View}
     */
    public void setView(final View view) {
        mView = view;
    }

    /**
     * Set the visibility of the single View represented by this adapter.
     * 
     * @param visible if true, the item will be visible
     */
    public void setVisible(final boolean visible) {
        // Only the flag changes here; no data-set notification is sent.
        mVisible = visible;
    }
}
