package com.meldelia.android.tasks;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.meldelia.android.app.R;
import com.meldelia.android.app.MeldeliaApplication;
import com.meldelia.android.location.LocationTimeoutException;

/**
 * An {@link AsyncApiTask} convenience class for tasks which load data to be
 * displayed within a layout containing three states -- loading, error and
 * loaded.
 * <p />
 * If the error view contains a reload view (with {@code id="loading_reload"}),
 * clicking it retries the task; otherwise the activity is finished after an
 * error.
 * 
 * @param <Params> the type of the parameters sent to the task upon execution.
 *        See {@link AsyncTask} for full details.
 * @param <Progress> the type of the progress units published during the
 *        background computation. See {@link AsyncTask} for full details.
 * @param <Result> the type of the result of the background computation. See
 *        {@link AsyncTask} for full details.
 * @param <WeakTarget> the type of the {@link Activity} that is using this task
 *        to load data. Must extend {@link Activity}.
 */
public abstract class AsyncLoadingLayoutApiTask<Params, Progress, Result, WeakTarget extends Activity>
                extends WeakAsyncApiTask<Params, Progress, Result, WeakTarget> implements
                View.OnClickListener {
    /**
     * The default constructor for the AsyncLoadingLayoutApiTask sets up the
     * loaded, loading and error view hides and displays the appropriate sub
     * layout for the current state.
     * 
     * @param targetActivity the {@link Activity} that is using this task and
     *        must be set up to contain loading, error and loaded views.
     */
    public AsyncLoadingLayoutApiTask(final WeakTarget targetActivity) {
        super(targetActivity);
        
        // Validates the layout and shows the loading state; a missing required view throws
        // RuntimeException when the task is created, not on a later state change.
        initViews(targetActivity);
    }
    
    /**
     * An alternative constructor used primarily to reconnect to a given
     * {@code targetActivity} upon screen rotation. Otherwise should be set up
     * exactly like the primary constructor.
     * 
     * @param targetActivity the target Activity that is using this task.
     * @param savedAuthDelegateState the state in which we left the
     *        ExternalAuthDelegate activity, so we can restore functionality.
     */
    public AsyncLoadingLayoutApiTask(final WeakTarget targetActivity,
                    final Bundle savedAuthDelegateState) {
        super(targetActivity, savedAuthDelegateState);
        
        initViews(targetActivity);
    }
    
    /**
     * Utility method which retries the task.
     * 
     * @param v The {@link View} that was clicked.
     */
    @Override
    public final void onClick(final View v) {
        // A click can arrive after the activity has been collected; then nothing is retried.
        final WeakTarget targetActivity = mTargetActivity.get();
        
        if (null != targetActivity) {
            // The error view is showing at this point, so switch back to loading before replaying.
            showLoadingIndicator(targetActivity);
            
            // Replays with the params recorded for the last run.
            executeAgain(targetActivity, mParams);
        }
    }
    
    @Override
    public final void onExternalAuthCancel() {
        final WeakTarget targetActivity = mTargetActivity.get();
        
        // Auth cancel is treated as a load error: show the error view, then either wire up retry
        // or finish the activity.
        if ((targetActivity != null) && !targetActivity.isFinishing()) {
            // afterError must run first: it shows the error view that afterErrorDialogDismissed
            // then searches for the reload view.
            afterError(targetActivity);
            afterErrorDialogDismissed(targetActivity);
        }
    }
    
    /**
     * If an external authentication error occurs, update the UI so that the
     * error view is shown.
     */
    @Override
    public final void onExternalAuthError(final Throwable throwable) {
        final WeakTarget targetActivity = mTargetActivity.get();
        
        if ((targetActivity != null) && !targetActivity.isFinishing()) {
            // Same handling as cancellation; the throwable itself is not used.
            afterError(targetActivity);
            afterErrorDialogDismissed(targetActivity);
        }
    }
    
    /**
     * This method handles the case where there is an error from the API when
     * loading the data.
     * <p />
     * Specifically, this method hides the data layout and loading indicator
     * views and shows the error layout instead.
     * 
     * @param targetActivity the {@link Activity} that is using this task and
     *        must be set up to contain loading, error and loaded views.
     */
    @Override
    protected final void afterError(final WeakTarget targetActivity) {
        hideAllViews(targetActivity);
        // The error view is shown only after every sibling view has been hidden.
        getErrorView(targetActivity).setVisibility(View.VISIBLE);
    }
    
    /**
     * This method handles the common potential scenario where an error
     * occurred. Specifically, this method sets up a click listener for the
     * reload view, or finishes the activity if there is no reload view.
     * 
     * @param targetActivity the {@link Activity} that is using this task and
     *        must be set up to contain loading, error and loaded views.
     */
    @Override
    protected final void afterErrorDialogDismissed(final WeakTarget targetActivity) {
        // The reload view is looked up only inside the error view, so a reload view elsewhere in
        // the layout is ignored.
        final View retryView = getReloadView(targetActivity);
        
        // Without a reload view the user cannot retry, so the activity is finished.
        if (retryView == null) {
            // no way to retry, so close the activity
            mTargetActivity.get().finish();
        } else {
            // This task becomes the click listener, so a click calls onClick and retries it.
            retryView.setOnClickListener(this);
        }
    }
    
    /**
     * This method handles the case where external authentication has been
     * requested when loading the data.
     * <p />
     * Specifically, this method hides all of the content and shows the
     * authenticating indicator.
     * 
     * @param targetActivity the {@link Activity} that is using this task and
     *        must be set up to contain loading, error and loaded views.
     */
    @Override
    protected final void afterExternalAuthRequested(final WeakTarget targetActivity) {
        // The auth_requested view is optional, as initViews does not check for one; without it
        // the loading view stays up while the user signs in.
        final View externalAuthView = getExternalAuthView(targetActivity);
        if (externalAuthView != null) {
            hideAllViews(targetActivity);
            externalAuthView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Utility method which returns the last known location, or throws a
     * {@link LocationTimeoutException} so that the error handling flow is
     * triggered.
     * 
     * @param targetActivity the {@link Activity} that is using this task and
     *        must be set up to contain loading, error and loaded views.
     * @return a {@link Location} object containing last known device location.
     * @throws LocationTimeoutException if there is an error obtaining the
     *         user's last known location.
     */
    protected final Location getLastKnownLocation(final WeakTarget targetActivity) {
        // Reads the location cached by the application; the cast requires the application to be a
        // MeldeliaApplication.
        final Location location =
                        ((MeldeliaApplication) (targetActivity.getApplication())).getLastKnownLocation();
        
        if (location != null) {
            return location;
        } else {
            // Throwing instead of returning null sends a missing location down the task's error
            // path.
            throw new LocationTimeoutException();
        }
    }
    
    /**
     * This method handles the generic scenario where things have already
     * happened and the task needs to clean up after itself.
     * 
     * @param targetActivity the {@link Activity} that is using this task and
     *        must be set up to contain loading, error and loaded views.
     */
    @Override
    protected final void onAfterHandleResult(final WeakTarget targetActivity) {
        // Focus is requested only for a top-level activity; getParent() is non-null for an
        // activity embedded in a parent activity.
        if (targetActivity.getParent() == null) {
            // Activity's not in a group
            
            getLoadedView(targetActivity).requestFocus();
        }
    }
    
    /**
     * This method handles the generic scenario where results have come back and
     * need to be handled.
     * 
     * @param targetActivity the {@link Activity} that is using this task and
     *        must be set up to contain loading, error and loaded views.
     */
    @Override
    protected final void onBeforeHandleResult(final WeakTarget targetActivity) {
        // Loaded state
        hideAllViews(targetActivity);
        
        getLoadedView(targetActivity).setVisibility(View.VISIBLE);
    }
    
    /**
     * Utility method which hides all other views in the layout and displays the
     * loading view.
     * 
     * @param targetActivity the {@link Activity} that is using this task and
     *        must be set up to contain loading, error and loaded views.
     */
    protected final void showLoadingIndicator(final WeakTarget targetActivity) {
        hideAllViews(targetActivity);
        getLoadingView(targetActivity).setVisibility(View.VISIBLE);
    }
    
    /**
     * Utility method to obtain a {@link View} with a given id.
     * 
     * @param targetActivity the {@link Activity} that is using this task and
     *        must be set up to contain loading, error and loaded views.
     * @return the view with the error layout
     * 
     */
    private View getErrorView(final WeakTarget targetActivity) {
        return targetActivity.findViewById(R.id.loading_error);
    }
    
    /**
     * Utility method to obtain a {@link View} with a given id.
     * 
     * @param targetActivity the {@link Activity} that is using this task and
     *        must be set up to contain loading, error and loaded views.
     * @return the view with the "authenticating external auth" layout
     * 
     */
    private View getExternalAuthView(final WeakTarget targetActivity) {
        return targetActivity.findViewById(R.id.auth_requested);
    }
    
    /**
     * Utility method to obtain a {@link View} with a given id.
     * 
     * @param targetActivity the {@link Activity} that is using this task and
     *        must be set up to contain loading, error and loaded views.
     * @return the view with the loaded layout. This will never be null assuming
     *         the parent constructor of AsyncLoadingLayoutApiTask has been used,
     *         because the constructor will have thrown a
     *         {@link RuntimeException} if that was the case.
     */
    private View getLoadedView(final WeakTarget targetActivity) {
        // Prefer R.id.loaded_layout, falling back to android.R.id.list.
        View loadedLayoutView = targetActivity.findViewById(R.id.loaded_layout);
        
        // Falls back to android.R.id.list for list layouts; the result is null only if neither id
        // exists, which initViews rejects.
        if (loadedLayoutView == null) {
            loadedLayoutView = targetActivity.findViewById(android.R.id.list);
        }
        
        return loadedLayoutView;
    }
    
    /**
     * Utility method to obtain a {@link View} with a given id.
     * 
     * @param targetActivity the {@link Activity} that is using this task and
     *        must be set up to contain loading, error and loaded views.
     * @return the view with the loading layout. This will never be null
     *         assuming the parent constructor of AsyncLoadingLayoutApiTask has
     *         been used, because the constructor will have thrown a
     *         {@link RuntimeException} if that was the case.
     */
    private View getLoadingView(final WeakTarget targetActivity) {
        return targetActivity.findViewById(R.id.loading_indicator);
    }
    
    /**
     * Utility method to obtain the reload {@link View} within the error layout.
     * 
     * @param targetActivity the {@link Activity} that is using this task and
     *        must be set up to contain loading, error and loaded views.
     * @return the reload view within the error layout, or null if there is none
     */
    private View getReloadView(final WeakTarget targetActivity) {
        return getErrorView(targetActivity).findViewById(R.id.loading_reload);
    }
    
    /**
     * Utility method which hides all of the peer loading fragment views.
     * 
     * @param targetActivity the {@link Activity} that is using this task and
     *        must be set up to contain loading, error and loaded views.
     */
    private void hideAllViews(final WeakTarget targetActivity) {
        // The empty and auth_requested views are optional and are hidden only when present; the
        // other three are required and used without a null check.
        final View emptyView = targetActivity.findViewById(android.R.id.empty);
        final View authRequestedView = targetActivity.findViewById(R.id.auth_requested);
        
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        
        if (authRequestedView != null) {
            authRequestedView.setVisibility(View.GONE);
        }
        
        getLoadedView(targetActivity).setVisibility(View.GONE);
        getLoadingView(targetActivity).setVisibility(View.GONE);
        getErrorView(targetActivity).setVisibility(View.GONE);
    }
    
    /**
     * Sets up this task so that it is initially showing the loading indicator.
     * Also performs some validation on the view IDs passed in.
     * 
     * @param targetActivity the {@link Activity} that is using this task and
     *        must be set up to contain loading, error and loaded views.
     */
    private void initViews(final WeakTarget targetActivity) {
        // Checked in the order loading, error, loaded; the first missing view aborts construction.
        if (null == getLoadingView(targetActivity)) {
            throw new RuntimeException(
                            "Your content must have a View whose id attribute is 'R.id.loading_indicator'");
        }
        if (null == getErrorView(targetActivity)) {
            throw new RuntimeException(
                            "Your content must have a View whose id attribute is 'R.id.loading_error'");
        }
        if (null == getLoadedView(targetActivity)) {
            throw new RuntimeException(
                            "Your content must have a View whose id attribute is 'R.id.loaded_layout' or 'android.R.id.list'");
        }
        
        // The initial state is set only after validation, because hideAllViews uses the required
        // views without null checks.
        showLoadingIndicator(targetActivity);
    }
}
