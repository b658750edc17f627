/*
 * Stand-in for the Google Maps add-on's MapView. It is no map renderer: it keeps its overlays,
 * centre and zoom, draws the overlays on a plain background with a flat projection, places child
 * views at their points, and turns a tap into onTap calls on the overlays.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A map with overlays and child views placed at points.
 */
public class MapView extends ViewGroup {

    /** The closest zoom level. */
    static final int MAX_ZOOM = 21;

    private static final double TILE_SIZE = 256;

    private final ArrayList<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    GeoPoint mCenter = new GeoPoint(0, 0);
    int mZoom = 1;
    private float mDownX;
    private float mDownY;

    /**
     * Where a child view stands on the map.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        /** The child's bottom centre is on its point. */
        public static final int BOTTOM_CENTER = 81;

        private final GeoPoint mPoint;

        /**
         * @param width the width.
         * @param height the height.
         * @param point the point.
         * @param alignment how the child stands on the point; only BOTTOM_CENTER is used.
         */
        public LayoutParams(final int width, final int height, final GeoPoint point,
                final int alignment) {
            super(width, height);
            // The alignment argument is ignored and every child stands bottom-centred on its
            // point, unlike the Maps add-on, which places each child by its alignment.
            mPoint = point;
        }
    }

    /**
     * @param context a context.
     * @param attrs the layout's attributes.
     */
    public MapView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
    }

    /** @return the controller of this map. */
    public MapController getController() {
        return mController;
    }

    /** @return the overlays, drawn in order. */
    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    /** @param on whether zoom buttons are shown; this stand-in shows none. */
    public void setBuiltInZoomControls(final boolean on) {
        // No zoom buttons are drawn.
    }

    private double pixelsPerDegree(final int zoom) {
        return TILE_SIZE * Math.pow(2, zoom - 1) / 360d;
    }

    boolean fits(final int spanE6, final int pixels, final int zoom) {
        return spanE6 / 1E6 * pixelsPerDegree(zoom) <= (pixels > 0 ? pixels : TILE_SIZE);
    }

    /**
     * @param point a point.
     * @return where it is in this view; the centre is at its middle pixel.
     */
    public Point toPixels(final GeoPoint point) {
        // The Maps add-on has no toPixels on MapView; it offers this through the Projection from
        // getProjection(), which fills a Point that the caller passes in.
        final double scale = pixelsPerDegree(mZoom) / 1E6;
        return new Point(
                (int) Math.round(getWidth() / 2
                        + (point.getLongitudeE6() - mCenter.getLongitudeE6()) * scale),
                (int) Math.round(getHeight() / 2
                        - (point.getLatitudeE6() - mCenter.getLatitudeE6()) * scale));
    }

    private GeoPoint fromPixels(final float x, final float y) {
        final double scale = pixelsPerDegree(mZoom) / 1E6;
        return new GeoPoint((int) Math.round(mCenter.getLatitudeE6() - (y - getHeight() / 2) / scale),
                (int) Math.round(mCenter.getLongitudeE6() + (x - getWidth() / 2) / scale));
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r,
            final int b) {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            final int width = child.getMeasuredWidth();
            final int height = child.getMeasuredHeight();
            final ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params instanceof LayoutParams && ((LayoutParams) params).mPoint != null) {
                final Point at = toPixels(((LayoutParams) params).mPoint);
                child.layout(at.x - width / 2, at.y - height, at.x - width / 2 + width, at.y);
            } else {
                child.layout(0, 0, width, height);
            }
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        for (final Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
            overlay.draw(canvas, this, true);
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        for (int i = mOverlays.size() - 1; i >= 0; i--) {
            if (mOverlays.get(i).onTouchEvent(event, this)) {
                return true;
            }
        }
        // Dragging never pans this stub, unlike the Maps add-on; only a press and release within
        // the touch slop becomes onTap calls.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(event.getX() - mDownX) <= slop && Math.abs(event.getY() - mDownY) <= slop) {
                final GeoPoint tapped = fromPixels(event.getX(), event.getY());
                for (int i = mOverlays.size() - 1; i >= 0; i--) {
                    if (mOverlays.get(i).onTap(tapped, this)) {
                        break;
                    }
                }
            }
            performClick();
        }
        return true;
    }
}
