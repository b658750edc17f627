package com.meldelia.android.app;

import com.Localytics.android.LocalyticsSession;

/**
 * Modifies {@link RotatingBackgroundActivity} to provide automatically log pageviews via Localytics
 * for when the activity is started. The page title should be returned in the
 * {@link AnalyticsRotatingBackgroundActivity#getAnalyticsEventName()} method of the subclass.
 */
public abstract class AnalyticsRotatingBackgroundActivity extends RotatingBackgroundActivity {

    /**
     * The session object.
     */
    protected LocalyticsSession mLocalyticsSession;

    /**
     * The flag for if the activity has logged a pageview for this specific instance.
     */
    private boolean mPageviewLogged;

    /**
     * The session is created only in onStart, so this relies on onStart having run.
     */
    @Override
    protected void onDestroy() {
        // upload Localytics events
        mLocalyticsSession.upload();

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // active Localytics session if necessary.
        if (mLocalyticsSession == null) {
            // Created once per instance and reused across restarts. The application context keeps
            // the session from holding this activity.
            mLocalyticsSession = new LocalyticsSession(getApplicationContext(),
                    MeldeliaApplication.ANALYTICS_API_KEY);
        }

        // Opened on every start and closed in every onStop.
        mLocalyticsSession.open();

        // send a page view event, if we are only onResuming or onRestoring,
        // then this will be not be called
        if (!mPageviewLogged) {
            // Tagged once per instance, so later restarts do not re-tag. A recreated instance tags
            // again because the flag is not saved.
            mLocalyticsSession.tagEvent(getAnalyticsEventName());
            mPageviewLogged = true;
        }
    }

    @Override
    protected void onStop() {
        // close Localytics
        mLocalyticsSession.close();

        super.onStop();
    }

    /**
     * @return name of the event to log
     */
    protected abstract String getAnalyticsEventName();
}
