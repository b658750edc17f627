/*
 * Draws two rounded rectangles as a small stack of cards: a backing card shifted down and right by
 * a fixed offset, with the foreground card drawn over it at the top left. A change of bounds
 * resizes the shared rectangle so both cards fit inside the bounds, and alpha and color filters go
 * to both paints.
 */
package com.meldelia.android.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Used as the background of the data cell to show a stack of cards with points.
 */
public class StackedPointsBackgroundDrawable extends Drawable {
    private static final int COLOR_GREY = 0xFFCCCCCC;
    private static final float CORNER_RADIUS = 3f;
    private static final float OFFSET = 3f;

    private final float mRadius;
    private final float mOffset;
    private final Paint mTopCardPaint;
    private final Paint mBottomCardPaint;
    private final Rect mRect = new Rect();
    private final RectF mRectF = new RectF();

    /**
     * Scales the corner radius and the offset, both 3 units, by the density multiplier; with 2.0
     * each becomes 6 pixels. The colors are set by the public constructors.
     */
    private StackedPointsBackgroundDrawable(final float densityMultiplier) {
        mRadius = CORNER_RADIUS * densityMultiplier;
        mOffset = OFFSET * densityMultiplier;

        mTopCardPaint = new Paint();
        mTopCardPaint.setAntiAlias(true);

        mBottomCardPaint = new Paint();
        mBottomCardPaint.setAntiAlias(true);
    }

    public StackedPointsBackgroundDrawable(final float densityMultiplier, final int backingColor) {
        this(densityMultiplier, COLOR_GREY, backingColor);
    }

    public StackedPointsBackgroundDrawable(final float densityMultiplier,
            final int foregroundColor, final int backingColor) {
        this(densityMultiplier);
        mTopCardPaint.setColor(foregroundColor);
        mBottomCardPaint.setColor(backingColor);
    }

    @Override
    public final void draw(final Canvas canvas) {
        // The translation is undone before the top card is drawn, so the canvas is left as it was
        // found.
        canvas.translate(mOffset, mOffset);
        canvas.drawRoundRect(mRectF, mRadius, mRadius, mBottomCardPaint);
        canvas.translate(-mOffset, -mOffset);
        canvas.drawRoundRect(mRectF, mRadius, mRadius, mTopCardPaint);
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public final void setAlpha(final int alpha) {
        mTopCardPaint.setAlpha(alpha);
        mBottomCardPaint.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(final ColorFilter cf) {
        mTopCardPaint.setColorFilter(cf);
        mBottomCardPaint.setColorFilter(cf);
    }

    @Override
    protected final void onBoundsChange(final Rect bounds) {
        super.onBoundsChange(bounds);
        copyBounds(mRect);
        mRectF.set(mRect);
        // Shrinks the right and bottom edges by the offset so the shifted backing card ends at the
        // bounds edge. Bounds of 0,0,100,50 with an offset of 6 give 0,0,94,44, and the backing
        // card then spans 6..100 by 6..50.
        mRectF.right = mRectF.right - mOffset;
        mRectF.bottom = mRectF.bottom - mOffset;
    }
}
