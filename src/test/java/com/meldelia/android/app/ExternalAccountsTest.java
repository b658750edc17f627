/*
 * Tests Facebook sign-up and linking, Twitter linking, sharing finished challenge attempts, and
 * listing Facebook friends by driving the sign-in screens the app opens as dialogs. facebookSignIn
 * fills in or cancels the latest alert dialog. twitterAllow reads the page loaded in the dialog's
 * WebView and hands its allow link to the WebView's client, as a tap on that link would. Settings
 * are driven through preference click listeners and titles, and the challenge steps reuse
 * ChallengeTest's helpers. Each background step is awaited with waitUntil.
 */
package com.meldelia.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.Preference;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.meldelia.android.models.Challenge;
import com.meldelia.android.models.Place;
import com.meldelia.android.models.User;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Signing in with Facebook, linking Facebook and Twitter, and Facebook friends.
 */
public class ExternalAccountsTest extends StandInTestBase {

    /** Signs in to the Facebook stand-in's dialog with an account, or backs out. */
    static void facebookSignIn(final String account) {
        // All three conditions are polled together, so an earlier dialog without an input field,
        // or one already dismissed, is not mistaken for the sign-in.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.input)
                        != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A null account backs out through cancel. The sign-up test relies on this to check that
        // nothing is saved.
        if (account == null) {
            dialog.cancel();
        } else {
            ((EditText) dialog.findViewById(android.R.id.input)).setText(account);
            // The positive button is clicked only after the text is set, so its listener reads the
            // entered account.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
    }

    /**
     * Allows the app on the Twitter stand-in's page: the dialog's WebView is sent where the
     * page's "Allow" link leads.
     */
    static void twitterAllow() throws Exception {
        // The dialog can show before its WebView is attached, so the test keeps polling until
        // webView finds one.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.content) != null
                && webView(ShadowDialog.getLatestDialog()) != null);
        final WebView web = webView(ShadowDialog.getLatestDialog());
        final String page;
        // Opens the URL the WebView was last told to load and reads the whole page as UTF-8 HTML.
        // The stream is closed by try-with-resources.
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The pattern needs id="allow" to come directly before href, with double quotes; group 1
        // is the link target. assertTrue fails the test if no such anchor exists.
        final Matcher allow = Pattern.compile("id=\"allow\" href=\"([^\"]+)\"").matcher(page);
        assertTrue(allow.find());
        // Calls the app's WebViewClient directly with the allow link, as a navigation would, so
        // the app handles the result.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, allow.group(1));
    }

    /**
     * Returns the first child of the dialog's content frame when it is a WebView, and otherwise
     * null, which keeps twitterAllow's wait polling.
     */
    private static WebView webView(final Dialog dialog) {
        final View content = ((android.view.ViewGroup) dialog.findViewById(android.R.id.content))
                .getChildCount() > 0 ? ((android.view.ViewGroup) dialog.findViewById(
                        android.R.id.content)).getChildAt(0) : null;
        return content instanceof WebView ? (WebView) content : null;
    }

    @Test
    public void signingUpWithFacebookOpensTheDashboardAndBackingOutStays() {
        final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class)
                .setup().get();
        register.findViewById(R.id.facebook_login_button).performClick();
        facebookSignIn(null);
        // After backing out, the progress dialog must hide while no token is stored and the
        // register screen stays open.
        waitUntil(() -> !register.mProgressDialog.isShowing());
        assertNull(Preferences.getAuthToken(mApp));
        assertTrue(!register.isFinishing());

