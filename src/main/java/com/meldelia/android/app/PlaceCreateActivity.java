package com.meldelia.android.app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.meldelia.android.location.LocationAccepter;
import com.meldelia.android.location.LocationObserver;
import com.meldelia.android.models.Place;
import com.meldelia.android.resources.PlaceResource;
import com.meldelia.android.tasks.WeakAsyncApiTask;
import com.meldelia.android.util.GeoUtils;
import com.meldelia.android.views.DrawableSafeMyLocationOverlay;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * An activity that allows users to create a new {@link Place} by entering various pieces information, including
 * auto-populating as many fields as possible.
 * <p/>
 * Users will be shown a form of editable address fields, auto-populated from their current location using reverse
 * geocoding.
 */
public final class PlaceCreateActivity extends AnalyticsMapActivity implements DialogInterface.OnClickListener,
        LocationAccepter, TextView.OnEditorActionListener {

    /**
     * Index of the city field.
     */
    private static final short CITY_INDEX = 2;

    /**
     * The default zoom level to use.
     */
    private static final int DEFAULT_ZOOM_LEVEL = 16;

    /**
     * Index of the latitude field.
     */
    private static final short LATITUDE_INDEX = 6;

    /**
     * Index of the longitude field.
     */
    private static final short LONGITUDE_INDEX = 7;

    /**
     * The minimum accuracy (in meters) to accept when using geocoded address data to fill in on the form.
     */
    private static final double MINIMUM_ACCURACY_FOR_ADDRESS = 100.0;

    /**
     * Index of the name field.
     */
    private static final short NAME_INDEX = 0;

    /**
     * Index of the phone field.
     */
    private static final short PHONE_INDEX = 5;

    /**
     * Index of the postal code field.
     */
    private static final short POSTAL_CODE_INDEX = 4;

    /**
     * Index of the state field.
     */
    private static final short STATE_INDEX = 3;

    /**
     * Index of the street address field.
     */
    private static final short STREET_ADDRESS_INDEX = 1;

    /**
     * Our Log tag.
     */
    protected static final String TAG = PlaceCreateActivity.class.getName();

    /**
     * The user's current location.
     */
    private Location mLocation;

    /**
     * The {@link LocationObserver} that will receive callbacks from {@link MeldeliaApplication}.
     */
    private LocationObserver mLocationObserver;

    /**
     * The {@link MapView} from the resource layout.
     */
    private MapView mMapView;

    /**
     * The {@link DrawableSafeMyLocationOverlay} that will display the user's current location.
     */
    private DrawableSafeMyLocationOverlay mMyLocationOverlay;

    /**
     * The progress dialog to show while creating the place.
     */
    protected ProgressDialog mProgressDialog;

    @Override
    public boolean needsLocation() {
        // Returns true until the first non-null location is stored. mLocation is never cleared
        // here, so after that it stays false.
        return (null == mLocation);
    }

    /**
     * Creates the new place and finishes the activity, launching the new place activity.
     * 
     * @param view unused.
     */
    public void onAddPlaceClicked(final View view) {
        final String loading = this.getResources().getString(R.string.global_adding);
        mProgressDialog = ProgressDialog.show(this, loading, loading);

        // A location must already have been received, because the coordinates are read from it.
        // The local copy makes both reads use the same Location.
        final Location l = mLocation;

        // The argument order must match the *_INDEX constants read in doApiCall: name 0, street 1,
        // city 2, state 3, postal code 4, phone 5, latitude 6, longitude 7.
        new AsyncCreatePlaceTask(this).execute(((EditText) findViewById(R.id.name)).getText().toString(),
                ((EditText) findViewById(R.id.street_address)).getText().toString(),
                ((EditText) findViewById(R.id.city)).getText().toString(),
                ((EditText) findViewById(R.id.state)).getText().toString(),
                ((EditText) findViewById(R.id.postal_code)).getText().toString(),
                ((EditText) findViewById(R.id.phone)).getText().toString(), String.valueOf(l.getLatitude()),
                String.valueOf(l.getLongitude()));
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Any button on the dialog finishes the activity.
        finish();
    }

    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        boolean result = false;

        // Soft-keyboard actions arrive with a null event. A hardware Enter sends both down and up
        // events, so acting only on ACTION_DOWN submits once.
        if (null == event || KeyEvent.ACTION_DOWN == event.getAction()) {
            onAddPlaceClicked(v);
            result = true;
        }

        return result;
    }

    @Override
    public void onLocationReceived(final Location location) {
        // A null location is ignored, which leaves the loading dialog showing.
        if (null != location) {
            mLocation = location;

            // Center the map on the new location.
            mMapView.getController().setCenter(GeoUtils.getGeoPoint(location));

            // Dismiss the progress dialog.
            if (null != mProgressDialog && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            // Reverse-geocode the location and populate the autocomplete
            // fields. This is only called /once/, because we've got the
            // guard in needsLocation(), so the autocomplete fields will be
            // editable after this point.
            new AsyncAddressLookupTask(this).execute(location);
        }
    }

    @Override
    public void onLocationTimeout() {
        // Nothing to do here.
    }

    /**
     * Populates the address fields with information from the specified address.
     * 
     * @param a the address to use to populate the fields
     */
    protected void fillAddressFields(final Address a) {
        // A null address, from a failed lookup or no results, leaves every field untouched.
        if (null != a) {
            final Location l = mLocation;

            // The street line is filled only when the fix reports an accuracy under 100 m. For
            // example, 40 m fills it, while 150 m or no accuracy leaves it for the user. City,
            // state, postal code and phone are filled regardless.
            if (l.hasAccuracy()) {
                final double accuracy = l.getAccuracy();

                if (accuracy < PlaceCreateActivity.MINIMUM_ACCURACY_FOR_ADDRESS) {
                    ((EditText) this.findViewById(R.id.street_address)).setText(StringUtils.trimToEmpty(a
                            .getAddressLine(0)));
                }
            }

            ((EditText) this.findViewById(R.id.city)).setText(StringUtils.trimToEmpty(a.getLocality()));
            ((EditText) this.findViewById(R.id.state)).setText(StringUtils.trimToEmpty(a.getAdminArea()));
            ((EditText) this.findViewById(R.id.postal_code)).setText(StringUtils.trimToEmpty(a.getPostalCode()));
            ((EditText) this.findViewById(R.id.phone)).setText(StringUtils.trimToEmpty(a.getPhone()));
        }
    }

    @Override
    protected String getAnalyticsEventName() {
        return "/places/new";
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        this.setContentView(R.layout.place_create);

        this.setTitle(R.string.place_create_title);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);

        ((EditText) this.findViewById(R.id.name)).setText(this.getIntent().getStringExtra("place_name"));
        ((EditText) this.findViewById(R.id.phone)).setOnEditorActionListener(this);

        mMapView = (MapView) this.findViewById(R.id.map);

        mMyLocationOverlay = new DrawableSafeMyLocationOverlay(this, mMapView);
        mMapView.setClickable(false);
        mMapView.getController().setZoom(DEFAULT_ZOOM_LEVEL);
        mMapView.getOverlays().add(mMyLocationOverlay);
        mMyLocationOverlay.disableCompass();

        // The observer is seeded with the application's last known location.
        mLocationObserver = new LocationObserver(this,
                ((MeldeliaApplication) this.getApplication()).getLastKnownLocation());

        // The loading dialog is shown only while no location has arrived. onLocationReceived
        // dismisses it.
        if (null == mLocation) {
            final String loading = this.getString(R.string.global_loading);
            mProgressDialog = ProgressDialog.show(this, loading, loading);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Remove the observer.
        ((MeldeliaApplication) this.getApplication()).removeLocationUpdates(mLocationObserver);
        // Paired with enableMyLocation in onResume, so location updates run only while the
        // activity is in the foreground.
        mMyLocationOverlay.disableMyLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Add the observer.
        ((MeldeliaApplication) this.getApplication()).requestLocationUpdates(mLocationObserver);
        mMyLocationOverlay.enableMyLocation();
    }

    /**
     * Creates the place, calling through on the UI thread to display the new place.
     */
    private static class AsyncCreatePlaceTask extends WeakAsyncApiTask<String, String, Place, PlaceCreateActivity> {

        /**
         * @param activity the activity to hold as a weak reference and pass to the callback methods.
         */
        public AsyncCreatePlaceTask(final PlaceCreateActivity activity) {
            super(activity);
        }

        @Override
        protected void afterError(final PlaceCreateActivity activity) {
            // On failure only the dialog is dismissed, so the form stays open with its input.
            activity.mProgressDialog.dismiss();
        }

        @Override
        protected Place doApiCall(final PlaceCreateActivity activity, final String[] params) {
            return new PlaceResource(activity).create(params[NAME_INDEX], params[STREET_ADDRESS_INDEX],
                    params[CITY_INDEX], params[STATE_INDEX], params[POSTAL_CODE_INDEX], params[PHONE_INDEX],
                    params[LATITUDE_INDEX], params[LONGITUDE_INDEX]);
        }

        @Override
        protected void handleResult(final PlaceCreateActivity activity, final Place place) {
            // On success the form is finished after opening the new place, so Back does not return
            // to it.
            activity.mProgressDialog.dismiss();
            activity.mLocalyticsSession.tagEvent("Places - Place Created");
            activity.startActivity(PlaceMinitabActivity.createIntentFor(activity, place));
            activity.finish();
        }
    }

    /**
     * Performs an asynchronous reverse-geocoding.
     */
    private static class AsyncAddressLookupTask extends
            WeakAsyncApiTask<Location, String, Address, PlaceCreateActivity> {

        /**
         * @param activity the activity to hold as a weak reference and pass to the callback methods.
         */
        public AsyncAddressLookupTask(final PlaceCreateActivity activity) {
            super(activity);
        }

        @Override
        protected Address doApiCall(final PlaceCreateActivity activity, final Location[] params) {
            final Location location = params[0];

            Address result = null;
            List<Address> addresses = null;

            try {
                // Asks for at most one result. An IOException is logged and yields null, which
                // fillAddressFields ignores.
                addresses = new Geocoder(activity).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (final IOException e) {
                Log.e(TAG, "Error reverse-geocoding " + location);
            }

            if (null != addresses && !addresses.isEmpty()) {
                result = addresses.get(0);
            }

            return result;
        }

        @Override
        protected void handleResult(final PlaceCreateActivity activity, final Address a) {
            activity.fillAddressFields(a);
        }
    }
}
