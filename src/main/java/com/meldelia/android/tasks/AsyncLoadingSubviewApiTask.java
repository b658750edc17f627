package com.meldelia.android.tasks;

import android.app.Activity;
import android.location.Location;

import com.meldelia.android.app.MeldeliaApplication;
import com.meldelia.android.location.LocationTimeoutException;

/**
 * Abstract helper class to handle {@link android.os.AsyncTask} logic using an
 * {@link AsyncApiTask} as a base. Helps standardize
 * {@link LoadingSubviewHandler} behavior.
 * 
 * @param <Params> Speficy type of the parameters for an {@link AsyncApiTask} or
 *        {@link AsyncTask}
 * @param <Progress> Speficy type of the progress reported by an
 *        {@link AsyncApiTask} or {@link AsyncTask}
 * @param <Result> Speficy type of the result returned by an
 *        {@link AsyncApiTask} or {@link AsyncTask}
 * @param <WeakTarget> Speficy type of the target, make sure it extends
 *        {@link Activity}
 */
public abstract class AsyncLoadingSubviewApiTask<Params, Progress, Result, WeakTarget extends Activity>
                extends WeakAsyncApiTask<Params, Progress, Result, WeakTarget> {
    
    /**
     * Delegate to display task status within a subview, such as within a
     * Fragment. Currently, it handles, showing an error UI, when there is an
     * error during the task execution.
     */
    public interface LoadingSubviewHandler {
        /**
         * Show an error UI that let's the user know, "Hey, Something bad
         * happend while loading stuff. Wanna try it again."
         */
        void onTaskError();
    }
    
    /**
     * Delegate to display task status in a subview, such as within a Fragment.
     */
    private final LoadingSubviewHandler mSubviewHandler;
    
    /**
     * Instantiate an async task with specified target and delegate for handling
     * task statuses, such as showing proper loading UI
     * 
     * @param targetActivity The activity that this task is bound to
     * @param subviewTaskHandler The delegate that handles of this tasks status
     */
    public AsyncLoadingSubviewApiTask(final WeakTarget targetActivity,
                    final LoadingSubviewHandler subviewTaskHandler) {
        // Let parent do it's thing.
        super(targetActivity);
        
        // Store the delegate, so other thing know how to handle errors
        mSubviewHandler = subviewTaskHandler;
    }
    
    /**
     * Errors go to the handler instead of changing views on the activity; the handler is not given
     * the activity.
     */
    @Override
    protected final void afterError(final WeakTarget targetActivity) {
        // Reuse the onTaskError handling
        mSubviewHandler.onTaskError();
    }
    
    /**
     * Utility method which returns a {@link Location} of the user if it is
     * available, or throws a {@link LocationTimeoutException} to signal that an
     * error occurred obtaining it.
     * 
     * @param targetActivity The activity that this task is bound to
     * @return a {@link Location} representing the last known location of the
     *         user's device.
     * @throws LocationTimeoutException if there is an error obtaining the last
     *         known user's location.
     */
    protected final Location getLastKnownLocation(final WeakTarget targetActivity) {
        // Same lookup as in AsyncLoadingLayoutApiTask; the cast requires the application to be a
        // MeldeliaApplication.
        final Location location =
                        ((MeldeliaApplication) (targetActivity.getApplication())).getLastKnownLocation();
        
        if (null != location) {
            return location;
        }
        
        // A null location becomes an exception, so it is reported as an error rather than returned
        // as null.
        throw new LocationTimeoutException();
    }
}
