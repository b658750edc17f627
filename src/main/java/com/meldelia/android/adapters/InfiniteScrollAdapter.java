package com.meldelia.android.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.commonsware.cwac.adapter.AdapterWrapper;

import java.util.ArrayList;

/**
 * An {@link ListAdapter} implementing infinite scrolling, which wraps an
 * {@link ArrayAdapter}.
 * 
 * @param <Model> Model type.
 */
public abstract class InfiniteScrollAdapter<Model> extends AdapterWrapper {

    /**
     * Is this adapter already loading more rows?
     */
    private boolean mLoading = false;

    /**
     * If this adapter has more items or not (if the server is at the end of
     * its pagination).
     */
    private boolean mMoreItems = true;

    /**
     * The page flag to be used or queued for when more items are required.
     */
    private String mPageFlag;

    /**
     * The resource ID of the layout used for the loading row.
     */
    private final int mLoadingRowLayoutId;

    /**
     * Construct a new {@link InfiniteScrollAdapter}.
     * 
     * @param wrapped wrapped adapter of objects.
     * @param loadingRowLayoutId the loading row layout id to use.
     * @param pageFlag initial page flag.
     */
    public InfiniteScrollAdapter(final ArrayAdapter<Model> wrapped,
            final int loadingRowLayoutId, final String pageFlag) {
        super(wrapped);
        mPageFlag = pageFlag;
        mLoadingRowLayoutId = loadingRowLayoutId;
    }

    /**
     * Add new items to this adapter, called after an asynchronous call has
     * completed.
     * 
     * @param items the new Items to add.
     * @param nextPageFlag next time this is called, you'll be paging this new
     *        page flag.
     */
    @SuppressWarnings("unchecked")
    public final void addItems(final ArrayList<Model> items,
            final String nextPageFlag) {
        for (Model item : items) {
            ((ArrayAdapter<Model>) getWrappedAdapter()).add(item);
        }

        mPageFlag = nextPageFlag;

        mLoading = false;

        notifyDataSetChanged();
    }

    /**
     * Get the count of the loading item plus the count of the wrapped
     * adapter.
     */
    @Override
    public final int getCount() {
        // One trailing row is always added for the loading footer. With 20 items the count is 21
        // and position 20 is the footer, even when no pages remain.
        return super.getCount() + 1;
    }

    /**
     * Get the data item at a given associated position.
     */
    @Override
    public final Object getItem(final int position) {
        Object item = null;
        // The footer position has no data item.
        if (position == super.getCount()) {
            item = null;
        } else {
            item = super.getItem(position);
        }
        return item;
    }

    /**
     * Get the item view type at a given position.
     */
    @Override
    public final int getItemViewType(final int position) {
        int type = 0;
        if (position == super.getCount()) {
            // A header/footer type keeps the footer out of the ListView recycler, so it is never
            // handed back as a convertView for data rows.
            type = AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
        } else {
            type = super.getItemViewType(position);
        }
        return type;
    }

    /**
     * A view corresponding to the data at a given associated position.
     */
    @Override
    public final View getView(final int position, final View convertView,
            final ViewGroup parent) {
        View v = convertView;

        // Drawing the footer is what starts paging.
        if (position == super.getCount()) {
            if (mMoreItems) {
                // The mLoading guard allows only one request at a time, however often the footer
                // is redrawn.
                if (!mLoading) {
                    mLoading = true;
                    getMoreItems(mPageFlag);
                }

                v = View.inflate(parent.getContext(), mLoadingRowLayoutId,
                        null);
            } else {
                // With no pages left, an empty View fills the footer slot so the count stays
                // consistent.
                v = new View(parent.getContext());
            }
        } else {
            v = super.getView(position, convertView, parent);
        }

        return v;
    }

    /**
     * Get the number of types...
     */
    @Override
    public final int getViewTypeCount() {
        // The footer type is negative and not counted, so only the wrapped adapter's types are
        // reported.
        return super.getViewTypeCount();
    }

    /**
     * Can this item be selected?
     */
    @Override
    public final boolean isEnabled(final int position) {
        boolean enabled = false;
        if (position == super.getCount()) {
            // The footer row can never be selected or clicked.
            enabled = false;
        } else {
            enabled = super.isEnabled(position);
        }
        return enabled;
    }

    /**
     * Call this when the {@link #getMoreItems(String)} call fails, and it
     * should be retried next time the bottom of the list is reached.
     */
    public final void setError() {
        mLoading = false;
        notifyDataSetChanged();
    }

    /**
     * Call this after paging has started.
     */
    public final void setLoading() {
        mLoading = true;
        notifyDataSetChanged();
    }

    /**
     * Call this when paging has happened, but no new items were given. This
     * ensures that further paging is not attempted.
     */
    public final void setOutOfPages() {
        mMoreItems = false;
        mLoading = false;
        notifyDataSetChanged();
    }

    /**
     * Load more items from an asynchronous API call. This method must
     * eventually call either {@link InfiniteScrollAdapter#setError()} OR
     * {@link InfiniteScrollAdapter#addItems(ArrayList, String)}.
     * 
     * @param pageFlag the last page flag delivered by the server. Should be
     *        passed in the next API call to ensure that the next page is
     *        loaded.
     */
    public abstract void getMoreItems(String pageFlag);

}
