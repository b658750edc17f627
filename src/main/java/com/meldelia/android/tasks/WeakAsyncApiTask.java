package com.meldelia.android.tasks;

import android.app.Activity;
import android.os.Bundle;

import com.meldelia.android.api.ConflictException;
import com.meldelia.android.api.ExternalAuthDelegate;
import com.meldelia.android.api.FacebookPublishingAuthDelegate;
import com.meldelia.android.models.User;

/**
 * An AsyncApiTask which tracks its target {@link Activity} only weakly, thereby minimizing "leaks"
 * and errant activities.
 * 
 * Builds on {@link WeakAsyncApiTaskBase} to provide default Facebook publishing authentication
 * methods.
 * 
 * @param <Params> the type of the parameters sent to the task upon execution. See {@link AsyncTask}
 *        for full details.
 * @param <Progress> the type of the progress units published during the background computation. See
 *        {@link AsyncTask} for full details.
 * @param <Result> the type of the result of the background computation. See {@link AsyncTask} for
 *        full details.
 * @param <WeakTarget> The {@link Activity} that is using this task.
 */
public abstract class WeakAsyncApiTask<Params, Progress, Result, WeakTarget extends Activity>
                extends WeakAsyncApiTaskBase<Params, Progress, Result, WeakTarget> {
    /** Tag naming this class. */
    public static final String TAG = WeakAsyncApiTask.class.getName();
    
    /**
     * Instantiates the AsyncApiTask
     * 
     * @param targetActivity the target activity that is using this task.
     */
    public WeakAsyncApiTask(final WeakTarget targetActivity) {
        super(targetActivity);
    }
    
    /**
     * Instantiates the AsyncApiTask
     * 
     * @param targetActivity the target activity that is using this task.
     * @param savedAuthDelegateState {@link Bundle} from which the AsyncApiTask should restore an
     *        ExternalAuthDelegate's state in the event that it was destroyed and recreated
     *        (typically by Activity rotation).
     */
    public WeakAsyncApiTask(final WeakTarget targetActivity, final Bundle savedAuthDelegateState) {
        super(targetActivity, savedAuthDelegateState);
    }
    
    /**
     * Gets the external auth delegate to handle the conflict.
     * 
     * @param e ConflictException we received.
     * @return the default auth delegate of the exception
     */
    @Override
    protected final ExternalAuthDelegate getExternalAuthDelegate(final ConflictException e) {
        // Final, so subclasses cannot swap the conflict delegate; AsyncFacebookLoginTask extends
        // WeakAsyncApiTaskBase directly to use a different one.
        return e.getDefaultAuthDelegate();
    }
    
    @Override
    protected final ExternalAuthDelegate
                    getExternalAuthDelegate(final WeakTarget targetActivity,
                                    final Bundle savedAuthDelegateState) {
        // Recreates the Facebook publishing delegate from saved state, e.g. after rotation,
        // passing this task to it.
        return new FacebookPublishingAuthDelegate(targetActivity, this, savedAuthDelegateState);
    }
    
    /**
     * Handles what happens when the user is authenticated correctly. We want
     * the call to {@link AsyncApiTask#doApiCall(Activity, Object...)} to be
     * retried, and this is the behavior that this modified
     * {@code onExternalAuthSuccess()} implements.
     * 
     * @param authenticatedUser {@link User} for which external authentication
     *        was successful.
     */
    @Override
    public final void onExternalAuthSuccess(final User authenticatedUser) {
        // Read once into a local so the reference cannot be cleared between the check and the
        // retry.
        final WeakTarget targetActivity = mTargetActivity.get();
        
        // No retry if the activity has been collected or is finishing.
        if (null != targetActivity && !targetActivity.isFinishing()) {
            // retry the scheduled API call now that external auth succeeded
            executeAgain(targetActivity, mParams);
        }
    }
}
