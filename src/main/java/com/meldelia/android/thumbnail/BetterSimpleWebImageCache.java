/*
 * Keeps a bounded, least-recently-used map of decoded bitmaps keyed by URL, filled by a two-thread
 * pool. notifyNoPlaceholder queues a task that checks the map, downloads and decodes through fetch
 * on a miss, stores the bitmap, and then sends the caller's message on the bus. A failed download
 * sends nothing. Every map access holds the map's own lock, because pool threads write it while
 * other threads read it through get, and even a read reorders an access-ordered map.
 */
package com.meldelia.android.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.commonsware.cwac.bus.AbstractBus;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Fetches web images in the background and keeps the decoded bitmaps in memory. Each fetched image
 * is announced on the bus with the message that asked for it.
 *
 * @param <B> the bus type.
 * @param <M> the message type.
 */
public class BetterSimpleWebImageCache<B extends AbstractBus<M, ?>, M> {

    private static final String TAG = BetterSimpleWebImageCache.class.getName();

    /**
     * The most bitmaps kept; the least recently used goes first.
     */
    private static final int MAX_ENTRIES = 100;

    /**
     * Messages are sent on the pool's threads, not the caller's, so any receiver that touches
     * views must hand that work to the main thread itself.
     */
    private final B mBus;

    /**
     * Two fetching threads, which end when idle, so that a dropped cache holds none.
     */
    private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(2, 2, 30,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * The third constructor argument, true, makes iteration order follow access. Each get or put
     * moves the entry to the tail, so the head is always the least recently used bitmap.
     */
    private final Map<String, Bitmap> mBitmaps = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, Bitmap> eldest) {
            // This is checked after each put. With 100 entries, the 101st put makes the size 101
            // and evicts the head, so the map never holds more than MAX_ENTRIES.
            return size() > MAX_ENTRIES;
        }
    };

    /**
     * @param bus the bus on which fetched images are announced.
     */
    public BetterSimpleWebImageCache(final B bus) {
        mBus = bus;
        // By default the 30-second keep-alive only ends threads above the core size. With a core
        // size of 2 and a maximum of 2, only this call lets both threads end.
        mExecutor.allowCoreThreadTimeOut(true);
    }

    public B getBus() {
        return mBus;
    }

    /**
     * @param url an image URL.
     * @return the cached bitmap, or null when it has not been fetched.
     */
    public Bitmap get(final String url) {
        // Even a lookup moves the entry in the access order, so it must hold the same lock as the
        // writers.
        synchronized (mBitmaps) {
            return mBitmaps.get(url);
        }
    }

    /**
     * Drops one image; a null URL is ignored.
     *
     * @param url an image URL.
     */
    public void remove(final String url) {
        if (url != null) {
            synchronized (mBitmaps) {
                mBitmaps.remove(url);
            }
        }
    }

    /**
     * Fetches the image in the background, unless it is cached, and then sends the message on the
     * bus. No image view is touched.
     *
     * @param url the image URL.
     * @param message the message to send once the image is cached.
     */
    public void notifyNoPlaceholder(final String url, final M message) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The cache is checked again on the pool thread. An image that was stored after
                // this task was queued is not downloaded a second time, and the message is still
                // sent.
                if (get(url) == null && !fetch(url)) {
                    // A failed fetch ends the task silently, so whatever the requester showed
                    // meanwhile stays in place.
                    return;
                }
                try {
                    // A receiver that throws is logged here rather than ending the task with an
                    // exception on the pool thread.
                    mBus.send(message);
                } catch (final RuntimeException e) {
                    Log.e(TAG, "A receiver failed on " + url, e);
                }
            }
        });
    }

    /**
     * Drops every image. Lists that still hold this cache fetch their images again.
     */
    public void clear() {
        synchronized (mBitmaps) {
            mBitmaps.clear();
        }
    }

    /**
     * Returns true only after a decoded bitmap is stored. Any failure returns false with nothing
     * stored: a malformed URL, a network error, an undecodable body, or an exception while
     * closing.
     */
    private boolean fetch(final String url) {
        try {
            final InputStream in = new URL(url).openStream();
            final Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                // The stream is closed before the decode result is looked at, whether decoding
                // succeeded or threw.
                in.close();
            }
            // BitmapFactory.decodeStream returns null for data it cannot decode, so a null here
            // means the body is not an image.
            if (bitmap == null) {
                Log.w(TAG, "Not an image: " + url);
                return false;
            }
            synchronized (mBitmaps) {
                mBitmaps.put(url, bitmap);
            }
            return true;
        } catch (final Exception e) {
            Log.w(TAG, "Could not fetch " + url, e);
            return false;
        }
    }
}
