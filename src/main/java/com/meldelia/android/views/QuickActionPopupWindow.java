/*
 * Shows a popup of quick actions next to an anchor view. The constructor inflates a grid layout
 * and attaches the caller's actions layout to its actions container. showLikeQuickAction then
 * measures that content, places it against the anchor's vertical midpoint, and picks the matching
 * bubble background and grow animation. Subclasses can add more action layouts to the same
 * container, and any touch outside the popup closes it.
 */
package com.meldelia.android.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.meldelia.android.app.R;

/**
 * A Popup window presenting quick-actions.
 */
public class QuickActionPopupWindow {

    /**
     * Anchor view.
     */
    protected final View mAnchor;

    /**
     * The action grid view.
     */
    protected ViewGroup mActions;

    /**
     * The root layout.
     */
    protected View mRoot;

    /**
     * The popup window.
     */
    private final PopupWindow mWindow;

    /**
     * Default constructor.
     *
     * @param anchor
     *            Anchor view
     * @param layoutActions
     *            the actions layout resource
     */
    public QuickActionPopupWindow(final View anchor, final int layoutActions) {
        mAnchor = anchor;

        final Context context = anchor.getContext();

        final PopupWindow window = new PopupWindow(context);
        mWindow = window;

        // The listener uses the local window, since the final field is not yet usable in the
        // anonymous class. An outside touch dismisses the popup and consumes the event; other
        // touches pass through.
        mWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                final boolean handled;

                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    window.dismiss();
                    handled = true;
                } else {
                    handled = false;
                }
                return handled;
            }
        });

        mRoot = View.inflate(context, R.layout.popup_grid_layout, null);
        // Because a root is given, the inflated layout is attached to the actions container, and
        // the return value is that container, not the layout's own top view.
        mActions = (ViewGroup) View.inflate(context, layoutActions,
                (ViewGroup) mRoot.findViewById(R.id.actions));

        mWindow.setContentView(mRoot);
    }

    /**
     * Dismiss any popup windows.
     */
    public final void dismiss() {
        mWindow.dismiss();
    }

    /**
     * Show the quick-action popup window.
     */
    public final void showLikeQuickAction() {

        mWindow.setBackgroundDrawable(new BitmapDrawable());
        mWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        mWindow.setTouchable(true);
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);

        mWindow.setContentView(mRoot);

        final int[] location = new int[2];
        mAnchor.getLocationOnScreen(location);

        // The content is measured before it is shown so that its height can be used to place it.
        mRoot.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final int rootHeight = mRoot.getMeasuredHeight();

        // Example: anchor top 600, height 100, content height 300 gives yPos 350. If the available
        // height is 1000, 350 is below 500, so the popup starts at the midpoint (650) and grows
        // downward. With anchor top 1200, yPos 950 keeps the popup above, ending at the midpoint.
        final int yPos = location[1] + (mAnchor.getHeight() / 2) - rootHeight;
        final int yPosFull;
        if (yPos < (mWindow.getMaxAvailableHeight(mAnchor) / 2)) {
            yPosFull = location[1] + (mAnchor.getHeight() / 2);

            mWindow.setAnimationStyle(R.style.Animations_GrowFromTop);

            mRoot.setBackgroundResource(R.drawable.quickaction_popup_bubble_alt);
        } else {
            yPosFull = yPos;

            mRoot.setBackgroundResource(R.drawable.quickaction_popup_bubble);

            mWindow.setAnimationStyle(R.style.Animations_GrowFromBottom);
        }

        // x is 0 with right gravity, so the popup sits against the right edge.
        mWindow.showAtLocation(mAnchor, Gravity.RIGHT | Gravity.TOP, 0, yPosFull);
    }

    /**
     * Set the layout of the actions, from a layout resource.
     *
     * @param layout
     *            the layout resource
     * @return the custom layout
     */
    protected final ViewGroup setActionsLayout(final int layout) {
        // Each call adds another layout to the same container and returns that container.
        return (ViewGroup) View.inflate(mRoot.getContext(), layout,
                (FrameLayout) mRoot.findViewById(R.id.actions));
    }

    /**
     * Set the layout of the actions, from a pre-inflated view.
     *
     * @param view
     *            the custom action layout
     */
    protected final void setActionsLayout(final View view) {
        final FrameLayout actionsBucket = (FrameLayout) mRoot.findViewById(R.id.actions);
        actionsBucket.addView(view);
    }
}
