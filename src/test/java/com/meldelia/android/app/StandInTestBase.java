/*
 * Base class for the Robolectric tests. Before each test it starts ApiStandIn from its SEED data
 * and writes that server's host and base path into the app's Preferences. After each test it
 * drains running background calls and stops the server. Subclasses add a signed-in user with
 * signInAsAda and a position with giveFix. They then use waitUntil to step the main looper while
 * AsyncTask work runs on real threads. mStandIn and mApp are set in startStandIn and belong to a
 * single test.
 */
package com.meldelia.android.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.meldelia.standin.ApiStandIn;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs each test against a fresh API stand-in that the app's settings point at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {

    protected ApiStandIn mStandIn;

    protected Application mApp;

    @Before
    public final void startStandIn() throws Exception {
        mStandIn = ApiStandIn.start(ApiStandIn.SEED);
        mApp = RuntimeEnvironment.getApplication();
        // The app was written for Android's first AsyncTask, which ran tasks side by side: a
        // location timeout that sleeps must not hold back the other calls.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Tests build their activities after this runs, so those activities talk to this test's
        // server.
        Preferences.setString(mApp, Preferences.PREF_API_HOSTNAME, mStandIn.getHost());
        Preferences.setString(mApp, Preferences.PREF_API_BASE_PATH, ApiStandIn.BASE_PATH);
    }

    @After
    public final void stopStandIn() {
        // Calls a test leaves running end here, for at most a few seconds, and their results are
        // shown: a late result would otherwise land in the next test's set-up. A location
        // timeout only sleeps, so it is not waited for.
        final long end = System.currentTimeMillis() + 5000;
        // Loops while any thread whose name starts with "AsyncTask" is RUNNABLE, idling the main
        // looper in 10 ms steps so their results get posted and shown.
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().startsWith("AsyncTask")
                        && thread.getState() == Thread.State.RUNNABLE)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // A last full idle runs posts that arrived during the final step, before the server goes
        // away.
        shadowOf(Looper.getMainLooper()).idle();
        mStandIn.stop();
    }

    /** Signs in as the seed's first user, Ada. */
    protected void signInAsAda() {
        // The token pairs with user id 1.
        Preferences.saveAuthTokenAndUserId(mApp, "token-ada", 1);
    }

    /**
     * Gives the device a fresh, accurate GPS fix.
     */
    protected void giveFix(final double latitude, final double longitude) {
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // An accuracy of 10 metres and the current time make the fix both precise and fresh.
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
        // Idling delivers the update to main-thread listeners before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, as background calls finish.
     */
    protected static void waitUntil(final BooleanSupplier condition) {
        waitUntil(condition, 10000);
    }

    /**
     * Runs the main looper until the condition holds, for at most the given time.
     */
    protected static void waitUntil(final BooleanSupplier condition, final long millis) {
        // Each round idles first and then checks, so even a condition already true gets one looper
        // step. With a 10 ms idle and a 10 ms sleep, the default 10000 ms allows about 500 rounds.
        final long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // The main thread's clock moves on as the wait goes, so delayed posts run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The sleep lets background threads run between looper steps.
                Thread.sleep(10);
            } catch (final InterruptedException e) {
                // The interrupt flag is restored and the loop carries on until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // Fails the test only after the full time has run out with the condition still false.
        fail("Timed out");
    }
}
