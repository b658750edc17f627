/*
 * Lets an existing user sign in. submitLogin shows a progress dialog, reads the email and password
 * fields and starts an AsyncLoginTask, which creates a session through SessionResource in the
 * background. The progress dialog is shared state: it is set before the task starts and dismissed
 * by the task on both success and error. On success the auth token and user id are stored, the
 * profile-photo prompt flag is set, and the activity finishes with RESULT_OK.
 */
package com.meldelia.android.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.meldelia.android.models.Session;
import com.meldelia.android.resources.SessionResource;
import com.meldelia.android.tasks.WeakAsyncApiTask;

/**
 * Allows users to log in.
 * 
 */
public final class LoginActivity extends AnalyticsRotatingBackgroundActivity implements TextView.OnEditorActionListener {
    /**
     * The LoadingDialog showed during the login API requests.
     */
    protected ProgressDialog mProgressDialog;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after the default back handling so that closing this screen uses the hold and
        // push_down_out animations instead of the default transition.
        overridePendingTransition(R.anim.hold, R.anim.push_down_out);
    }

    @Override
    public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
        boolean handled = false;

        // A null event comes from the keyboard's action button; for a hardware key only
        // ACTION_DOWN submits, so one key press does not submit twice (down and up).
        if (null == event || KeyEvent.ACTION_DOWN == event.getAction()) {
            submitLogin(view);
            handled = true;
        }

        return handled;
    }

    /**
     * Submit the login form.
     * 
     * @param view the button that was clicked
     */
    public void submitLogin(final View view) {
        final String message = getResources().getString(R.string.login_progress_dialog);
        // Must be assigned before the task starts, because afterError and handleResult dismiss it
        // without a null check.
        mProgressDialog = ProgressDialog.show(this, message, message);

        final String email = ((EditText) findViewById(R.id.email)).getText().toString();
        final String password = ((EditText) findViewById(R.id.password)).getText().toString();

        (new AsyncLoginTask(this)).execute(email, password);
    }

    @Override
    protected String getAnalyticsEventName() {
        return "/sign_in";
    }

    @Override
    protected int getBackgroundResourceId() {
        return R.drawable.detailed_grey_bk;
    }

    @Override
    protected int getRootViewId() {
        return R.id.scrollview;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        // Leave the soft input state unchanged.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);

        // Submitting from the password field logs in.
        ((EditText) findViewById(R.id.password)).setOnEditorActionListener(this);
    }

    /**
     * AsyncTask extension for logging in existing users.
     */
    protected static final class AsyncLoginTask extends WeakAsyncApiTask<String, String, Session, LoginActivity> {
        /**
         * Creates a new AsyncLoginTask.
         * 
         * @param activity the activity
         */
        public AsyncLoginTask(final LoginActivity activity) {
            super(activity);
        }

        @Override
        protected void afterError(final LoginActivity activity) {
            activity.mProgressDialog.dismiss();
        }

        @Override
        protected Session doApiCall(final LoginActivity activity, final String[] parameters) {
            // parameters[0] is the email and parameters[1] the password, in the order submitLogin
            // passes them to execute.
            return new SessionResource(activity).create(parameters[0], parameters[1]);
        }

        @Override
        protected void handleResult(final LoginActivity activity, final Session result) {
            activity.mProgressDialog.dismiss();

            Preferences.saveAuthTokenAndUserId(activity, result.user.apiAuthToken, result.user.id);
            // True only when the signed-in user has no profile photo, so the getting-started photo
            // prompt is stored as pending just for those users.
            Preferences.setBoolean(activity, Preferences.PREF_SHOW_GETTING_STARTED_TAKE_PROFILE_PHOTO,
                    !result.user.hasProfilePhoto());
            // The result is set before finish so the calling activity receives RESULT_OK for a
            // successful login.
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }
}
