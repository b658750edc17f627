package com.meldelia.android.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

/**
 * Simply displays a layout consisting of different descriptions on how to play.
 */
public final class HowToPlayActivity extends AnalyticsActivity {
    @Override
    public boolean onSearchRequested() {
        startActivity(SearchActivity.getIntentForPlaces(this));
        return true;
    }

    /**
     * Opens the game's web site.
     * 
     * @param view the clicked view
     */
    public void onMeldeliaSiteLinkClicked(final View view) {
        // Public with a single View parameter so a layout onClick attribute can call it. Whatever
        // app handles ACTION_VIEW opens the URL.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://hunt-game.example/"));
        startActivity(intent);
    }

    @Override
    protected String getAnalyticsEventName() {
        return "/settings/how_to_play";
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.how_to_play);
    }
}
