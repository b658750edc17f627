package com.meldelia.android.tasks;

import android.app.Activity;
import android.app.ProgressDialog;

import com.meldelia.android.api.CountingMultipartEntity;

/**
 * An WeakReference {@code AsyncApiTask} that shows a {@code ProgressDialog}.
 * 
 * @param <Params> Type of parameters.
 * @param <Result> Type of result.
 */
public abstract class WeakAsyncProgressDialogTask<Params, Result, WeakTarget extends Activity> extends
        WeakAsyncApiTask<Params, Long, Result, WeakTarget> implements CountingMultipartEntity.ProgressListener {

    /**
     * Progress is shown as a percentage, so the bar runs from 0 to 100.
     */
    private static final int MAX_PROGRESS = 100;

    /**
     * Allows us to modify the dialog without instantiating it all the time.
     */
    private final ProgressDialog mUploadProgressDialog;

    /**
     * Constructor.
     * 
     * @param targetActivity the host activity.
     * @param dialogTitleResource the resource id of the string to use for the title of the
     *            {@code ProgressDialog}.
     */
    public WeakAsyncProgressDialogTask(final WeakTarget targetActivity, final int dialogTitleResource) {
        super(targetActivity);

        mUploadProgressDialog = new ProgressDialog(targetActivity);
        mUploadProgressDialog.setTitle(dialogTitleResource);
        mUploadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mUploadProgressDialog.setMax(MAX_PROGRESS);
        mUploadProgressDialog.setIndeterminate(false);
        // The dialog cannot be cancelled by the user. It is closed only in afterError or before
        // the result is handled.
        mUploadProgressDialog.setCancelable(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onUploadProgress(final long progress, final long total) {
        // publishProgress passes the values from the upload thread to the UI thread. values[0] is
        // bytes sent and values[1] is the total.
        publishProgress(progress, total);
    }

    /**
     * Dismiss the ProgressDialog.
     * 
     * {@inheritDoc}
     */
    @Override
    protected final void afterError(final WeakTarget targetActivity) {
        mUploadProgressDialog.dismiss();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void handleProgressUpdate(final WeakTarget targetActivity, final Long[] values) {
        // Float division keeps the fraction; long division would give 0 until the upload
        // completes. For example, 512 of 2048 gives 0.25 × 100 = 25.
        mUploadProgressDialog.setProgress((int)(((float)values[0].longValue() / (float)values[1].longValue()) * MAX_PROGRESS));
    }

    /**
     * Dismiss the progress dialog.
     * 
     * {@inheritDoc}
     */
    @Override
    protected final void onBeforeHandleResult(final WeakTarget targetActivity) {
        mUploadProgressDialog.dismiss();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onPreExecute() {
        // This runs on the UI thread before doInBackground, so the dialog is visible for the whole
        // upload.
        mUploadProgressDialog.show();
    }

    /**
     * Set the {@code ProgressDialog} title.
     * 
     * @param resId the resource id of the {@code String} to use as the title.
     */
    protected final void setProgressDialogTitle(final int resId) {
        mUploadProgressDialog.setTitle(resId);
    }
}
