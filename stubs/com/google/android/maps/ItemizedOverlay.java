/*
 * Stand-in for the Google Maps add-on's ItemizedOverlay: markers drawn at their items' points,
 * a tap on a marker reported as onTap(index), and the span of all items.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * An overlay of markers.
 *
 * @param <Item> the item type.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable mDefaultMarker;
    private final ArrayList<Item> mItems = new ArrayList<Item>();
    private int mFocused = -1;

    /**
     * @param defaultMarker the marker of items that give none; may be null.
     */
    public ItemizedOverlay(final Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    /**
     * Anchors a drawable at its bottom centre.
     *
     * @param drawable the drawable.
     * @return the same drawable.
     */
    protected static Drawable boundCenterBottom(final Drawable drawable) {
        final int width = drawable.getIntrinsicWidth();
        drawable.setBounds(-width / 2, -drawable.getIntrinsicHeight(), width - width / 2, 0);
        return drawable;
    }

    /** Creates every item anew from {@link #size()} and {@link #createItem(int)}. */
    protected final void populate() {
        mItems.clear();
        final int size = size();
        for (int i = 0; i < size; i++) {
            mItems.add(createItem(i));
        }
    }

    /**
     * @param i the index.
     * @return the item at that index.
     */
    protected abstract Item createItem(int i);

    /** @return the number of items. */
    public abstract int size();

    /**
     * @param index the tapped item.
     * @return whether the tap was taken.
     */
    protected boolean onTap(final int index) {
        return false;
    }

    /** @return the latitude span of all items in microdegrees. */
    public int getLatSpanE6() {
        return span(true);
    }

    /** @return the longitude span of all items in microdegrees. */
    public int getLonSpanE6() {
        return span(false);
    }

    private int span(final boolean latitude) {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (final Item item : mItems) {
            final int value = latitude ? item.getPoint().getLatitudeE6()
                    : item.getPoint().getLongitudeE6();
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        return mItems.isEmpty() ? 0 : max - min;
    }

    private Drawable markerOf(final int index) {
        final Drawable marker = mItems.get(index).getMarker(
                index == mFocused ? OverlayItem.ITEM_STATE_FOCUSED_MASK : 0);
        return marker != null ? marker : mDefaultMarker;
    }

    @Override
    public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
        // The shadow pass draws nothing here, while the Maps add-on's ItemizedOverlay draws each
        // marker's shadow on that pass.
        if (shadow) {
            return;
        }
        for (int i = 0; i < mItems.size(); i++) {
            final Drawable marker = markerOf(i);
            if (marker != null) {
                final Point at = mapView.toPixels(mItems.get(i).getPoint());
                canvas.save();
                canvas.translate(at.x, at.y);
                marker.draw(canvas);
                canvas.restore();
            }
        }
    }

    @Override
    public boolean onTap(final GeoPoint p, final MapView mapView) {
        final Point tap = mapView.toPixels(p);
        // The last drawn marker is on top, so it is hit first.
        for (int i = mItems.size() - 1; i >= 0; i--) {
            final Drawable marker = markerOf(i);
            if (marker != null) {
                final Point at = mapView.toPixels(mItems.get(i).getPoint());
                final Rect bounds = new Rect(marker.getBounds());
                bounds.offset(at.x, at.y);
                if (bounds.contains(tap.x, tap.y)) {
                    mFocused = i;
                    mapView.invalidate();
                    return onTap(i);
                }
            }
        }
        mFocused = -1;
        return false;
    }
}
