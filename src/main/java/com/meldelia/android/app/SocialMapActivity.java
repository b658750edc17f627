package com.meldelia.android.app;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.meldelia.android.models.Place;
import com.meldelia.android.models.StreamItem;
import com.meldelia.android.resources.StreamItemResource;
import com.meldelia.android.tasks.WeakAsyncApiTask;
import com.meldelia.android.util.HashMapUtils;
import com.meldelia.android.views.DrawableSafeMyLocationOverlay;

import java.util.ArrayList;

/**
 * Shows a map with pictures of people's recent activity.
 */
public final class SocialMapActivity extends AnalyticsMapActivity implements
        SeekBar.OnSeekBarChangeListener {
    /**
     * Index into the {@link ViewSwitcher} where the slider control should be displayed.
     */
    private static final int CONTROL_SWITCHER_INDEX_SLIDER = 1;

    /**
     * Index into the {@link ViewSwitcher} where the loading indicator should be displayed.
     */
    private static final int CONTROL_SWITCHER_INDEX_LOADER = 0;

    /**
     * Latitude span in µ° to zoom to.
     */
    private static final int LATITUDE_ZOOM_SPAN_E6 = 125000;

    /**
     * Default hours ago slider maximum.
     */
    private static final int HOURS_AGO_DEFAULT = 12;

    /**
     * Task to execute on the background thread to fetch {@link StreamItem}s.
     */
    private static final class AsyncFindStreamItemsTask extends
    WeakAsyncApiTask<Void, Void, ArrayList<StreamItem>, SocialMapActivity> {

        /**
         * @param activity activity associated with this task.
         */
        public AsyncFindStreamItemsTask(final SocialMapActivity activity) {
            super(activity);
        }

        @Override
        protected void afterErrorDialogDismissed(final SocialMapActivity activity) {
            // Failing to load the stream items leaves nothing to show, so dismissing the error
            // dialog closes the map.
            activity.finish();
        }

        @Override
        protected ArrayList<StreamItem> doApiCall(final SocialMapActivity activity,
                final Void[] params) {
            // Runs on the task's background thread; the result reaches the activity only through
            // handleResult.
            return new StreamItemResource(activity).findLatestOnly();
        }

        @Override
        protected void handleResult(final SocialMapActivity activity,
                final ArrayList<StreamItem> result) {

            // A fresh load re-centers the map, unlike a list retained across a configuration
            // change.
            activity.populateView(result, true);
            activity.mLocalyticsSession.tagEvent("Social Map - Loaded",
                    HashMapUtils.newBucketedMap("stream items count", result.size()));
        }
    }

    /**
     * The hours-ago max.
     */
    private int mHoursAgoMax = HOURS_AGO_DEFAULT;

    /**
     * The overlay with pictures of people's activity.
     */
    private SocialMapOverlay mOverlay;

    /**
     * The text view describing the current hours-ago setting.
     */
    private TextView mSeekbarStatus;

    /**
     * The current {@link StreamItem}s for our overlay.
     */
    private ArrayList<StreamItem> mStreamItems;

    /**
     * The one and only location overlay.
     */
    private DrawableSafeMyLocationOverlay mMyLocationOverlay;

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.social_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
        case R.id.refresh:
            // The view argument is disregarded, so null is passed.
            onTitleRefreshClicked(null);
            break;
        case R.id.search:
            onSearchRequested();
            break;
        default:
            handled = false;
            break;
        }

        return handled;
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Zero hours ago? You're kidding me, right?
        mHoursAgoMax = progress + 1;
        // Progress 0 gives one hour and the singular label; any other progress, e.g. 11, gives 12
        // hours and the plural label.
        if (mHoursAgoMax == 1) {
            mSeekbarStatus.setText(getString(R.string.social_map_time_label_singular));
        } else {
            mSeekbarStatus.setText(getString(R.string.social_map_time_label_plural, mHoursAgoMax));
        }

        // The slider is created before the overlay.
        if (null != mOverlay) {
            mOverlay.setHoursAgoMax(mHoursAgoMax);
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Keeps the loaded items across a configuration change so loadResults can skip the fetch.
        // This is null until a load has finished, so a restart during loading fetches again.
        return mStreamItems;
    }

    @Override
    public boolean onSearchRequested() {
        startActivity(SearchActivity.getIntentForPeople(this));

        return true;
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {}

    /**
     * Starts a repoll.
     *
     * @param view disregarded.
     */
    public void onTitleRefreshClicked(final View view) {
        new AsyncFindStreamItemsTask(this).execute();
        final ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.social_map_controls);

        // switch to the loading graphic
        if (switcher.getDisplayedChild() != CONTROL_SWITCHER_INDEX_LOADER) {
            switcher.showNext();
        }
    }

    @Override
    protected String getAnalyticsEventName() {
        return "/social_map";
    }

    @Override
    protected boolean isRouteDisplayed() {
        // No route is ever drawn on this map.
        return false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_map_activity);

        final SeekBar seekbar = (SeekBar) findViewById(R.id.time_window_slider);
        mSeekbarStatus = (TextView) findViewById(R.id.time_window_status);

        seekbar.setOnSeekBarChangeListener(this);
        // Progress 11 maps to the 12-hour default.
        seekbar.setProgress(HOURS_AGO_DEFAULT - 1); // show all pins
        // Called directly so the label is set even if setProgress reports no change. mOverlay is
        // still null here, which onProgressChanged tolerates.
        onProgressChanged(seekbar, HOURS_AGO_DEFAULT - 1, false);

        final MapView map = (MapView) findViewById(R.id.map);
        map.setClickable(true);
        map.setBuiltInZoomControls(true);

        mMyLocationOverlay = new DrawableSafeMyLocationOverlay(this, map);

        // add a single overlay that marks the user's current location
        map.getOverlays().add(mMyLocationOverlay);
        // The location overlay shows position only, not heading.
        mMyLocationOverlay.disableCompass();

        loadResults();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location updates run only while the activity is resumed; onResume turns them back on.
        mMyLocationOverlay.disableMyLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMyLocationOverlay.enableMyLocation();
    }

    @Override
    protected void onDestroy() {
        if (null != mOverlay) {
            mOverlay.close();
        }
        super.onDestroy();
    }

    /**
     * Create the image overlay on the {@link MapView}.
     *
     * @param streamItems the {@link StreamItem}s to display.
     * @param changeCenter whether or not we should change the center of the map.
     */
    protected void populateView(final ArrayList<StreamItem> streamItems, final boolean changeCenter) {
        mStreamItems = streamItems;

        final MapView map = (MapView) findViewById(R.id.map);

        // Create the photo overlay, in place of the one before.
        if (null != mOverlay) {
            mOverlay.close();
        }
        map.getOverlays().remove(mOverlay);
        mOverlay = new SocialMapOverlay(streamItems, map, mHoursAgoMax);
        final ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.social_map_controls);

        // Display the slider.
        if (switcher.getDisplayedChild() != CONTROL_SWITCHER_INDEX_SLIDER) {
            switcher.showNext();
        }

        // And let 'er rip.
        map.getOverlays().add(mOverlay);

        if (changeCenter) {
            // Null when there is no location fix yet.
            GeoPoint centerpoint = mMyLocationOverlay.getMyLocation();
            // default to some nearby place, if not located
            if (centerpoint == null && streamItems != null && streamItems.size() > 0) {
                // Falls back to the first item's place, when it has one; without either the map
                // keeps its current center.
                final Place p = mStreamItems.get(0).getPlace();
                if (p != null) {
                    centerpoint = p.getGeoPoint();
                }
            }

            if (centerpoint != null) {
                map.getController().setCenter(centerpoint);
            }
            // 125000 µ° is 0.125° of latitude; a longitude span of 0 leaves the zoom to the
            // latitude span.
            map.getController().zoomToSpan(LATITUDE_ZOOM_SPAN_E6, 0);
        }
    }

    /**
     * Loads results either from scratch or from an already-finished load.
     */
    private void loadResults() {
        @SuppressWarnings("unchecked")
        final ArrayList<StreamItem> retainedStreamItems = (ArrayList<StreamItem>)
        getLastNonConfigurationInstance();
        // Null on first launch, or when a configuration change came before any load finished.
        if (null == retainedStreamItems) {
            new AsyncFindStreamItemsTask(this).execute();
        } else {
            populateView(retainedStreamItems, false);
        }
    }
}
