package com.meldelia.android.views;

import android.view.View;

/**
 * The listener for {@link ChallengeCard} action callbacks.
 */
public interface ChallengeCardActionListener {

    /**
     * Called if the action button is clicked.
     * 
     * @param view The clicked view.
     */
    void onAnswerClicked(View view);

    /**
     * Called if the media button is clicked.
     * 
     * @param view The clicked view.
     */
    void onMediaClicked(View view);

}
