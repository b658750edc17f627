package com.meldelia.android.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.meldelia.android.app.R;

/**
 * Various view utilities that are shared across activities, such as animate-to-gone.
 */
public final class ViewUtils {
    private ViewUtils() {
        throw new AssertionError(); // Shouldn't be instantiated.
    }

    /**
     * Animate any view to visibility level Gone.
     * 
     * @param view the instance of {@link View} to animate.
     * @param animId the ID of the animation to use when transitioning to gone.
     */
    public static void animateToGone(final View view, final int animId) {

        // A parent keeps drawing a child while it has an animation, so the view still animates out
        // after being set to GONE. Its layout space is freed immediately.
        final Animation animation = AnimationUtils.loadAnimation(view.getContext(), animId);

        view.startAnimation(animation);
        view.setVisibility(View.GONE);
    }

    /**
     * Gets a list view separator.
     * 
     * @param context the view context.
     * @param strId the text string ID.
     * @return a text view to serve as a list separator.
     */
    public static TextView getSeparator(final Context context, final int strId) {

        // The root of list_separator must be a TextView or the cast throws. The view is not
        // attached, so the caller adds it.
        final TextView tv = (TextView) View.inflate(context, R.layout.list_separator, null);

        tv.setText(strId);
        return tv;
    }
}
