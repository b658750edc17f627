/*
 * Shows one earned badge. onCreate reads a user ID and an attempt ID from the launching intent and
 * starts AsyncFindAttemptTask with both. The task's doApiCall looks up the attempt through
 * AttemptResource, and handleResult passes it to populateViews, which fills in the badge name,
 * description, earned time and large image. createIntentFor writes the two extras under the same
 * keys that onCreate reads back.
 */
package com.meldelia.android.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.widget.TextView;

import com.meldelia.android.models.Attempt;
import com.meldelia.android.resources.AttemptResource;
import com.meldelia.android.tasks.AsyncLoadingLayoutApiTask;

/**
 * View details on a specific badge earned.
 *
 */
public final class BadgeActivity extends
        AnalyticsActivity {
    /**
     * These are positions in the Long params passed to execute. onCreate passes userId first and
     * attemptId second, so for execute(7, 42) params[USER_ID_INDEX] is 7 and
     * params[ATTEMPT_ID_INDEX] is 42.
     */
    private static final short ATTEMPT_ID_INDEX = 1;
    private static final short USER_ID_INDEX = 0;

    /**
     * Helper method to explicitly create an intent of this activity.
     *
     * @param context The context from which this activity will be called.
     * @param userId User ID that has the badge.
     * @param attemptId Attempt ID for the specific badge earned.
     *
     * @return An intent of this activity to start.
     */
    public static Intent createIntentFor(final Context context, final long userId,
            final long attemptId) {
        // The "user_id" and "attempt_id" keys must match the ones read in onCreate; if a key is
        // missing there, Bundle.getLong returns 0.
        return new Intent(context, BadgeActivity.class)
                .putExtra("user_id", userId)
                .putExtra("attempt_id",
                        attemptId);
    }

    @Override
    public boolean onSearchRequested() {
        // The search key opens people search instead of searching within this screen, and
        // returning true marks the request as handled.
        startActivity(SearchActivity
                .getIntentForPeople(this));
        return true;
    }

    @Override
    protected String getAnalyticsEventName() {
        return "/badge_details";
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.badge);

        findViewById(R.id.badge_bubble).getBackground().setDither(true);

        getWindow().setFormat(PixelFormat.RGBA_8888);

        final Bundle bundle = getIntent().getExtras();
        final long userId = bundle
                .getLong("user_id");
        final long attemptId = bundle
                .getLong("attempt_id");

        new AsyncFindAttemptTask(this).execute(Long.valueOf(userId), Long
                .valueOf(attemptId));
    }

    protected void populateViews(final Attempt attempt) {
        final TextView subtitle = (TextView) findViewById(R.id.subtitle);
        subtitle.setText(attempt.badge.name);

        final TextView description = (TextView) findViewById(R.id.description);
        description.setText(attempt.badge.description);

        final TextView time = (TextView) findViewById(R.id.time);
        // The badge_earned format string receives statusUpdatedAt as its single argument.
        time.setText(getString(R.string.badge_earned, attempt.statusUpdatedAt));

        final MeldeliaApplication meldeliaApplication = (MeldeliaApplication) getApplication();
        // Picks the extra-large badge image variant for the screen's density and loads it into
        // R.id.image inside loaded_layout, with placeholder_large as the placeholder drawable.
        meldeliaApplication.loadWebImage(this, findViewById(R.id.loaded_layout),
                R.id.image, attempt.badge.image
                        .getExtraLarge(getResources().getDisplayMetrics().densityDpi),
                R.drawable.placeholder_large);
    }

    private static final class AsyncFindAttemptTask
            extends
            AsyncLoadingLayoutApiTask<Long, String, Attempt, BadgeActivity> {
        public AsyncFindAttemptTask(final BadgeActivity activity) {
            super(activity);
        }

        @Override
        protected Attempt doApiCall(final BadgeActivity activity,
                final Long[] params) {
            final AttemptResource attemptResource = new AttemptResource(
                    activity);
            // findById takes the attempt ID first and the user ID second, which is the reverse of
            // the order onCreate supplies them in.
            return attemptResource.findById(
                    params[ATTEMPT_ID_INDEX], params[USER_ID_INDEX]);
        }

        @Override
        protected void handleResult(final BadgeActivity activity,
                final Attempt result) {
            activity.populateViews(result);
        }
    }
}
