package com.meldelia.android.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.meldelia.android.app.R;
import com.meldelia.android.models.Challenge;
import com.meldelia.android.resources.ChallengeResource;

import java.lang.ref.WeakReference;

/**
 * The task which is responsible for performing the network work required to
 * flag a challenge.
 * 
 * @param <FlaggingActivity> the activity which will respond to the output of
 *        this task.
 */
public final class AsyncFlagChallengeTask<FlaggingActivity extends Activity & AsyncFlagChallengeTask.ChallengeFlagger>
                extends WeakAsyncApiTask<Long, Void, Challenge, FlaggingActivity> {
    
    /**
     * A thing which responds to a
     * {@link ChallengeFlagger#handleSuccessfulChallengeFlag()} call.
     */
    public interface ChallengeFlagger {
        /**
         * Callback to be triggered when the
         * {@link AsyncFlagChallengeTask#handleResult(Activity, Challenge)} has
         * been triggered.
         */
        void handleSuccessfulChallengeFlag();
    }
    
    /**
     * Indeterminate progress indicator which shows only during the flag
     * process.
     */
    private final WeakReference<ProgressDialog> mLoadingDialog;
    
    /**
     * Initializes an {@link AsyncFlagChallengeTask} for the specified activity
     * which should respond when flagging is complete.
     * 
     * @param flaggingActivity the activity which will have its UI locked while
     *        waiting for response and will have its
     *        {@link ChallengeFlagger#handleSuccessfulChallengeFlag} method
     *        triggered upon completion.
     */
    public AsyncFlagChallengeTask(final FlaggingActivity flaggingActivity) {
        super(flaggingActivity);
        
        // The dialog appears as soon as the task is constructed, not when it executes, and is held
        // weakly so the task does not keep it alive.
        mLoadingDialog =
                        new WeakReference<ProgressDialog>(ProgressDialog.show(flaggingActivity,
                                        null, flaggingActivity.getString(R.string.global_loading)));
    }
    
    @Override
    protected void afterError(final FlaggingActivity targetActivity) {
        // On error the dialog is only dismissed; no toast and no ChallengeFlagger callback.
        dismissDialog();
    }
    
    @Override
    protected Challenge doApiCall(final FlaggingActivity targetActivity, final Long... params) {
        // Needs at least two params; both are passed to flag, and fewer than two throws in the
        // background.
        return new ChallengeResource(targetActivity).flag(params[0], params[1]);
    }
    
    @Override
    protected void handleResult(final FlaggingActivity flaggingActivity, final Challenge result) {
        // The dialog is dismissed before the toast and callback, so the activity is unlocked when
        // it is notified.
        dismissDialog();
        Toast.makeText(flaggingActivity, R.string.global_flag_successful, Toast.LENGTH_SHORT)
                        .show();
        flaggingActivity.handleSuccessfulChallengeFlag();
    }
    
    /**
     * Convenience method to dismiss the loading dialog, on error or after a
     * successful flag.
     */
    private void dismissDialog() {
        // Null once collected, in which case there is nothing to dismiss.
        final ProgressDialog progressDialog = mLoadingDialog.get();
        
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
