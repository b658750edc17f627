/*
 * Runs a camera preview on a SurfaceView and decodes each preview frame with a QR reader. The
 * camera is opened in onResume and released in onPause, while the surface arrives on its own
 * schedule through the SurfaceHolder callbacks. The preview starts only once both exist, and
 * whichever arrives second calls startPreview. The first frame that decodes sets the result and
 * finishes the activity. If no camera opens, a dialog is shown instead, and dismissing it finishes
 * the activity.
 */
package com.meldelia.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Scans a QR code with the camera: each preview frame is decoded until one holds a code, whose
 * text is returned as the "qr_code" extra with RESULT_OK. Backing out returns RESULT_CANCELED.
 */
public final class QrCaptureActivity extends Activity implements Camera.PreviewCallback,
        SurfaceHolder.Callback {

    private static final String TAG = QrCaptureActivity.class.getName();

    /**
     * One reader is reused for every frame and reset after each attempt, so no state carries over
     * from one frame to the next.
     */
    private final QRCodeReader mReader = new QRCodeReader();

    private Camera mCamera;

    private SurfaceHolder mHolder;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);
        ((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // When Camera.open throws, the error is logged and the case is handled below like a
            // null camera.
            mCamera = Camera.open();
        } catch (final RuntimeException e) {
            Log.e(TAG, "Could not open the camera.", e);
        }
        if (mCamera == null) {
            new AlertDialog.Builder(this).setMessage(R.string.qr_scan_msg_camera_framework_bug)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(final DialogInterface dialog) {
                            finish();
                        }
                    }).show();
            return;
        }
        // The callback is set before the preview starts, so no frame is missed.
        mCamera.setPreviewCallback(this);
        // Without a surface yet, surfaceCreated starts the preview later.
        if (mHolder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        if (mCamera != null) {
            // The callback is cleared before the camera stops and is released, so no frame is
            // handled for a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            // Nulling the field lets surfaceCreated and a later onResume see that there is no
            // camera.
            mCamera = null;
        }
        super.onPause();
    }

    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        final Camera.Size size = camera.getParameters().getPreviewSize();
        // The whole frame is used as the crop, from 0,0 at the preview's full width and height,
        // without mirroring, and its leading plane is read as luminance.
        final BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width,
                        size.height, false)));
        try {
            final String text = mReader.decode(bitmap).getText();
            setResult(RESULT_OK, new Intent().putExtra("qr_code", text));
            finish();
        } catch (final ReaderException e) {
            // No code in this frame: wait for the next one.
        } finally {
            mReader.reset();
        }
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        mHolder = holder;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width,
            final int height) {
        // The preview keeps its size.
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        // Clearing the holder keeps onResume from starting a preview on a surface that is gone.
        mHolder = null;
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (final IOException e) {
            Log.e(TAG, "Could not show the preview.", e);
        }
    }
}
