/*
 * Checks the app's location rules. A fix hours old does not verify a place. The application keeps
 * a fresh, accurate fix over a later, looser one and hides a fix outside its time threshold. An
 * observer that never gets a fix calls its accepter's timeout. Fixes go through Robolectric's
 * LocationManager shadow, and the main looper is drained after each one so listeners run before
 * the assertions.
 */
package com.meldelia.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ViewSwitcher;

import com.meldelia.android.app.MeldeliaApplication;
import com.meldelia.android.app.PlaceChallengesPage;
import com.meldelia.android.app.PlaceMinitabActivity;
import com.meldelia.android.app.R;
import com.meldelia.android.app.StandInTestBase;
import com.meldelia.android.models.Place;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The rules by which a location is taken, verified and waited for.
 */
public class LocationRulesTest extends StandInTestBase {

    /**
     * A GPS fix at fixed coordinates, with accuracy in metres and an age in milliseconds, set as
     * that much before now; fix(10, 0) is a fresh 10-metre fix.
     */
    private static Location fix(final double accuracy, final long age) {
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(42.3421);
        fix.setLongitude(-71.0661);
        fix.setAccuracy((float) accuracy);
        fix.setTime(System.currentTimeMillis() - age);
        return fix;
    }

    private void simulate(final Location fix) {
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
        // Idling the main looper runs the callbacks queued by the simulated fix, so the app has
        // seen it when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFixHoursOldDoesNotVerifyThePlace() throws Exception {
        signInAsAda();
        // 6 * 3600 * 1000 ms puts the fix six hours in the past.
        simulate(fix(10, 6 * 3600 * 1000L));
        // The place's point lies about 15 metres from the fix, inside its 150 radius, so the fix's
        // age is what sets the outcome here.
        final Place lighthouse = new Place(new JSONObject("{\"id\": 1, \"name\": \"Harbor"
                + " Lighthouse\", \"lat\": 42.342, \"lng\": -71.066, \"radius\": 150.0}"));
        final PlaceMinitabActivity place = Robolectric.buildActivity(PlaceMinitabActivity.class,
                PlaceMinitabActivity.createIntentFor(mApp, lighthouse)).setup().get();
        final ViewSwitcher footer = (ViewSwitcher) ((PlaceChallengesPage) place
                .getCurrentActivity()).findViewById(R.id.location_footer_switcher);
        // Passes once the location footer switcher shows its child at index 1.
        waitUntil(() -> footer.getDisplayedChild() == 1);
    }

    @Test
    public void theAppTakesAFreshAccurateFixOverALooserOneAndHidesAStaleOne() {
        final MeldeliaApplication app = (MeldeliaApplication) mApp;
        final TestAccepter accepter = Robolectric.buildActivity(TestAccepter.class).setup().get();
        // The observer starts with a fresh 10-metre fix and is registered with the application,
        // which then gets the simulated fixes.
        final LocationObserver observer = new LocationObserver(accepter, fix(10, 0));
        app.requestLocationUpdates(observer);

        // A ten-minute-old fix still becomes the last known location, checked to within a second,
        // yet lies outside the time threshold, so the threshold getter returns null.
        simulate(fix(10, 10 * 60 * 1000L));
        assertEquals(10 * 60 * 1000L, System.currentTimeMillis()
                - app.getLastKnownLocation().getTime(), 1000);
        assertNull(app.getLastKnownLocationInTimeThreshold());

        // A 10 m fix 1 s old, then a 200 m fix 0.5 s old: the newer but looser one does not
        // replace the accurate one, so the accuracy stays at 10.
        simulate(fix(10, 1000));
        simulate(fix(200, 500));
        assertEquals(10, app.getLastKnownLocationInTimeThreshold().getAccuracy(), 0);
        app.removeLocationUpdates(observer);
    }

    @Test
    public void anObserverWithoutAFixTimesOutAfterThirtySeconds() {
        final TestAccepter accepter = Robolectric.buildActivity(TestAccepter.class).setup().get();
        // Taken before the observer starts its timer, so that the wait it measures is whole.
        final long start = System.currentTimeMillis();
        // A null initial fix and no simulated one leave only the observer's timer to end the wait.
        new LocationObserver(accepter, null);
        // The 40000 ms limit passed to waitUntil must exceed TIMEOUT_THRESHOLD, or the wait gives
        // up first.
        waitUntil(() -> accepter.mTimedOut, 40000);
        assertTrue(System.currentTimeMillis() - start >= LocationObserver.TIMEOUT_THRESHOLD);
        // No fix was ever given, so the application holds none within its threshold.
        assertNull(((MeldeliaApplication) mApp).getLastKnownLocationInTimeThreshold());
    }

    /** An activity that waits for a location. */
    public static class TestAccepter extends Activity implements LocationAccepter {
        /**
         * volatile, so the polling loop sees the write made by the timeout callback, whichever
         * thread it runs on.
         */
        volatile boolean mTimedOut;

        @Override
        public boolean needsLocation() {
            return true;
        }

        @Override
        public void onLocationReceived(final Location location) {
            // Only the timeout matters here.
        }

        @Override
        public void onLocationTimeout() {
            mTimedOut = true;
        }
    }
}
