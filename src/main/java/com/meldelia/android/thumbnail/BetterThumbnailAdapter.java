package com.meldelia.android.thumbnail;

import android.app.Activity;
import android.graphics.Bitmap;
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

    private final Activity mHost;

    private final BetterSimpleWebImageCache<BetterThumbnailBus, BetterThumbnailMessage> mCache;

    private final int[] mImageIds;

    private final int mPlaceholderResId;

    private final AbstractBus.Receiver<BetterThumbnailMessage> mReceiver =
        new AbstractBus.Receiver<BetterThumbnailMessage>() {
            @Override
            public void onReceive(final BetterThumbnailMessage message) {
                mHost.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        message.showFetchedImage(mCache.get(message.getUrl()));
                    }
                });
            }
        };

    /**
     * @param host the activity whose UI thread sets the images.
     * @param wrapped the adapter whose rows hold the images.
     * @param cache the image cache.
     * @param imageIds the ids of the image views whose tags are URLs.
     * @param placeholderResId the image shown until a web image arrives.
     */
    public BetterThumbnailAdapter(final Activity host, final ListAdapter wrapped,
            final BetterSimpleWebImageCache<BetterThumbnailBus, BetterThumbnailMessage> cache,
            final int[] imageIds, final int placeholderResId) {
        super(wrapped);
        mHost = host;
        mCache = cache;
        mImageIds = imageIds;
        mPlaceholderResId = placeholderResId;
        cache.getBus().register(toString(), mReceiver);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final View row = super.getView(position, convertView, parent);
        for (final int imageId : mImageIds) {
            final View image = row.findViewById(imageId);
            if (image instanceof ImageView) {
                showImage((ImageView) image);
            }
        }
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
        mCache.getBus().unregister(mReceiver);
    }

    private void showImage(final ImageView image) {
        if (!(image.getTag() instanceof String)) {
            return;
        }
        final String url = (String) image.getTag();
        final Bitmap bitmap = mCache.get(url);
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        } else {
            image.setImageResource(mPlaceholderResId);
            final BetterThumbnailMessage message = new BetterThumbnailMessage(toString());
            message.setUrl(url);
            message.setImageView(image);
            mCache.notifyNoPlaceholder(url, message);
        }
    }
}
