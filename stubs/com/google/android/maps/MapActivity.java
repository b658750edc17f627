/*
 * Stand-in for the Google Maps add-on's MapActivity: the base of screens that show a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * An activity that shows a map.
 */
public abstract class MapActivity extends Activity {

    /**
     * @return whether the map shows a route.
     */
    protected abstract boolean isRouteDisplayed();
}
