/*
 * Robolectric tests cover the places list the user reaches from the dashboard. giveFix sets the
 * device location, DeviceGeocoder supplies the addresses, and openPlaces follows the dashboard's
 * places button and waits for five Place rows. Tests then trigger refreshes, a flag,
 * getting-started rows and missing location providers. After each, they wait for the list to empty
 * and to reload, or for its rows to change. placeNames counts only Place rows, so action rows
 * mixed into the list are ignored.
 */
package com.meldelia.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.meldelia.android.actions.ActionItem;
import com.meldelia.android.actions.FacebookFriendsItem;
import com.meldelia.android.models.Place;
import com.meldelia.android.shadows.DeviceGeocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The places near the user.
 */
public class PlacesTest extends StandInTestBase {

    /** Near the lighthouse, between the mill park and the square. */
    static final double LAT = 42.3406;
    /**
     * Rounded to two decimals, these give "42.34, -71.07", the text shown when no address is
     * known.
     */
    static final double LNG = -71.0680;

    /**
     * Skips every non-Place row, so indices into this list are not adapter positions.
     */
    private static List<String> placeNames(final ListAdapter adapter) {
        final List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Place) {
                names.add(((Place) adapter.getItem(i)).name);
            }
        }
        return names;
    }

    /**
     * Opens the places from the dashboard, back on it with a fix known, and waits for them.
     */
    private PlacesPage openPlaces() {
        final MainTabActivity dashboard = Robolectric.buildActivity(MainTabActivity.class)
                .setup().pause().resume().get();
        dashboard.findViewById(R.id.home_btn_places).performClick();
        // The intent the places button started is handed to a newly built PlacesPage, as the
        // system would start it.
        final Intent intent = shadowOf(dashboard).getNextStartedActivity();
        final PlacesPage places = Robolectric.buildActivity(PlacesPage.class, intent).setup()
                .get();
        waitUntil(() -> placeNames(places.getListAdapter()).size() == 5);
        return places;
    }

    @Test
    public void placesFromTheDashboardListFavouritesThenNearbyNearestFirstNearTheAddress() {
        signInAsAda();
        giveFix(LAT, LNG);
        final Address address = new Address(Locale.US);
        address.setAddressLine(0, "5 Harbor Street");
        address.setLocality("Boston");
        address.setAdminArea("MA");
        final List<Address> addresses = new ArrayList<Address>();
        addresses.add(address);
        DeviceGeocoder.setAddresses(addresses);

        final PlacesPage places = openPlaces();
        // The default of -1 tells a missing extra apart from the 0 set because the fix was known
        // before the page opened.
        assertEquals(0, places.getIntent().getLongExtra("waited_for_location", -1));
        assertEquals(List.of("Harbor Lighthouse", "Old Mill Park", "Lantern Square",
                "Copper Kettle Cafe", "Riverside Gallery"), placeNames(places.getListAdapter()));
        final TextView near = (TextView) places.findViewById(R.id.near_location);
        // The address line, locality and admin area are joined as "5 Harbor Street, Boston MA".
        waitUntil(() -> "5 Harbor Street, Boston MA".equals(near.getText().toString()));
    }

    @Test
    public void withoutAnAddressTheCoordinatesShowAndRefreshComesByMenuTitleAndShake() {
        signInAsAda();
        giveFix(LAT, LNG);
        final ShadowSensorManager sensors = shadowOf((SensorManager) mApp.getSystemService(
                Context.SENSOR_SERVICE));
        // The accelerometer is added before the page opens so that the page finds it when it looks
        // for sensors.
        final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        final PlacesPage places = openPlaces();
        assertEquals("42.34, -71.07", ((TextView) places.findViewById(R.id.near_location))
                .getText().toString());

        places.onOptionsItemSelected(new RoboMenuItem(R.id.places_refresh));
        // A refresh empties the list at once, before the reload; the same holds for the title
        // button and the shake below.
        assertTrue(placeNames(places.getListAdapter()).isEmpty());
        waitUntil(() -> placeNames(places.getListAdapter()).size() == 5);

        places.onTitleRefreshClicked(null);
        assertTrue(placeNames(places.getListAdapter()).isEmpty());
        waitUntil(() -> placeNames(places.getListAdapter()).size() == 5);

        // A strong reading on x alongside gravity on z is sent to every registered listener, and
        // the page treats it as a shake.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                new float[] {30, 0, 9.8f}).build());
        assertTrue(placeNames(places.getListAdapter()).isEmpty());
        waitUntil(() -> placeNames(places.getListAdapter()).size() == 5);
    }

    @Test
    public void withoutAProviderTheSettingsOpenAndAFixAfterLeavingAndComingBackIsTaken() {
        signInAsAda();
        final ShadowLocationManager device = shadowOf((LocationManager) mApp.getSystemService(
                Context.LOCATION_SERVICE));
        // With both providers off, the page asks to open the location settings in a dialog.
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        final ActivityController<PlacesPage> page = Robolectric.buildActivity(PlacesPage.class)
                .setup();
        final PlacesPage places = page.get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        // Idling the main looper runs the work posted by the button click before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS",
                shadowOf(places).getNextStartedActivity().getAction());

        // Back from the settings with GPS on, the page waits for a fix; the user leaves and comes
        // back before one arrives.
        page.pause();
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        page.resume().pause().resume();
        giveFix(LAT, LNG);
        assertTrue(!places.needsLocation());
        places.onOptionsItemSelected(new RoboMenuItem(R.id.places_refresh));
        waitUntil(() -> placeNames(places.getListAdapter()).size() == 5);
    }

    @Test
    public void flaggingAPlaceSendsTheChosenFlagAndSaysSo() {
        signInAsAda();
        giveFix(LAT, LNG);
        final PlacesPage places = openPlaces();
        // Index among Place rows only; the loop below turns it into an adapter position.
        final int row = placeNames(places.getListAdapter()).indexOf("Old Mill Park");
        int position = 0;
        // seen counts Place rows, and the loop increments position after each check, so the last
        // Place counted sits at position - 1. Example: for rows [action, Place, Place] and row 1,
        // the loop stops with position 3, giving placeRow 2.
        for (int seen = -1; seen < row; position++) {
            if (places.getListAdapter().getItem(position) instanceof Place) {
                seen++;
            }
        }
        final int placeRow = position - 1;
        // The menu item's getMenuInfo carries the row's position, as a long press on that row
        // would.
        places.onContextItemSelected(new RoboMenuItem(2) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, placeRow, 0);
            }
        });
        // Picks the second entry of the flag dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitUntil(() -> mApp.getString(R.string.global_flag_successful).equals(
                ShadowToast.getTextOfLatestToast()));
        // The refreshed list leaves the flagged place out.
        waitUntil(() -> placeNames(places.getListAdapter()).size() == 4);
        assertTrue(!placeNames(places.getListAdapter()).contains("Old Mill Park"));
    }

    @Test
    public void gettingStartedRowsOpenTheirScreensAndGoOnceDone() {
        signInAsAda();
        giveFix(LAT, LNG);
        final PlacesPage places = openPlaces();
        final ListAdapter adapter = places.getListAdapter();
        // Row 1 is the Facebook friends prompt while its preference is unset, and row 2 opens the
        // profile to upload a photo.
        assertTrue(adapter.getItem(1) instanceof FacebookFriendsItem);
        ((ActionItem) adapter.getItem(1)).onClickListener.onClick(places.getListView());
        assertEquals(FacebookFriendsActivity.class.getName(), shadowOf(places)
                .getNextStartedActivity().getComponent().getClassName());
        ((ActionItem) adapter.getItem(2)).onClickListener.onClick(places.getListView());
        final Intent photo = shadowOf(places).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), photo.getComponent().getClassName());
        assertTrue(photo.getBooleanExtra("profile_upload_photo", false));

        // Turning the preference off and restarting rebuilds the rows, so row 1 becomes another
        // ActionItem instead of the Facebook prompt.
        Preferences.setBoolean(mApp, "show_getting_started_find_facebook_friends", false);
        places.onRestart();
        assertTrue(places.getListAdapter().getItem(1) instanceof ActionItem);
        assertTrue(!(places.getListAdapter().getItem(1) instanceof FacebookFriendsItem));
    }
}
