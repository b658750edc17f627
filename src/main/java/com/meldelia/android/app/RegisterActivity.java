package com.meldelia.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldelia.android.api.ApiConnection;
import com.meldelia.android.models.User;
import com.meldelia.android.resources.UserResource;
import com.meldelia.android.tasks.AsyncFacebookLoginTask;
import com.meldelia.android.tasks.WeakAsyncApiTask;
import com.meldelia.android.tasks.WeakAsyncApiTaskBase;
import com.meldelia.android.util.HashMapUtils;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Register for an account. If the user already has an account, they can log in.
 */
public final class RegisterActivity extends AnalyticsRotatingBackgroundActivity
        implements TextView.OnEditorActionListener {

    /**
     * Used for tracking login events on registration.
     */
    public static final String ANALYTICS_EVENT_LOGIN_SUCCESS = "Login Success";

    /**
     * Request code for the login activity.
     */
    private static final int REQUEST_CODE_LOGIN = 1;

    /**
     * The valid hosts that will be displayed in a {@see Spinner} for hosts.
     */
    protected static final String[] HOST_CHOICES = {
            "api.service.example",
            "development.service.example",
            "api.service.example"
    };

    /**
     * Facebook Login Task.
     */
    private AsyncFacebookLoginTask mFacebookLoginTask;

    /**
     * The progress dialog.
     */
    protected ProgressDialog mProgressDialog;

    /**
     * Hide the loading spinner, called from {@link AsyncRegisterTask}.
     */
    public void dismissLoader() {
        // Assumes a loader is showing. submitRegistration always shows one before it starts the
        // task that calls this.
        mProgressDialog.dismiss();
    }

    /**
     * Handler for "already a member? log in" button.
     * 
     * @param v View that was clicked.
     */
    public void goToLogin(final View v) {
        // The request code is checked in onActivityResult. A RESULT_OK from the login screen leads
        // to the main tabs.
        startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_CODE_LOGIN);
        overridePendingTransition(R.anim.push_up_in, R.anim.hold);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    /**
     * Any selected item opens the host/path dialog. The item itself is not checked.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        (new ServerChangedListener()).show();
        return true;
    }

    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        boolean wasHandled = false;

        // A null event means the IME action fired. Otherwise only ACTION_DOWN counts, so a key's
        // down/up pair submits once, not twice.
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            submitRegistration(v);
            wasHandled = true;
        }

        return wasHandled;
    }

    /**
     * Event handler for clicks against the Facebook login button.
     * 
     * @param v the button that was tapped.
     */
    public void onFacebookLoginClicked(final View v) {
        // The loader comes before the task starts. showFacebookLoader dismisses any loader already
        // showing, so no window is left behind.
        showFacebookLoader();
        // This field lets onActivityResult forward the SSO result and lets onSaveInstanceState
        // save the task's state.
        mFacebookLoginTask = new AsyncFacebookLoginTask(this);
        mFacebookLoginTask.execute();
    }

    /**
     * Register button clicked; POST new user data to server & login. UI updates should happen on
     * the UI thread. Network operations should happen in an AsyncTask.
     * 
     * @param v
     *            View that was clicked.
     */
    public void submitRegistration(final View v) {
        // The dialog must exist before the task runs, because both afterError and handleResult
        // dismiss it.
        showRegisteringLoader();

        final String email = ((EditText) findViewById(R.id.register_email)).getText().toString();
        final String first = ((EditText) findViewById(R.id.register_first_name)).getText()
                .toString();
        final String last = ((EditText) findViewById(R.id.register_last_name)).getText().toString();

        // The order email, first, last must match params[0], params[1], params[2] in
        // AsyncRegisterTask.doApiCall.
        new AsyncRegisterTask(this).execute(email, first, last);
    }

    /**
     * Add a local analytics tag for the new logged in user.
     */
    public void tagLoginEvent(final String trailingDescription) {
        // Tags the event with a single "method" attribute, for example "normal login" or "normal
        // registration".
        mLocalyticsSession.tagEvent(
            ANALYTICS_EVENT_LOGIN_SUCCESS, HashMapUtils.newMap(
                "method", trailingDescription));
    }

    @Override
    protected String getAnalyticsEventName() {
        return "/sign_up";
    }

    @Override
    protected int getBackgroundResourceId() {
        return R.drawable.detailed_grey_bk;
    }

    @Override
    protected int getRootViewId() {
        return R.id.scrollview;
    }

    /**
     * Handles the result of the login activity or of the Facebook sign-in.
     * 
     * @param requestCode
     *            the request code from the child activity return call.
     * @param resultCode
     *            the result code from the child activity.
     * @param data
     *            the associated data.
     **/
    @Override
    protected void onActivityResult(
            final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any request code other than REQUEST_CODE_LOGIN is treated as the return from Facebook
        // SSO.
        switch (requestCode) {
            case REQUEST_CODE_LOGIN:
                if (resultCode == Activity.RESULT_OK) {
                    tagLoginEvent("normal login");
                    startActivity(new Intent(this, MainTabActivity.class));
                    finish();
                }
                break;
            default:

                Log.d("app", "Coming back from Facebook SSO.");
                // Expects the task created by onFacebookLoginClicked or restored in onCreate from
                // saved state.
                mFacebookLoginTask.onExternalAuthIntentReturn(requestCode, resultCode, data);

        }
    }

    /**
     * First time user setup. Presents a signup form.
     **/
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a fresh launch with a stored token goes straight to the main tabs. onResume then
        // finishes this activity. A recreated activity skips this step.
        if (savedInstanceState == null && Preferences.hasAuthToken(this)) {
            startActivity(new Intent(this, MainTabActivity.class));
        }

        // Restore the Facebook login task from the saved state.
        if (savedInstanceState != null) {
            // Restoring the task lets a Facebook result that arrives after a recreate still reach
            // it through onActivityResult.
            if (savedInstanceState.containsKey(
                    WeakAsyncApiTaskBase.BUNDLE_KEY_STATE_AUTH_DELEGATE)) {
                mFacebookLoginTask = new AsyncFacebookLoginTask(this, savedInstanceState
                        .getBundle(WeakAsyncApiTaskBase.BUNDLE_KEY_STATE_AUTH_DELEGATE));
            }
        }

        setContentView(R.layout.register);
        setTitle(R.string.register_title);
        // Leaves the keyboard as it was, instead of forcing it open or closed. Only the email
        // field gets the editor listener, so its action key submits the form.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);

        ((EditText) findViewById(R.id.register_email)).setOnEditorActionListener(this);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved unless a Facebook login was started in this activity or restored from
        // state.
        if (mFacebookLoginTask != null) {
            mFacebookLoginTask.saveState(outState);
        }
    }

    /**
     * Finishes this activity if the user is already signed in.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Covers both the onCreate redirect and a sign-in finished by another screen. Once a token
        // exists, this screen is never shown again.
        if (Preferences.hasAuthToken(this)) {
            finish();
        }
    }

    /**
     * Upload localytics session.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Uploads the analytics session every time the activity becomes visible.
        mLocalyticsSession.upload();
    }

    /**
     * Create and show an indeterminate progress dialog, meant for use while logging into facebook.
     * A progress dialog that is still showing is dismissed first.
     */
    private void showFacebookLoader() {
        final String title = getResources().getString(R.string.global_loading);
        final String message = getResources().getString(R.string.global_auth_requested_facebook);

        // Dismiss any other dialogs we may be showing, so that we don't leak a window.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = ProgressDialog.show(this, title, message);
    }

    /**
     * Create and show an indeterminate progress dialog, meant for use while registering. Any other
     * loading dialogs should be dismissed before calling this method.
     */
    private void showRegisteringLoader() {
        final String registering = getResources().getString(R.string.register_progress_dialog);

        mProgressDialog = ProgressDialog.show(this, registering, registering);
    }

    /**
     * Dialog for choosing the API host and path.
     */
    private final class ServerChangedListener implements DialogInterface.OnClickListener {

        /**
         * The views are inflated when the listener is constructed. A new instance is made for each
         * menu selection, so the fields reflect the current preferences.
         */
        private final RelativeLayout mDialogLayout =
            (RelativeLayout) View.inflate(
                RegisterActivity.this, R.layout.register_custom_api_host, null);
        private final Spinner mHostnameSpinner =
            (Spinner) mDialogLayout.findViewById(R.id.host_spinner);
        private final EditText mHostnameEditor = (EditText) mDialogLayout
            .findViewById(android.R.id.text1);
        private final EditText mPathEditor = (EditText) mDialogLayout
            .findViewById(android.R.id.text2);

        public ServerChangedListener() {
            final ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(
                    RegisterActivity.this, android.R.layout.simple_spinner_item, HOST_CHOICES);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mHostnameSpinner.setAdapter(adapter);

            // Falls back to the default path when no path is stored.
            mPathEditor.setText(Preferences.getString(
                RegisterActivity.this, Preferences.PREF_API_BASE_PATH,
                ApiConnection.DEFAULT_BASE_PATH));

            final String hostname = Preferences.getString(
                RegisterActivity.this, Preferences.PREF_API_HOSTNAME,
                ApiConnection.DEFAULT_HOSTNAME);

            final List<String> hostChoices = Arrays.asList(HOST_CHOICES);
            // indexOf returns the first match. "api.service.example" appears twice in
            // HOST_CHOICES, so it always selects index 0.
            final int hostChoiceIndex = hostChoices.indexOf(hostname);

            // A listed host is shown in the spinner, and the text field stays empty so onClick
            // falls back to the spinner. An unlisted host goes into the text field.
            if (hostChoiceIndex > -1) {
                // Leave the value empty.
                mHostnameEditor.setText("");
                mHostnameSpinner.setSelection(hostChoiceIndex);
            } else {
                mHostnameEditor.setText(hostname);
            }
        }

        public void show() {

            final String title = "Set Host/Path            ";
            new AlertDialog.Builder(RegisterActivity.this).setTitle(title).setPositiveButton(
                android.R.string.ok, this).setView(mDialogLayout).show();

        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            String hostname = mHostnameEditor.getText().toString();

            // A typed hostname wins. An empty or null text field falls back to the spinner
            // selection.
            if (StringUtils.isEmpty(hostname)) {
                hostname = (String) mHostnameSpinner.getSelectedItem();
            }

            Preferences.setString(RegisterActivity.this, Preferences.PREF_API_HOSTNAME, hostname);
            // The path is stored exactly as typed, even when empty.
            Preferences.setString(
                RegisterActivity.this, Preferences.PREF_API_BASE_PATH,
                mPathEditor.getText().toString());
        }
    }

    /**
     * AsyncTask to register with the server.
     **/
    private static final class AsyncRegisterTask
            extends WeakAsyncApiTask<String, String, User, RegisterActivity> {
        
        /**
         * Execute the registration API call.
         * 
         * @param delegate
         *            calling activity.
         */
        public AsyncRegisterTask(final RegisterActivity delegate) {
            super(delegate);
        }
        
        @Override
        protected void afterError(final RegisterActivity delegate) {
            // Hides the loader so the form can be submitted again.
            delegate.dismissLoader();
        }

        @Override
        protected User doApiCall(final RegisterActivity delegate, final String[] params) {
            // params holds email, first name and last name, in the order passed by
            // submitRegistration.
            return new UserResource(delegate).create(params[0], params[1], params[2]);
        }

        @Override
        protected void handleResult(final RegisterActivity delegate, final User result) {
            // The dialog is dismissed before finish() so its window does not outlive the activity.
            delegate.mProgressDialog.dismiss();
            // The token is saved before the main tabs start. Any later onResume here therefore
            // finishes the activity.
            Preferences.saveAuthTokenAndUserId(delegate, result.apiAuthToken, result.id);
            delegate.tagLoginEvent("normal registration");
            delegate.startActivity(new Intent(delegate, MainTabActivity.class));
            delegate.finish();
        }
    }
}
