package com.meldelia.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;

import com.meldelia.android.views.MusicController;

/**
 * Simple player for music.
 * 
 */
public final class MusicPlayerActivity extends Activity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, DialogInterface.OnDismissListener {

    /**
     * Tag for logging.
     */
    protected static final String TAG = MusicPlayerActivity.class.getName();

    /**
     * Milliseconds in a second.
     */
    protected static final int SECOND_IN_MILLISECONDS = 1000;

    /**
     * Seconds in a minute.
     */
    protected static final int MINUTE_IN_SECONDS = 60;

    /**
     * Music player.
     */
    protected MediaPlayer mPlayer;

    /**
     * Controller.
     */
    protected MusicController mController;

    @Override
    public void onCompletion(final MediaPlayer mp) {
        // Music has finished playing, close this activity.
        finish();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        finish();
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // Only start once prepared.
        mp.start();

        // Finish the activity when playback completes.
        mp.setOnCompletionListener(this);

        // Start the controller updating.
        mController.startProgressUpdates();
    }

    /**
     * The launching intent must carry a data URI, used as the stream location; without one,
     * onCreate throws before the try block.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the audio stream.
        final String streamUrl = getIntent().getData().toString();

        // Setup the media player.
        mPlayer = new MediaPlayer();

        // The stream type is set before prepareAsync, because MediaPlayer requires it before
        // preparing.
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Setup controller.
        mController = new MusicController(this);
        mController.setMediaPlayer(mPlayer);
        setContentView(mController);

        // Attempt to start playback.
        try {
            mPlayer.setDataSource(streamUrl);
            mPlayer.setOnPreparedListener(this);
            // Prepares off the UI thread; playback begins only in onPrepared.
            mPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "Exception starting media player: ", e);

            // Build the dialog.
            final AlertDialog d = (new AlertDialog.Builder(this)).setTitle(R.string.global_error_title_error)
                    .setMessage(R.string.global_error_occurred).setPositiveButton(android.R.string.ok, null).create();
            // Dismissing the error dialog, including through OK, finishes the activity.
            d.setOnDismissListener(this);

            // Show it.
            d.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mPlayer != null) {
            // The release runs on its own thread. The field is cleared so this activity no longer
            // touches the released player.
            new MediaReleaser(mPlayer).start();
            mPlayer = null;
        }
    }

    /**
     * Releases the media player on a separate thread so that it can do long-running processes.
     * 
     */
    private static final class MediaReleaser extends Thread {
        /**
         * The player to release.
         */
        private MediaPlayer mPlayerToRelease;

        /**
         * Constructor.
         * 
         * @param player The player to release.
         */
        public MediaReleaser(final MediaPlayer player) {
            mPlayerToRelease = player;
        }

        @Override
        public void run() {
            // release may take a while; the reference is dropped afterwards so the thread holds no
            // player.
            mPlayerToRelease.release();
            mPlayerToRelease = null;
        }
    }
}
