/*
 * Logs a user in with Facebook from a RegisterActivity, which the task holds only weakly. The two
 * getExternalAuthDelegate overrides supply a Facebook registration delegate, either from a
 * ConflictException or rebuilt from saved state, and that delegate reports back through the
 * onExternalAuth callbacks. Those callbacks are where the login either completes or unwinds. On
 * success the user's token is saved and the app moves to the main tabs; on cancel, error or a
 * dismissed error dialog the loader is hidden instead.
 */
package com.meldelia.android.tasks;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.Util;
import com.meldelia.android.api.ConflictException;
import com.meldelia.android.api.ExternalAuthDelegate;
import com.meldelia.android.api.FacebookRegistrationAuthDelegate;
import com.meldelia.android.app.MainTabActivity;
import com.meldelia.android.app.Preferences;
import com.meldelia.android.app.RegisterActivity;
import com.meldelia.android.models.Session;
import com.meldelia.android.models.User;
import com.meldelia.android.resources.SessionResource;

/**
 * Task that attempts to retrieve an external auth token to log in user with
 * Facebook.
 */
public final class AsyncFacebookLoginTask extends
                WeakAsyncApiTaskBase<Void, Void, Session, RegisterActivity> {

    /**
     * Tag naming this class.
     */
    public static final String TAG = AsyncFacebookLoginTask.class.getName();

    /**
     * Instantiates a new async facebook login task.
     * 
     * @param targetActivity the {@link RegisterActivity} to be reconnected
     *        after orientation change.
     */
    public AsyncFacebookLoginTask(final RegisterActivity targetActivity) {
        super(targetActivity);
    }

    /**
     * Instantiates a new async facebook login task.
     * 
     * @param targetActivity the {@link RegisterActivity} to be reconnected
     *        after orientation change.
     * @param savedInstanceState the state in which we left the
     *        {@link ExternalAuthDelegate}, so we can restore functionality.
     */
    public AsyncFacebookLoginTask(final RegisterActivity targetActivity,
                    final Bundle savedInstanceState) {
        super(targetActivity, savedInstanceState);
    }

    @Override
    public void onExternalAuthCancel() {
        final RegisterActivity targetActivity = mTargetActivity.get();

        // A collected or finishing activity gets no UI work, so a cancel that arrives after the
        // user has left is ignored.
        if ((targetActivity != null) && !targetActivity.isFinishing()) {
            targetActivity.dismissLoader();
            // Cookies are cleared on cancel, error, dismissed error and success alike.
            Util.clearCookies(targetActivity);
        }
    }

    @Override
    public void onExternalAuthError(final Throwable e) {
        final RegisterActivity targetActivity = mTargetActivity.get();

        if ((targetActivity != null) && !targetActivity.isFinishing()) {
            targetActivity.dismissLoader();
            Util.clearCookies(targetActivity);
        }
    }

    @Override
    public void onExternalAuthSuccess(final User user) {
        final RegisterActivity targetActivity = mTargetActivity.get();

        if ((targetActivity != null) && !targetActivity.isFinishing()) {
            // The token and user id from the returned User are stored before the activity switch
            // below.
            Preferences.saveAuthTokenAndUserId(targetActivity, user.apiAuthToken, user.id);
            // The getting-started photo prompt is turned on only when the user has no profile
            // photo.
            Preferences.setBoolean(targetActivity,
                            Preferences.PREF_SHOW_GETTING_STARTED_TAKE_PROFILE_PHOTO,
                            !user.hasProfilePhoto());

            Util.clearCookies(targetActivity);
            // The main tabs are started, and the registration screen is finished so it leaves the
            // back stack.
            targetActivity.startActivity(new Intent(targetActivity, MainTabActivity.class));
            targetActivity.finish();
        }
    }

    @Override
    protected void afterErrorDialogDismissed(final RegisterActivity targetActivity) {
        // Unlike the callbacks above, this uses the activity passed in without a null or finishing
        // check.
        targetActivity.dismissLoader();
        Util.clearCookies(targetActivity);
    }

    @Override
    protected Session doApiCall(final RegisterActivity targetActivity, final Void... params) {
        return new SessionResource(targetActivity).createWithFacebookCode("");
    }

    @Override
    protected ExternalAuthDelegate getExternalAuthDelegate(final ConflictException conflict) {
        return conflict.getFacebookRegistrationAuthDelegate();
    }

    @Override
    protected ExternalAuthDelegate getExternalAuthDelegate(final RegisterActivity targetActivity,
                    final Bundle savedAuthDelegateState) {
        // The task itself is passed as the listener, so the restored delegate's results arrive in
        // the onExternalAuth methods above.
        return new FacebookRegistrationAuthDelegate(targetActivity, this, savedAuthDelegateState);
    }

    /**
     * The session result is unused; navigation happens only in onExternalAuthSuccess.
     */
    @Override
    protected void handleResult(final RegisterActivity targetActivity, final Session result) {
        // no-op
    }
}
