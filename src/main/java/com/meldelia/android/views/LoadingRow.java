package com.meldelia.android.views;

/**
 * A generic indicator to show on a thumbnail row to show that something is
 * loading.
 */
public interface LoadingRow {

    /**
     * Hide a loading indicator.
     */
    void hideLoading();

    /**
     * Show a loading progress indicator.
     */
    void showLoading();

}
