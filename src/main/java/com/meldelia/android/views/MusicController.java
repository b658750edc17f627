package com.meldelia.android.views;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldelia.android.app.R;

import java.util.Formatter;
import java.util.Locale;

/**
 * Audio player/controller. The player UI includes play/pause controls, a progress bar, and
 * timestamps/durations.
 */
public final class MusicController extends LinearLayout implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Milliseconds by which to "fast-forward" the audio.
     */
    private static final int FAST_FORWARD_MILLISECONDS = 5000 * 3;

    /**
     * Maximum value of the progress bar.
     */
    private static final int MAX_PROGRESS = 1000;

    /**
     * Seconds in a minute, surprisingly.
     */
    private static final int MINUTE_IN_SECONDS = 60;

    /**
     * Padding pixels; padding is the same on all sides.
     */
    private static final int PADDING_PIXELS = 10;

    /**
     * Duration of the sleep between updates of the progress bar.
     */
    protected static final long PROGRESS_UPDATE_SLEEP_DURATION = 50L;

    /**
     * Milliseconds by which to "rewind" the audio.
     */
    private static final int REWIND_MILLISECONDS = 5000;

    /**
     * Milliseconds in a second.
     */
    private static final int SECOND_IN_MILLISECONDS = 1000;

    /**
     * Tag used in log messages.
     */
    protected static final String TAG = MusicController.class.getName();

    /**
     * TextView which displays the current time.
     */
    private TextView mCurrentTime;

    /**
     * Whether the user is currently dragging the seek bar.
     */
    protected boolean mDragging;

    /**
     * TextView which displays the end time.
     */
    private TextView mEndTime;

    /**
     * Button which fast-forwards the song.
     */
    private ImageButton mFfwdButton;

    /**
     * String builder for formatting time.
     */
    protected StringBuilder mFormatBuilder;

    /**
     * Formatter for formatting time.
     */
    protected Formatter mFormatter;

    /**
     * Pause button.
     */
    private ImageButton mPauseButton;

    /**
     * Player (to be scrubbed).
     */
    protected MediaPlayer mPlayer;

    /**
     * Tracks if the player is prepared yet.
     */
    private boolean mPrepared = false;

    /**
     * Progress bar which reflects how far through the song we are.
     */
    private ProgressBar mProgress;

    /**
     * Button which rewinds the song.
     */
    private ImageButton mRewButton;

    /**
     * Default constructor.
     * 
     * @param context
     *            the context
     */
    public MusicController(final Context context) {
        // The layout is inflated into this view first, because every later step looks up or
        // configures the inflated children.
        super(context);

        View.inflate(context, R.layout.music_controller, this);
        setOrientation(LinearLayout.VERTICAL);
        // PADDING_PIXELS is scaled by screen density, so it acts like 10 dp; e.g. density 1.5
        // gives 15 px, and the cast truncates any fraction.
        int padding = (int) (getResources().getDisplayMetrics().density * PADDING_PIXELS);
        setPadding(padding, padding, padding, padding);
        // Focus is needed for key events to reach dispatchKeyEvent. With FOCUS_AFTER_DESCENDANTS,
        // requestFocus may give focus to a child button before this layout.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        requestFocus();

        initControllerView();
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        int keyCode = event.getKeyCode();

        // Only the first ACTION_DOWN of a press toggles playback, so holding the key does not flip
        // play and pause on each repeat. Repeats and ACTION_UP fall through to super.
        final boolean uniqueDown = event.getRepeatCount() == 0 //
                && (event.getAction() == KeyEvent.ACTION_DOWN);
        final boolean handled;
        if (uniqueDown && ((keyCode == KeyEvent.KEYCODE_HEADSETHOOK) //
                || (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) //
                || (keyCode == KeyEvent.KEYCODE_SPACE))) {
            doPauseResume();
            mPauseButton.requestFocus();
            handled = true;
        } else if ((keyCode == KeyEvent.KEYCODE_MEDIA_STOP) && mPlayer.isPlaying()) {
            mPlayer.pause();
            updatePausePlay();
            handled = true;
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.rewind:
                // Steps back 5000 ms and passes the result to seekTo as is. Progress is refreshed
                // immediately rather than on the next update tick.
                int pos = mPlayer.getCurrentPosition();
                pos -= REWIND_MILLISECONDS;
                mPlayer.seekTo(pos);
                setProgress();
                break;
            case R.id.pause:
                doPauseResume();
                break;
            case R.id.fast_forward:
                // pos is the variable declared in the rewind case, since all cases share the
                // switch scope. This jumps 15000 ms ahead.
                pos = mPlayer.getCurrentPosition();
                pos += FAST_FORWARD_MILLISECONDS;
                mPlayer.seekTo(pos);
                setProgress();
                break;
            default:
                // NOTHING.
        }
    }

    @Override
    public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
        // Calls from setProgress arrive with fromUser false, so programmatic updates never loop
        // back into seekTo. User drags before startProgressUpdates are ignored.
        if (!fromUser || !mPrepared) {
            return;
        }

        long duration = mPlayer.getDuration();
        // Maps the 0..1000 bar back to milliseconds in long arithmetic. For example, a 240000 ms
        // track at progress 250 seeks to 60000 ms.
        long newPosition = ((duration * progress) / MAX_PROGRESS);
        mPlayer.seekTo((int) newPosition);
        if (mCurrentTime != null) {
            mCurrentTime.setText(stringForTime((int) newPosition));
        }
    }

    @Override
    public void onStartTrackingTouch(final SeekBar bar) {
        // While this is set, setProgress returns early and the update task skips publishing, so
        // the thumb is not pulled back mid-drag.
        mDragging = true;
    }

    @Override
    public void onStopTrackingTouch(final SeekBar bar) {
        mDragging = false;
        // Resynchronises the bar and labels with the player position reached by the drag.
        setProgress();
        updatePausePlay();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Claims every touch that reaches this view itself, so the touch is not passed up to
        // parents.
        return true;
    }

    @Override
    public boolean onTrackballEvent(final MotionEvent ev) {
        return false;
    }

    @Override
    public void setEnabled(final boolean enabled) {
        // The child views exist here only because the constructor calls initControllerView.
        mPauseButton.setEnabled(enabled);
        mFfwdButton.setEnabled(enabled);
        mRewButton.setEnabled(enabled);
        mProgress.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    /**
     * Sets the MediaPlayer instance to be controlled by this instance.
     * 
     * @param player
     *            the media player
     */
    public void setMediaPlayer(final MediaPlayer player) {
        mPlayer = player;
    }

    /**
     * Starts the progress update thread.
     */
    public void startProgressUpdates() {
        // mPrepared enables seeking from the bar. Each call starts another update task; a task
        // stops only when the activity finishes or the player throws IllegalStateException. It
        // runs on the pool, so that it holds back none of the app's other tasks.
        mPrepared = true;
        updatePausePlay();

        new AsyncUpdateProgressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Updates the player progress.
     */
    protected void setProgress() {
        try {
            // MediaPlayer throws IllegalStateException when queried in the wrong state. That case
            // is logged and the update is skipped.
            if ((mPlayer == null) || mDragging) {
                return;
            }
            int position = mPlayer.getCurrentPosition();
            int duration = mPlayer.getDuration();

            if (mProgress != null) {
                // A zero or negative duration leaves the bar unchanged and avoids dividing by
                // zero. For example, position 90000 of 180000 ms gives 500.
                if (duration > 0) {
                    // use long to avoid overflow
                    long pos = MAX_PROGRESS * (long) position / duration;
                    mProgress.setProgress((int) pos);
                }
            }

            if (mEndTime != null) {
                mEndTime.setText(stringForTime(duration));
            }
            if (mCurrentTime != null) {
                mCurrentTime.setText(stringForTime(position));
            }
        } catch (final IllegalStateException e) {
            Log.w(TAG, "Illegal state updating music player progress - ignoring.", e);
        }
    }

    /**
     * Toggles pause on the player.
     */
    private void doPauseResume() {
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
        updatePausePlay();
    }

    /**
     * Sets up the click listeners for the various UI elements within the player.
     */
    private void initControllerView() {
        mPauseButton = (ImageButton) findViewById(R.id.pause);
        mPauseButton.setOnClickListener(this);

        mFfwdButton = (ImageButton) findViewById(R.id.fast_forward);
        mFfwdButton.setOnClickListener(this);

        mRewButton = (ImageButton) findViewById(R.id.rewind);
        mRewButton.setOnClickListener(this);

        mProgress = (ProgressBar) findViewById(R.id.mediacontroller_progress);
        SeekBar seeker = (SeekBar) mProgress;
        seeker.setOnSeekBarChangeListener(this);

        mProgress.setMax(MAX_PROGRESS);

        mEndTime = (TextView) findViewById(R.id.time);
        mCurrentTime = (TextView) findViewById(R.id.time_current);
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
    }

    /**
     * Returns the duration as a string, formatted for user display.
     * 
     * @param timeMilliseconds
     *            the duration
     * @return the duration in string form
     */
    private String stringForTime(final int timeMilliseconds) {
        // Minutes are not wrapped into hours. For example, 125500 ms gives "02:05" and 3725000 ms
        // gives "62:05".
        int totalSeconds = timeMilliseconds / SECOND_IN_MILLISECONDS;

        int seconds = totalSeconds % MINUTE_IN_SECONDS;
        int minutes = totalSeconds / MINUTE_IN_SECONDS;

        // The formatter appends to the shared builder, so it must be cleared first. Every caller
        // shown runs on the UI thread.
        mFormatBuilder.setLength(0);
        return mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Updates the pause/play button state.
     */
    private void updatePausePlay() {
        if (mPlayer.isPlaying()) {
            mPauseButton.setImageResource(android.R.drawable.ic_media_pause);
        } else {
            mPauseButton.setImageResource(android.R.drawable.ic_media_play);
        }
    }

    /**
     * Keeps our progress bar and duration information updated in the background.
     */
    protected final class AsyncUpdateProgressTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(final Void... params) {
            // The context must be an Activity, or this cast throws ClassCastException.
            final Activity activity = (Activity) getContext();
            try {
                // Ticks every 50 ms until the activity is finishing; pausing or stopping the
                // player does not end the loop. An interrupt is logged and the loop continues.
                while (!activity.isFinishing()) {
                    try {
                        Thread.sleep(PROGRESS_UPDATE_SLEEP_DURATION);
                    } catch (final InterruptedException e) {
                        Log.e(TAG, "Error sleeping thread.", e);
                    }
                    if (!mDragging) {
                        publishProgress();
                    }
                }
            } catch (final IllegalStateException e) {
                Log.d(TAG, "Error updating audio progress; wrapping up.", e);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(final Void... params) {
            // This runs on the UI thread, which is where setProgress may touch the views.
            setProgress();
        }
    }
}
