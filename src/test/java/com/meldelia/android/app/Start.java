package com.meldelia.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.meldelia.standin.ApiStandIn;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app under Robolectric, the way the launcher does: the API stand-in with its seed,
 * the settings pointed at it and a location fix; then prints the texts of the first screen and
 * writes a picture of it to target/start.png. Run it with mvn -B test -Dtest=Start; with
 * -Dstart.email=... -Dstart.password=... it logs in from the first screen and shows the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        final ApiStandIn standIn = ApiStandIn.start(ApiStandIn.SEED);
        try {
            final Context app = RuntimeEnvironment.getApplication();
            Preferences.setString(app, Preferences.PREF_API_HOSTNAME, standIn.getHost());
            Preferences.setString(app, Preferences.PREF_API_BASE_PATH, ApiStandIn.BASE_PATH);
            // Tasks run side by side, as on the Android the app was written for.
            ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // Accuracy is in metres, and the time is set to now so the fix is as recent as
            // possible when the first screen starts.
            final Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(42.3406);
            fix.setLongitude(-71.0680);
            fix.setAccuracy(10);
            fix.setTime(System.currentTimeMillis());
            // Robolectric's LocationManager shadow keeps this as the last GPS location and hands
            // it to listeners registered for that provider.
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .simulateLocation(fix);

            // setup() takes the activity through create, start, post-create, resume and visible,
            // so its views are attached and laid out before they are read.
            Activity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
            final String email = System.getProperty("start.email");
            // Without the start.email property the run stops at the first screen; a missing
            // start.password becomes an empty string, not null.
            if (email != null) {
                screen = logIn(screen, email, System.getProperty("start.password", ""));
            }
            System.out.println("Screen: " + screen.getClass().getSimpleName() + " \""
                    + screen.getTitle() + "\"");
            printTexts(screen.getWindow().getDecorView());

            final View root = screen.getWindow().getDecorView();
            // With NATIVE graphics mode the draw below renders real pixels; a decor view of zero
            // width or height would make createBitmap throw.
            final Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // The path is relative to the working directory, so a target directory must already
            // exist there or FileOutputStream throws.
            try (OutputStream out = new FileOutputStream("target/start.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/start.png");
        } finally {
            standIn.stop();
        }
    }

    /**
     * Follows the register screen's log-in button, fills in the log-in screen and submits it, then
     * polls until that screen finishes or about ten seconds pass. It returns the log-in screen
     * when no auth token was stored; otherwise it builds the dashboard, lets it settle for about
     * two seconds and returns that.
     */
    private static Activity logIn(final Activity register, final String email,
            final String password) throws InterruptedException {
        register.findViewById(R.id.login_button).performClick();
        // Robolectric records started activities without launching them, so the intent the
        // register screen sent is taken from its shadow and used to build the log-in screen by
        // hand.
        final Intent intent = shadowOf(register).getNextStartedActivityForResult().intent;
        final Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup()
                .get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        // Each round drains the main looper so results posted by background tasks run, then sleeps
        // so pool threads progress; 500 rounds of 20 ms cap the wait near ten seconds.
        for (int i = 0; i < 500 && !login.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The stored token, not the screen finishing, decides the outcome; on refusal the log-in
        // screen is returned so its texts get printed.
        if (!Preferences.hasAuthToken(login)) {
            System.out.println("Log-in refused.");
            return login;
        }
        final Activity dashboard = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // A fixed 100 rounds, about two seconds, with no exit test, giving the dashboard's first
        // loads time to land before it is printed.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return dashboard;
    }

    /**
     * Depth-first walk that prints each visible TextView's text, or its hint when the text is
     * empty; a view that is not VISIBLE is skipped along with all its children.
     */
    private static void printTexts(final View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView is tested first, so Buttons and EditTexts, which extend it, print as texts;
        // only non-text groups are descended into.
        if (view instanceof TextView) {
            final TextView text = (TextView) view;
            final CharSequence shown = text.getText().length() > 0 ? text.getText()
                    : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  [" + view.getClass().getSimpleName() + "] " + shown);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
