/*
 * Drives RegisterActivity and LoginActivity through Robolectric, using the shared StandInTestBase
 * helpers signInAsAda, waitUntil and mApp. The tests check how the app starts with and without a
 * stored token, and that sign-up stores a token and opens MainTabActivity and a profile showing
 * the new name. They also cover logging in from the sign-up screen. A wrong password shows the
 * server's message in a dialog and stores no token. The right one stores "token-ada", and the
 * result handed back sends the sign-up screen on to MainTabActivity.
 */
package com.meldelia.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starting the app, signing up and logging in.
 */
public class AccountTest extends StandInTestBase {

    @Test
    public void startShowsTheSignUpFormWithoutATokenAndTheDashboardWithOne() {
        // With no token stored, the form stays open and starts nothing.
        final RegisterActivity form = Robolectric.buildActivity(RegisterActivity.class).setup()
                .get();
        assertNotNull(form.findViewById(R.id.register_email));
        assertNull(shadowOf(form).getNextStartedActivity());
        assertTrue(!form.isFinishing());

        // Once a token is stored, a newly built RegisterActivity forwards to the dashboard and
        // finishes itself.
        signInAsAda();
        final RegisterActivity bounced = Robolectric.buildActivity(RegisterActivity.class).setup()
                .get();
        assertEquals(MainTabActivity.class.getName(),
                shadowOf(bounced).getNextStartedActivity().getComponent().getClassName());
        assertTrue(bounced.isFinishing());
    }

    @Test
    public void signUpCreatesTheUserStoresItsTokenAndOpensTheDashboard() {
        final RegisterActivity form = Robolectric.buildActivity(RegisterActivity.class).setup()
                .get();
        ((EditText) form.findViewById(R.id.register_first_name)).setText("Eve");
        ((EditText) form.findViewById(R.id.register_last_name)).setText("Stone");
        ((EditText) form.findViewById(R.id.register_email)).setText("eve@example.com");
        // Sign-up runs in the background, so nothing has started yet when the click returns.
        form.findViewById(R.id.register_button).performClick();

        // waitUntil polls until the dashboard start request appears, which happens only after the
        // server has answered.
        waitUntil(() -> shadowOf(form).peekNextStartedActivity() != null);
        assertEquals(MainTabActivity.class.getName(),
                shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        // The token is checked only for presence; its value comes from the server.
        assertNotNull(Preferences.getAuthToken(mApp));
        // The profile loads the user for the stored token, and its name must be the form's first
        // and last names joined by a space.
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup()
                .get();
        waitUntil(() -> profile.mUser != null);
        assertEquals("Eve Stone", profile.mUser.name);
    }

    @Test
    public void logInFromSignUpOpensTheDashboardAndAWrongPasswordShowsTheServersError() {
        final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class)
                .setup().get();
        // The login button on the sign-up screen starts LoginActivity for a result. Its intent is
        // kept so the result handed back at the end can be matched to this request.
        register.findViewById(R.id.login_button).performClick();
        final Intent loginIntent = shadowOf(register).getNextStartedActivityForResult().intent;
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent)
                .setup().get();

        ((EditText) login.findViewById(R.id.email)).setText("ada@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        login.findViewById(R.id.login_button).performClick();
        // The progress dialog is the latest dialog while the request runs. Once another dialog
        // takes its place, the server's answer has arrived.
        waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("Invalid email or password.", shadowOf(ShadowAlertDialog
                .getLatestAlertDialog()).getMessage().toString());
        // A failed login must leave no token behind.
        assertNull(Preferences.getAuthToken(mApp));

        // The error dialog is dismissed before the second attempt so it does not stay in front of
        // the login screen.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((EditText) login.findViewById(R.id.password)).setText("trailhead");
        login.findViewById(R.id.login_button).performClick();
        // On success the login activity finishes itself with RESULT_OK.
        waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("token-ada", Preferences.getAuthToken(mApp));

        // Robolectric does not deliver results by itself, so the test passes RESULT_OK back to the
        // sign-up screen, which then opens the dashboard.
        shadowOf(register).receiveResult(loginIntent, Activity.RESULT_OK, null);
        assertEquals(MainTabActivity.class.getName(),
                shadowOf(register).getNextStartedActivity().getComponent().getClassName());
    }
}
