package com.meldelia.android.views;

import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.meldelia.android.app.R;

/**
 * Shows a pop-up at the top or bottom of the screen anchored to a view.
 */
public final class TipsPopupWindow extends PopupWindow {
    /**
     * Thirds of the screen width. Anchor centers in the left third get LEFT gravity, the right
     * third RIGHT, and the middle CENTER.
     */
    private static final float SCREEN_LEFT_SIDE_PORTION = 0.3333333f;
    private static final float SCREEN_RIGHT_SIDE_PORTION = 0.6666667f;

    protected final View mAnchor;

    protected View mRoot;

    /**
     * Creates a tip popup anchored to the given view.
     * 
     * @param anchor The view to anchor the popup to.
     * @param tipStringResourceId The string resource of the tip to show in the popup.
     */
    public TipsPopupWindow(final View anchor, final int tipStringResourceId) {
        super(anchor.getContext());
        mAnchor = anchor;

        // Inflated without a parent because it becomes the popup's content view.
        mRoot = View.inflate(mAnchor.getContext(), R.layout.popup_dashboard_tip, null);

        final TextView text = (TextView) mRoot.findViewById(R.id.tip_text);
        text.setText(tipStringResourceId);

        setContentView(mRoot);

        final View button = mRoot.findViewById(R.id.tip_close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });

        setContentView(mRoot);
        // Touchable but neither focusable nor outside-touchable; the close button's click is the
        // only dismissal set up here.
        setTouchable(true);
        setFocusable(false);
        setOutsideTouchable(false);
        setBackgroundDrawable(new BitmapDrawable());
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Displays the pop-up anchored to the designated {@link View}.
     */
    public void showPopup() {
        final int[] location = new int[2];
        mAnchor.getLocationOnScreen(location);

        // Measured before showing, since the above-anchor position needs the measured height.
        mRoot.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int yPosition;

        final int anchorCenterX = location[0] + (mAnchor.getWidth() / 2);
        final int xGravity = getHorizontalGravity(anchorCenterX);

        final DisplayMetrics metrics = mAnchor.getContext().getResources().getDisplayMetrics();
        // An anchor whose top is in the upper half of the screen gets the popup below it,
        // otherwise above. Below subtracts the anchor's bottom padding; above makes the popup's
        // bottom meet the anchor's top.
        final boolean belowButton = location[1] < (metrics.heightPixels / 2);

        if (belowButton) {
            // anchors below the anchor view
            yPosition = location[1] + mAnchor.getHeight() - mAnchor.getPaddingBottom();
            setAnimationStyle(R.style.Animations_GrowFromTop);

            if (xGravity == Gravity.LEFT) {
                mRoot.setBackgroundResource(R.drawable.dashboard_tip_bubble_below_left);
            } else if (xGravity == Gravity.RIGHT) {
                mRoot.setBackgroundResource(R.drawable.dashboard_tip_bubble_below_right);
            } else {
                mRoot.setBackgroundResource(R.drawable.dashboard_tip_bubble_below_center);
            }

        } else {
            // anchors above the anchor view
            yPosition = location[1] - mRoot.getMeasuredHeight();
            setAnimationStyle(R.style.Animations_GrowFromBottom);

            if (xGravity == Gravity.LEFT) {
                mRoot.setBackgroundResource(R.drawable.dashboard_tip_bubble_above_left);
            } else if (xGravity == Gravity.RIGHT) {
                mRoot.setBackgroundResource(R.drawable.dashboard_tip_bubble_above_right);
            } else {
                mRoot.setBackgroundResource(R.drawable.dashboard_tip_bubble_above_center);
            }

        }

        // The x offset is 0, so gravity alone puts the popup at the left, center or right,
        // matching the bubble variant picked above.
        showAtLocation(mAnchor, Gravity.NO_GRAVITY | Gravity.TOP | xGravity, 0, yPosition);
    }

    /**
     * Determine the horizontal position of the popup window based on the x value of the anchors
     * center position.
     * 
     * @param anchorCenterX The center x position of the anchored view.
     * @return The horizontal gravity of the popup window.
     */
    private int getHorizontalGravity(final int anchorCenterX) {
        // Both bounds are inclusive. At 720 px the cutoffs are just under 240 and just over 480,
        // so a center at 240 is CENTER and 481 is RIGHT.
        final int width = mAnchor.getContext().getResources().getDisplayMetrics().widthPixels;

        if (anchorCenterX <= (width * SCREEN_LEFT_SIDE_PORTION)) {
            return Gravity.LEFT;
        } else if (anchorCenterX >= (width * SCREEN_RIGHT_SIDE_PORTION)) {
            return Gravity.RIGHT;
        } else {
            return Gravity.CENTER;
        }
    }
}
