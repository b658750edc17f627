/*
 * Robolectric tests of doing a place's challenges: answering, photos, QR scans, bumps, media,
 * flagging, returning to the place's tabs, and creating a challenge. Each ChallengeActivity stage
 * is read through its card sides, mQuestionSide, mBadgeSide and mAnswerSide, and a side becoming
 * non-null marks that the stage has been reached. Background work is awaited with waitUntil. A
 * started activity is built from the intent it was started with, and its result code and intent
 * are passed back through receiveResult, since nothing delivers results by itself. The static
 * helpers are shared by other test classes.
 */
package com.meldelia.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.meldelia.android.models.Challenge;
import com.meldelia.android.views.ChallengeCard;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Doing a place's challenges.
 */
public class ChallengeTest extends StandInTestBase {

    /**
     * Builds the activity with both ids and challenge_verified set to true. It returns only once
     * the question side exists, which happens after the challenge has loaded.
     */
    static ChallengeActivity openChallenge(final long challengeId, final long placeId) {
        final ChallengeActivity challenge = Robolectric.buildActivity(ChallengeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChallengeActivity.class)
                        .putExtra("challenge_id", challengeId).putExtra("place_id", placeId)
                        .putExtra("challenge_verified", true)).setup().get();
        waitUntil(() -> challenge.mQuestionSide != null);
        return challenge;
    }

    /**
     * Returns the text of the TextView with that id under card. The cast fails if the view is not
     * a TextView, and a missing id fails on null.
     */
    static String text(final View card, final int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /**
     * Types into the question side's answer field, then clicks its android.R.id.button1, the
     * submit button used throughout these tests.
     */
    static void answer(final ChallengeActivity challenge, final String answer) {
        ((EditText) challenge.mQuestionSide.findViewById(R.id.challenge_answer)).setText(answer);
        challenge.mQuestionSide.findViewById(android.R.id.button1).performClick();
    }

    @Test
    public void checkingInAtAVerifiedPlaceEarnsPointsAndShowsTheRewardOnAGoldCard()
            throws Exception {
        signInAsAda();
        giveFix(42.3421, -71.0661);
        final PlaceMinitabActivity place = Robolectric.buildActivity(PlaceMinitabActivity.class,
                PlaceMinitabActivity.createIntentFor(mApp, PlaceTest.lighthouse())).setup().get();
        // The place's tab activity opens on the challenges page, which is read from it directly.
        final PlaceChallengesPage challenges = (PlaceChallengesPage) place.getCurrentActivity();
        final ListView list = challenges.getListView();
        // The adapter exists before its rows load, so the wait is for at least one Challenge among
        // the items.
        waitUntil(() -> list.getAdapter() != null
                && !PlaceTest.itemsOf(list.getAdapter(), Challenge.class).isEmpty());
        // Finds the first row that holds a check-in challenge, skipping rows that hold other kinds
        // of item.
        int checkin = 0;
        while (!(list.getAdapter().getItem(checkin) instanceof Challenge)
                || !((Challenge) list.getAdapter().getItem(checkin)).isCheckin()) {
            checkin++;
        }
        list.performItemClick(list.getAdapter().getView(checkin, null, list), checkin, 0);
        // A completed check-in starts the gold card activity, and waiting for that start request
        // means the server has answered.
        waitUntil(() -> shadowOf(challenges).peekNextStartedActivity() != null);
        final Intent gold = shadowOf(challenges).getNextStartedActivity();
        // get(1) is the second Challenge among the items, not the row at position checkin, which
        // counts every row. The check-in is expected to be that second challenge. Its points
        // arrive as a string, hence the parse.
        assertTrue(PlaceTest.itemsOf(list.getAdapter(), Challenge.class).get(1).attempt
                .isDone());
        assertEquals(10, Integer.parseInt(PlaceTest.itemsOf(list.getAdapter(), Challenge.class)
                .get(1).attempt.points));

        // Building the started intent into an activity shows the reward's badge side, with its
        // title and the text of its button.
        final ChallengeActivity card = Robolectric.buildActivity(ChallengeActivity.class, gold)
                .setup().get();
        assertEquals("Lighthouse postcard", text(card.mBadgeSide, android.R.id.title));
        assertEquals("Sweet!", text(card.mBadgeSide, android.R.id.button1));
    }

    @Test
    public void aWrongAnswerCanBeTriedAgainAndARightOneIsDoneWithItsPoints() {
        signInAsAda();
        final ChallengeActivity steps = openChallenge(2, 1);
        answer(steps, "42");
        // A wrong answer adds a try_again view, and the answer field is cleared so another answer
        // can be typed.
        waitUntil(() -> steps.findViewById(R.id.try_again) != null);
        assertEquals("Not quite: have another look.", text(steps.findViewById(R.id.try_again),
                R.id.try_again_message));
        assertEquals("", text(steps.mQuestionSide, R.id.challenge_answer));

        answer(steps, "99");
        // The badge of the steps comes first, then the points.
        waitUntil(() -> steps.mBadgeSide != null);
        // Clicking the badge's button moves the card on to the answer side, where the points are
        // shown.
        steps.mBadgeSide.findViewById(android.R.id.button1).performClick();
        assertEquals("+20", text(steps.mAnswerSide, R.id.points));

        // Challenge 6 at place 2 is answered directly, with no badge. The result is set to OK as
        // soon as the answer side appears, without any further click.
        final ChallengeActivity pond = openChallenge(6, 2);
        answer(pond, "Frogs");
        waitUntil(() -> pond.mAnswerSide != null);
        assertEquals("+10", text(pond.mAnswerSide, R.id.points));
        assertEquals(Activity.RESULT_OK, shadowOf(pond).getResultCode());
    }

    @Test
    public void aPhotoTakenWithACaptionIsUploadedAndJudged() throws Exception {
        signInAsAda();
        final ChallengeActivity lamp = openChallenge(8, 3);
        // For a photo challenge, button1 starts the camera for a result. That intent names the
        // output file in EXTRA_OUTPUT.
        lamp.mQuestionSide.findViewById(android.R.id.button1).performClick();
        final Intent camera = shadowOf(lamp).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The test writes a JPEG to the file the camera intent names, as a camera app would.
        writeJpeg(new File(((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))
                .getPath()));
        // The result intent is empty, so the activity must read the photo from the output file it
        // chose, not from the result data.
        shadowOf(lamp).receiveResult(camera, Activity.RESULT_OK, new Intent());

        // A caption dialog follows the photo, and its text1 field holds the caption that is
        // uploaded with the picture.
        final android.app.AlertDialog caption = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) caption.findViewById(android.R.id.text1)).setText("A leaf in the foam");
        caption.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The upload and judging happen in the background. The answer side appears with the
        // server's verdict and points.
        waitUntil(() -> lamp.mAnswerSide != null);
        assertEquals("Nice photo!", text(lamp.mAnswerSide, R.id.description));
        assertEquals("+15", text(lamp.mAnswerSide, R.id.points));
    }

    @Test
    public void scanningTheRightCodeCompletesTheChallengeAndAWrongOneFailsIt() throws Exception {
        signInAsAda();
        // Each scan opens a fresh activity for the same challenge, 4 at place 1. Only the code
        // differs, so the two answer sides show the server's verdict on "LIGHT-4" and "SHIP-9".
        final ChallengeActivity right = scan(openChallenge(4, 1), "LIGHT-4");
        assertEquals("+25", text(right.mAnswerSide, R.id.points));
        final ChallengeActivity wrong = scan(openChallenge(4, 1), "SHIP-9");
        assertEquals("That is not the right code.", text(wrong.mAnswerSide, R.id.description));
    }

    /**
     * Scans a code for the challenge: the scanner's camera sees a frame that shows it.
     */
    private ChallengeActivity scan(final ChallengeActivity challenge, final String code)
            throws Exception {
        // button1 on a scan challenge starts QrCaptureActivity for a result.
        challenge.mQuestionSide.findViewById(android.R.id.button1).performClick();
        final Intent scanIntent = shadowOf(challenge).getNextStartedActivityForResult().intent;
        final ActivityController<QrCaptureActivity> scanner = Robolectric.buildActivity(
                QrCaptureActivity.class, scanIntent).setup();
        // mCamera is private and read by reflection, so renaming that field breaks this test
        // without a compile error.
        final Field cameraField = QrCaptureActivity.class.getDeclaredField("mCamera");
        cameraField.setAccessible(true);
        final Camera camera = (Camera) cameraField.get(scanner.get());
        final Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is encoded at the preview's own size, so each matrix cell maps to exactly one
        // pixel of the frame.
        final BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE,
                size.width, size.height);
        // The frame is a Y plane of width times height bytes followed by chroma half that size.
        // For a 640x480 preview that is 307200 + 153600 = 460800 bytes.
        final byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Every byte is first set to 128, so the chroma carries no colour. The loop below
        // overwrites only the Y plane.
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // A dark module becomes luminance 0 and a light one 255, giving the decoder a
                // black-and-white picture of the code.
                frame[y * size.width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        // The preview callback runs inside this call, so by the next line the scanner has decoded
        // the frame and finished.
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(scanner.get().isFinishing());
        // The scanner's own result code and intent are passed back to the challenge, as the system
        // would deliver them.
        shadowOf(challenge).receiveResult(scanIntent, shadowOf(scanner.get()).getResultCode(),
                shadowOf(scanner.get()).getResultIntent());
        waitUntil(() -> challenge.mAnswerSide != null);
        return challenge;
    }

    @Test
    public void aBumpStartsWithAShakeVibratesAndWaitsForTheOtherPlayer() {
        signInAsAda();
        final SensorManager sensors = (SensorManager) mApp.getSystemService(
                Context.SENSOR_SERVICE);
        // The accelerometer is added to the shadow SensorManager before the activity is built, so
        // the bump has a sensor to listen to.
        final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        final ChallengeActivity bump = openChallenge(12, 2);
        // Starting the bump shows the prompt message, which is checked against the app's own
        // string resource.
        bump.mQuestionSide.findViewById(android.R.id.button1).performClick();
        assertEquals(mApp.getString(R.string.challenge_bump_now), text(bump.mQuestionSide,
                R.id.bump_message));
        // A reading of 25 on y, alongside the 9.8 of gravity on z, stands for the shake; the
        // vibration asserted next follows from it.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                new float[] {0, 25, 9.8f}).build());
        assertTrue(shadowOf((Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE))
                .isVibrating());
        // After the shake, the answer side appears once the server has matched another player.
        waitUntil(() -> bump.mAnswerSide != null);
        assertEquals("You bumped with a player!", text(bump.mAnswerSide, R.id.description));
    }

    @Test
    public void audioPlaysInTheMusicPlayerAndOtherMediaOpenTheirViewer() {
        signInAsAda();
        final ChallengeActivity song = openChallenge(11, 2);
        song.mQuestionSide.findViewById(R.id.button_media_play).performClick();
        // An audio challenge opens the app's MusicPlayerActivity, and the data string of its
        // intent is the media to play.
        final Intent player = shadowOf(song).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), player.getComponent().getClassName());
        // Registers 60000 ms of media at that data source with no preparation delay, so the shadow
        // player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(player.getDataString()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // From here tasks run one at a time, as on Android since 3.0; the player's endless
        // progress updates must hold none of them back.
        ShadowPausedAsyncTask.overrideExecutor(null);
        final MusicPlayerActivity music = Robolectric.buildActivity(MusicPlayerActivity.class,
                player).setup().get();
        // The wait is for the shadow player to reach STARTED, which means the activity prepared
        // and started the media.
        waitUntil(() -> shadowOf(music.mPlayer).getState() == ShadowMediaPlayer.State.STARTED);

        // Challenge 13 at place 2 has video, which opens a generic ACTION_VIEW intent rather than
        // the music player.
        final ChallengeActivity wheel = openChallenge(13, 2);
        wheel.mQuestionSide.findViewById(R.id.button_media_play).performClick();
        final Intent video = shadowOf(wheel).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertTrue(video.getDataString().endsWith("/media/mill-wheel.mp4"));
        // Leaving the player ends its progress updates; the last one runs here, not in the next
        // test.
        music.finish();
        // The wait measures at least 200 ms of wall-clock time through waitUntil.
        final long left = System.currentTimeMillis();
        waitUntil(() -> System.currentTimeMillis() - left > 200);
    }

    @Test
    public void aChallengeIsFlaggedFromItsMenuAndFromALongPressInTheList() throws Exception {
        signInAsAda();
        final ChallengeActivity bench = openChallenge(10, 1);
        // Flagging from the options menu finishes the activity once the server accepts the flag,
        // and a success toast is shown.
        bench.onOptionsItemSelected(new RoboMenuItem(R.id.challenge_flag));
        waitUntil(bench::isFinishing);
        assertEquals(mApp.getString(R.string.global_flag_successful),
                ShadowToast.getTextOfLatestToast());

        final PlaceChallengesPage list = openChallengesTab(PlaceTest.lighthouse());
        // The count is taken before flagging, so the list can later be checked for exactly one
        // fewer challenge.
        final int count = PlaceTest.itemsOf(list.getListView().getAdapter(), Challenge.class)
                .size();
        // A second load gives equal challenges, as the list's sharing row needs.
        assertEquals(PlaceTest.itemsOf(list.getListView().getAdapter(), Challenge.class),
                PlaceTest.itemsOf(openChallengesTab(PlaceTest.lighthouse()).getListView()
                        .getAdapter(), Challenge.class));
        // The position counts every row of the list, not only challenges, as the context menu info
        // needs.
        final int position = positionOf(list.getListView(), "Spot the ships");
        // The menu item with id 3 is the one that flags here. The overridden getMenuInfo supplies
        // the row position that a real long press would attach.
        list.onContextItemSelected(new RoboMenuItem(3) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        });
        // The list reloads after the flag, and the wait is for exactly one fewer challenge.
        waitUntil(() -> PlaceTest.itemsOf(list.getListView().getAdapter(), Challenge.class)
                .size() == count - 1);
        // positionOf returns -1 once no row holds that title.
        assertEquals(-1, positionOf(list.getListView(), "Spot the ships"));

        // A long press on the create row at the foot of the list opens no menu.
        final ListView rows = list.getListView();
        final int foot = rows.getAdapter().getCount() - 1;
        // Scrolling to the foot needs the main looper idled before the list lays out, so that the
        // last visible position is current.
        rows.setSelection(foot);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(foot, rows.getLastVisiblePosition());
        // showContextMenuForChild returns false when no menu is opened for that row.
        assertFalse(rows.showContextMenuForChild(rows.getAdapter().getView(foot, null, rows)));
    }

    @Test
    public void whatElseIsGoingOnHereReturnsToThePlacesActivityTab() throws Exception {
        signInAsAda();
        final PlaceMinitabActivity place = Robolectric.buildActivity(PlaceMinitabActivity.class,
                PlaceMinitabActivity.createIntentFor(mApp, PlaceTest.lighthouse())).setup().get();
        final PlaceChallengesPage challenges = (PlaceChallengesPage) place.getCurrentActivity();
        final ListView list = challenges.getListView();
        // The wait is for the adapter and for the row titled "Best bench", both of which arrive in
        // the background.
        waitUntil(() -> list.getAdapter() != null && positionOf(list, "Best bench") >= 0);
        final int bench = positionOf(list, "Best bench");
        // Clicking a challenge row starts ChallengeActivity for a result, and its intent is reused
        // below.
        list.performItemClick(list.getAdapter().getView(bench, null, list), bench, 0);
        final Intent open = shadowOf(challenges).getNextStartedActivityForResult().intent;

        final ChallengeActivity challenge = Robolectric.buildActivity(ChallengeActivity.class,
                open).setup().get();
        waitUntil(() -> challenge.mQuestionSide != null);
        answer(challenge, "The one by the pier");
        waitUntil(() -> challenge.mAnswerSide != null);
        // The answer side's button1 finishes the activity, which the next line checks.
        challenge.mAnswerSide.findViewById(android.R.id.button1).performClick();
        assertTrue(challenge.isFinishing());
        // Passing the result back to the challenges page switches the parent tab host to the
        // "activity" tab.
        shadowOf(challenges).receiveResult(open, shadowOf(challenge).getResultCode(), null);
        assertEquals("activity", place.getTabHost().getCurrentTabTag());
    }

    @Test
    public void createAChallengeWithAnImageAndSeeTheServersRefusal() throws Exception {
        signInAsAda();
        final PlaceChallengesPage challenges = openChallengesTab(PlaceTest.lighthouse());
        final ListView list = challenges.getListView();
        // The create row at the foot of the list is disabled until loading ends, so the wait is
        // for it to become enabled.
        waitUntil(() -> list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)
                .isEnabled());
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        final Intent open = shadowOf(challenges).getNextStartedActivityForResult().intent;
        final ChallengeCreateActivity create = Robolectric.buildActivity(
                ChallengeCreateActivity.class, open).setup().get();

        ((EditText) create.findViewById(R.id.challenge)).setText("How many gulls sit on the rail?");
        ((Spinner) create.findViewById(R.id.kind)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, create.findViewById(R.id.answer_section).getVisibility());
        ((EditText) create.findViewById(R.id.answers)).setText("7, seven");
        // Clicking the image opens a chooser dialog. Its item 0 starts an activity whose result is
        // the chosen picture's file URI.
        create.onImageClicked(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        final Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        final File picked = File.createTempFile("gulls", ".jpg");
        writeJpeg(picked);
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                android.net.Uri.fromFile(picked)));
        // A picked picture leads to a crop request. The test writes a JPEG to the crop's
        // EXTRA_OUTPUT file, as the crop app would.
        final Intent crop = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        writeJpeg(new File(((android.net.Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT))
                .getPath()));
        shadowOf(create).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertEquals(View.VISIBLE, create.findViewById(R.id.image).getVisibility());

        // Refused for want of a title; the photo is kept for the next try.
        create.onAddChallengeClicked(null);
        // As in the login test, the server has answered once the progress dialog is no longer the
        // latest dialog.
        waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("Please give the challenge a title.", shadowOf(ShadowAlertDialog
                .getLatestAlertDialog()).getMessage().toString());

        ((EditText) create.findViewById(R.id.title)).setText("Count the gulls");
        create.onAddChallengeClicked(null);
        waitUntil(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // The form's result goes back to the page that started it, which lists the new row.
        final PlaceMinitabActivity tabs = (PlaceMinitabActivity) challenges.getParent();
        // The form's result intent is handed to the challenges page that started it.
        shadowOf(challenges).receiveResult(open, Activity.RESULT_OK, shadowOf(create)
                .getResultIntent());
        // The tab host's current page is re-read on each poll, because the page showing the list
        // may be rebuilt. The wait ends when a row with the new title has an image with an
        // original set.
        waitUntil(() -> {
            final ListAdapter shown = ((PlaceChallengesPage) tabs.getCurrentActivity())
                    .getListView().getAdapter();
            return shown != null && PlaceTest.itemsOf(shown, Challenge.class).stream().anyMatch(
                    c -> "Count the gulls".equals(c.title) && c.image.original != null);
        });
    }

    /**
     * Opens the place's tab activity and returns its challenges page once it lists at least one
     * challenge.
     */
    private PlaceChallengesPage openChallengesTab(final com.meldelia.android.models.Place place) {
        final PlaceMinitabActivity tabs = Robolectric.buildActivity(PlaceMinitabActivity.class,
                PlaceMinitabActivity.createIntentFor(mApp, place)).setup().get();
        final PlaceChallengesPage challenges = (PlaceChallengesPage) tabs.getCurrentActivity();
        waitUntil(() -> challenges.getListView().getAdapter() != null
                && !PlaceTest.itemsOf(challenges.getListView().getAdapter(), Challenge.class)
                        .isEmpty());
        return challenges;
    }

    /**
     * Returns the index among all rows of the first Challenge with that title, or -1 when there is
     * none. Rows that hold other items are skipped.
     */
    static int positionOf(final ListView list, final String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final Object item = list.getAdapter().getItem(i);
            if (item instanceof Challenge && title.equals(((Challenge) item).title)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes a single-colour 200x150 JPEG at quality 90. try-with-resources closes the file even
     * if compressing fails.
     */
    static void writeJpeg(final File file) throws Exception {
        final Bitmap photo = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFFFFAA00);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

}
