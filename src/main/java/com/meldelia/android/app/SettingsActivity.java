package com.meldelia.android.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;

import com.meldelia.android.models.FacebookToken;
import com.meldelia.android.models.TwitterToken;
import com.meldelia.android.models.User;
import com.meldelia.android.resources.FacebookResource;
import com.meldelia.android.resources.FacebookTokenResource;
import com.meldelia.android.resources.TwitterTokenResource;
import com.meldelia.android.resources.UserResource;
import com.meldelia.android.tasks.WeakAsyncApiTask;
import com.meldelia.android.tasks.WeakAsyncApiTaskBase;

import java.util.List;

/**
 * Provides access to preferences for this app. Preferences are created using an XML file that is
 * referenced by pulling a Preference Hierarchy. We customize this inside
 * {@link SettingsActivity#buildPreferences()}. This uses protected inner classes to respond to
 * preferences being clicked.
 */
public final class SettingsActivity extends AnalyticsPreferenceActivity {
    /**
     * The URI used to channel the user to our feedback site.
     */
    protected static final String FEEDBACK_WEBSITE_URI = "http://getsatisfaction.com/exampleapp";

    /**
     * The action used to send the log through the Log Collector API.
     */
    private static final String LOG_ACTION_SEND = "com.xtralogic.logcollector.intent.action.SEND_LOG";
    /**
     * The package name for the Log Collector API.
     */
    private static final String LOG_COLLECTOR_PACKAGE_NAME = "com.xtralogic.android.logcollector";

    /**
     * Key for the additional information sent to the Log Collector API.
     */
    private static final String LOG_EXTRA_ADDITIONAL_INFO = "com.xtralogic.logcollector.intent.extra.ADDITIONAL_INFO";

    /**
     * Key for the attached data sent to the Log Collector API.
     */
    private static final String LOG_EXTRA_DATA = "com.xtralogic.logcollector.intent.extra.DATA";

    /**
     * The format that the logcat file will be stored in. "time" will add a date to each logcat
     * entry.
     */
    private static final String LOG_EXTRA_FORMAT = "com.xtralogic.logcollector.intent.extra.FORMAT";

    /**
     * The action attached to be sent to the Log Collector API.
     */
    private static final String LOG_EXTRA_SEND_INTENT_ACTION = "com.xtralogic.logcollector.intent.extra.SEND_INTENT_ACTION";

    /**
     * The URI used to navigate to the market to rate the application.
     */
    private static final String MARKET_URI = "market://details?id=com.meldelia.android.app";

    /**
     * Pulled from the settings xml to display the version of the app.
     */
    private static final String PREFERENCE_ABOUT = "about";

    /**
     * Identifier in the preferences xml where facebook_authenticated is located. Used by
     * buildPreferences() and updateFacebookAuthStatus().
     */
    private static final String PREFERENCE_FACEBOOK_AUTHENTICATED = "facebook_authenticated";

    // Preferences constants for extracting the relevant preferences
    // from the Preferences XML file.
    /**
     * Pulled from the settings xml to allow the user to leave feedback.
     */
    private static final String PREFERENCE_FEEDBACK = "feedback";

    /**
     * Pulled from the settings xml to allow the user to logout of the app.
     */
    private static final String PREFERENCE_LOGOUT = "logout";

    /**
     * Identifier in the preferences xml where rate is located. Used by buildPreferences().
     */
    private static final String PREFERENCE_RATE = "rate";

    /**
     * Sets the share default preference. This is used to indicate whether transaction data should
     * be public or private. Indeed, this will be last value that the client uses to perform a POST
     * to protected. This is used by buildPreferences().
     */
    private static final String PREFERENCE_SHARE = "share";

    /**
     * Pulled from the settings xml to allow the user to send log data.
     */
    private static final String PREFERENCE_SEND_LOG = "send_log";

