/*
 * Stand-in for CommonsWare's cwac-adapter AdapterWrapper, written from its callers: a ListAdapter
 * that delegates to a wrapped one and passes on the wrapped adapter's data-set changes.
 */
package com.commonsware.cwac.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Delegates every adapter call to the wrapped {@link ListAdapter}.
 */
public class AdapterWrapper extends BaseAdapter {

    private final ListAdapter mWrapped;

    /**
     * @param wrapped the adapter to delegate to.
     */
    public AdapterWrapper(final ListAdapter wrapped) {
        mWrapped = wrapped;
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public int getCount() {
        return mWrapped.getCount();
    }

    @Override
    public Object getItem(final int position) {
        return mWrapped.getItem(position);
    }

    @Override
    public long getItemId(final int position) {
        return mWrapped.getItemId(position);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        return mWrapped.getView(position, convertView, parent);
    }

    @Override
    public int getItemViewType(final int position) {
        return mWrapped.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return mWrapped.getViewTypeCount();
    }

    @Override
    public boolean isEnabled(final int position) {
        return mWrapped.isEnabled(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mWrapped.areAllItemsEnabled();
    }

    /**
     * @return the wrapped adapter.
     */
    protected ListAdapter getWrappedAdapter() {
        return mWrapped;
    }
}
