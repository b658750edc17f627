package com.meldelia.android.actions;

import android.view.View;

/**
 * Base class for Action Items tied to a specific view.
 */
public class ActionItem {
    /**
     * Drawable id.
     */
    public int drawable;
    /**
     * Click listener.
     */
    public View.OnClickListener onClickListener;
    /**
     * Line 1 text.
     */
    public int text1;
    /**
     * Line 2 text.
     */
    public int text2;

    /**
     * Constructor.
     * 
     * @param theDrawable Drawable ID.
     * @param theText1 Text ID.
     * @param theText2 Text ID.
     * @param theOnClickListener ClickListener to execute when clicked.
     */
    public ActionItem(final int theDrawable, final int theText1, final int theText2,
            final View.OnClickListener theOnClickListener) {
        // Fields stay public and mutable. text1 and text2 hold string resource ids, not the text
        // itself, as InviteFriendsItem passes them.
        drawable = theDrawable;
        onClickListener = theOnClickListener;

        text1 = theText1;
        text2 = theText2;
    }
}