    /**
     * Identifier in the preferences xml where twitter_authenticated is located. Used by
     * buildPreferences() and updateTwitterAuthStatus().
     */
    private static final String PREFERENCE_TWITTER_AUTHENTICATED = "twitter_authenticated";

    /**
     * The index of our Long UserId in the UpdateProtected's params.
     */
    private static final short UPDATE_PROTECTED_INDEX_USER_ID = 0;

    /**
     * The index of our String protected status in the UpdateProtected's params.
     */
    private static final short UPDATE_PROTECTED_INDEX_PROTECTED_STATUS = 1;

    /**
     * The tag used for logging statements passed into logcat.
     */
    protected static final String TAG = SettingsActivity.class.getName();

    /**
     * The current task that is scheduled to run in the background.
     */
    protected WeakAsyncApiTask mAsyncTask;

    /**
     * This progress dialog gets displayed when we update a status or authenticate to a social
     * network.
     */
    protected ProgressDialog mProgressDialog;

    /**
     * The user associated with these preferences.
     */
    protected User mUser;

    /**
     * Called when an external authentication was cancelled or failed. Hides the progress dialog.
     */
    public void onExternalAuthFailure() {
        // Dismisses whichever dialog was shown most recently, since each listener replaces
        // mProgressDialog before starting its task.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Provides special handling for what happens on an action search.
     */
    @Override
    public boolean onSearchRequested() {
        // Returning true marks the search as handled, so the default search UI is not shown and
        // place search opens instead.
        startActivity(SearchActivity.getIntentForPlaces(this));
        return true;
    }

    /**
     * Sets the initial state of each user-inspectable preference.
     */
    protected void buildPreferences() {
        try {
            /*
             * The settings preference is set based on the version number of the application.
             */
            final PackageInfo pkgInfo = getPackageManager().getPackageInfo(
                    this.getPackageName(), 0);

            // The summary is the versionName inserted into the settings_version format. If the
            // lookup fails, the summary from the XML stays.
            findPreference(PREFERENCE_ABOUT).setSummary(
                    getString(R.string.settings_version, pkgInfo.versionName));
        } catch (final PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Couldn't find package info.");
        }

        findPreference(PREFERENCE_FEEDBACK).setOnPreferenceClickListener(
                new FeedbackClickedListener());
        findPreference(PREFERENCE_SEND_LOG).setOnPreferenceClickListener(
                new LogCollectorPreferenceClickedListener());
        findPreference(PREFERENCE_LOGOUT).setOnPreferenceClickListener(new LogoutClickedListener());
        findPreference(PREFERENCE_RATE).setOnPreferenceClickListener(new RateClickedListener());
        findPreference(PREFERENCE_SHARE).setOnPreferenceChangeListener(
                new UpdateProtectedListener());
        findPreference(PREFERENCE_FACEBOOK_AUTHENTICATED).setOnPreferenceClickListener(
                new UpdateFacebookAuthenticatedListener());
        findPreference(PREFERENCE_TWITTER_AUTHENTICATED).setOnPreferenceClickListener(
                new UpdateTwitterAuthenticatedListener());
    }

    @Override
    protected String getAnalyticsEventName() {
        return "/settings";
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the task held in mAsyncTask sees the result of an external auth screen, so every
        // listener stores its task there before executing it. onCreate always assigns mAsyncTask,
        // so it is non-null here.
        mAsyncTask.onExternalAuthIntentReturn(requestCode, resultCode, data);
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Customize window/activity properties.
        setTitle(getString(R.string.settings_title));

        // Show that we're loading while we query the user's current settings.
        final String loading = getString(R.string.global_loading);
        // This dialog is dismissed in onUserFound, which runs on success and also after the error
        // dialog closes.
        mProgressDialog = ProgressDialog.show(this, loading, loading);

        final AsyncFindUserTask task = new AsyncFindUserTask(this);
        mAsyncTask = task;
        task.execute(Preferences.getUserId(this));

        // Restore a pending Facebook authentication after a configuration change.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(WeakAsyncApiTaskBase.BUNDLE_KEY_STATE_AUTH_DELEGATE)) {
            // Replacing mAsyncTask makes onActivityResult hand a returning auth result to the
            // rebuilt Facebook task. The user lookup started above was already executed and still
            // reports through onUserFound. The rebuilt task is not executed here.
            mAsyncTask = new AsyncFacebookAuthenticateTask(this,
                    savedInstanceState.getBundle(WeakAsyncApiTaskBase.BUNDLE_KEY_STATE_AUTH_DELEGATE));
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A loading or updating dialog still shown goes with the screen.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        if (mAsyncTask != null) {
            // Cancels only the task currently held in mAsyncTask, with interruption of a running
            // call allowed.
            mAsyncTask.cancel(true);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a pending Facebook authentication is carried across recreation. onCreate rebuilds
        // it from the bundle key it checks, so that key and what saveState writes have to agree.
        if (mAsyncTask != null && mAsyncTask instanceof AsyncFacebookAuthenticateTask) {
            ((AsyncFacebookAuthenticateTask) mAsyncTask).saveState(outState);
        }
    }

    /**
     * Called with the loaded User instance from the API. At this point, we can populate the menu
     * and perform some checks.
     *
     * @param user the results returned by the API task
     */
    protected void onUserFound(final User user) {
        // The click listeners read mUser and assume it is non-null. That holds only because the
        // branch below disables their preferences when the user is null.
        mUser = user;

        // Hide the loading indicator and re-inflate our preferences.
        mProgressDialog.dismiss();

        // Preferences come from this embedded XML file that we have.
        addPreferencesFromResource(R.xml.settings);
        // This must follow addPreferencesFromResource, because findPreference returns null until
        // the XML is inflated and buildPreferences dereferences every result. Inflating here
        // rather than in onCreate keeps the menu empty until the lookup ends.
        buildPreferences();

        // If the user exists, update the menu state. We should be able to assume that the user
        // exists. This check will be performed no matter what.
        if (user == null) {
            // FIXME All of this should only be done if the user is logged in.

            // At this point, we couldn't find the user: we should disable all of these preferences
            // while we have disconnectivity issues. There are other places that handle this.
            findPreference(PREFERENCE_SHARE).setEnabled(false);
            // While these are disabled, the Facebook and Twitter click listeners cannot run, so
            // they never read a null mUser.
            findPreference(PREFERENCE_FACEBOOK_AUTHENTICATED).setEnabled(false);
            findPreference(PREFERENCE_TWITTER_AUTHENTICATED).setEnabled(false);
        } else {
            updateShareDefault(user);
            updateFacebookAuthStatus(user);
            updateTwitterAuthStatus(user);
        }
    }

    /**
     * Based on whether the user is authenticated or not, updates the facebook_authenticated
     * preference to display an authenticate or unauthenticate message accordingly.
     *
     * @param user the user to authenticate or unauthenticate
     */
    protected void updateFacebookAuthStatus(final User user) {
        // Reflect that the user is authenticated or unauthenticated in the string resource that
        // shows in the preference.
        int buttonKey;

        // The title names the opposite action: an authenticated user sees the unauthenticate
        // string.
        if (user.facebookAuthenticated) {
            buttonKey = R.string.settings_facebook_unauthenticate;
        } else {
            buttonKey = R.string.settings_facebook_authenticate;
        }

        findPreference(PREFERENCE_FACEBOOK_AUTHENTICATED).setTitle(buttonKey);
    }

    /**
     * Updates the state of the share preference based on the user's privacyProtected status.
     *
     * @param user the user instance
     */
    protected void updateShareDefault(final User user) {
        // Sync up the preference with the mobile data we now have on the user.
        ((ListPreference) findPreference(PREFERENCE_SHARE)).setValue(String
                .valueOf(user.privacyProtected));
    }

    /**
     * Based on whether the user is authenticated or not, updates the twitter_authenticated
     * preference to display an authenticate or unauthenticate message accordingly.
     *
     * @param user the user to authenticate or unauthenticate
     */
    protected void updateTwitterAuthStatus(final User user) {
        // Based on whether the user is authenticated or not, update the preferences.
        int buttonKey;

        // The message they task is based on whether the user is authenticated or not.
        if (user.twitterAuthenticated) {
            // As with Facebook, the title offers the action that undoes the current state.
            buttonKey = R.string.settings_twitter_unauthenticate;
        } else {
            buttonKey = R.string.settings_twitter_authenticate;
        }

        findPreference(PREFERENCE_TWITTER_AUTHENTICATED).setTitle(buttonKey);
    }

    /**
     * This AsyncTask is responsible for querying the user that represents the authenticated use.
     * This is the first API query run, and we use it to update some of the preferences states based
     * on whether the user is associated with certain social networks.
     */
    private static class AsyncFindUserTask extends
            WeakAsyncApiTask<Long, String, User, SettingsActivity> {

        /**
         * Our constructor, used to configure the execution environment.
         *
         * @param activity the activity in which the task is being executed
         */
        public AsyncFindUserTask(final SettingsActivity activity) {
            super(activity);
        }

        @Override
        protected void afterErrorDialogDismissed(final SettingsActivity activity) {
            // If we couldn't get to the server, consider the user to be null. We'll reflect the
            // state of the API in the preference menu.
            activity.onUserFound(null);
        }

        @Override
        protected User doApiCall(final SettingsActivity activity, final Long[] params) {
            return new UserResource(activity).findById(params[0]);
        }

        @Override
        protected void handleResult(final SettingsActivity activity, final User result) {
            activity.onUserFound(result);
        }
    }

    /**
     * Asynchronously performs the call to API that updates the user's protected status.
     */
    private static class AsyncUpdateProtectedTask extends
            WeakAsyncApiTask<String, String, User, SettingsActivity> {

        /**
         * Our constructor, used to configure the execution environment.
         *
         * @param activity the activity in which the task is being executed
         */
        public AsyncUpdateProtectedTask(final SettingsActivity activity) {
            super(activity);
        }

        @Override
        protected void afterErrorDialogDismissed(final SettingsActivity activity) {
            // Nothing was saved, so the list goes back to the value the server last confirmed.
            activity.mProgressDialog.dismiss();
            activity.updateShareDefault(activity.mUser);
        }

        @Override
        protected User doApiCall(final SettingsActivity activity, final String[] params) {
            // The params must follow UPDATE_PROTECTED_INDEX_USER_ID (0) and
            // UPDATE_PROTECTED_INDEX_PROTECTED_STATUS (1), the order UpdateProtectedListener
            // passes them in. For example, execute("42", "true") gives user 42 with status true.
            // An id that is not a decimal number makes Long.parseLong throw NumberFormatException.
            final Long userId = Long.parseLong(params[UPDATE_PROTECTED_INDEX_USER_ID]);
            // Boolean.parseBoolean is true only for "true" in any letter case. Every other entry
            // value, null included, becomes false.
            final Boolean protectedStatus = Boolean
                    .parseBoolean(params[UPDATE_PROTECTED_INDEX_PROTECTED_STATUS]);
            return new UserResource(activity).updateProtected(userId, protectedStatus);
        }

        @Override
        protected void handleResult(final SettingsActivity activity, final User result) {
            // This is the dialog shown by UpdateProtectedListener. updateShareDefault then syncs
            // the list to the server's answer, which the user now holds too.
            activity.mProgressDialog.dismiss();
            activity.mUser.privacyProtected = result.privacyProtected;
            activity.updateShareDefault(result);
        }
    }

    /**
     * Asynchronously unauthenticates the app with Twitter.
     */
    private static class AsyncTwitterUnauthenticateTask extends
            WeakAsyncApiTask<Long, Void, TwitterToken, SettingsActivity> {

        /**
         * Configures the execution environment.
         *
         * @param activity the activity in which the task is being executed
         */
        public AsyncTwitterUnauthenticateTask(final SettingsActivity activity) {
            super(activity);
        }

        @Override
        protected void afterErrorDialogDismissed(final SettingsActivity activity) {
            activity.mProgressDialog.dismiss();
        }

        @Override
        protected TwitterToken doApiCall(final SettingsActivity activity, final Long[] params) {
            return new TwitterTokenResource(activity).delete(
                    params[0]);
        }

        @Override
        protected void handleResult(final SettingsActivity activity, final TwitterToken result) {
            final User user = activity.mUser;
            activity.mProgressDialog.dismiss();
            // The local flag changes only after the API call succeeds. afterErrorDialogDismissed
            // leaves the flag and the title as they were.
            user.twitterAuthenticated = false;
            activity.updateTwitterAuthStatus(user);
        }
    }

    /**
     * Asynchronously authenticates the app with Twitter.
     */
    private static class AsyncTwitterAuthenticateTask extends
            WeakAsyncApiTask<Long, Void, TwitterToken, SettingsActivity> {

        /**
         * Configures the execution environment.
         *
         * @param activity the activity in which the task is being executed
         */
        public AsyncTwitterAuthenticateTask(final SettingsActivity activity) {
            super(activity);
        }

        @Override
        public void executeAgain(final SettingsActivity activity, final Long[] params) {
            // An AsyncTask instance can be executed only once, so running again needs a fresh task
            // with the same params.
            new AsyncTwitterAuthenticateTask(activity)
                    .execute(params);
        }

        @Override
        public void onExternalAuthCancel() {
            // The target activity may be gone or finishing by the time the external auth returns.
            // In that case no dialog is dismissed.
            final SettingsActivity activity = mTargetActivity.get();

            if (activity != null && !activity.isFinishing()) {
                activity.onExternalAuthFailure();
            }
        }

        @Override
        public void onExternalAuthError(final Throwable e) {
            final SettingsActivity activity = mTargetActivity.get();

            if (activity != null && !activity.isFinishing()) {
                activity.onExternalAuthFailure();
            }
        }

        @Override
        protected void afterError(final SettingsActivity activity) {
            // Both error hooks dismiss the dialog. Calling dismiss on a dialog already dismissed
            // has no effect.
            activity.mProgressDialog.dismiss();
        }

        @Override
        protected void afterErrorDialogDismissed(final SettingsActivity activity) {
            activity.mProgressDialog.dismiss();
        }

        @Override
        protected TwitterToken doApiCall(final SettingsActivity activity, final Long[] params) {
            return new TwitterTokenResource(activity).findById(
                    params[0]);
        }

        @Override
        protected void handleResult(final SettingsActivity activity, final TwitterToken result) {
            final User user = activity.mUser;
            activity.mProgressDialog.dismiss();
            user.twitterAuthenticated = true;
            activity.updateTwitterAuthStatus(user);
        }
    }

    /**
     * Asynchronously unauthenticates the app with Facebook.
     */
    private static class AsyncFacebookUnauthenticateTask extends
            WeakAsyncApiTask<Long, Void, FacebookToken, SettingsActivity> {

        /**
         * Our constructor, used to configure the execution environment.
         *
         * @param activity the activity in which the task is being executed
         */
        public AsyncFacebookUnauthenticateTask(final SettingsActivity activity) {
            super(activity);
        }

        @Override
        protected void afterErrorDialogDismissed(final SettingsActivity activity) {
            activity.mProgressDialog.dismiss();
        }

        @Override
        protected FacebookToken doApiCall(final SettingsActivity activity, final Long[] params) {
            // The local logout runs first, so it has already happened even if the delete below
            // fails.
            FacebookResource.logout(activity);

            return new FacebookTokenResource(activity).delete(params[0]);
        }

        @Override
        protected void handleResult(final SettingsActivity activity, final FacebookToken result) {
            /*
             * Changes the user's local state; this call should also update
             * the API state of the user.
             */
            final User user = activity.mUser;
            activity.mProgressDialog.dismiss();
            user.facebookAuthenticated = false;
            activity.updateFacebookAuthStatus(user);
        }

    }

    /**
     * Asynchronously authenticates the app with Facebook.
     */
    private static class AsyncFacebookAuthenticateTask extends
            WeakAsyncApiTask<Void, Void, FacebookToken, SettingsActivity> {

        /**
         * Our constructor, used to configure the execution environment.
         *
         * @param activity the activity in which the task is being executed
         */
        public AsyncFacebookAuthenticateTask(final SettingsActivity activity) {
            super(activity);
        }

        public AsyncFacebookAuthenticateTask(final SettingsActivity activity,
                final Bundle savedAuthDelegateState) {
            super(activity, savedAuthDelegateState);
        }

        @Override
        public void executeAgain(final SettingsActivity activity, final Void[] params) {
            // No params are needed, since doApiCall reads the user id itself.
            new AsyncFacebookAuthenticateTask(activity).execute();
        }

        @Override
        public void onExternalAuthCancel() {
            // Same guard as the Twitter task: skip when the activity is gone or finishing.
            final SettingsActivity activity = mTargetActivity.get();

            if (activity != null && !activity.isFinishing()) {
                activity.onExternalAuthFailure();
            }
        }

        @Override
        public void onExternalAuthError(final Throwable e) {
            final SettingsActivity activity = mTargetActivity.get();

            if (activity != null && !activity.isFinishing()) {
                activity.onExternalAuthFailure();
            }
        }

        @Override
        protected void afterError(final SettingsActivity activity) {
            activity.mProgressDialog.dismiss();
        }

        @Override
        protected void afterErrorDialogDismissed(final SettingsActivity activity) {
            activity.mProgressDialog.dismiss();
        }

        @Override
        protected FacebookToken doApiCall(final SettingsActivity activity, final Void[] params) {
            // The id is read from Preferences when the call runs rather than passed as a param.
            // This lets the task be rebuilt from a saved bundle and executed without arguments.
            return new FacebookTokenResource(activity).findById(Preferences
                    .getUserId(activity));
        }

        @Override
        protected void handleResult(final SettingsActivity activity, final FacebookToken result) {
            /*
             * Changes the user's local state; this call should also update
             * the API state of the user.
             */
            final User user = activity.mUser;
            activity.mProgressDialog.dismiss();
            user.facebookAuthenticated = true;
            activity.updateFacebookAuthStatus(user);
        }
    }

    /**
     * Invoked when the Twitter preference is clicked. Authenticates or unauthenticates the user
     * with Twitter depending on {@link User#twitterAuthenticated}.
     */
    protected final class UpdateTwitterAuthenticatedListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            // Update the UI to show the user something is happening.
            final String updating = getString(R.string.global_updating);
            mProgressDialog = ProgressDialog.show(SettingsActivity.this, updating,
                    updating);

            // The flag picks the task, and that task's handleResult flips it, so the title and the
            // next click stay in step. On error the flag is left unchanged.
            if (mUser.twitterAuthenticated) {
                final AsyncTwitterUnauthenticateTask task = new AsyncTwitterUnauthenticateTask(
                        SettingsActivity.this);
                mAsyncTask = task;
                task.execute(Preferences.getUserId(SettingsActivity.this));
            } else {
                final AsyncTwitterAuthenticateTask task = new AsyncTwitterAuthenticateTask(
                        SettingsActivity.this);
                mAsyncTask = task;
                task.execute(Preferences.getUserId(SettingsActivity.this));
            }
            return true;
        }
    }

