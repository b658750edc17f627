/*
 * Robolectric tests open profiles, change friendships from the profile menu, upload a picked photo
 * and browse badges, all as the signed-in user. openProfile builds a ProfileActivity for a user id
 * and waits until both mUser and the list adapter are loaded, which every later read needs. Menu
 * checks call onPrepareOptionsMenu again after each change, so item state reflects the current
 * friendship. The photo test writes a real JPEG and returns it as the picker's result.
 */
package com.meldelia.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Menu;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Profiles, friends from a profile, the profile photo, and badges.
 */
public class ProfileTest extends StandInTestBase {

    private ProfileActivity openProfile(final long userId) {
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                ProfileActivity.createIntentFor(mApp, userId)).setup().get();
        waitUntil(() -> profile.mUser != null && profile.getListAdapter() != null);
        return profile;
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    private static String text(final ProfileActivity profile, final int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    @Test
    public void ownProfileShowsTheHeaderWithItsImageAndTheUsersStream() {
        signInAsAda();
        // Built without an intent, the profile shows the signed-in user's own profile.
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class)
                .setup().get();
        waitUntil(() -> profile.mUser != null && profile.getListAdapter() != null);
        assertEquals("Ada Walker", text(profile, R.id.subtitle));
        assertEquals("340", text(profile, R.id.profile_points_this_week_value));
        assertEquals("12", text(profile, R.id.profile_challenges_done_value));
        // The badge count is shown as the badges button's text.
        assertEquals("2", text(profile, R.id.profile_badges_button));
        // Ada's two visits.
        assertEquals(2, profile.getListAdapter().getCount());
        final ImageView image = (ImageView) profile.findViewById(R.id.thumbnail);
        // Waits for a decoded bitmap 160 wide, not just any drawable.
        waitUntil(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 160);
    }

    @Test
    public void removeAFriendAndAddThemAgainFromTheMenu() {
        signInAsAda();
        final ProfileActivity profile = openProfile(2);
        // The same menu is prepared again after each change, so its items and enabled state follow
        // the friendship.
        final Menu menu = new RoboMenu(profile);
        profile.onPrepareOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.profile_remove_friend));
        profile.onOptionsItemSelected(menu.findItem(R.id.profile_remove_friend));
        // Removal clears the friendship to null and shows a dialog naming the former friend.
        waitUntil(() -> profile.mUser.friendship == null);
        assertEquals("Ben Ortiz is no longer your friend.", shadowOf(
                ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        profile.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.profile_add_friend).isEnabled());
        profile.onOptionsItemSelected(menu.findItem(R.id.profile_add_friend));
        waitUntil(() -> profile.mUser.friendship != null);
        assertEquals("PENDING", profile.mUser.friendship.status);
        profile.onPrepareOptionsMenu(menu);
        // While the request is PENDING, adding again is disabled.
        assertFalse(menu.findItem(R.id.profile_add_friend).isEnabled());
        // The stand-in keeps the request.
        assertEquals("PENDING", openProfile(2).mUser.friendship.status);
    }

    @Test
    public void aPickedPhotoIsUploadedAndShown() throws Exception {
        signInAsAda();
        final ProfileActivity profile = openProfile(1);
        profile.findViewById(R.id.thumbnail).performClick();
        final AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the chooser picks from the gallery, which is started for a result with
        // ACTION_PICK.
        shadowOf(chooser).clickOnItem(0);
        final Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A 300 by 200 JPEG is written to a temporary file; its width of 300 is what the shown
        // image is later checked for.
        final File picked = File.createTempFile("picked", ".jpg");
        final Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The picked file's URI is fed back as the result of the pick intent, as a gallery would
        // return it.
        shadowOf(profile).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));

        final ImageView image = (ImageView) profile.findViewById(R.id.thumbnail);
        // The tag holds the uploaded image's address, so "/upload-1/" shows that the upload
        // finished before the bitmap was drawn.
        waitUntil(() -> String.valueOf(image.getTag()).contains("/upload-1/")
                && image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 300);
        // A freshly loaded profile reports the photo, so the upload was stored and not just shown.
        assertTrue(openProfile(1).mUser.hasProfilePhoto());
    }

    @Test
    public void badgesShowInAGridAndOpenTheirDetails() {
        signInAsAda();
        final ActivityController<BadgesActivity> controller = Robolectric.buildActivity(
                BadgesActivity.class, new Intent(mApp, BadgesActivity.class).putExtra("user_id",
                        2L)).setup();
        final GridView grid = (GridView) controller.get().findViewById(android.R.id.list);
        waitUntil(() -> grid.getAdapter() != null);
        assertEquals(1, grid.getAdapter().getCount());
        final ImageView badgeImage = (ImageView) grid.getAdapter().getView(0, null, grid)
                .findViewById(R.id.thumbnail);
        waitUntil(() -> badgeImage.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) badgeImage.getDrawable()).getBitmap().getWidth() == 96);

        // The clicked badge starts an intent that is handed to a newly built BadgeActivity.
        grid.performItemClick(badgeImage, 0, 0);
        final Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        final BadgeActivity badge = Robolectric.buildActivity(BadgeActivity.class, intent)
                .setup().get();
        // The subtitle fills in once the badge loads, so its length leaving zero ends the wait.
        waitUntil(() -> ((TextView) badge.findViewById(R.id.subtitle)).getText().length() > 0);
        assertEquals("Lighthouse Keeper", ((TextView) badge.findViewById(R.id.subtitle))
                .getText().toString());
        assertEquals("Counted every step of the lighthouse.", ((TextView) badge.findViewById(
                R.id.description)).getText().toString());
        // The time is shown relative to now, as "about 2 hours ago".
        assertEquals("Earned about 2 hours ago", ((TextView) badge.findViewById(R.id.time))
                .getText().toString());
    }
}
