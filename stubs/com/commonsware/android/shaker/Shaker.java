/*
 * Stand-in for CommonsWare's Shaker sample, written from its callers: it listens to the
 * accelerometer and reports when the force passes a threshold and when it has stayed below it
 * for a gap. pause() and resume() stop and restart listening for a while.
 */
package com.commonsware.android.shaker;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Detects shaking from accelerometer events, delivered on the main thread.
 */
public class Shaker implements SensorEventListener {

    /**
     * Told when shaking starts and when it stops.
     */
    public interface OnShakeListener {
        /** The force has passed the threshold. */
        void shakingStarted();

        /** The force has stayed below the threshold for the gap. */
        void shakingStopped();
    }

    private final SensorManager mManager;
    private final double mThreshold;
    private final long mGap;
    private final OnShakeListener mListener;
    private long mLastShake = 0;
    private boolean mShaking = false;

    /**
     * Starts listening at once.
     *
     * @param context a context.
     * @param threshold the force, in g, that counts as a shake.
     * @param gap milliseconds below the threshold after which shaking has stopped.
     * @param listener told of shaking.
     */
    public Shaker(final Context context, final double threshold, final long gap,
            final OnShakeListener listener) {
        mManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mThreshold = threshold * SensorManager.GRAVITY_EARTH;
        mGap = gap;
        mListener = listener;
        resume();
    }

    /** Stops listening for good. */
    public void close() {
        pause();
    }

    /** Stops listening until {@link #resume()}. */
    public void pause() {
        mManager.unregisterListener(this);
    }

    /** Listens again after {@link #pause()}. */
    public void resume() {
        final Sensor sensor = mManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            mManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        final double force = Math.sqrt(event.values[0] * event.values[0] + event.values[1]
                * event.values[1] + event.values[2] * event.values[2]);
        final long now = SystemClock.uptimeMillis();
        if (force > mThreshold) {
            mLastShake = now;
            if (!mShaking) {
                mShaking = true;
                mListener.shakingStarted();
            }
        } else if (mShaking && now - mLastShake > mGap) {
            mShaking = false;
            mListener.shakingStopped();
        }
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
        // Accuracy does not change what counts as a shake.
    }
}