    /**
     * Called when the preference is changed. Triggers API call through
     * {@link AsyncUpdateProtectedTask}.
     */
    protected final class UpdateProtectedListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(final Preference preference, final Object value) {
            // Update the UI to show the user something is happening.
            final String updating = getString(R.string.global_updating);
            mProgressDialog = ProgressDialog.show(SettingsActivity.this, updating,
                    updating);

            final AsyncUpdateProtectedTask task = new AsyncUpdateProtectedTask(SettingsActivity.this);
            mAsyncTask = task;
            // The arguments go in the index order AsyncUpdateProtectedTask reads. First comes the
            // user id as a decimal string, then the chosen entry value, which arrives as the
            // ListPreference's new value.
            task.execute(
                    String.valueOf(Preferences.getUserId(SettingsActivity.this)),
                    (String) value);
            // Returning true lets the ListPreference keep the new value at once. handleResult
            // later overwrites it with the privacyProtected value the API returns; after an error
            // it goes back to the user's saved value.
            return true;
        }
    }

    /**
     * Invoked when the Facebook preference is clicked. Inspects
     * {@link User#facebookAuthenticated} to decide if it needs to take action on the API.
     */
    protected final class UpdateFacebookAuthenticatedListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(final Preference preference) {
            // Update the UI to show the user something is happening.
            final String updating = getString(R.string.global_updating);
            mProgressDialog = ProgressDialog.show(SettingsActivity.this, updating,
                    updating);

            // As with Twitter, the flag picks the task and the task's handleResult flips it. mUser
            // is non-null here only because a null lookup disables this preference.
            if (mUser.facebookAuthenticated) {
                final AsyncFacebookUnauthenticateTask task = new AsyncFacebookUnauthenticateTask(
                        SettingsActivity.this);
                mAsyncTask = task;
                task.execute(Preferences.getUserId(SettingsActivity.this));

            } else {
                final AsyncFacebookAuthenticateTask task = new AsyncFacebookAuthenticateTask(
                        SettingsActivity.this);
                mAsyncTask = task;
                task.execute();
            }
            return true;
        }
    }

    /**
     * Called when "Rate this App" is selected in the preferences menu.
     */
    protected final class RateClickedListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            // Hands the market URI to whatever activity handles ACTION_VIEW for it, if any.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URI)));
            } catch (final ActivityNotFoundException e) {
                Log.e(TAG, "Activity not found for the market intent.", e);
            }
            return true;
        }
    }

    /**
     * Logs the user out and clears the activity history.
     */
    protected final class LogoutClickedListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            MeldeliaApplication.logOutAndClearHistory(SettingsActivity.this);

            return true;
        }
    }

    /**
     * Creates an intent for the Log Collector API if the positive branch is selected.
     */
    protected final class LogCollectorSendClickedListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(final DialogInterface dialog, final int whichButton) {
            // This uses the same action as the query in LogCollectorPreferenceClickedListener,
            // which offers this button only after a handler was found.
            final Intent intent = new Intent(LOG_ACTION_SEND);

            // The application should run in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Configures the Intent information.
            intent.putExtra(LOG_EXTRA_SEND_INTENT_ACTION,
                    Intent.ACTION_SENDTO);
            final String email = getString(R.string.global_feedback_email);
            // Together with LOG_EXTRA_SEND_INTENT_ACTION this describes the intent handed on:
            // ACTION_SENDTO to a mailto URI built from the feedback address.
            intent.putExtra(LOG_EXTRA_DATA, Uri.parse("mailto:" + email));
            // The text is the prompt, a blank line, then "UA: " and the user agent, e.g. prompt +
            // "\n\nUA: " + agent.
            intent.putExtra(LOG_EXTRA_ADDITIONAL_INFO,
                    getString(R.string.settings_logcollector_message_prompt)
                            + "\n\nUA: "
                            + ((MeldeliaApplication) SettingsActivity.this.getApplication())
                                    .getUserAgent());
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    getString(R.string.settings_logcollector_message_subject));
            intent.putExtra(LOG_EXTRA_FORMAT, "time");
            startActivity(intent);
        }
    }

    /**
     * The listener used when a user selects the Log Collector preference. The Log Collector
     * application may not be installed on the user's system: if not, this asks the user if they
     * want to install the application. If so, this builds an e-mail intent via
     * {@link LogCollectorSendClickedListener}.
     */
    protected final class LogCollectorPreferenceClickedListener implements
            Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(final Preference preference) {
            // This function is only valid if the activity in LOG_COLLECTOR_PACKAGE_NAME is
            // installed.
            final PackageManager pm = SettingsActivity.this.getPackageManager();
            final Intent serviceIntent = new Intent(LOG_ACTION_SEND);

            // If it isn't installed, we can't use LOG_COLLECTOR_PACKAGE_NAME.
            final List<ResolveInfo> results = pm.queryIntentActivities(serviceIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            // MATCH_DEFAULT_ONLY counts only activities that declare CATEGORY_DEFAULT, the ones
            // startActivity can reach with this implicit intent. An empty list therefore means the
            // send would find no handler.
            final boolean isInstalled = (results.size() > 0);

            /*
             * If it isn't installed, we're going to display an AlertDialog asking if they'd like to
             * install the Log Collector software. That of course only applies if the package isn't
             * installed yet.
             */
            if (!isInstalled) {
                new AlertDialog.Builder(preference.getContext())
                        .setTitle(getString(R.string.app_name))
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(R.string.settings_logcollector_install_dialog_message)
                        .setPositiveButton(android.R.string.ok,
                                new LogCollectorInstallClickedListener()
                                )
                        .setNegativeButton(android.R.string.cancel, null).show();
            } else {
                /*
                 * Builds and displays a AlertDialog asking a user if they'd like to use the LogCat
                 * visualiser to e-mail their log.
                 */
                new AlertDialog.Builder(preference.getContext())
                        .setTitle(getString(R.string.app_name))
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(R.string.settings_logcollector_send_dialog_message)
                        .setPositiveButton(android.R.string.ok,
                                new LogCollectorSendClickedListener()
                                )
                        .setNegativeButton(android.R.string.cancel, null).show();
            }

            // Signals that the click was handled.
            return true;
        }
    }

    /**
     * There's an OK button in the dialog. If the user selects it, we launch the market so they can
     * install it.
     */
    protected final class LogCollectorInstallClickedListener implements
            DialogInterface.OnClickListener {

        @Override
        public void onClick(final DialogInterface dialog, final int whichButton) {
            // Opens the store page for LOG_COLLECTOR_PACKAGE_NAME. NEW_TASK keeps the store out of
            // this activity's task.
            final Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=" + LOG_COLLECTOR_PACKAGE_NAME)
                    );

            // The application should run in its own task.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Launch the market, if there is one.
            try {
                startActivity(launchIntent);
            } catch (final ActivityNotFoundException e) {
                Log.e(TAG, "Activity not found for the market intent.", e);
            }

        }
    }

    /**
     * Used when the user selects "Leave Feedback" in the settings. Launches an e-mail client.
     */
    protected final class FeedbackClickedListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            // Launches an e-mail client prepared with a subject line
            // and the right e-mail address.
            final Intent intent = new Intent(Intent.ACTION_SEND);
            // message/rfc822 narrows the choice to mail clients. When none is installed,
            // startActivity throws ActivityNotFoundException and the feedback website opens
            // instead.
            intent.setType("message/rfc822");
            // EXTRA_EMAIL takes a String array, even for a single address.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.global_feedback_email) });
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    getString(R.string.global_feedback_subject));
            try {
                startActivity(intent);
            } catch (final ActivityNotFoundException e) {
                Log.e(TAG,
                        "Activity not found for email intent; opening support website instead.",
                        e);
                final Intent feedbackWebsite = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(SettingsActivity.FEEDBACK_WEBSITE_URI));
                startActivity(feedbackWebsite);
            }
            return true;
        }
    }
}
