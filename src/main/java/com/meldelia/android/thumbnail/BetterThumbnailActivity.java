/*
 * Wraps every adapter handed to its list in a BetterThumbnailAdapter that shares
 * MeldeliaApplication's thumbnail cache, uses the subclass's image ids and shows a small
 * placeholder. Before a new wrapper replaces it, the old one is closed so that it stops taking
 * messages from the cache's bus.
 */
package com.meldelia.android.thumbnail;

import android.app.ListActivity;
import android.widget.ListAdapter;

import com.meldelia.android.app.MeldeliaApplication;
import com.meldelia.android.app.R;

/**
 * A list activity whose list shows web images: the adapter it is given is wrapped in a
 * {@link BetterThumbnailAdapter} over the application's image cache.
 */
public abstract class BetterThumbnailActivity extends ListActivity {

    @Override
    public void setListAdapter(final ListAdapter adapter) {
        // Closing first unregisters the old wrapper's receiver. Without it, each replaced adapter
        // would stay registered on the bus of the application-wide cache.
        closeThumbnailAdapter();
        super.setListAdapter(new BetterThumbnailAdapter(this, adapter,
                MeldeliaApplication.getThumbnailCache(), getImageIdArray(),
                R.drawable.placeholder_small));
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy, so a finished activity leaves no receiver behind on the
        // shared cache's bus.
        closeThumbnailAdapter();
        super.onDestroy();
    }

    /**
     * @return the ids of the image views in the rows whose tags are image URLs.
     */
    protected abstract int[] getImageIdArray();

    private void closeThumbnailAdapter() {
        if (getListAdapter() instanceof BetterThumbnailAdapter) {
            ((BetterThumbnailAdapter) getListAdapter()).close();
        }
    }
}
