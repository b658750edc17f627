package com.meldelia.android.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.commonsware.cwac.bus.AbstractBus;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.meldelia.android.models.Place;
import com.meldelia.android.models.StreamItem;
import com.meldelia.android.models.User;
import com.meldelia.android.thumbnail.BetterSimpleWebImageCache;
import com.meldelia.android.thumbnail.BetterThumbnailBus;
import com.meldelia.android.thumbnail.BetterThumbnailMessage;
import com.meldelia.android.util.ImageUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Draws the photos on a {@link MapView}.
 */
public final class SocialMapOverlay extends ItemizedOverlay<SocialMapOverlay.SocialOverlayItem>
implements Runnable {
    /**
     * Receives callbacks from the {@link BetterSimpleWebImageCache} for the image assets being
     * worked on for the {@link SocialMapOverlay} and notifies the main thread when those assets
     * are ready to be used.
     */
    private static final class CacheReceiver implements AbstractBus.Receiver<
    BetterThumbnailMessage> {
        /**
         * A reference to our thumbnail cache.
         */
        private final WeakReference<BetterSimpleWebImageCache<BetterThumbnailBus,
        BetterThumbnailMessage>> mCacheReference;

        /**
         * A reference back to our host.
         */
        private final WeakReference<SocialMapOverlay> mHostReference;

        /**
         * Constructor.
         *
         * @param host The SocialMapOverlay that we will be notifying when new images are ready
         * @param cache The cache from which we are getting our callbacks, and from which we will be
         *              reading our generated assets
         */
        public CacheReceiver(final SocialMapOverlay host,
                final BetterSimpleWebImageCache<BetterThumbnailBus, BetterThumbnailMessage> cache) {
            // Weak references keep the application-wide bus from holding this overlay and its
            // bitmaps alive. Once either is gone, messages are ignored.
            mHostReference = new WeakReference<SocialMapOverlay>(host);
            mCacheReference = new WeakReference<BetterSimpleWebImageCache<BetterThumbnailBus,
            BetterThumbnailMessage>>(cache);
        }

        @Override
        public void onReceive(final BetterThumbnailMessage message) {
            final SocialMapOverlay host = mHostReference.get();
            final BetterSimpleWebImageCache<BetterThumbnailBus, BetterThumbnailMessage> cache =
                mCacheReference.get();
            if (null != host && null != cache) {
                final String imageUrl = message.getUrl();
                final Bitmap resultBitmap = cache.get(imageUrl); // effectively synchronous
                // (already fetched)
                final Drawable unselectedDrawable = host.generateUnselectedPin(resultBitmap);
                final Drawable selectedDrawable = host.generateSelectedPin(resultBitmap);

                // every pin is compared to find its match.
                for (int i = host.mImageUrls.size() - 1; i >= 0; i--) {
                    if (imageUrl.equals(host.mImageUrls.get(i))) {
                        // set keeps the list sizes fixed, so index i still lines up with
                        // mStreamItems.
                        host.mMapPins.set(i, unselectedDrawable);
                        host.mSelectedMapPins.set(i, selectedDrawable);
                    }
                }

                // The new drawables appear only after populate rebuilds the items; this is posted
                // through the handler instead of done on the calling thread.
                host.repopulateFromBackground();
            }
        }
    }

    /**
     * Defines the Handler.what constant to pass to {@link Handler} objects when trying to reach us.
     */
    public static final int HANDLER_REPOPULATE_AND_INVALIDATE = 0;

    /**
     * Our dummy placeholder.
     */
    private static final Drawable INVISIBLE_DRAWABLE = new PaintDrawable();

    /**
     * When scaling pins, this value is used for "no scaling" (e.g. density = 1).
     */
    private static final int PIN_INNER_DIMENSIONS = 40;

    /**
     * When scaling pins with dpis, this value is the "padding" we will apply to our frame image.
     */
    private static final double PIN_CORNER_PADDING = 5.5;

    /**
     * Our log tag.
     */
    private static final String TAG = SocialMapOverlay.class.getName();

    /**
     * Frame bitmap for the selected state of a pin.
     */
    private final Bitmap mSelectedFrameBitmap;

    /**
     * Frame bitmap for the unselected state of a pin.
     */
    private final Bitmap mFrameBitmap;

    /**
     * The amount of padding to give the calculated image frame - scales with pixel density.
     */
    private final int mPinFrameLeftPadding;

    /**
     * The amount of padding for the pin's containing image.
     */
    private final int mPinFrameTopPadding;

    /**
     * The dimensions for the inner image part of the pin.
     */
    private final float mPinInnerImageDimens;

    /**
     * The maps pins.
     */
    protected final ArrayList<Drawable> mMapPins;

    /**
     * The selected-state pins.
     */
    protected final ArrayList<Drawable> mSelectedMapPins;

    /**
     * The stream items shown as pins.
     */
    private final ArrayList<StreamItem> mStreamItems;

    /**
     * The {@link MapView} receiving this overlay.
     */
    private final MapView mMapView;

    /**
     * The resources of the map view's context.
     */
    private final Resources mResources;

    /**
     * The image urls, one per pin, used to match loaded images to their pins.
     */
    private final ArrayList<String> mImageUrls;

    /**
     * The maximum number of hours back we should use to filter the list of pictures to show.
     */
    protected int mHoursAgoMax;

    /**
     * Handler for posting back to the UI thread.
     */
    private final Handler mHandler;

    /**
     * The balloon.
     */
    private FrameLayout mBalloon;

    /**
     * Takes the image cache's messages for this overlay until {@link #close()}.
     */
    private final CacheReceiver mCacheReceiver;

    /**
     * Constructor.
     *
     * @param streamItems An list of the stream items attributed to this map
     * @param mapView The MapView to associate with
     * @param hoursAgoMax The maximum number of hours back we should use to filter the list of
     *                    pictures to show; anything older than <i>hoursAgoMax</i> hours will be
     *                    hidden
     */
    public SocialMapOverlay(final ArrayList<StreamItem> streamItems, final MapView mapView,
            final int hoursAgoMax) {
        // No default marker; every item supplies its own through getMarker.
        super(null);

        // each one of our pins has a frame, but that frame doesn't scale with dpis.
        // what scales is actually the image, so it's what we increase in size to create better
        // pins.

        mMapView = mapView;
        mHoursAgoMax = hoursAgoMax;
        mResources = mapView.getContext().getResources();
        final float density = mResources.getDisplayMetrics().density;
        // The frame stays fixed and only the inner image scales. At density 1.5 the image is 60 px
        // and the padding (int) 8.25 = 8 px.
        mPinInnerImageDimens = PIN_INNER_DIMENSIONS * density;
        mPinFrameLeftPadding = (int) (PIN_CORNER_PADDING * density);
        mPinFrameTopPadding = mPinFrameLeftPadding;

        mStreamItems = streamItems;
        // Bound to the thread that builds the overlay, so run() executes there.
        mHandler = new Handler();

        // set up our bus so we get notified when an image is ready
        final BetterSimpleWebImageCache<BetterThumbnailBus, BetterThumbnailMessage> cache =
            MeldeliaApplication.getThumbnailCache();
        // Registered under toString(); the fetch messages below carry the same key, which ties
        // their replies to this overlay.
        mCacheReceiver = new CacheReceiver(this, cache);
        cache.getBus().register(toString(), mCacheReceiver);

        // this will be popped up to the MapView if a pin is clicked
        if (mMapView != null) {
            mBalloon = (FrameLayout) View.inflate(mapView.getContext(), R.layout.social_map_bubble,
                    null);
        }

        // these are our pin frames
        mFrameBitmap = ((BitmapDrawable) mResources.getDrawable(R.drawable.social_map_frame))
        .getBitmap();
        mSelectedFrameBitmap =
            ((BitmapDrawable) mResources.getDrawable(R.drawable.social_map_frame_selected))
            .getBitmap();

        // starting with a placeholder image for both the unselected and selected
        // state of the pin:
        final Bitmap placeholderImage =
            ((BitmapDrawable) mResources.getDrawable(R.drawable.placeholder_small)).getBitmap();
        // The same two placeholder drawables start out on every pin until its own image arrives.
        final Drawable pinImage = generateUnselectedPin(placeholderImage);
        final Drawable selectedImage = generateSelectedPin(placeholderImage);

        final int count = streamItems.size();
        mMapPins = new ArrayList<Drawable>(count);
        mSelectedMapPins = new ArrayList<Drawable>(count);
        mImageUrls = new ArrayList<String>(count);

        // All three lists get exactly one entry per stream item, so an index means the same item
        // in each.
        for (int i = 0; i < count; i++) {
            // add in the placeholder
            mMapPins.add(pinImage);
            mSelectedMapPins.add(selectedImage);
            // keep one url slot per pin so the indices line up
            mImageUrls.add(null);

            // add the user's image into the background queue.
            final User user = streamItems.get(i).getUser();
            if (null != user && null != user.image) {
                final String imageUrl = user.image.getSmallWithFallback(
                        mResources.getDisplayMetrics().densityDpi);
                if (null != imageUrl) {
                    // record the url for identification
                    mImageUrls.set(i, imageUrl);

                    // queue the image fetch
                    final BetterThumbnailMessage thumbMessage =
                        new BetterThumbnailMessage(toString());
                    thumbMessage.setUrl(imageUrl);

                    // A failed fetch is only logged; that pin keeps the placeholder and the loop
                    // goes on.
                    try {
                        cache.notifyNoPlaceholder(thumbMessage.getUrl(), thumbMessage);
                    } catch (final Throwable t) {
                        Log.e(TAG, "Exception trying to fetch image", t);
                    }
                }
            }
        }

        // ItemizedOverlay needs populate() before drawing; it calls size() and then createItem for
        // each index.
        populate();
        mMapView.invalidate();
    }

    @Override
    public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
        // The shadow pass is skipped, so pins draw without shadows.
        if (!shadow) {
            super.draw(canvas, mapView, shadow);
        }
    }

    /**
     * Handles tap events on the map.
     *
     * @param p the point where the tap occurred
     * @param mapView the map view sending the event
     * @return true if the event was handled
     */
    @Override
    public boolean onTap(final GeoPoint p, final MapView mapView) {
        // removes the balloon
        if (mBalloon != null) {
            // Any tap closes the balloon; super.onTap then calls onTap(int) for a hit pin, which
            // shows it again.
            mMapView.removeView(mBalloon);
        }

        return super.onTap(p, mapView);
    }

    /**
     * Repopulates and redraws the overlay on the UI thread; may be called from a background
     * thread.
     */
    public void repopulateFromBackground() {
        mHandler.post(this);
    }

    @Override
    public void run() {
        // Rebuilding the items makes createItem pick up the drawables the receiver swapped in.
        populate();
        mMapView.invalidate();
    }

    /**
     * Stops taking the image cache's messages, once the overlay leaves the map.
     */
    public void close() {
        // The bus of the cache it registered with, which may since have been dropped.
        final BetterSimpleWebImageCache<BetterThumbnailBus, BetterThumbnailMessage> cache =
            mCacheReceiver.mCacheReference.get();
        if (null != cache) {
            cache.getBus().unregister(mCacheReceiver);
        }
    }

    /**
     * Sets the hours back slider.
     *
     * @param hoursAgoMax the number of hours able to be set by the slider.
     */
    public void setHoursAgoMax(final int hoursAgoMax) {
        // Items past the limit become invisible rather than being removed, so the item count and
        // indices stay unchanged.
        mHoursAgoMax = hoursAgoMax;
        populate();
        mMapView.invalidate();
    }

    /**
     * @return the number of stream items.
     */
    public int size() {
        // Counts every stream item, including hidden ones and those without a place.
        return mStreamItems.size();
    }

    @Override
    protected SocialOverlayItem createItem(final int i) {
        final StreamItem streamItem = mStreamItems.get(i);
        final Place place = streamItem.getPlace();
        Drawable pin = INVISIBLE_DRAWABLE;
        Drawable selectedPin = INVISIBLE_DRAWABLE;

        // The limit is inclusive: an item 12 hours old shows when the limit is 12.
        if ((streamItem.hoursAgo <= mHoursAgoMax) && (null != place)) {
            pin = mMapPins.get(i);
            selectedPin = mSelectedMapPins.get(i);
        }

        final SocialOverlayItem overlayItem;
        if (place != null) {
            overlayItem = new SocialOverlayItem(place.getGeoPoint(), pin, selectedPin);
        } else {
            // An item without a place still needs an item at its index to keep the lists aligned;
            // it sits at 0,0 with the invisible drawable.
            overlayItem = new SocialOverlayItem(new GeoPoint(0, 0), pin, selectedPin);
        }
        return overlayItem;
    }

    /**
     * Generates a unique pin to represent the state when the pin is selected on the map.
     *
     * @param imageBitmap a bitmap representing the image to use for this pin's inner portion.
     * @return a singular 'framed' Drawable representing this pin
     */
    protected Drawable generateSelectedPin(final Bitmap imageBitmap) {
        final BitmapDrawable scaledFrame = new BitmapDrawable(mResources,
                ImageUtils.scaleAndFrame(mSelectedFrameBitmap, imageBitmap, mPinInnerImageDimens,
                        mPinFrameLeftPadding, mPinFrameTopPadding));

        // Anchors the bottom center of the pin on its point.
        return boundCenterBottom(scaledFrame);
    }

    /**
     * Generates a unique pin to represent the state when the pin is not selected on the map.
     *
     * @see {@link #generateSelectedPin(Bitmap)}
     * @param imageBitmap a bitmap representing the image to use for this pin's inner portion.
     * @return a singular 'framed' Drawable representing this pin
     */
    protected Drawable generateUnselectedPin(final Bitmap imageBitmap) {
        final BitmapDrawable scaledFrame = new BitmapDrawable(mResources,
                ImageUtils.scaleAndFrame(mFrameBitmap, imageBitmap, mPinInnerImageDimens,
                        mPinFrameLeftPadding, mPinFrameTopPadding));

        return boundCenterBottom(scaledFrame);
    }

    @Override
    protected boolean onTap(final int i) {
        showBalloon(mStreamItems.get(i));
        return true;
    }

    /**
     * Pops up the balloon for the given StreamItem.
     *
     * @param streamItem the {@link StreamItem} with the details about a user and their recent
     *            activity.
     */
    private void showBalloon(final StreamItem streamItem) {
        final Place place = streamItem.getPlace();

        // removes balloon to be added again below
        if (mBalloon != null) {
            mMapView.removeView(mBalloon);
        }

        // The single balloon view is reused for every tap.
        mBalloon.setVisibility(View.VISIBLE);

        final TextView userNameTv = (TextView) mBalloon.findViewById(android.R.id.text1);
        userNameTv.setText(streamItem.getUser().name);

        final TextView placeNameTv = (TextView) mBalloon.findViewById(android.R.id.text2);
        placeNameTv.setText("@" + place.name);

        final TextView timestampTv = (TextView) mBalloon.findViewById(R.id.time);
        timestampTv.setText(streamItem.timestampInWords);

        // only visits launch the stream item details activity.

        if (StreamItem.SOURCE_VISIT.equals(streamItem.sourceType)) {
            mBalloon.findViewById(R.id.disclosure_arrow).setVisibility(View.VISIBLE);
            mBalloon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Context context = v.getContext();
                    final Intent intent = new Intent(context, StreamItemDetailsActivity.class);
                    // The details activity has to read the item under this same key.
                    intent.putExtra("serialized_stream_item", streamItem);
                    context.startActivity(intent);
                }
            });
        } else {
            mBalloon.setOnClickListener(null);
            mBalloon.findViewById(R.id.disclosure_arrow).setVisibility(View.GONE);
        }

        // add the view back
        mMapView.getController().animateTo(place.getGeoPoint());
        // Anchored bottom-center at the place, the same anchor the pins use.
        mMapView.addView(mBalloon, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
                MapView.LayoutParams.WRAP_CONTENT, place.getGeoPoint(),
                MapView.LayoutParams.BOTTOM_CENTER));
    }

    /**
     * A pin for one {@link StreamItem}, with separate selected and unselected images.
     */
    protected static final class SocialOverlayItem extends OverlayItem {
        /**
         * Image to show on this overlay item when tapped.
         */
        private final Drawable mSelectedMapPin;

        /**
         * Image to show on this overlay item.
         */
        private final Drawable mUnselectedMapPin;

        /**
         * Constructor.
         *
         * @param point the place to show this drawable
         * @param unselectedMapPin a Drawable representing the image to show on this overlay item
         *            when not selected
         * @param selectedMapPin a Drawable representing the image for this overlay item when tapped
         *            (active)
         */
        public SocialOverlayItem(final GeoPoint point, final Drawable unselectedMapPin,
                final Drawable selectedMapPin) {
            // Items carry no title or snippet; only the markers are used.
            super(point, null, null);

            mUnselectedMapPin = unselectedMapPin;
            mSelectedMapPin = selectedMapPin;
        }

        @Override
        public Drawable getMarker(final int stateBitset) {
            // Any non-zero state bit shows the selected image; only state 0 shows the unselected
            // one.
            return 0 != stateBitset ? mSelectedMapPin : mUnselectedMapPin;
        }
    }
}
