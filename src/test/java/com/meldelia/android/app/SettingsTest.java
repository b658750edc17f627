/*
 * Checks SettingsActivity's preferences: where it opens from, the share default saved on the user,
 * logging out, and the items that hand off to other apps or to HowToPlayActivity. openSettings
 * waits for the activity's mUser, because preference values come from the loaded user. click calls
 * a preference's click listener directly instead of going through the screen's views. Several
 * tests run a hand-off twice. The second run uses shadowOf(mApp).checkActivities(true), so
 * starting an activity no app resolves fails and the fallback shows. Each test signs in first
 * because the screen loads the current user.
 */
package com.meldelia.android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Settings and how to play.
 */
public class SettingsTest extends StandInTestBase {

    /**
     * The wait ensures the share list holds the user's saved value and not its default.
     */
    private SettingsActivity openSettings(final Intent intent) {
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                intent).setup().get();
        waitUntil(() -> settings.mUser != null);
        return settings;
    }

    /**
     * A preference with no click listener would throw here, so the key must name one that sets a
     * listener.
     */
    private static void click(final SettingsActivity settings, final String key) {
        final Preference preference = settings.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void settingsOpenFromTheDashboardAndTheProfileWithTheUsersShareDefault() {
        signInAsAda();
        final MainTabActivity dashboard = Robolectric.buildActivity(MainTabActivity.class)
                .setup().get();
        // The dashboard's menu handler must open settings for an item with id 0.
        dashboard.onOptionsItemSelected(new RoboMenuItem(0));
        final SettingsActivity settings = openSettings(shadowOf(dashboard)
                .getNextStartedActivity());
        // The stored value "false" is shown as Public; "true", set in the next test, is shown as
        // Private.
        assertEquals("false", ((ListPreference) settings.findPreference("share")).getValue());
        assertEquals("Public", ((ListPreference) settings.findPreference("share")).getEntry());
        assertEquals("Version 1.0", settings.findPreference("about").getSummary().toString());

        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup()
                .get();
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.profile_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(profile).getNextStartedActivity()
                .getComponent().getClassName());
    }

    @Test
    public void changingTheShareDefaultUpdatesTheUser() {
        signInAsAda();
        final SettingsActivity settings = openSettings(null);
        final ListPreference share = (ListPreference) settings.findPreference("share");
        // Calling the listener does not set the list's value, so the wait only ends if the screen
        // sets "true" itself once the change is saved.
        share.getOnPreferenceChangeListener().onPreferenceChange(share, "true");
        waitUntil(() -> "true".equals(share.getValue()));
        assertEquals("Private", share.getEntry());
        // A second, newly built screen reloads the user, showing the change was stored on the
        // server and not only in this list.
        assertEquals("true", ((ListPreference) openSettings(null).findPreference("share"))
                .getValue());

        // With the server gone, the change is not saved and the list keeps the saved value.
        mStandIn.stop();
        // As the list's dialog does: it keeps the choice once the listener takes it.
        if (share.getOnPreferenceChangeListener().onPreferenceChange(share, "false")) {
            share.setValue("false");
        }
        // The wait lasts until the progress dialog has been replaced by another dialog. Dismissing
        // that dialog and idling then let the screen close its progress dialog.
        waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!settings.mProgressDialog.isShowing());
        // Whatever the listener returned, the list must still hold the saved "true".
        assertEquals("true", share.getValue());
    }

    @Test
    public void loggingOutClearsTheUserAndOpensTheFirstScreenWithNoHistory() {
        signInAsAda();
        final SettingsActivity settings = openSettings(null);
        click(settings, "logout");
        // These checks come straight after the click with no wait, so logout must clear the token
        // and set the user id to -1 synchronously.
        assertNull(Preferences.getAuthToken(mApp));
        assertEquals(-1, Preferences.getUserId(mApp));
        final Intent first = shadowOf(settings).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), first.getComponent().getClassName());
        // Masking with FLAG_ACTIVITY_CLEAR_TASK lets other flags be set as well.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, first.getFlags()
                & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Test
    public void feedbackIsMailedOrWithoutAMailAppGivenOnTheWeb() {
        signInAsAda();
        final SettingsActivity settings = openSettings(null);
        click(settings, "feedback");
        final Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The address and subject must come from the app's string resources.
        assertArrayEquals(new String[] {mApp.getString(R.string.global_feedback_email)},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(mApp.getString(R.string.global_feedback_subject),
                mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // With no mail app, only the browser is there.
        shadowOf(mApp).checkActivities(true);
        // The browser is registered only for the web feedback intent, so it resolves while the
        // mail intent now fails.
        final ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://getsatisfaction.com/exampleapp")), browser);
        click(settings, "feedback");
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutALogCollectorTheDialogOffersItsMarketPage() {
        signInAsAda();
        final SettingsActivity settings = openSettings(null);
        click(settings, "send_log");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        // Idling runs what the dialog's click posts before the started intent is read. The market
        // URI is checked in full.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.xtralogic.android.logcollector",
                shadowOf(settings).getNextStartedActivity().getDataString());

        // With no app store either, the screen stays.
        shadowOf(mApp).checkActivities(true);
        click(settings, "send_log");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A null result shows the failed start was caught and nothing else was started.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void rateOpensTheAppsMarketPage() {
        signInAsAda();
        final SettingsActivity settings = openSettings(null);
        click(settings, "rate");
        // The app's own package appears in the market URI.
        assertEquals("market://details?id=com.meldelia.android.app",
                shadowOf(settings).getNextStartedActivity().getDataString());

        // With no app store, the screen stays.
        shadowOf(mApp).checkActivities(true);
        click(settings, "rate");
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void howToPlayOpensFromSettingsAndItsLinkOpensTheSite() {
        signInAsAda();
        final SettingsActivity settings = openSettings(null);
        Intent howTo = null;
        // Each top-level item is cast to PreferenceGroup, and every child is scanned. If several
        // children had intents, the last one found would be used.
        for (int i = 0; i < settings.getPreferenceScreen().getPreferenceCount(); i++) {
            final android.preference.PreferenceGroup group =
                    (android.preference.PreferenceGroup) settings.getPreferenceScreen()
                            .getPreference(i);
            for (int j = 0; j < group.getPreferenceCount(); j++) {
                if (group.getPreference(j).getIntent() != null) {
                    howTo = group.getPreference(j).getIntent();
                }
            }
        }
        assertEquals(HowToPlayActivity.class.getName(), howTo.getComponent().getClassName());
        // Built from the found intent, so the screen gets whatever the preference carries.
        final HowToPlayActivity play = Robolectric.buildActivity(HowToPlayActivity.class, howTo)
                .setup().get();
        // A click on the url view must open the site with ACTION_VIEW.
        play.findViewById(R.id.url).performClick();
        final Intent site = shadowOf(play).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://hunt-game.example/", site.getDataString());
    }
}
