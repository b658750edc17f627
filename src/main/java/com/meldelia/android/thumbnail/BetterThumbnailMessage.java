/*
 * Carries one fetch request and its reply. showCachedOrFetch either shows a cached bitmap at once,
 * or shows the placeholder and queues with the cache a message holding the key, the URL and the
 * target view. When the cache sends that message, the receiver from showingReceiver posts to the
 * main thread. There it looks the bitmap up again by URL and calls showFetchedImage, which sets
 * the bitmap only if the view's tag still names that URL.
 */
package com.meldelia.android.thumbnail;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.commonsware.cwac.bus.AbstractBus;

/**
 * Tells the receiver registered under its key that the image at its URL has been fetched.
 */
public class BetterThumbnailMessage {

    private final String mKey;

    /**
     * The URL and view are set before the message is queued. They are read later on a pool thread
     * and then on the main thread.
     */
    private String mUrl;

    private ImageView mImageView;

    /**
     * @param key the bus filter of the receiver this message is for.
     */
    public BetterThumbnailMessage(final String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(final String url) {
        mUrl = url;
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public void setImageView(final ImageView imageView) {
        mImageView = imageView;
    }

    /**
     * Shows the fetched image in the message's image view, unless the view has since been given
     * another image's URL (a recycled row). Call on the UI thread.
     *
     * @param bitmap the fetched image, or null.
     */
    public void showFetchedImage(final Bitmap bitmap) {
        // Suppose a view asked for URL A and was then re-tagged with B for another row; it ignores
        // A's bitmap. A null bitmap, from an image evicted before this ran, leaves the placeholder
        // in place.
        if (bitmap != null && mUrl.equals(mImageView.getTag())) {
            mImageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Shows the cached image of the URL in the image view, or the placeholder while the cache
     * fetches the image and then sends a message under the key.
     *
     * @param cache the image cache.
     * @param key the bus filter of the receiver that shows the fetched image.
     * @param image the image view, whose tag is the URL.
     * @param url the image's URL.
     * @param placeholderResId the image shown until the web image arrives.
     */
    public static void showCachedOrFetch(
            final BetterSimpleWebImageCache<BetterThumbnailBus, BetterThumbnailMessage> cache,
            final String key, final ImageView image, final String url, final int placeholderResId) {
        final Bitmap bitmap = cache.get(url);
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        } else {
            // The placeholder goes in before the request is queued, so a recycled view never shows
            // the previous row's picture while it waits.
            image.setImageResource(placeholderResId);
            final BetterThumbnailMessage message = new BetterThumbnailMessage(key);
            message.setUrl(url);
            message.setImageView(image);
            // The message is queued even when a request for the same URL is already pending. Each
            // one reaches its own view once a fetch has stored the image.
            cache.notifyNoPlaceholder(url, message);
        }
    }

    /**
     * @param cache the image cache.
     * @return a receiver that shows each fetched image of the cache on the main thread.
     */
    public static AbstractBus.Receiver<BetterThumbnailMessage> showingReceiver(
            final BetterSimpleWebImageCache<BetterThumbnailBus, BetterThumbnailMessage> cache) {
        // The handler is bound to the main looper, whichever thread builds it. onReceive is called
        // on a pool thread, and views may only be changed on the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        return new AbstractBus.Receiver<BetterThumbnailMessage>() {
            @Override
            public void onReceive(final BetterThumbnailMessage message) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The bitmap is read from the cache when the runnable runs, not carried in
                        // the message. An image evicted in between therefore arrives as null.
                        message.showFetchedImage(cache.get(message.getUrl()));
                    }
                });
            }
        };
    }
}
