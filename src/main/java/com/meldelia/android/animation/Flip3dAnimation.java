package com.meldelia.android.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An {@link Animation} that will perform a flip from one view to another.
 */
public final class Flip3dAnimation extends Animation {
    
    /**
     * The duration of this animation, in milliseconds.
     */
    private static final long DURATION = 750;
    
    /**
     * Defines the halfway point for when the content will visibly change,
     * swapping out the front/back bounds.
     */
    private static final float ANIMATION_MIDPOINT = 0.5f;
    
    /**
     * Constant value representing that half way around a circle is 180 degrees.
     */
    private static final double HALF_CIRCLE = 180.0;
    
    /**
     * The maximum amount the perspective camera can move during the animation.
     */
    private static final double TRANSFORMATION_DEGREES = 310.0;

    
    /**
     * The {@link View} that is represent's the "front" of our perspective flip.
     */
    private final View mView1;
    
    /**
     * The {@link View} that is represent's the "back" of our perspective flip.
     */
    private final View mView2;
    
    /**
     * The center-X point of the animation.
     */
    private final float mCenterX;
    
    /**
     * The center-Y point of the animation.
     */
    private final float mCenterY;
    
    /**
     * 3D Camera View.
     */
    private Camera mCamera;
    
    /**
     * Boolean storing whether the visibility has been swapped. 
     */
    private boolean mVisibilitySwapped;
    
    /**
     * The direction of the flip. (TRUE - FRONT_TO_BACK), (FALSE -
     * BACK_TO_FRONT).
     */
    private final boolean mForward;
    
    /**
     * Builds a 3D flip between two views.
     * 
     * @param view1    The first {@link View}.
     * @param view2    The second {@link View}.
     * @param centerX  The center point (X).
     * @param centerY  The center point (Y).
     * @param forward  The direction of the flip. TRUE - FRONT_TO_BACK),
     *                     (FALSE - BACK_TO_FRONT).
     */
    public Flip3dAnimation(
            final View view1, final View view2, final int centerX, final int centerY, final boolean forward) {
        mView1 = view1;
        mView2 = view2;
        
        mCenterX = centerX;
        mCenterY = centerY;
        
        mForward = forward;
        
        // The full half turn takes 750 ms. Fill-after keeps the last frame's transform on the view
        // once the animation ends.
        setDuration(DURATION);
        setFillAfter(true);
    }
    
    @Override
    public void initialize(
                           final int width, final int height, final int parentWidth, final int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The camera is created here, so applyTransformation depends on the framework calling
        // initialize before the first frame.
        mCamera = new Camera();
    }
    
    @Override
    protected void applyTransformation(final float interpolatedTime, final Transformation t) {
        // Animate along the Y-axis at most half way around a circle, and
        // re-orient the camera during the animation. Note that we do this about
        // the "vision plane" at which the X-Y of the view lay on.
        final double halfwayRadians = Math.PI * interpolatedTime;
        // This reduces to 180 * interpolatedTime, so 0.25 gives 45 degrees and 0.5 gives 90.
        float degrees = (float) (HALF_CIRCLE * halfwayRadians / Math.PI);
        
        // We want to swap out the back end of the coin at the half-way mark -
        // otherwise it would look like we were flipping back at the end.
        if (interpolatedTime >= ANIMATION_MIDPOINT) {
            // The second half is shifted by -180 so it runs from -90 back to 0. At 0.75 this gives
            // -45, and the incoming view ends face-on instead of mirrored.
            degrees -= HALF_CIRCLE;
            // The flag makes the swap run once per instance. Nothing in this class clears it, so a
            // reused instance will not swap again.
            if (!mVisibilitySwapped) {
                if (mForward) {
                    mView1.setVisibility(View.GONE);
                    mView2.setVisibility(View.VISIBLE);
                } else {
                    mView2.setVisibility(View.GONE);
                    mView1.setVisibility(View.VISIBLE);
                }
                mVisibilitySwapped = true;
            }
        }
        
        // Inverse the direction of the flip.
        if (!mForward) {
            // This mirrors the rotation so the backward flip turns the other way around the
            // Y-axis.
            degrees = -degrees;
        }
        
        // Apply the internally defined transformation.
        final Matrix matrix = t.getMatrix();
        // save/restore keeps each frame's translate and rotate from piling onto the previous
        // frame's.
        mCamera.save();
        
        // First translate along the Z-axis at a sinusoidal rate.
        mCamera.translate(0.0f, 0.0f, (float) (TRANSFORMATION_DEGREES * Math.sin(halfwayRadians)));
        
        // The depth added above is 310 * sin(PI * t). It is 0 at both ends and 310 at the
        // midpoint, where the view is edge-on.
        mCamera.rotateY(degrees);
        mCamera.getMatrix(matrix);
        mCamera.restore();
        
        // Translate to position objects at the right location!
        matrix.preTranslate(-mCenterX, -mCenterY);
        // Together with the preTranslate above, this makes the view turn about (mCenterX,
        // mCenterY) rather than its top-left corner.
        matrix.postTranslate(mCenterX, mCenterY);
    }
}