        register.findViewById(R.id.facebook_login_button).performClick();
        facebookSignIn("sam.lee@example.com");
        // A confirmed sign-in finishes the register screen and starts MainTabActivity.
        waitUntil(register::isFinishing);
        assertEquals(MainTabActivity.class.getName(), shadowOf(register).getNextStartedActivity()
                .getComponent().getClassName());
        // A fresh ProfileActivity loads the signed-in user, showing that the account created
        // through Facebook carries its name and the linked flag.
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup()
                .get();
        waitUntil(() -> profile.mUser != null);
        assertEquals("Sam Lee", profile.mUser.name);
        assertTrue(profile.mUser.facebookAuthenticated);
    }

    private SettingsActivity openSettings() {
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class)
                .setup().get();
        // Returns only once mUser has loaded, since the tests read preference titles and user
        // flags after that point.
        waitUntil(() -> settings.mUser != null);
        return settings;
    }

    private static void click(final SettingsActivity settings, final String key) {
        final Preference preference = settings.findPreference(key);
        // Calls the preference's click listener directly. This throws if the preference has none.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private static String title(final SettingsActivity settings, final String key) {
        return settings.findPreference(key).getTitle().toString();
    }

    @Test
    public void facebookIsLinkedInSettingsThroughItsSignInAndUnlinked() {
        signInAsAda();
        final SettingsActivity settings = openSettings();
        assertEquals("Link Facebook", title(settings, "facebook_authenticated"));
        click(settings, "facebook_authenticated");
        facebookSignIn("ada@example.com");
        waitUntil(() -> "Unlink Facebook".equals(title(settings, "facebook_authenticated")));
        // A second, freshly built settings screen confirms the flag from a new load, not only the
        // first screen's title.
        assertTrue(openSettings().mUser.facebookAuthenticated);

        // The same key, clicked while linked, unlinks without any sign-in dialog.
        click(settings, "facebook_authenticated");
        waitUntil(() -> "Link Facebook".equals(title(settings, "facebook_authenticated")));
    }

    @Test
    public void twitterIsLinkedInSettingsThroughItsOAuthPageAndUnlinked() throws Exception {
        signInAsAda();
        final SettingsActivity settings = openSettings();
        click(settings, "twitter_authenticated");
        twitterAllow();
        waitUntil(() -> "Unlink Twitter".equals(title(settings, "twitter_authenticated")));
        assertTrue(openSettings().mUser.twitterAuthenticated);

        click(settings, "twitter_authenticated");
        waitUntil(() -> "Link Twitter".equals(title(settings, "twitter_authenticated")));
    }

    @Test
    public void aDoneAttemptIsSharedFromItsCardAndFromTheListsPopupAfterTheSignIns()
            throws Exception {
        signInAsAda();
        final ChallengeActivity pond = ChallengeTest.openChallenge(6, 2);
        ChallengeTest.answer(pond, "Frogs");
        // Answering correctly makes the publish row visible. Until then the share buttons are not
        // checked.
        waitUntil(() -> pond.findViewById(R.id.publish).getVisibility() == View.VISIBLE);
        final View facebook = pond.findViewById(R.id.facebook_publish);
        // Each share first asks for that service's sign-in. The button's text1 then reads
        // "Shared!".
        facebook.performClick();
        facebookSignIn("ada@example.com");
        waitUntil(() -> "Shared!".equals(((TextView) facebook.findViewById(android.R.id.text1))
                .getText().toString()));
        final View twitter = pond.findViewById(R.id.twitter_publish);
        twitter.performClick();
        twitterAllow();
        waitUntil(() -> "Shared!".equals(((TextView) twitter.findViewById(android.R.id.text1))
                .getText().toString()));

        // The song challenge, done now, is shared from the place's list.
        final ChallengeActivity song = ChallengeTest.openChallenge(11, 2);
        ChallengeTest.answer(song, "The wind");
        // Waits until the answer has been handled, before the place's list is opened to show this
        // challenge as done.
        waitUntil(() -> song.mAnswerSide != null);
        // The Place is built from JSON so that createIntentFor can target it directly.
        final Place mill = new Place(new org.json.JSONObject("{\"id\": 2, \"name\":"
                + " \"Old Mill Park\", \"lat\": 42.339, \"lng\": -71.071, \"radius\": 200}"));
        final PlaceMinitabActivity place = Robolectric.buildActivity(PlaceMinitabActivity.class,
                PlaceMinitabActivity.createIntentFor(mApp, mill)).setup().get();
        // The cast expects the place's current subpage to be the challenges page.
        final PlaceChallengesPage challenges = (PlaceChallengesPage) place.getCurrentActivity();
        final ListView list = challenges.getListView();
        // Rows are found by title, since their order is not fixed. positionOf stays negative until
        // the row is listed.
        waitUntil(() -> list.getAdapter() != null && ChallengeTest.positionOf(list, "The mill song") >= 0);
        final int row = ChallengeTest.positionOf(list, "The mill song");
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        // The row's click opens a popup, taken as the latest one the shadow application recorded.
        // Facebook is already linked from earlier in this test, so no sign-in dialog is expected.
        final PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.button_facebook).performClick();
        // The row is looked up again on each poll, since the list can change after sharing. The
        // wait passes once that challenge's attempt reports Facebook publishing.
        waitUntil(() -> {
            final int again = ChallengeTest.positionOf(list, "The mill song");
            return again >= 0 && ((Challenge) list.getAdapter().getItem(again)).attempt
                    .isFacebookPublished();
        });
    }

    @Test
    public void facebookFriendsAskForTheSignInThenListAndAddFriends() {
        signInAsAda();
        final FriendsMinitabActivity hub = Robolectric.buildActivity(
                FriendsMinitabActivity.class).setup().get();
        final FriendsManagementPage find = (FriendsManagementPage) hub.getCurrentActivity();
        waitUntil(() -> find.getListAdapter().getCount() > 0);
        int row = 0;
        // Scans for the FacebookFriendsItem row. If it is missing, getItem runs past the end and
        // fails the test.
        while (!(find.getListAdapter().getItem(row)
                instanceof com.meldelia.android.actions.FacebookFriendsItem)) {
            row++;
        }
        find.getListView().performItemClick(find.getListAdapter().getView(row, null,
                find.getListView()), row, 0);
        // The intent recorded from the click is used to build FacebookFriendsActivity, since
        // Robolectric only records the start.
        final FacebookFriendsActivity friends = Robolectric.buildActivity(
                FacebookFriendsActivity.class, shadowOf(find).getNextStartedActivity()).setup()
                .get();
        // The auth_requested view shows before the sign-in dialog is answered.
        waitUntil(() -> friends.findViewById(R.id.auth_requested).getVisibility()
                == View.VISIBLE);
        facebookSignIn("ada@example.com");
        waitUntil(() -> friends.getListAdapter() != null);
        final ListView list = friends.getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Finn Moss", ((User) list.getAdapter().getItem(0)).name);

        // Adding the single listed friend removes its row and shows a toast naming them.
        list.getAdapter().getView(0, null, list).findViewById(R.id.add).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals("Friend request sent to Finn Moss.", ShadowToast.getTextOfLatestToast());
    }
}
