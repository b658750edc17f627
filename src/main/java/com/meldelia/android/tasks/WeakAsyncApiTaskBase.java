package com.meldelia.android.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.meldelia.android.api.ApiException;
import com.meldelia.android.api.BadRequestException;
import com.meldelia.android.api.ConflictException;
import com.meldelia.android.api.ExternalAuthDelegate;
import com.meldelia.android.api.NotImplementedException;
import com.meldelia.android.api.ServiceUnavailableException;
import com.meldelia.android.api.UnauthorizedException;
import com.meldelia.android.api.UnprocessableEntityException;
import com.meldelia.android.app.ExternalStorageException;
import com.meldelia.android.app.R;
import com.meldelia.android.app.MeldeliaApplication;
import com.meldelia.android.location.LocationTimeoutException;
import com.meldelia.android.models.JsonInitializationException;
import com.meldelia.android.resources.ResourceException;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpException;
import org.apache.http.client.HttpResponseException;

/**
 * An {@code AsyncTask} helper with useful error handling.
 * 
 * @param <Params>
 *            the type of the parameters sent to the task upon execution.
 * @param <Progress>
 *            the type of the progress units published during the background computation.
 * @param <Result>
 *            the type of the result of the background computation.
 */
public abstract class WeakAsyncApiTaskBase<Params, Progress, Result, WeakTarget extends Activity>
        extends AsyncTask<Params, Progress, Result> implements DialogInterface.OnDismissListener,
        ExternalAuthDelegate.ResultListener {

    /**
     * Bundle key for storing the bundle corresponding to the AuthDelegate in {@link #saveState(Bundle)}.
     */
    public static final String BUNDLE_KEY_STATE_AUTH_DELEGATE = "WeakAsyncTaskAuthDelegateBundle";

    /**
     * The tag name for log messages.
     */
    public static final String TAG = WeakAsyncApiTaskBase.class.getName();

    /**
     * The listener to call when the error dialog is dismissed.
     * 
     * @see #setFailureStatus(Activity, int, int, DialogInterface.OnDismissListener)
     */
    private DialogInterface.OnDismissListener mErrorDismissedListener;

    /**
     * The error message generated, if any.
     */
    private String mErrorMessage = null;

    /**
     * The error title generated, if any.
     */
    private String mErrorTitle = null;

    /**
     * The params to be run in a background task.
     */
    protected Params[] mParams;

    /**
     * The activity that started this task.
     */
    protected WeakReference<WeakTarget> mTargetActivity;

    /**
     * Instance of {@code ExternalAuthDelegate} to use for in-app authentication.
     */
    private ExternalAuthDelegate mExternalAuthDelegate;

    /**
     * Construct a new {@code WeakAsyncApiTask}.
     * 
     * @param target
     *            a reference to the activity that started this task.
     */
    public WeakAsyncApiTaskBase(final WeakTarget target) {
        // The activity is held weakly so a running task does not keep a destroyed activity alive.
        // Every callback re-reads it and does nothing once it is null or finishing.
        mTargetActivity = new WeakReference<>(target);
    }

    /**
     * Construct a new {@code WeakAsyncApiTask}.
     * 
     * @param target
     *            a reference to the activity that started this task.
     * @param savedAuthDelegateState
     *            if this is not null then it will be used to recover persisted state from before.
     */
    public WeakAsyncApiTaskBase(final WeakTarget target, final Bundle savedAuthDelegateState) {
        mTargetActivity = new WeakReference<>(target);

        if (null != savedAuthDelegateState) {
            // Rebuilds the delegate from the bundle written by saveState under
            // BUNDLE_KEY_STATE_AUTH_DELEGATE, so an auth flow started before the activity was
            // recreated can resume.
            mExternalAuthDelegate = getExternalAuthDelegate(target,
                    savedAuthDelegateState);
        }
    }

    /**
     * Runs the task again. Does nothing unless overridden.
     * 
     * @param targetActivity the target of the task.
     * @param params the {@code Params} to the {@code Task}.
     */
    public void executeAgain(final WeakTarget targetActivity, final Params... params) {
        // Empty to allow implementors of this method to override.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onDismiss(final DialogInterface dialog) {
        WeakTarget targetActivity = mTargetActivity.get();

        // The custom listener and afterErrorDialogDismissed run only while the activity is alive
        // and not finishing.
        if (null != targetActivity && !targetActivity.isFinishing()) {
            if (null != mErrorDismissedListener) {
                // The per-error listener runs before the subclass hook. It is set only by the
                // four-argument setFailureStatus overload.
                mErrorDismissedListener.onDismiss(dialog);
            }

            afterErrorDialogDismissed(targetActivity);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onExternalAuthCancel() {
        // Empty to allow implementors to override.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onExternalAuthError(final Throwable throwable) {
        // Empty to allow implementors to override.
    }

    /**
     * Passes the result of the external auth activity on to the {@code ExternalAuthDelegate}.
     * 
     * @param requestCode the request code.
     * @param resultCode the result code.
     * @param data the returned data.
     */
    public final void onExternalAuthIntentReturn(final int requestCode, final int resultCode, final Intent data) {
        // The delegate is assigned only by the restoring constructor or by a ConflictException
        // caught in doInBackground.
        mExternalAuthDelegate.onExternalAuthIntentReturn(requestCode, resultCode, data);
    }

    /**
     * Saves the state of the {@code ExternalAuthDelegate}, if any, into the given bundle.
     * 
     * @param outBundle the bundle to save into.
     */
    public final void saveState(final Bundle outBundle) {
        // With no delegate, or a delegate that returns a null bundle, outBundle is left unchanged.
        if (null != mExternalAuthDelegate) {
            Bundle delegateBundle = mExternalAuthDelegate.getInstanceBundle();

            if (null != delegateBundle) {
                outBundle.putBundle(BUNDLE_KEY_STATE_AUTH_DELEGATE, delegateBundle);
            }
        }
    }

    /**
     * Called after a failed task when no external authentication was requested.
     * 
     * @param targetActivity the target of the task
     */
    protected void afterError(final WeakTarget targetActivity) {
        // Empty so implementors can override.
    }

    /**
     * Called after the unrecoverable failure dialog has been dismissed.
     * 
     * @param targetActivity the target of the task
     */
    protected void afterErrorDialogDismissed(final WeakTarget targetActivity) {
        // Empty so implementors can override.
    }

    /**
     * Called after the unrecoverable failure dialog has been shown.
     * 
     * @param targetActivity the target of the task
     * @param alertDialog the AlertDialog that was shown.
     */
    protected void afterErrorDialogShown(final WeakTarget targetActivity, final AlertDialog alertDialog) {
        // Empty so implementors can override.
    }

    /**
     * Called after external authentication is presented.
     * 
     * @param targetActivity the target of the task
     */
    protected void afterExternalAuthRequested(final WeakTarget targetActivity) {
        // Empty so implementors can override.
    }

    /**
     * Performs a background task. DO NOT CALL THIS FROM ANOTHER THREAD.
     * 
     * @param params the parameters of the task.
     * 
     * @return The result of the background task.
     */
    @Override
    protected final Result doInBackground(final Params... params) {
        // This runs on the AsyncTask worker thread. The UI-thread callbacks read the error and
        // delegate fields it sets afterwards.
        WeakTarget targetActivity = mTargetActivity.get();

        // The raw params are kept in a protected field so subclasses can read them after the call.
        mParams = params;

        Result result = null;

        // If the activity is gone or finishing, doApiCall is never run and the result stays null.
        // onPostExecute then applies the same check and skips all handling.
        if (null != targetActivity && !targetActivity.isFinishing()) {
            try {
                // Every catch below leaves result null, and onPostExecute treats null as failure.
                // The specific handlers sit above the ApiException catch so each keeps its own
                // message. Java rejects a catch that follows one for its supertype.
                result = doApiCall(targetActivity, params);
            } catch (final BadRequestException e) {
                /* Show the server's message, or a generic one. */
                setFailureStatus(targetActivity.getString(R.string.global_error_title_error), StringUtils
                        .defaultIfEmpty(e.userMessage, targetActivity.getString(R.string.global_error_occurred)));
            } catch (final UnauthorizedException e) {
                /* Log out and clear history. */
                MeldeliaApplication.logOutAndClearHistory(targetActivity);
            } catch (final NotImplementedException e) {
                /* The user should upgrade the app if on a phone. */
                setFailureStatus(targetActivity, R.string.global_error_title_upgrade,
                        R.string.global_error_message_upgrade, new GoToMarketListener());
            } catch (final ConflictException e) {
                /* We may have the ability to handle this exception in-app. */
                mExternalAuthDelegate = getExternalAuthDelegate(e);
            } catch (final UnprocessableEntityException | ServiceUnavailableException e) {
                /* The service is in maintenance. */
                setFailureStatus(targetActivity, R.string.global_error_title_maintenance,
                        R.string.global_error_message_maintenance);
            } catch (final LocationTimeoutException e) {
                /* The user is unable to perform location-based action if the location is unavailable. */
                setFailureStatus(targetActivity, R.string.global_error_title_error,
                        R.string.global_error_message_location);
            } catch (final ExternalStorageException e) {
                /* Storage error. */
                setFailureStatus(targetActivity, R.string.global_error_title_error, R.string.global_error_sd);
            } catch (final ApiException e) {
                final Throwable cause = e.getCause();

                // The full exception is logged locally; only the cause is sent to the remote log
                // below.
                Log.e(TAG, "ApiException", e);

                final NetworkInfo activeInfo = ((ConnectivityManager) targetActivity
                        .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

                // Connectivity is checked first, so an offline device always gets the no-network
                // message. This holds even when the server sent a user message or the cause is an
                // IOException.
                if ((null == activeInfo) || !activeInfo.isConnected()) {
                    /* Network connectivity */
                    setFailureStatus(targetActivity, R.string.global_error_title_error,
                            R.string.async_error_message_no_network_connection);
                } else if (!StringUtils.isEmpty(e.userMessage)) {
                    // A non-empty server message takes priority over any message chosen from the
                    // cause type.
                    setFailureStatus(targetActivity
                            .getString(R.string.global_error_title_error), e.userMessage);
                } else if ((cause instanceof HttpException) || (cause instanceof HttpResponseException)) {
                    /* HTTP error. */
                    setFailureStatus(targetActivity, R.string.global_error_title_error,
                            R.string.async_error_message_generic_http);
                    ((MeldeliaApplication) (targetActivity.getApplication())).remotelyLogError(cause);
                } else if (cause instanceof IOException) {
                    /* Possible Internet connectivity issue. */
                    setFailureStatus(targetActivity, R.string.global_error_title_error,
                            R.string.async_error_message_generic_io);
                } else {
                    /* General error. */
                    setFailureStatus(targetActivity, R.string.global_error_title_error,
                            R.string.async_error_message_generic);
                    ((MeldeliaApplication) (targetActivity.getApplication())).remotelyLogError(cause);
                }
            } catch (final ResourceException e) {
                // As with ApiException, the cause rather than the wrapper is reported remotely.
                Log.e(TAG, "ResourceException", e);

                setFailureStatus(targetActivity, R.string.global_error_title_error,
                        R.string.async_error_message_generic);
                ((MeldeliaApplication) (targetActivity.getApplication())).remotelyLogError(e.getCause());
            } catch (final JsonInitializationException e) {
                Log.e(TAG, "JsonInitializationException", e);

                setFailureStatus(targetActivity, R.string.global_error_title_error,
                        R.string.async_error_message_generic);
                ((MeldeliaApplication) (targetActivity.getApplication())).remotelyLogError(e.getCause());
            }
        }

        return result;
    }

    /**
     * Perform the API call. For errors, just throw exceptions. The exceptions will be caught in
     * {@link #doInBackground(Object...)}, and the task will handle them accordingly. Remember to check for
     * interruption, if necessary!
     * 
     * @param targetActivity the target of the task
     * @param params A list of the parameters passed to the task.
     * 
     * @return the result of the API call.
     * @throws UnauthorizedException if the request provided invalid credentials.
     * @throws NotImplementedException the version of the app is out of date.
     * @throws ConflictException If a conflict occurred.
     * @throws UnprocessableEntityException if the request body was well-formed but contained semantic errors.
     * @throws ServiceUnavailableException if the API is in maintenance.
     * @throws BadRequestException if the request body was invalid or not present.
     * @throws ApiException if the request failed or the response wasn't an HTTP 200.
     * @throws JsonInitializationException if the json response from the API is malformed.
     */
    protected abstract Result doApiCall(final WeakTarget targetActivity, final Params[] params);

    /**
     * Parse the {@code Bundle} previously saved during {@link #saveState(Bundle)} and return an instance of
     * the implementation of {@code ExternalAuthDelegate} required by this {@code AsyncTask}.
     * 
     * @param targetActivity the target of the task
     * @param savedAuthDelegateState the Bundle
     * @return the {@code ExternalAuthDelegate} specific to this implementation.
     */
    protected abstract ExternalAuthDelegate getExternalAuthDelegate(final WeakTarget targetActivity,
            final Bundle savedAuthDelegateState);

    /**
     * When this {@code AsyncTask} finishes, this method will be called to provide a {@code ExternalAuthDelegate}. This
     * method will only be called when the exception thrown during execution is determined to be an in-app auth request.
     * 
     * @param conflictException the {@link ConflictException} thrown during {@code doApiCall}.
     * @return the {@code ExternalAuthDelegate} specific to this implementation.
     */
    protected abstract ExternalAuthDelegate getExternalAuthDelegate(final ConflictException conflictException);

    /**
     * Handle the result of the API call.
     * 
     * @param targetActivity the target of the task
     * @param result the raw response from the API call.
     */
    protected abstract void handleResult(final WeakTarget targetActivity, final Result result);

    /**
     * Handle a progress update.
     * 
     * @param targetActivity the target of the task
     * @param values the variable arity of values.
     */
    protected void handleProgressUpdate(final WeakTarget targetActivity, final Progress[] values) {
        // Empty to allow implementors to override.
    }

    /**
     * Called after {@code handleResult} is processed.
     * 
     * @param targetActivity the target of the task
     */
    protected void onAfterHandleResult(final WeakTarget targetActivity) {
        // Empty so implementors can override.
    }

    /**
     * Called before {@code handleResult} is processed.
     * 
     * @param targetActivity the target of the task
     */
    protected void onBeforeHandleResult(final WeakTarget targetActivity) {
        // Empty so implementors can override.
    }

    /**
     * Processes the result of the task, or shows an error.
     * 
     * @param result result the result of the API call.
     */
    @Override
    protected final void onPostExecute(final Result result) {
        WeakTarget targetActivity = mTargetActivity.get();

        if (null != targetActivity && !targetActivity.isFinishing()) {
            // A null result from doApiCall is treated as a failure. If no message and no delegate
            // were set, only afterError runs, with no dialog. This is the path taken by
            // UnauthorizedException.
            if (null == result) {

                // If we have an error message, show that.
                if (null != mErrorMessage) {
                    // For an embedded child activity, the dialog is built on its parent activity
                    // instead.
                    Context dialogContext = targetActivity;
                    if (targetActivity.isChild()) {
                        dialogContext = targetActivity.getParent();
                    }

                    // The OK button has no listener of its own; pressing it only closes the
                    // dialog.
                    final AlertDialog alertDialog = new AlertDialog.Builder(dialogContext)
                            .setTitle(mErrorTitle)
                            .setMessage(mErrorMessage)
                            .setPositiveButton(android.R.string.ok, null)
                            .create();
                    // Dismissal, including via the OK button whose listener is null, goes through
                    // onDismiss here. onDismiss then runs the stored listener and
                    // afterErrorDialogDismissed.
                    alertDialog.setOnDismissListener(this);
                    alertDialog.show();

                    afterErrorDialogShown(targetActivity, alertDialog);
                } else if (null != mExternalAuthDelegate) {
                    /* If we have an ExternalAuthDelegate, call it with this implementation. */
                    afterExternalAuthRequested(targetActivity);
                    mExternalAuthDelegate.authenticate(this, targetActivity);
                }

                /* If we don't have an ExternalAuthDelegate then call afterError() now. */
                if (null == mExternalAuthDelegate) {
                    afterError(targetActivity);
                }

            } else {
                // The order is fixed: the before hook, then the result, then the after hook.
                // Subclasses such as the progress-dialog task rely on the before hook running
                // before handleResult.
                onBeforeHandleResult(targetActivity);
                handleResult(targetActivity, result);
                onAfterHandleResult(targetActivity);
            }
        }
    }

    /**
     * Handle a progress update. Don't override this method, it passes the values on to
     * {@code handleProgressUpdate} while the target is still alive.
     * 
     * @param values the variable arity of values.
     */
    @Override
    protected final void onProgressUpdate(final Progress... values) {
        // Progress is dropped once the activity is gone or finishing.
        WeakTarget targetActivity = mTargetActivity.get();

        if (null != targetActivity && !targetActivity.isFinishing()) {
            handleProgressUpdate(targetActivity, values);
        }
    }

    /**
     * Create a failure status, ideally called from within doApiCall to message why the task failed.
     * 
     * @param errorTitle the title to be displayed.
     * @param errorMessage the error message to be displayed to the user.
     */
    private void setFailureStatus(final String errorTitle, final String errorMessage) {
        mErrorTitle = errorTitle;
        mErrorMessage = errorMessage;
    }

    /**
     * Create a failure status, ideally called from within doApiCall to message why the task failed.
     * 
     * @param targetActivity the target of the task
     * @param errorTitleId the title to be displayed.
     * @param errorMessageId the error message to be displayed to the user.
     */
    private void setFailureStatus(final WeakTarget targetActivity, final int errorTitleId, final int errorMessageId) {
        // Strings are resolved immediately, so onPostExecute only needs the stored text.
        setFailureStatus(targetActivity.getString(errorTitleId), targetActivity.getString(errorMessageId));
    }

    /**
     * Create a failure status, ideally called from within doApiCall to message why the task failed.
     * 
     * @param targetActivity the target of the task
     * @param errorTitleId the title to be displayed.
     * @param errorMessageId the error message to be displayed to the user.
     * @param errorDismissedListener a listener to call when the error dialog is dismissed.
     */
    private void setFailureStatus(final WeakTarget targetActivity, final int errorTitleId,
            final int errorMessageId, final DialogInterface.OnDismissListener errorDismissedListener) {
        setFailureStatus(targetActivity.getString(errorTitleId), targetActivity.getString(errorMessageId));
        // If a later call uses an overload without a listener, it replaces the title and message
        // but keeps any listener already stored.
        mErrorDismissedListener = errorDismissedListener;
    }

    /**
     * A dismiss listener that directs users to our app on the Android Market.
     */
    protected final class GoToMarketListener implements DialogInterface.OnDismissListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onDismiss(final DialogInterface dialog) {
            final Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.addCategory(Intent.CATEGORY_BROWSABLE);

            // The store link is built from this app's own package name.
            final String marketUrl = "market://details?id=" + mTargetActivity.get().getPackageName();

            marketIntent.setData(Uri.parse(marketUrl));

            Activity activity = mTargetActivity.get();

            // startActivity is skipped once the activity has been destroyed or is finishing, and
            // does nothing on a device with no app store.
            if (null != activity && !activity.isFinishing()) {
                try {
                    activity.startActivity(marketIntent);
                } catch (final ActivityNotFoundException e) {
                    Log.e(TAG, "Activity not found for the market intent.", e);
                }
            }
        }
    }
}
