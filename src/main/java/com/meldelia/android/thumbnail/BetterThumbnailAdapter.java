/*
 * getView lets the wrapped adapter build the row, then looks up each configured image view by id.
 * Rows that implement AdapterRow add more image views. Each view whose tag is a String goes to
 * BetterThumbnailMessage.showCachedOrFetch. This adapter's toString() serves as its bus key: the
 * constructor registers a showing receiver under it, and every fetch request carries it, so
 * fetched images come back only to this adapter until close unregisters it.
 */
package com.meldelia.android.thumbnail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.commonsware.cwac.adapter.AdapterWrapper;
import com.commonsware.cwac.bus.AbstractBus;

import java.util.ArrayList;

/**
 * Wraps a list adapter and shows web images in its rows. An ImageView whose tag is a URL shows the
 * placeholder until the cache has fetched the image; views with other tags are left alone.
 */
public class BetterThumbnailAdapter extends AdapterWrapper {

    /**
     * A row that has more web images than the adapter's image ids find.
     */
    public interface AdapterRow {
        /**
         * @return the row's further image views whose tags are image URLs.
         */
        ArrayList<ImageView> getWebImageViews();
    }

    private final BetterSimpleWebImageCache<BetterThumbnailBus, BetterThumbnailMessage> mCache;

    /**
     * These ids are looked up in every row. An id missing from a row gives null, and the
     * instanceof check in getView skips it.
     */
    private final int[] mImageIds;

    private final int mPlaceholderResId;

    private final AbstractBus.Receiver<BetterThumbnailMessage> mReceiver;

    /**
     * @param host the activity showing the list; images are set on the main thread.
     * @param wrapped the adapter whose rows hold the images.
     * @param cache the image cache.
     * @param imageIds the ids of the image views whose tags are URLs.
     * @param placeholderResId the image shown until a web image arrives.
     */
    public BetterThumbnailAdapter(final Activity host, final ListAdapter wrapped,
            final BetterSimpleWebImageCache<BetterThumbnailBus, BetterThumbnailMessage> cache,
            final int[] imageIds, final int placeholderResId) {
        super(wrapped);
        mCache = cache;
        mImageIds = imageIds;
        mPlaceholderResId = placeholderResId;
        mReceiver = BetterThumbnailMessage.showingReceiver(cache);
        // The same toString() value is the filter here and the key in showImage. Receiving only
        // works while that value stays the same for the adapter's whole life.
        cache.getBus().register(toString(), mReceiver);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // The wrapped adapter may reuse convertView, so its image views can still hold an earlier
        // row's bitmap until showImage replaces it with the cached image or the placeholder.
        final View row = super.getView(position, convertView, parent);
        for (final int imageId : mImageIds) {
            final View image = row.findViewById(imageId);
            if (image instanceof ImageView) {
                showImage((ImageView) image);
            }
        }
        // AdapterRow covers image views that a fixed list of ids cannot reach.
        if (row instanceof AdapterRow) {
            for (final ImageView image : ((AdapterRow) row).getWebImageViews()) {
                showImage(image);
            }
        }
        return row;
    }

    /**
     * Stops taking the cache's messages.
     */
    public void close() {
        // This only unregisters. A message already posted to the main thread by the receiver still
        // runs and may set its image.
        mCache.getBus().unregister(mReceiver);
    }

    private void showImage(final ImageView image) {
        // Views whose tag is null or not a String keep whatever image they already have.
        if (image.getTag() instanceof String) {
            BetterThumbnailMessage.showCachedOrFetch(mCache, toString(), image,
                    (String) image.getTag(), mPlaceholderResId);
        }
    }
}
