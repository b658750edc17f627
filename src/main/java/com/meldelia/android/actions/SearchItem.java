package com.meldelia.android.actions;

import android.app.Activity;
import android.view.View;

/**
 * Search action.
 */
public class SearchItem extends ActionItem {

    /**
     * Constructor.
     * 
     * @param drawable Drawable ID.
     * @param text1 Text 1 string ID.
     * @param text2 Text 2 string ID.
     */
    public SearchItem(int drawable, int text1, int text2) {
        super(drawable, text1, text2, new SearchClickListener());
    }

    /**
     * Search click listener.
     */
    protected static final class SearchClickListener implements View.OnClickListener {
        /**
         * The view's context is cast to Activity, so this item only works in a view whose context
         * is an Activity. Otherwise it throws ClassCastException.
         */
        @Override
        public void onClick(final View v) {
            ((Activity) v.getContext()).onSearchRequested();
        }
    }
}
