package com.meldelia.android.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Abstract class that re-applies the background of the root view after a configuration change.
 * 
 */
public abstract class RotatingBackgroundActivity extends Activity
        implements ViewTreeObserver.OnPreDrawListener {

    /**
     * Called only when the activity handles configuration changes itself. Final, so subclasses
     * supply IDs instead of overriding.
     */
    @Override
    public final void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final View rootView = findViewById(getRootViewId());
        // The background is reapplied just before the next draw, once the new layout is in place.
        rootView.getViewTreeObserver().addOnPreDrawListener(this);
    }

    /**
     * Return the resource ID for the background.
     * 
     * @return the drawable resource ID to set against the target view in the layout.
     */
    protected abstract int getBackgroundResourceId();
    
    /**
     * Return the ID of the view that we're re-setting the background resource on.
     * 
     * @return View id for the root layout.
     */
    protected abstract int getRootViewId();

    @SuppressWarnings("deprecation")
    @Override
    public final boolean onPreDraw() {
        final View rootView = findViewById(getRootViewId());
        // getDrawable(int) and setBackgroundDrawable are both deprecated, hence the suppression.
        rootView.setBackgroundDrawable(getResources().getDrawable(getBackgroundResourceId()));
        // Removed after one call, so the background is set once per configuration change.
        // Returning true lets the draw proceed.
        rootView.getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
    }

}
